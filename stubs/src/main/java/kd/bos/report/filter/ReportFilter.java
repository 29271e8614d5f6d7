// Stand-in for the platform's report filter control: search() asks the report plug-ins to verify, then runs the list's query.
package kd.bos.report.filter;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportFilter extends Control {

    public void search() {
        ReportQueryParam queryParam = new ReportQueryParam();
        for (AbstractReportFormPlugin plugin : ((FormView) view).getPlugins(AbstractReportFormPlugin.class)) {
            if (!plugin.verifyQuery(queryParam)) {
                return;
            }
        }
        ((ReportList) view.getControl("reportlistap")).submitTask(queryParam);
    }
}
