package kd.fi.cal.report.newreport.invaccountrpt.handle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalBillRuleHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.model.CalBillRule;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;
import kd.fi.cal.report.newreport.invaccountrpt.transform.CalBalDataXTransform;
import kd.fi.cal.report.newreport.invaccountrpt.transform.CalDiffQtyDataXTransform;
import kd.fi.cal.report.newreport.invaccountrpt.transform.ResultDataTransform;

/**
 * Report data handle of the stock general ledger (cal_invaccount_newrpt): costing quantities (cost balance before the
 * period of the end date, cost records from the period's start to the end date) against inventory quantities
 * (inventory balance before the month of the end date, the inventory bills of the costing bill rules from the
 * month's start to the end date), as opening, received, issued and closing quantities with their differences.
 * The configured block type says what a block reads: calbal, calin, calout, invbal, and invin / invout, templates in
 * costing-bill field names that become one block per bill rule. With "initial balance" only the balances are read.
 */
public class InvAccountRptHandle implements IReportDataHandle {

    private InvAccountRptParam rptParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        rptParam = (InvAccountRptParam) ctx.getParam(InvAccountRptParam.class.getName());
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols4Count(null);
        // Keeps the grouping fields in their order, then material number and base unit; a field
        // already grouped is not added twice.
        Set<String> showKeyCols = new LinkedHashSet<>(rptParam.getGroupFieldSet());
        showKeyCols.add("materialnum");
        showKeyCols.add("baseunit");
        if (rptParam.isShowdetail()) {
            // Bill number only with detail shown, so summary rows are not split per bill.
            showKeyCols.add("billno");
        }
        ctx.setShowKeyCols(showKeyCols);
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        String calBalEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        boolean newPeriodBal = Boolean.TRUE.equals(DispatchServiceHelper.invokeBizService("scmc", "im", "InvBalanceService",
                "isNewPeriodBal", new Object[0]));
        String invBalEntity = newPeriodBal ? "im_cal_periodbalance" : "im_invbalance";
        CalBillRuleHelper ruleHelper = null;
        // This list replaces the configured blocks, so a block matching no branch below is
        // dropped, including a balance block on the other balance entity.
        List<SrcBlockConf> blocks = new ArrayList<>(16);
        for (SrcBlockConf block : blockCollector) {
            String type = block.getType();
            if ("calbal".equals(type) && calBalEntity.equals(block.getSrcEntity())) {
                block.setDataFs(getCalBalFilter());
                if ("cal_bal".equals(calBalEntity)) {
                    addOtherBalDims(block, ctx);
                }
                blocks.add(block);
            } else if ("invbal".equals(type) && invBalEntity.equals(block.getSrcEntity())) {
                block.setDataFs(getInvBalFilter(newPeriodBal));
                blocks.add(block);
            } else if (rptParam.isIsinit()) {
                continue;
            } else if ("calin".equals(type) || "calout".equals(type)) {
                block.setDataFs(getCostRecordFilter("calin".equals(type) ? "IN" : "OUT"));
                blocks.add(block);
            } else if ("invin".equals(type) || "invout".equals(type)) {
                // Rules are loaded once, and only when an invin or invout block exists.
                if (ruleHelper == null) {
                    ruleHelper = new CalBillRuleHelper();
                    ruleHelper.loadAllRules();
                }
                Map<String, List<CalBillRule>> rules = "invin".equals(type) ? ruleHelper.getInCalBillRuleMap()
                        : ruleHelper.getOutCalBillRuleMap();
                // One block per rule, so a form id with several rules gives several blocks.
                for (Map.Entry<String, List<CalBillRule>> item : rules.entrySet()) {
                    for (CalBillRule rule : item.getValue()) {
                        blocks.add(getBillBlock(block, item.getKey(), rule));
                    }
                }
            }
        }
        ctx.getReportConf().setSrcBlockConf(blocks);
    }

    /**
     * Balance dimensions of cal_bal that are no report column are read too, so CalBalDataXTransform folds the
     * rows of one balance key (its cost element rows) before the report groups them.
     */
    private void addOtherBalDims(SrcBlockConf block, ReportDataCtx ctx) {
        Set<String> reportCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), col -> col.getCalType() != null);
        Set<String> otherBalDims = new HashSet<>(16);
        for (String dim : CalBalanceModelHelper.getDimField()) {
            if (!reportCols.contains(dim)) {
                otherBalDims.add(dim);
                block.getRepoColFullSrcColMap().put(dim, dim);
            }
        }
        block.getDataTransform().add(new CalBalDataXTransform(ctx, otherBalDims));
    }

    /** Cost balance rows that hold the balance before the report period (period < p <= endperiod). */
    private QFilter getCalBalFilter() {
        // Balance rows cover the period p when period < p <= endperiod; with "initial balance" p
        // is 1.
        int period = rptParam.isIsinit() ? 1 : rptParam.getPeriodInt();
        QFilter filter = new QFilter("costaccount", QCP.equals, rptParam.getCostAccount());
        filter.and(new QFilter("period", QCP.less_than, period));
        filter.and(new QFilter("endperiod", QCP.large_equals, period));
        return addDims(filter, "storageorgunit", "ownertype", "owner", "warehouse", "material");
    }

    /** Audited cost records of one direction, from the start of the report period to the end date. */
    private QFilter getCostRecordFilter(String calBillType) {
        QFilter filter = new QFilter("costaccount", QCP.equals, rptParam.getCostAccount());
        filter.and(new QFilter("billstatus", QCP.equals, "C"));
        filter.and(new QFilter("calbilltype", QCP.equals, calBillType));
        // Split-created and initial bills are already in the balances.
        filter.and(new QFilter("issplitcreate", QCP.equals, Boolean.FALSE));
        filter.and(new QFilter("isinitbill", QCP.equals, Boolean.FALSE));
        filter.and(new QFilter("biztype", QCP.not_in, CommonSettingHelper.getNotUpdBalBizType()));
        // Without a period begin date the records are limited by the end date only.
        if (rptParam.getPeriodBegindate() != null) {
            filter.and(new QFilter("bookdate", QCP.large_equals, rptParam.getPeriodBegindate()));
        }
        filter.and(new QFilter("bookdate", QCP.less_equals, rptParam.getEnddate()));
        return addDims(filter, "storageorgunit", "entry.ownertype", "entry.owner", "entry.warehouse", "entry.material");
    }

    /** Inventory balance rows before the month of the end date (the initial ones with "initial balance"). */
    private QFilter getInvBalFilter(boolean newPeriodBal) {
        int period = 1;
        if (!rptParam.isIsinit()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(rptParam.getEnddate());
            // Calendar.MONTH counts from 0, hence the +1; the value is year * 100 + month, so
            // later months give larger numbers.
            period = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
        }
        QFilter filter = new QFilter("period", QCP.less_than, period);
        filter.and(new QFilter("endperiod", QCP.large_equals, period));
        if (!newPeriodBal) {
            filter.and(new QFilter("balancetype", QCP.equals, "2"));
        }
        return addDims(filter, "org", "ownertype", "owner", "warehouse", "material");
    }

    /** The chosen storage orgs, warehouses and materials and the cost account's owners, on the given paths. */
    private QFilter addDims(QFilter filter, String org, String ownerType, String owner, String warehouse, String material) {
        // Org, owner type and owners always restrict; a null warehouse or material list means no
        // restriction on it.
        filter.and(new QFilter(org, QCP.in, rptParam.getStorageOrgUnit()));
        filter.and(new QFilter(ownerType, QCP.equals, "bos_org"));
        filter.and(new QFilter(owner, QCP.in, rptParam.getOwners()));
        if (rptParam.getWarehouse() != null) {
            filter.and(new QFilter(warehouse, QCP.in, rptParam.getWarehouse()));
        }
        if (rptParam.getMaterialIds() != null) {
            filter.and(new QFilter(material, QCP.in, rptParam.getMaterialIds()));
        }
        return filter;
    }

    /**
     * The template block on the rule's inventory bill: each costing-bill field in its map becomes the bill field
     * the rule maps it to (a column whose field the rule lacks takes its default); the bill's id and entity open it.
     */
    private SrcBlockConf getBillBlock(SrcBlockConf template, String formId, CalBillRule rule) {
        Map<String, String> fieldMap = rule.getCalBizFieldMap();
        Map<String, String> colMap = new LinkedHashMap<>(16);
        template.getRepoColFullSrcColMap().forEach((col, calField) -> {
            // The "0 - " prefix is kept so a negated column stays negated after mapping, e.g. "0 -
            // baseqty" becomes "0 - " plus the rule's field.
            String sign = calField.startsWith("0 - ") ? "0 - " : "";
            String path = calField.substring(sign.length());
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            // Only the part before the first dot is mapped and the rest is appended, e.g.
            // "material.number" becomes the rule's material field plus ".number".
            String bizField = "id".equals(path) ? "id" : fieldMap.get(head);
            // A column whose head the rule lacks or maps to an empty name is left out, so it takes
            // the template's default value.
            if (bizField != null && !bizField.isEmpty()) {
                // Inventory bills keep the material's master id in a field of its own.
                bizField = bizField.replace("billentry.material.masterid", "billentry.materialmasterid");
                colMap.put(col, sign + bizField + (dot < 0 ? "" : path.substring(dot)));
            }
        });
        // A constant column holding the form id as a string literal, so each row carries its bill
        // entity.
        colMap.put("bizentityobject", "'" + formId + "'");
        SrcBlockConf block = new SrcBlockConf();
        block.setSrcEntity(formId);
        block.setType(template.getType());
        block.setRepoColFullSrcColMap(colMap);
        block.setDefVals(template.getDefVals());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(rptParam.getEnddate());
        // With day start below, the range runs from the first day of the end date's month to the
        // end date.
        calendar.set(Calendar.DATE, 1);
        String bookDate = fieldMap.get("bookdate");
        QFilter filter = new QFilter("billstatus", QCP.equals, "C");
        filter.and(new QFilter(bookDate, QCP.large_equals, DateUtils.getDayStartTime(calendar.getTime())));
        filter.and(new QFilter(bookDate, QCP.less_equals, rptParam.getEnddate()));
        filter.and(new QFilter(fieldMap.get("biztype"), QCP.not_in, CommonSettingHelper.getNotUpdBalBizType()));
        String isInitBill = fieldMap.get("isinitbill");
        if (isInitBill != null && !isInitBill.isEmpty()) {
            filter.and(new QFilter(isInitBill, QCP.equals, Boolean.FALSE));
        }
        // Forms containing im_mdc_ are further limited to bills whose bill type names this form.
        if (formId.contains("im_mdc_")) {
            filter.and(new QFilter("billtype.billformid.number", QCP.equals, formId));
        }
        for (QFilter billFilter : rule.getBillFilters()) {
            filter.and(billFilter);
        }
        block.setDataFs(addDims(filter, fieldMap.get("org"), fieldMap.get("ownertype"), fieldMap.get("owner"),
                fieldMap.get("warehouse"), colMap.get("material")));
        return block;
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Only report columns with a calculation type are read from the big table.
        repoColFilter.addAll(ReportUtil.filterBigtableCols(ctx.getReportConf(), col -> col.getCalType() != null));
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // No group plans: CalDiffQtyDataXTransform groups by the report's dimensions itself.
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new CalDiffQtyDataXTransform(rptParam, ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new ResultDataTransform(rptParam));
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumn && "billno".equals(((ReportColumn) col).getFieldKey())) {
                ((ReportColumn) col).setHyperlink(true);
            }
        }
        return cols;
    }
}
