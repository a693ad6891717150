/*
 * Drives a sales estimate detail report that shows one material at a time, built from completed
 * cost records. afterCreateNewData fills default values into the filter panel, and verifyQuery
 * checks it. The beforeF7Select handlers narrow each lookup list, and propertyChanged keeps
 * dependent fields consistent. Before each query, beforeQuery either rebuilds the ordered list of
 * distinct material ids from the filters or moves through that list when a navigation button is
 * clicked. It passes the chosen id to the query as the filter item currentMaterialId. The page
 * cache keys firstQuery, currentMaterialId, materialIds and index carry this state from
 * beforeQuery to afterQuery and to the next query, where afterQuery enables the navigation buttons
 * and fills the header fields.
 */
package kd.fi.cal.report.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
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
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Registers itself as the before-F7 listener on the lookup fields, so that beforeF7Select below
 * receives every lookup opened on those fields.
 */
public class SalesEstimateDetailRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener{
	/**
	 * Navigation direction set by beforeItemClick: "first", "previous", "next" or "last". Empty
	 * means keep showing the cached current material. beforeQuery reads it only when
	 * isQueryByFilter is false.
	 */
	private String queryType = "";
    /**
     * When true, the next beforeQuery rebuilds the material list from the filter values.
     * beforeItemClick resets it to true on every toolbar click and sets it to false only for the
     * four navigation buttons.
     */
    private boolean isQueryByFilter = true;
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs when the form's data is created. It fills in the accounting org and, through
        // setCostAccountByCalOrg, the cost account, currency, calculation system, policy and both
        // periods from that org.
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        // default the accounting org from the user's current org
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId,"cal_salesestimatedetairpt");
        // Both null and 0 mean no accounting org was found for the user, so the org, cost account
        // and periods are left empty for the user to choose.
        if ((calOrgId != null) && (calOrgId.longValue()!=0))
        {
            this.getModel().setValue("mulcalorg", calOrgId);
            setCostAccountByCalOrg(calOrgId);
        }

        // The result panel stays hidden until a query has run; afterQuery makes it visible again.
        this.getView().setVisible(false, new String[] { "flexpanelap5" });
        ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "mulcalorg");
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returning false stops the query. The checks run in order: required fields, then org
        // permission, then period order, and each failure shows its own tip.
        IDataModel model = this.getModel();
        DynamicObject calOrg = (DynamicObject)model.getValue("mulcalorg");
        DynamicObject costAccount = (DynamicObject)model.getValue("costaccount");
        DynamicObject startPeriod = (DynamicObject)model.getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject)model.getValue("endperiod");
        // The message starts with a fixed prefix, and each missing field appends its label
        // followed by a two-character separator, so several gaps are reported in one tip.
        StringBuilder errMsg = new StringBuilder(ResManager.loadKDString("请检查必录项：","SalesEstimateDetailRptFormPlugin_0", "fi-cal-report", new Object[0]));
        boolean isLack = false;
        if (calOrg == null) {
            errMsg.append(ResManager.loadKDString("核算组织, ","SalesEstimateDetailRptFormPlugin_1", "fi-cal-report", new Object[0]));
            isLack = true;
        }
        if (costAccount == null) {
            errMsg.append(ResManager.loadKDString("成本账簿, ","SalesEstimateDetailRptFormPlugin_2", "fi-cal-report", new Object[0]));
            isLack = true;
        }
        if (startPeriod == null) {
            errMsg.append(ResManager.loadKDString("开始期间, ","SalesEstimateDetailRptFormPlugin_3", "fi-cal-report", new Object[0]));
            isLack = true;
        }
        if (endPeriod == null) {
            errMsg.append(ResManager.loadKDString("结束期间, ","SalesEstimateDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
            isLack = true;
        }
        if (isLack) {
            // Dropping the last two characters removes the separator after the final label. isLack
            // guarantees at least one label was appended, so the prefix is never cut.
            this.getView().showTipNotification(errMsg.substring(0, errMsg.length() - 2));
            return false;
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Checks the selected accounting org against the user's permission for this report entity
        // and permission item. The item id is passed exactly as written.
        if (!PermissionHelper.orgPermVerify(userId,"cal_salesestimatedetairpt","47150e89000000ac", calOrg.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织","StockGatherDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));
            return false;
        }
        // Builds a sortable period key as year times 100 plus period number. For example, year 7
        // period 12 gives 712 and year 8 period 1 gives 801, so 712 < 801 orders them correctly
        // while period numbers stay below 100.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber) {
            this.getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间","SalesEstimateDetailRptFormPlugin_5", "fi-cal-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Chooses which material the report shows. On the navigation path it moves along the
        // cached list; on the filter path it queries cost records and starts a new list at its
        // first material.
        super.beforeQuery(queryParam);

        // firstQuery is absent until a filter query has cached a list. After that it holds
        // "false", which only marks that the cache keys are filled.
        String firstQuery = this.getPageCache().get("firstQuery");
        String currentMaterialId = null;
        String materialIds = "";
        String index = null;
        // The navigation path needs both a cached list and a navigation click; any other query
        // rebuilds the list from the filters.
        if ((!StringUtils.isEmpty(firstQuery)) && (!this.isQueryByFilter)) {
            currentMaterialId = this.getPageCache().get("currentMaterialId");
            materialIds = this.getPageCache().get("materialIds");
            index = this.getPageCache().get("index");

            if (this.queryType.equals("")) {
                currentMaterialId = this.getPageCache().get("currentMaterialId");
            }
            else {
                // materialIds is a comma-joined id list and index is the position of the current
                // id. For example, "11,22,33" with index "1" and "next" gives indexInt 2 and
                // current material "33".
                String[] materialIdArray = materialIds.split(",");
                // afterQuery disables first/previous at index 0, next/last at the final index, and
                // all four when the list is empty, so the buttons that move the index are only
                // clickable while a neighbour exists.
                int indexInt = Integer.parseInt(index);
                if (this.queryType.equals("first")) {
                    indexInt = 0;
                } else if (this.queryType.equals("previous")) {
                    indexInt--;
                } else if (this.queryType.equals("next")) {
                    indexInt++;
                } else if (this.queryType.equals("last")) {
                    indexInt = materialIdArray.length - 1;
                }
                 currentMaterialId = materialIdArray[indexInt];
                 index = String.valueOf(indexInt);
            }

        } else {
            // The filter path keeps only cost records in status C on top of the panel's
            // conditions.
            QFilter balFilter = getBalFilter(queryParam);
            QFilter billStatus=new QFilter("billstatus", "=", "C");
            balFilter.and(billStatus);
            // Returns one row per cost record entry, sorted by material number, so one material
            // can appear on many rows.
            DynamicObjectCollection balCol = QueryServiceHelper.query("cal_costrecord","entry.material.id, entry.material.number",
                    balFilter.toArray(), "entry.material.number");
            // No matching records: id -1 and index -1 are cached. afterQuery reads index -1 to
            // disable all navigation and id -1 to clear the header material.
            if (balCol.size() == 0) {
                firstQuery = "false";
                currentMaterialId = String.valueOf(-1L);
                materialIds = "";
                index = "-1";
            } else {
                // The set drops repeated ids while the builder keeps first-seen order, which
                // follows the material number sort. For example, rows with ids 5, 5, 9 give
                // "5,9,".
                Set<String> idSet = new HashSet(balCol.size());
                StringBuilder materialIdStr = new StringBuilder();
                for (DynamicObject balInfo : balCol) {
                    String id =String.valueOf(balInfo.get("entry.material.id"));
                    if (idSet.add(id)) {
                        materialIdStr.append(id).append(',');
                    }
                }
                firstQuery = "false";
                // The first row's material is also the first id in the list, which keeps it
                // consistent with index 0.
                currentMaterialId =String.valueOf( balCol.get(0).getLong("entry.material.id"));
                // Strips the trailing comma. The list is non-empty here because at least one id
                // was appended.
                materialIds = materialIdStr.substring(0, materialIdStr.length() - 1);
                index = "0";
            }
        }

        // Later queries update the existing item instead of adding a second one, so the query
        // parameters hold exactly one currentMaterialId.
        if (queryParam.getFilter().getFilterItem("currentMaterialId") != null)
        {
            queryParam.getFilter().getFilterItem("currentMaterialId").setValue(currentMaterialId);
        }
        else {
            queryParam.getFilter().addFilterItem("currentMaterialId", currentMaterialId);
        }
        // All four keys are cached so that afterQuery and the next navigation query see the same
        // list, position and current id.
        this.getPageCache().put("currentMaterialId", currentMaterialId);
        this.getPageCache().put("firstQuery", firstQuery);
        this.getPageCache().put("index", index);
        this.getPageCache().put("materialIds", materialIds);
    }

    private QFilter getBalFilter(ReportQueryParam queryParam) {
        // Builds the cost record filter from the filter panel. It reads the cost account and both
        // periods without null checks, which verifyQuery covers before a query runs.
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        DynamicObject startPeriod = filterInfo.getDynamicObject("startperiod");
        DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
        DynamicObjectCollection filter_ownerFrom = null;
        // The owner type decides which owner collection is read: org owners, supplier owners or
        // customer owners. Any other or empty type leaves it null.
        String filter_ownertype = (String)filterInfo.getValue("ownertypehead");
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if ("bos_org".equals(filter_ownertype))
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulowner");
            else if ("bd_supplier".equals(filter_ownertype))
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
            else if ("bd_customer".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }
        DynamicObjectCollection filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");

        Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(queryParam.getFilter());

        DynamicObjectCollection filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        DynamicObjectCollection filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        String filter_mullot = filterInfo.getString("mullot");
        DynamicObjectCollection filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = filterInfo.getDynamicObject("materialto");
        DynamicObjectCollection filter_customerFrom = filterInfo.getDynamicObjectCollection("mulcustomer");
        DynamicObject filter_customerTo = filterInfo.getDynamicObject("customerto");
        String filter_billno = filterInfo.getString("billno");
        DynamicObjectCollection filter_billtype = filterInfo.getDynamicObjectCollection("mulbilltype");
        // Every record must belong to the selected cost account. The conditions below are all
        // ANDed onto this one.
        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());

        // Keeps records booked from the start period's begin date to the end period's end date,
        // plus older records whose writeoffstatus is B.
        QFilter qmaterial = new QFilter("bookdate",">=", startPeriod.getDate("begindate"))
                .and("bookdate","<=",endPeriod.getDate("enddate"));
        qmaterial = qmaterial.or(new QFilter("bookdate","<", startPeriod.getDate("begindate"))
                .and("writeoffstatus", "=", "B"));
        q.and(qmaterial);

        // The lot condition is an exact match and is added only when lot text was entered.
        if ((filter_mullot != null) && (!filter_mullot.equals(""))) {
            q.and("entry.lot", "=", filter_mullot);
        }
        // ReportUtil adds the owner conditions for the chosen owner type directly into q.
        ReportUtil.getOwnerFilter(q,filter_ownertype,filter_ownerFrom,"cal_costrecord");
        // Each multi-select collection that is present becomes an "in" condition on its selected
        // primary keys.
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
        // With several materials selected, they are matched by id. A single selected material
        // instead acts as the lower bound on material number, forming a range with materialto.
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set<Object> set = new HashSet();

                for (DynamicObject info : filter_materialFrom) {
                    set.add(info.getPkValue());
                }
                q.and("entry.material", "in", set);
            } else {
                q.and("entry.material.number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }
        // The materialto upper bound is applied whenever it is set. For example, one selected
        // material numbered A10 and materialto A20 keep numbers from A10 to A20.
        if (filter_materialTo != null) {
            q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
        }
        if (filter_customerFrom != null)
        {
            // Customers use the same rule. The upper bound applies only when at most one customer
            // is picked, because mulCustomerChanged clears and disables customerto when more than
            // one customer is picked.
            if (filter_customerFrom.size() > 1) {
                Set<Object> set = new HashSet();

                for (DynamicObject info : filter_customerFrom) {
                    set.add(info.getPkValue());
                }
                q.and("customer", "in", set);
            } else {
                q.and("customer.number", ">=", filter_customerFrom.get(0).getString("number"));
                if (filter_customerTo != null) {
                    q.and("customer.number", "<=", filter_customerTo.getString("number"));
                }
            }
        } else if (filter_customerTo != null) {
            // With no customers selected, customerto alone still limits customer numbers from
            // above.
            q.and("customer.number", "<=", filter_customerTo.getString("number"));
        }

        // The bill number condition is an exact match, added only for non-empty text.
        if (filter_billno != null && filter_billno.length() >= 1) {
            q.and("billnumber", "=", filter_billno);
        }
        // Selected bill types are matched on bizentityobject. Without a selection, the filter
        // falls back to the business types listed in the common setting outsplitebiztype, the same
        // setting that feeds the bill type lookup.
        if (filter_billtype != null) {
            Set<Object> set = new HashSet();

            for (DynamicObject billtype : filter_billtype) {
                set.add(billtype.getPkValue());
            }
            q.and("bizentityobject", "in", set);
        }else{

            DynamicObject setting = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("outsplitebiztype");

            Set<Object> set = new HashSet();

            for (DynamicObject bizobject : bizobjects) {
                // Each setting entry references a basedata object under fbasedataid, and the
                // filter collects that object's primary key.
                set.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("bizentityobject", "in", set);

        }
        return q;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Shows the result panel, sets the navigation buttons from the cached index and list
        // length, and fills the header fields.
        super.afterQuery(queryParam);
        this.getView().setVisible(true, new String[] { "flexpanelap5" });
        String index = this.getPageCache().get("index");
        int indexInt = Integer.parseInt(index);
        // Index -1 means the last filter query found no materials, so all four navigation buttons
        // are disabled.
        if (indexInt == -1) {
            this.getView().setEnable(Boolean.FALSE, new String[] { "bar_first", "bar_previous", "bar_next", "bar_last" });
        } else {
            String materialIds = this.getPageCache().get("materialIds");
            String[] materialIdArray = materialIds.split(",");
            // Disables first/previous at the first material and next/last at the last. For
            // example, with three materials index 1 enables all four, while a single material
            // disables all four.
            if (indexInt == 0) {
                this.getView().setEnable(Boolean.FALSE, new String[] { "bar_first", "bar_previous" });
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] { "bar_first", "bar_previous" });
            }
            if (indexInt == materialIdArray.length - 1) {
                this.getView().setEnable(Boolean.FALSE, new String[] { "bar_next", "bar_last" });
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] { "bar_next", "bar_last" });
            }
        }
        IDataModel model = this.getModel();
        // Copies the cost account used by this query into the header, and hyperLinkBillNoClick
        // reads the account from there.
        model.setValue("head_costaccount", model.getValue("costaccount"));
        // The -1 sentinel from beforeQuery means no material, so the header material is cleared
        // rather than set to -1.
        if (String.valueOf(-1L).equals(this.getPageCache().get("currentMaterialId"))) {
            model.setValue("head_material", null);
        } else {
            model.setValue("head_material", this.getPageCache().get("currentMaterialId"));
        }
        // The header period reads as the start period name, a dash, then the end period name.
        model.setValue("head_period", ((DynamicObject)model.getValue("startperiod")).getString("name") + "-" + ((DynamicObject)model.getValue("endperiod")).getString("name"));
    }

    @Override
    public void registerListener(EventObject e) {
        // Listens for toolbar clicks, attaches this plugin to each named lookup field, and reacts
        // to hyperlinks in the report list only when the billnumber column is clicked.
        super.registerListener(e);
        this.addItemClickListeners(new String[] { "toolbarap" });
        // Names with no control on the form are skipped by the null check in addF7Listener.
        this.addF7Listener(this, new String[] { "mulcalorg", "costaccount", "startperiod", "endperiod", "mulstorageorg", "mulwarehouse", "mullocation", "mulmaterial", "materialto", "mulcustomer", "customerto", "mulbilltype", "mulowner", "multracknum" });
        ReportList report = (ReportList)this.getControl("reportlistap");
        report.addHyperClickListener(new HyperLinkClickListener() {
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if ("billnumber".equals(key)) {
                    SalesEstimateDetailRptFormPlugin.this.hyperLinkBillNoClick(evt);
                }
            }
        });
    }

    protected void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
        // Finds the cost record for the clicked row, matching its bill number, the header cost
        // account, issplitcreate '0', status C, calbilltype OUT and, when present, the row's
        // bookdate. It opens that record read-only in a new main tab, and nothing happens when no
        // record matches.
        DynamicObject row = evt.getRowData();
        String billnumber = row.getString("billnumber");
        Date bookdate = row.getDate("bookdate");
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("head_costaccount");
        Object costAccountId   = costAccount.getPkValue();
        QFilter qFilter = new QFilter("billnumber", "=", billnumber);
        qFilter.and("costaccount", "=", costAccountId);
        qFilter.and("issplitcreate", "=", Character.valueOf('0'));
        QFilter billStatusf=new QFilter("billstatus", "=", "C");
        qFilter.and(billStatusf);
        qFilter.and("calbilltype", "=", "OUT");
        // The book date further separates records that share a bill number, and the condition is
        // skipped when the row has no date.
        if (bookdate != null) {
            qFilter.and("bookdate", "=", bookdate);
        }
        DynamicObject costRecordRow = QueryServiceHelper.queryOne("cal_costrecord", "id", qFilter.toArray());
        if (costRecordRow != null) {
            String billid = String.valueOf(costRecordRow.get("id"));
            if("0".equals(billid)){  // no real cost record to open
    			return;
    		}
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(billid);
            // The record is shown through the cal_costrecord_subentity form in view status, using
            // the found id as its primary key.
            showParameter.setFormId("cal_costrecord_subentity");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    private void addF7Listener(BeforeF7SelectListener form, String... f7Names) {
        // Looks up each named control as a basedata edit and adds the listener to every one that
        // exists.
        BasedataEdit f7 = null;
        for (String f7Name : f7Names) {
          f7 = (BasedataEdit)this.getControl(f7Name);
          if (f7 != null)
            f7.addBeforeF7SelectListener(form); }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Routes the opening lookup by field name to the matching filter builder. Fields with no
        // branch, such as mulcustomer and customerto, open with the list's default filter.
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key))
            beforeF7Select4CalOrg(e);
        else if ("costaccount".equals(key))
            beforeF7Select4CostAccount(e);
        else if (("startperiod".equals(key)) || ("endperiod".equals(key)))
            beforeF7Select4Period(e);
        else if ("mulstorageorg".equals(key))
            beforeF7Select4StorageOrg(e);
        else if ("mulwarehouse".equals(key))
        	ReportUtil.beforeF7Select4Warehouse(e,getModel(),"mulcalorg");
        else if ("mullocation".equals(key))
            beforeF7Select4Location(e);
        else if ("mulbilltype".equals(key))
            beforeF7Select4BillType(e);
        else if (("mulmaterial".equals(key)) || ("materialto".equals(key)))
            ReportF7Helper.beforeF7Select4Material(e);
        else if ("mulowner".equals(key))
            ReportUtil.beforeF7Select4Mulcalorgowner(e,this.getModel());
        else if ("ownerto".equals(key))
            ReportUtil.beforeF7Select4ownerto(e,this.getModel());
        else if ("multracknum".equals(key))
            ReportUtil.beforeF7Select4MulTrackNum(e,this.getModel());
    }

    private void beforeF7Select4BillType(BeforeF7SelectEvent e) {
        
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("outsplitebiztype");
        Set<Object> set = new HashSet();
        for (DynamicObject bizobject : bizobjects) {
            set.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
        }
        QFilter q = new QFilter("number", "in", set);
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        // Chooses location candidates in priority order: locations of the selected warehouses,
        // then locations under the selected storage orgs' warehouses, then all locations under
        // storage orgs linked to the accounting org.
        DynamicObjectCollection warehouses = (DynamicObjectCollection)this.getModel().getValue("mulwarehouse");
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection)this.getModel().getValue("mulstorageorg");
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue("mulcalorg");
        
        QFilter q = new QFilter("id", "=", Long.valueOf(-1L));

        if ((warehouses != null) && (warehouses.size() > 0)) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : warehouses) {
                // Each multi-select row holds the selected warehouse under fbasedataid.
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        else if ((storageOrgs != null) && (storageOrgs.size() > 0)) {
            Set<Object> set = new HashSet();
            for (DynamicObject info : storageOrgs) {
                // Looks up warehouses by storage org number. A warehouse id is collected only when
                // its org's location lookup returns non-null, and locations are then fetched for
                // all collected warehouses.
                Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(info.getDynamicObject("fbasedataid").getString("number"));
                Long[] locationIds = SCMHelper.getAllLocationIDs(warehouseIds);
                if (locationIds != null) {
                    for (Long id : warehouseIds) {
                        set.add(id);
                    }
                }
            }

            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        } else {
        	// With neither warehouses nor storage orgs chosen, the accounting org is required. The
        	// KDBizException stops the lookup and shows the message.
        	if (calOrg == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择核算组织","SalesEstimateDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
            }
            // Storage orgs are found from the accounting org through OrgServiceHelper.getAllToOrg,
            // with the codes passed exactly as written.
            List<Long> storageOrgIds = OrgServiceHelper.getAllToOrg("10","05",calOrg.getLong("id"), Long.valueOf(0));
            Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(storageOrgIds.toArray(new Long[0]));
            Long[] locationIds = SCMHelper.getAllLocationIDs(warehouseIds);
            q = new QFilter("id", "in", locationIds);
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
        // Offers only storage orgs linked to the selected accounting org, and throws
        // KDBizException when no org is selected.
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue("mulcalorg");
        QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
        if (calOrg != null) {
            List<Long> storageOrgIds = OrgServiceHelper.getAllToOrg("10","05",calOrg.getLong("id"), Long.valueOf(0));
            q = new QFilter("id", "in", storageOrgIds);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            return; 
        }
        throw new KDBizException(ResManager.loadKDString("请先选择核算组织","SalesEstimateDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
    }

    private void beforeF7Select4Owner(BeforeF7SelectEvent e)
    {
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costAccount != null) {
            q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            return;
        }
        else {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿","SalesEstimateDetailRptFormPlugin_7", "fi-cal-report", new Object[0]));
        }
    }

    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        // The period list comes from PeriodHelper's filter for the current cost account value,
        // which is passed even when it is empty.
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        // Offers only cost accounts whose calorg is the selected accounting org, and throws
        // KDBizException when no org is selected.
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        q.and("enable", "=", Character.valueOf('1'));
        if (calOrg != null) {
            q = new QFilter("calorg", "=", calOrg.getPkValue());
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            return;
        }
        else {
            throw new KDBizException(ResManager.loadKDString("请先选择核算组织","SalesEstimateDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
        }
    }

    private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
        // Limits the list to orgs the user holds this report's permission on. A null list from the
        // helper leaves the lookup unfiltered.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_salesestimatedetairpt", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    public void beforeItemClick(BeforeItemClickEvent e) {
        // Every click resets isQueryByFilter, so the normal query button uses the filter path. The
        // four navigation buttons set a direction and clear the flag before invoking refresh,
        // because beforeQuery reads both fields.
        super.itemClick(e);
        String key = e.getItemKey();
        this.isQueryByFilter = true;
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
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
    	// Dispatches edits so that fields depending on the changed one are cleared, refilled or
    	// enabled.
    	super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key))
            calOrgChanged();
        else if ("costaccount".equals(key))
            costAccountChanged();
        else if ("mulmaterial".equals(key))
            ReportUtil.mulMaterialChanged(this.getModel(),this.getView());
        else if ("mulcustomer".equals(key))
            mulCustomerChanged();
        else if ("mulstorageorg".equals(key))
            mulStorageOrgChanged();
        else if ("mulwarehouse".equals(key))
            mulWarehouseChanged();
        else if ("startperiod".equals(key))
            startPeriodChanged();
        else if ("endperiod".equals(key))
            endPeriodChanged();
        else if ("ownertypehead".equals(key))
        	ReportUtil.ownertypeChanged(this.getModel(), this.getView());
        else if("mulwarehsgroup".equals(key))
    		ReportUtil.warehsgroupChanged(this.getModel());
    }

    private void endPeriodChanged() {
        // If the new end period falls before the start, the start is pulled down to the end. For
        // example, start key 805 with end 803 makes the start period 803.
        DynamicObject startPeriod = (DynamicObject)this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject)this.getModel().getValue("endperiod");
        if ((startPeriod != null) && (endPeriod != null)) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                this.getModel().setValue("startperiod", endPeriod.getPkValue());
            }
        }
    }

    private void startPeriodChanged() {
        // If the new start period falls after the end, the end is pushed up to the start, so the
        // range never inverts.
        DynamicObject startPeriod = (DynamicObject)this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject)this.getModel().getValue("endperiod");
        if ((startPeriod != null) && (endPeriod != null)) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber)
                this.getModel().setValue("endperiod", startPeriod.getPkValue());
        }
    }

    private void mulWarehouseChanged() {
        // Locations are offered by warehouse, so a warehouse change clears the chosen locations.
        this.getModel().setValue("mullocation", null);
    }

    private void mulStorageOrgChanged() {
        // Warehouses depend on storage orgs, so a storage org change clears the chosen warehouses.
        this.getModel().setValue("mulwarehouse", null);
    }

    private void mulCustomerChanged() {
        // customerto is enabled when zero or one customer is chosen. When the collection is null
        // or holds several customers, it is cleared and disabled, which getBalFilter relies on.
        DynamicObjectCollection coll = (DynamicObjectCollection)this.getModel().getValue("mulcustomer");

        if ((coll != null) && (coll.size() <= 1)) {
            this.getView().setEnable(Boolean.TRUE, new String[] { "customerto" });
        } else {
            this.getModel().setValue("customerto", null);
            this.getView().setEnable(Boolean.FALSE, new String[] { "customerto" });
        }
    }

    private void costAccountChanged() {
        // A cleared cost account empties currency, both periods, calculation system and policy.
        // Otherwise the system and policy are copied, the currency is read from the policy record,
        // and both periods are set to the account's current period.
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.getModel().setValue("localcurrency", null);
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            this.getModel().setValue("calsystem", null);
            this.getModel().setValue("calpolicy", null);
        } else {
            this.getModel().setValue("calsystem", costAccount.get("calsystem"));
            this.getModel().setValue("calpolicy", costAccount.get("calpolicy"));
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue()).toArray());
            if (coll == null) {
                return;
            }
            this.getModel().setValue("localcurrency", coll.get(0).get("currency"));
            DynamicObject period = PeriodHelper.getCurrentPeriod(Long.valueOf(costAccount.getLong("id")));
            // Without a current period, the start and end periods keep their previous values.
            if (period == null) {
                return;
            }
            this.getModel().setValue("startperiod", Long.valueOf(period.getLong("id")));
            this.getModel().setValue("endperiod", Long.valueOf(period.getLong("id")));
        }
    }

    private void calOrgChanged() {
        // Storage orgs and owners belong to the old accounting org, so they are cleared first.
        IDataModel model = this.getModel();
        model.setValue("mulstorageorg", null);
        model.setValue("mulowner", null);
        DynamicObject calOrg = (DynamicObject)model.getValue("mulcalorg");
        if (calOrg == null) {
            model.setValue("costaccount", null);
        } else {
            // The cost account is taken from the new org or cleared when the org has none, and the
            // owner type is reset to org owners.
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
            if (costAccount != null)
                model.setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
            else {
                model.setValue("costaccount", null);
            }
            model.setValue("ownertypehead", "bos_org");
        }
    }

    private void setCostAccountByCalOrg(Long calOrg) {
        // Fills the same fields as costAccountChanged for the org's cost account, but reads the
        // policy id straight off the account. The cost account is set last, and it is cleared when
        // the org has none.
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        if (costAccount != null) {
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter("id", "=", Long.valueOf(costAccount.getLong("calpolicy"))).toArray());
            this.getModel().setValue("localcurrency", coll.get(0).get("currency"));
            this.getModel().setValue("calsystem", costAccount.get("calsystem"));
            this.getModel().setValue("calpolicy", costAccount.get("calpolicy"));
            DynamicObject period = PeriodHelper.getCurrentPeriod(Long.valueOf(costAccount.getLong("id")));
            if (period != null) {
                this.getModel().setValue("startperiod", Long.valueOf(period.getLong("id")));
                this.getModel().setValue("endperiod", Long.valueOf(period.getLong("id")));
            }
            this.getModel().setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
        } else {
            this.getModel().setValue("costaccount", null);
        }
    }
}
