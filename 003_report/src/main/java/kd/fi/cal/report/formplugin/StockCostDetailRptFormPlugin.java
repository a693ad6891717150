/*
 * Drives a stock cost detail report that shows one material per page and lets the user step
 * between materials. When a query runs with changed filters, beforeQuery calls getBalMaterialDycs,
 * which gathers the materials that have movements in cost records, cost adjustment bills and
 * standard cost difference bills. It adds materials with opening or closing balances from the
 * balance table, sorts the result by material number and caches it in the page cache. The toolbar
 * paging items set queryType and clear isQueryByFilter before invoking refresh, so beforeQuery
 * moves a cached index instead of rebuilding the list. afterQuery then enables or disables the
 * paging items and fills the header fields. The page cache keys "firstQuery", "index",
 * "materialIds" and "currentMateiralId" carry the paging state between requests, and the F7 and
 * property-change handlers keep the dependent filter fields consistent.
 */
package kd.fi.cal.report.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Implements BeforeF7SelectListener so that registerListener can pass this instance to
 * addF7Listener, and every registered lookup field then routes through beforeF7Select.
 */
public class StockCostDetailRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {


    /**
     * Filled by initParams from the current query and read by getCostRecordFilter and
     * getCostAdjustFilter, so initParams must run before either builder is called.
     */
    private FilterInfo filterInfo;
    private DynamicObject filter_costAccount;
    private String filter_ownertype;
    private DynamicObjectCollection filter_ownerFrom; //货主从
    private DynamicObjectCollection filter_storageOrg;
    private DynamicObjectCollection filter_warehouse;
    private DynamicObjectCollection filter_location;
    private String[] filter_lot;
    private DynamicObjectCollection filter_project;
    private DynamicObjectCollection filter_invType;
    private DynamicObjectCollection filter_materialFrom;
    private DynamicObject filter_materialTo;
    private DynamicObjectCollection filter_invStatus;
    private Date filter_startDate;
    private Date filter_endDate;
    private DynamicObjectCollection filter_billtype;
    private String[] filter_billno;
    /**
     * Starts empty so the isEmpty checks in the filter builders are false-safe before initParams
     * replaces it with the warehouse groups chosen in the filter.
     */
    private Set<Long> warehsGroupSet = new HashSet<>(8);
    /**
     * Set by the paging toolbar items to first, previous, next or last; while it is null,
     * beforeQuery reuses the cached current material instead of moving the index.
     */
    private String queryType = null;
    /**
     * True means the next beforeQuery rebuilds the material list from the filter; the paging and
     * refresh items set it false so the cached list is reused.
     */
    private boolean isQueryByFilter = true;
    private static final Log logger = LogFactory.getLog(StockCostDetailRptFormPlugin.class);
    /**
     * Read once when the plugin is created; true makes every balance query use the cal_bal entity
     * with its renamed columns, false uses cal_balance.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("billnoid");
        addItemClickListeners("toolbarap");
        // 绑定F7事件
        ReportList report = (ReportList) this.getControl("reportlistap");
        // addF7Listener skips any key whose control is not found, so listing a field that the form
        // lacks does nothing.
        addF7Listener(this, "calorg", "costaccount", "mulcalrange", "mulowner", "mulstorageorg", "mulwarehouse", "mullocation", "mulmaterial",
                "mulowner", "materialgroupstandard", "mulmaterialgroup", "materialto", "multracknum");
        // Only the billno column reacts to a hyperlink click; clicks on other columns are ignored.
        report.addHyperClickListener(new HyperLinkClickListener() {
            @SuppressWarnings("Duplicates")
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if ("billno".equals(key)) {
                    hyperLinkBillNoClick(evt);
                }
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source =  evt.getSource();
        if(source instanceof TextEdit){
            TextEdit textEdit = (TextEdit)source;
            String key = textEdit.getKey();
            if("billnoid".equals(key)){
                showStoragebillnos(key);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("costaccount".equals(key)) {
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(this.getModel(),this.getView());
        } else if ("calorg".equals(key)) {
            ReportUtil.calOrgChanged(this.getModel());
        } else if ("mulstorageorg".equals(key)) {
            storageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            warehouseChanged();
        } else if ("ownertypehead".equals(key)) {
            ReportUtil.ownertypeChanged(this.getModel(),this.getView());
        } else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(this.getModel());
        } else if ("materialgroupstandard".equals(key)) {
            ReportUtil.materialGroupStdChanged(this.getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(this.getModel());
        }
    }


    /**
     * Restricts the list shown by each lookup field to the values allowed by its upstream
     * selection, for example cost accounts of the chosen accounting organisation; keys without a
     * branch keep the default list.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {
            beforeF7Select4Calorg(e);
        } else if ("costaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        } else if ("mulcalrange".equals(key)) {
            beforeF7Select4MulCalrange(e);
        } else if ("mulstorageorg".equals(key)) {
            beforeF7Select4Storageorg(e);
        } else if ("mulwarehouse".equals(key)) {
            ReportUtil.beforeF7Select4Warehouse(e, this.getModel());
        } else if ("mullocation".equals(key)) {
            beforeF7Select4Location(e);
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            ReportUtil.beforeF7Select4Mulmaterial(this.getModel(), e);
        } else if ("mulowner".equals(key)) {
            ReportUtil.beforeF7Select4Mulcalorgowner(e, this.getModel());
        } else if ("ownerto".equals(key)) {
            ReportUtil.beforeF7Select4ownerto(e, this.getModel());
        } else if ("materialgroupstandard".equals(key)) {
            ReportUtil.beforeMaterialgroupstandard(e, this.getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.beforeF7SelectMaterialGroup(e, this.getModel());
        } else if ("multracknum".equals(key)) {
            ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        super.itemClick(evt);
        final String key = evt.getItemKey();
        isQueryByFilter = true;
        // Each paging branch records the direction and then invokes refresh, which runs
        // verifyQuery, beforeQuery and afterQuery with the cached list; for example, bar_next
        // moves the cached index from 2 to 3.
        if ("bar_first".equals(key)) {
            queryType = "first";
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_previous".equals(key)) {
            queryType = "previous";
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_next".equals(key)) {
            queryType = "next";
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_last".equals(key)) {
            queryType = "last";
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_viewbill".equals(key)) {
            viewBill();
        } else if ("refresh".equals(key)) {
            isQueryByFilter = false;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        Date startdate = (Date) this.getModel().getValue("startdate");
        Date enddate = (Date) this.getModel().getValue("enddate");
        if (calorg == null || costAccount == null || startdate == null || enddate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockCostDetailRptFormPlugin_1", "fi-cal-report", new Object[0]));
            return false;
        } else {
            // Checks the current user's permission on the chosen accounting organisation for this
            // report's form id before any data is read.
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            if (!PermissionHelper
                    .orgPermVerify(userId, "cal_stockdetailrpt", "47150e89000000ac", calorg.getLong("id"))) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织", "StockCostDetailRptFormPlugin_2", "fi-cal-report", new Object[0]));
                return false;
            } else if(enddate.before(startdate)){
                getView().showTipNotification(ResManager.loadKDString("结束日期必须大于等于开始日期",
                    "StockCostDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
                return false;
            } else {
                // Finds the non-adjustment period of the account's period type that contains the
                // start date; null means the calendar has no such period.
                DynamicObject periodDyc = getYearPeriodByDate(costAccount.getPkValue(), startdate);
                if (periodDyc == null) {
                    getView().showTipNotification(ResManager.loadKDString("开始日期对应的期间不存在",
                        "StockCostDetailRptFormPlugin_3", "fi-cal-report", new Object[0]));
                    return false;
                } else {
                	  DynamicObject accountStartPeriod = PeriodHelper.getStartPeriod(costAccount.getLong("id"));
                   
                    if (accountStartPeriod == null) {
                        getView().showTipNotification(ResManager.loadKDString("账簿没有设置启用期间",
                            "StockCostDetailRptFormPlugin_5", "fi-cal-report", new Object[0]));
                        return false;
                    }
                    
                    // Encodes a period as year*100+number so periods compare as integers; year Y
                    // period 12 gives Y*100+12, which sorts before period 1 of the next year,
                    // (Y+1)*100+1.
                    int periodDycNum = periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber");
                    // getBeginPeriod returns 0 when the account has no control entity, and 0 never
                    // exceeds a real period code, so the check passes in that case.
                    int periodNum = getBeginPeriod(costAccount);
                    if (periodNum > periodDycNum) {
                        getView().showTipNotification(ResManager.loadKDString("开始日期对应的期间必须在账簿的启用期间之后",
                            "StockCostDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
                        return false;
                    } else {
                        return super.verifyQuery(queryParam);
                    }
                }
            }
        }
    }

    // 全查询条件余额表物料分页查询
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Rebuilds the material list on the first query of the page or when the filter was
        // submitted again; otherwise it only picks a material from the cached list. In both cases
        // it writes the chosen id into the "currentMateiralId" filter item that the report query
        // reads.
        super.beforeQuery(queryParam);
        String firstQuery = this.getPageCache().get("firstQuery");
        if (StringUtils.isEmpty(firstQuery)||isQueryByFilter) {
            // 查询条件发生变化
            StringBuilder materialIdStr = new StringBuilder();
            DynamicObjectCollection balCol = getBalMaterialDycs(queryParam);
            // With no material to show, -1 is stored as both the current material and the index;
            // afterQuery reads index -1 to disable all paging items and the -1 material to clear
            // the header.
            if (balCol.size() == 0) {
                String currentMateiralId = String.valueOf(Long.valueOf(-1));
                // The filter item may already exist from an earlier query of the same page, so it
                // is updated in place rather than added twice.
                if (queryParam.getFilter().getFilterItem("currentMateiralId") != null) {
                    queryParam.getFilter().getFilterItem("currentMateiralId").setValue(currentMateiralId);
                } else {
                    queryParam.getFilter().addFilterItem("currentMateiralId", currentMateiralId);
                }
                this.getPageCache().put("currentMateiralId", currentMateiralId);
                this.getPageCache().put("firstQuery", "false");
                this.getPageCache().put("index", "-1");
                return;
            }
            // The set drops duplicate ids while the list keeps the first-seen order, which is
            // material number order because filterQtyAndAmount sorts by material.number.
            Set<String> idSet = new HashSet<>(balCol.size());
            for (DynamicObject balInfo : balCol) {
                String id = String.valueOf(balInfo.getLong("material.id"));
                if(idSet.add(id)) {
                    materialIdStr.append(id).append(',');
                }
            }
            // The first row of the sorted result becomes the first page, matching index 0.
            String currentMateiralId = String.valueOf(balCol.get(0).getLong("material.id"));
            // Drops the trailing comma added by the loop; for ids 11 and 12 the builder holds
            // "11,12," and the cache receives "11,12".
            this.getPageCache().put("materialIds", materialIdStr.substring(0, materialIdStr.length() - 1));
            this.getPageCache().put("firstQuery", "false");
            this.getPageCache().put("index", "0");
            this.getPageCache().put("currentMateiralId", currentMateiralId);
            if (queryParam.getFilter().getFilterItem("currentMateiralId") != null) {
                queryParam.getFilter().getFilterItem("currentMateiralId").setValue(currentMateiralId);
            } else {
                queryParam.getFilter().addFilterItem("currentMateiralId", currentMateiralId);
            }
        } else {
            String currentMateiralId;
            // With no paging direction, for example when the query is repeated without paging, the
            // cached current material is queried again.
            if(queryType==null) {
                currentMateiralId = this.getPageCache().get("currentMateiralId");
                if (queryParam.getFilter().getFilterItem("currentMateiralId") != null) {
                    queryParam.getFilter().getFilterItem("currentMateiralId").setValue(currentMateiralId);
                } else {
                    queryParam.getFilter().addFilterItem("currentMateiralId", currentMateiralId);
                }
            }else {
                // Moves the cached index in the chosen direction; with ids "11,12,13" and index 1,
                // next gives index 2 and material 13, and last gives index 2 as well.
                String index = this.getPageCache().get("index");
                String materialIds = this.getPageCache().get("materialIds");
                String[] materialIdArray = materialIds.split(",");
                int indexInt = 0;
                if ("first".equals(queryType)) {
                    indexInt = 0;
                } else if ("previous".equals(queryType)) {
                    // An index of -1 or one past the end would fall outside the array, so this
                    // relies on afterQuery having disabled previous and first at index 0 and next
                    // and last at the final index.
                    indexInt = Integer.parseInt(index) - 1;
                } else if ("next".equals(queryType)) {
                    indexInt = Integer.parseInt(index) + 1;
                } else if ("last".equals(queryType)) {
                    indexInt = materialIdArray.length - 1;
                }
                currentMateiralId = materialIdArray[indexInt];
                this.getPageCache().put("index", String.valueOf(indexInt));
                this.getPageCache().put("currentMateiralId", currentMateiralId);
                if (queryParam.getFilter().getFilterItem("currentMateiralId") != null) {
                    queryParam.getFilter().getFilterItem("currentMateiralId").setValue(currentMateiralId);
                } else {
                    queryParam.getFilter().addFilterItem("currentMateiralId", currentMateiralId);
                }
            }
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String index = this.getPageCache().get("index");
        int indexInt = Integer.parseInt(index);
        // Index -1 is the empty-result marker set in beforeQuery, and in that case no materialIds
        // entry is read.
        if (indexInt == -1) {
            this.getView().setEnable(Boolean.FALSE, new String[] { "bar_first", "bar_previous", "bar_last", "bar_next" });
        } else {
            String materialIds = this.getPageCache().get("materialIds");
            String[] materialIdArray = materialIds.split(",");
            // With three materials, index 0 disables first and previous, index 2 disables next and
            // last, and index 1 enables all four; with a single material, index 0 disables all
            // four.
            if (indexInt == 0) {
                this.getView().setEnable(Boolean.FALSE, new String[] { "bar_first", "bar_previous" });
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] { "bar_first", "bar_previous" });
            }
            if (indexInt == materialIdArray.length - 1) {
                this.getView().setEnable(Boolean.FALSE, new String[] { "bar_last", "bar_next" });
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] { "bar_last", "bar_next" });
            }
        }
        // 给头部账簿、物料赋值
        getModel().setValue("head_costaccount", this.getModel().getValue("costaccount"));
        // The -1 marker means no material was found, so the header material is cleared instead of
        // being set to a nonexistent id.
        if (String.valueOf(-1).equals(getPageCache().get("currentMateiralId"))) {
            getModel().setValue("head_material", null);
        } else {
            getModel().setValue("head_material", getPageCache().get("currentMateiralId"));
        }
    }


    /**
     * Limits the location lookup to the locations of the warehouses chosen in the filter; with no
     * warehouse chosen, the id = -1 filter is used to show an empty list.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("mulwarehouse");

        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set set = new HashSet();
            for (DynamicObject info : warehouses) {
                // Multi-select base data rows hold the selected record under fbasedataid, so the
                // warehouse id is read from there.
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }

            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }

        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Limits the storage organisation lookup to the units that belong to the chosen accounting
     * organisation; with no accounting organisation, the id = -1 filter is applied.
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            q = new QFilter("id", "in", list);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Limits owner choices to the owners that AccountingSysHelper returns for the chosen cost
     * account, or applies the id = -1 filter when no account is set.
     */
    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costAccount != null) {
            q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Limits the calculation range lookup to ranges of the chosen cost account; with no account,
     * the id = -1 filter is applied.
     */
    private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costAccount != null) {
            q = new QFilter("costaccount", "=", costAccount.getPkValue());
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Limits the cost account lookup to accounts of the chosen accounting organisation; with no
     * organisation, the id = -1 filter is applied.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            q = new QFilter("calorg", "=", calOrg.getPkValue());
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Limits the accounting organisation lookup to the organisations the user holds this report's
     * permission for.
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockdetailrpt", "47150e89000000ac");
        QFilter q;
        // When the helper returns null, no filter is set and the lookup keeps its default list;
        // only the log records this case.
        if (list != null) {
            logger.info("List 不为null,存货收发存明细表(按日期)-核算组织List: " + list + " size: " + list.size());
            q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            logger.info("List为null,存货收发存明细表(按日期)-核算组织");
        }
    }

    /**
     * Builds the balance table filter straight from the query parameters. Its locals hide the
     * same-named fields, so it does not depend on initParams. materialIds only takes effect when a
     * bill number or bill type filter is present.
     */
    private QFilter getBalFilter(ReportQueryParam queryParam, Set<Long> materialIds) {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");

        DynamicObjectCollection filter_owner = filterInfo.getDynamicObjectCollection("mulowner");
        DynamicObjectCollection filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
        DynamicObjectCollection filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        DynamicObjectCollection filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        DynamicObjectCollection filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = filterInfo.getDynamicObject("materialto");
        String billnoid = filterInfo.getString("billnoid");
        DynamicObjectCollection mulbilltype = filterInfo.getDynamicObjectCollection("mulbilltype");
        Set<Long> billTypes = new HashSet<>();
        if(mulbilltype!=null){
            for(DynamicObject billtype:mulbilltype){
                billTypes.add(billtype.getLong("id"));
            }
        }
        String[] filter_lot = null;
        String lotnumber = filterInfo.getString("lotnumber");
        Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        if (StringUtils.isNotEmpty(lotnumber)) {
            // Several lot numbers are entered separated by semicolons; "L1;L2" becomes the two
            // values L1 and L2 for an in filter.
            filter_lot = lotnumber.split(";");
        }
        DynamicObjectCollection filter_project = queryParam.getFilter().getDynamicObjectCollection("mulproject");
        DynamicObjectCollection filter_invType = queryParam.getFilter().getDynamicObjectCollection("mulinvtype");
        DynamicObjectCollection filter_invStatus = queryParam.getFilter().getDynamicObjectCollection("mulinvstatus");

        // The cost account is always required here; verifyQuery refuses to run without one.
        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
        if (filter_owner != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_owner) {
                set.add(info.getPkValue());
            }
            q.and("owner", "in", set);
        }

        if (filter_storageOrg != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }

        if (!warehsGroupSet.isEmpty()) {
            q.and("warehouse.group", "in", warehsGroupSet);
        }

        if (filter_warehouse != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("warehouse", "in", set);
        }

        if (filter_location != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("location", "in", set);
        }

        if (filter_lot != null) {
            q.and("lot", "in", filter_lot);
        }

        if (filter_project != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());
            }
            q.and("project", "in", set);
        }

        if (filter_invType != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());
            }
            q.and("invtype", "in", set);
        }

        if (filter_invStatus != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and("invstatus", "in", set);
        }

        if (filter_materialFrom != null) {
            // Several selected materials are matched exactly by id, while a single selection acts
            // as the lower bound of a number range whose upper bound comes from materialto. For
            // example, picking only M100 with materialto M200 keeps numbers from M100 to M200. A
            // non-null collection is expected to hold at least one entry.
            if (filter_materialFrom.size() > 1) {
                Set set = new HashSet();
                for (DynamicObject info : filter_materialFrom) {
                    set.add(info.getPkValue());
                }
                q.and("material", "in", set);
            } else {
                q.and("material.number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }

        if (filter_materialTo != null) {
            q.and("material.number", "<=", filter_materialTo.getString("number"));
        }

        // Balance rows carry no bill data, so when bills are filtered by number or type the
        // balance query is narrowed to the materials found on matching bills; an empty set adds no
        // restriction.
        if((!StringUtils.isEmpty(billnoid)||!billTypes.isEmpty())&&!materialIds.isEmpty()){
            q.and("material", "in", materialIds);
        }

        return q;
    }

    /**
     * Opens the source bill of the clicked row in view mode in a new main tab, using the row's
     * bizentityobject as the form id and billid as the key.
     */
    private void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
        DynamicObject row = evt.getRowData();
        String billId = row.getString("billid");
        // A billid of "0" marks a row that has no bill behind it, so nothing is opened.
        if ("0".equals(billId)) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        String bizEntityObject = row.getString("bizentityobject");
        showParameter.setPkId(billId);
        showParameter.setFormId(bizEntityObject);

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
    }

    private void viewBill() {

    }

    /**
     * Owner selections always depend on the account, so they are cleared first; when the account
     * is removed, the currency and dates are cleared and the method stops.
     */
    private void costAccountChanged() {
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        getModel().setValue("mulowner", null);
        getModel().setValue("mulsupplierownerfrom", null);
        getModel().setValue("mulcustomerownerfrom", null);
        if (costAccount == null) {
            getModel().setValue("localcurrency", null);
            getModel().setValue("startdate", null);
            getModel().setValue("enddate", null);
            return;
        }
        // The local currency comes from the account's calculation policy; coll.get(0) assumes the
        // policy record exists.
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
            new QFilter[] {new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue())});
        getModel().setValue("localcurrency", coll.get(0).get("currency"));
        // The date range defaults to the account's current period; when there is no current
        // period, the previous dates stay in place.
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
        if (period != null) {
            getModel().setValue("startdate", period.getDate("begindate"));
            getModel().setValue("enddate", period.getDate("enddate"));
        }
    }

    /**
     * Locations belong to warehouses, so changing warehouses clears the location filter.
     */
    private void warehouseChanged() {
        this.getModel().setValue("mullocation", null);
    }

    /**
     * Warehouses belong to storage organisations, so changing the organisation clears the
     * warehouse filter, which in turn clears locations through warehouseChanged.
     */
    private void storageOrgChanged() {
        this.getModel().setValue("mulwarehouse", null);
    }

    /**
     * Attaches the listener to each named lookup control that exists on the form; names whose
     * control is null or missing are skipped.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            f7 = (BasedataEdit) this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = Long.valueOf(RequestContext.get().getOrgId());
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockdetailrpt");
        // A null or zero organisation id means none was found, and then the organisation and
        // account stay empty.
        if ((calOrgId != null) && (!calOrgId.equals(Long.valueOf(0L)))) {
            this.getModel().setValue("calorg", calOrgId);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                this.getModel().setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
                // Called directly so that the currency and period dates are filled as soon as the
                // default account is set.
                costAccountChanged();
            }
        }

        // 核算条件
        ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "calorg");
    }


    /**
     * Returns the rows, one per material sorted by material number, that beforeQuery pages
     * through. Materials qualify through movements within the date range, a nonzero balance
     * covering the start period, or a nonzero opening balance. initParams must run before the two
     * bill filter builders below.
     */
    private DynamicObjectCollection getBalMaterialDycs(ReportQueryParam queryParam) {
        DynamicObject costAccount = queryParam.getFilter().getDynamicObject("costaccount");// 账簿信息
        Long costAccountId = costAccount.getLong("id");
        Date startDate = queryParam.getFilter().getDate("startdate");
        // The start period code (year*100+number) bounds the balance lookups below.
        DynamicObject startPeriod = PeriodHelper.getPeriodByDate(startDate, costAccountId);
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        initParams(queryParam);
        // 有收发物料
        QFilter costRecordQ = QFilter.of("entry.baseqty <> 0 or entry.standardcost <> 0 or entry.actualcost <> 0");
        DynamicObjectCollection costRecordMaterials = QueryServiceHelper.query("cal_costrecord", "entry.material.id",
                new QFilter[]{getCostRecordFilter(), costRecordQ});
        QFilter costAdjustQ = QFilter.of("entryentity.adjustamt <> 0");
        DynamicObjectCollection costAdjustMaterials = QueryServiceHelper.query("cal_costadjustbill", "entryentity.material.id",
                new QFilter[]{getCostAdjustFilter(), costAdjustQ});
        // Standard cost difference bills are filtered with the same adjustment filter and amount
        // condition, so the fields it uses must exist on both bill types.
        DynamicObjectCollection stdCostDiff = QueryServiceHelper.query("cal_stdcostdiffbill", "entryentity.material.id",
                new QFilter[]{getCostAdjustFilter(), costAdjustQ});
        costAdjustMaterials.addAll(stdCostDiff);
        Set<Long> inOutMaterialIds = new HashSet<>(costRecordMaterials.size() + costAdjustMaterials.size());
        for (DynamicObject inOutMaterial : costRecordMaterials) {
            Long materialId = inOutMaterial.getLong("entry.material.id");
            inOutMaterialIds.add(materialId);
        }
        for (DynamicObject inOutMaterial : costAdjustMaterials) {
            Long materialId = inOutMaterial.getLong("entryentity.material.id");
            inOutMaterialIds.add(materialId);
        }

        QFilter q = new QFilter("material.id", "in", inOutMaterialIds);
        QFilter[] qFilters = new QFilter[]{q};
        // 滤除无收发
        if (queryParam.getFilter().getBoolean("noshowzeroinout")) {
            return filterQtyAndAmount(qFilters, queryParam);
        }
        
        // 所有的余额
        DynamicObjectCollection materials;
        if (isNewBalance) {
        	materials = QueryServiceHelper.query("cal_bal", "material.id",new QFilter[]{getBalFilter(queryParam, inOutMaterialIds)});
        } else {
        	materials = QueryServiceHelper.query("cal_balance", "material.id",
                    new QFilter[]{getBalFilter(queryParam, inOutMaterialIds)});
        }
        Set<Long> materialIds = new HashSet<>(materials.size());
        for (DynamicObject material : materials) {
            Long materialId = material.getLong("material.id");
            materialIds.add(materialId);
        }
        // Materials that have balance rows but no movement in the range need a separate check for
        // opening or closing balances.
        Set<Long> noInOutMaterials = new HashSet<>(materialIds);
        noInOutMaterials.removeAll(inOutMaterialIds);
        // Selects the balance row that spans the start period and has a nonzero closing value.
        // With start code S = Y*100+5, a row with period Y*100+3 and endperiod Y*100+99 qualifies,
        // because 3 < 5 and the end is at least S.
        QFilter q1 = new QFilter("material.id", "in", noInOutMaterials);
        q1.and("period", "<", startPeriodNumber);
        q1.and("endperiod", ">=", startPeriodNumber);
        DynamicObjectCollection hasEndMaterials;
        if (isNewBalance) {
        	// The new balance model uses baseqty_bal and actualcost_bal for the same closing
        	// values, so the condition is added to a copy that leaves q1 unchanged.
        	QFilter newBalanceQ1 = q1.copy();
        	newBalanceQ1.and(QFilter.of("baseqty_bal <> 0 or actualcost_bal <> 0"));
        	hasEndMaterials = QueryServiceHelper.query("cal_bal", "material.id",new QFilter[] {newBalanceQ1, getBalFilter(queryParam, materialIds)});
        } else {
            q1.and(QFilter.of("periodendqty <> 0 or periodendactualcost <> 0"));
            hasEndMaterials = QueryServiceHelper.query("cal_balance", "material.id",new QFilter[] {q1, getBalFilter(queryParam, materialIds)});
        }
        Set<Long> hasBeginEndMaterialIds = new HashSet<>(inOutMaterialIds.size());
        for (DynamicObject hasBeginMaterial : hasEndMaterials) {
            Long materialId = hasBeginMaterial.getLong("material.id");
            hasBeginEndMaterialIds.add(materialId);
        }
        DynamicObjectCollection hasBeginMaterials;
        if (isNewBalance) {
        	// Keeps rows with a nonzero opening quantity or cost that are either initial rows
        	// (period 0) or rows in or before the start period.
        	QFilter newBalanceQ2 = QFilter.of("period != 0").and("period", "<=", startPeriodNumber).and(QFilter.of("baseqty <> 0 or actualcost <> 0 "));
        	newBalanceQ2.or(QFilter.of("period = 0").and(QFilter.of("baseqty <> 0 or actualcost <> 0 ")));
        	hasBeginMaterials = QueryServiceHelper.query("cal_bal", "material.id",new QFilter[] {newBalanceQ2, getBalFilter(queryParam, materialIds)});
        } else {
        	QFilter q2 = QFilter.of("period != 0").and("period", "<=", startPeriodNumber).and(QFilter.of("periodbeginqty <> 0 or periodbeginactualcost <> 0 "));
            q2.or(QFilter.of("period = 0").and(QFilter.of("periodbeginqty <> 0 or periodbeginactualcost <> 0 ")));
            hasBeginMaterials = QueryServiceHelper.query("cal_balance", "material.id",new QFilter[] {q2, getBalFilter(queryParam, materialIds)});
        }
        
        for (DynamicObject hasBeginMaterial : hasBeginMaterials) {
            Long materialId = hasBeginMaterial.getLong("material.id");
            hasBeginEndMaterialIds.add(materialId);
        }
        // Materials with movements are always included, even when no balance row qualified for
        // them.
        hasBeginEndMaterialIds.addAll(inOutMaterialIds);
        QFilter q3 = new QFilter("material.id", "in", hasBeginEndMaterialIds);
        QFilter q4 = new QFilter("costaccount", "=", costAccountId);
        QFilter[] qFilters2 = new QFilter[]{q3, q4};
        return filterQtyAndAmount(qFilters2,queryParam);
    }

    /**
     * Summarises balance rows per material, optionally restricted to a material group, and returns
     * them sorted by material number. Both balance models produce the same column names, so
     * callers read one layout.
     */
    private DynamicObjectCollection filterQtyAndAmount(QFilter[] qFilters,ReportQueryParam queryParam) {
        String selectFields = "material.id,material.number,periodinqty,periodinactualcost,periodissueqty,periodissueactualcost,periodendqty,periodendactualcost";
        DataSet balDs;

        if (isNewBalance) {
            // Renames the new model's in, out and balance columns to the old model's names, so the
            // later grouping and the returned rows work the same in both branches.
            String moreFields = ",material.id,material.number,baseqty_in as periodinqty,actualcost_in as periodinactualcost," +
                    "baseqty_out as periodissueqty,actualcost_out as periodissueactualcost," +
                    "baseqty_bal as periodendqty,actualcost_bal as periodendactualcost";
            String select = CalBalanceModelHelper.getDimFields(true) + moreFields;
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false) + ",material.id,material.number").split(",");
            balDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal", select, qFilters, null);
            // For each dimension group, the quantity columns take the maximum and the cost columns
            // take the sum; the later per-material grouping then sums across groups.
            balDs = balDs.groupBy(groupSelect).max("periodinqty").sum("periodinactualcost")
            .max("periodissueqty").sum("periodissueactualcost")
            .max("periodendqty").sum("periodendactualcost").finish();
            balDs = balDs.select(selectFields).orderBy(new String[] {"material.number"});
        } else {
            balDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", selectFields, qFilters, "material.number");
        }

        FilterInfo filterInfo = queryParam.getFilter();
        // 物料分类分页
        DynamicObject materialgroupstandard = filterInfo.getDynamicObject("materialgroupstandard");
        DynamicObjectCollection filter_materialgroupfrom = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        // Material groups are skipped only when no group standard and no groups are chosen; the
        // flag is passed to ReportUtil, which builds the group dataset.
        boolean notShowMaterialGroup = materialgroupstandard == null
                && (filter_materialgroupfrom == null || filter_materialgroupfrom.size() < 1);
        DataSet materialGroupDs = ReportUtil.getClassifiedMaterialDataSet(filterInfo, notShowMaterialGroup,
                materialgroupstandard);
        balDs = filterByMaterialGroup(balDs, materialGroupDs);
        // Collapses rows to one per material, so the caller's list has no repeated material except
        // through duplicate ids, which beforeQuery drops.
        DataSet balFilterQtyAmountDs = balDs.groupBy(new String[] { "material.id", "material.number" })
                .sum("periodinqty").sum("periodinactualcost")
                .sum("periodissueqty").sum("periodissueactualcost")
                .sum("periodendqty").sum("periodendactualcost")
                .finish();
        balFilterQtyAmountDs = balFilterQtyAmountDs.orderBy(new String[] { "material.number" });
        DynamicObjectCollection balCol = ORM.create().toPlainDynamicObjectCollection(balFilterQtyAmountDs);
        // 按物料分页
        return balCol;
    }

    /**
     * Keeps only balance rows whose material appears in the group dataset and adds its group
     * column. An empty balance set or an empty or null group set is returned as is.
     */
    private DataSet filterByMaterialGroup(DataSet balDs, DataSet materialGroupDs) {
        // Tests emptiness on a copy, so balDs itself is still available to be returned or joined.
        if (balDs.copy().isEmpty()) {
            return balDs;
        }

        if (materialGroupDs != null && !materialGroupDs.isEmpty()) {
            return balDs.join(materialGroupDs).on("material.id", "material")
                    .select(balDs.getRowMeta().getFieldNames(), new String[] { "group" }).finish();
        }
        return balDs;
    }

    /**
     * Looks up the account's calculation policy period type and returns the non-adjustment period
     * of that type whose begin and end dates contain the date. It returns null when the account or
     * such a period is not found.
     */
    private DynamicObject getYearPeriodByDate(Object costAccountId, Date date) {
        DynamicObject periodDyc = null;
        QFilter filter = new QFilter("id", "=", costAccountId);
        DynamicObject calAcctDyc = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy,calpolicy.periodtype",
            new QFilter[] {filter});
        if (calAcctDyc != null) {
            QFilter beginDate = new QFilter("begindate", "<=", date);
            QFilter endDatef = new QFilter("enddate", ">=", date);
            QFilter periodTypef = new QFilter("periodtype", "=", calAcctDyc.getLong("calpolicy.periodtype"));
            QFilter notAdjPeriodf = new QFilter("isadjustperiod", "=", Boolean.valueOf(false));
            periodDyc = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate",
                new QFilter[] {beginDate, endDatef, periodTypef, notAdjPeriodf});
        }
        return periodDyc;
    }

    /**
     * Returns the account's enabled start period as year*100+number, or 0 when there is no account
     * or no control record.
     */
    private static int getBeginPeriod(DynamicObject costAccount) {
        if (costAccount == null) {
            return 0;
        }
        DynamicObject startPeriod = PeriodHelper.getSysCtrlEntity(costAccount.getLong("id"));
        int peridNumber = 0;
        if (startPeriod != null) {
            Long startPeriodId = startPeriod.getLong("startperiod.id");
            DynamicObject peirod = BusinessDataServiceHelper.loadSingle("bd_period",
                "periodyear,periodnumber,begindate,enddate", new QFilter("id", "=", startPeriodId).toArray());
            peridNumber = peirod.getInt("periodyear") * 100 + peirod.getInt("periodnumber");
        }
        return peridNumber;
    }

    /**
     * Copies the query filter into the fields read by getCostRecordFilter and getCostAdjustFilter;
     * it must run before either is called.
     */
    private void initParams(ReportQueryParam param) {
        filterInfo = param.getFilter();
        filter_costAccount = filterInfo.getDynamicObject("costaccount");
        filter_startDate = filterInfo.getDate("startdate");
        // Moves the end date to the end of that day, so bills booked at any time on the last day
        // pass the bookdate <= test.
        filter_endDate = DateUtils.getDayEndTime(filterInfo.getDate("enddate"));
        filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        filter_materialTo = filterInfo.getDynamicObject("materialto");
        filter_ownertype = (String) filterInfo.getValue("ownertypehead");
        // The owner field depends on the owner type: organisation, supplier or customer owners are
        // each held in a different multi-select field.
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if ("bos_org".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulowner");
            } else if ("bd_supplier".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
            } else if ("bd_customer".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }

        filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
        warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        filter_location = filterInfo.getDynamicObjectCollection("mullocation");

        if (StringUtils.isNotEmpty(filterInfo.getString("lotnumber"))) {
            filter_lot = filterInfo.getString("lotnumber").split(";");
        }
        filter_project = filterInfo.getDynamicObjectCollection("mulproject");
        filter_invType = filterInfo.getDynamicObjectCollection("mulinvtype");
        filter_invStatus = filterInfo.getDynamicObjectCollection("mulinvstatus");
        filter_billtype = filterInfo.getDynamicObjectCollection("mulbilltype");
        // Bill numbers come from closedCallBack with line breaks turned into spaces, so "B1 B2" is
        // split into B1 and B2.
        if(!"".equals(filterInfo.getString("billnoid").trim())) {
        	filter_billno = filterInfo.getString("billnoid").split(" ");
        }
    }

    /**
     * Builds the cost record filter: same account, bookdate within the day-extended range,
     * split-created and initial bills excluded, and entries matched on the entry-level dimensions.
     * Business types that do not update balances are excluded at the end.
     */
    private QFilter getCostRecordFilter() {
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());

        q.and("bookdate", ">=", filter_startDate);
        q.and("bookdate", "<=", filter_endDate);
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", false);
        // Adds owner conditions for the chosen owner type through ReportUtil, using the cost
        // record entity's field layout.
        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_costrecord");

        if (filter_billtype != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_billtype) {
                set.add(info.getPkValue());
            }
            q.and("billtype", "in", set);
        }
        if (filter_billno != null) {
            q.and("billno", "in", filter_billno);
        }

        if (filter_storageOrg != null) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }

        if (!warehsGroupSet.isEmpty()) {
            q.and("entry.warehouse.group", "in", warehsGroupSet);
        }

        if (filter_warehouse != null) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("entry.warehouse", "in", set);
        }
        if (filter_location != null) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("entry.location", "in", set);
        }
        if (filter_lot != null) {
            q.and("entry.lot", "in", filter_lot);
        }
        if (filter_project != null) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());
            }
            q.and("entry.project", "in", set);
        }
        if (filter_invType != null) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());
            }
            q.and("entry.invtype", "in", set);
        }
        if (filter_invStatus != null) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and("entry.invstatus", "in", set);
        }
        // Applies the same material rule as getBalFilter: several picks match by id, and a single
        // pick is a lower number bound.
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set set = new HashSet();
                for (DynamicObject info : filter_materialFrom) {
                    set.add(info.getPkValue());
                }
                q.and("entry.material", "in", set);
            } else {
                q.and("entry.material.number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }
        if (filter_materialTo != null) {
            q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
        }
        q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

        return q;
    }

    /**
     * Builds the adjustment filter that getBalMaterialDycs uses for both cost adjustment and
     * standard cost difference bills. Only bills whose billstatus is "C" are included. Storage
     * organisation and dimensions are read from the entryentity rows.
     */
    private QFilter getCostAdjustFilter() {
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());

        q.and("bookdate", ">=", filter_startDate);
        q.and("bookdate", "<=", filter_endDate);
        q.and("billstatus", "=", "C");
        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_costadjustbill");

        if (filter_billtype != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_billtype) {
                set.add(info.getPkValue());
            }
            q.and("billtype", "in", set);
        }
        if (filter_billno != null) {
            q.and("billno", "in", filter_billno);
        }

        if (filter_storageOrg != null) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.storageorgunit", "in", set);
        }

        if (!warehsGroupSet.isEmpty()) {
            q.and("entryentity.warehouse.group", "in", warehsGroupSet);
        }

        if (filter_warehouse != null) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.warehouse", "in", set);
        }
        if (filter_location != null) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.location", "in", set);
        }
        if (filter_lot != null) {
            q.and("entryentity.lot", "in", filter_lot);
        }
        if (filter_project != null) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.project", "in", set);
        }
        if (filter_invType != null) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.invtype", "in", set);
        }
        if (filter_invStatus != null) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.invstatus", "in", set);
        }
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set set = new HashSet();
                for (DynamicObject info : filter_materialFrom) {
                    set.add(info.getPkValue());
                }
                q.and("entryentity.material", "in", set);
            } else {
                q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }
        if (filter_materialTo != null) {
            q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
        }
        return q;
    }

    private void showStoragebillnos(String actionId){
        IFormView view = this.getView();
        Object value = this.getModel().getValue(actionId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setTargetKey(actionId);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("params", value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cal_billnos");
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }
    /**
     * Writes the dialog text back into the field named by the action id only when the dialog
     * returned a map whose operateType is btnok. Line breaks become spaces, so "B1\nB2" is stored
     * as "B1 B2", the form initParams splits.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        if(returnDataObj instanceof Map) {
            @SuppressWarnings(value = "unchecked")
            Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)) {
                value = value.replaceAll("\n", " ");
                this.getModel().setValue(actionId, value);
            }
        }
    }
}
