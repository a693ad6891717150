/*
 * Runs the filter form of a stock receipt, issue and balance detail report: it fills defaults,
 * clears and refills dependent fields as the user picks values, and narrows every F7 list to
 * records that fit the choices already made. Before a query, verifyQuery checks required fields,
 * org permission, a single period type and period order, then beforeQuery turns the filter into a
 * StockDetailRptParam stored in the query's custom params under this class's name. Toolbar clicks
 * set queryType and isQueryByFilter, which the next refresh reads in beforeQuery, and isNewBalance
 * selects which balance entity and column names the balance queries use. Auxiliary property
 * filtering is delegated throughout to CalAuxptyFilterHelper.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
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
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * 存货收发存明细表 插件
 * 
 */
public class StockDetailNewRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Direction set by the first, previous, next and last toolbar buttons just before they invoke
     * refresh; beforeQuery reads it in its paging branch, and it keeps its last value until
     * another navigation button changes it.
     */
    private String queryType = null;

    /**
     * True by default and reset to true at the start of every toolbar click; navigation and
     * refresh clicks turn it false, so beforeQuery skips rebuilding the material list from the
     * filter when the page cache already holds a first query.
     */
    private boolean isQueryByFilter = true;

    /**
     * Used only by the calculation org F7 to log the permitted org list, or that the list came
     * back null.
     */
    private static final Log logger = LogFactory.getLog(StockDetailNewRptFormPlugin.class);

    /**
     * Read once per plugin instance; true selects the cal_bal entity with its baseqty_* and
     * actualcost_* columns, false selects cal_balance with its periodin*, periodissue* and
     * periodend* columns, and the value is also copied into the report parameter.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    
    // 不在过滤面板中显示的字段
    private static String[] engage_fields = {"calorg", "owner", "storageorgunit", "warehouse", "materialgroupname",
            "accounttype", "assist", "auditdate", "audittime", "baseunit.name", "baseunit.number", "baseunitname",
            "billid", "billstatus", "billtype.name", "billtype.number", "billtypename", "bizdate", "bizentityobject",
            "calbilltype", "calorg.name", "calorg.number", "calorgname", "configuredcode.desc", "configuredcode.number",
            "costaccount.name", "costaccount.number", "costaccountname", "costelement.name", "costelement.number",
            "costsubelement.name", "costsubelement.number", "createtype", "cur_index_adjust", "currency.amtprecision",
            "currency.isshowsign", "currency.name", "currency.number", "currency.priceprecision", "currency.sign",
            "difftype", "endperiod", "entryid", "isinitbill", "issplitcreate", "location.name", "location.number",
            "locationcode", "locationname", "material.name", "material.number", "materialgroup.longnumber",
            "materialgroup.name", "materialgroup.number", "materialgroupname", "materialgroupstandard.ispreset",
            "materialgroupstandard.name", "materialgroupstandard.number", "materialmodelnum", "materialname",
            "materialnumber", "month", "mversion.name", "mversion.number", "owner.name", "owner.number", "ownercode",
            "ownername", "ownertype", "period", "periodinamountbak", "periodinqtybak", "priorityorder",
            "priorityorder_first", "srcobject", "startperiod", "storageorgunit.name", "storageorgunit.number",
            "storageorgunitcode", "storageorgunitname", "warehouse.group.name", "warehouse.group.number",
            "warehouse.isopenlocation", "warehouse.name", "warehouse.number", "warehousecode", "warehousename",
            "warehsgroup.longnumber", "warehsgroup.name", "warehsgroup.number", "warehsgroupcode", "warehsgroupname",
            "year", "yearshow", "isvoucher", "comment", "billno", "bookdate", "projectname", "materialcategory.name",
            "materialcategory.number", "materialcategory.longnumber", "materialgroup.fullname", "materialmodelnum",
            "warehouse.group.fullname", "warehouse.group.longnumber", "warehsgroup.fullname", "tracknumber.name",
            "tracknumber.description", "diff_g", "diff_h", "diff_k", "diff_p", "diff_q", "diff_r", "diff_m", "diff_s",
            "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};
    
    private static String[] common = {"lot", "projectname", "invstatus.name", "invstatus.number", "invtype.name",
            "invtype.number"};

    // 页面监听器
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, then the toolbar is subscribed so beforeItemClick
        // receives its item clicks.
        super.registerListener(e);
        this.addItemClickListeners(new String[] {"toolbarap"});
        // The report list control is fetched because hyperlink listeners are attached to it rather
        // than to the form.
        ReportList report = (ReportList) this.getControl("reportlistap");
        // This plugin becomes the F7 listener of every named basedata control, and beforeF7Select
        // then picks the list filter by property name; addF7Listener skips any name that has no
        // control on the form.
        this.addF7Listener(this, "mulcalorg", "mulcostaccount", "mulcalrange", "mulowner", "mulstorageorg",
                "mulwarehouse", "mullocation", "startperiod", "endperiod", "mulmaterial", "mulowner", "materialgroupstandard",
                "mulmaterialgroup", "materialto", "multracknum", "mulnosumbiztype", "auxproperty", "auxdetailbd");
        // The auxiliary detail basedata control is registered through the shared helper instead of
        // through the list above.
        CalAuxptyFilterHelper.addAuxdetailbasebdRegister(this);
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                // Only the billno column opens a bill; clicks on any other hyperlink column are
                // ignored.
                String key = evt.getFieldName();
                if ("billno".equals(key)) {
                    hyperLinkBillNoClick(evt);
                }
            }
        });
    }

    // 基础资料控件值改变事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed property's name; most branches clear or refill fields that
        // depend on the changed one, so the panel does not keep values chosen for an earlier
        // selection.
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read; its new value and row index are used only by the
        // two auxiliary branches, which work on entry rows.
        Object newValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        if ("mulcostaccount".equals(key)) {
            // Changing cost accounts clears calculation ranges and all owner fields, then refills
            // currency and both periods from the new accounts.
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("mulcalorg".equals(key)) {
            StockDetailUtils.calOrgChanged(this.getModel());
        } else if ("mulstorageorg".equals(key)) {
            storageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            warehouseChanged();
        } else if ("startperiod".equals(key)) {
            // The start and end handlers keep the period pair ordered by moving the other field,
            // see startPeriodChanged and endPeriodChanged.
            startPeriodChanged();
        } else if ("endperiod".equals(key)) {
            endPeriodChanged();
        } else if ("ownertypehead".equals(key)) {
            // The owner type decides which owner field createParam later reads: mulowner, the
            // supplier list or the customer list.
            ReportUtil.ownertypeChanged(this.getModel(), this.getView());
        } else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(this.getModel());
        } else if ("materialgroupstandard".equals(key)) {
            ReportUtil.materialGroupStdChanged(this.getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(this.getModel());
        } else if ("mulnojoinsumrange".equals(key)) {
            // Business types are offered per special range in beforeF7SelectMulnosumbiztype, so
            // earlier picks are cleared, and the field is enabled only when a range is set;
            // afterBindData applies the same rule when data is bound.
            getModel().setValue("mulnosumbiztype", null);
            String mulnojoinsumrangeStr = (String) getModel().getValue("mulnojoinsumrange");
            if (StringUtils.isEmpty(mulnojoinsumrangeStr)) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"mulnosumbiztype"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"mulnosumbiztype"});
            }
        } else if ("auxproperty".equals(key)) {
            // Auxiliary rows live in an entry, so the helper needs the row index from the first
            // change entry to update the right row.
            CalAuxptyFilterHelper.handleAuxpropertyChangeEvent(newValue, rowIndex, this.getView());
        } else if ("auxdetailbasebd".equals(key)) {
            CalAuxptyFilterHelper.handleAuxdetailBdChagneEvent(newValue, rowIndex, this.getView().getModel());
        }
    }

    // 基础资料控件过滤事件
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Each branch narrows the F7 list of one field to records that fit values already chosen,
        // such as storage orgs of the chosen calculation orgs; properties with no branch keep the
        // default list.
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            this.beforeF7Select4Calorg(e); // 核算组织
        } else if ("mulcostaccount".equals(key)) {
            this.beforeF7Select4CostAccount(e); // 成本账套
        } else if ("mulcalrange".equals(key)) {
            this.beforeF7Select4MulCalrange(e); // 核算维度
        } else if ("mulstorageorg".equals(key)) {
            this.beforeF7Select4Storageorg(e); // 库存组织
        } else if ("mulwarehouse".equals(key)) {
            this.beforeF7Select4Warehouse(e, this.getModel()); // 仓库
        } else if ("mullocation".equals(key)) {
            this.beforeF7Select4Location(e); // 仓位
        } else if ("startperiod".equals(key) || "endperiod".equals(key)) {
            // Start and end period share one filter: periods of the cost accounts' period type
            // from their enable period onward.
            this.beforeF7Select4Period(e); // 期间
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            // Material start and end share one ReportUtil filter built from the current model.
            ReportUtil.beforeF7Select4Mulmaterial(this.getModel(), e); // 物料
        } else if ("mulowner".equals(key)) {
            this.beforeF7Select4Mulcalorgowner(e); // 所有者
        } else if ("ownerto".equals(key)) {
            ReportUtil.beforeF7Select4ownerto(e, this.getModel()); // 所有者到
        }else if ("materialgroupstandard".equals(key)) {
            this.beforeMaterialgroupstandard(e);
        }else if ("mulmaterialgroup".equals(key)) {
            this.beforeF7SelectMaterialGroup(e);
        }else if ("multracknum".equals(key)) {
            ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
        }else if ("mulnosumbiztype".equals(key)) {
            this.beforeF7SelectMulnosumbiztype(e);
        }else if ("auxproperty".equals(key)) {
            // The auxiliary property list is narrowed by the helper from the show parameter alone,
            // while the detail list below is also given the view.
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            CalAuxptyFilterHelper.beforeAuxProperty(showParameter);
        }else if ("auxdetailbd".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            CalAuxptyFilterHelper.beforeAuxpropertydetail(showParameter, this.getView());
        }


    }

    // 页面工具栏事件
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // isQueryByFilter is reset to true before dispatch, so any click that is not handled below
        // leaves beforeQuery rebuilding the material list from the filter.
        super.itemClick(evt);
        String key = evt.getItemKey();
        this.isQueryByFilter = true;
        // Each navigation button stores its direction and turns the filter rebuild off before
        // invoking refresh, so both values are in place when beforeQuery runs for that refresh.
        if ("bar_first".equals(key)) {
            this.queryType = "first";
            this.isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_previous".equals(key)) {
            this.queryType = "previous";
            this.isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_next".equals(key)) {
            this.queryType = "next";
            this.isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_last".equals(key)) {
            this.queryType = "last";
            this.isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_viewbill".equals(key)) {// 查看单据。
            viewBill();
        } else if ("refresh".equals(key)) {// 刷新。
            // A refresh item click only turns the filter rebuild off, so beforeQuery takes its
            // paging branch when the page cache holds a first query.
            this.isQueryByFilter = false;
        }
    }
    // 查询前校验过滤条件
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returning false stops the query after a tip is shown; the checks run in order: required
        // fields, org permission, a single period type, period order, the no-sum range rule, and
        // only then the base check.
        DynamicObjectCollection calorgs = (DynamicObjectCollection) this.getModel().getValue("mulcalorg");
        DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("mulcostaccount");
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        // Only null values count as missing here; each message text is loaded by resource key.
        if (calorgs == null || costAccount == null || startPeriod == null || endPeriod == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockDetailRptFormPlugin_0",
                "fi-cal-report", new Object[0]));
            return false;
        }

        // Permission is tested for each selected calculation org, and one org without it blocks
        // the whole query.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (!this.hasPermission(userId, calorgs)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织",
                "StockGatherDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));
            return false;
        }

        // 成本账簿。// 过滤期间类型
        Set<Long> costaccountIdSet = new HashSet<>();
        // Model rows of a multi-select basedata field wrap the chosen record under fbasedataid, so
        // the account id is read from there.
        for (DynamicObject costaccount : costAccount) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }
        Set<Object> calpolicyPeriodtype = new HashSet<>();
        // The period types of the chosen accounts' calculation policies are read from
        // cal_bd_costaccount in one query.
        DynamicObjectCollection costAccountInfoS =
            QueryServiceHelper.query("cal_bd_costaccount", "calpolicy.periodtype",
                new QFilter[] {new QFilter("id", "in", costaccountIdSet)});
        // unique
        for (DynamicObject calpolicy : costAccountInfoS) {
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
        }
        // Types collect in a set, so only distinct period types count: two accounts sharing one
        // type pass, while two different types block the query.
        if (calpolicyPeriodtype.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选的期间类型不一致，不允许同时选择",
                "StockGatherRptFormPlugin_1", "fi-cal-report", new Object[0]));
            return false;
        }
        // 开始期间与结束期间
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (endPeriodNumber < startPeriodNumber) {
            this.getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间",
                "StockDetailRptFormPlugin_1", "fi-cal-report", new Object[0]));
            return false;
        }
        
        // 选择了“不参与统计的业务类型”而“不参与统计的特殊业务范围”为空时，提示且不允许查询
        DynamicObjectCollection mulnosumbiztype = (DynamicObjectCollection) this.getModel().getValue("mulnosumbiztype");
        // Picking business types without a special range is refused, since the types are only
        // selectable within a range; an empty type selection passes.
        if (mulnosumbiztype != null && mulnosumbiztype.size() > 0) {
            String mulnojoinsumrangeStr = (String) this.getModel().getValue("mulnojoinsumrange");
            if (null == mulnojoinsumrangeStr || "".equals(mulnojoinsumrangeStr)) {
                getView().showTipNotification(ResManager.loadKDString("您选择“不参与统计的业务类型”时“不参与统计的特殊业务范围” 不允许为空！",
                    "StockGatherRptFormPlugin_6", "fi-cal-report", new Object[0]));
                return false;
            }
        }
        // The base class check runs last, after every rule above has passed.
        return super.verifyQuery(queryParam);
    }

    /**
     * Tests each selected calculation org against this report's permission item and stops at the
     * first org the user lacks; an empty collection returns true.
     */
    private boolean hasPermission(Long userId, DynamicObjectCollection calorgs) {
        boolean flag = true;
        for (DynamicObject baseData : calorgs) {
            DynamicObject calOrg = baseData.getDynamicObject("fbasedataid");
            if (!PermissionHelper.orgPermVerify(userId, "cal_stockdetailrpt_newrpt", "47150e89000000ac",
                calOrg.getLong("id"))) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    // 组装报表参数
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The show-quantity-columns control is hidden on every query after the base preparation.
        super.beforeQuery(queryParam);
        this.getView().setVisible(Boolean.FALSE, new String[] {"showqtycols"});
        StockDetailRptParam param;
        StringBuilder materialIdStr = null;
        // The page cache key firstQuery, together with isQueryByFilter, decides whether the
        // material list is rebuilt from the filter or the cached paging state is used.
        String firstQuery = this.getPageCache().get("firstQuery");// 判断是否为第一次查询
        if (StringUtils.isEmpty(firstQuery) || this.isQueryByFilter) {
            materialIdStr = new StringBuilder();
            // getBDMaterials returns null when no material start or end is set, so in that case,
            // as in the case where no material matches, this branch stores null for materialIds in
            // the page cache and publishes the parameter straight away.
            DynamicObjectCollection balCol = this.getBDMaterials(queryParam);
            if (balCol == null || balCol.size() == 0) {
                materialIdStr.append(-1L);
                this.getPageCache().put("materialIds", null);
                param = this.createParam(queryParam);
                // The parameter is put into the query's custom params keyed by this class's name,
                // and the method ends here without collecting ids.
                this.getQueryParam().getCustomParam().put(StockDetailNewRptFormPlugin.class.getName(), param);
                return;
            }
            // Ids are deduplicated and each is followed by a comma, e.g. materials 7, 9, 7 give
            // the string 7,9, with a trailing comma.
            Set<String> idSet = new HashSet<>(balCol.size());
            for (DynamicObject balInfo : balCol) {
                String id = String.valueOf(balInfo.getLong("material.id"));
                if (idSet.add(id)) {
                    materialIdStr.append(id).append(',');
                }
            }
        } else {// 针对单物料下的明细查询，分页操作
            if (this.queryType != null) {
                String index = this.getPageCache().get("index");
                String materialIds = this.getPageCache().get("materialIds");
                String[] materialIdArray = materialIds.split(",");
                int indexInt = 0;
                if ("first".equals(this.queryType)) {
                    indexInt = 0;
                } else if ("previous".equals(this.queryType)) {
                    indexInt = Integer.parseInt(index) - 1;
                } else if ("next".equals(this.queryType)) {
                    indexInt = Integer.parseInt(index) + 1;
                } else if ("last".equals(this.queryType)) {
                    indexInt = materialIdArray.length - 1;
                }
            }
        }
        // Both the filter path and the paging path end by building a fresh parameter from the
        // current filter and storing it under the same key.
        param = this.createParam(queryParam);
        this.getQueryParam().getCustomParam().put(StockDetailNewRptFormPlugin.class.getName(), param);
    }

    // 按物料过滤条件查询物料
    private DynamicObjectCollection getBDMaterials(ReportQueryParam queryParam) {
        // Builds a bd_material query from the material range: several picked materials become an
        // id list, a single pick becomes the lower number bound, and materialto the upper bound;
        // e.g. one pick numbered 010 with materialto 050 selects numbers 010 through 050 by string
        // comparison.
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = filterInfo.getDynamicObject("materialto");
        // 1=1 is a neutral start so each bound can be appended with and whether or not the other
        // is present.
        QFilter q = QFilter.of("1=1");
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set<Object> set = new HashSet<Object>(16);
                for (DynamicObject dynamicObject : filter_materialFrom) {
                    set.add(dynamicObject.getPkValue());
                }
                q.and("id", "in", set);
            } else {
                q.and("number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }
        if (filter_materialTo != null) {
            q.and("number", "<=", filter_materialTo.getString("number"));
        }
        DynamicObjectCollection dynamicObjects = null;
        // No query runs when neither bound is given, and the null return lets beforeQuery treat
        // the filter as having no material restriction.
        if (filter_materialFrom != null || filter_materialTo != null) {
            dynamicObjects =
                QueryServiceHelper.query(this.getClass().getName(), "bd_material", "id as material.id",
                    new QFilter[] {q}, (String) null);
        }
        return dynamicObjects;
    }

    // 获取成本账簿与本位币对应的map
    private Map<Long, Long> getCostAccountAndCurrency(Set<Long> costaccountIdSet) {
        // Maps each cost account id to the currency of its calculation policy; accounts with no
        // row are simply absent from the map, and a null result gives an empty map.
        Map<Long, Long> currencyIdMap = new HashMap<Long, Long>(16);
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
            "id, calpolicy.currency", new QFilter[] {new QFilter("id", "in", costaccountIdSet)});
        // 本位币
        if (costAccountInfoS != null) {
            for (DynamicObject calpolicy : costAccountInfoS) {
                currencyIdMap.put(calpolicy.getLong("id"), calpolicy.getLong("calpolicy.currency"));
            }
        }
        return currencyIdMap;
    }

    // 获取期间集合
    private List<Integer> getPeriodNumber(int startPeriodValue, int endPeriodValue,
        DynamicObjectCollection costAccountObjects) {
        // Returns the encoded periods (periodyear*100+periodnumber) of the chosen accounts' period
        // types between the start and end values, ascending, with adjustment periods left out;
        // e.g. bounds 110 and 202 on a twelve-period calendar give 110, 111, 112, 201, 202.
        List<Integer> periods = new ArrayList<>(16);
        // 查出所有期间类型
        Set<Long> costAccountIds = new HashSet<Long>(16);
        for (DynamicObject costAccountInfo : costAccountObjects) {
            // An account row without an id is recorded as 0 rather than skipped.
            Long id = costAccountInfo.get("id") == null ? 0L : costAccountInfo.getLong("id");
            costAccountIds.add(id);
        }
        DynamicObjectCollection costAccountInfos = QueryServiceHelper.query("cal_bd_costaccount",
            "calpolicy.periodtype", new QFilter[] {new QFilter("id", "in", costAccountIds)});
        Set<Long> periodTypeIds = new HashSet<Long>(16);
        for (DynamicObject costAccountInfo : costAccountInfos) {
            // A policy without a period type is recorded as 0; other values are parsed from their
            // string form into longs.
            Long id = costAccountInfo.get("calpolicy.periodtype") == null ? 0L
                : Long.parseLong(costAccountInfo.get("calpolicy.periodtype").toString());
            periodTypeIds.add(id);
        }
        QFilter qBegin =
            new QFilter("periodyear*100+periodnumber", ">=", Integer.valueOf(startPeriodValue));
        qBegin.and("periodyear*100+periodnumber", "<=", Integer.valueOf(endPeriodValue));
        // Limiting rows to the accounts' period types keeps periods of other calendars in
        // bd_period out of the list.
        qBegin.and("periodtype", "in", periodTypeIds);
        qBegin.and("isadjustperiod", "=", Boolean.valueOf(false));
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period",
            "id,periodyear,periodnumber", new QFilter[] {qBegin}, "periodyear asc,periodnumber asc");
        // 条件期间内的期间
        for (DynamicObject info : coll) {
            // A value shared by several period types is kept once, e.g. 103 found under two types
            // appears a single time.
            if (!periods.contains(info.getInt("periodyear") * 100 + info.getInt("periodnumber"))) {
                periods.add(info.getInt("periodyear") * 100 + info.getInt("periodnumber"));
            }
        }
        return periods;
    }

    // 设置物料过滤项
    private void setMaterialFilter(ReportQueryParam queryParam, String filterValue, String filterName) {
        // An existing filter item is overwritten with the new value unless it is materialIds,
        // which keeps its first value; a missing item is added with the given value.
        if (queryParam.getFilter().getFilterItem(filterName) != null) {
            if (!"materialIds".equals(filterName)) {
                queryParam.getFilter().getFilterItem(filterName).setValue(filterValue);
            }
        } else {
            queryParam.getFilter().addFilterItem(filterName, filterValue);
        }
    }

    // 创建参数
    private StockDetailRptParam createParam(ReportQueryParam queryParam) {

        // Copies the filter panel into a StockDetailRptParam: period bounds are encoded as
        // year*100+number and kept with their dates, multi-selects are passed on as collections,
        // and derived values such as id sets, the period list and the account-to-currency map are
        // computed here.
        StockDetailRptParam param = new StockDetailRptParam();

        // Collections from FilterInfo are read by id directly, unlike model values, which are
        // unwrapped through fbasedataid.
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection costAccountObject = filter.getDynamicObjectCollection("mulcostaccount");
        // 开始期间
        int startPeriodValue;
        DynamicObject startPeriodObject = filter.getDynamicObject("startperiod");
        // 结束期间
        DynamicObject endPeriodObject = filter.getDynamicObject("endperiod");
        int endPeriodValue;
        // For example a start of year 1 period 3 and an end of year 1 period 12 give 103 and 112.
        startPeriodValue =
            startPeriodObject.getInt("periodyear") * 100 + startPeriodObject.getInt("periodnumber");
        endPeriodValue = endPeriodObject.getInt("periodyear") * 100 + endPeriodObject.getInt("periodnumber");
        // 期初所属期间开始日期
        Date beginDate = startPeriodObject.getDate("begindate");
        // 期末所属期间结束日期
        Date endDate = endPeriodObject.getDate("enddate");
        // 将 期末所属期间开始日期 作为 结束期间的开始日期
        Date filter_endStartDate = endPeriodObject.getDate("begindate");
        // The end period's begin date is kept apart from endDate, which is the end period's last
        // date, so both edges of the last period reach the parameter.
        param.setFilter_endStartDate(filter_endStartDate);
        String ownerType = (String) filter.getValue("ownertypehead");
        // The owner list comes from the field that matches the owner type: bos_org reads mulowner,
        // bd_supplier and bd_customer read their own lists, and any other type leaves ownerFrom
        // null.
        DynamicObjectCollection ownerFrom = null;
        // 获取所有者或供应商/客户
        switch (ownerType) {
            case "bos_org":
                ownerFrom = filter.getDynamicObjectCollection("mulowner");
                break;
            case "bd_supplier":
                ownerFrom = filter.getDynamicObjectCollection("mulsupplierownerfrom");
                break;
            case "bd_customer":
                ownerFrom = filter.getDynamicObjectCollection("mulcustomerownerfrom");
                break;
            default:
                break;
        }
        DynamicObjectCollection calRange = filter.getDynamicObjectCollection("mulcalrange");
        DynamicObjectCollection storageOrgs = filter.getDynamicObjectCollection("mulstorageorg");
        Set<Long> warehouseGroupIds = ReportUtil.getWarehsGroupSet(filter);
        DynamicObjectCollection warehouses = filter.getDynamicObjectCollection("mulwarehouse");
        DynamicObjectCollection locations = filter.getDynamicObjectCollection("mullocation");
        String[] lotIds = null;
        // Lot numbers arrive as one string split on semicolons, e.g. L1;L2 becomes two entries; an
        // empty string leaves lotIds null.
        if (StringUtils.isNotEmpty(filter.getString("lotnumber"))) {
            lotIds = filter.getString("lotnumber").split(";");
        }
        DynamicObjectCollection projects = filter.getDynamicObjectCollection("mulproject");
        DynamicObjectCollection tracknumbers = filter.getDynamicObjectCollection("multracknum");
        DynamicObjectCollection invTypes = filter.getDynamicObjectCollection("mulinvtype");
        DynamicObjectCollection invStatuss = filter.getDynamicObjectCollection("mulinvstatus");
        String qtyShowCondition = filter.getString("qtyshowcondition");
        String amountShowCondition = filter.getString("amountshowcondition");
        String orderType = filter.getString("ordertype");

        String accountTypes = filter.getString("mulaccounttype");
        Set<String> accountTypeContainer = new HashSet<>(16);
        // Account types arrive comma-separated; a null or empty string leaves the set empty while
        // the raw string is still passed on unchanged.
        if (null != accountTypes && accountTypes.length() != 0) {
            String[] accountTypeValues = accountTypes.split(",");
            for (String accountType : accountTypeValues) {
                accountTypeContainer.add(accountType);
            }
        }

        Boolean onlyqueryemptygroup = filter.getBoolean("onlyqueryemptygroup");// 只查询未分组数据
        boolean onlyShowSumRow = filter.getBoolean("onlyshowsumrow");// 只显示合计行
        boolean topSumRow = filter.getBoolean("topsumrow");// 将合计行置顶
        boolean noshowzeroinout = filter.getBoolean("noshowzeroinout");// 不显示本期收发为零的存货
        boolean showyeartotal = filter.getBoolean("showyeartotal");// 是否显示跨年合计
        // 是否显示总计
        boolean showtotal = filter.getBoolean("showtotal");
        // 本位币
        Long currencyId = filter.getDynamicObject("localcurrency").getLong("id");
        // 条件期间发生信息
        List<Integer> periodNumber = getPeriodNumber(startPeriodValue, endPeriodValue, costAccountObject);
        // Cost account ids are collected into a set, so repeated picks count once; a null
        // collection gives an empty set.
        Set<Long> costAccountIds = new HashSet<Long>(16);
        if (costAccountObject != null) {
            for (DynamicObject costAccount : costAccountObject) {
                long id = costAccount.getLong("id");
                costAccountIds.add(id);
            }
        }
        param.setCostaccountIdSet(costAccountIds);
        DynamicObjectCollection calOrgList = filter.getDynamicObjectCollection("mulcalorg");
        // Calculation org ids follow the same rule: duplicates count once and a null collection
        // gives an empty set.
        Set<Long> calOrgIds = new HashSet<Long>(16);
        if (calOrgList != null) {
            for (DynamicObject calOrg : calOrgList) {
                long id = calOrg.getLong("id");
                calOrgIds.add(id);
            }
        }
        param.setCalorgIdSet(calOrgIds);
        // The currency map is built from the same id set that was just stored in the parameter.
        Map<Long, Long> costAccountAndCurrency = getCostAccountAndCurrency(costAccountIds);
        // 物料开始、结束编码及物料分组标准、物料分组、账簿期间初始化日期范围
        DynamicObjectCollection filter_materialFrom = filter.getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = filter.getDynamicObject("materialto");
        DynamicObject materialgroupstandard = filter.getDynamicObject("materialgroupstandard");
        DynamicObjectCollection materialgroup = filter.getDynamicObjectCollection("mulmaterialgroup");
        // Each entry has the form accountId#year#number, computed in getCostAccountAndStartPeriod
        // from the model rather than from the filter info.
        List<String> accountAndStartPeriod = getCostAccountAndStartPeriod(startPeriodObject);
        DynamicObjectCollection mulMatCategory = filter.getDynamicObjectCollection("mulmatcategory");// 物料分类

        // 赋值
        param.setCostAccountObject(costAccountObject);
        param.setStartPeriodValue(startPeriodValue);
        param.setStartPeriodObject(startPeriodObject);
        param.setEndPeriodObject(endPeriodObject);
        param.setEndPeriodValue(endPeriodValue);
        param.setBeginDate(beginDate);
        param.setEndDate(endDate);
        param.setOwnerFrom(ownerFrom);
        param.setOwnerType(ownerType);
        param.setCalRange(calRange);
        param.setStorageOrgs(storageOrgs);
        param.setWarehouseGroupIds(warehouseGroupIds);
        param.setWarehouses(warehouses);
        param.setLocations(locations);
        param.setLotIds(lotIds);
        param.setProjects(projects);
        param.setTracknumbers(tracknumbers);
        param.setInvTypes(invTypes);
        param.setInvStatuss(invStatuss);

        param.setCurrencyId(currencyId);
        param.setOrderType(orderType);
        param.setOnlyqueryemptygroup(onlyqueryemptygroup);
        param.setAccountTypeContainer(accountTypeContainer);
        param.setAccountTypes(accountTypes);
        param.setPeriodNumber(periodNumber);
        param.setIsNewBalance(this.isNewBalance);
        param.setOnlyshowsumrow(onlyShowSumRow);
        param.setTopsumrow(topSumRow);
        param.setQtyShowCondition(qtyShowCondition);
        param.setAmountShowCondition(amountShowCondition);
        param.setCostAccountAndCurrency(costAccountAndCurrency);
        param.setNoshowzeroinout(noshowzeroinout);// 本期无收发的物料不显示
        param.setMaterialFrom(filter_materialFrom);// 物料开始编码
        param.setMaterialTo(filter_materialTo);// 物料结束编码
        param.setMaterialgroupstandard(materialgroupstandard);// 物料分组标准
        param.setMulmaterialgroup(materialgroup);// 物料分组
        param.setAccountAndStartPeriod(accountAndStartPeriod);// 账簿-开始期间对应集合
        param.setMatcategory(mulMatCategory);
        param.setShowyeartotal(showyeartotal);
        param.setShowtotal(showtotal);
        // Called after the owner list is chosen, since the category helper takes the owner type
        // and owner list as inputs along with the category selection.
        param.initMaterialCategoryHelper(mulMatCategory, "owner,materialcategory", costAccountObject, ownerType,
            ownerFrom);

        // The special range is read from the model rather than from the filter info, unlike the
        // other values in this method.
        String mulnojoinsumrange = (String) this.getModel().getValue("mulnojoinsumrange");
        param.setMulnojoinsumrange(mulnojoinsumrange);
        // 通过 “不参与统计的单据类型多选”值 获取对应的业务类型ID放入Set
        Set<Long> mulnosumbiztypeIdSet = new HashSet<Long>();
        // Ids of business types to leave out of the totals; an unset field gives an empty set.
        DynamicObjectCollection mulnosumbiztypes = filter.getDynamicObjectCollection("mulnosumbiztype");
        if (null != mulnosumbiztypes) {
            for (DynamicObject mulnosumbiztype : mulnosumbiztypes) {
                mulnosumbiztypeIdSet.add(mulnosumbiztype.getLong("id"));
            }
        }
        param.setMulnosumbiztypeIdSet(mulnosumbiztypeIdSet);
        // 获取“不参与统计的单据类型多选”值集合
        Set<String> mulbizbillstrSet = new HashSet<String>();
        // The helper fills the set from the range string; the same call narrows the business type
        // F7 list in beforeF7SelectMulnosumbiztype.
        BplatReportUtil.setMulNoSumBiztypeSet(mulnojoinsumrange, mulbizbillstrSet);
        param.setMulbizbillstrSet(mulbizbillstrSet);

        boolean mulbeginconoutnoindata = filter.getBoolean("mulbeginconoutnoindata");
        param.setMulbeginconoutnoindata(mulbeginconoutnoindata);
        
        // Auxiliary property ids come from the entry rows of the view's model, not from the filter
        // info.
        List<Object> auxptyIds = CalAuxptyFilterHelper.getAuxptyIds(this.getView().getModel());
        param.setAuxptyIds(auxptyIds);

        return param;
    }

    // 获取账簿与其开始期间对应集合
    private List<String> getCostAccountAndStartPeriod(DynamicObject startPeriodObject) {
        // For each chosen cost account, records the later of its own start period and the query's
        // start period; e.g. an account starting at year 1 period 3 with a query from year 1
        // period 6 gives id#1#6, while one starting at period 8 gives id#1#8.
        List<String> accountAndStartPeriodYearMonth = new ArrayList<String>(16);
        // The rows read here are the mulcostaccount selections, and their fbasedataid ids are what
        // PeriodHelper looks up.
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if ((calOrgList != null) && (calOrgList.size() > 0)) {
            Set<Long> calOrgIds = new HashSet<Long>(16);
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            Map<Long, DynamicObject> startPeriods = PeriodHelper.getStartPeriods(calOrgIds);
            for (Map.Entry<Long, DynamicObject> entry : startPeriods.entrySet()) {
                Long costAccountId = entry.getKey();
                DynamicObject startPeriod = entry.getValue();
                int periodyear = 0, periodnumber = 0;
                // A missing start period leaves 0 and 0, which is always lower, so the query's
                // start period is used.
                if (null != startPeriod) {
                    periodyear = startPeriod.getInt("periodyear");
                    periodnumber = startPeriod.getInt("periodnumber");
                }
                int year = startPeriodObject.getInt("periodyear");
                int period = startPeriodObject.getInt("periodnumber");
                if ((periodyear * 100 + periodnumber) < (year * 100 + period)) {
                    periodyear = year;
                    periodnumber = period;
                }
                // The result is a list of strings joined by #, one per entry returned by
                // PeriodHelper, in map order.
                accountAndStartPeriodYearMonth.add(costAccountId + "#" + periodyear + "#" + periodnumber);
            }
        }
        return accountAndStartPeriodYearMonth;
    }

    // 基础资料过滤-仓库
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, IDataModel model) {
        // Warehouses offered are those ReportF7Helper returns for each calculation org together
        // with the chosen storage orgs, narrowed to the chosen warehouse groups and every group
        // below them.
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection) model.getValue("mulstorageorg");
        DynamicObjectCollection calOrgList =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        // id = -1 is the fallback filter when no warehouse id is found, so the list is not left
        // unfiltered.
        QFilter q = new QFilter("id", QCP.equals, -1L);
        Set<Object> warehouseIdSet = new HashSet<Object>();
        for (DynamicObject calOrg : calOrgList) {
            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs,
                calOrg.getDynamicObject("fbasedataid"));
            warehouseIdSet.addAll(set);
        }
        if (warehouseIdSet.size() > 0) {
            q = new QFilter("id", QCP.in, warehouseIdSet);
        }
        // 仓库组
        DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) model.getValue("mulwarehsgroup");
        // With no warehouse group selected, the id filter alone is applied and the method returns.
        if (CommonUtils.isNull4List(mulwarehsgroup)) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            return;
        }
        Set<Long> warehsgroupIds = new HashSet<Long>(16);
        // 获取仓库组对象及其下属仓库组
        for (DynamicObject warehsgroup : mulwarehsgroup) {
            QFilter warehsGroupF = QFilter.of("1!=1");
            DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
            warehsgroupIds.add(warehsgroupDyn.getLong("id"));
            // A longnumber prefix match returns the group itself and groups below it, e.g.
            // longnumber A.B also matches A.B.C, with one query per selected group.
            warehsGroupF.or("longnumber", QCP.like, warehsgroupDyn.getString("longnumber") + "%");
            DynamicObjectCollection warehsGroupColl =
                QueryServiceHelper.query("bd_warehousegroup", "id", new QFilter[] {warehsGroupF});
            for (DynamicObject warehsGroup : warehsGroupColl) {
                warehsgroupIds.add(warehsGroup.getLong("id"));
            }
        }
        if (!warehsgroupIds.isEmpty()) {
            // The group condition is and-ed onto whichever id filter was chosen above, so both
            // must hold.
            q.and("group", QCP.in, warehsgroupIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    // 基础资料过滤-仓位
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        // Locations are limited to all locations of the chosen warehouses, as returned by
        // SCMHelper; with no warehouse chosen the list is held to id -1.
        DynamicObjectCollection warehouses =
            (DynamicObjectCollection) this.getModel().getValue("mulwarehouse");
        QFilter q = new QFilter("id", QCP.equals, -1L);
        if ((warehouses != null) && (warehouses.size() > 0)) {
            Set set = new HashSet();
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    // 基础资料过滤-库存组织
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        // Storage orgs offered are the union of those linked to each chosen calculation org; with
        // none chosen the list is held to id -1.
        QFilter q = new QFilter("id", QCP.equals, -1L);
        if ((calOrgList != null) && (calOrgList.size() > 0)) {
            Set<Long> storageOrgSet = new HashSet<Long>();
            for (DynamicObject calOrg : calOrgList) {
                Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
                List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
                storageOrgSet.addAll(list);
            }
             q = new QFilter("id", QCP.in, storageOrgSet);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    // 基础资料过滤-所有者
    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        // Offers owners from the accounting system of each chosen cost account; accounts with no
        // owners add nothing, and if none are found the id -1 filter stays.
        DynamicObjectCollection costAccounts =
            (DynamicObjectCollection) this.getModel().getValue("mulcostaccount");
        QFilter q = new QFilter("id", QCP.equals, -1L);
        if ((costAccounts != null && !costAccounts.isEmpty())) {
            Set<Long> ownerIds = new HashSet<>();
            for (DynamicObject costAccount : costAccounts) {
                Long[] owner = AccountingSysHelper.getOwners(costAccount.getLong("id"));
                if ((owner != null && owner.length != 0)) {
                    List<Long> owners = Arrays.asList(owner);
                    ownerIds.addAll(owners);
                }
            }
            if (!ownerIds.isEmpty()) {
                q = new QFilter("id", QCP.in, ownerIds);
            }
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    // 基础资料过滤-核算维度
    private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
        // Calculation ranges are limited to those whose costaccount is one of the chosen accounts;
        // with none chosen the list is held to id -1.
        DynamicObjectCollection costaccounts =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        QFilter q = new QFilter("id", QCP.equals, -1L);
        if ((costaccounts != null) && (costaccounts.size() > 0)) {
            Set<Long> costaccountIdSet = new HashSet<Long>();
            for (DynamicObject costaccount : costaccounts) {
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("costaccount", "in", costaccountIdSet);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    // 基础资料过滤-成本账簿
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        // Cost accounts are limited to those whose calorg is one of the chosen calculation orgs;
        // with none chosen the list is held to id -1.
        DynamicObjectCollection calOrgList =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", QCP.equals, -1L);
        if ((calOrgList != null) && (calOrgList.size() > 0)) {
            Set<Long> calOrgIds = new HashSet<Long>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", QCP.in, calOrgIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    // 基础资料过滤-核算组织
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        // 只能过滤出有查询权限的核算组织
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Only orgs the user may query for this report are listed; a null list from
        // PermissionHelper leaves the F7 unfiltered and is only logged.
        List<Long> list =
            PermissionHelper.getUserPermOrgs(userId, "cal_stockdetailrpt_newrpt", "47150e89000000ac");
        if (list != null) {
            logger.info("List 不为null,存货收发存明细表-核算组织List: " + list + " size: " + list.size());
            QFilter q = new QFilter("id", QCP.in, list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            logger.info("List为null,存货收发存明细表-核算组织");
        }
    }

    // 基础资料过滤-所有者
    private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
        // Throwing KDBizException stops the owner F7 and shows the message: first when no cost
        // account is chosen, then when none of the accounts yields any owner.
        DynamicObjectCollection costaccountList =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if ((costaccountList == null) || (costaccountList.size() == 0)) {
            throw new KDBizException(ResManager.loadKDString("请先填写成本账簿。", "ReportUtil_0", "fi-cal-common", new Object[0]));
        }
        Set<Long> ownerIdSet = new HashSet<Long>();
        for (DynamicObject costaccount : costaccountList) {
            Long[] ownerIsArray =
                AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            // Accounts whose accounting system returns no owners are skipped, and owner ids are
            // merged into one set across accounts.
            if ((ownerIsArray == null) || (ownerIsArray.length <= 0))
                continue;
            for (Long id : ownerIsArray) {
                ownerIdSet.add(id);
            }
        }
        if (ownerIdSet.size() == 0) {
            throw new KDBizException(
                ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common", new Object[0]));
        }
        QFilter q = new QFilter("id", QCP.in, ownerIdSet);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    // 基础资料过滤-物料分组
    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
        // Only material groups with status C are offered, further narrowed by the group filter the
        // bd master data service returns for the chosen calculation orgs and group standard; a
        // fixed standard id is used when none is chosen.
        QFilter qFilter = new QFilter("status", QCP.equals, "C");
        DynamicObject materialgroupstandard =
            (DynamicObject) this.getModel().getValue("materialgroupstandard");
        long matgroupstandardId = 730148448254487552L;
        if (materialgroupstandard != null) {
            matgroupstandardId = materialgroupstandard.getLong("id");
        }
        DynamicObjectCollection calOrgList =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        List<Long> orgIds = new ArrayList<>(1);
        for (DynamicObject calOrg : calOrgList) {
            orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }
        // The service result is and-ed onto the status filter and appended to the list's existing
        // filters, not set in place of them.
        QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
            "IMasterDataStandardService", "getGroupByOrgs",
            new Object[] {"bd_material", orgIds, matgroupstandardId, Boolean.FALSE});

        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
            .add(qFilter.and(serviceResponse));
    }

    // 基础资料过滤-物料分组标准
    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
        // With no calculation org selected the standard list is left unfiltered; otherwise it
        // shows the union of standard ids the service returns for each org.
        DynamicObjectCollection calOrgList =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        if ((calOrgList == null) || (calOrgList.size() == 0)) {
            return;
        }
        Set<Long> materialIdSet = new HashSet<Long>();
        for (DynamicObject calOrg : calOrgList) {
            Set<Long> ids =
                (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupStandard",
                    new Object[] {"bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), Boolean.TRUE});
            materialIdSet.addAll(ids);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
            .setFilter(new QFilter("id", "in", materialIdSet));
    }

    // 基础资料过滤-不参与统计的业务类型
    private void beforeF7SelectMulnosumbiztype(BeforeF7SelectEvent e) {
        // Turns the special-range string into bill form keys, then lists only enabled business
        // types of those forms; setQFilters replaces any list filters set earlier, and an empty id
        // list is still applied.
        String mulnojoinsumrangeStr = (String) this.getModel().getValue("mulnojoinsumrange");
        Set<String> mulnosumbiztypeSet = new HashSet<String>(16);
        BplatReportUtil.setMulNoSumBiztypeSet(mulnojoinsumrangeStr, mulnosumbiztypeSet);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qFilter = new QFilter("billentity.billform", "in", mulnosumbiztypeSet);
        qFilter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection bizTypes = QueryServiceHelper.query("bd_biztype", "id", qFilter.toArray());
        List<Object> idList = new ArrayList<Object>(bizTypes.size());
        for (DynamicObject bizType : bizTypes) {
            idList.add(bizType.get("id"));
        }
        QFilter idf = new QFilter("id", QCP.in, idList);
        showParameter.getListFilterParameter().setQFilters(Arrays.asList(idf.toArray()));
    }

    // 基础资料过滤-期间
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        // A null filter from getCostAccountNextPeriodOf means no enable period was found, and the
        // period F7 is blocked with a message.
        DynamicObjectCollection costAccounts =
            (DynamicObjectCollection) this.getModel().getValue("mulcostaccount");
        QFilter q = this.getCostAccountNextPeriodOf(costAccounts);
        if (q == null) {
            String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间", "StockGatherRptFormPlugin_5",
                "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Builds the period list filter: a null selection gives the id -1 filter, while chosen
     * accounts with no row in cal_sysctrlentity, or rows without fbasedataid, give null.
     */
    private QFilter getCostAccountNextPeriodOf(DynamicObjectCollection costAccounts) {
        if (costAccounts == null) {
            return new QFilter("id", QCP.equals, -1L);
        }
        List<Long> costAccountIds = new ArrayList<Long>(16);
        for (DynamicObject costAccount : costAccounts) {
            DynamicObject baseData = costAccount.getDynamicObject("fbasedataid");
            if (baseData != null) {
                costAccountIds.add(baseData.getLong("id"));
            }
        }
        QFilter q = null;
        if (!costAccountIds.isEmpty()) {
            QFilter filter = new QFilter("entry.costaccount.id", QCP.in, costAccountIds);
            String fields =
                "entry.startperiod as id,entry.calpolicy.periodtype as periodtype,entry.startperiod.periodyear as periodyear,entry.startperiod.periodnumber as periodnumber";
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_sysctrlentity", fields, new QFilter[] {filter}, "entry.startperiod");
            // 只取第一条启用期间
            Iterator<Row> iterator = dataSet.iterator();
            // Only the first row, in entry.startperiod order, is used, so with several accounts
            // one account's period type and start period decide the whole list.
            if (iterator.hasNext()) {
                Row row = iterator.next();
                Long periodtype = row.getLong("periodtype");
                Integer periodyear = row.getInteger("periodyear");
                Integer periodnumber = row.getInteger("periodnumber");
                // For a start of year 1 period 10 the conditions admit year 1 periods 10 and above
                // plus any later year, of the same period type and not adjustment periods.
                QFilter filterType = new QFilter("periodtype.id", "=", periodtype);
                QFilter filterYear = new QFilter("periodyear", "=", periodyear);
                QFilter filterNum = new QFilter("periodnumber", ">=", periodnumber);
                QFilter pfilter = filterYear.and(filterNum);
                QFilter pYear = new QFilter("periodyear", ">", periodyear);
                pfilter.or(pYear);
                QFilter q1 = new QFilter("isadjustperiod", "=", '0');
                q = filterType.and(pfilter).and(q1);
            }
        }
        return q;
    }

    // 获取存货余额表的过滤条件
    private QFilter getBalFilter(ReportQueryParam queryParam) {
        // Turns the report filter into a balance table filter: the cost accounts are always
        // included, and each other non-null selection adds an in condition; material bounds follow
        // the same rules as getBDMaterials.
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection costAccounts = filterInfo.getDynamicObjectCollection("mulcostaccount");

        DynamicObjectCollection filter_owner = filterInfo.getDynamicObjectCollection("mulowner");
        DynamicObjectCollection filter_mulcalrange = filterInfo.getDynamicObjectCollection("mulcalrange");
        DynamicObjectCollection filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
        DynamicObjectCollection filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        DynamicObjectCollection filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        DynamicObjectCollection filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = filterInfo.getDynamicObject("materialto");
        String filter_mulaccounttype = filterInfo.getString("mulaccounttype");
        String[] filter_lot = null;
        String lotnumber = filterInfo.getString("lotnumber");
        // 仓库组
        Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        if (StringUtils.isNotEmpty(lotnumber)) {
            filter_lot = lotnumber.split(";");
        }
        DynamicObjectCollection filter_project = queryParam.getFilter().getDynamicObjectCollection("mulproject");

        DynamicObjectCollection filter_invType = queryParam.getFilter().getDynamicObjectCollection("mulinvtype");
        DynamicObjectCollection filter_invStatus = queryParam.getFilter().getDynamicObjectCollection("mulinvstatus");

        Set<Long> costAccountIds = new HashSet<Long>();
        for (DynamicObject costAccount : costAccounts) {
            // A cost account without a primary key is recorded as 0 rather than skipped.
            Long costAccountId = costAccount.getPkValue() == null ? 0L
                : Long.parseLong(costAccount.getPkValue().toString());
            costAccountIds.add(costAccountId);
        }
        QFilter q = new QFilter("costaccount", QCP.in, costAccountIds);
        if (filter_owner != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_owner) {
                set.add(info.getPkValue());
            }
            q.and("owner", QCP.in, set);
        }
        if (filter_storageOrg != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", QCP.in, set);
        }
        // Warehouse groups come from ReportUtil as a set, so emptiness, not null, decides whether
        // a group condition is added.
        if (!warehsGroupSet.isEmpty()) {
            q.and("warehouse.group", QCP.in, warehsGroupSet);
        }
        if (filter_warehouse != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("warehouse", QCP.in, set);
        }
        if (filter_location != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("location", QCP.in, set);
        }
        // Lot numbers are matched as the strings split from the lotnumber field on semicolons.
        if (filter_lot != null) {
            q.and("lot", QCP.in, filter_lot);
        }
        if (filter_project != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());
            }
            q.and("project", QCP.in, set);
        }
        if (filter_invType != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());
            }
            q.and("invtype", QCP.in, set);
        }
        if (filter_invStatus != null) {
            Set set = new HashSet();
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and("invstatus", QCP.in, set);
        }
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set set = new HashSet();
                for (DynamicObject info : filter_materialFrom) {
                    set.add(info.getPkValue());
                }
                q.and("material", QCP.in, set);
            } else {
                // A single picked material becomes a lower bound on material.number, while several
                // picks become an id list.
                q.and("material.number", QCP.large_equals,
                    filter_materialFrom.get(0).getString("number"));
            }
        }
        if (filter_materialTo != null) {
            q.and("material.number", QCP.less_equals, filter_materialTo.getString("number"));
        }
        if (filter_mulcalrange != null) {
            Set<Object> set = new HashSet<Object>();
            for (DynamicObject dynamicObject : filter_mulcalrange) {
                set.add(dynamicObject.getPkValue());
            }
            q.and("calrange", QCP.in, set);
        }
        // Blank pieces are dropped, e.g. ,A,,B yields A and B; if nothing remains no account type
        // condition is added.
        if (StringUtils.isNotEmpty(filter_mulaccounttype)) {
            Set<String> accounttypes = new HashSet<String>(16);
            for (String s : filter_mulaccounttype.split(",")) {
                if (StringUtils.isNotEmpty(s)) {
                    accounttypes.add(s);
                }
            }
            if (!accounttypes.isEmpty()) {
                q.and("accounttype", QCP.in, accounttypes);
            }
        }
        return q;
    }

    /**
     * 查看单据处理
     * 
     * @param evt
     */
    private void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
        // Opens the row's source bill read-only in a new main tab, with bizentityobject as the
        // form id and billid as the key; a billid of the string 0 means the row has no bill, so
        // the click does nothing.
        DynamicObject row = evt.getRowData();
        String billId = row.getString("billid");
        if ("0".equals(billId)) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        String bizEntityObject = row.getString("bizentityobject");
        showParameter.setPkId(billId);
        showParameter.setFormId(bizEntityObject);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 查看核算单据
     */
    private void viewBill() {
    }

    // 业务方法-结束期间
    private void endPeriodChanged() {
        // Keeps the start no later than the end by moving the start to the new end; e.g. a start
        // of 108 and a new end of 105 set the start to the end period; nothing happens while
        // either is empty.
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

    // 业务方法-开始期间
    private void startPeriodChanged() {
        // Mirror of endPeriodChanged: a start later than the end pulls the end up to the start,
        // e.g. start 108 with end 105 sets the end to 108.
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

    // 业务方法-成本账簿
    private void costAccountChanged() {
        // Dependent fields are cleared before the new accounts are read, so ranges and owners
        // picked for earlier accounts do not survive the change.
        DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("mulcostaccount");
        this.getModel().setValue("mulcalrange", null);// 核算维度清空
        this.getModel().setValue("mulowner", null);// 所有者
        this.getModel().setValue("mulsupplierownerfrom", null);
        this.getModel().setValue("mulcustomerownerfrom", null);
        // 选择账簿时带出期间与本位币
        if ((costaccounts != null) && (costaccounts.size() != 0)) {
            Set<Object> calpolicyIdSet = new HashSet<Object>();
            Set<Long> costaccountIdSet = new HashSet<Long>();
            for (DynamicObject costaccount : costaccounts) {
                // Calculation policy ids are gathered to find the local currency; the currency of
                // the first returned policy row is used even when several policies are selected.
                calpolicyIdSet
                    .add(costaccount.getDynamicObject("fbasedataid").getDynamicObject("calpolicy").getPkValue());
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            }
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                new QFilter[] {new QFilter("id", QCP.in, calpolicyIdSet)});
            this.getModel().setValue("localcurrency", coll.get(0).get("currency"));// 本位币

            // Current periods are looked up per account; accounts with no current period are
            // skipped, and if none has one both period fields are cleared.
            Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
            Set<Long> periodIds = new HashSet<Long>();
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
            //获取时最大和最小期间
            Long maxid = Collections.max(periodIds);
            // Collections.min and max compare period ids, and the smaller and larger ids become
            // the start and end periods.
            Long minid = Collections.min(periodIds);
            this.getModel().setValue("startperiod", (periodIds.size() == 0) ? null : minid);
            this.getModel().setValue("endperiod", (periodIds.size() == 0) ? null : maxid);
        } else {
            // With no cost account selected, currency and both periods are cleared together.
            this.getModel().setValue("localcurrency", null);
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        }
    }

    // 业务方法-仓库
    private void warehouseChanged() {
        // Locations are chosen per warehouse, so a warehouse change clears them.
        this.getModel().setValue("mullocation", null);
    }

    // 业务方法-库存组织
    private void storageOrgChanged() {
        // Warehouses are chosen per storage org, so a storage org change clears them.
        this.getModel().setValue("mulwarehouse", null);
    }

    // 添加基础资料过滤监听
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // Each key is looked up as a BasedataEdit; keys with no control are skipped, so the list
        // may name fields that a form lacks.
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = (BasedataEdit) this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    // 页面数据初始化事件
    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults the calculation org from the user's current org, then that org's cost account,
        // and calls costAccountChanged directly so currency and periods are filled; a null or 0
        // org leaves these fields blank.
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockdetailrpt_newrpt");
        // 默认带出核算组织、成本账簿、期间、本位币
        if (calOrgId != null && calOrgId != 0L) {
            Long[] ids = {calOrgId};
            this.getModel().setValue("mulcalorg", ids);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                this.getModel().setValue("mulcostaccount",
                    new Long[] {Long.valueOf(costAccount.getLong("id"))});
                
                // 成本账簿改变后联动
                costAccountChanged();
            }
        }// 设置所有者显示
        // Owner field visibility is set from the mulcalorg value after the defaults, whether or
        // not a default org was found.
        ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "mulcalorg");
        // 如果前台设置了过滤值
        this.resetFilterGrid();
        CalAuxptyFilterHelper.setAuxEntryEnable(this.getView().getModel(), this.getView());
    }
    
    // 重定义报表条件过滤面板
    private void resetFilterGrid() {
        // 1.处理引擎过滤列的问题
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("commonfs");
        // When the form is opened with a serialized StockDetailRptParam in its custom params, the
        // saved condition is put back into the commonfs filter grid and the auxiliary entry is
        // rebuilt from it.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam(StockDetailRptParam.class.getName());
        // 处理条件的保存问题
        if (!StringUtils.isEmpty(openParamStr)) {
            StockDetailRptParam stockDetailRptParam =
                SerializationUtils.fromJsonString(openParamStr, StockDetailRptParam.class);
            if (stockDetailRptParam != null && stockDetailRptParam.getCondition() != null) {
                filterGrid.SetValue(stockDetailRptParam.getCondition());
            }
            if (null == stockDetailRptParam) {
                CalAuxptyFilterHelper.setAuxEntryEnable(this.getView().getModel(), this.getView());
            } else {
                CalAuxptyFilterHelper.buildDetailAuxptyEntry(stockDetailRptParam, this.getModel(), this.getView());
            }
        }

        // Every filter column whose field name is in engage_fields is then removed from the
        // commonfs grid; repeated names in the array collapse in the set.
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        Set<String> set = new HashSet<>(Arrays.asList(engage_fields));
        for (Map<String, Object> info : filterColumns) {
            String fieldName = (String) info.get("fieldName");
            if (!set.contains(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);

    }
    
    // 按期末结存数过滤
    private DataSet filterByQtyCondition(DataSet balDs, String qtyShowCondition) {
        // Keeps rows by the sign of periodendqty: A is = 0, B is <> 0, C is > 0 and D is < 0; e.g.
        // C yields the expression periodendqty > 0; an empty condition returns the data set
        // unchanged.
        if (StringUtils.isNotEmpty(qtyShowCondition)) {
            String sign = "";
            if ("A".equals(qtyShowCondition)) {
                sign = QCP.equals;
            } else if ("B".equals(qtyShowCondition)) {
                sign = "<>";
            } else if ("C".equals(qtyShowCondition)) {
                sign = QCP.large_than;
            } else if ("D".equals(qtyShowCondition)) {
                sign = QCP.less_than;
            }
            balDs = balDs.filter("periodendqty " + sign + " 0");
        }
        return balDs;
    }
    
    // 按期末结存金额过滤
    private DataSet filterByAmountCondition(DataSet balDs, String amountShowCondition) {
        // Same codes as filterByQtyCondition, tested on periodendactualcost; e.g. B yields
        // periodendactualcost <> 0.
        if (StringUtils.isNotEmpty(amountShowCondition)) {
            String sign = "";
            if ("A".equals(amountShowCondition)) {
                sign = QCP.equals;
            } else if ("B".equals(amountShowCondition)) {
                sign = "<>";
            } else if ("C".equals(amountShowCondition)) {
                sign = QCP.large_than;
            } else if ("D".equals(amountShowCondition)) {
                sign = QCP.less_than;
            }
            balDs = balDs.filter("periodendactualcost " + sign + " 0");
        }
        return balDs;
    }

    // 获取余额表期间物料发生数据
    private DynamicObjectCollection getBalMaterialDycs(ReportQueryParam queryParam) {
        // 获取期间范围
        DynamicObject startPeriod = queryParam.getFilter().getDynamicObject("startperiod");
        // Picks the materials to report and returns their summed balance rows: with
        // noshowzeroinout only materials with a receipt or issue in the range are kept; otherwise
        // materials in scope are kept if they moved in the range, carried a nonzero balance into
        // it, or have a nonzero opening.
        DynamicObject endPeriod = queryParam.getFilter().getDynamicObject("endperiod");
        int startPeriodNumber =
            (startPeriod.getInt("periodyear") * 100) + startPeriod.getInt("periodnumber");
        int endPeriodNumber = (endPeriod.getInt("periodyear") * 100) + endPeriod.getInt("periodnumber");

        QFilter inOutFilter = QFilter.of("1 = 1");
        // Entity and column names differ between the two balance models, so each condition below
        // has one variant per model.
        String balEntity = "cal_balance";
        if (this.isNewBalance) {
            balEntity = "cal_bal";
        }
        // 查出期间收发不为零的物料；获取期间收发的物料
        if (queryParam.getFilter().getBoolean("noshowzeroinout")) {
            // Movement means any nonzero in or out quantity or cost in a period between the
            // encoded start and end.
            inOutFilter.and("period", QCP.large_equals, startPeriodNumber);
            inOutFilter.and("period", QCP.less_equals, endPeriodNumber);
            if (this.isNewBalance) {
                inOutFilter.and(QFilter.of(
                    "baseqty_in <> 0 or actualcost_in <> 0 or baseqty_out <> 0 or actualcost_out <> 0"));
            } else {
                inOutFilter.and(QFilter.of(
                    "periodinqty <> 0 or periodinactualcost <> 0 or periodissueqty <> 0 or periodissueactualcost <> 0"));
            }
            // getBalFilter supplies the scope from the report filter, and a new one is built for
            // each query in this method.
            DynamicObjectCollection inOutMaterials =
                QueryServiceHelper.query(balEntity, "material.id", new QFilter[] {getBalFilter(queryParam), inOutFilter});
            Set<Long> inOutMaterialIds = new HashSet<Long>(inOutMaterials.size());
            for (DynamicObject inOutMaterial : inOutMaterials) {
                Long materialId = inOutMaterial.getLong("material.id");
                inOutMaterialIds.add(materialId);
            }
            // 设置过滤条件
            QFilter q = new QFilter("material.id", QCP.in, inOutMaterialIds);
            QFilter[] qFilters = {q};
            // 返回余额表数据
            return filterQtyAndAmount(qFilters, queryParam);
        }
        // 获取指定范围内所有物料；
        DynamicObjectCollection materials =
            QueryServiceHelper.query(balEntity, "material.id",  new QFilter[] {getBalFilter(queryParam)});
        // All materials in scope, whether or not they moved in the range.
        Set<Long> materialIds = new HashSet<Long>(materials.size());
        for (DynamicObject material : materials) {
            Long materialId = material.getLong("material.id");
            materialIds.add(materialId);
        }

        // 获取期间收发物料
        inOutFilter.and("period", QCP.large_equals, startPeriodNumber);
        inOutFilter.and("period", QCP.less_equals, endPeriodNumber);
        if (this.isNewBalance) {
            inOutFilter.and(QFilter.of(
                "baseqty_in <> 0 or actualcost_in <> 0 or baseqty_out <> 0 or actualcost_out <> 0"));
        } else {
            inOutFilter.and(QFilter.of(
                "periodinqty <> 0 or periodinactualcost <> 0 or periodissueqty <> 0 or periodissueactualcost <> 0"));
        }
        DynamicObjectCollection inOutMaterials =
            QueryServiceHelper.query(balEntity, "material.id", new QFilter[] {getBalFilter(queryParam), inOutFilter});
        Set<Long> inOutMaterialIds = new HashSet<Long>(inOutMaterials.size());
        for (DynamicObject inOutMaterial : inOutMaterials) {
            Long materialId = inOutMaterial.getLong("material.id");
            inOutMaterialIds.add(materialId);
        }
        // 获取期间无收发物料
        Set<Long> noInOutMaterials = new HashSet<Long>(materialIds);
        // Materials in scope with no movement in the range, e.g. scope {1,2,3} with movement in
        // {2} leaves {1,3} to test for balances.
        noInOutMaterials.removeAll(inOutMaterialIds);

        // 无收无结为零的物料不显示
        // 获取 有期末且期末不为零的物料
        QFilter q1 = new QFilter("material.id", QCP.in, noInOutMaterials);
        // A record before the start whose endperiod reaches the start covers the start period, so
        // its nonzero ending balance is what the range opens with.
        q1.and("period", QCP.less_than, startPeriodNumber);
        q1.and("endperiod", QCP.large_equals, startPeriodNumber);
        if (this.isNewBalance) {
            q1.and(QFilter.of("baseqty_bal <> 0 or actualcost_bal <> 0"));
        } else {
            q1.and(QFilter.of("periodendqty <> 0 or periodendactualcost <> 0"));
        }
        DynamicObjectCollection hasEndMaterials =
            QueryServiceHelper.query(balEntity, "material.id", new QFilter[] {q1, getBalFilter(queryParam)});
        Set<Long> hasBeginEndMaterialIds = new HashSet<Long>(inOutMaterialIds.size());
        for (DynamicObject hasBeginMaterial : hasEndMaterials) {
            Long materialId = hasBeginMaterial.getLong("material.id");
            hasBeginEndMaterialIds.add(materialId);
        }
        // 获取 有期初数且期初数不为零的物料
        QFilter q2 = QFilter.of("period != 0");// 排除期初数
        // Non-initial records up to the start period with a nonzero beginning, or initial records
        // at period 0 with a nonzero beginning, count as having an opening; this query is not
        // limited to the no-movement set.
        q2.and("period", QCP.less_equals, startPeriodNumber);
        if (this.isNewBalance) {
            q2.and(QFilter.of("baseqty <> 0 or actualcost <> 0 "));
            q2.or(QFilter.of("period = 0").and(QFilter.of("baseqty <> 0 or actualcost <> 0 ")));
        } else {
            q2.and(QFilter.of("periodbeginqty <> 0 or periodbeginactualcost <> 0 "));
            q2.or(QFilter.of("period = 0")
                .and(QFilter.of("periodbeginqty <> 0 or periodbeginactualcost <> 0 ")));
        }

        DynamicObjectCollection hasBeginMaterials =
            QueryServiceHelper.query(balEntity, "material.id", new QFilter[] {q2, getBalFilter(queryParam)});
        // 合并有期末有期初物料
        for (DynamicObject hasBeginMaterial : hasBeginMaterials) {
            Long materialId = hasBeginMaterial.getLong("material.id");
            hasBeginEndMaterialIds.add(materialId);
        }
        // 合并有收发物料
        hasBeginEndMaterialIds.addAll(inOutMaterialIds);
        // The final set is the union of moved materials and those with a carried or opening
        // balance, and only this id list filters the balance read in filterQtyAndAmount.
        QFilter q3 = new QFilter("material.id", QCP.in, hasBeginEndMaterialIds);
        QFilter[] qFilters = {q3};
        // 返回余额表数据
        return filterQtyAndAmount(qFilters, queryParam);
    }

    // 过滤期初和期末数量金额
    private DynamicObjectCollection filterQtyAndAmount(QFilter[] qFilters, ReportQueryParam queryParam) {

        // Reads balance rows of the chosen materials, attaches material groups when asked, sums
        // per material, applies the ending quantity and amount conditions, and returns the rows
        // ordered by material number.
        DataSet balDs = null;
        if (this.isNewBalance) {
            // For cal_bal the columns are renamed to the cal_balance names, so the grouping and
            // conditions below work on one set of field names for both models.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bal", CalBalanceModelHelper.getDimFields(true)
                    + ",material.id,material.number,baseqty_in as periodinqty,actualcost_in as periodinactualcost,baseqty_out as periodissueqty,actualcost_out as periodissueactualcost,baseqty_bal as periodendqty,actualcost_bal as periodendactualcost",
                qFilters, (String) null);
            // Rows are first grouped by the balance dimensions plus material, taking the max of
            // the quantities and the sum of the costs in each group.
            balDs = dataSet.groupBy(
                (CalBalanceModelHelper.getDimFields(false) + ",material.id,material.number").split(","))
                .max("periodinqty").sum("periodinactualcost").max("periodissueqty").sum("periodissueactualcost")
                .max("periodendqty").sum("periodendactualcost").finish()
                .orderBy(new String[] {"material.number"});
        } else {
            balDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_balance",
                "material.id,material.number,periodinqty,periodinactualcost,periodissueqty,periodissueactualcost,periodendqty,periodendactualcost",
                qFilters, "material.number");
        }
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject materialgroupstandard = filterInfo.getDynamicObject("materialgroupstandard");
        DynamicObjectCollection filter_materialgroupfrom = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        // Groups are left out only when neither a group standard nor any group is chosen.
        boolean notShowMaterialGroup = materialgroupstandard == null
            && (filter_materialgroupfrom == null || filter_materialgroupfrom.size() < 1);
        // 判断是否显示物料分组，及是否过滤特定物料分组
        DataSet materialGroupDs =
            ReportUtil.getClassifiedMaterialDataSet(filterInfo, notShowMaterialGroup, materialgroupstandard);
        balDs = filterByMaterialGroup(balDs, materialGroupDs);
        // The second grouping sums each material's rows, e.g. two rows with ending quantity 3 and
        // 4 become one row with 7, before the sign conditions are tested.
        DataSet balFilterQtyAmountDs = balDs.groupBy(new String[] {"material.id", "material.number"})
            .sum("periodinqty").sum("periodinactualcost").sum("periodissueqty").sum("periodissueactualcost")
            .sum("periodendqty").sum("periodendactualcost").finish();
        // 按期末数量、金额条件过滤
        balFilterQtyAmountDs = filterByQtyCondition(balFilterQtyAmountDs, queryParam.getFilter().getString("qtyshowcondition"));
        balFilterQtyAmountDs = filterByAmountCondition(balFilterQtyAmountDs, queryParam.getFilter().getString("amountshowcondition"));
        balFilterQtyAmountDs = balFilterQtyAmountDs.orderBy(new String[] {"material.number"});
        // 转换余额表数据Dataset 为  DynamicObjectCollection
        return ORM.create().toPlainDynamicObjectCollection(balFilterQtyAmountDs);
    }


    // 关联物料分组
    private DataSet filterByMaterialGroup(DataSet balDs, DataSet materialGroupDs) {
        // Emptiness is tested on a copy so balDs itself stays available for the join; with no
        // balance rows or no group data the set is returned as is.
        if (balDs.copy().isEmpty() || materialGroupDs == null || materialGroupDs.isEmpty()) {
            return balDs;
        }
        // Rows are joined where material.id equals the group set's material, keeping all balance
        // columns and adding the group column.
        return balDs.join(materialGroupDs).on("material.id", "material")
            .select(balDs.getRowMeta().getFieldNames(), new String[] {"group"}).finish();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Applies the same enable rule for the business type field as propertyChanged, once data
        // has been bound to the form.
        super.afterBindData(e);
        String mulnojoinsumrangeStr = (String) this.getModel().getValue("mulnojoinsumrange");
        if (StringUtils.isEmpty(mulnojoinsumrangeStr)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"mulnosumbiztype"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"mulnosumbiztype"});
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // After the base handling of a new row, the helper resets which auxiliary entry fields are
        // enabled.
        super.afterAddRow(e);
        CalAuxptyFilterHelper.setAuxEntryEnable(this.getModel(), this.getView());
    }
    
    @Override
    public void click(EventObject evt) {
        // Click events go to the auxiliary filter helper, which receives this plugin and the view.
        CalAuxptyFilterHelper.click(evt, this, this.getView());
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Closed dialog callbacks also go to the auxiliary filter helper with the view.
        CalAuxptyFilterHelper.closedCallBack(evt, this.getView());
    }
    
    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        // After the base loads a scheme's filters, the helper restores the auxiliary entry from
        // the same scheme.
        super.loadOtherEntryFilter(scheme);
        CalAuxptyFilterHelper.loadOtherEntryFilter(scheme, this.getView().getModel(), this.getView());
    }
    
    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        // Saving of the auxentry rows is handed to the helper together with the view.
        CalAuxptyFilterHelper.saveEntryFilter(this.getView(), "auxentry");
    }


}
