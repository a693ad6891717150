/*
 * Drives the filter panel and drill-through of an inventory summary report. Each lookup (F7) on
 * the panel is narrowed by earlier choices: calculation orgs limit cost accounts and storage orgs,
 * cost accounts limit periods, valuation ranges and owners, and warehouses limit locations.
 * Property-change handlers clear or refill the fields that depend on the one that changed, and
 * they rewrite the comma-separated grouping strings "showkeycols" and "sumkeycols" into a
 * consistent form. verifyQuery checks the required inputs and builds a StockGatherSumReportParam
 * from the data model, storing it in the query's custom params before the platform runs the query.
 * Clicking a material hyperlink in the report list opens the detail report with a cloned filter
 * pinned to that row's dimensions.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.formplugin;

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
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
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
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.base.CalAuxptyFilterHelper;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * 存货汇总表（新）
 */
public class StockGatherReportBplatForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Read once when the plugin instance is created. buildStockGatherSumReportParam copies it into
     * every report parameter it builds.
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * 业务数据F7
     * 
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Routes each lookup to its own filter by property name; keys not matched here open
        // unfiltered. "mulmaterial" and "materialto" share one material filter, and "startperiod"
        // and "endperiod" share one period filter.
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            beforeF7Select4Calorg(e);
        } else if ("mulcostaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        } else if ("mulcalrange".equals(key)) {
            beforeF7Select4MulCalrange(e);
        } else if ("mulstorageorg".equals(key)) {
            beforeF7Select4Storageorg(e);
        } else if ("mulwarehouse".equals(key)) {
            beforeF7Select4Warehouse(e, this.getModel());
        } else if ("mullocation".equals(key)) {
            beforeF7Select4Location(e);
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            ReportUtil.beforeF7Select4Mulmaterial(this.getModel(), e);
        } else if ("mulowner".equals(key)) {
            beforeF7Select4Mulcalorgowner(e);
        } else if ("materialgroupstandard".equals(key)) {
            beforeMaterialgroupstandard(e);
        } else if ("mulmaterialgroup".equals(key)) {
            beforeF7SelectMaterialGroup(e);
        } else if ("startperiod".equals(key) || "endperiod".equals(key)) {
            beforeF7Select4Period(e);
        } else if ("multracknum".equals(key)) {
            ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
        } else if ("mulnosumbiztype".equals(key)) {
            beforeF7SelectMulnosumbiztype(e);
        } else if ("auxproperty".equals(key)) {
            // The auxiliary property lookups do not read the model; each only reshapes the list
            // parameter through CalAuxptyFilterHelper.
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            CalAuxptyFilterHelper.beforeAuxProperty(showParameter);
        } else if ("auxdetailbd".equals(key)) {
            // 添加辅助属性基础资料过滤事件
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // The detail variant also receives the view so the helper can read the current form
            // state.
            CalAuxptyFilterHelper.beforeAuxpropertydetail(showParameter, this.getView());
        }
    }

    /**
     * 不参与汇总业务类型F7过滤，按不参与汇总范围对应的单据+启用进行过滤
     * 
     * @param e
     */
    private void beforeF7SelectMulnosumbiztype(BeforeF7SelectEvent e) {
        // The non-summing range string decides which bill forms qualify; BplatReportUtil fills the
        // set in place, so the set must start empty.
        String mulnojoinsumrangeStr = (String) this.getModel().getValue("mulnojoinsumrange");
        Set<String> mulnosumbiztypeSet = new HashSet<>(16);
        BplatReportUtil.setMulNoSumBiztypeSet(mulnojoinsumrangeStr, mulnosumbiztypeSet);
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // Offers only enabled business types whose bill entity form is one of the forms mapped
        // from the selected range.
        QFilter qFilter = new QFilter("billentity.billform", "in", mulnosumbiztypeSet);
        qFilter.and("enable", "=", Boolean.TRUE);
        // Queries the matching ids first and filters the lookup by those ids, so the list never
        // needs the joined billentity condition itself.
        DynamicObjectCollection bizTypes = QueryServiceHelper.query("bd_biztype", "id", qFilter.toArray());
        List<Object> idList = new ArrayList<>(bizTypes.size());
        for (DynamicObject bizType : bizTypes) {
        	idList.add(bizType.get("id"));
        }
        QFilter idf = new QFilter("id", "in", idList);
        // Replaces the list parameter's QFilters with the single id filter instead of adding to
        // them.
        showParameter.getListFilterParameter().setQFilters(Arrays.asList(idf.toArray()));
    }

    /**
     * Period lookup filter. It finds the current period of every selected cost account and takes
     * the smallest period id. The cost account that owns that period builds the filter for its
     * following periods. For example, if account A is at period id 120 and account B at id 118,
     * B's account is used. The choice compares ids, not year and number. Because the map is keyed
     * by period id, two accounts with the same current period keep only the later one.
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcostaccount");

        Set<Long> periodIdSet = new HashSet<>();

        Map<Long, DynamicObject> periodCostAccountMap = new HashMap<Long, DynamicObject>(16);
        // A cost account is required before any period can be offered, so an empty selection
        // raises a business error instead of opening the list.
        if (costaccountList == null || costaccountList.size() == 0) {
            String errorMsg = ResManager.loadKDString("请先选择成本账簿", "StockGatherReportBplatForm_3", "fi-cal-report");
            throw new KDBizException(errorMsg);
        }

        for (DynamicObject costaccount : costaccountList) {

            // Each row of a multi-select field holds the chosen record under "fbasedataid";
            // accounts with no current period are skipped here.
            DynamicObject startPeriod = PeriodHelper
                    .getCurrentPeriod(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            if (startPeriod != null) {
                periodIdSet.add(startPeriod.getLong("id"));
                periodCostAccountMap.put(startPeriod.getLong("id"),
                        costaccount.getDynamicObject("fbasedataid"));
            }
        }
        // Raises an error only when none of the selected accounts has a current period.
        if (periodIdSet.size() == 0) {

            String errorMsg = ResManager.loadKDString("成本账簿未启用核算期间", "StockGatherRptFormPlugin_5",
                    "fi-cal-report");
            throw new KDBizException(errorMsg);
        }
        Long periodId = Collections.min(periodIdSet);

        QFilter q = PeriodHelper.getCostAccountNextPeriodQf(periodCostAccountMap.get(periodId));
        // The same "not enabled" message covers a null next-period filter, so the lookup never
        // opens without a period condition.
        if (q == null) {
            String errorMsg = ResManager.loadKDString("成本账簿未启用核算期间", "StockGatherRptFormPlugin_5",
                    "fi-cal-report");
            throw new KDBizException(errorMsg);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Material group lookup: only groups with status "C" that the bd master-data service allows
     * for the selected calculation orgs.
     */
    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
        QFilter qFilter = new QFilter("status", "=", "C");
        DynamicObject materialgroupstandard = (DynamicObject)this.getModel().getValue("materialgroupstandard");
        // A fixed default standard id is used when the form has no material group standard chosen.
        long matgroupstandardId = 730148448254487552L;
		if (materialgroupstandard != null) {
			matgroupstandardId = materialgroupstandard.getLong("id");
		}

        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        // With no calculation orgs selected, the service is called with an empty org list.
        List<Long> orgIds = new ArrayList<>(1);
        for (DynamicObject calOrg : calOrgList) {
            orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }

        // The service returns a ready QFilter; it is combined with the status filter by and, which
        // changes qFilter itself and returns it.
        QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                "getGroupByOrgs", new Object[] { "bd_material", orgIds, matgroupstandardId, Boolean.FALSE });
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(qFilter.and(serviceResponse));
    }

    /**
     * 物料分组标准F7过滤
     * 
     * @param e
     */
    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {

        // Material group standard lookup: offers the union of the group standards the bd service
        // returns for each selected calculation org.
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");

        // With no calculation org the method returns early and the lookup stays unfiltered.
        if (calOrgList == null || calOrgList.size() == 0) {
            return;
        }
        Set<Long> materialIdSet = new HashSet<>();
        for (DynamicObject calOrg : calOrgList) {
            // The set named materialIdSet collects the ids returned for each org, so duplicates
            // across orgs collapse.
            Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupStandard",
                    new Object[] { "bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), Boolean.TRUE });
            materialIdSet.addAll(ids);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("id", "in", materialIdSet));
    }

    /**
     * 核算主体owner
     * 
     * @param e
     */
    private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {

        // Owner lookup: offers the union of the owners configured for the accounting system of
        // each selected cost account.
        DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcostaccount");
        if (costaccountList == null || costaccountList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先填写成本账簿。", "ReportUtil_0", "fi-cal-common"));
        }
        Set<Long> ownerIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccountList) {
            Long[] ownerIsArray = AccountingSysHelper
                    .getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            // Accounts with no owners are skipped; the error below fires only when every selected
            // account has none.
            if (ownerIsArray == null || ownerIsArray.length <= 0) {
                continue;
            }
            for (Long id : ownerIsArray) {
                ownerIdSet.add(id);
            }
        }

        if (ownerIdSet.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common"));
        }
        QFilter q = new QFilter("id", "in", ownerIdSet);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    /**
     * 仓库过滤
     */
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, IDataModel model) {
        // Warehouse lookup. Allowed warehouses come from ReportF7Helper for each calculation org,
        // limited by the selected storage orgs, and are then narrowed by the selected warehouse
        // groups and all their sub-groups.
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection) model.getValue("mulstorageorg");
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");

        // Default of id = -1; it stays in place when no warehouse is found, so the list is
        // narrowed to that id instead of being left open.
        QFilter q = new QFilter("id", "=", -1l);

        Set<Object> warehouseIdSet = new HashSet<>();
        for (DynamicObject calOrg : calOrgList) {
            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs,
                    calOrg.getDynamicObject("fbasedataid"));
            warehouseIdSet.addAll(set);
        }
        if (warehouseIdSet.size() > 0) {
            q = new QFilter("id", "in", warehouseIdSet);
        }

        DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) model.getValue("mulwarehsgroup");
        // Without warehouse groups the warehouse id filter alone is applied.
        if (CommonUtils.isNull4List(mulwarehsgroup)) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            return;
        }
        // 选择的仓库组进行过滤
        Set<Long> warehsgroupIds = new HashSet<>(16);
        for (DynamicObject warehsgroup : mulwarehsgroup) {

            // Starts from an always-false condition, so the or below leaves just the long-number
            // prefix match. The query therefore returns the group itself and every group whose
            // long number starts with its own.
            QFilter warehsGroupF = QFilter.of("1!=1");
            DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
            // The selected group's own id is added directly, in case the prefix query does not
            // return it.
            warehsgroupIds.add(warehsgroupDyn.getLong("id"));
            warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber") + "%");
            DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup", "id",
                    new QFilter[] { warehsGroupF });
            for (DynamicObject warehsGroup : warehsGroupColl) {
                warehsgroupIds.add(warehsGroup.getLong("id"));
            }

        }
        if (!warehsgroupIds.isEmpty()) {
            // and changes q in place, so the group condition also combines with the -1 default
            // when no warehouse was found.
            q.and("group", "in", warehsgroupIds);
        }

        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 货位过滤
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        // Location lookup: ids of all locations under the selected warehouses, as returned by
        // SCMHelper. With no warehouse selected, the -1 id default applies.
        DynamicObjectCollection warehouses = (DynamicObjectCollection) this.getModel()
                .getValue("mulwarehouse");
        QFilter q = new QFilter("id", "=", -1l);
        if (warehouses != null && warehouses.size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("id", "in",
                    SCMHelper.getAllLocationIDs(set.toArray()));
        }

        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 库存组织过滤
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        // Storage org lookup: the union of the storage orgs mapped to each selected calculation
        // org; the -1 id default applies when no calculation org is chosen.
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");

        QFilter q = new QFilter("id", "=", -1l);

        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> storageOrgSet = new HashSet<>();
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
     * 计价范围过滤
     */
    private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
        // Valuation range lookup: ranges belonging to the selected cost accounts, or the -1 id
        // default when there are none.
        DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcostaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costaccounts != null && costaccounts.size() > 0) {
            Set<Long> costaccountIdSet = new HashSet<>();
            for (DynamicObject costaccount : costaccounts) {
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("costaccount", "in", costaccountIdSet);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 成本账簿过滤，核算组织对应成本账簿
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        // Cost account lookup: accounts whose "calorg" is one of the selected calculation orgs, or
        // the -1 id default when there are none.
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Calculation org lookup limited to the orgs the current user holds the given permission item
     * on for this report; a null list from PermissionHelper leaves the lookup unfiltered.
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        // 按用户有权限的组织过滤核算组织
        Long userId = UserServiceHelper.getCurrentUserId();
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stock_gather_newrpt", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }

    }

    /**
     * Hooks this plugin into every filter lookup, the auxiliary detail field and the report list's
     * hyperlinks. The key list here must match the branches in beforeF7Select for a lookup to be
     * filtered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7Listener(this, "mulcalorg", "mulcostaccount",
                "mulcalrange", "mulstorageorg", "mulwarehouse",
                "mullocation", "startperiod", "endperiod",
                "mulmaterial", "mulowner", "materialgroupstandard",
                "mulmaterialgroup", "materialto", "multracknum", "mulnosumbiztype",
                "auxproperty", "auxdetailbd");
        CalAuxptyFilterHelper.addAuxdetailbasebdRegister(this);
        // The report list control is expected under the key "reportlistap".
        ReportList report = (ReportList) this.getControl("reportlistap");

        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                // Any hyperlink field whose name contains "material" starts the drill-through;
                // other hyperlink fields do nothing here.
                if (key != null && key.contains("material")) {
                    hyperLinkMaterialNameClick(evt);
                }
            }

        });
    }

    /**
     * Adds the listener to each named control. Names with no control are skipped, and any control
     * found must be a BasedataEdit or the cast throws.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = (BasedataEdit) this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Reacts to filter field changes. Only the first change entry's new value and row index are
     * read; they feed the auxiliary property handlers, which work per entry row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        // Each parent field clears or recomputes its dependants: cost account resets ranges,
        // owners, currency and periods; calculation org resets storage orgs, owners and cost
        // accounts.
        if ("mulcostaccount".equals(key)) {
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("mulcalorg".equals(key)) {
            calOrgChanged();
        } else if ("mulstorageorg".equals(key)) {
            storageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            warehouseChanged();
        } else if ("startperiod".equals(key)) {
            startPeriodChanged();
        } else if ("endperiod".equals(key)) {
            endPeriodChanged();
        } else if ("ownertypehead".equals(key)) {
            ReportUtil.ownertypeChanged(this.getModel(), this.getView());
        } else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(this.getModel());
        } else if ("materialgroupstandard".equals(key)) {
            ReportUtil.materialGroupStdChanged(this.getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(this.getModel());
        } else if ("showkeycols".equals(key)) {
            changedShowKeyCols();
            setSumKeyCol();
        } else if ("sumkeycols".equals(key)) {
            changedSumKeyCols(e);
        } else if ("mulnojoinsumrange".equals(key)) {
						
			// The allowed business types depend on the range, so any earlier selection is dropped
			// whenever the range changes.
			this.getModel().setValue("mulnosumbiztype", null);
			String mulnojoinsumrangeStr = (String) this.getModel().getValue("mulnojoinsumrange");

			// Non-summing business types can be picked only while a non-summing range is selected.
			if (StringUtils.isEmpty(mulnojoinsumrangeStr)) {
				this.getView().setEnable(false, "mulnosumbiztype");
			} else {
				this.getView().setEnable(true, "mulnosumbiztype");
			}
			// Cast straight to boolean; a null value here would fail on unboxing.
			boolean mulbeginconoutnoindata = (boolean) this.getModel().getValue("mulbeginconoutnoindata");
			if (StringUtils.isNotEmpty(mulnojoinsumrangeStr) && mulbeginconoutnoindata) {
				if (mulnojoinsumrangeStr.contains("A") || mulnojoinsumrangeStr.contains("B")) {
					// 选择了A或B时，只按核算组织、成本账簿、存货分组
					String colsStr = "calorg,costaccount,material";
					this.getModel().setValue("showkeycols", colsStr);
				}
			}
        } else if ("auxproperty".equals(key)) {
            CalAuxptyFilterHelper.handleAuxpropertyChangeEvent(newValue, rowIndex, this.getView());
        } else if ("auxdetailbasebd".equals(key)) {
            CalAuxptyFilterHelper.handleAuxdetailBdChagneEvent(newValue, rowIndex, this.getView().getModel());
        }
    }

    /**
     * Normalizes the "showkeycols" string. Empty tokens are dropped and calorg, material and
     * costaccount are always appended if missing. A lone ownertype is removed, and partner columns
     * are added: owner gets ownertype, warehouse and location get storageorgunit, and location
     * gets warehouse. For example, ",warehouse,location," becomes
     * "warehouse,storageorgunit,location,calorg,material,costaccount,". The string is written back
     * only when something was added or removed. It then toggles "sumkeycols" and "level" for
     * group-only grouping and applies the non-summing range override.
     */
    private void changedShowKeyCols() {
        String colsStr = (String) this.getModel().getValue("showkeycols");
        String hasCostMatCal = null;
        // An empty selection falls back to the three base columns; setting hasCostMatCal forces
        // that default to be written back to the model.
        if (StringUtils.isEmpty(colsStr)) {
            colsStr = "calorg,costaccount,material";
            hasCostMatCal = "material";
        }
        boolean hasGroup = false;
        String ownerLessCol = null;
        String[] colsStrs = colsStr.split(",");
        Set<String> colsStrSet = new HashSet<>(16);
        StringBuilder sb = new StringBuilder();
        for (String col : colsStrs) {
            if (!StringUtils.isEmpty(col)) {
                if ("group".equals(col)) {
                    hasGroup = true;
                }

                colsStrSet.add(col);
                sb.append(col).append(",");
            }
        }
        // Each missing base column is appended with a trailing comma, and hasCostMatCal records
        // that the model must be updated.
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
        // An ownertype without owner cannot stand alone, so it is blanked to a space, which later
        // token comparisons never match.
        if (colsStrSet.contains("ownertype") && !colsStrSet.contains("owner")) {
            colsStr = colsStr.replace("ownertype", " ");
            ownerLessCol = "ownertype";
            colsStrSet.remove("ownertype");
        }
        String addOwnerType = this.checkCoupleItem(colsStr, "owner", "ownertype");
        if (addOwnerType != null) {
            colsStr = addOwnerType;
        }
        String storageorgunit = this.checkCoupleItem(colsStr, "warehouse", "storageorgunit");
        if (storageorgunit != null) {
            colsStr = storageorgunit;
        }
        String storageorgunitT = this.checkCoupleItem(colsStr, "location", "storageorgunit");
        // Adds storageorgunit for a location only while it is not yet in the string; the warehouse
        // step above may already have added it.
        if (storageorgunitT != null && !colsStr.contains("storageorgunit")) {
            colsStr = storageorgunitT;
        }
        String warehouse = this.checkCoupleItem(colsStr, "location", "warehouse");
        if (warehouse != null && !colsStr.contains("warehouse")) {
            colsStr = warehouse;
        }

        // Writes back only on change. When nothing changed, the user's original string stays in
        // the model, including its empty tokens.
        if (addOwnerType != null || storageorgunit != null || storageorgunitT != null || warehouse != null
                || hasCostMatCal != null || ownerLessCol != null) {
            this.getModel().setValue("showkeycols", colsStr);
        }

        if (hasGroup) {
            // A group column needs a material group standard, so the fixed default standard id is
            // set when none is chosen.
            DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
            long matgroupstandardId = 730148448254487552L;
    		if (null == materialgroupstandard) {
    			this.getModel().setValue("materialgroupstandard", matgroupstandardId);
    		}
        }

        // When grouping is by material group alone, end-level summing is turned off and cleared,
        // and "level" is shown instead.
        if (!hasGroup || BplatReportUtil.hasMaterialGroupOtherFlag(colsStrSet)) {
            this.getView().setEnable(true, "sumkeycols");
            this.getView().setVisible(false, "level");
        } else {
            this.getView().setEnable(false, "sumkeycols");
            this.getModel().setValue("sumkeycols", null);
            // 只按物料分组时不允许末端汇总，显示位次
            this.getView().setVisible(true, "level");
        }
		// Runs after all normalization, so with the A/B condition met this override wins over any
		// columns the user picked.
		String mulnojoinsumrangeStr = (String) this.getModel().getValue("mulnojoinsumrange");
		boolean mulbeginconoutnoindata = (boolean) this.getModel().getValue("mulbeginconoutnoindata");
		if (StringUtils.isNotEmpty(mulnojoinsumrangeStr) && mulbeginconoutnoindata) {
			if (mulnojoinsumrangeStr.contains("A") || mulnojoinsumrangeStr.contains("B")) {
				// 选择了A或B时，只按核算组织、成本账簿、存货分组
				colsStr = "calorg,costaccount,material";
				this.getModel().setValue("showkeycols", colsStr);
			}
		}
    }

    /**
     * Adds addVal right after hasVal when the string has hasVal as an exact token and lacks
     * addVal. It returns the rebuilt string with a trailing comma, or null when nothing is needed.
     * Example: ("owner,calorg,", "owner", "ownertype") gives "owner,ownertype,calorg,". Java's
     * split drops trailing empty tokens, so no doubled comma appears. If hasVal occurs more than
     * once, the last occurrence gets the partner.
     */
    private String checkCoupleItem(String str, String hasVal, String addVal) {
        String[] items = str.split(",");
        int hasValIdx = -1;
        int addValIdx = -1;
        for (int i = 0; i < items.length; i++) {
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

    /**
     * 核算组织变化
     */
    private void calOrgChanged() {
        this.getModel().setValue("mulstorageorg", null);
        this.getModel().setValue("mulowner", null);

        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        // With no calculation org the cost accounts are cleared and the method returns before
        // "ownertypehead" is touched.
        if (calOrgList == null || calOrgList.size() == 0) {
            this.getModel().setValue("mulcostaccount", null);
            return;
        }

        Set<Long> calOrgIds = new HashSet<>();
        for (DynamicObject calOrg : calOrgList) {
            calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }

        // All cost accounts mapped to the selected orgs are selected at once.
        Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
        if (costAccountIds == null || costAccountIds.size() <= 0) {
            this.getModel().setValue("mulcostaccount", null);
        } else {
            this.getModel().setValue("mulcostaccount", costAccountIds.toArray());
        }
        // The owner type heading is reset to the org type whenever calculation orgs are present.
        this.getModel().setValue("ownertypehead", "bos_org");
    }

    /**
     * 结束期间变化
     */
    private void endPeriodChanged() {
        // Keeps start no later than end by comparing year*100+number. For example, year 10 period
        // 4 gives 1004, and year 10 period 12 gives 1012. If a new end falls before the start, the
        // start is moved to the end period. The encoding holds only while period numbers stay
        // below 100.
        DynamicObject startPeriod = (DynamicObject) this.getModel()
                .getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if (startPeriod == null || endPeriod == null) {
            return;
        }
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100
                + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber) {
            this.getModel().setValue("startperiod", endPeriod.getPkValue());
        }
    }

    /**
     * 开始期间变化
     */
    private void startPeriodChanged() {
        // Mirror of endPeriodChanged: when a new start falls after the end, the end is moved to
        // the start period.
        DynamicObject startPeriod = (DynamicObject) this.getModel()
                .getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if (startPeriod == null || endPeriod == null) {
            return;
        }
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100
                + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber) {
            this.getModel().setValue("endperiod", startPeriod.getPkValue());
        }
    }

    /**
     * 仓库变化，清空货位
     */
    private void warehouseChanged() {
        // Locations depend on warehouses, so a warehouse change always clears them.
        this.getModel().setValue("mullocation", null);
    }

    /**
     * 库存组织变化，清空仓库
     */
    private void storageOrgChanged() {
        // Warehouses depend on storage orgs, so a storage org change always clears them.
        this.getModel().setValue("mulwarehouse", null);
    }

    /**
     * 成本账簿变化，清空计价范围和货主，重新设置本位币和期间
     */
    private void costAccountChanged() {
        // Recomputes everything that follows from the cost accounts. Valuation ranges and all
        // three owner fields are cleared first. The local currency comes from the calculation
        // policies. The period range runs from the smallest to the largest current-period id among
        // the accounts. For example, current ids 118 and 120 give start 118 and end 120.
        DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcostaccount");
        this.getModel().setValue("mulcalrange", null);
        this.getModel().setValue("mulowner", null);
        this.getModel().setValue("mulsupplierownerfrom", null);
        this.getModel().setValue("mulcustomerownerfrom", null);

        // No cost account means no currency and no periods.
        if (costaccounts == null || costaccounts.size() == 0) {
            this.getModel().setValue("localcurrency", null);
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        Set<Object> calpolicyIdSet = new HashSet<>();
        Set<Long> costaccountIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccounts) {
            calpolicyIdSet.add(costaccount.getDynamicObject("fbasedataid").getDynamicObject("calpolicy")
                    .getPkValue());
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }

        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                new QFilter[] { new QFilter("id", "in", calpolicyIdSet) });
        // The first row of the policy query supplies the currency; with several policies, the
        // query's row order decides which currency is used.
        this.getModel().setValue("localcurrency", coll.get(0).get("currency"));

        // Accounts with no current period are skipped; if none has one, both period fields are
        // cleared.
        Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
        Set<Long> periodIds = new HashSet<>();
        for (Long costAccountId : costaccountIdSet) {
            DynamicObject period = periods.get(costAccountId);
            if (period != null) {
                periodIds.add(period.getLong("id"));
            }

        }
        if (periodIds.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        // Start and end are picked by id, not by year and number.
        Long maxid = Collections.max(periodIds);

        Long minid = Collections.min(periodIds);

        this.getModel().setValue("startperiod",
                periodIds.size() == 0 ? null : minid);
        this.getModel().setValue("endperiod",
                periodIds.size() == 0 ? null : maxid);
    }

    /**
     * Runs before the query. It rejects the query on missing required fields, mixed period types
     * or an end period before the start period. When totals are asked for without an end-level sum
     * column, it fills one in. It then stores a StockGatherSumReportParam in the query's custom
     * params under the class name.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
        DynamicObjectCollection costaccountList = dataEntity
                .getDynamicObjectCollection("mulcostaccount");
        DynamicObject startPeriod = (DynamicObject) this.getModel()
                .getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");

        if (calOrgList == null || calOrgList.size() == 0 || costaccountList == null
                || costaccountList.size() == 0 || startPeriod == null || endPeriod == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请检查必录项", "StockGatherRptFormPlugin_0", "fi-cal-report"));
            return false;
        }

        String colsStr = (String) this.getModel().getValue("showkeycols");
        // An empty "showkeycols" rejects the query without a message.
        if (StringUtils.isEmpty(colsStr)) {
            return false;
        }

        Set<Long> costaccountIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccountList) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }
        Set<Object> calpolicyPeriodtype = new HashSet<>();
        DynamicObjectCollection costAccoutInfoS = QueryServiceHelper.query("cal_bd_costaccount",
                "calpolicy.periodtype,calpolicy.currency,calpolicy.currency.amtprecision",
                new QFilter[] { new QFilter("id", "in", costaccountIdSet) });
        // The default currency is the policy currency with the highest amount precision, staying 0
        // when the query returns no rows. For example, precisions 2 and 4 pick the currency stored
        // under 4. The map is keyed by precision, so two currencies with the same precision keep
        // the one read last.
        Long defaultCurrency = 0L;
        Map<Integer, Long> currencyAmtprecisionMap = new HashMap<>(16);
        Set<Integer> amtprecisionSet = new HashSet<>(16);

        for (DynamicObject calpolicy : costAccoutInfoS) {
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
            Long currencyId = calpolicy.getLong("calpolicy.currency");
            int amtprecision = calpolicy.getInt("calpolicy.currency.amtprecision");
            amtprecisionSet.add(amtprecision);
            currencyAmtprecisionMap.put(amtprecision, currencyId);
        }
        if (!amtprecisionSet.isEmpty()) {
            defaultCurrency = currencyAmtprecisionMap.get(Collections.max(amtprecisionSet));
        }
        // All selected cost accounts must share one period type; buildStockGatherSumReportParam
        // relies on this when it reads the type from the first row.
        if (calpolicyPeriodtype.size() > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("所选的期间类型不一致，不允许同时选择", "StockGatherRptFormPlugin_1", "fi-cal-report"));
            return false;
        }
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        // Same year*100+number encoding as the period change handlers.
        if (endPeriodNumber < startPeriodNumber) {
            getView().showTipNotification(
                    ResManager.loadKDString("结束期间必须大于等于开始期间", "StockGatherRptFormPlugin_1", "fi-cal-report"));
            return false;
        }

        boolean showtotalflag = dataEntity.getBoolean("calshowtotal");
        boolean onlyshowsumrow = dataEntity.getBoolean("onlyshowsumrow");
        boolean topsumrow = dataEntity.getBoolean("topsumrow");
        // Any total or sum-row option needs a sum column. If none is set and grouping is not by
        // material group alone, one is chosen from the show columns.
        if (showtotalflag || onlyshowsumrow || topsumrow) {
            boolean hasSumCols = false;
            String sumColsStr = (String) this.getModel().getValue("sumkeycols");
            if (!StringUtils.isEmpty(sumColsStr)) {
                String[] sumColsStrs = sumColsStr.split(",");
                for (String sumCol : sumColsStrs) {
                    if (!StringUtils.isEmpty(sumCol)) {
                        hasSumCols = true;
                        break;
                    }
                }
            }
            if (!hasSumCols && !this.hasMaterialGroupOtherFlag()) {
                String showColsStr = (String) this.getModel().getValue("showkeycols");
                List<String> sumColList = new ArrayList<>(16);
                if (!StringUtils.isEmpty(showColsStr)) {
                    String[] showColsStrs = showColsStr.split(",");
                    for (String showCol : showColsStrs) {
                        if (!StringUtils.isEmpty(showCol)) {
                            sumColList.add(showCol);
                        }
                    }
                }
                if (!sumColList.isEmpty()) {
                    FilterInfo filter = queryParam.getFilter();
                    // With exactly three show columns, material is used as the sum column.
                    if (sumColList.size() == 3) {
                        this.getModel().setValue("sumkeycols", ",material,");
                        filter.getFilterItem("sumkeycols").setValue(",material,");
                    } else {
                        // Otherwise the first show column other than material, calorg, costaccount
                        // and ownertype becomes the sum column. If there is no such column, none
                        // is set.
                        for (String sumCol : sumColList) {
                            if ("material".equals(sumCol) || "calorg".equals(sumCol)
                                    || "costaccount".equals(sumCol)
                                    || "ownertype".equals(sumCol)) {
                                continue;
                            }
                            // Written to both the model and the current filter item so this query
                            // already sees the chosen column.
                            this.getModel().setValue("sumkeycols", "," + sumCol + ",");
                            filter.getFilterItem("sumkeycols").setValue("," + sumCol + ",");
                            break;
                        }
                    }

                }
            }
        }
        // The parameter is built before the balance filters and default currency are set on it;
        // both come from values computed in this method.
        StockGatherSumReportParam stockGatherSumReportParam = buildStockGatherSumReportParam(dataEntity, costAccoutInfoS, queryParam);
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        List<QFilter> balanceHeadFilters = BplatReportUtil.getBalanceHeadFilters(headFilters);
        stockGatherSumReportParam.setBalanceHeadFilters(balanceHeadFilters);
        stockGatherSumReportParam.setDefaultCurrency(defaultCurrency);
        // The report query side looks the parameter up under the class's full name.
        this.getQueryParam().getCustomParam().put(StockGatherSumReportParam.class.getName(), stockGatherSumReportParam);
        return super.verifyQuery(queryParam);
    }

    /**
     * Copies the filter panel into a StockGatherSumReportParam and derives the values the query
     * needs. It adds each cost account's start period and the date bounds of the selected periods.
     * It also lists every non-adjusting period in range as year*100+number, maps each show column
     * to its property, and collects the selected id sets. It expects the required fields checked
     * in verifyQuery to be filled.
     */
    private StockGatherSumReportParam buildStockGatherSumReportParam(DynamicObject dataEntity,
            DynamicObjectCollection costAccoutInfoS, ReportQueryParam queryParam) {
        StockGatherSumReportParam stockGatherSumReportParam = new StockGatherSumReportParam();

        Set<Long> costaccountIdSet = new HashSet<>();
        DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
        for (DynamicObject costaccount : costaccounts) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }

        Map<Long, DynamicObject> costAccountStartPeriodMap = PeriodHelper.getStartPeriods(costaccountIdSet);
        stockGatherSumReportParam.setCostAccountStartPeriodMap(costAccountStartPeriodMap);
        stockGatherSumReportParam.setCostaccountIdSet(costaccountIdSet);

        DynamicObject startperiod = dataEntity.getDynamicObject("startperiod");
        stockGatherSumReportParam.setStartPeriod(startperiod);

        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        stockGatherSumReportParam.setEndPeriod(endperiod);

        // The query window runs from the start period's begin date to the end period's end date;
        // the end period's begin date is passed separately.
        Date filter_endDate = endperiod.getDate("enddate");
        stockGatherSumReportParam.setFilter_endDate(filter_endDate);

        Date filter_startDate = startperiod.getDate("begindate");
        stockGatherSumReportParam.setFilter_startDate(filter_startDate);

        // 期末期间开始时间
        Date filter_endStartDate = endperiod.getDate("begindate");
        stockGatherSumReportParam.setFilter_endStartDate(filter_endStartDate);

        // 是否集团模式
        boolean isNewGoupModel = AcctGroupModelHelper.isNewGroupModel();
        stockGatherSumReportParam.setNewGoupModel(isNewGoupModel);

        // verifyQuery has already rejected mixed period types, so the first policy row's period
        // type holds for all accounts.
        QFilter q = new QFilter("periodtype", "=", costAccoutInfoS.get(0).get("calpolicy.periodtype"));
        q.and(new QFilter("isadjustperiod", "=", false));
        // The range is bounded by period id, then sorted by year and number.
        q.and("id", ">=", startperiod.getLong("id"));
        q.and("id", "<=", endperiod.getLong("id"));

        List<Integer> periodNumberList = new ArrayList<>(16);

        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber",
                new QFilter[] { q }, "periodyear asc,periodnumber asc");
        for (DynamicObject info : coll) {
            // For example, year 10 period 3 is stored as 1003.
            int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
            periodNumberList.add(periodNumber);
        }

        stockGatherSumReportParam.setPeriodNumberList(periodNumberList);
        boolean isGroupByPeriod = dataEntity.getBoolean("groupbyperiod");

        stockGatherSumReportParam.setGroupByPeriod(isGroupByPeriod);

        boolean noShowZeroInOut = dataEntity.getBoolean("noshowzeroinout");
        stockGatherSumReportParam.setNoShowZeroInOut(noShowZeroInOut);

        boolean showAllZero = dataEntity.getBoolean("showallzero");
        stockGatherSumReportParam.setShowAllZero(showAllZero);

        boolean onlyshowsumrow = dataEntity.getBoolean("onlyshowsumrow");
        stockGatherSumReportParam.setOnlyShowSumRow(onlyshowsumrow);

        boolean topsumrow = dataEntity.getBoolean("topsumrow");
        stockGatherSumReportParam.setTopSumRow(topsumrow);

        // Assumes "localcurrency" is set, which costAccountChanged does whenever accounts and a
        // policy are found.
        Long currencyId = dataEntity.getDynamicObject("localcurrency").getLong("id");
        stockGatherSumReportParam.setCurrencyId(currencyId);

        DynamicObjectCollection filter_ownerFrom = null;
        // The owner type picks which of the three owner fields supplies the owner filter; an empty
        // or other type leaves it null.
        String filter_ownertype = dataEntity.getString("ownertypehead");
        stockGatherSumReportParam.setOwnertype(filter_ownertype);
        // 货主类型
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if ("bos_org".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulowner");
            } else if ("bd_supplier".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulsupplierownerfrom");
            } else if ("bd_customer".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }
        stockGatherSumReportParam.setOwnerFrom(filter_ownerFrom);

        DynamicObjectCollection filter_mulcalrange = dataEntity.getDynamicObjectCollection("mulcalrange");
        stockGatherSumReportParam.setMulcalrange(filter_mulcalrange);

        DynamicObjectCollection filter_storageOrg = dataEntity.getDynamicObjectCollection("mulstorageorg");
        stockGatherSumReportParam.setStorageOrg(filter_storageOrg);

        DynamicObjectCollection filter_warehouse = dataEntity.getDynamicObjectCollection("mulwarehouse");
        stockGatherSumReportParam.setWarehouse(filter_warehouse);

        DynamicObjectCollection filter_location = dataEntity.getDynamicObjectCollection("mullocation");
        stockGatherSumReportParam.setLocation(filter_location);

        DynamicObjectCollection filter_materialFrom = dataEntity.getDynamicObjectCollection("mulmaterial");
        stockGatherSumReportParam.setMaterialFrom(filter_materialFrom);

        DynamicObject filter_materialTo = dataEntity.getDynamicObject("materialto");
        stockGatherSumReportParam.setMaterialTo(filter_materialTo);

        String qtyShowCondition = dataEntity.getString("qtyshowcondition");
        stockGatherSumReportParam.setQtyShowCondition(qtyShowCondition);

        String amountShowCondition = dataEntity.getString("amountshowcondition");
        stockGatherSumReportParam.setAmountShowCondition(amountShowCondition);

        String filter_mulaccounttype = dataEntity.getString("mulaccounttype");
        stockGatherSumReportParam.setMulaccounttype(filter_mulaccounttype);

        DynamicObject materialgroupstandard = dataEntity.getDynamicObject("materialgroupstandard");
        stockGatherSumReportParam.setMaterialgroupstandard(materialgroupstandard);

        DynamicObjectCollection mulmaterialgroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
        stockGatherSumReportParam.setMulmaterialgroup(mulmaterialgroup);

        DynamicObjectCollection mulwarehsgroup = dataEntity.getDynamicObjectCollection("mulwarehsgroup");
        stockGatherSumReportParam.setMulwarehsgroup(mulwarehsgroup);

        DynamicObjectCollection mulmatcategory = dataEntity.getDynamicObjectCollection("mulmatcategory");
        stockGatherSumReportParam.setMatcategory(mulmatcategory);

        boolean onlyqueryemptygroup = dataEntity.getBoolean("onlyqueryemptygroup");
        stockGatherSumReportParam.setOnlyqueryemptygroup(onlyqueryemptygroup);

        /**
         * 是否不显示物料分组
         */
        boolean notShowMaterialGroup = materialgroupstandard == null
                && (mulmaterialgroup == null || mulmaterialgroup.size() < 1);
        stockGatherSumReportParam.setNotShowMaterialGroup(notShowMaterialGroup);

        // 位次
        int hierarchylevel = dataEntity.getInt("level");
        stockGatherSumReportParam.setHierarchylevel(hierarchylevel);

        // Each non-empty show column is mapped to its property on the report column entity, as
        // returned by findProperty.
        String colsStr = (String) this.getModel().getValue("showkeycols");
        String[] showKeyCols = colsStr.split(",");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_std_col_repo");
        Map<String, IDataEntityProperty> dataEntityPropertyMap = new HashMap<>();
        for (String showKeyCol : showKeyCols) {
            if (StringUtils.isEmpty(showKeyCol)) {
                continue;
            }
            IDataEntityProperty property = entityType.findProperty(showKeyCol);
            dataEntityPropertyMap.put(showKeyCol, property);
        }

        stockGatherSumReportParam.setColsStr(colsStr);
        stockGatherSumReportParam.setDataEntityPropertyMap(dataEntityPropertyMap);
        stockGatherSumReportParam.setNewBalanceFlag(isNewBalance);

        // 核算组织
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            stockGatherSumReportParam.setCalorgIdSet(calOrgIds);
        }
        boolean showtotalflag = dataEntity.getBoolean("calshowtotal");
        stockGatherSumReportParam.setShowtotalflag(showtotalflag);

        // These three collections are read from the query's filter info, not from the data model.
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection categorys = filterInfo
                .getDynamicObjectCollection("mulmatcategory");
        DynamicObjectCollection costaccountCol = filterInfo
                .getDynamicObjectCollection("mulcostaccount");
        DynamicObjectCollection owner = filterInfo
                .getDynamicObjectCollection("mulowner");
        stockGatherSumReportParam.initMaterialCategoryHelper(categorys, colsStr, costaccountCol,
                filter_ownertype, owner);
        String mulnojoinsumrange = (String) this.getModel().getValue("mulnojoinsumrange");
        stockGatherSumReportParam.setMulnojoinsumrange(mulnojoinsumrange);
        
        // Each selected non-summing business type contributes the id of its "fbasedataid" record.
        Set<Long> mulnosumbiztypeIdSet = new HashSet<>();
        DynamicObjectCollection mulnosumbiztypes = dataEntity.getDynamicObjectCollection("mulnosumbiztype");
        for (DynamicObject mulnosumbiztype : mulnosumbiztypes) {
        	mulnosumbiztypeIdSet.add(mulnosumbiztype.getDynamicObject("fbasedataid").getLong("id"));
        }
        stockGatherSumReportParam.setMulnosumbiztypeIdSet(mulnosumbiztypeIdSet);
    
        Set<String> mulbizbillstrSet = new HashSet<>();
        // Uses the same range-to-bill-form mapping as the business type lookup, so the query and
        // the lookup agree.
        BplatReportUtil.setMulNoSumBiztypeSet(mulnojoinsumrange, mulbizbillstrSet);
        stockGatherSumReportParam.setMulbizbillstrSet(mulbizbillstrSet);
        boolean mulbeginconoutnoindata = dataEntity.getBoolean("mulbeginconoutnoindata");
        stockGatherSumReportParam.setMulbeginconoutnoindata(mulbeginconoutnoindata);

        List<Object> auxptyIds = CalAuxptyFilterHelper.getAuxptyIds(getView().getModel());
        stockGatherSumReportParam.setAuxptyIds(auxptyIds);

        return stockGatherSumReportParam;
    }

    /**
     * 根据传入的成本账簿ID，获取年度、按月所对应的核算期间
     * 
     * @param costAccountID:表示成本账簿ID
     * @param selectField:标识需要那些字段信息属性(id,number,name等)
     * @param year:会计年度
     * @param month:会计月度
     * @return 返回核算期间 DynamicObject
     */
    public DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
        // Looks up the period type of the cost account's calculation policy, then loads the period
        // with the given year, number and that type. A null field list defaults to id, name,
        // number and both dates.
        QFilter filter = new QFilter("id", "=", costAccountID);
        String fields = "calpolicy,calpolicy.periodtype";
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields,
                new QFilter[] { filter });
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        QFilter f = new QFilter("periodyear", "=", year);
        QFilter g = new QFilter("periodnumber", "=", month);
        QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
        return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[] { f, g, t });
    }

    /**
     * Fills defaults for a new filter panel. It selects the calculation org derived from the
     * user's current org and that org's cost account. costAccountChanged is called directly to set
     * the currency and periods. It then hides the per-user filter columns and normalizes
     * "showkeycols" before the sum combo items are built from it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 默认核算组织及成本账簿
        Long userId = UserServiceHelper.getCurrentUserId();
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stock_gather_newrpt");
        // A null or zero org id means no default, and the cost account and periods stay empty.
        if (calOrgId != null && calOrgId != 0) {
            Long[] ids = { calOrgId };
            this.getModel().setValue("mulcalorg", ids);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                this.getModel().setValue("mulcostaccount", new Long[] { costAccount.getLong("id") });
                this.costAccountChanged();
            }
        }
        ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "mulcalorg");

        // 过滤用户所有查询条件，共同显示查询条件除外
        this.resetFilterGrid();
        // Order matters: setSumKeyCol builds its items from the string changedShowKeyCols has just
        // normalized.
        this.changedShowKeyCols();
        this.setSumKeyCol();
        CalAuxptyFilterHelper.setAuxEntryEnable(this.getView().getModel(), this.getView());
    }

    /**
     * Re-applies the show-column rules and the non-summing controls after data binding, so a bound
     * saved value gets the same normalization as a typed one.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        changedShowKeyCols();
        String mulnojoinsumrangeStr = (String) this.getModel().getValue("mulnojoinsumrange");
		if (StringUtils.isEmpty(mulnojoinsumrangeStr)) {
			this.getView().setEnable(false, "mulnosumbiztype");
		} else {
			this.getView().setEnable(true, "mulnosumbiztype");
		}
		boolean mulbeginconoutnoindata = (boolean) this.getModel().getValue("mulbeginconoutnoindata");
		if (StringUtils.isNotEmpty(mulnojoinsumrangeStr) && mulbeginconoutnoindata) {
			if (mulnojoinsumrangeStr.contains("A") || mulnojoinsumrangeStr.contains("B")) {
				// 选择了A或B时，只按核算组织、成本账簿、存货分组
				String colsStr = "calorg,costaccount,material";
				this.getModel().setValue("showkeycols", colsStr);
			}
		}
    }

    /**
     * 设置末端汇总
     */
    private void setSumKeyCol() {
        // Builds the "sumkeycols" combo items from the show columns. calorg, costaccount,
        // ownertype and names that are not properties of the report column entity are skipped. For
        // example, "calorg,costaccount,material,warehouse," yields items for material and
        // warehouse.
        String colsStr = (String) this.getModel().getValue("showkeycols");
        List<ComboItem> propertyItems = new ArrayList<>(16);
        if (!StringUtils.isEmpty(colsStr)) {
            String[] colsStrs = colsStr.split(",");
            DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cal_stock_std_col_repo").getProperties();
            for (String col : colsStrs) {
                if (col.isEmpty() || !properties.containsKey(col) || "costaccount".equals(col)
                        || "calorg".equals(col) || "ownertype".equals(col)) {
                    continue;
                }
                ComboItem item = null;
                if ("material".equals(col)) {
                    // Material gets a fixed localized label; the other columns use the property's
                    // display name.
                    item = new ComboItem(new LocaleString(
                            ResManager.loadKDString("存货", "StockGatherReportBplatForm_1", "fi-cal-report")), col);
                } else {
                    item = new ComboItem(properties.get(col).getDisplayName(), col);
                }
                propertyItems.add(item);
            }
        }

        // With no eligible columns the combo keeps its previous items.
        if (propertyItems.size() > 0) {
            ComboEdit sumkeycols = (ComboEdit) this.getControl("sumkeycols");
            sumkeycols.setComboItems(propertyItems);
        }
    }

    /**
     * 过滤用户所有查询条件，共同显示查询条件除外
     */
    private void resetFilterGrid() {
        // Keeps only the common filter grid columns that pass both name checks below.
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;

        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if (this.filterGrid(fieldName) && filterGridForDetail(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * Rejects these exact field names; the check is on the full dotted name.
     */
    private boolean filterGridForDetail(String fieldName) {
        Set<String> set = new HashSet<>();
        set.add("material.isuseauxpty");
        set.add("material.enablelot");
		set.add("material.group.fullname");
		set.add("material.group.longnumber");
		set.add("material.group.name");
		set.add("material.group.number");
		set.add("material.modelnum");
        set.add("materialcategory.number");
        set.add("materialcategory.longnumber");
        set.add("materialcategory.name");
        return !set.contains(fieldName);
    }

    /*
     * 过滤用户所有查询条件，共同显示查询条件除外
     */
    private boolean filterGrid(String fieldName) {
        String[] split = fieldName.split("\\.");

        Set<String> removedPros = new HashSet<>(16);
        removedPros.add("costaccount");
        removedPros.add("calorg");
        removedPros.add("owner");
        removedPros.add("ownertype");
        removedPros.add("storageorgunit");
        removedPros.add("warehouse");
        removedPros.add("location");
        removedPros.add("year");
        removedPros.add("month");
        removedPros.add("period");
        removedPros.add("endperiod");
        removedPros.add("baseunit");
        removedPros.add("currency");
        removedPros.add("qtyprecision");
        removedPros.add("calrange");
        removedPros.add("accounttype");
        removedPros.add("periodnumber");

        removedPros.add("materialnumber");
        removedPros.add("materialmodel");

        removedPros.add("group");
        removedPros.add("assist");
        removedPros.add("warehsgroup");
        removedPros.add("materialcategory");
        removedPros.add("tracknumber.description");

        return !removedPros.contains(split[0]);
    }

    /**
     * 存货明细链接点击
     */
    private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
        // 穿透明细行加上分组条件
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = this.getView().getQueryParam().getFilter().clone();
        DynamicObject row = evt.getRowData();

        String colsStr = (String) this.getModel().getValue("showkeycols");
        String[] showKeyCols = colsStr.split(",");
        Set<String> showKeyColsSet = new HashSet<>(16);
        for (String showKeyCol : showKeyCols) {
            if (StringUtils.isEmpty(showKeyCol)) {
                continue;
            }
            showKeyColsSet.add(showKeyCol);
        }
        // 货主
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "owner")) {
            String ownerType = row.getString("ownertype");
            DynamicObject info = row.getDynamicObject("owner");
            // The row's owner type decides which owner field receives the owner.
            if ("bos_org".equals(ownerType)) {
                filter.getFilterItem("mulowner").setValue(info);
            } else if ("bd_supplier".equals(ownerType)) {
                filter.getFilterItem("mulsupplierownerfrom").setValue(info);
            } else if ("bd_customer".equals(ownerType)) {
                filter.getFilterItem("mulcustomerownerfrom").setValue(info);
            }
            filter.getFilterItem("ownertypehead").setValue(ownerType);
        }
        // 库存组织
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "storageorgunit")) {
            filter.getFilterItem("mulstorageorg").setValue(row.getDynamicObject("storageorgunit"));
        }
        // 仓库组
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehsgroup")) {
            DynamicObject warehsgroup = row.getDynamicObject("warehsgroup");
            // A row without a warehouse group is drilled into by asking for records with no group,
            // not by a group filter.
            if (warehsgroup == null) {
                filter.addFilterItem("onlyqueryemptygroup", true);
            } else {
                filter.getFilterItem("mulwarehsgroup").setValue(warehsgroup);
            }
        }

        // 仓库
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehouse")) {
            filter.getFilterItem("mulwarehouse").setValue(row.getDynamicObject("warehouse"));
        }
        // 货位
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "location")
            && row.getString("location") != null &&
            StringUtils.isNotEmpty(row.getString("location").trim())) {

            filter.getFilterItem("mullocation").setValue(row.getDynamicObject("location"));
        }
        // 物料分类
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "materialcategory")) {
            filter.getFilterItem("mulmatcategory").setValue(row.getDynamicObject("materialcategory"));
        }

        // A bare material object carrying only the row's id serves as both the material "from"
        // value and the "to" value.
        DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
        info.set("id", row.getDynamicObject("material").get("id"));

        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.add(info);
        filter.getFilterItem("mulmaterial").setValue(coll);
        filter.getFilterItem("materialto").setValue(info);

        // 单据类别
        filter.addFilterItem("ordertype", "A");
        // Display-only conditions are cleared so the detail rows are not hidden by the summary's
        // zero and sum-row rules.
        filter.getFilterItem("qtyshowcondition").setValue(null);
        filter.getFilterItem("amountshowcondition").setValue(null);
        filter.getFilterItem("noshowzeroinout").setValue(false);
        filter.getFilterItem("onlyshowsumrow").setValue(false);
        filter.getFilterItem("topsumrow").setValue(false);
        // The period grouping flag is read before its item is removed below.
        boolean groupByPeriod = filter.getFilterItem("groupbyperiod").getBoolean();
        filter.getFilterItems().remove(filter.getFilterItem("mulgrouptype"));
        filter.getFilterItems().remove(filter.getFilterItem("groupbyperiod"));
        filter.getFilterItems().remove(filter.getFilterItem("sumkeycols"));
        filter.getFilterItems().remove(filter.getFilterItem("showkeycols"));
        filter.getFilterItems().remove(filter.getFilterItem("calshowtotal"));
        filter.getFilterItems().remove(filter.getFilterItem("showqtycols"));
        filter.getFilterItems().remove(filter.getFilterItem("showtotalqty"));

        // Cost account and calculation org are narrowed to the row's single values through bare
        // objects with only the id set.
        DynamicObject costaccount = new DynamicObject(MetadataServiceHelper.getDataEntityType("cal_bd_costaccount"));
        costaccount.set("id", row.getDynamicObject("costaccount").get("id"));
        DynamicObjectCollection costaccountcoll = new DynamicObjectCollection();
        costaccountcoll.add(costaccount);
        filter.getFilterItem("mulcostaccount").setValue(costaccountcoll);

        DynamicObject calOrg = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
        calOrg.set("id", row.getDynamicObject("calorg").get("id"));
        DynamicObjectCollection calOrgcoll = new DynamicObjectCollection();
        calOrgcoll.add(calOrg);
        filter.getFilterItem("mulcalorg").setValue(calOrgcoll);

        Long costAccountId = row.getDynamicObject("costaccount").getLong("id");

        if (groupByPeriod) {
            // When grouped by period, the row's "periodnumber" holds "start-end" in
            // year*100+number form. For example, "1003-1005" gives year 10 period 3 as start and
            // year 10 period 5 as end.
            String periodnumber = row.getString("periodnumber");
            int startYearNumber = Integer.parseInt(periodnumber.split("-")[0]);
            int endYearNumber = Integer.parseInt(periodnumber.split("-")[1]);

            DynamicObject startPeriod = getPeriodByYearMonth(costAccountId, null, startYearNumber / 100,
            startYearNumber % 100);
            DynamicObject endPeriod = getPeriodByYearMonth(costAccountId, null, endYearNumber / 100,
                    endYearNumber % 100);

                filter.getFilterItem("startperiod").setValue(startPeriod);
                filter.getFilterItem("endperiod").setValue(endPeriod);
            } else {
                // Without period grouping, the row holds one year*100+number value, used for both
                // start and end.
                int periodnumber = Integer.parseInt(row.getString("periodnumber"));

                DynamicObject period = getPeriodByYearMonth(costAccountId, null, periodnumber / 100,
                        periodnumber % 100);
                filter.getFilterItem("startperiod").setValue(period);
                filter.getFilterItem("endperiod").setValue(period);
            }
			// The non-summing range is taken from the model and set on the cloned filter.
			String mulnojoinsumrange = (String) this.getModel().getValue("mulnojoinsumrange");
			filter.getFilterItem("mulnojoinsumrange").setValue(mulnojoinsumrange);
			
			boolean mulbeginconoutnoindata=filter.getBoolean("mulbeginconoutnoindata");
			filter.getFilterItem("mulbeginconoutnoindata").setValue(mulbeginconoutnoindata);
			
			DynamicObjectCollection mulnosumbiztypes = filter.getDynamicObjectCollection("mulnosumbiztype");//不参与汇总单据类型
			filter.getFilterItem("mulnosumbiztype").setValue(mulnosumbiztypes);

            queryParam.setFilter(filter);
            ReportShowParameter showParameter = new ReportShowParameter();
            FilterGrid grid = ((FilterGrid)this.getControl("commonfs"));
            // Extra rows are added to the filter condition taken from the common filter grid's
            // state.
            FilterCondition condition = grid.getFilterGridState().getFilterCondition();
            MainEntityType type = MetadataServiceHelper.getDataEntityType(grid.getEntityNumber());
            // 加入明细选择 分组的条件
            List<String> groupKeys = new ArrayList<>(showKeyColsSet);
            String chosenGroup =(String)this.getModel().getValue("showkeycols");
    		List<String> needSendToDetail = Arrays.stream(chosenGroup.split(",")).filter(a->!kd.bos.dataentity.utils.StringUtils.isEmpty(a)).collect(Collectors.toList());//选择的分组字段
			Set<String> pageQueryFields = new HashSet<>();
			// Fields already on the filter panel are skipped. Their keys lose a leading "mul", so
			// "mulwarehouse" covers the "warehouse" column.
			Container container = ((Container)getView().getControl("fsap"));
	        List<Control> items = container.getItems();
	        items.forEach(item->{
	        	String key = item.getKey();
	        	if(!StringUtils.isEmpty(key) && key.startsWith("mul")){
	        		pageQueryFields.add(key.substring(3));
	        		
	        	}else if(!StringUtils.isEmpty(key)){
	        		pageQueryFields.add(key);
	        	}
	        });
	        needSendToDetail.removeAll(pageQueryFields);//过滤主页面过滤条件
	        // These columns are already pinned above or are not passed to the detail, so they are
	        // dropped.
	        needSendToDetail.remove("ownertype");
	        needSendToDetail.remove("group");
	        needSendToDetail.remove("materialcategory");
	        needSendToDetail.remove("storageorgunit");

            for(String needSend :needSendToDetail) {
            	if (groupKeys.contains(needSend)) {
                    Object obj = row.get(needSend);

                    SimpleFilterRow filterRow = new SimpleFilterRow();
                    filterRow.setLogic("0");
                    IDataEntityProperty pro = type.findProperty(needSend);
                    // Flex properties are skipped. A basedata column is compared by its ".number"
                    // field, and the value is read again under that name.
                    if(pro instanceof FlexProp) {
                    	continue;
                    }
                    final boolean isBaseData = pro instanceof BasedataProp;
                    needSend = isBaseData ? needSend + ".number" : needSend;
                    // A null row value becomes an is-null row; its compare type depends on the
                    // property kind, chosen by getIsNull.
                    if (obj == null) {
                    	filterRow.setFieldName(needSend);
                    	filterRow.setCompareType(getIsNull(pro));
                    } else {

                    	filterRow.setFieldName(needSend);
                    	filterRow.setCompareType(getEqual(pro));

                    	List<FilterValue> vals = new ArrayList<>(1);
                    	FilterValue fVal = new FilterValue();
                    	Object val = row.get(needSend);
                    	// Dates are sent as text in the property's date format.
                    	if(pro instanceof DateTimeProp && val instanceof Date) {
                    		val = ((DateTimeProp)pro).getDateFormat().format((Date)val);//时间不能是时间戳  否则报错
                    	}
                    	fVal.setValue(val);
                    	vals.add(fVal);
						filterRow.setValue(vals);
                    }
                    condition.getFilterRow().add(filterRow);
                }
            }
            // 自定义参数
            StockDetailRptParam stockDetailRptParam = new StockDetailRptParam();
			stockDetailRptParam.setCondition(condition);
			// When grouped by auxiliary property, the row's own property id is passed; otherwise
			// the panel's auxiliary conditions are passed.
			if (BplatReportUtil.hasGroupByName(showKeyColsSet, "assist")) {
				// 辅助属性按分组显示，穿透时获取分类中选中行的辅助属性并传递给动态表单插件使用
				DynamicObject auxpty = row.getDynamicObject("assist");
				if (auxpty != null) {
					stockDetailRptParam.setAuxptyId(auxpty.getLong("id"));
				}
				stockDetailRptParam.setAuxptyInfos(null);
			} else {
				// 辅助属性不按分组显示，穿透时获取辅助查询条件中的辅助属性并传递给动态表单插件
				stockDetailRptParam.setAuxptyId(null);
				stockDetailRptParam.setAuxptyInfos(CalAuxptyFilterHelper.getAuxptyInfos(this.getModel()));
			}
			
			// The detail parameter travels as JSON under its class name, next to the filter in the
			// query parameter.
			showParameter.setCustomParam(StockDetailRptParam.class.getName(),
					SerializationUtils.toJsonString(stockDetailRptParam));
			
            showParameter.setFormId("cal_stockdetailrpt_newrpt");
            showParameter.setQueryParam(queryParam);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);

    }

    /**
     * Normalizes the "sumkeycols" string with the same pairing rules as changedShowKeyCols, but
     * adds no base columns and also pairs assist with material. For example, ",assist," becomes
     * "assist,material,". An empty value returns at once, and the model is rewritten only when
     * something changed.
     */
    private void changedSumKeyCols(PropertyChangedArgs e) {
        String colsStr = (String) this.getModel().getValue("sumkeycols");
        if (StringUtils.isEmpty(colsStr)) {
            return;
        }
        String ownerLessCol = null;
        String[] colsStrs = colsStr.split(",");
        Set<String> colsStrSet = new HashSet<>(16);
        StringBuilder sb = new StringBuilder();
        for (String col : colsStrs) {
            if (!StringUtils.isEmpty(col)) {
                colsStrSet.add(col);
                sb.append(col).append(",");
            }
        }
        colsStr = sb.toString();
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

        if (addOwnerType != null || storageorgunit != null || storageorgunitT != null || warehouse != null
                || ownerLessCol != null || material != null) {
            this.getModel().setValue("sumkeycols", colsStr);
        }
    }

    /**
     * True only when the show columns include group and BplatReportUtil.hasMaterialGroupOtherFlag
     * reports false for them. This is the same group-only case in which changedShowKeyCols
     * disables sum columns, and verifyQuery then picks no sum column. An empty string is treated
     * as the three base columns, which gives false.
     */
    private boolean hasMaterialGroupOtherFlag() {
        String colsStr = (String) this.getModel().getValue("showkeycols");
        if (StringUtils.isEmpty(colsStr)) {
            colsStr = "calorg,costaccount,material";
        }
        boolean hasGroup = false;
        
        String[] colsStrs = colsStr.split(",");
        Set<String> colsStrSet = new HashSet<>(16);
        for (String col : colsStrs) {
            if (!StringUtils.isEmpty(col)) {
                if ("group".equals(col)) {
                    hasGroup = true;
                }

                colsStrSet.add(col);
            }
        }
        if (hasGroup && !BplatReportUtil.hasMaterialGroupOtherFlag(colsStrSet)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        this.setSumKeyCol();
    }

    /**
     * Picks the is-null compare id by property kind: item class, item class type, or the generic
     * one for all other properties.
     */
    private String getIsNull(IDataEntityProperty pro) {
        if(pro instanceof ItemClassProp) {
            return CompareTypeEnum.ITEMCLASSISNULL.getId();     
        }
        else if(pro instanceof ItemClassTypeProp) {
            return CompareTypeEnum.COMBOBOXISNULL.getId();
        }
        else {          
            return CompareTypeEnum.ISNULL.getId();
        }
        
    }

    /**
     * Picks the equals compare id by property kind; item class type uses the checkbox-equal id.
     */
    private String getEqual(IDataEntityProperty pro) {
        if(pro instanceof ItemClassProp) {
            return CompareTypeEnum.ITEMCLASSEQUALS.getId();     
        }
        else if(pro instanceof ItemClassTypeProp) {
            return CompareTypeEnum.CHECKBOXEQUAL.getId();
        }
        else {          
            return CompareTypeEnum.EQUAL.getId();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        CalAuxptyFilterHelper.setAuxEntryEnable(this.getModel(), this.getView());
    }

    @Override
    public void click(EventObject evt) {
        CalAuxptyFilterHelper.click(evt, this, this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        CalAuxptyFilterHelper.closedCallBack(evt, this.getView());
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        CalAuxptyFilterHelper.loadOtherEntryFilter(scheme, this.getView().getModel(), this.getView());
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        CalAuxptyFilterHelper.saveEntryFilter(this.getView(), "auxentry");
    }

}
