// Stand-in for the platform's report list control: columns, the rows of the last query, searches submitted, hyperlink clicks.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<ReportQueryParam> queries = new ArrayList<>();
    private final ReportListModel reportModel = new ReportListModel();

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        getListeners().add(listener);
    }

    public ReportListModel getReportModel() {
        return reportModel;
    }

    public void submitTask(ReportQueryParam queryParam) {
        queries.add(queryParam);
    }

    /** The queries run since the form opened. */
    public List<ReportQueryParam> getQueries() {
        return queries;
    }

    /** The user clicks the hyperlink cell of a row. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        getListeners(HyperLinkClickListener.class).forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex)));
    }

    public static class ReportListModel {
        private final List<DynamicObject> rows = new ArrayList<>();

        /** The rows the report's data query gave, put by the host. */
        public List<DynamicObject> getRows() {
            return rows;
        }

        public DynamicObject getRowData(int rowIndex) {
            return rows.get(rowIndex);
        }
    }
}
