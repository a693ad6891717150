/*
 * Runs the filter panel of a fall-price provision report. On a new form it fills the accounting
 * org from the user's org, and the fill cascades into cost book, currency, system, policy and
 * periods. Field changes cascade the same way: accounting org to cost book, cost book to periods
 * and setting, group standard to material group, and material group to the material range. Each F7
 * list is narrowed by an earlier field, and several throw if that field is empty. Before a query,
 * required fields, org permission and period order are checked, and a setting-number hyperlink
 * opens the matching setting bill read-only.
 */
package kd.fi.cal.report.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.formula.StandGroupBaseDataConverter;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * All state lives in the form's data model, which every method reads and writes. The class
 * implements BeforeF7SelectListener, so registerListener registers the plugin itself as the F7
 * listener.
 */
public class FallPriceProvRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * 创建数据后，设置核算组织、成本账簿为默认值
     * @param e EventObject
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        // The org comes from the user id and current org, checked for this report's form id.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_fallprice_provrpt");
        // A zero result is treated like null, so the filter fields stay empty and the user must
        // pick an org.
        if (calOrgId != null && calOrgId != 0L) {

            getModel().setValue("calorg", calOrgId);

            // Fills cost book, local currency, accounting system, policy and both periods for the
            // defaulted org.
            setCostAccountByCalOrg(calOrgId);
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        // When group summing is on, the owner number and name columns are hidden before the base
        // binding runs.
        boolean groupsum = (Boolean) this.getModel().getValue("groupsum");
        if (groupsum) {
            getView().setVisible(false, new String[] { "ownernum", "ownername" });
        }
        super.afterBindData(e);
    }

    /**
     * 校验过滤条件
     * @param queryParam ReportQueryParam
     * @return 校验是否通过
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IDataModel model = getModel();
        DynamicObject calOrg = (DynamicObject) model.getValue("calorg");
        DynamicObject costAccount = (DynamicObject) model.getValue("costaccount");
        DynamicObject startPeriod = (DynamicObject) model.getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) model.getValue("endperiod");
        // The prefix comes first, then each missing field's label is appended with a trailing ",
        // ".
        StringBuilder errMsg = new StringBuilder(ResManager
                .loadKDString("请检查必录项：", "StockEstimateDetailRptFormPlugin_0", "fi-cal-report", new Object[0]));
        boolean isLack = false;
        if (calOrg == null) {
            errMsg.append(ResManager.loadKDString("核算组织, ", "StockEstimateDetailRptFormPlugin_1", "fi-cal-report",
                    new Object[0]));
            isLack = true;
        }
        if (costAccount == null) {
            errMsg.append(ResManager.loadKDString("成本账簿, ", "StockEstimateDetailRptFormPlugin_2", "fi-cal-report",
                    new Object[0]));
            isLack = true;
        }
        if (startPeriod == null) {
            errMsg.append(ResManager.loadKDString("开始期间, ", "StockEstimateDetailRptFormPlugin_3", "fi-cal-report",
                    new Object[0]));
            isLack = true;
        }
        if (endPeriod == null) {
            errMsg.append(ResManager.loadKDString("结束期间, ", "StockEstimateDetailRptFormPlugin_4", "fi-cal-report",
                    new Object[0]));
            isLack = true;
        }
        // The last two characters, the final ", ", are cut before the tip is shown. For example,
        // with org and start period missing the tip is the prefix followed by "核算组织, 开始期间".
        if (isLack) {
            getView().showTipNotification(errMsg.substring(0, errMsg.length() - 2));
            return false;
        }
        // 权限校验
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Runs only after the null checks, so calOrg is set here; the org id is checked against
        // the same form id and permission item that beforeF7Select4CalOrg uses.
        if (!PermissionHelper.orgPermVerify(userId, "cal_fallprice_provrpt", "47150e89000000ac",
                calOrg.getLong("id"))) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织",
                            "StockGatherDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));
            return false;
        }
        // A period is encoded as year*100+number so one int comparison orders it year first. For
        // example, year 10 period 12 gives 1012 and year 11 period 1 gives 1101, so 1101 counts as
        // later. This holds only while period numbers stay below 100.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber) {
            getView().showTipNotification(
                    ResManager.loadKDString("结束期间必须大于等于开始期间", "StockEstimateDetailRptFormPlugin_5", "fi-cal-report",
                            new Object[0]));
            return false;
        }
        // The base check runs only when every local check has passed; any failure returns false
        // first with its own tip.
        return super.verifyQuery(queryParam);
    }
    /**
     * 注册事件
     * @param e EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] { "toolbarap" });
        // Each listed field key is bound to beforeF7Select. groupstandard is registered but has no
        // branch there, so its list gets no filter from this plugin.
        this.addF7Listener(this, new String[] { "calorg", "costaccount", "startperiod", "endperiod", "fallpricesetting", "groupstandard",
                "materialgroup", "mulmaterial", "materialto" });
        // Only clicks on the settingnum column are handled; other hyperlink columns are ignored.
        ReportList report = (ReportList)this.getControl("reportlistap");
        report.addHyperClickListener(new HyperLinkClickListener(){
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                // 单据编号
                if ("settingnum".equals(key)) {
                    hyperLinkBillNoClick(evt);
                }
            }
        });
    }
    /**
     * 单据编号
     */
    protected void hyperLinkBillNoClick(HyperLinkClickEvent evt){
        // Uses the clicked row's settingnum to find the setting bill.
        DynamicObject rowdata = evt.getRowData();
        String settingnum = rowdata.getString("settingnum");
        // 按编号查询跌价设置单并打开
        QFilter qFilter = new QFilter("number", "=", settingnum);
        // The lookup matches on number and reads only the id. If no bill matches, or the id is
        // null or 0, nothing opens.
        DynamicObject fallPriceSetting = QueryServiceHelper.queryOne(
                "cal_fallprice_setting","id",qFilter.toArray());
        if(fallPriceSetting!=null){
            Long settingId = fallPriceSetting.getLong("id");
            if(settingId==null || settingId == 0){
                return;
            }
            // The bill opens by primary key in a new main tab, in view status, so it cannot be
            // edited from the report.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(settingId);
            showParameter.setFormId("cal_fallprice_setting");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 以查看状态打开单据
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(showParameter);
        }
    }
    /**
     * 添加监听
     *
     * @param listener F7选择前监听
     * @param F7Name 控件标识
     */
    private void addF7Listener(BeforeF7SelectListener listener, String... F7Name) {
        // getControl is cast to BasedataEdit, and keys with no control on the form are skipped.
        BasedataEdit f7 = null;
        for (String name : F7Name) {
            f7 = this.getControl(name);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(listener);
            }
        }
    }
    /**
     * 根据不同控件进行控制
     * 注意：通过字段标识来判断。
     * @param e BeforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Routes by field key; a key with no branch leaves the F7 list as it is.
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {
            beforeF7Select4CalOrg(e);
        } else if ("costaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        } else if ("startperiod".equals(key) || "endperiod".equals(key)) {
            beforeF7Select4Period(e);
        }else if ("mulmaterial".equals(key)||"materialto".equals(key)) {
            beforeF7Select4Mulmaterial(e);
        }else if ("fallpricesetting".equals(key)) {
            beforeF7Select4FallPriceSetting(e);
        }else if ("materialgroup".equals(key)) {
            beforeF7SelectMatGroup(e);
        }
    }

    private void beforeF7SelectMatGroup(BeforeF7SelectEvent e) {
        // With no group standard chosen, a fixed standard id is used; otherwise the chosen
        // standard's primary key is used.
        Object mgs = this.getModel().getValue("groupstandard");
        if (mgs == null) {
            mgs = Long.valueOf(730148448254487552L);
        }else{
            mgs = ((DynamicObject)mgs).getPkValue();
        }
        // Limits material groups to that standard and passes the same id to the list form as the
        // custom parameter groupStandard.
        QFilter qFilter = new QFilter("standard", "=", mgs);
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
        showParameter.setCustomParam("groupStandard",mgs);
    }

    //只显示该成本账簿下的跌价设置
    private void beforeF7Select4FallPriceSetting(BeforeF7SelectEvent e) {
        // Setting choices are limited to the chosen cost book. The KDBizException in the else
        // branch stops the list from opening and shows the message.
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", (Object)(-1L));
        if (costAccount != null) {
            q = new QFilter("costaccount", "=", costAccount.getPkValue());
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "StockEstimateDetailRptFormPlugin_7", "fi-cal-report", new Object[0]));
        }
    }

    private void beforeF7Select4Mulmaterial(BeforeF7SelectEvent e) {
        // The material list is narrowed by the material group, both for the single material and
        // for the range end field.
        DynamicObject materialGroup = (DynamicObject)this.getModel().getValue("materialgroup");
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.setF7ClickByFilter(true);
        formShowParameter.setShowApproved(false);
        formShowParameter.setShowUsed(false);
        // With a group chosen, the standard is resolved with the same fallback as
        // beforeF7SelectMatGroup.
        if (materialGroup != null) {
            Object mgs = this.getModel().getValue("groupstandard");
            if (mgs == null) {
                mgs = Long.valueOf(730148448254487552L);
            }else{
                mgs = ((DynamicObject)mgs).getPkValue();
            }
            // The converter reads bd_materialgroupdetail and maps the group, under that standard,
            // to the material ids in it; the list is then limited to those ids.
            StandGroupBaseDataConverter baseDataParser = new StandGroupBaseDataConverter("bd_materialgroupdetail", "material");
            List<Long> list = new ArrayList<>(8);
            list.add(Long.valueOf(materialGroup.getLong("id")));
            Set<Long> matIds = baseDataParser.getBaseDataIdsByStandGroupId((Long)mgs, list);
            QFilter matIdFilter = new QFilter("id", "in", matIds);
            formShowParameter.getListFilterParameter().setFilter(matIdFilter);
        } else {
            formShowParameter.getListFilterParameter();
        }
    }
    /**
     * 根据成本账簿过滤期间
     * @param beforeF7SelectEvent BeforeF7SelectEvent
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Period choices come from the filter PeriodHelper builds for the cost book; with no cost
        // book the picker throws and asks for one.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costAccount != null) {
            q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "StockEstimateDetailRptFormPlugin_7", "fi-cal-report", new Object[0]));
        }
    }
    /**
     * 筛选条件：
     * 所选核算组织下的成本账簿
     * @param beforeF7SelectEvent BeforeF7SelectEvent
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only cost books of the chosen accounting org are listed; with no org the picker throws
        // and asks for one.
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            q = new QFilter("calorg", "=", calOrg.getPkValue());
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择核算组织", "StockEstimateDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
        }
    }
    /**
     * 筛选条件：
     * 当前登录用户具备权限的核算组织
     * @param beforeF7SelectEvent BeforeF7SelectEvent
     */
    private void beforeF7Select4CalOrg(BeforeF7SelectEvent beforeF7SelectEvent) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The list holds the orgs this user may use for this report's form id and permission item.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_fallprice_provrpt", "47150e89000000ac");
        // When the list is null no filter is set, so the org list is not narrowed here.
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }
    /**
     * 字段值改变事件
     * 注意：通过字段标识来判断。
     * @param e PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs the field-specific cascade first and the base handling after it.
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {
            calOrgChanged();
        } else if ("costaccount".equals(key)) {
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("startperiod".equals(key)) {
            startPeriodChanged();
        } else if ("endperiod".equals(key)) {
            endPeriodChanged();
        } else if ("materialgroup".equals(key)) {
            materialgroupChanged();
        } else if ("groupstandard".equals(key)) {
            groupStdChanged();
        }
        super.propertyChanged(e);
    }

    private void groupStdChanged() {
        // A material group belongs to one standard, so changing the standard clears the group.
        this.getModel().setValue("materialgroup",null);
    }

    private void materialgroupChanged() {
        // The material F7 filter depends on the group, so a new group clears both ends of the
        // material range.
        this.getModel().setValue("mulmaterial",null);
        this.getModel().setValue("materialto",null);

    }

    /**
     * Keeps start ≤ end when the end moves: if the end is now before the start, the start is
     * pulled back to the end. For example, start 1012 and a new end 1008 make the start 1008.
     */
    private void endPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if ((startPeriod != null) && (endPeriod != null)) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                this.getModel().setValue("startperiod", endPeriod.getPkValue());
            }
        }
    }

    /**
     * Mirror of endPeriodChanged: if the new start is after the end, the end is pushed up to the
     * start.
     */
    private void startPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if ((startPeriod != null) && (endPeriod != null)) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                this.getModel().setValue("endperiod", startPeriod.getPkValue());
            }
        }
    }
    /**
     * 成本账簿改变：
     * 1.自动带出本位币。
     * 2.开始默认为当前期间。
     * 3.结束默认为开始期间。
     */
    private void costAccountChanged() {
        // The setting list is filtered by cost book, so any chosen setting is cleared first.
        getModel().setValue("fallpricesetting", null);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        // Clearing the cost book clears every field derived from it.
        if (costAccount == null) {
            getModel().setValue("localcurrency", null);
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
            getModel().setValue("calsystem", null);
            getModel().setValue("calpolicy", null);
        } else {
            // Accounting system and policy are copied straight from the cost book.
            this.getModel().setValue("calsystem", costAccount.get("calsystem"));
            this.getModel().setValue("calpolicy", costAccount.get("calpolicy"));

            // Local currency is the currency of the cost book's policy. This needs at least one
            // matching policy row, since get(0) is read without a size check.
            DynamicObjectCollection coll =
                    QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                            new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue()).toArray());
            getModel().setValue("localcurrency", coll.get(0).get("currency"));

            // Both periods default to the cost book's current period. If there is none, the method
            // returns early and the period fields keep their old values.
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            if (period == null) {
                return;
            }

            getModel().setValue("startperiod", Long.valueOf(period.getLong("id")));

            getModel().setValue("endperiod", Long.valueOf(period.getLong("id")));
        }
    }
    /**
     * 核算组织改变：自动带出成本账簿。
     */
    private void calOrgChanged() {
        // A cleared org clears cost book, currency and both periods.
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        if (calOrg != null) {
            setCostAccountByCalOrg((Long) calOrg.getPkValue());
        } else {
            getModel().setValue("costaccount", null);

            getModel().setValue("localcurrency", null);
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
        }
    }

    private void setCostAccountByCalOrg(Long calOrg) {
        // Fills the same derived fields as costAccountChanged: currency from the policy's first
        // row, system, policy, and both periods when a current period exists.
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        if (costAccount != null) {
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter("id", "=", Long.valueOf(costAccount.getLong("calpolicy"))).toArray());
            getModel().setValue("localcurrency", coll.get(0).get("currency"));
            getModel().setValue("calsystem", costAccount.get("calsystem"));
            getModel().setValue("calpolicy", costAccount.get("calpolicy"));
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            if (period != null) {
                getModel().setValue("startperiod", Long.valueOf(period.getLong("id")));
                getModel().setValue("endperiod", Long.valueOf(period.getLong("id")));
            }
            // The cost book is set last, after its derived fields; if the org has no cost book,
            // the field is cleared.
            getModel().setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
        } else {
            getModel().setValue("costaccount", null);
        }
    }
}
