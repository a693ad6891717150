package kd.fi.cal.report.newreport.transdtlrpt.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptHelper;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptParam;

/**
 * Filter form of the new-style transaction detail report (cal_transdtl_newrpt): presets the user's costing org,
 * its cost account and current period and the default bill scheme rows, checks the filter, hands the report its
 * TransDtlRptParam and opens the bill or voucher behind a hyperlink.
 */
public class TransDtlRptFormPlugin extends AbstractReportFormPlugin {

    private static final String FORM_ID = "cal_transdtl_newrpt";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With no costing org, or org id 0, nothing is preset. The scheme rows below are still
        // set.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), FORM_ID);
        if (calOrgId != null && calOrgId != 0L) {
            getModel().setValue("mulcalorg", new Long[] {calOrgId});
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                // Only the single cost account returned for the org is preset.
                getModel().setValue("mulcostaccount", new Long[] {costAccount.getLong("id")});
                DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
                if (period != null) {
                    // The dates span the cost account's current period. If there is no current
                    // period, the dates stay empty and verifyQuery will ask for them.
                    getModel().setValue("startdate", period.getDate("begindate"));
                    getModel().setValue("enddate", period.getDate("enddate"));
                }
            }
        }
        // The same default scheme as the old-style report: cost records not split-created, audited
        // adjustments and audited standard cost difference bills.
        String splitDesc = ResManager.loadKDString("是否拆单生成 等于 否", "TransactionDetailRptFormPlugin_8", "fi-cal-report", new Object[0]);
        String auditDesc = ResManager.loadKDString("单据状态 等于 已审核", "TransactionDetailRptFormPlugin_9", "fi-cal-report", new Object[0]);
        // Rows must be set in order 0, 1, 2, because setSchemeRow adds at most one row per call.
        setSchemeRow(0, "cal_costrecord_subentity", splitDesc, "issplitcreate", "0");
        setSchemeRow(1, "cal_costadjust_subentity", auditDesc, "billstatus", "C");
        setSchemeRow(2, "cal_stdcostdiffbill", auditDesc, "billstatus", "C");
    }

    /** Puts a bill object with one "field equals value" condition (serialized as the filter editor does) into a row. */
    private void setSchemeRow(int row, String entity, String desc, String field, String value) {
        IDataModel model = getModel();
        // An existing row is reused and overwritten, and a row is added only when it is missing.
        if (model.getEntryEntity("entry").size() <= row) {
            model.getEntryEntity("entry").addNew();
        }
        model.setValue("entityobject", entity, row);
        model.setValue("billfilterdesc", desc, row);
        // One filter row comparing field with a single string value, with no brackets and no base
        // data ids.
        model.setValue("billfilter_tag", "{\"expression\":\"\",\"exprTran\":\"" + desc + "\",\"filterCondition\":{\"filterRow\":[{"
                + "\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"" + field + "\",\"rightBracket\":\"\",\"logic\":\"0\","
                + "\"value\":[{\"value\":\"" + value + "\"}],\"baseDataIds\":[]}],\"forList\":false}}", row);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList report = this.getControl("reportlistap");
        report.addHyperClickListener(this::openLink);
    }

    /** Bill numbers open the bill (the block's entity, or the business bill), voucher numbers the voucher. */
    private void openLink(HyperLinkClickEvent evt) {
        DynamicObject row = evt.getRowData();
        String key = evt.getFieldName();
        if ("billno".equals(key)) {
            showBill(row.getString("bizobject"), row.get("fid"));
        } else if ("billnumber".equals(key)) {
            showBill(row.getString("bizentityobject"), row.get("bizbillid"));
        } else if ("glvoucher".equals(key)) {
            showBill("gl_voucher", row.get("glvoucherid"));
        }
    }

    private void showBill(String formId, Object pkId) {
        // Nothing opens without a form id or with a missing id. Id 0 is compared by its string
        // form, so both Long 0 and "0" are skipped.
        if (formId == null || formId.trim().isEmpty() || pkId == null || "0".equals(pkId.toString())) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The bill opens read-only in a new main tab.
        parameter.setStatus(OperationStatus.VIEW);
        getView().showForm(parameter);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        if (dataEntity.getDynamicObjectCollection("mulcalorg").isEmpty() || dataEntity.getDynamicObjectCollection("mulcostaccount").isEmpty()
                || startDate == null || endDate == null) {
            getView().showTipNotification(ResManager.loadKDString("请检查必录项", "TransactionDetailRptFormPlugin_0", "fi-cal-report", new Object[0]));
            return false;
        }
        // An end date on the same day as the start date is accepted.
        if (endDate.before(startDate)) {
            getView().showTipNotification(ResManager.loadKDString("结束日期必须大于等于开始日期", "TransactionDetailRptFormPlugin_3",
                    "fi-cal-report", new Object[0]));
            return false;
        }
        // Whole days: from the first moment of the start day to the last moment of the end day.
        getModel().setValue("startdate", DateUtils.getDayStartTime(startDate));
        getModel().setValue("enddate", DateUtils.getDayEndTime(endDate));
        TransDtlRptParam rptParam = TransDtlRptHelper.buildRptParam(getModel());
        // Stored under the parameter class's name in the query's custom parameters.
        getQueryParam().getCustomParam().put(TransDtlRptParam.class.getName(), rptParam);
        return super.verifyQuery(queryParam);
    }
}
