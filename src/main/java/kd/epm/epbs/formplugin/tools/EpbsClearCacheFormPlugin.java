/*
 * Lets an operator toggle debug bits and a share-rule-serial flag, and clear or query caches per
 * app. On new data, init copies the current switcher into the isdebug_N checkboxes and the serial
 * checkbox. The save button packs the checked boxes back into one integer, and every other
 * registered button key goes to opCache, which hands that key to the chosen app's service.
 */
package kd.epm.epbs.formplugin.tools;

import java.util.EventObject;
import java.util.stream.IntStream;

import kd.bos.form.control.Control;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.DebugServiceHelper;
import kd.epm.epbs.common.log.DebugSwitcher;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class EpbsClearCacheFormPlugin extends AbstractBaseFormPlugin {

	/**
	 * Bounds the bit positions to 0 through 6, so the checkbox keys run from isdebug_1 to
	 * isdebug_64; init and setDebug both rely on this same range.
	 */
	private static int getMaxDebugSize() {
		return 7;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		init();
	}

	protected void init() {
		DebugSwitcher debugSwitcher = DebugServiceHelper.getDebugSwitcher();
		IntStream.range(0, getMaxDebugSize()).forEach(i -> {
			// Bit i maps to the value 2^i, e.g. i=3 gives 8, so the field key becomes isdebug_8.
			int value = (int) Math.pow(2, i);
			String key = "isdebug_" + value;
			getModel().setValue(key, debugSwitcher.isDebug_BIZ(value));
		});
		boolean isShareRuleSerial = DebugServiceHelper.getDebugSwitcher().isShareRuleSerial();
		getModel().setValue("isshareruleserial", isShareRuleSerial);
	}

	@Override
	public void registerListener(java.util.EventObject e) {
		addClickListeners("clear", "query", "clearappcache", "debug_btnsave");
	}

	public void click(java.util.EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("debug_btnsave".equals(key)) {
			setDebug();
		} else {
			opCache(key);
		}
	}

	protected void setDebug() {
		// Summing the distinct powers of two that pass the filter builds a bitmask, e.g. isdebug_1
		// and isdebug_4 passing gives 5.
		int sum = IntStream.range(0, getMaxDebugSize())
				.map(e -> (int) Math.pow(2, e))
				.filter(i -> D.i(getModel().getValue("isdebug_" + i)) > 0)
				.sum();
		DebugServiceHelper.saveDebugSwitcher(sum);

		getView().showSuccessNotification(OperationMsgUtil.getSaveSucTip());

		DebugServiceHelper.saveIsShareRuleSerial(String.valueOf(getView().getModel().getValue("isshareruleserial")));
	}

	protected void opCache(String key) {
		AppTypeEnum appnum = AppTypeEnum.getEnumByAppnum((String)getModel().getValue("appnum"));
		String cacheType = (String) getModel().getValue("cachetype");
		String cacheKey = (String) getModel().getValue("cachekey");

		// The button key (clear, query or clearappcache) selects the action on the service side;
		// the result data is written to cachevalue only on success.
		EpbsOperationResult result = AppBizServiceHelper.proxy(appnum).clearCache(key, cacheType, cacheKey);

		if (result.isSuccess()) {
			getModel().setValue("cachevalue", result.getData());
			if (StringUtils.isNotEmpty(result.getMsg())) {
				getView().showSuccessNotification(result.getMsg());
			}
		} else {
			getView().showTipNotification(result.getMsg());
		}
	}

}
