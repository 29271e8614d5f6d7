// Stand-in for the platform's form host: drives plug-ins through their events in the platform's order and records what they ask.
package kd.bos.mvc.form;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView extends BaseView {
    private static final Map<String, FormView> VIEWS = new HashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.",
            "kd.bos.report.", "kd.bos.report.filter."};
    protected final FormShowParameter parameter;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final String pageId;
    private MainEntityType entityType;
    private FormDataModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final Map<String, Object[]> confirmListeners = new HashMap<>();
    private final Map<String, List<Object>> clientActions = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;
    private String cancelMessage;

    public FormView(FormShowParameter parameter, AbstractFormPlugin... plugins) {
        this.parameter = parameter;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : UUID.randomUUID().toString();
        parameter.setPageId(pageId);
        VIEWS.put(pageId, this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
            this.plugins.add(plugin);
        }
    }

    protected String getEntityNumber() {
        return parameter.getFormId();
    }

    private MainEntityType entityType() {
        if (entityType == null) {
            entityType = EntityMetadataCache.getDataEntityType(getEntityNumber());
        }
        return entityType;
    }

    private void each(Consumer<AbstractFormPlugin> call) {
        plugins.forEach(call);
    }

    /** Runs preOpenForm; false when a plug-in cancelled the open (see getCancelMessage()). */
    public boolean preOpen() {
        ThreadCache.clear();
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter);
        each(p -> p.preOpenForm(e));
        cancelMessage = e.getCancelMessage();
        return !e.isCancel();
    }

    /** Runs initialize .. afterBindData over new data, or over the stored row when the parameter has a pk id (a copy of it when new). */
    public void load() {
        ThreadCache.clear();
        EventObject e = new EventObject(this);
        each(AbstractFormPlugin::initialize);
        model = new FormDataModel(this, entityType(), null);
        each(p -> p.registerListener(e));
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, entityType());
        each(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            entityType = typeArgs.getNewEntityType();
        }
        Object pkId = parameter.getPkId();
        boolean loaded = pkId != null;
        DynamicObject data = loaded ? BusinessDataServiceHelper.loadSingle(pkId, entityType.getName()) : null;
        if (loaded && parameter.getStatus() == OperationStatus.ADDNEW) {
            data = DataStore.copy(data);
            data.set("id", 0L);
        }
        model = new FormDataModel(this, entityType, data);
        if (loaded) {
            each(p -> p.afterLoadData(e));
        } else {
            each(p -> p.afterCreateNewData(e));
        }
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
    }

    void propertyChanged(PropertyChangedArgs e) {
        ThreadCache.clear();
        each(p -> p.propertyChanged(e));
    }

    protected boolean act(BooleanSupplier action) {
        ThreadCache.clear();
        try {
            return action.getAsBoolean();
        } catch (KDBizException e) {
            errors.add(e.getMessage());
            return false;
        }
    }

    /** Runs a user action; false when a KDBizException was shown. */
    private boolean run(Runnable action) {
        return act(() -> {
            action.run();
            return true;
        });
    }

    /** A button click: beforeClick (its cancel honoured), then click; false when cancelled or a KDBizException was shown. */
    public boolean click(String key) {
        Control c = getControl(key);
        return act(() -> {
            BeforeClickEvent be = new BeforeClickEvent(c);
            for (ClickListener l : c.getListeners(ClickListener.class)) {
                l.beforeClick(be);
            }
            if (be.isCancel()) {
                return false;
            }
            c.getListeners(ClickListener.class).forEach(l -> l.click(new EventObject(c)));
            return true;
        });
    }

    /** A toolbar item click: beforeItemClick (its cancel honoured), then itemClick. */
    public boolean itemClick(String toolbarKey, String itemKey) {
        Control c = getControl(toolbarKey);
        return act(() -> {
            BeforeItemClickEvent be = new BeforeItemClickEvent(c, itemKey);
            for (ItemClickListener l : c.getListeners(ItemClickListener.class)) {
                l.beforeItemClick(be);
            }
            if (be.isCancel()) {
                return false;
            }
            c.getListeners(ItemClickListener.class).forEach(l -> l.itemClick(new ItemClickEvent(c, itemKey)));
            return true;
        });
    }

    /** The user clicks a node of the tree: it takes the focus, then the click listeners run. */
    public boolean treeNodeClick(String treeKey, Object nodeId) {
        TreeView tree = getControl(treeKey);
        return run(() -> tree.treeNodeClick(null, (String) nodeId));
    }

    /** The user checks or unchecks a node of the tree. */
    public boolean treeNodeCheck(String treeKey, String nodeId, boolean checked) {
        TreeView tree = getControl(treeKey);
        return run(() -> tree.treeNodeCheck(nodeId, checked));
    }

    /** The user enters text in a search box. */
    public boolean searchEnter(String searchKey, String text) {
        Search search = getControl(searchKey);
        return run(() -> search.enter(text));
    }

    /** The user selects a page of the tab control. */
    public boolean tabSelect(String tabKey, String pageKey) {
        Control tab = getControl(tabKey);
        return run(() -> tab.getListeners(TabSelectListener.class).forEach(l -> l.tabSelected(new TabSelectEvent(tab, pageKey))));
    }

    /** The user uploads files (their urls in the file service) into an attachment panel. */
    public boolean upload(String panelKey, String... urls) {
        UploadEvent e = uploadEvent(panelKey, urls);
        return run(() -> ((Control) e.getSource()).getListeners(UploadListener.class).forEach(l -> l.upload(e)));
    }

    /** The user removes uploaded files from an attachment panel. */
    public boolean remove(String panelKey, String... urls) {
        UploadEvent e = uploadEvent(panelKey, urls);
        return run(() -> ((Control) e.getSource()).getListeners(UploadListener.class).forEach(l -> l.afterRemove(e)));
    }

    private UploadEvent uploadEvent(String panelKey, String... urls) {
        Object[] files = new Object[urls.length];
        for (int i = 0; i < urls.length; i++) {
            Map<String, Object> file = new HashMap<>(4);
            file.put("url", urls[i]);
            file.put("name", Paths.get(urls[i]).getFileName().toString());
            files[i] = file;
        }
        return new UploadEvent(getControl(panelKey), files);
    }

    /** A form a plug-in showed, run by new instances of the plug-in classes its parameter names. */
    public static FormView open(FormShowParameter parameter) {
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String name : parameter.getPlugins()) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return new FormView(parameter, plugins.toArray(new AbstractFormPlugin[0]));
    }

    public boolean rowClick(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        return run(() -> grid.entryRowClick(row));
    }

    /** The user opens the lookup list of a base-data field: beforeF7Select listeners, then the list is shown (null when cancelled). */
    public ListShowParameter f7Select(String fieldKey, int row) {
        BasedataEdit edit = getControl(fieldKey);
        IDataEntityProperty property = findProperty(fieldKey);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                : ((BasedataProp) property).getBaseEntityId());
        lsp.setAppId(parameter.getAppId());
        lsp.setLookUp(true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, row, lsp, "click");
        boolean shown = act(() -> {
            edit.getListeners(BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(e));
            return !e.isCancel();
        });
        if (!shown) {
            return null;
        }
        lsp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        showForm(lsp);
        return lsp;
    }

    /**
     * Runs an operation: beforeDoOperation (cancel honoured), the operation, afterDoOperation; null when cancelled. An operation the
     * form's metadata declares ("operations": {key: {"type": "donothing"}} or {"type": "deleteentry", "entry": grid}) runs on the
     * form only, a "donothing" one without an operation result; any other runs on the store.
     */
    public OperationResult doOperation(String operateKey) {
        JSONObject metadata = EntityMetadataCache.getMetadata(getEntityNumber());
        JSONObject operations = metadata == null ? null : metadata.getJSONObject("operations");
        JSONObject declared = operations == null ? null : operations.getJSONObject(operateKey);
        FormOperate op = "save".equals(operateKey) ? new Save(operateKey) : declared != null && "deleteentry".equals(declared.getString("type"))
                ? new DeleteEntry(operateKey, declared.getString("entry")) : new FormOperate(operateKey);
        OperationResult[] result = new OperationResult[1];
        act(() -> {
            BeforeDoOperationEventArgs be = new BeforeDoOperationEventArgs(op);
            each(p -> p.beforeDoOperation(be));
            if (be.isCancel()) {
                return false;
            }
            if (declared != null) {
                result[0] = op instanceof DeleteEntry ? deleteEntry((DeleteEntry) op) : null;
            } else {
                result[0] = OperationServiceHelper.executeOperate(operateKey, entityType.getName(),
                        new DynamicObject[]{model.getDataEntity()}, OperateOption.create());
                if (result[0].isSuccess()) {
                    model.setDataChanged(false);
                }
            }
            each(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, result[0])));
            return true;
        });
        return result[0];
    }

    /** Removes the selected rows of the operation's entry grid from the form's data. */
    private OperationResult deleteEntry(DeleteEntry op) {
        EntryGrid grid = getControl(op.getEntryKey());
        model.deleteEntryRows(op.getEntryKey(), grid.getSelectRows());
        grid.selectRows();
        return new OperationResult();
    }

    /** A click on a hyperlink cell of an entry grid. */
    public boolean hyperLinkClick(String entryKey, String fieldName, int row) {
        Control c = getControl(entryKey);
        return run(() -> c.getListeners(HyperLinkClickListener.class)
                .forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(c, fieldName, row))));
    }

    /** A child form shown with a CloseCallBack of this action id closes with returnData. */
    public boolean closedCallBack(String actionId, Object returnData) {
        Object target = null;
        for (FormShowParameter p : shownForms) {
            CloseCallBack cb = p.getCloseCallBack();
            if (cb != null && actionId.equals(cb.getActionId())) {
                target = cb.getPlugin();
            }
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, returnData);
        Object plugin = target;
        return run(() -> each(p -> {
            if (plugin == null || plugin == p) {
                p.closedCallBack(e);
            }
        }));
    }

    /** The user answers the confirm box of this callback id. */
    public boolean confirmCallBack(String callBackId, MessageBoxResult result) {
        Object[] confirm = confirmListeners.getOrDefault(callBackId, new Object[2]);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result, (String) confirm[1]);
        return run(() -> each(p -> {
            if (confirm[0] == null || confirm[0] == p) {
                p.confirmCallBack(e);
            }
        }));
    }

    private IDataEntityProperty findProperty(String key) {
        EntryProp entry = FormDataModel.entryOf(entityType(), key);
        return entry == null ? entityType().getProperty(key) : entry.getDynamicCollectionItemPropertyType().getProperty(key);
    }

    protected Control createControl(String key) {
        JSONObject metadata = EntityMetadataCache.getMetadata(getEntityNumber());
        if (metadata == null) {
            return new Control();
        }
        JSONObject types = metadata.getJSONObject("controls");
        String typeName = types == null ? null : types.getString(key);
        if (typeName != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    return (Control) Class.forName(pkg + typeName).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException ignored) {
                    // the type lives in another package
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        IDataEntityProperty property = findProperty(key);
        if (property instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (property instanceof EntryProp) {
            return new EntryGrid();
        }
        return property != null ? new FieldEdit() : new Control();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs e = new OnGetControlArgs(this, key);
            each(p -> p.onGetControl(e));
            c = e.getControl() != null ? e.getControl() : createControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parameter.getParentPageId() == null ? null : VIEWS.get(parameter.getParentPageId());
    }

    @Override
    public IFormView getMainView() {
        IFormView main = getParentView();
        while (main != null && main.getParentView() != null) {
            main = main.getParentView();
        }
        return main;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return VIEWS.get(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        // Any service but IClientViewProxy gives null in this stub, where the platform's view
        // supplies its other services too; the proxy handed out here only records each action
        // under its name.
        if (serviceClass == IClientViewProxy.class) {
            return (T) (IClientViewProxy) this::addClientAction;
        }
        return null;
    }

    private void addClientAction(String name, Object param) {
        clientActions.computeIfAbsent(name, k -> new ArrayList<>()).add(param);
    }

    /** Records the shown form; one shown under its own page id gets a view without plug-ins that getViewNoPlugin finds. */
    @Override
    public void showForm(FormShowParameter parameter) {
        // The platform's view opens the form for the user and runs its plug-ins; this stub only
        // records the parameter, and the view it may create has no plug-ins.
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        if (parameter.getPageId() != null && !VIEWS.containsKey(parameter.getPageId())) {
            new FormView(parameter);
        }
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String msg) {
        // Only recorded in this stub; the platform's view shows the text to the user as a
        // notification.
        notifications.add(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notifications.add(msg);
    }

    @Override
    public void showMessage(String msg) {
        // Only recorded in this stub; the platform's view shows the text to the user in a message
        // box.
        messages.add(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, "", options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        confirms.add(msg);
        if (listener != null) {
            confirmListeners.put(listener.getCallBackId(), new Object[]{listener.getPlugin(), customValue});
        }
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /** Closes the form; a parent view that showed it with a CloseCallBack gets closedCallBack with the returned data. */
    @Override
    public void close() {
        closed = true;
        FormView parent = (FormView) getParentView();
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent != null && cb != null) {
            parent.closedCallBack(cb.getActionId(), returnData);
        }
    }

    @Override
    public void activate() {
        // Only recorded as a client action in this stub; the platform's view brings the page to
        // the front for the user.
        addClientAction("activate", pageId);
    }

    @Override
    public void sendFormAction(IFormView view) {
        addClientAction("sendFormAction", view.getPageId());
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        // Only recorded in this stub; the platform's view sends the state to the client, which
        // locks or unlocks the controls.
        for (String key : keys) {
            enabled.put(row < 0 ? key : key + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            // Only recorded in this stub; the platform's view sends the state to the client, which
            // shows or hides the controls.
            this.visible.put(key, visible);
        }
    }

    /**
     * Does nothing in this stub; the platform's view sends the control's current value from the
     * model to the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Both arguments are ignored in this stub; the platform's view sends the given metadata
     * properties of the control to the client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> properties) {
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The plug-ins of the given type, in order. */
    public <T> List<T> getPlugins(Class<T> type) {
        return plugins.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getConfirms() {
        return confirms;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public Map<String, List<Object>> getClientActions() {
        return clientActions;
    }

    /** Enabled state set per key, or per "key#row" for an entry row. */
    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }
}
