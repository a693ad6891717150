/*
 * Drives the filter form of a stock-age summary report. It narrows each lookup (F7) list to match
 * the values already chosen, clears or refills dependent fields when a value changes, and keeps
 * two entry grids in step: entry1 lists the bill type, business type and stock scheme rows that
 * are left out of the age count, and entry2 holds the age buckets as interval days with generated
 * labels. Bucket labels are rebuilt by parsing the previous row's label, so intervalDaysChanged,
 * afterAddRow and afterDeleteRow all rely on the same label format taken from resource text. On
 * query, verifyQuery first writes the nostatistical and intervaldays filter items and then
 * validates the filter. It then builds a StockAgeReportBplatParam and stores it in the query's
 * custom parameters under that class's name.
 */
package kd.fi.cal.report.newreport.stockagelrpt.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

/**
 * 库龄分组概要报表新版插件
 */
public class StockAgeReportBplatForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * 库龄分组
     */
    private static String INVAGEGROUP = "invagegroup";
    /**
     * 间隔天数
     */
    private static String INTERVALDAYS = "intervaldays";
    /**
     * 截止日期
     */
    private static String ENDDATE = "enddate";
    /**
     * 单据类型值
     */
    private static String BILLTYPEENTRY = "billtypeentry";
    /**
     * 业务类型
     */
    private static String BIZTYPEENTRY = "biztypeentry";
    /**
     * 存货核算方案
     */
    private static String INVSCHEMEENTRY = "invschemeentry";
    /**
     * 分录一
     */
    private static String ENTRYONE = "entry1";
    /**
     * 分录二
     */
    private static String ENTRYTWO = "entry2";
    /**
     * 变更单据类型
     */
    private static long CHANGEBILLId = 721675267608688640L;
    /**
     * 批号变更
     */
    private static long BATCHCHANGEID = 688869647461968896L;
    /**
     * 库存状态变更
     */
    private static long INVSTATUSCHANGEID = 688869765229636608L;
    /**
     * 索引变更
     */
    private static long INDEXCHANGE = 726537661078051840L;
    /**
     * 单位变更
     */
    private static long UNITCHANGE = 726537973494979584L;
    /**
     * 其他变更
     */
    private static long OTHERCHANGE = 688869896687512576L;

    /**
     * Used only to log failures of the material-dimension service call in
     * buildStockAgeSumReportParam.
     */
    private static final Log logger = LogFactory.getLog(StockAgeReportBplatForm.class);

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the F7 listener for every filter field whose lookup list it
        // narrows in beforeF7Select; fields not named here open their lookups without this
        // plugin's filters.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addF7Listener(this, "mulcalorg", "mulcostaccount", "mulowner",
                "mulstorageorg", "mulwarehouse", "mullocation", "mulmaterial", BIZTYPEENTRY,
                INVSCHEMEENTRY, "multracknum", "materialgroupstandard", "mulmaterialgroup",
                "mulmaterial", "materialto");
    }

    /**
     * 添加F7监听
     *
     * @param form
     * @param f7Name
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // Looks up each key as a base-data control; a key with no matching control on the form
        // comes back null and is skipped, so the list may name fields the layout lacks.
        BasedataEdit f7 = null;
        for (int i = 0; i < f7Name.length; i++) {
            f7 = this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // For fields inside entry1 the row index tells which row's bill type and business type to
        // read; for header fields it is not used.
        String key = e.getProperty().getName();
        int rowIndex = e.getRow();
        // Dispatches on the field key; a key with no branch gets no extra filter.
        if ("mulcalorg".equals(key)) {
            beforeF7Select4Calorg(e);
        } else if ("mulcostaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        } else if ("mulowner".equals(key)) {
            beforeF7Select4Owner(e);
        } else if ("mulstorageorg".equals(key)) {
            beforeF7Select4Storageorg(e);
        } else if ("mulwarehouse".equals(key)) {
            beforeF7Select4Warehouse(e, this.getModel());
        } else if ("mullocation".equals(key)) {
            beforeF7Select4Location(e);
        } else if (BIZTYPEENTRY.equals(key)) {// 业务类型
            beforeF7BiztypeEntry(e, rowIndex);
        } else if (INVSCHEMEENTRY.equals(key)) {
            beforeF7InvschemeEntry(e, rowIndex);
        }
        // 物料分组标准
        else if ("materialgroupstandard".equals(key)) {
            beforeMaterialgroupstandard(e);
        }
        // 物料分组
        else if ("mulmaterialgroup".equals(key)) {
            beforeF7SelectMaterialGroup(e);
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            ReportUtil.beforeF7Select4Mulmaterial(this.getModel(), e);
        } else if ("multracknum".equals(key)) {
            ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
        }
    }

    /**
     * Narrows the material group standard lookup to the union of the group standards that the bd
     * service returns for each selected accounting org.
     */
    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        // With no accounting org selected the lookup keeps its default list and no filter is set.
        if (null != calOrgList && calOrgList.size() != 0) {
            //核算组织为集合
            Set<Long> materialIdSet = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
                        "IMasterDataStandardService", "getGroupStandard",
                        new Object[]{"bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), true});
                // Each org's result is merged into one set, so a standard shared by several orgs
                // appears once.
                materialIdSet.addAll(ids);
            }
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", materialIdSet));
        } else {
            return;
        }
    }

    /**
     * Adds the status "C" condition together with the org-based group filter from the bd service
     * to the lookup's existing filter list, instead of replacing it as the other lookups do.
     */
    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
        QFilter qFilter = new QFilter("status", "=", "C");
        DynamicObject materialgroupstandard = (DynamicObject) getModel().getValue("materialgroupstandard");
        // 默认物料分组标准
        long matgroupstandardId = 730148448254487552L;
        if (materialgroupstandard != null) {
            // The chosen group standard overrides the default standard id; without one, the
            // default id is sent to the service.
            matgroupstandardId = materialgroupstandard.getLong("id");
        }
        // With no accounting org selected, the service still runs, but with an empty org id list.
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");// 核算组织
        List<Long> orgIds = new ArrayList<>(1);
        for (DynamicObject calOrg : calOrgList) {
            orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }
        QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                "IMasterDataStandardService", "getGroupByOrgs",
                new Object[]{"bd_material", orgIds, matgroupstandardId, false});
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));
    }

    /**
     * Warehouse lookup: first restricts to the warehouses that ReportF7Helper allows for each
     * accounting org, given the selected storage orgs, then optionally to the selected warehouse
     * groups and their sub-groups.
     */
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, IDataModel model) {
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection) model.getValue("mulstorageorg");
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        // The id -1 filter stays in place when no accounting org yields any warehouse id.
        QFilter q = new QFilter("id", "=", -1L);// 初始化过滤条件
        Set<Object> warehouseIdSet = new HashSet<Object>();
        for (DynamicObject calOrg : calOrgList) {
            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs,
                    calOrg.getDynamicObject("fbasedataid"));
            warehouseIdSet.addAll(set);
        }
        if (warehouseIdSet.size() > 0) {
            q = new QFilter("id", "in", warehouseIdSet);
        }
        DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) model.getValue("mulwarehsgroup");
        // Without warehouse groups the org-based filter is final.
        if (CommonUtils.isNull4List(mulwarehsgroup)) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            return;
        }
        Set<Long> warehsgroupIds = new HashSet<>(16);
        for (DynamicObject warehsgroup : mulwarehsgroup) {
            // The starting 1!=1 condition is false, so OR-ing the like clause onto it leaves just
            // the prefix match on longnumber.
            QFilter warehsGroupF = QFilter.of("1!=1");
            DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
            warehsgroupIds.add(warehsgroupDyn.getLong("id"));
            // Matches every group whose longnumber starts with the selected group's longnumber,
            // including the group itself, so child groups are covered too.
            warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber") + "%");
            DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup", "id",
                    warehsGroupF.toArray());
            for (DynamicObject warehsGroup : warehsGroupColl) {
                warehsgroupIds.add(warehsGroup.getLong("id"));
            }
        }
        if (!warehsgroupIds.isEmpty()) {
            // The group condition is added even when the warehouse-id part is still the id -1
            // placeholder.
            q.and("group", "in", warehsgroupIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Cost account lookup shows only books whose calorg is among the selected accounting orgs;
     * with none selected the id -1 placeholder filter is used.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<Long>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Accounting org lookup is limited to the orgs for which the current user holds the given
     * permission item on this report; a null permission list leaves the lookup unfiltered.
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stock_age_newrpt", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * Location lookup is built from every location id SCMHelper returns for the selected
     * warehouses, so choosing warehouses first is required for any locations to be offered.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("mulwarehouse");
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set<Long> set = new HashSet<Long>();
            for (DynamicObject info : warehouses)
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Storage org lookup is the union of storage org units linked to each selected accounting org.
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> storageOrgSet = new HashSet<Long>();
            for (DynamicObject calOrg : calOrgList) {
                Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
                List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
                storageOrgSet.addAll(list);
            }
            q = new QFilter("id", "in", storageOrgSet);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Owner lookup needs at least one cost account; it fails with a message when none is chosen,
     * or when none of the books' accounting systems returns an owner.
     */
    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList = getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcostaccount");
        if (costaccountList == null || costaccountList.size() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("请先填写成本账簿。", "ReportUtil_0", "fi-cal-common",
                            new Object[0]));
        }
        QFilter q = new QFilter("id", "=", -1L);
        Set<Long> ownerIdSet = new HashSet<>();
        // Owner ids of several cost accounts are merged into one set, so an owner shared by
        // several books is listed once.
        for (DynamicObject costaccount : costaccountList) {
            Long[] ownerIsArray = AccountingSysHelper
                    .getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            if (ownerIsArray != null && ownerIsArray.length > 0) {
                for (Long id : ownerIsArray) {
                    ownerIdSet.add(id);
                }
            }
        }
        if (ownerIdSet.size() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1",
                            "fi-cal-common", new Object[0]));
        }
        q = new QFilter("id", "in", ownerIdSet);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        // The dialog caption is set explicitly to the owner label.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("货主", "StockGatherRptQueryPlugin_38",
                "fi-cal-report", new Object[0]));
    }

    /**
     * 业务类型-按分录单据类型过滤
     *
     * @param e
     * @param rowIndex
     */
    private void beforeF7BiztypeEntry(BeforeF7SelectEvent e, int rowIndex) {

        // The business type in an entry1 row depends on the bill type in the same row, so the
        // lookup is refused until that row has one.
        DynamicObject billTypeEntity = (DynamicObject) this.getModel().getValue(BILLTYPEENTRY, rowIndex);
        if (billTypeEntity == null) {
            throw new KDBizException(ResManager.loadKDString("需先选择分录单据类型", "StockAgeRptFormPlugin_10",
                    "fi-cal-report", new Object[0]));
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Selects enabled business types whose bill entity form number equals the form number of
        // the row's bill type; the resulting ids then replace the lookup's whole filter list.
        QFilter qFilter = new QFilter("billentity.billform", "=",
                billTypeEntity.getString("billformid.number"));
        qFilter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection bizTypes = QueryServiceHelper.query("bd_biztype", "id",
                qFilter.toArray());
        List<Object> idList = new ArrayList<>(bizTypes.size());
        for (DynamicObject bizType : bizTypes) {
            idList.add(bizType.get("id"));
        }
        QFilter idf = new QFilter("id", "in", idList);
        showParameter.getListFilterParameter().setQFilters(Arrays.asList(idf.toArray()));
    }

    /**
     * 存货状态方案过滤
     *
     * @param e
     * @param rowIndex
     */
    private void beforeF7InvschemeEntry(BeforeF7SelectEvent e, int rowIndex) {
        // A stock scheme in entry1 depends on both the bill type and the business type of the same
        // row; either one missing stops the lookup with a message.
        DynamicObject billTypeEntity = (DynamicObject) this.getModel().getValue(BILLTYPEENTRY, rowIndex);// 获取分录单据类型
        if (billTypeEntity == null) {
            throw new KDBizException(ResManager.loadKDString("需先选择分录单据类型", "StockAgeRptFormPlugin_10",
                    "fi-cal-report", new Object[0]));
        }
        DynamicObject bizTypeEntity = (DynamicObject) this.getModel().getValue(BIZTYPEENTRY, rowIndex);// 获取分录业务类型
        if (null == bizTypeEntity) {
            throw new KDBizException(ResManager.loadKDString("需先选择分录业务类型", "StockAgeRptFormPlugin_11",
                    "fi-cal-report", new Object[0]));
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Filters schemes by the bill form number, by a business-type entry matching the row's
        // business type, and by the enabled flag, replacing any earlier filter list.
        QFilter qFilter = new QFilter("billform", "=", billTypeEntity.getString("billformid.number"));// 单据类型
        qFilter.and("bitypeentry.biztype", "=", bizTypeEntity.getPkValue());// 业务类型
        qFilter.and("enable", "=", Boolean.TRUE);
        showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter.toArray()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change record is read, so the row index and the old and new values all
        // come from it.
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        // Branches are exclusive: each change is routed to exactly one handler by field key.
        if ("mulcostaccount".equals(key)) {
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            // Material, owner type, warehouse group and material group changes are delegated to
            // ReportUtil, which gets this model (and the view where passed).
            ReportUtil.mulMaterialChanged(getModel(), getView());
        } else if ("mulcalorg".equals(key)) {// 核算组织修改时需要修改，关联的参数
            // Changing accounting orgs resets the owner, storage org and cost book fields that
            // depend on them.
            calOrgChanged();
        } else if ("mulstorageorg".equals(key)) {// 库存组织
            storageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {// 仓库
            warehouseChanged();
        } else if (INTERVALDAYS.equals(key)) {
            // The interval handler needs the old value so it can restore it when the new value is
            // rejected.
            intervalDaysChanged(rowIndex, oldValue, newValue);
        } else if (BILLTYPEENTRY.equals(key)) {// 单据类型和业务类型联动设置
            // Changing a bill type invalidates the business type and scheme chosen for it in the
            // same row.
            billTypeEntryChanged(rowIndex);
        } else if (BIZTYPEENTRY.equals(key)) {
            bizTypeEntryChanged(rowIndex);
        }
        // 仓库分组
        else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(this.getModel());
        }
        // 货主类型
        else if ("ownertypehead".equals(key)) {
            ReportUtil.ownertypeChanged(this.getModel(), this.getView());
        } else if ("showkeycols".equals(key)) {
            changedShowKeyCols(e);
        }
        // 物料分组标准
        else if ("materialgroupstandard".equals(key)) {
            ReportUtil.materialGroupStdChanged(getModel());
        }
        // 物料分组
        else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(getModel());
        }
    }

    /**
     * 按界面自定义展示列控制展示：默认以及当没有发生变动维度时，自动追加物料、核算组织、成本账簿字段
     *
     * @param e
     */
    private void changedShowKeyCols(PropertyChangedArgs e) {
        // Guarantees that calorg, material and costaccount are always among the displayed key
        // columns; other columns keep their order, and any missing ones are appended after them.
        String colsStr = (String) this.getModel().getValue("showkeycols");
        String hasCostMatCal = null;
        if (StringUtils.isEmpty(colsStr)) {
            // An empty setting falls back to the three required columns; setting the flag here
            // forces the default to be written back.
            colsStr = "calorg,costaccount,material";
            hasCostMatCal = "material";
        }
        String[] colsStrs = colsStr.split(",");
        Set<String> colsStrSet = new HashSet<>(16);
        StringBuilder sb = new StringBuilder();
        // Empty segments, such as the one after a trailing comma, are dropped before rebuilding.
        for (String col : colsStrs) {
            if (StringUtils.isEmpty(col)) {
                continue;
            }
            sb.append(col);
            sb.append(",");
            colsStrSet.add(col);
        }
        // Example: "warehouse" becomes "warehouse,calorg,material,costaccount," with a trailing
        // comma, since each appended column adds one.
        if (!colsStrSet.contains("calorg")) {
            sb.append("calorg");
            sb.append(",");
            hasCostMatCal = "calorg";
        }
        if (!colsStrSet.contains("material")) {
            sb.append("material");
            sb.append(",");
            hasCostMatCal = "material";
        }
        if (!colsStrSet.contains("costaccount")) {
            sb.append("costaccount");
            sb.append(",");
            hasCostMatCal = "costaccount";
        }
        colsStr = sb.toString();
        // The flag only marks that something was appended; its text is not used. If the write
        // raises another change event, that pass finds all three columns present and writes
        // nothing, so the handler does not loop.
        if (hasCostMatCal != null) {
            this.getModel().setValue("showkeycols", colsStr);
        }
    }

    private void calOrgChanged() {
        // Storage org and owner depend on the accounting org, so both are cleared before the cost
        // books are recomputed.
        getModel().setValue("mulstorageorg", null);
        getModel().setValue("mulowner", null);
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        if (calOrgList == null || calOrgList.size() == 0) {
            getModel().setValue("mulcostaccount", null);
        } else {
            Set<Long> calOrgIds = new HashSet<Long>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Replaces the cost book selection with every book found for the chosen orgs; an empty
            // result clears it.
            Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
            if (costAccountIds != null && costAccountIds.size() > 0) {
                getModel().setValue("mulcostaccount", costAccountIds.toArray());
            } else {
                getModel().setValue("mulcostaccount", null);
            }
            // Owner type is reset to organisation whenever at least one accounting org remains.
            getModel().setValue("ownertypehead", "bos_org");
        }
    }

    private void bizTypeEntryChanged(int rowIndex) {
        // The clear is wrapped in beginInit/endInit and the cell is then refreshed through
        // updateView; the scheme lookup depends on the business type, so an old scheme would no
        // longer match.
        this.getModel().beginInit();
        this.getModel().setValue(INVSCHEMEENTRY, null, rowIndex);// 存货方案
        this.getModel().endInit();
        this.getView().updateView(INVSCHEMEENTRY, rowIndex);
    }

    private void billTypeEntryChanged(int rowIndex) {
        // Clears both dependants of the bill type in that row in the same way, then refreshes both
        // cells.
        this.getModel().beginInit();
        this.getModel().setValue(BIZTYPEENTRY, null, rowIndex);// 业务类型
        this.getModel().setValue(INVSCHEMEENTRY, null, rowIndex);// 存货方案
        this.getModel().endInit();
        this.getView().updateView(BIZTYPEENTRY, rowIndex);
        this.getView().updateView(INVSCHEMEENTRY, rowIndex);
    }

    /**
     * Validates an edited bucket width in entry2, appends a row when the last row is edited, then
     * relabels every bucket from the widths.
     */
    private void intervalDaysChanged(int rowIndex, Object oldValue, Object newValue) {
        IFormView view = this.getView();
        // 间隔天数验证
        if ((Integer) newValue == 0) {
            view.showErrorNotification(
                    ResManager.loadKDString("间隔天数不能为空", "StockAgeRptFormPlugin_17", "fi-cal-report", new Object[0]));
            this.getModel().beginInit();
            this.getModel().setValue(INTERVALDAYS, oldValue, rowIndex);// 间隔天数
            this.getModel().endInit();
            this.getView().updateView(INTERVALDAYS, rowIndex);
            return;
        }

        DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
        if ((entry2Entity == null) || entry2Entity.isEmpty()) {
            return;
        }
        int size = entry2Entity.size();
        int day;
        int sum = 0;
        // Totals all widths, with the edited row's new value in place of its stored one. Example:
        // rows of 31 and 60 plus a new 36420 give 36511, which is over 36500, so the edit is
        // reverted.
        for (int i = 0; i < size; i++) {
            day = entry2Entity.get(i).getInt(INTERVALDAYS);
            if (i == rowIndex) {
                sum += (Integer) newValue;
            } else {
                sum += day;
            }
        }
        if (sum > 36500) {
            view.showErrorNotification(ResManager.loadKDString("间隔天数累计不能大于36500天",
                    "StockAgeRptFormPlugin_18", "fi-cal-report", new Object[0]));
            this.getModel().beginInit();
            this.getModel().setValue(INTERVALDAYS, oldValue, rowIndex);// 间隔天数
            this.getModel().endInit();
            this.getView().updateView(INTERVALDAYS, rowIndex);
            return;
        }
        // 获取库龄分组的特殊字符（to，days,到,天）
        String sbFirst = ResManager.loadKDString("0到X天", "StockAgeRptFormPlugin_5", "fi-cal-report",
                new Object[0]);
        // From the label template "0到X天" the separator is the single character after the leading
        // digit and the suffix is the last character.
        String secondString = sbFirst.substring(1, 2);
        String fourString = sbFirst.substring((sbFirst.length() - 1));
        // 英文时分隔符为to，需补空格
        if (sbFirst.toLowerCase().contains("to")) {
            // When the translated template contains "to", characters 1 to 3 are replaced by " to X
            // ", the separator becomes "to", and the suffix is whatever follows "X ".
            StringBuffer sb = new StringBuffer(sbFirst.trim());
            sb.replace(1, 4, " to X ");
            sbFirst = sb.toString();
            secondString = "to";
            fourString = sbFirst.substring(sbFirst.indexOf("X ") + 2);
        }
        // 获取上次库龄间隔天数的值
        String sbSuffix = null;
        // 如果是最后一行，那么新增一行
        if (rowIndex == size - 1) {
            // 如果只有两行，并且第二行的间隔天数不为0的话，那么新增一行
            if ((size == 2) && (entry2Entity.get(1).getInt(INTERVALDAYS) != 0)) {
                view.invokeOperation("newentry");
                entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
                size = entry2Entity.size();
            }
            // 大于两行以上，默认新增一行
            else if (size != 2) {
                view.invokeOperation("newentry");
                entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
                size = entry2Entity.size();
            }
        }

        int invagegroup;
        for (int i = 0; i < size; i++) {
            invagegroup = entry2Entity.get(i).getInt(INTERVALDAYS);
            // 第一行
            if (i == 0) {
                // First bucket is "0 to width-1". Example: width 31 gives "0到30天".
                if (sbFirst != null) {
                    sbFirst = sbFirst.replaceAll("X", String.valueOf(invagegroup - 1));
                    this.getModel().setValue(INVAGEGROUP, sbFirst, i);// 库龄分组
                    sbSuffix = sbFirst;
                }
            }
            // 中间行
            else if (i != size - 1) {
                String lastValue = null;
                if (sbSuffix != null) {
                    // The previous label's upper bound is the text between the separator and the
                    // first suffix; "0到30天" yields "30".
                    lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(),
                            sbSuffix.indexOf(fourString)).trim();
                }
                String tmp = null;
                if (lastValue != null) {
                    // 如果是to时，需要加适当的空格
                    if ("to".equals(secondString)) {
                        // A middle bucket runs from previous bound+1 to previous bound+width.
                        // Example: bound 30, width 30 gives "31到60天"; the English form puts spaces
                        // around "to" and before the suffix.
                        tmp = Integer.parseInt(lastValue) + 1 + " " + secondString + " "
                                + (Integer.parseInt(lastValue) + invagegroup) + " " + fourString;
                    } else {
                        tmp = Integer.parseInt(lastValue) + 1 + secondString
                                + (Integer.parseInt(lastValue) + invagegroup) + fourString;
                    }
                }
                this.getModel().setValue(INVAGEGROUP, tmp, i);// 库龄分组
                sbSuffix = tmp;
            }
            // 最后一行
            else {
                String lastValue = null;
                if (sbSuffix != null) {
                    lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(),
                            sbSuffix.indexOf(fourString)).trim();
                }
                // The last bucket is open-ended and ignores its own width. Example: previous label
                // "31到60天" gives 61 and the "%1$s天及以上" text. Without any previous label it starts
                // from 1.
                String msg = String.format(
                        ResManager.loadKDString("%1$s天及以上", "StockAgeRptFormPlugin_6",
                                "fi-cal-report", new Object[0]),
                        (lastValue == null ? 0 : Integer.parseInt(lastValue)) + 1);
                this.getModel().setValue(INVAGEGROUP, msg, i);// 库龄分组
                sbSuffix = msg;
            }

        }
        return;
    }

    private void costAccountChanged() {
        // Sets the local currency from the cost books' calculation policies; with none selected
        // the currency is cleared.
        DynamicObjectCollection costaccounts = getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcostaccount");
        if (costaccounts == null || costaccounts.size() == 0) {
            getModel().setValue("localcurrency", null);
            return;
        }
        Set<Object> calpolicyIdSet = new HashSet<Object>();
        for (DynamicObject costaccount : costaccounts) {
            calpolicyIdSet.add(costaccount.getDynamicObject("fbasedataid").getDynamicObject("calpolicy").getPkValue());
        }
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                new QFilter[]{new QFilter("id", "in", calpolicyIdSet)});
        // With books under different policies, only the currency of the first returned policy row
        // is used.
        getModel().setValue("localcurrency", coll.get(0).get("currency"));
    }

    private void warehouseChanged() {
        // Locations are chosen within the selected warehouses, so they are cleared when warehouses
        // change.
        getModel().setValue("mullocation", null);
    }

    private void storageOrgChanged() {
        // Warehouses depend on the storage org selection, so they are cleared when it changes.
        getModel().setValue("mulwarehouse", null);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults the accounting org from the user's current org for this report, and the cost
        // book from that org.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stock_age_newrpt");
        if (calOrgId != null && calOrgId != 0) {
            Long[] ids = {calOrgId};
            getModel().setValue("mulcalorg", ids);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                getModel().setValue("mulcostaccount", new Long[]{costAccount.getLong("id")});
                // Called directly after setting the cost book so the local currency is filled in
                // during new-data setup.
                costAccountChanged();
            }
        }
        // The remaining defaults are applied whether or not a default accounting org was found.
        ReportUtil.setOwnerVisible(getModel(), getView(), "mulcalorg");
        // 默认设置截止日期为当前日期
        initDate();
        // 默认设置库龄分组
        initInvageGroup();
        setNoStatisticalFilter();
        // 将维度过滤控件中的一些存在在单据上的，去掉，仅保留和该动态单据上不相关的维度字段
        resetFilterGrid();
    }

    /**
     * Drops from the common filter grid every column that the form's own fields or the report
     * internals already cover, keeping only extra dimensions.
     */
    private void resetFilterGrid() {

        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            // A column is kept only when filterGrid returns true for its field name.
            if (filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    private boolean filterGrid(String fieldName) {
        // Only the first dotted segment is checked. Example: "material.number" becomes "material",
        // which is removed, while "project.name" becomes "project", which is kept.
        String[] split = fieldName.split("\\.");
        // The set is rebuilt on every call, once per filter column.
        Set<String> removedPros = new HashSet<>(16);
        removedPros.add("costaccount");
        removedPros.add("calorg");
        removedPros.add("calrange");
        removedPros.add("baseunit");
        removedPros.add("year");
        removedPros.add("month");
        removedPros.add("material");
        removedPros.add("owner");
        removedPros.add("storageorg");
        removedPros.add("location");
        removedPros.add("warehouse");
        removedPros.add("group");
        removedPros.add("materialnumber");
        removedPros.add("materialmodel");
        removedPros.add("ownertype");
        removedPros.add("assist");
        removedPros.add("periodendcostdiff");
        removedPros.add("accounttype");
        removedPros.add("billtype");
        removedPros.add("bizdate");
        removedPros.add("bookdate");
        removedPros.add("audittime");
        removedPros.add("billno");
        removedPros.add("currency");
        removedPros.add("period");
        removedPros.add("endperiod");
        removedPros.add("invscheme");
        removedPros.add("bizbillentryid");
        removedPros.add("createtype");
        removedPros.add("biztype");
        removedPros.add("adjustamt");
        removedPros.add("calbilltype");
        removedPros.add("difftype");
        removedPros.add("periodendqty");
        removedPros.add("periodendactualcost");
        removedPros.add("periodendstandardcost");
        removedPros.add("standardcost");
        removedPros.add("projectname");
        removedPros.add("invstatus");
        removedPros.add("invtype");
        removedPros.add("unionflag");
        removedPros.add("datatype");
        removedPros.add("amtprecision");
        removedPros.add("biztypestr");
        removedPros.add("dividebasisvalue");
        removedPros.add("caldimensionvalue");
        removedPros.add("caldimension");
        removedPros.add("dividebasis");
        removedPros.add("materialcategory");
        return !removedPros.contains(split[0]);
    }

    private void initDate() {
        // End date defaults to the current system date.
        this.getModel().setValue(ENDDATE, DateUtils.getCurrentSystemDate());
    }

    private void initInvageGroup() {
        // Row index -1 disables the label column on every entry2 row, so labels are only ever
        // generated by code.
        this.getView().setEnable(false, -1, INVAGEGROUP);
        this.getModel().setValue(INVAGEGROUP, ResManager.loadKDString("0到30天",
                "StockAgeRptFormPlugin_3", "fi-cal-report", new Object[0]), 0);// 库龄分组
        this.getModel().setValue(INVAGEGROUP, ResManager.loadKDString("31天及以上",
                "StockAgeRptFormPlugin_4", "fi-cal-report", new Object[0]), 1);// 库龄分组

        // The defaults match the label rules: width 31 gives "0到30天", and row 1 is the open-ended
        // bucket, so its width stays blank.
        this.getModel().setValue(INTERVALDAYS, 31, 0);// 间隔天数
        this.getModel().setValue(INTERVALDAYS, null, 1);// 间隔天数
    }

    private void setNoStatisticalFilter() {
        IDataModel model = this.getModel();
        // Four addNew calls plus the row that entry1 already holds give the five rows (0 to 4)
        // filled below.
        this.getModel().getEntryEntity(ENTRYONE).addNew();
        this.getModel().getEntryEntity(ENTRYONE).addNew();
        this.getModel().getEntryEntity(ENTRYONE).addNew();
        this.getModel().getEntryEntity(ENTRYONE).addNew();
        // All five excluded rows share one bill type and differ only in business type: batch,
        // stock status, index, unit and other changes.
        model.setValue(BILLTYPEENTRY, CHANGEBILLId, 0);
        model.setValue(BILLTYPEENTRY, CHANGEBILLId, 1);
        model.setValue(BILLTYPEENTRY, CHANGEBILLId, 2);
        model.setValue(BILLTYPEENTRY, CHANGEBILLId, 3);
        model.setValue(BILLTYPEENTRY, CHANGEBILLId, 4);
        model.setValue(BIZTYPEENTRY, BATCHCHANGEID, 0);
        model.setValue(BIZTYPEENTRY, INVSTATUSCHANGEID, 1);
        model.setValue(BIZTYPEENTRY, INDEXCHANGE, 2);
        model.setValue(BIZTYPEENTRY, UNITCHANGE, 3);
        model.setValue(BIZTYPEENTRY, OTHERCHANGE, 4);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Gives a row newly added to entry2 a provisional open-ended label; intervalDaysChanged
        // then relabels all rows when the add came from an edit.
        String invagegroup = INVAGEGROUP;
        if (ENTRYTWO.equals(e.getEntryProp().getName())) {
            // The new row is assumed to be the last one, and its predecessor supplies the values.
            int rowIndex = this.getModel().getEntryRowCount(ENTRYTWO) - 1;
            // 上一行分组的第一个值
            String prefixString = (String) this.getModel().getValue(invagegroup, rowIndex - 1);
            if (StringUtils.isEmpty(prefixString)) {
                return;
            }
            String lastValue = null;
            // An English label is cut between the localized "to" and "days"; otherwise between "到"
            // and "天".
            if (prefixString.contains("days")) {
                int start = prefixString.indexOf(ResManager.loadKDString("to", "StockAgeRptFormPlugin_0",
                        "fi-cal-report", new Object[0])) + 1;
                int end = prefixString.indexOf(ResManager.loadKDString("days", "StockAgeRptFormPlugin_1",
                        "fi-cal-report", new Object[0]));
                lastValue = prefixString.substring(start, end).trim();
            } else {
                // When the previous label has no "到", as in "31天及以上", indexOf gives -1, so start
                // is 0 and the value read is the lower bound "31".
                int start = prefixString.indexOf(ResManager.loadKDString("到", "StockAgeRptFormPlugin_0",
                        "fi-cal-report", new Object[0])) + 1;
                int end = prefixString.indexOf(ResManager.loadKDString("天", "StockAgeRptFormPlugin_1",
                        "fi-cal-report", new Object[0]));
                lastValue = prefixString.substring(start, end);
            }
            // 此时要设置新增行库龄分组只读
            Integer prefixRowIntervaldaysValue = (Integer) this.getModel().getValue(INTERVALDAYS, rowIndex - 1);
            // The new row's label cell is made read-only like the rest.
            this.getView().setEnable(false, rowIndex, invagegroup);
            // Example: previous label "31天及以上" with width 30 gives "61天及以上".
            String msg = String.format(
                    ResManager.loadKDString("%1$s天及以上", "StockAgeRptFormPlugin_6", "fi-cal-report",
                            new Object[0]),
                    Integer.parseInt(lastValue) + prefixRowIntervaldaysValue);
            this.getModel().setValue(invagegroup, msg, rowIndex);

        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

        // entry1 can lose rows, but not all of them in one delete.
        if (ENTRYONE.equals(e.getEntryProp().getName())) {
            DynamicObjectCollection entry1Entity = this.getModel().getEntryEntity(ENTRYONE);
            int reffectedRows = e.getRowIndexs().length;
            if (entry1Entity.size() == reffectedRows) {
                throw new KDBizException(ResManager.loadKDString("第一行为保留行,如若要删除,请手工删除该行数据",
                        "StockAgeRptFormPlugin_12", "fi-cal-report", new Object[0]));
            }
        }
        // 第一行第二行不能删除
        if (ENTRYTWO.equals(e.getEntryProp().getName())) {
            int[] rowIndexs = e.getRowIndexs();
            // entry2 rows go one at a time, and rows 0 and 1 are always kept, so at least a first
            // and an open-ended bucket remain.
            if (rowIndexs.length != 1) {
                throw new KDBizException(ResManager.loadKDString("不能一次性删除多行，请一行行删除",
                        "StockAgeRptFormPlugin_13", "fi-cal-report", new Object[0]));
            }
            if (rowIndexs[0] == 0 || rowIndexs[0] == 1) {
                throw new KDBizException(ResManager.loadKDString("第一行和第二行为保留行，不能删除",
                        "StockAgeRptFormPlugin_14", "fi-cal-report", new Object[0]));
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After an entry2 row is removed, every label is rebuilt from the remaining widths by the
        // same rules as intervalDaysChanged.
        String invagegroup = INVAGEGROUP;
        String intervaldays = INTERVALDAYS;
        if (ENTRYTWO.equals(e.getEntryProp().getName())) {
            // 获取库龄分组的特殊字符（。。到。。天,。。to。。days,几几到几几天）
            String sbFirst = ResManager.loadKDString("0到X天", "StockAgeRptFormPlugin_5", "fi-cal-report",
                    new Object[0]);
            // Same separator and suffix derivation from the "0到X天" template as in
            // intervalDaysChanged; the two must stay in step.
            String secondString = sbFirst.substring(1, 2);
            String fourString = sbFirst.substring(sbFirst.length() - 1);
            // 英文时分隔符为to，需补空格
            if (sbFirst.toLowerCase().contains("to")) {
                secondString = "to";
                StringBuffer sb = new StringBuffer(sbFirst.trim());
                sb.replace(1, 4, " to X ");
                sbFirst = sb.toString();
                fourString = sbFirst.substring(sbFirst.indexOf("X ") + 2);
            }
            // 获取上次库龄间隔天数的值
            String sbSuffix = null;
            DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
            if ((entry2Entity == null) || entry2Entity.isEmpty()) {
                return;
            }
            int size = entry2Entity.size();

            int invagegroup1;
            for (int i = 0; i < size; i++) {
                invagegroup1 = entry2Entity.get(i).getInt(intervaldays);
                if (i == 0) {
                    if (sbFirst != null) {
                        // The first row's label is written even when it is the only row.
                        sbFirst = sbFirst.replaceAll("X", String.valueOf(invagegroup1 - 1));
                    }
                    this.getModel().setValue(invagegroup, sbFirst, i);// 库龄分组
                    sbSuffix = sbFirst;
                } else if (i == size - 1) {
                    String lastValue = null;
                    if (sbSuffix != null) {
                        lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(),
                                sbSuffix.indexOf(fourString)).trim();
                        String msg = String.format(ResManager.loadKDString("%1$s天及以上", "StockAgeRptFormPlugin_6",
                                "fi-cal-report", new Object[0]), Integer.parseInt(lastValue) + 1);
                        this.getModel().setValue(invagegroup, msg, i);// 库龄分组
                    }
                    this.getModel().beginInit();
                    this.getModel().setValue(intervaldays, null, i);// 间隔天数
                    this.getModel().endInit();
                    this.getView().updateView(intervaldays, i);
                } else {
                    String lastValue = null;
                    if (sbSuffix != null) {
                        lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(),
                                sbSuffix.indexOf(fourString)).trim();
                        String tmp = null;
                        if ("to".equals(secondString)) {
                            tmp = Integer.parseInt(lastValue) + 1 + " " + secondString + " "
                                    + (Integer.parseInt(lastValue) + invagegroup1) + " " + fourString;
                        } else {
                            tmp = Integer.parseInt(lastValue) + 1 + secondString
                                    + (Integer.parseInt(lastValue) + invagegroup1) + fourString;
                        }
                        this.getModel().setValue(invagegroup, tmp, i);// 库龄分组
                        sbSuffix = tmp;
                    }
                }
            }
        }

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The two filter items are written before validation because buildStockAgeSumReportParam
        // reads "nostatistical" and "intervaldays" back from the filter. The result of the base
        // check is not used.
        super.verifyQuery(queryParam);
        // 获取分录非统计单据类型信息
        this.addNoStatisticalBillParams(queryParam);
        // 库龄间隔天数的展示
        this.setSbIntervalDays(queryParam);
        return verifyBeforeQuery(queryParam);
    }

    private boolean verifyBeforeQuery(ReportQueryParam queryParam) {
        // Returns false with a tip, and stores no parameter, for any failed check; on success it
        // stores the built parameter.
        FilterInfo filter = queryParam.getFilter();
        // 获取截至日期和非统计单据类型
        Date enddate = (Date) filter.getValue(ENDDATE);
        if (enddate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("截止日期必须要有值",
                    "StockAgeRptFormPlugin_15", "fi-cal-report", new Object[0]));
            return false;
        }
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcostaccount");
        // Both accounting org and cost book are required.
        if (calOrgList == null || calOrgList.size() == 0 || costaccountList == null
                || costaccountList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockDetailRptFormPlugin_0",
                    "fi-cal-report", new Object[0]));
            return false;
        }

        // 成本账簿的期间类型必须一致
        Set<Long> costaccountIdSet = new HashSet<Long>();
        for (DynamicObject costaccount : costaccountList)
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));

        // All selected books must share one period type; two distinct values end the query.
        Set<Object> calpolicyPeriodtype = new HashSet<Object>();
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
                "calpolicy.periodtype", new QFilter[]{new QFilter("id", "in", costaccountIdSet)});
        for (DynamicObject calpolicy : costAccountInfoS) {
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
        }
        if (calpolicyPeriodtype.size() > 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("所选的期间类型不一致，不允许同时选择",
                            "StockGatherRptFormPlugin_1", "fi-cal-report", new Object[0]));
            return false;
        }

        // Reads each selected book's start period and its begin date from the system control
        // entries; no entries at all means no book has started.
        QFilter q = new QFilter("entry.costaccount.id", "in", costaccountIdSet);
        DynamicObjectCollection systemctlObj = QueryServiceHelper.query(
                "cal_sysctrlentity",
                "entry.startperiod as startperiod,entry.startperiod.begindate as begindate,entry.costaccount.id as costaccountid",
                new QFilter[]{q});
        if (systemctlObj == null || systemctlObj.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("该成本账簿未启用核算期间",
                            "StockAgeRptFormPlugin_19", "fi-cal-report", new Object[0]));
            return false;
        }
        Map<Long, Date> startperiodDate = new HashMap<Long, Date>(16);
        Set<Long> periodIds = new HashSet<Long>();
        Map<Long, Long> costAccountstartperiod = new HashMap<Long, Long>(16);
        // Maps are keyed by start period id, so two books with the same start period keep the book
        // from the later row.
        for (DynamicObject systemctl : systemctlObj) {
            Long startperiodId = systemctl.getLong("startperiod");
            Date begindate = systemctl.getDate("begindate");
            Long costaccountid = systemctl.getLong("costaccountid");
            startperiodDate.put(startperiodId, begindate);
            costAccountstartperiod.put(startperiodId, costaccountid);
            periodIds.add(startperiodId);
        }
        // The book whose start period has the largest id is picked. Its begin date is the lower
        // limit for the end date, and that book is the one used for period lookup when several
        // books are selected.
        Long maxid = Collections.max(periodIds);
        Long maxStartperiodcostAccountId = costAccountstartperiod.get(maxid);
        Date beginDate = startperiodDate.get(maxid);

        if (beginDate.compareTo(enddate) > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String msg = String.format(
                    ResManager.loadKDString("截止日期需要大于等于成本账簿启用期间的开始日期%1$s",
                            "StockAgeRptFormPlugin_16", "fi-cal-report", new Object[0]),
                    sdf.format(beginDate));
            this.getView().showTipNotification(msg);
            return false;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 封装查询参数
        StockAgeReportBplatParam stockAgeReportBplatParam = buildStockAgeSumReportParam(
                dataEntity, queryParam.getFilter(), maxStartperiodcostAccountId);
        // Head filters are converted by StockAgeReportUtil into balance-table head filters for the
        // report query.
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        List<QFilter> balanceHeadFilters = StockAgeReportUtil.getBalanceHeadFilters(headFilters);
        stockAgeReportBplatParam.setBalanceHeadFilters(balanceHeadFilters);
        // Stored under the parameter class's name, which is the key the report side reads it by.
        this.getQueryParam().getCustomParam().put(StockAgeReportBplatParam.class.getName(),
                stockAgeReportBplatParam);
        return true;
    }

    private StockAgeReportBplatParam buildStockAgeSumReportParam(DynamicObject dataEntity, FilterInfo filterInfo,
                                                                 Long maxStartperiodcostAccountId) {
        StockAgeReportBplatParam stockAgeReportBplatParam = new StockAgeReportBplatParam();

        // Keeps the cost book objects themselves for initMaterialCategoryHelper, and their ids for
        // the queries below.
        DynamicObjectCollection costAccounts = new DynamicObjectCollection();
        Set<Long> costaccountIdSet = new HashSet<>();
        DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
        for (DynamicObject costaccount : costaccounts) {
            DynamicObject costAccount = costaccount.getDynamicObject("fbasedataid");
            costaccountIdSet.add(costAccount.getLong("id"));
            costAccounts.add(costAccount);
        }
        stockAgeReportBplatParam.setCostaccountIdSet(costaccountIdSet);

        // 封装成本账簿<->本位币（账簿->本位币）
        // 封装本位币<->金额精度（本位币->金额精度）
        Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);
        Map<Long, Integer> currencyAmtprecisionMap = new HashMap<>(16);
        // Builds two lookups: cost book id to its policy currency, then currency id to amount
        // precision via the policies.
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
                "id,calpolicy.currency,calpolicy",
                new QFilter[]{new QFilter("id", "in", costaccountIdSet)});
        Set<Object> calpolicyIdSet = new HashSet<>();
        for (DynamicObject costAccount : costAccountInfoS) {
            costAccountCurrencyMap.put(costAccount.getLong("id"), costAccount.getLong("calpolicy.currency"));
            calpolicyIdSet.add(costAccount.getLong("calpolicy"));
        }
        stockAgeReportBplatParam.setCostAccountCurrencyMap(costAccountCurrencyMap);
        DynamicObjectCollection calpolicys = QueryServiceHelper.query("cal_bd_calpolicy",
                "id,currency,currency.amtprecision", new QFilter[]{new QFilter("id", "in", calpolicyIdSet)});
        for (DynamicObject calpolicy : calpolicys) {
            Long currencyId = calpolicy.getLong("currency");
            Integer currencyAmtprecision = calpolicy.getInt("currency.amtprecision");
            currencyAmtprecisionMap.put(currencyId, currencyAmtprecision);
        }
        stockAgeReportBplatParam.setCurrencyAmtprecisionMap(currencyAmtprecisionMap);
        // Amount precision is 2 unless a local currency is set on the form.
        int amtprecision = 2;
        DynamicObject localcurrency = dataEntity.getDynamicObject("localcurrency");
        if (localcurrency != null) {
            amtprecision = localcurrency.getInt("amtprecision");
        }
        stockAgeReportBplatParam.setAmountPrecision(amtprecision);
        stockAgeReportBplatParam.setLocalcurrency(localcurrency);

        DynamicObjectCollection filter_ownerFrom = null;
        // Owner type picks the source field: org, supplier or customer owners. Any other or empty
        // type leaves the owner list null.
        String filter_ownertype = dataEntity.getString("ownertypehead");
        stockAgeReportBplatParam.setOwnertype(filter_ownertype);
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if ("bos_org".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulowner");
            } else if ("bd_supplier".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulsupplierownerfrom");
            } else if ("bd_customer".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }
        stockAgeReportBplatParam.setOwner(filter_ownerFrom);
        DynamicObjectCollection filter_storageOrg = dataEntity.getDynamicObjectCollection("mulstorageorg");
        stockAgeReportBplatParam.setStorageOrg(filter_storageOrg);
        DynamicObjectCollection filter_warehouse = dataEntity.getDynamicObjectCollection("mulwarehouse");
        stockAgeReportBplatParam.setWarehouse(filter_warehouse);
        DynamicObjectCollection filter_location = dataEntity.getDynamicObjectCollection("mullocation");
        stockAgeReportBplatParam.setLocation(filter_location);
        DynamicObjectCollection filter_materialFrom = dataEntity.getDynamicObjectCollection("mulmaterial");
        stockAgeReportBplatParam.setMaterialFrom(filter_materialFrom);
        DynamicObject filter_materialTo = dataEntity.getDynamicObject("materialto");
        stockAgeReportBplatParam.setMaterialTo(filter_materialTo);
        DynamicObjectCollection filter_multrackNumber = dataEntity.getDynamicObjectCollection("multracknum");
        // 增加批号维度控制
        stockAgeReportBplatParam.setMultracknumber(filter_multrackNumber);

        boolean onlyshowsumrow = dataEntity.getBoolean("onlyshowsumrow");
        stockAgeReportBplatParam.setOnlyShowSumRow(onlyshowsumrow);
        boolean materialclasssum = dataEntity.getBoolean("materialclasssum");
        stockAgeReportBplatParam.setMaterialClassSum(materialclasssum);
        // 截止日期
        Date endDate = dataEntity.getDate("enddate");
        // 间隔天数
        String intervalDayStr = filterInfo.getString("intervaldays");
        String[] intervalDays = intervalDayStr.split(",");
        stockAgeReportBplatParam.setIntervalDays(intervalDays);

        Long costAccountId = 0L;
        // 当前期间
        DynamicObject currentPeriod = null;
        // 只有一个成本账簿特殊处理
        if (costaccounts.size() == 1) {
            costAccountId = costaccounts.get(0).getDynamicObject("fbasedataid").getLong("id");
            currentPeriod = PeriodHelper.getPeriodByDate(endDate, costAccountId);
        } else {
            // 多个成本账簿取启用期间最大的成本账簿
            currentPeriod = PeriodHelper.getPeriodByDate(endDate, maxStartperiodcostAccountId);
        }
        // 当前期间
        int startPeriod = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
        stockAgeReportBplatParam.setStartPeriod(startPeriod);
        Date startDate = currentPeriod.getDate("begindate");
        stockAgeReportBplatParam.setStartDate(startDate);
        // 截止日期当天结束时间
        endDate = DateUtils.getDayEndTime(endDate);
        stockAgeReportBplatParam.setEndDate(endDate);
        int sumIntervalDay = 0;
        // 遍历间隔天数,获取计算间隔天数的总和
        for (int i = 0; i < intervalDays.length; i++) {
            sumIntervalDay += Integer.parseInt(intervalDays[i]);
        }
        // 计算得到了查询的终点的时间
        Date intervalStartDate = this.getTargetDateBySubDay(endDate, sumIntervalDay);
        stockAgeReportBplatParam.setIntervalStartDate(intervalStartDate);

        // 核算组织配置是否包含差异
        Map<Long, Boolean> containDiffermap = new HashMap<>(16);
        // 是否多工厂核算
        Map<Long, Boolean> multifactoryaccountmap = new HashMap<>(16);

        DynamicObjectCollection calorgs = dataEntity.getDynamicObjectCollection("mulcalorg");
        // 包含差异的核算组织
        Set<Long> containDifferTrueCalOrgIdSet = new HashSet<>(16);
        // 不包含差异的核算组织
        Set<Long> containDifferFalseCalOrgIdSet = new HashSet<>(16);
        // 多工厂的核算组织
        Set<Long> multifactoryTrueCalOrgIdSet = new HashSet<>(16);
        // 非多工厂的核算组织
        Set<Long> multifactoryFalseCalOrgIdSet = new HashSet<>(16);

        Set<Long> calOrgIdSet = new HashSet<>(16);
        for (DynamicObject calorg : calorgs) {
            Long calorgId = calorg.getDynamicObject("fbasedataid").getLong("id");
            calOrgIdSet.add(calorgId);
            // Each accounting org is classified twice, by whether its costs include differences
            // and by whether it is multi-factory, into both maps and true/false id sets.
            boolean isContainDiffer = (boolean) ParamsHelper.getAppParam(calorgId, "iscontaindiffer");
            containDiffermap.put(calorgId, isContainDiffer);
            if (isContainDiffer) {
                containDifferTrueCalOrgIdSet.add(calorgId);
            } else {
                containDifferFalseCalOrgIdSet.add(calorgId);
            }
            boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgId);
            if (multifactoryaccountFlag) {
                multifactoryTrueCalOrgIdSet.add(calorgId);
            } else {
                multifactoryFalseCalOrgIdSet.add(calorgId);
            }
            multifactoryaccountmap.put(calorgId, multifactoryaccountFlag);
        }
        stockAgeReportBplatParam.setCalOrgIdSet(calOrgIdSet);
        stockAgeReportBplatParam.setMultifactoryaccountmap(multifactoryaccountmap);
        stockAgeReportBplatParam.setContainDiffermap(containDiffermap);
        stockAgeReportBplatParam.setContainDifferTrueCalOrgIdSet(containDifferTrueCalOrgIdSet);
        stockAgeReportBplatParam.setContainDifferFalseCalOrgIdSet(containDifferFalseCalOrgIdSet);
        stockAgeReportBplatParam.setMultifactoryTrueCalOrgIdSet(multifactoryTrueCalOrgIdSet);
        stockAgeReportBplatParam.setMultifactoryFalseCalOrgIdSet(multifactoryFalseCalOrgIdSet);

        // 界面定义的非统计库龄单据类型
        String nostatistical = filterInfo.getString("nostatistical");
        stockAgeReportBplatParam.setNostatistical(nostatistical);

        QFilter orgFilter = new QFilter("costaccount", "in", costaccountIdSet);
        orgFilter.and("calorg", "in", calOrgIdSet);
        // Only active cost type assignments effective at the end time count: effect date at or
        // before it and invalid date after it.
        QFilter baseFilter = new QFilter("bizstatus", "=", "1");
        QFilter timeFilter = new QFilter("effectdate", "<=", endDate);
        timeFilter.and("invaliddate", ">", endDate);

        DataSet costTypeOrgs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_costtypeorg",
                "costtype.id as costtype,costaccount,calorg,storageorgunit",
                new QFilter[]{orgFilter, baseFilter, timeFilter}, null);

        // 核算组织-成本账簿与成本类型的映射
        Set<Long> costTypeIds = new HashSet<>(16);
        // Cost type 1 is always included in the balance cost type ids, whatever the query returns.
        costTypeIds.add(1L);
        // 具备多工厂核算组织的集合
        Set<Long> hasMultifactoryOrg = new HashSet<>(16);
        Map<String, Long> orgCostTypeMap = new HashMap<>(16);
        // Keys are "calorg_costaccount", plus "_storageorgunit" for multi-factory orgs, for
        // example "10_20_30". A later row with the same key overwrites the cost type of an earlier
        // one.
        for (Row costTypeOrg : costTypeOrgs.copy()) {
            costTypeIds.add(costTypeOrg.getLong("costtype"));
            Long costaccountid = costTypeOrg.getLong("costaccount");
            Long calorgid = costTypeOrg.getLong("calorg");
            boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
            String orgKey = calorgid + "_" + costaccountid;
            if (multifactoryaccountFlag) {
                Long storageorgunitid = costTypeOrg.getLong("storageorgunit");
                orgKey = orgKey + "_" + storageorgunitid;
                hasMultifactoryOrg.add(calorgid);
            }
            orgCostTypeMap.put(orgKey, costTypeOrg.getLong("costtype"));
        }
        stockAgeReportBplatParam.setBalanceCostTypeIds(costTypeIds);
        stockAgeReportBplatParam.setHasMultifactoryOrg(hasMultifactoryOrg);
        stockAgeReportBplatParam.setOrgCostTypeMap(orgCostTypeMap);

        // 获取库龄分组的界面定义
        StringBuffer sbInvageGroup = null;
        DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
        if ((entry2Entity == null) || entry2Entity.isEmpty()) {
        } else {
            int size = entry2Entity.size();
            // Labels are collected only when the first row has non-zero days; otherwise the bucket
            // label string stays null.
            if (entry2Entity.get(0).getInt(INTERVALDAYS) != 0) {
                sbInvageGroup = new StringBuffer();
                for (int i = 0; i < size; i++) {
                    String ageGroup = entry2Entity.get(i).getString(INVAGEGROUP) + ",";
                    sbInvageGroup.append(ageGroup);
                }
                // Joins the labels with commas and removes the final comma, for example
                // "0到30天,31到60天,61天及以上".
                sbInvageGroup = sbInvageGroup.delete(sbInvageGroup.lastIndexOf(","), sbInvageGroup.length());
            }
        }

        stockAgeReportBplatParam.setSbInvageGroup(sbInvageGroup);

        // The show-key setting is split again, with empty segments dropped, so the trailing comma
        // added by changedShowKeyCols leaves no blank column.
        String colsStr = (String) this.getModel().getValue("showkeycols");
        String[] showKeyCols = colsStr.split(",");
        Set<String> showKeyColsSet = new HashSet<>(16);
        for (String showKeyCol : showKeyCols) {
            if (StringUtils.isEmpty(showKeyCol)) {
                continue;
            }
            showKeyColsSet.add(showKeyCol);
        }
        stockAgeReportBplatParam.setShowKeyColsSet(showKeyColsSet);

        // 参数中添加仓库分组的过滤字段
        Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        stockAgeReportBplatParam.setWarehsGroupSet(warehsGroupSet);

        // 添加物料分组标准和物料分组的开发字段
        DynamicObject materialgroupstandard = dataEntity.getDynamicObject("materialgroupstandard");
        stockAgeReportBplatParam.setMaterialgroupstandard(materialgroupstandard);
        DynamicObjectCollection mulmaterialgroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
        stockAgeReportBplatParam.setMulmaterialgroup(mulmaterialgroup);

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_age_col_repo");
        Map<String, IDataEntityProperty> dataEntityPropertyMap = new HashMap<>();
        // Each displayed column is resolved to its property on the stock-age column report entity.
        for (String showKeyCol : showKeyColsSet) {
            if (StringUtils.isEmpty(showKeyCol)) {
                continue;
            }
            IDataEntityProperty property = entityType.findProperty(showKeyCol);
            dataEntityPropertyMap.put(showKeyCol, property);
        }
        stockAgeReportBplatParam.setDataEntityPropertyMap(dataEntityPropertyMap);

        Set<Long> emptyRangeIdsSet = getEmptyEntryRangeIds(costaccountIdSet);
        stockAgeReportBplatParam.setEmptyRangeIdsSet(emptyRangeIdsSet);

        Map<Long, String> dividebasisMap = new HashMap<>(16);
        DynamicObjectCollection dividebasisInfoS = QueryServiceHelper.query("cal_bd_dividebasis",
                "id,dividebasis",
                new QFilter[]{new QFilter("enable", "=", "1")});
        // Each dividing basis has "storageorgunit" renamed to "storageorg", for example
        // "material,storageorgunit" becomes "material,storageorg".
        for (DynamicObject dividebasis : dividebasisInfoS) {
            String dividebasisStr = dividebasis.getString("dividebasis").replace("storageorgunit", "storageorg");
            dividebasisMap.put(dividebasis.getLong("id"), dividebasisStr);
        }
        stockAgeReportBplatParam.setDividebasisMap(dividebasisMap);

        Map<Long, String> caldimensionMap = new HashMap<>(16);
        DynamicObjectCollection caldimensionInfoS = QueryServiceHelper.query("cal_bd_caldimension",
                "id,caldimension",
                new QFilter[]{new QFilter("enable", "=", "1")});
        for (DynamicObject caldimension : caldimensionInfoS) {
            caldimensionMap.put(caldimension.getLong("id"), caldimension.getString("caldimension"));
        }
        stockAgeReportBplatParam.setCaldimensionMap(caldimensionMap);

        // 查询库存余额表。获取库存管理组织、成本体系维度的物料参数。用于在前置型成本体系下的维度获取对应的成本明细中的数据时，了解基于什么维度规则来产生的这些明细
        QFilter q = StockAgeReportUtil.buildFilterOnlyMaterial("balance", stockAgeReportBplatParam);
        q.and("invtype.isforwardamount", "=", Boolean.TRUE);

        Map<Long, List<Long>> costTypeMaterials = new HashMap<>(16);
        // 按余额表模式选择新旧余额表
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        DataSet calBalanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                balanceEntity, "material,costaccount,calorg,storageorgunit", new QFilter[]{q}, null);
        for (Row row : calBalanceSet) {
            Long materialid = row.getLong("material");
            Long costaccountid = row.getLong("costaccount");
            Long calorgid = row.getLong("calorg");
            // Uses the same key rules as the cost type map, so each balance row finds the cost
            // type for its org, book and, for multi-factory orgs, storage org.
            String orgKey = calorgid + "_" + costaccountid;
            if (hasMultifactoryOrg.contains(calorgid)) {
                Long storageorgunitid = row.getLong("storageorgunit");
                orgKey = orgKey + "_" + storageorgunitid;
            }
            Long costType = orgCostTypeMap.get(orgKey);
            // Rows with no cost type assignment are skipped.
            if (costType == null || costType == 0) {
                continue;
            }
            List<Long> params = costTypeMaterials.get(costType);
            // The first material of a cost type starts its list; a material seen in several
            // balance rows is added once per row.
            if (null == params || params.size() == 0) {
                params = new ArrayList<>(16);
                params.add(materialid);
                costTypeMaterials.put(costType, params);
                continue;
            }
            params.add(materialid);
        }
        Map<String, String> materialDimensionMap = new HashMap<>(16);
        if (costTypeMaterials.isEmpty()) {
        } else {
            for (Map.Entry<Long, List<Long>> params : costTypeMaterials.entrySet()) {
                Map<Long, String> resultsMap = null;
                // A failing service call is logged and that cost type is skipped, so the query
                // still proceeds without its dimensions.
                try {
                    resultsMap = (Map<Long, String>) DispatchServiceHelper.invokeBizService("macc", "cad",
                            "MatCostInfoPriceService", "getMaterialDimension",
                            new Object[]{params.getKey(), params.getValue()});
                } catch (Exception e) {
                    logger.error(e);
                }
                if (resultsMap == null || resultsMap.isEmpty()) {
                    continue;
                }
                for (Map.Entry<Long, String> result : resultsMap.entrySet()) {
                    Long materialid = result.getKey();
                    // Results are keyed "costtype_material", for example "5_1001".
                    String costTypeKey = params.getKey() + "_" + materialid;
                    materialDimensionMap.put(costTypeKey, result.getValue());
                }
            }
        }
        stockAgeReportBplatParam.setMaterialDimensionMap(materialDimensionMap);

        DynamicObjectCollection mulmatcategory = dataEntity.getDynamicObjectCollection("mulmatcategory");
        DynamicObjectCollection matCategory = new DynamicObjectCollection();
        for (DynamicObject matcategory : mulmatcategory) {
            matCategory.add(matcategory.getDynamicObject("fbasedataid"));
        }
        stockAgeReportBplatParam.setMatcategory(matCategory);

        // The owner list passed to the helper comes from the filter's "mulowner" item, not from
        // the owner-type-specific field chosen above.
        DynamicObjectCollection owner = filterInfo.getDynamicObjectCollection("mulowner");
        stockAgeReportBplatParam.initMaterialCategoryHelper(matCategory, colsStr, costAccounts, filter_ownertype, owner);

        return stockAgeReportBplatParam;
    }

    private Date getTargetDateBySubDay(Date endDate, int sumIntervalDay) {
        long endDateTime = endDate.getTime();
        // Subtracts whole 24-hour spans in milliseconds; the long arithmetic cannot overflow even
        // at the 36500-day cap.
        long endPeriodDateTime = endDateTime - 1000L * 60 * 60 * 24 * sumIntervalDay;
        return new Date(endPeriodDateTime);
    }

    /**
     * Encodes each entry1 row as "billtype:biztype:scheme" and joins the rows with commas into the
     * "nostatistical" filter item.
     */
    private void addNoStatisticalBillParams(ReportQueryParam queryParam) {
        DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYONE);
        if ((entry2Entity == null) || entry2Entity.isEmpty()) {
            return;
        }

        int size = entry2Entity.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            DynamicObject billtypeentry = (DynamicObject) entry2Entity.get(i).get(BILLTYPEENTRY);
            DynamicObject biztypeentry = (DynamicObject) entry2Entity.get(i).get(BIZTYPEENTRY);
            DynamicObject invschemeentry = (DynamicObject) entry2Entity.get(i).get(INVSCHEMEENTRY);
            StringBuilder billInvScheme = new StringBuilder();
            // A row without a bill type adds an empty segment, and a missing business type or
            // scheme is simply left out. Example: the five default rows give five "bill:biz"
            // pairs.
            if (billtypeentry != null) {
                Long billtypeId = (Long) billtypeentry.getPkValue();
                billInvScheme.append(billtypeId);
                if (biztypeentry != null) {
                    Long biztypeentryId = (Long) biztypeentry.getPkValue();
                    billInvScheme.append(":");
                    billInvScheme.append(biztypeentryId);
                }

                if (invschemeentry != null) {
                    Long invschemeId = (Long) invschemeentry.getPkValue();
                    billInvScheme.append(":");
                    billInvScheme.append(invschemeId);

                }
            }
            sb.append(billInvScheme);
            sb.append(",");
        }
        String string = sb.toString();
        if (string.isEmpty()) {
            return;
        }
        // Drops the final comma.
        queryParam.getFilter().addFilterItem("nostatistical", string.substring(0, string.lastIndexOf(',')));
    }

    /**
     * 将间隔天数设到filter中
     *
     * @param queryParam
     */
    private void setSbIntervalDays(ReportQueryParam queryParam) {
        DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
        if ((entry2Entity == null) || entry2Entity.isEmpty()) {
            return;
        }
        int size = entry2Entity.size();
        // 第一行天数不为0时才设置
        if (entry2Entity.get(0).getInt(INTERVALDAYS) != 0) {
            int intervalStr;
            StringBuffer sbIntervaldays = new StringBuffer();
            for (int i = 0; i < size; i++) {
                intervalStr = entry2Entity.get(i).getInt(INTERVALDAYS);
                sbIntervaldays.append(intervalStr + ",");
            }
            sbIntervaldays = sbIntervaldays.delete(sbIntervaldays.lastIndexOf(","), sbIntervaldays.length());
            queryParam.getFilter().addFilterItem(INTERVALDAYS, sbIntervaldays.toString());
        }
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryOne = scheme.getDynamicObjectCollection(ENTRYONE);
        DynamicObjectCollection entryTwo = scheme.getDynamicObjectCollection(ENTRYTWO);
        // When a saved scheme lacks either grid, the current grid rows are kept unchanged.
        if ((entryOne == null) || (entryOne.size() == 0) || (entryTwo == null)
                || (entryTwo.size() == 0)) {
            return;
        }

        // Rebuilds both grids with as many rows as the scheme, then copies values across row by
        // row.
        dataModel.deleteEntryData(ENTRYONE);
        dataModel.deleteEntryData(ENTRYTWO);
        dataModel.batchCreateNewEntryRow(ENTRYONE, entryOne.size());
        dataModel.batchCreateNewEntryRow(ENTRYTWO, entryTwo.size());

        setF7Filter(dataModel, entryOne, BILLTYPEENTRY);
        setF7Filter(dataModel, entryOne, BIZTYPEENTRY);
        setF7Filter(dataModel, entryOne, INVSCHEMEENTRY);

        // Labels and widths are copied as stored, without relabelling.
        setBasicFilter(dataModel, entryTwo, INVAGEGROUP);
        setBasicFilter(dataModel, entryTwo, INTERVALDAYS);
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        super.setOtherEntryFilter(filterInfo);
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryOne = dataModel.getEntryEntity(ENTRYONE);
        DynamicObjectCollection entryTwo = dataModel.getEntryEntity(ENTRYTWO);
        // Writes each current entry row's values back onto the same rows of the model.
        setF7Filter(dataModel, entryOne, BILLTYPEENTRY);
        setF7Filter(dataModel, entryOne, BIZTYPEENTRY);
        setF7Filter(dataModel, entryOne, INVSCHEMEENTRY);

        setBasicFilter(dataModel, entryTwo, INVAGEGROUP);
        setBasicFilter(dataModel, entryTwo, INTERVALDAYS);
    }

    private void setF7Filter(IDataModel dataModel, DynamicObjectCollection entryEntity, String entryField) {
        DynamicObject entryObj;
        for (int i = 0; i < entryEntity.size(); i++) {
            entryObj = entryEntity.get(i);
            // Base data is written back by id so the model reloads the object; empty cells are
            // skipped.
            DynamicObject billTypeObj = entryObj.getDynamicObject(entryField);
            if (billTypeObj != null) {
                Long billType = billTypeObj.getLong("id");
                dataModel.setValue(entryField, billType, i);
            }
        }
    }

    private void setBasicFilter(IDataModel dataModel, DynamicObjectCollection entryEntity, String entryField) {
        DynamicObject entryObj;
        for (int i = 0; i < entryEntity.size(); i++) {
            entryObj = entryEntity.get(i);
            Object entryFieldObj = entryObj.get(entryField);
            // Plain values are copied as they are; null ones are skipped.
            if (entryFieldObj != null) {
                dataModel.setValue(entryField, entryFieldObj, i);
            }
        }
    }

    private Set<Long> getEmptyEntryRangeIds(Set<Long> costAccountIdSet) {
        // Loads from cache the enabled calculation ranges of the given books with status "C", and
        // returns the ids of those whose entry list is empty.
        QFilter filter = new QFilter("costaccount", "in", costAccountIdSet);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");

        Set<Long> emptyEntryRangeIds = new HashSet<>(16);
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache(
                "cal_bd_calrange", filter.toArray());
        for (DynamicObject rangDyc : calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }

        return emptyEntryRangeIds;
    }

}
