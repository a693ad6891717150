/*
 * Drives the filter panel and result links of a tree-style difference analysis report. On a new
 * form it picks a default calculation organization from the logged-in user, then fills the cost
 * account and its current period. Changing the organization or the cost account updates the fields
 * that depend on it. Lookup pickers are restricted by the organization, the cost account or the
 * user's permissions. A query runs only when the required fields are filled and the user holds the
 * organization permission. Clicking a bill number, voucher number or row type opens the linked
 * document, or a filtered copy of this report, in a new tab.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt.form;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.util.ReportUtil;

public class DiffAnalysisRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void setTreeReportList(TreeReportListEvent event){
        super.setTreeReportList(event);
        // The base handler runs first, then the event is forced to render the result as a tree
        // list.
        event.setTreeReportList(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 设置核算组织默认为登录用户对应的所在组织
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        // Maps the user and the current request organization to a calculation organization for
        // this report's form id.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_diffanalysis_rpt");
        // A null or zero id means no organization was resolved, so the filter fields stay empty.
        if (calOrgId == null || calOrgId.longValue() == 0L) {
            return;
        }
        // The organization is stored before the cost account and period, which are looked up from
        // it.
        getModel().setValue("mulcalorg", calOrgId);

        // 根据核算组织设置核算账簿和当前会计期间
        setCostAccountByCalOrg(calOrgId);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 校验查询的必录项
        IDataModel model = this.getModel();
        DynamicObject calOrg = (DynamicObject) model.getValue("mulcalorg");// 核算组织
        DynamicObject costAccount = (DynamicObject) model.getValue("costaccount");// 成本核算账簿
        DynamicObject period = (DynamicObject) model.getValue("period");// 会计期间
        DynamicObject material = (DynamicObject) model.getValue("mulmaterial");// 物料

        // All four filters are required, including material, even though the picker for material
        // allows several values.
        if (calOrg == null || costAccount == null || period == null || material == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请检查必录项", "TransactionDetailRptFormPlugin_0", "fi-cal-report"));
            return false;
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Uses the same report form id and permission item as the organization picker filter, so
        // an organization listed there also passes this check. Returning false here stops the
        // query before the base checks run.
        if(!PermissionHelper.orgPermVerify(userId,"cal_diffanalysis_rpt","47150e89000000ac",calOrg.getLong("id"))){
            getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织",
                    "StockGatherDetailRptQueryPlugin_9", "fi-cal-report"));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers one F7 listener for all listed pickers; beforeF7Select then routes each event
        // by field name.
        this.addItemClickListeners("toolbarap");
        this.addF7Listener(this, new String[] { "mulcalorg", "costaccount", "period",
                "storageorg", "mulmaterial", "multracknumber", "mulproject" });
        // Routes link clicks by column name; clicks on any other column do nothing.
        ReportList report = (ReportList)this.getControl("reportlistap");
        report.addHyperClickListener(new HyperLinkClickListener()
        {
            public void hyperLinkClick(HyperLinkClickEvent evt)
            {
                String key = evt.getFieldName();
                if ("billno".equals(key)) {
                    DiffAnalysisRptFormPlugin.this.hyperLinkBillNoClick(evt);
                }
                else if ("rowtype".equals(key)) {
                    DiffAnalysisRptFormPlugin.this.hyperLinkRowTypeClick(evt);
                }
                else if ("vouchernum".equals(key)) {
                    DiffAnalysisRptFormPlugin.this.hyperLinkVoucherNumClick(evt);
                }
            }
        });
    }

    /**
     * 点击单据编号单据
     */
    protected void hyperLinkBillNoClick(HyperLinkClickEvent evt) {

        DynamicObject row = evt.getRowData();

        // 单据ID
        Long billId = row.getLong("billid");

        // bizobject holds the entity name of the source bill, and that name is used both to query
        // the bill and as the form to open.
        String bizObject = row.getString("bizobject");

        //验证单据是否存在
        QFilter qFilter = new QFilter("id", "=", billId);
        // Confirms that the bill still exists. When queryOne returns null, nothing is opened.
        DynamicObject bill = QueryServiceHelper.queryOne(bizObject, "id", qFilter.toArray());
        if (bill != null) {
            String billid = String.valueOf(bill.get("id"));
            // An id of "0" counts as no bill.
            if ("0".equals(billid)) {
                return;
            }
            // 打开单据窗口
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(billid);
            showParameter.setFormId(bizObject);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 点击行类型
     * 打开按原物料和跟踪号过滤的报表
     */
    protected void hyperLinkRowTypeClick(HyperLinkClickEvent evt) {
        ReportQueryParam queryParam = new ReportQueryParam();
        // Clones the current filter so that the drill-down query does not change the filter of the
        // open report.
        FilterInfo filter = this.getView().getQueryParam().getFilter().clone();
        DynamicObject row = evt.getRowData();
        Long ordermatid = row.getLong("ordermatid");
        // Drills down only when the row carries a nonzero ordermatid; otherwise nothing opens.
        if ((ordermatid != null) && (Long.compare(ordermatid.longValue(), 0L) != 0)) {
            // A bare entity with only its id set is enough to act as the filter value for a
            // base-data field.
            DynamicObject matInfo = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
            matInfo.set("id", ordermatid);
            filter.getFilterItem("mulmaterial").setValue(matInfo);

            Long orderTrackNumId = row.getLong("ordertracknumid");
            // The track-number filter is replaced only for a nonzero ordertracknumid. Example:
            // ordermatid 1001 with ordertracknumid 0 opens the report for material 1001 with the
            // current track-number filter kept.
            if ((orderTrackNumId != null) && (Long.compare(orderTrackNumId.longValue(), 0L) != 0)) {
                DynamicObject trackNumInfo = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_tracknumber"));
                trackNumInfo.set("id", orderTrackNumId);
                filter.getFilterItem("multracknumber").setValue(trackNumInfo);
            }

            queryParam.setFilter(filter);

            ReportShowParameter showParameter = new ReportShowParameter();
            // Reopens this same report form with the adjusted filter.
            showParameter.setFormId("cal_diffanalysis_rpt");
            showParameter.setQueryParam(queryParam);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            this.getView().showForm(showParameter);
        }
    }

    /**
     * 点击凭证号
     * 打开对应的凭证，凭证ID由后台查询
     */
    protected void hyperLinkVoucherNumClick(HyperLinkClickEvent evt) {

        DynamicObject row = evt.getRowData();

        // 凭证ID
        Long voucherId = row.getLong("voucherid");

        //验证凭证是否存在
        QFilter qFilter = new QFilter("id", "=", voucherId);
        // The voucher id taken from the row is checked against gl_voucher before anything is
        // opened.
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "id", qFilter.toArray());

        if (voucher != null) {
            String billid = String.valueOf(voucher.get("id"));
            // As with bills, an id of "0" means there is no voucher to show.
            if ("0".equals(billid)) {
                return;
            }
            // 打开凭证窗口
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(billid);
            showParameter.setFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 给过滤面板上的字段加F7动态过滤事件
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Names) {
        BasedataEdit f7 = null;
        for (String f7Name : f7Names)
        {
            f7 = (BasedataEdit)this.getControl(f7Name);
            // Names that have no matching control on the form are skipped without error.
            if (f7 != null)
            {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Routes each picker to its own filter. Material and track-number pickers are filtered by
     * shared helpers, and track number also uses the current model.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            beforeF7Select4CalOrg(e);
        } else if ("costaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        } else if ("period".equals(key)) {
            beforeF7Select4Period(e);
        } else if ("storageorg".equals(key)) {
            beforeF7Select4StorageOrg(e);
        } else if ("mulmaterial".equals(key)) {
            ReportF7Helper.beforeF7Select4Material(e);
        } else if ("multracknumber".equals(key)) {
            ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
        }
    }

    /**
     * F7事件，库存组织F7过滤（根据核算组织动态过滤）
     */
    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
        // The storage organization picker depends on the chosen calculation organization.
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("mulcalorg");
        QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
        if (calOrg != null) {
            // Lists the organizations that getAllToOrg returns for the calculation organization,
            // and only those appear in the picker.
            List<Long> storageOrgIds = OrgServiceHelper.getAllToOrg("10", "05", calOrg.getLong("id"), 0L);
            q = new QFilter("id", "in", storageOrgIds);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            // Throwing blocks the picker from opening and shows the message to the user.
            throw new KDBizException(ResManager.loadKDString("请先选择核算组织",
                    "SalesEstimateDetailRptFormPlugin_6", "fi-cal-report"));
        }
    }

    /**
     * F7事件，会计期间F7过滤（根据成本核算账簿动态过滤）
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        // The period filter is built by PeriodHelper from the selected cost account, which may be
        // null at this point.
        QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * F7事件，成本核算账簿F7过滤（根据核算组织动态过滤）
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("mulcalorg");
        QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
        q.and("enable", "=", Character.valueOf('1'));
        if (calOrg != null) {
            // Restricts the cost accounts to those whose calorg is the selected organization's
            // primary key.
            q = new QFilter("calorg", "=", calOrg.getPkValue());
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            // As with storage organization, the cost account cannot be picked before an
            // organization is chosen.
            throw new KDBizException(ResManager.loadKDString("请先选择核算组织",
                    "SalesEstimateDetailRptFormPlugin_6", "fi-cal-report"));
        }
    }

    /**
     * F7事件，核算组织F7过滤（根据当前用户过滤）
     */
    private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
        // 根据当前用户过滤核算组织，即用户能看到自己已授权的核算组织
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Lists the organizations this user is authorized for, under this report and permission
        // item.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_diffanalysis_rpt", "47150e89000000ac");
        // When the helper returns null, no filter is set and the picker shows its default list.
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only organization and cost account changes trigger a cascade; other fields need no
        // dependent update.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            this.calOrgChanged();
        } else if ("costaccount".equals(key)) {
            this.costAccountChanged();
        }
    }

    /**
     * 成本核算账簿变动
     * 1. 设置当前会计期间
     */
    private void costAccountChanged() {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        // Clearing the cost account also clears the period, because the period belongs to the
        // account.
        if (costAccount == null) {
            this.getModel().setValue("period", null);
        } else {
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            // When the account has no current period, the period field keeps its previous value.
            if (period == null) {
                return;
            }
            this.getModel().setValue("period", Long.valueOf(period.getLong("id")));
        }
    }

    /**
     * 核算组织变化
     * 1. 根据核算组织设置核算账簿
     * 2. 清空库存组织的值
     */
    private void calOrgChanged() {
        IDataModel model = this.getModel();
        // The storage organization is cleared on every organization change, because its allowed
        // values depend on the organization.
        model.setValue("storageorg", null); // 清空库存组织
        DynamicObject calOrg = (DynamicObject) model.getValue("mulcalorg");
        // With no organization, the cost account is cleared as well.
        if (calOrg == null) {
            // 清空核算账簿
            model.setValue("costaccount", null);
            return;
        }
        // 如果核算组织不为空则根据核算组织设置核算账簿
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
        if (null != costAccount) {
            model.setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
        } else {
            model.setValue("costaccount", null);
        }
    }

    /**
     * 根据核算组织设置核算账簿(单选)及会计期间
     */
    private void setCostAccountByCalOrg(Long calOrg) {
        // 设置核算账簿和初始期间
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        // The current period is written before the cost account. When no cost account is found,
        // only the cost account is cleared and the period is left untouched.
        if (costAccount != null) {
            // 设置当前会计期间
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            if (period != null) {
                this.getModel().setValue("period", Long.valueOf(period.getLong("id")));
            }
            this.getModel().setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
        } else {
            this.getModel().setValue("costaccount", null);
        }
    }

}
