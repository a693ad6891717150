/*
 * Orders the finished report rows. sumrow comes first, so normal rows (0) precede the total row
 * (1), followed by storage org and material. Next come whichever optional group fields are
 * selected, and last linetype in descending order.
 */
package kd.fi.cal.report.newreport.invaccountrpt.transform;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

/**
 * @description: 输出报表前处理器
 */
public class ResultDataTransform implements IDataTransform {

    private InvAccountRptParam rptParam;

    public ResultDataTransform(InvAccountRptParam rptParam) {
        this.rptParam = rptParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        //排序，以分组条件作为排序字段
        StringBuilder orderFieldBuild = new StringBuilder();
        orderFieldBuild.append("sumrow,storageorgunit,material");
        Set<String> groupFieldSet = rptParam.getGroupFieldSet();
        // The fixed order of these checks sets the sort priority, whatever order the group field
        // set iterates in.
        if (groupFieldSet.contains("owner")) {
            orderFieldBuild.append(",owner");
        }
        if (groupFieldSet.contains("warehouse")) {
            orderFieldBuild.append(",warehouse");
        }
        if (groupFieldSet.contains("location")) {
            orderFieldBuild.append(",location");
        }
        if (groupFieldSet.contains("invtype")) {
            orderFieldBuild.append(",invtype");
        }
        if (groupFieldSet.contains("invstatus")) {
            orderFieldBuild.append(",invstatus");
        }
        if (groupFieldSet.contains("assist")) {
            orderFieldBuild.append(",assist");
        }
        if (groupFieldSet.contains("project")) {
            orderFieldBuild.append(",project");
        }
        if (groupFieldSet.contains("lot")) {
            orderFieldBuild.append(",lot");
        }
        //行类型排序
        orderFieldBuild.append(",linetype desc");
        // Splitting on commas keeps "linetype desc" as one element with its direction. Within
        // equal keys, linetype 1 rows therefore come before linetype 0 rows.
        dataSet = dataSet.orderBy(orderFieldBuild.toString().split(","));
        return dataSet;
    }
}
