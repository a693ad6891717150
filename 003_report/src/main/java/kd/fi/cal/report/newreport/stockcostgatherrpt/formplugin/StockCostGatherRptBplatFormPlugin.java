/*
 * Drives the query form of a stock cost summary report and the hand-off from that report to a
 * daily stock detail report. Each F7 picker is narrowed by values already chosen: mulcalorg
 * narrows mulcostaccount and mulstorageorg, mulcostaccount narrows mulowner, and the storage org
 * and warehouse fields narrow the warehouse and location pickers. propertyChanged clears dependent
 * fields and keeps the showkeycols and sumkeycols lists consistent. verifyQuery validates required
 * fields, periods, permissions and the date span, then stores a StockCostGatherRptParam in the
 * query's custom parameters. Clicking a material cell opens cal_stockdetaildaily_rpt filtered to
 * the clicked row, and Excel export is cancelled when the computed column count exceeds 256.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.formplugin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherQueryHelper;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * Serves both as the report form plugin and as its own BeforeF7SelectListener; registerListener
 * attaches this instance to the picker controls, so every F7 opening on those fields passes
 * through beforeF7Select.
 */
public class StockCostGatherRptBplatFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the field key; a registered key with no branch here opens its picker with
        // no extra filter from this class.
        String key = e.getProperty().getName();

        if ("mulcalorg".equals(key)) {
            beforeF7Select4Calorg(e);
        } else if ("mulcostaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        } else if ("mulowner".equals(key)) {
            beforeF7Select4Owner(e);
        } else if ("mulstorageorg".equals(key)) {
            beforeF7Select4Storageorg(e);
        } else if ("mulwarehouse".equals(key)) {
            beforeF7Select4Warehouse(e);
        } else if ("mullocation".equals(key)) {
            beforeF7Select4Location(e);
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.beforeF7Select4Mulmaterial(getModel(), e);
        } else if ("materialto".equals(key)) {
            beforeF7SelectToValidate(e);
        } else if ("materialgroupstandard".equals(key)) {
            beforeMaterialgroupstandard(e);
        } else if ("mulmaterialgroup".equals(key)) {
            beforeF7SelectMaterialGroup(e);
        } else if ("multracknum".equals(key)) {
            ReportUtil.beforeF7Select4MulTrackNum(e, getModel());
        }
    }

    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        // Limits the org picker to the orgs the current user holds for this report form and
        // permission item; when the helper returns null, no filter is set and the list is
        // unrestricted.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stock_costgather_rpt", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        // Offers only cost accounts whose calorg is one of the selected orgs; with no org chosen
        // the filter stays id = -1, so the list is narrowed to that single id.
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) getModel().getValue("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && !calOrgList.isEmpty()) {
            Set<Long> calOrgIds = new HashSet<>(calOrgList.size());
            for (DynamicObject calOrg : calOrgList) {
                // Each row of a multi-select base data collection wraps the real record under
                // fbasedataid, so the id is read one level down; the same pattern recurs
                // throughout.
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 按所选成本账簿核算体系的记账范围过滤货主
     */
    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        // Reads the cost accounts from the data entity; throwing KDBizException stops the picker
        // from opening and shows the message, so a cost account is a precondition for choosing
        // owners.
        DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccountList == null || costaccountList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先填写成本账簿。",
                    "ReportUtil_0", "fi-cal-common", new Object[]{}));
        }
        Set<Long> ownerIdSet = new HashSet(16);
        for (DynamicObject costaccount : costaccountList) {
            // The owners of all selected cost accounts are merged into one set, so an owner shared
            // by two books appears once.
            Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            if (ownerIsArray.length > 0) {
                ownerIdSet.addAll(Arrays.asList(ownerIsArray));
            }
        }
        // Cost accounts were selected but none yields an owner, so the picker is refused rather
        // than opened empty.
        if (ownerIdSet.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。",
                    "ReportUtil_1", "fi-cal-common", new Object[]{}));
        }
        QFilter q = new QFilter("id", "in", ownerIdSet);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("货主", "StockGatherRptQueryPlugin_38", "fi-cal-report", new Object[0]));
    }

    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        // Storage orgs are the union of those mapped to each selected org; with no org selected,
        // the id = -1 placeholder filter applies.
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> storageOrgSet = new HashSet(16);
            for (DynamicObject calOrg : calOrgList) {
                Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
                List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
                storageOrgSet.addAll(list);
            }

            q = new QFilter("id", "in", storageOrgSet);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e) {
        // Warehouses come from ReportF7Helper for each selected org combined with the selected
        // storage orgs; this loop reads calOrgList without a null check, so a selected org is
        // expected here.
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection) getModel().getValue("mulstorageorg");
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        Set<Object> warehouseIdSet = new HashSet<>();
        for (DynamicObject calOrg : calOrgList) {
            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg.getDynamicObject("fbasedataid"));
            warehouseIdSet.addAll(set);
        }

        // If no org yields a warehouse, q stays as the id = -1 filter, and any group condition
        // below is ANDed onto that.
        if (warehouseIdSet.size() > 0) {
            q = new QFilter("id", "in", warehouseIdSet);
        }
        // When warehouse groups are selected, each group is expanded to itself plus every group
        // whose longnumber starts with its longnumber, e.g. a group with longnumber 01 also brings
        // in 01.001 and 01.001.002.
        DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) getModel().getValue("mulwarehsgroup");
        if (CommonUtils.isNull4List(mulwarehsgroup)) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            return;
        }
        Set<Long> warehsgroupIds = new HashSet<>(16);
        for (DynamicObject warehsgroup : mulwarehsgroup) {
            // Starting from the always-false 1!=1 makes the OR below reduce to just the longnumber
            // LIKE condition.
            QFilter warehsGroupF = QFilter.of("1!=1");
            DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
            warehsgroupIds.add(warehsgroupDyn.getLong("id"));
            warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber") + "%");
            DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup", "id", new QFilter[]{warehsGroupF});
            for (DynamicObject warehsGroup : warehsGroupColl) {
                warehsgroupIds.add(warehsGroup.getLong("id"));
            }
        }
        if (!warehsgroupIds.isEmpty()) {
            // QFilter.and changes q in place, so the group condition joins the warehouse id
            // condition before q is set on the list.
            q.and("group", "in", warehsgroupIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        // Location choices are all locations that SCMHelper returns for the selected warehouse
        // ids; with no warehouse chosen, the id = -1 filter applies.
        DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("mulwarehouse");
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));

        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
        // Without a selected org the method returns before touching the show parameter, so the
        // standards picker opens with its default filter.
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getValue("mulcalorg");
        if (calOrgList == null || calOrgList.isEmpty()) {
            return;
        }
        // 获取物料分类标准
        Set<Long> materialIdSet = new HashSet(16);
        for (DynamicObject calOrg : calOrgList) {
            // The bd service's getGroupStandard is called once per org for bd_material, and the
            // returned standard ids are merged into one set.
            Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandard", new Object[]{"bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), Boolean.TRUE});
            materialIdSet.addAll(ids);
        }

        // Besides the id filter, the picker is switched to filter-driven F7 and has its approved
        // and used restrictions turned off.
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        formShowParameter.setF7ClickByFilter(true);
        formShowParameter.setShowApproved(false);
        formShowParameter.setShowUsed(false);
        formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", materialIdSet));

    }

    private void beforeF7SelectToValidate(BeforeF7SelectEvent e) {
        // Restricts the upper bound of a material range: once mulmaterial has rows, only materials
        // whose number is greater than or equal to the first row's number are offered.
        if (((DynamicObjectCollection) this.getModel().getValue("mulmaterial")).size() != 0) {
            // The number is read from the object at property index 1 of the first selected row.
            Object selectedNumberValue = ((DynamicObjectCollection) this.getModel().getValue("mulmaterial")).get(0).getDynamicObject(1).get("number");
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("number", ">=", selectedNumberValue));
        }

        // The upper bound picker then receives the same material restrictions as the mulmaterial
        // picker.
        ReportUtil.beforeF7Select4Mulmaterial(getModel(), e);
    }

    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
        // 仅可选已审核的物料分组
        QFilter qFilter = new QFilter("status", "=", "C");

        // 按核算组织与物料分组标准取可用的物料分组
        DynamicObject materialgroupstandard = (DynamicObject) getModel().getValue("materialgroupstandard");
        // Uses the chosen classification standard's id, or the fixed standard id below when none
        // is chosen.
        long matgroupstandardId = 0L;
        if(materialgroupstandard!=null){
            matgroupstandardId = materialgroupstandard.getLong("id");
        }else {
            matgroupstandardId=730148448254487552L; // 标准产品分类标准
        }
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getValue("mulcalorg");
        // Collects the selected org ids; this loop reads calOrgList without a null check, so at
        // least an empty collection is expected from the model.
        List<Long> orgIds = new ArrayList<>(1);
        for (DynamicObject calOrg : calOrgList) {
            orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }
        // The service returns a QFilter for bd_material groups usable by these orgs under the
        // standard; qFilter.and ANDs it onto the status condition in place before the result is
        // added to the list filters.
        QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgIds, matgroupstandardId, Boolean.FALSE});
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in a fixed order and the first failure shows a tip and returns false, which
        // stops the query; only when all pass are the dates normalised and the report parameter
        // built.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
        DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
        Date startdate = (Date) getModel().getValue("startdate");
        Date enddate = (Date) getModel().getValue("enddate");
        if (calOrgList == null || calOrgList.isEmpty() || costaccounts == null || costaccounts.isEmpty() || startdate == null || enddate == null) {
            getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
            return false;
        }

        // beginDateSet gathers the begin date of each selected book's start period, used below for
        // the earliest allowed start date.
        Set<Date> beginDateSet = new HashSet<>(costaccounts.size());
        Set<Long> costaccountIdSet = new HashSet<>(costaccounts.size());
        for (DynamicObject costaccount : costaccounts) {
            long costAccountId = costaccount.getDynamicObject("fbasedataid").getLong("id");
            costaccountIdSet.add(Long.valueOf(costAccountId));
        }

        // 校验开始日期对应的期间并收集账簿启用期间
        QFilter filter = new QFilter("id", "in", costaccountIdSet);
        // Loads each book's calculation policy period type so the period containing startdate can
        // be looked up per book.
        DynamicObjectCollection calAcctDyc = QueryServiceHelper.query("cal_bd_costaccount", "id,calpolicy,calpolicy.periodtype", new QFilter[]{filter});
        for (DynamicObject costAcct : calAcctDyc) {
            // Every selected book must have a non-adjustment period of its own period type that
            // contains startdate; one book without such a period rejects the whole query.
            DynamicObject periodDyc = getYearPeriodByDate(costAcct, startdate);
            if (periodDyc == null) {
                getView().showTipNotification(ResManager.loadKDString("开始日期对应的期间不存在。", "StockGatherDetailRptQueryPlugin_10", "fi-cal-report", new Object[0]));
                return false;
            }

            getBeginPeriod(costAcct, beginDateSet);
        }

        Set<Object> calpolicyPeriodtype = new HashSet<>(16);
        // A second query over the same books gathers the period types and the amount precision of
        // each policy's currency.
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy.periodtype,calpolicy.currency,calpolicy.currency.amtprecision", new QFilter[] {
                new QFilter("id", "in", costaccountIdSet)});
        // 取最大精度的本位币
        Map<Integer, Long> currencyAmtprecisionMap = new HashMap<>(16);
        Set<Integer> amtprecisionSet = new HashSet<>(16);
        // Stays 0 only when the query returns no rows.
        Long defaultCurrency = 0L;
        for (DynamicObject calpolicy : costAccountInfoS) {
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
            Long currencyId = calpolicy.getLong("calpolicy.currency");
            int amtprecision = calpolicy.getInt("calpolicy.currency.amtprecision");
            amtprecisionSet.add(amtprecision);
            currencyAmtprecisionMap.put(amtprecision, currencyId);

        }
        if (!amtprecisionSet.isEmpty()) {
            defaultCurrency = currencyAmtprecisionMap.get(Collections.max(amtprecisionSet));
        }

        // Books whose policies use different period types cannot be queried together, so any mix
        // of types rejects the query.
        if (calpolicyPeriodtype.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("所选的期间类型不一致，不允许同时选择", "StockGatherRptFormPlugin_1", "fi-cal-report", new Object[0]));
            return false;
        }

        // beginDateSet is filled only for books that have a start period. If no book has one, the
        // query is refused, as there is no start date to compare against.
        if (beginDateSet.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("账簿没有设置启用期间", "StockCostDetailRptFormPlugin_5", "fi-cal-report", new Object[0]));
            return false;
        }
        // Only the earliest start date among the books is checked, so startdate must not fall
        // before the earliest book start period; a later-starting book does not raise the bound.
        Date min = Collections.min(beginDateSet);
        if (startdate.compareTo(min) < 0) {
            getView().showTipNotification(ResManager.loadKDString("开始日期对应的期间必须在账簿的启用期间之后", "StockCostDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
            return false;
        }
        Long userId = RequestContext.get().getCurrUserId();
        // Each selected org is checked against the same form and permission item used by the org
        // picker; the first org that fails stops the query.
        for (DynamicObject calOrg : calOrgList) {
            if (!PermissionHelper.orgPermVerify(userId, "cal_stock_costgather_rpt", "47150e89000000ac",
                    calOrg.getDynamicObject("fbasedataid").getLong("id"))) {
                getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织",
                        "StockGatherDetailRptQueryPlugin_9",
                        "fi-cal-report", new Object[0]));
                return false;
            }
        }
        if (enddate.before(startdate)) {
            getView().showTipNotification(ResManager.loadKDString("结束日期必须大于等于开始日期", "StockGatherRptFormPlugin_2", "fi-cal-report", new Object[0]));
            return false;
        }

        // Both dates are taken in the server's default time zone with their time of day, since
        // they are not widened to whole days until after this check; a span longer than one
        // calendar year is refused, e.g. start on the 15th and end on the 15th a year later
        // passes, while a day later fails.
        LocalDateTime startDateTime = startdate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        LocalDateTime endDateTime = enddate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        if (startDateTime.plusYears(1L).isBefore(endDateTime)) {
            getView().showTipNotification(ResManager.loadKDString("结束日期与开始日期间隔超过一年，请修改后再查询", "StockGatherRptFormPlugin_3", "fi-cal-report", new Object[0]));
            return false;
        }
        boolean showtotalflag = dataEntity.getBoolean("showtotalqty");
        boolean onlyshowsumrow = dataEntity.getBoolean("onlyshowsumrow");
        boolean topsumrow = dataEntity.getBoolean("topsumrow");

        // Any of the total, sum-only or top sum row options needs at least one sum column, so an
        // empty sumkeycols is filled from showkeycols.
        if (showtotalflag || onlyshowsumrow || topsumrow) {
            boolean hasSumCols = false;
            String sumColsStr = (String) getModel().getValue("sumkeycols");
            if (!StringUtils.isEmpty(sumColsStr)) {
                // sumkeycols is stored as a comma list that may begin with a comma, so empty
                // tokens are skipped, e.g. ,material, yields only material.
                String[] sumColsStrs = sumColsStr.split(",");
                for (String sumCol : sumColsStrs) {
                    if (!StringUtils.isEmpty(sumCol)) {
                        hasSumCols = true;
                        break;
                    }
                }
            }

            if (!hasSumCols) {
                String showColsStr = (String) getModel().getValue("showkeycols");
                List<String> sumColList = new ArrayList<>(16);
                if (!StringUtils.isEmpty(showColsStr)) {
                    String[] showColsStrs = showColsStr.split(",");
                    for (String showCol : showColsStrs) {
                        if (!StringUtils.isEmpty(showCol)) { sumColList.add(showCol); }
                    }
                }

                if (!sumColList.isEmpty()) {
                    FilterInfo filter1 = queryParam.getFilter();
                    // With exactly three show columns, such as the default calorg, costaccount,
                    // material, the sum column becomes material; otherwise the first column other
                    // than material, calorg, costaccount or ownertype is used, and if none exists
                    // nothing is set.
                    if (sumColList.size() == 3) {
                        getModel().setValue("sumkeycols", ",material,");
                        // The filter item in queryParam is updated as well as the model, so the
                        // query already being run also sees the derived sum column.
                        filter1.getFilterItem("sumkeycols").setValue(",material,");
                    } else {
                        for (String sumCol : sumColList) {
                            if ("material".equals(sumCol) || "calorg".equals(sumCol) || "costaccount".equals(sumCol) || "ownertype".equals(sumCol)) { continue; }
                            getModel().setValue("sumkeycols", "," + sumCol + ",");
                            filter1.getFilterItem("sumkeycols").setValue("," + sumCol + ",");
                            break;
                        }
                    }
                }
            }
        }
        // 开始日期取当天起始时间，结束日期取当天结束时间
        getModel().setValue("startdate", DateUtils.getDayStartTime(startdate));
        // The dates are widened only after all checks pass, so a rejected query leaves the user's
        // dates as entered.
        getModel().setValue("enddate", DateUtils.getDayEndTime(enddate));
        String colsStr = (String) getModel().getValue("showkeycols");
        // Built from the data entity, the show column string and the query parameter; this happens
        // after the dates are widened.
        StockCostGatherRptParam rptParam = StockCostGatherQueryHelper.buildRptParam(dataEntity, colsStr, queryParam);
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        // Balance filters are derived from the query's head filters and carried in the parameter
        // along with the default currency chosen above.
        List<QFilter> balanceHeadFilters = StockCostGatherQueryHelper.getBalanceHeadFilters(headFilters);
        rptParam.setBalanceHeadFilters(balanceHeadFilters);
        rptParam.setDefaultCurrency(defaultCurrency );
        // The parameter is stored in the form's custom parameters under the
        // StockCostGatherRptParam class name as key.
        getQueryParam().getCustomParam().put(StockCostGatherRptParam.class.getName(), rptParam);
        return super.verifyQuery(queryParam);
    }

    /**
     * Returns the non-adjustment bd_period of the book's period type whose begin and end dates
     * enclose the given date, or null when the book is null or no such period exists.
     */
    private DynamicObject getYearPeriodByDate(DynamicObject calAcctDyc, Date date) {
        DynamicObject periodDyc = null;
        if (calAcctDyc != null) {
            QFilter beginDate = new QFilter("begindate", "<=", date);
            QFilter endDatef = new QFilter("enddate", ">=", date);
            QFilter periodTypef = new QFilter("periodtype", "=", calAcctDyc.getLong("calpolicy.periodtype"));
            QFilter notAdjPeriodf = new QFilter("isadjustperiod", "=", Boolean.FALSE);
            periodDyc = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate", new QFilter[] {beginDate, endDatef, periodTypef, notAdjPeriodf});
        }
        return periodDyc;
    }

    /**
     * Adds the begin date of the book's start period to the set; a missing book, control record or
     * period adds nothing, so beginDateSet can stay empty.
     */
    private static void getBeginPeriod(DynamicObject costAccount, Set<Date> beginDateSet) {
        if (costAccount == null) {
            return;
        }
        // The start period comes from the record returned by PeriodHelper.getSysCtrlEntity for the
        // book id, through its startperiod.id field.
        DynamicObject startPeriod = PeriodHelper.getSysCtrlEntity(costAccount.getLong("id"));
        if (startPeriod != null) {
            Long startPeriodId = startPeriod.getLong("startperiod.id");
            DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate", new QFilter("id", "=", startPeriodId).toArray());
            if (period != null) {
                Date begindate = period.getDate("begindate");
                beginDateSet.add(begindate);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e ) {
        // Defaults the org and book for a new form, then prunes the filter grid columns and fills
        // the sum column choices.
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        // An org id of null or 0 means no default org could be found for the user's org, and the
        // fields stay empty.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stock_costgather_rpt");
        if (calOrgId != null && calOrgId != 0L) {
            Long[] ids = { calOrgId };
            getModel().setValue("mulcalorg", ids);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                getModel().setValue("mulcostaccount", new Long[] { costAccount.getLong("id") });
                // Called directly so the owner, local currency and dates are set from the
                // defaulted book.
                costAccountChanged();
            }
        }
        resetFilterGrid();
        setSumKeyCol();
    }

    private void costAccountChanged() {
        // Clears mulowner because owner choices depend on the books, then sets local currency and
        // the date range from the selected books.
        DynamicObjectCollection costAccountList = (DynamicObjectCollection) getModel().getValue("mulcostaccount");
        getModel().setValue("mulowner", null);
        if (costAccountList != null && !costAccountList.isEmpty()) {
            int size = costAccountList.size();
            Set<Object> calpolicyIdSet = new HashSet(size);
            Set<Long> costaccountIdSet = new HashSet<>(size);
            for (DynamicObject costAccount : costAccountList) {
                calpolicyIdSet.add(costAccount.getDynamicObject("fbasedataid").getDynamicObject("calpolicy").getPkValue());
                costaccountIdSet.add(costAccount.getDynamicObject("fbasedataid").getLong("id"));
            }
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[] {new QFilter("id", "in", calpolicyIdSet)});
            // The local currency is taken from the first policy row returned, so with several
            // books of different policies the result depends on query row order.
            getModel().setValue("localcurrency", coll.get(0).get("currency"));
            // Current periods are keyed by book id; books with no current period are skipped in
            // the loop below.
            Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
            if (periods.isEmpty()) {
                getModel().setValue("startdate", null);
                getModel().setValue("enddate", null);
                return;
            }
            Set<Date> beginDateSet = new HashSet<>(periods.size());
            Set<Date> endDateSet = new HashSet<>(periods.size());
            for (Long costAccountId : costaccountIdSet) {
                DynamicObject period = periods.get(costAccountId);
                if (period == null) { continue; }
                Date beginDate = period.getDate("begindate");
                Date endDate = period.getDate("enddate");
                beginDateSet.add(beginDate);
                endDateSet.add(endDate);
            }
            if (beginDateSet.isEmpty() || endDateSet.isEmpty()) {
                getModel().setValue("startdate", null);
                getModel().setValue("enddate", null);
                return;
            }
            // The range covers every book's current period, from the earliest begin to the latest
            // end, e.g. one book in its first month and another in the next gives the first
            // month's start and the second month's end.
            Date max = Collections.max(endDateSet);
            Date min = Collections.min(beginDateSet);

            getModel().setValue("startdate", min);
            getModel().setValue("enddate", max);
        } else {
            getModel().setValue("localcurrency", null);
            getModel().setValue("startdate", null);
            getModel().setValue("enddate", null);
        }
    }

    /**
     * Routes each field change to its cascading handler; for showkeycols the list is normalised
     * first and the sum column combo rebuilt from the result.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("mulcostaccount".equals(key)) {
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(getModel(), this.getView());
        } else if ("mulcalorg".equals(key)) {
            calOrgChanged();
        } else if ("mulstorageorg".equals(key)) {
            storageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            warehouseChanged();
        }else if ("materialgroupstandard".equals(key)) {
            ReportUtil.materialGroupStdChanged(getModel());
        }else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(getModel());
        }else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(getModel());
        }else if ("showkeycols".equals(key)) {
            changedShowKeyCols(e);
            setSumKeyCol();
        }else if ("sumkeycols".equals(key)) {
            changedSumKeyCols(e);
        }
    }

    /**
     * Rebuilds the sumkeycols combo from the current showkeycols; a column is offered only if
     * cal_stock_std_col_repo has a property with that key and it is not costaccount, calorg or
     * ownertype.
     */
    private void setSumKeyCol() {
        String colsStr = (String) getModel().getValue("showkeycols");
        List<ComboItem> propertyItems = new ArrayList<>(16);
        if (!kd.bos.util.StringUtils.isEmpty(colsStr)) {
            String[] colsStrs = colsStr.split(",");
            DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cal_stock_std_col_repo").getProperties();
            for (String col : colsStrs) {
                if (col.isEmpty() || !properties.containsKey(col) || ("costaccount".equals(col) || "calorg".equals(col) || "ownertype".equals(col))) {
                    continue;
                }
                ComboItem item;
                if("material".equals(col)) {
                    // material gets a fixed localised caption instead of its property display
                    // name.
                    item = new ComboItem(new LocaleString(ResManager.loadKDString("存货","StockGatherReportBplatForm_1","fi-cal-report", new Object[0])), col);
                }else {
                    item = new ComboItem(properties.get(col).getDisplayName(), col);
                }
                propertyItems.add(item);
            }
        }
        // When no column qualifies, the combo keeps its previous items.
        if (propertyItems.size() > 0) {
            ComboEdit sumkeycols = (ComboEdit) getControl("sumkeycols");
            sumkeycols.setComboItems(propertyItems);
        }
    }

    /**
     * Normalises sumkeycols so dependent columns are present: ownertype without owner is dropped,
     * owner brings ownertype, warehouse or location brings storageorgunit, location brings
     * warehouse and assist brings material.
     */
    private void changedSumKeyCols(PropertyChangedArgs e) {
        String colsStr = (String) getModel().getValue("sumkeycols");
        if (!kd.bos.util.StringUtils.isEmpty(colsStr)) {
            String ownerLessCol = null;
            String[] colsStrs = colsStr.split(",");
            Set<String> colsStrSet = new HashSet<>(16);
            // Rebuilds the list without empty tokens and with a trailing comma, the form
            // checkCoupleItem returns as well.
            StringBuilder sb = new StringBuilder();
            for (String col : colsStrs) {
                if (!kd.bos.util.StringUtils.isEmpty(col)) {
                    colsStrSet.add(col);
                    sb.append(col).append(",");
                }
            }
            colsStr = sb.toString();
            // ownertype is replaced by a space, e.g. ownertype, becomes a space followed by a
            // comma.
            if (colsStrSet.contains("ownertype") && !colsStrSet.contains("owner")) {
                colsStr = colsStr.replace("ownertype", " ");
                ownerLessCol = "ownertype";
            }
            String addOwnerType = this.checkCoupleItem(colsStr, "owner", "ownertype");
            if (addOwnerType != null) {
                colsStr = addOwnerType;
            }
            String storageorgunit = this.checkCoupleItem(colsStr, "warehouse", "storageorgunit");
            if (storageorgunit != null) {
                colsStr = storageorgunit;
            }
            // The contains guards are substring tests, e.g. for sumkeycols location the steps give
            // location,storageorgunit, and then location,warehouse,storageorgunit,.
            String storageorgunitT = this.checkCoupleItem(colsStr, "location", "storageorgunit");
            if (storageorgunitT != null && !colsStr.contains("storageorgunit")) {
                colsStr = storageorgunitT;
            }
            String warehouse = this.checkCoupleItem(colsStr, "location", "warehouse");
            if (warehouse != null && !colsStr.contains("warehouse")) {
                colsStr = warehouse;
            }

            String material = this.checkCoupleItem(colsStr, "assist", "material");
            if (material != null && !colsStr.contains("material")) {
                colsStr = material;
            }

            // The model is written only when a step changed the list, so an already consistent
            // list is left untouched.
            if (addOwnerType != null || storageorgunit != null || storageorgunitT != null || warehouse != null || ownerLessCol != null || material!=null) {
                getModel().setValue("sumkeycols", colsStr);
            }
        }
    }

    /**
     * Normalises showkeycols: an empty list becomes calorg, costaccount, material; calorg,
     * material and costaccount are appended when missing; and warehouse or location pull in their
     * parent columns.
     */
    private void changedShowKeyCols(PropertyChangedArgs e) {
        String colsStr = (String) getModel().getValue("showkeycols");
        String hasCostMatCal = null;
        if (StringUtils.isEmpty(colsStr)) {
            colsStr = "calorg,costaccount,material";
            // Marking a change here makes the default list be written back even though nothing was
            // appended.
            hasCostMatCal = "material";
        }
        boolean hasGroup = false;
        String[] colsStrs = colsStr.split(",");
        StringBuilder sb = new StringBuilder();
        Set<String> colsStrSet = new HashSet<>(16);
        for (String col : colsStrs) {
            if (!kd.bos.util.StringUtils.isEmpty(col)) {
                if ("group".equals(col)) {
                    hasGroup = true;
                }
                sb.append(col).append(",");
                colsStrSet.add(col);
            }
        }
        // hasCostMatCal only records that something was added, so its final value is whichever
        // column was appended last.
        if (!colsStrSet.contains("calorg")) {
            sb.append("calorg").append(",");
            hasCostMatCal = "calorg";
        }
        if (!colsStrSet.contains("material")) {
            sb.append("material").append(",");
            hasCostMatCal = "material";
        }
        if (!colsStrSet.contains("costaccount")) {
            sb.append("costaccount").append(",");
            hasCostMatCal = "costaccount";
        }
        colsStr = sb.toString();
        // E.g. showkeycols warehouse becomes warehouse,calorg,material,costaccount, and then
        // warehouse,storageorgunit,calorg,material,costaccount, with storageorgunit inserted after
        // warehouse.
        String storageorgunit = this.checkCoupleItem(colsStr, "warehouse", "storageorgunit");
        if (storageorgunit != null) {
            colsStr = storageorgunit;
        }
        String storageorgunitT = this.checkCoupleItem(colsStr, "location", "storageorgunit");
        if (storageorgunitT != null && !colsStr.contains("storageorgunit")) {
            colsStr = storageorgunitT;
        }
        String warehouse = this.checkCoupleItem(colsStr, "location", "warehouse");
        if (warehouse != null && !colsStr.contains("warehouse")) {
            colsStr = warehouse;
        }
        if (storageorgunit != null || storageorgunitT != null || warehouse != null || hasCostMatCal != null) {
            getModel().setValue("showkeycols", colsStr);
        }
        // Grouping by material group needs a classification standard, so the fixed standard is set
        // when none is chosen.
        if (hasGroup) {
            DynamicObject materialgroupstandard = (DynamicObject) getModel().getValue("materialgroupstandard");
            long matgroupstandardId = 730148448254487552L; // 标准产品分类标准
            if (null == materialgroupstandard) {
                getModel().setValue("materialgroupstandard", matgroupstandardId);
            }
        }
    }

    /**
     * If the token hasVal is present and addVal absent, inserts addVal directly after hasVal and
     * returns the list with a trailing comma; otherwise returns null, e.g. location,calorg with
     * hasVal location and addVal warehouse gives location,warehouse,calorg,.
     */
    private String checkCoupleItem(String str, final String hasVal, final String addVal) {
        String[] items = str.split(",");
        int hasValIdx = -1;
        int addValIdx = -1;
        for (int i = 0; i < items.length; i++) {
            // Tokens are matched exactly here, unlike the contains tests at the call sites.
            if (items[i].equals(hasVal)) {
                hasValIdx = i;
            } else if (items[i].equals(addVal)) {
                addValIdx = i;
            }
        }
        if (hasValIdx > -1 && addValIdx == -1) {
            items[hasValIdx] = hasVal + "," + addVal;
            return String.join(",", items) + ",";
        }
        return null;
    }

    private void calOrgChanged() {
        // Storage org choices depend on the org, so they are cleared before the book list is
        // recomputed.
        getModel().setValue("mulstorageorg", null);
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) getModel().getValue("mulcalorg");
        if (calOrgList == null || calOrgList.size() == 0) {
            getModel().setValue("mulcostaccount", null);
            return;
        }
        Set<Long> calOrgIds = new HashSet<>(calOrgList.size());
        for (DynamicObject calOrg : calOrgList) {
            calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }
        // The book field is replaced by all books of the selected orgs, discarding any earlier
        // manual choice; with none found the field is cleared.
        Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
        if (costAccountIds != null && costAccountIds.size() > 0) {
            getModel().setValue("mulcostaccount", costAccountIds.toArray());
        } else {
            getModel().setValue("mulcostaccount", null);
        }
    }

    private void warehouseChanged() {
        // Locations belong to warehouses, so changing warehouses clears them.
        getModel().setValue("mullocation", null);
    }

    private void storageOrgChanged() {
        // Warehouses depend on storage orgs, so changing storage orgs clears them.
        getModel().setValue("mulwarehouse", null);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Attaches this plugin to the listed pickers, routes toolbarap item clicks to
        // beforeItemClick, and handles report hyperlinks only for the material column.
        addF7Listener(this, new String[] {"mulcalorg", "mulcostaccount", "mulcalrange", "mulowner", "mulstorageorg", "mulwarehouse", "mullocation", "mulmaterial", "materialto", "materialgroupstandard", "mulmaterialgroup", "multracknum"});
        addItemClickListeners(new String[] {"toolbarap"});
        ReportList report = (ReportList) getControl("reportlistap");
        report.addHyperClickListener(evt -> {
            String key = evt.getFieldName();
            if ("material".equals(key)) {
                hyperLinkMaterialNameClick(evt);
            }
        });
    }

    public void addF7Listener(BeforeF7SelectListener listener, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        // Keys for which getControl returns null are skipped rather than failing.
        for (int i = 0; i < len; i++) {
            f7 = (BasedataEdit) getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * Builds the detail report query from a clone of the current filter, narrows it to the clicked
     * row's group values, and opens cal_stockdetaildaily_rpt in a new main tab.
     */
    private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
        ReportQueryParam queryParam = new ReportQueryParam();
        // Cloning keeps the running report's own filter unchanged while items are set and removed
        // below.
        FilterInfo filter = getView().getQueryParam().getFilter().clone();
        DynamicObject row = evt.getRowData();
        String groupType = filter.getString("mulgrouptype");
        if (groupType == null) { groupType = "A"; }
        hasGroup(groupType, "B");
        String chosenGroup = (String) getModel().getValue("showkeycols");
        // Grouping columns come from showkeycols with empty tokens removed; each branch below
        // copies the clicked row's value for a column shown there.
        List<String> needSendToDetail = Arrays.<String>stream(chosenGroup.split(",")).filter(a -> !StringUtils.isEmpty(a)).collect(Collectors.toList());
        if (hasGroupByName((Collection)needSendToDetail, "storageorgunit")) {
            filter.getFilterItem("mulstorageorg").setValue(row.getDynamicObject("storageorgunit"));
        }
        if (hasGroupByName((Collection)needSendToDetail, "warehsgroup")) {
            DynamicObject warehsgroup = row.getDynamicObject("warehsgroup");
            // A row without a warehouse group adds a mulwarehsgroup item with value 0 instead of
            // the group object.
            if (warehsgroup == null) {
                filter.addFilterItem("mulwarehsgroup", Long.valueOf(0L));
            } else {
                filter.getFilterItem("mulwarehsgroup").setValue(warehsgroup);
            }
        }
        if (hasGroupByName((Collection)needSendToDetail, "warehouse")) {
            filter.getFilterItem("mulwarehouse").setValue(row.getDynamicObject("warehouse"));
        }
        // Location is passed only when the row's location text is non-blank.
        if (hasGroupByName((Collection)needSendToDetail, "location") && row.getString("location") != null && StringUtils.isNotEmpty(row.getString("location").trim())) {
            filter.getFilterItem("mullocation").setValue(row.getDynamicObject("location"));
        }
        if (hasGroupByName((Collection)needSendToDetail, "owner")) {
            // Sets mulowner from the row's owner and adds an ownertypehead item equal to bos_org.
            String ownerType = "bos_org";
            DynamicObject info = row.getDynamicObject("owner");
            if ("bos_org".equals(ownerType)) {
                filter.getFilterItem("mulowner").setValue(info);
            } else if ("bd_supplier".equals(ownerType)) {
                filter.getFilterItem("mulsupplierownerfrom").setValue(info);
            } else if ("bd_customer".equals(ownerType)) {
                filter.getFilterItem("mulcustomerownerfrom").setValue(info);
            }
            filter.addFilterItem("ownertypehead", ownerType, "=");
        }
        if (hasGroupByName((Collection)needSendToDetail, "group")) {
            filter.getFilterItem("mulmaterialgroup").setValue(row.getDynamicObject("group"));
        }
        if (hasGroupByName((Collection)needSendToDetail, "materialcategory")) {
            filter.addFilterItem("mulmatcategory",row.getDynamicObject("materialcategory"),"=");
        }
        // The receiver selection is turned from a collection into a set of ids before being
        // written back below.
        DynamicObjectCollection showreceiver = filter.getDynamicObjectCollection("showreceiver");
        Set<Long> receiver = new HashSet<>();
        if (showreceiver != null) {
            for (DynamicObject receiverObject : showreceiver) {
                receiver.add(receiverObject.getLong("id"));
            }
        }
        String showspecialbill = Optional.<String>ofNullable(filter.getString("showspecialbill")).orElse("");
        // The material range is set to the clicked material alone: mulmaterial holds one object
        // carrying only the id, and materialto is that same object.
        DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
        info.set("id", row.getDynamicObject("material").get("id"));
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.add(info);
        filter.getFilterItem("mulmaterial").setValue(coll);
        filter.getFilterItem("materialto").setValue(info);
        Date startDate = (Date) getModel().getValue("startdate");
        Date endDate = (Date) getModel().getValue("enddate");
        Date finalendDate = new Date(endDate.getTime());
        filter.getFilterItem("startdate").setValue(startDate);
        filter.getFilterItem("enddate").setValue(finalendDate);
        // The detail report opens with zero-row hiding and summary rows off, and the
        // summary-specific items are dropped from the copied filter.
        filter.getFilterItem("noshowzeroinout").setValue(Boolean.valueOf(false));
        filter.getFilterItem("onlyshowsumrow").setValue(Boolean.valueOf(false));
        filter.getFilterItem("topsumrow").setValue(Boolean.valueOf(false));
        filter.getFilterItems().remove(filter.getFilterItem("mulgrouptype"));
        filter.getFilterItems().remove(filter.getFilterItem("groupbyperiod"));
        filter.getFilterItems().remove(filter.getFilterItem("sumkeycols"));
        filter.getFilterItems().remove(filter.getFilterItem("showkeycols"));
        filter.getFilterItems().remove(filter.getFilterItem("calshowtotal"));
        filter.getFilterItems().remove(filter.getFilterItem("showqtycols"));
        filter.getFilterItems().remove(filter.getFilterItem("showtotalqty"));
        filter.getFilterItem("showreceiver").setValue(receiver);
        filter.getFilterItem("showspecialbill").setValue(showspecialbill);
        queryParam.setFilter(filter);
        FilterGrid grid = (FilterGrid) getControl("commonfs");
        // The condition comes from the commonfs filter grid state, and a row is added to it for
        // each remaining grouping column.
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(grid.getEntityNumber());
        List<String> groupKeys = new ArrayList<>(needSendToDetail);
        Set<String> pageQueryFields = new HashSet<>();
        /*页面上已有的过滤字段不再作为过滤行传递给明细报表*/
        Container container = (Container) getView().getControl("flexpanelap2");
        List<Control> items = container.getItems();
        Container containerSecond = (Container) getView().getControl("flexpanelap5");
        List<Control> itemsSecond = containerSecond.getItems();
        items.addAll(itemsSecond);
        for (Control item : items) {
            String key = item.getKey();
            if (!StringUtils.isEmpty(key) && key.startsWith("mul")) {
                // A page field key with the mul prefix is stored without it, e.g. mulwarehouse
                // becomes warehouse, so it matches grouping column names.
                pageQueryFields.add(key.substring(3));
            } else if (!StringUtils.isEmpty(key)) {
                pageQueryFields.add(key);
            }
        }
        if (needSendToDetail != null && !needSendToDetail.isEmpty()) {
            // Columns already covered by page fields, and ownertype, group, materialcategory and
            // storageorgunit handled above, are removed; any column left becomes a filter row on
            // the grid's entity.
            needSendToDetail.removeAll(pageQueryFields);
            needSendToDetail.remove("ownertype");
            needSendToDetail.remove("group");
            needSendToDetail.remove("materialcategory");
            needSendToDetail.remove("storageorgunit");
            for (String needSend : needSendToDetail) {
                if (groupKeys.contains(needSend)) {
                    Object obj = row.get(needSend);
                    SimpleFilterRow filterRow = new SimpleFilterRow();
                    filterRow.setLogic("0");
                    IDataEntityProperty pro = type.findProperty(needSend);
                    // Flex properties get no filter row.
                    if (pro instanceof FlexProp) {
                        continue;
                    }
                    boolean isBaseData = pro instanceof BasedataProp;
                    // Base data columns are compared by number, and the row value for the filter
                    // is read under the .number path.
                    needSend = isBaseData ? (needSend + ".number") : needSend;
                    // A row with no value produces an is-null row whose compare type depends on
                    // the property kind.
                    if (obj == null) {
                        filterRow.setFieldName(needSend);
                        filterRow.setCompareType(getIsNull(pro));
                        condition.getFilterRow().add(filterRow);
                        continue;
                    }
                    filterRow.setFieldName(needSend);
                    filterRow.setCompareType(getEqual(pro));
                    List<FilterValue> vals = new ArrayList<>(1);
                    FilterValue fVal = new FilterValue();
                    Object val = row.get(needSend);
                    // Date values are formatted with the property's own date format before being
                    // stored in the filter value.
                    if (pro instanceof DateTimeProp && val instanceof Date) {
                        val = ((DateTimeProp)pro).getDateFormat().format((Date)val);
                    }
                    fVal.setValue(val);
                    vals.add(fVal);
                    filterRow.setValue(vals);
                    condition.getFilterRow().add(filterRow);
                }
            }
        }
        StockDetailDailyRptParam stockDetailRptParam = new StockDetailDailyRptParam();
        stockDetailRptParam.setCondition(condition);
        ReportShowParameter showParameter = new ReportShowParameter();
        // The filter condition travels as JSON under the StockDetailDailyRptParam class name,
        // alongside the copied query filter.
        showParameter.setCustomParam(StockDetailDailyRptParam.class.getName(), SerializationUtils.toJsonString(stockDetailRptParam));
        showParameter.setFormId("cal_stockdetaildaily_rpt");
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * Returns false for a null or empty collection or a blank key; otherwise reports exact
     * membership.
     */
    public static boolean hasGroupByName(Collection<String> showKeyCols, String keyName) {
        boolean hasGroupName = false;
        if (showKeyCols != null && showKeyCols.size() > 0 && !kd.bos.util.StringUtils.isBlank(keyName)) {
            if (showKeyCols.contains(keyName)) {
                hasGroupName = true;
            }
        }
        return hasGroupName;
    }

    /**
     * Picks the is-null compare type matching the property kind: item class, item class type, or
     * the plain type for anything else.
     */
    private String getIsNull(IDataEntityProperty pro) {
        if (pro instanceof ItemClassProp) {
            return CompareTypeEnum.ITEMCLASSISNULL.getId();
        }
        return (pro instanceof ItemClassTypeProp) ? CompareTypeEnum.COMBOBOXISNULL.getId() : CompareTypeEnum.ISNULL.getId();
    }

    /**
     * Same choice for equality: item class, item class type, or plain equal.
     */
    private String getEqual(IDataEntityProperty pro) {
        if (pro instanceof ItemClassProp) {
            return CompareTypeEnum.ITEMCLASSEQUALS.getId();
        }
        return (pro instanceof ItemClassTypeProp) ? CompareTypeEnum.CHECKBOXEQUAL.getId() : CompareTypeEnum.EQUAL.getId();
    }

    private boolean hasGroup(String groupType, String value) {
        return groupType.contains(value);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only the exportexcel item is checked; any other toolbar click passes.
        if ("exportexcel".equals(evt.getItemKey())) {
            verifyColumnNum(evt);
        }
    }
    /**
     * 校验引出的列数，超过256列时取消引出
     *
     * 列数=额外列数+6+（4+特殊单据列数+收发类型列数）*3+分组字段数
     */
    private void verifyColumnNum(BeforeItemClickEvent evt) {
        // Counts the export columns from the selected receive/issue types, special bills and
        // grouping columns, and cancels export above 256.
        DynamicObjectCollection receivers = (DynamicObjectCollection) getModel().getValue("showreceiver");
        int columnNum = 0;

        // 计算特殊单据列数
        String specialBillStr = (String)getModel().getValue("showspecialbill");
        // A null setting counts as no special bills, since splitting a lone comma yields no
        // tokens.
        if (specialBillStr == null) {
            specialBillStr = ",";
        }
        // The stored value starts with a comma, so the first token is empty and is subtracted,
        // e.g. ,a,b, splits into three tokens and counts as 2.
        String[] specialBillCol = specialBillStr.split(",");
        int specialBillSize = specialBillCol.length;
        if (specialBillSize > 0) {
            // 扣除拆分出的首个空项
            specialBillSize--;
            String COSTADJUST_REC = "costadjustbillrec";
            // Each cost adjustment bill type adds one extra column and is removed from the special
            // bill count, e.g. ,costadjustbillrec,a, leaves 1 extra column and 1 special bill.
            if (specialBillStr.contains(COSTADJUST_REC)) {
                // 额外列数加1， 并且剩余需要处理的列数-1
                columnNum++;
                specialBillSize--;
            }

            String COSTADJUST_SED = "costadjustbillsed";
            if (specialBillStr.contains(COSTADJUST_SED)) {
                // 额外列数加1， 并且剩余需要处理的列数-1
                columnNum++;
                specialBillSize--;
            }
            // 剩余列数不小于0
            specialBillSize = specialBillSize < 0 ? 0 : specialBillSize;

        }

        // 计算收发类型列数
        int receiverSize = receivers.size();
        // Receive/issue types whose transceiver is 2 count twice.
        for (DynamicObject receiver : receivers) {
            // 收发标识为2的类型多占一列
            if ("2".equals(receiver.getDynamicObject("fbasedataid").getString("transceiver"))) { receiverSize++; }
        }
        // 计算分组字段数
        String groupType = (String) getModel().getValue("showkeycols");
        int groupTypeSize;
        if (StringUtils.isEmpty(groupType)) {
            // 未选分组字段时按一个字段计算
            groupTypeSize = 1;
        } else {
            // One token is subtracted for the leading empty token and one more when material is
            // present, e.g. ,warehouse,material, counts 1.
            String[] groupTypeCol = groupType.split(",");
            groupTypeSize = groupTypeCol.length - 1;
            if (groupType.contains("material")) { groupTypeSize--; }
        }
        // 总列数=额外列数+基础列数+（基础项数+特殊单据列数+收发类型列数）*3+分组字段数
        int EXCEL_BASECOLUMN_NUM = 6;
        int EXCEL_BASEITEM_NUM = 4;
        // E.g. no extra columns, no special bills, two receiver types with one counted twice, and
        // one group column gives 0 + 6 + (4 + 0 + 3) * 3 + 1 = 28 columns.
        columnNum = columnNum + EXCEL_BASECOLUMN_NUM + (EXCEL_BASEITEM_NUM + specialBillSize + receiverSize) * 3 + groupTypeSize;
        if (columnNum > 256) {
            getView().showErrorNotification(
                    ResManager.loadKDString("要引出的列数超过256列，无法引出，请减少显示收发类型的勾选项或重新设置其他查询条件",
                            "StockCostGatherRptFormPlugin_1", "fi-cal-report", new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        // A loaded scheme can change showkeycols, so the sum column choices are rebuilt
        // afterwards.
        super.afterSetModelValue(scheme);
        setSumKeyCol();
    }

    private void resetFilterGrid() {
        // Keeps only filter grid columns that pass filterGrid, so fields already handled by
        // dedicated form fields are not offered a second time.
        FilterGrid filterGrid = (FilterGrid) getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if (filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    private boolean filterGrid(String fieldName) {
        // Only the first segment of a dotted field name is checked, so x.number and x.name are
        // kept or dropped together with x.
        String[] split = fieldName.split("\\.");

        // The excluded set is rebuilt on every call, once for each filter column.
        Set<String> removedPros = new HashSet<>(16);
        removedPros.add("costaccount");
        removedPros.add("calorg");
        removedPros.add("material");
        removedPros.add("owner");
        removedPros.add("ownertype");
        removedPros.add("storageorgunit");
        removedPros.add("warehouse");
        removedPros.add("location");
        removedPros.add("period");
        removedPros.add("endperiod");
        removedPros.add("baseunit");
        removedPros.add("currencyid");
        removedPros.add("qtyprecision");
        removedPros.add("calrange");
        removedPros.add("accounttype");
        removedPros.add("materialmodel");
        removedPros.add("group");
        removedPros.add("assist");
        removedPros.add("warehsgroup");
        removedPros.add("tstype");
        removedPros.add("entityid");
        removedPros.add("recorsed");
        removedPros.add("entryid");
        removedPros.add("billstatus");
        removedPros.add("billtype");
        removedPros.add("createtype");
        removedPros.add("difftype");
        removedPros.add("bookdate");
        removedPros.add("issplitcreate");
        removedPros.add("isinitbill");
        removedPros.add("calbilltype");
        removedPros.add("invscheme");
        removedPros.add("costadjusttype");
        removedPros.add("biztype");
        removedPros.add("materialnum");
        removedPros.add("materialcategory");
        return !removedPros.contains(split[0]);
    }
}
