/*
 * Drives a report form for inventory cost-difference details that shows one material at a time and
 * lets the user page through a list of materials. When the user runs a filter query, beforeQuery
 * builds that list, either from balance rows (getBalMaterialDycs with getBalFilter, using cal_bal
 * or cal_balance depending on isNewBalance) or from bills that carry the entered bill number. It
 * keeps the comma-joined ids, the current index and the current material in the page cache, and
 * passes the current material to the query as the "currentMateiralId" filter item. The paging
 * toolbar buttons set queryType and invoke refresh, and beforeQuery then moves the index.
 * afterQuery turns the paging buttons on or off and fills the header fields. F7 listeners narrow
 * the pick lists by the chosen org, cost account or warehouses, and property-change handlers clear
 * or reset dependent fields.
 */
package kd.fi.cal.report.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.MaterialCategoryHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * 存货成本差异明细表-报表插件
 */
public class StockDifferDetailRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener{
	/**
	 * Set only by the paging buttons to "first", "previous", "next" or "last". beforeQuery reads
	 * it to pick the next index and sets it back to null afterwards, so null means "keep the
	 * current material".
	 */
	private String queryType = null;
	/**
	 * When true, the next beforeQuery rebuilds the material list from the filter. beforeItemClick
	 * sets it to true on every click and back to false for the paging and refresh items.
	 */
	private boolean isQueryByFilter = true;
	private static final Log logger = LogFactory.getLog(StockDifferDetailRptFormPlugin.class);
	
	/** 新旧库存切换 **/
	private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

	/**
	 * Cached per filter query. beforeQuery sets it to null when it rebuilds the list, and
	 * getMaterialCategoryToMaterialIds creates it lazily on first use.
	 */
	private MaterialCategoryHelper materialCategoryHelper = null;
	
	/**
	 * Wires up three kinds of events: toolbar item clicks, the before-F7 hook for each listed
	 * basedata field, and hyperlink clicks in the report grid.
	 */
	@Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        ReportList report = (ReportList)this.getControl("reportlistap");
        // addF7Listener skips any name whose control is not a BasedataEdit present on the form, so
        // listing a field that is missing from the layout is harmless.
        addF7Listener(this, new String[] { "calorg", "costaccount","mulcalrange","mulstorageorg","mulwarehouse",
        		"mullocation","startperiod", "endperiod","mulmaterial","materialto","mulowner","multracknum" });
        
        report.addHyperClickListener(new HyperLinkClickListener()
        {
            public void hyperLinkClick(HyperLinkClickEvent evt)
            {
                String key = evt.getFieldName();
                // Only the bill number column opens a source bill. Clicks on other hyperlink
                // columns are ignored.
                if ("billno".equals(key))
                {
                    hyperLinkBillNoClick(evt);
                }
            }

        });
    }

	/**
	 * Routes each field change to the handler that resets the fields that depend on it. Fields not
	 * named here need no follow-up.
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String key = e.getProperty().getName();
        // A new cost account clears the calculation ranges and refills the currency and both
        // periods.
        if ("costaccount".equals(key)){
        	costAccountChanged();
        }else if ("mulmaterial".equals(key)){
        	ReportUtil.mulMaterialChanged(getModel(), getView());
        }else if ("calorg".equals(key)){
        	ReportUtil.calOrgChanged(getModel());
        }else if ("mulstorageorg".equals(key)){
        	storageOrgChanged();
        }else if ("mulwarehouse".equals(key)){
        	warehouseChanged();
        }else if ("startperiod".equals(key)){
        	// The start and end period handlers keep start <= end by moving the other field, not
        	// by rejecting the change.
        	startPeriodChanged();
    	}else if ("endperiod".equals(key)){
    		endPeriodChanged();
    	}else if("mulwarehsgroup".equals(key)){
			//集团仓库 联动清空 仓库
			ReportUtil.warehsgroupChanged(getModel());
		}else if("ownertypehead".equals(key)){
			ReportUtil.ownertypeChanged(getModel(), getView());
		}
    }

	/**
	 * Each branch installs a list filter on the F7 dialog about to open, so the user can only pick
	 * values that fit what is already chosen on the form.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
        if ("calorg".equals(key)){
        	beforeF7Select4Calorg(e);
        }else if ("costaccount".equals(key)){
        	beforeF7Select4CostAccount(e);
        }else if ("mulcalrange".equals(key)){
			beforeF7Select4MulCalrange(e);
        }else if ("mulstorageorg".equals(key)){
        	beforeF7Select4Storageorg(e);
        }else if ("mulwarehouse".equals(key)){
        	ReportUtil.beforeF7Select4Warehouse(e, getModel());
        }else if ("mullocation".equals(key)){
        	beforeF7Select4Location(e);
        }else if ("startperiod".equals(key) || "endperiod".equals(key)){
        	beforeF7Select4Period(e);
        }else if ("mulmaterial".equals(key) || "materialto".equals(key)){
        	ReportF7Helper.beforeF7Select4Material(e);
        }else if("mulowner".equals(key)){
        	ReportUtil.beforeF7Select4Mulcalorgowner(e, this.getModel());
		} else if ("ownerto".equals(key)) {
			ReportUtil.beforeF7Select4ownerto(e, this.getModel());
		} else if ("multracknum".equals(key)) {
			ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
		}
	}
	
	/**
	 * Every click first resets isQueryByFilter to true. A click on any item other than the paging
	 * and refresh items therefore makes the next beforeQuery rebuild the material list. The paging
	 * items record a direction and invoke refresh, so beforeQuery moves through the cached list
	 * instead.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		isQueryByFilter = true;
		if ("bar_first".equals(key)){
			this.queryType = "first";
			isQueryByFilter = false;
			getView().invokeOperation("refresh");
		}else if ("bar_previous".equals(key)){
			this.queryType = "previous";
			isQueryByFilter = false;
			getView().invokeOperation("refresh");
		}else if ("bar_next".equals(key)){
			this.queryType = "next";
			isQueryByFilter = false;
			getView().invokeOperation("refresh");
		}else if ("bar_last".equals(key)){
			this.queryType = "last";
			isQueryByFilter = false;
			getView().invokeOperation("refresh");
		}else if ("bar_viewbill".equals(key)){
			this.viewBill();
		}else if("refresh".equals(key)){
			// A plain refresh leaves queryType null, so beforeQuery re-sends the material already
			// shown.
			isQueryByFilter = false;
		}
	}
	
	/**
	 * Blocks the query unless all four required fields are set, the user has permission on the
	 * accounting org, and the end period is not before the start period.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam)
    {
        DynamicObject calorg = (DynamicObject)this.getModel().getValue("calorg");
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        DynamicObject startPeriod = (DynamicObject)this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject)this.getModel().getValue("endperiod");
        if((calorg!=null)&&(costAccount!=null) && (startPeriod!=null) && (endPeriod!=null)){
        	Long userId = Long.valueOf(RequestContext.get().getUserId());
        	if (!PermissionHelper.orgPermVerify(userId, "cal_stockdifferdetailrpt", "47150e89000000ac", calorg.getLong("id"))){
        		getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织", "StockGatherDetailRptQueryPlugin_9", "fi-cal-report",new Object[] {}));
        		return false;
        	}
        	// Periods are compared as periodyear*100 + periodnumber. For example, year 2 period 11
        	// gives 211 and year 3 period 1 gives 301, so any later year compares greater as long
        	// as periodnumber stays below 100.
        	int startPeriodNumber = startPeriod.getInt("periodyear")*100 + startPeriod.getInt("periodnumber");
			int endPeriodNumber = endPeriod.getInt("periodyear")*100 + endPeriod.getInt("periodnumber");		
			if (endPeriodNumber < startPeriodNumber){
				getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间","StockDetailRptFormPlugin_1",  "fi-cal-report",new Object[] {}));
				return false;
			}
        	return super.verifyQuery(queryParam);
        }else{
        	getView().showTipNotification(ResManager.loadKDString("请检查必录项","StockDetailRptFormPlugin_0",  "fi-cal-report",new Object[] {}));
        	return false;
        }
    }
	
	/**
	 * Decides which single material the report query covers and updates the paging state in the
	 * page cache. The three cache keys index, materialIds and currentMateiralId must stay
	 * consistent, because afterQuery and later paging steps read them.
	 */
	@Override
    public void beforeQuery(ReportQueryParam queryParam)
    {
        super.beforeQuery(queryParam);
        String firstQuery = getPageCache().get("firstQuery");
        // An empty "firstQuery" means nothing has been queried on this page yet, so the list is
        // always built the first time, even if isQueryByFilter were false.
        if (StringUtils.isEmpty(firstQuery) || isQueryByFilter) {
        	//点击查询按钮时
        	materialCategoryHelper = null;
        	
			StringBuilder materialIdStr =  new StringBuilder();
			DynamicObjectCollection balCol = getBalMaterialDycs(queryParam);
			
			// With no matching balance rows, the sentinel "-1" becomes both the current material
			// and the index. afterQuery reacts to it by disabling all paging buttons and clearing
			// the header material fields.
			if(balCol.size()==0) {
				String currentMateiralId = String.valueOf(-1);
	        	if (queryParam.getFilter().getFilterItem("currentMateiralId") != null) {
					queryParam.getFilter().getFilterItem("currentMateiralId").setValue(currentMateiralId);
				} else {
					queryParam.getFilter().addFilterItem("currentMateiralId", currentMateiralId);
				}
	        	getPageCache().put("currentMateiralId", currentMateiralId);
	        	getPageCache().put("firstQuery", "false");
	        	getPageCache().put("index", "-1");
	        	return;
			}
			// The set keeps each material id once while materialIdStr keeps the order of balCol.
			// For example, rows for materials 7, 7, 3 give "7,3,".
			Set<String> idSet = new HashSet<>(balCol.size());
			for(DynamicObject balInfo:balCol){
				String id = String.valueOf(balInfo.getLong("material.id"));
				if(idSet.add(id))
				materialIdStr.append(id).append(',');
			}
			
			// When a bill number is given, the materials on cost records, cost adjustment bills
			// and standard cost difference bills with that number are gathered.
			String billno = queryParam.getFilter().getString("fbillno");
        	Set<Long> billnoMatIds = new HashSet<>(16);
        	if (!StringUtils.isEmpty(billno)) {
        		//按单号取各种单物料
        		QFilter costRecordQ = new QFilter("billno", QCP.equals, billno);
        		// Each of the three queries selects only the material id column of the bill
        		// entries, filtered by the same billno condition.
        		DataSet costRecordMaterials = QueryServiceHelper.queryDataSet(StockDifferDetailRptFormPlugin.class.getName(),
        				"cal_costrecord", "entry.material.id", costRecordQ.toArray(), null);
        		for(Row costRecord:costRecordMaterials) {
        			billnoMatIds.add(costRecord.getLong("entry.material.id"));
        		}
        		DataSet costAdjustMaterials = QueryServiceHelper.queryDataSet(StockDifferDetailRptFormPlugin.class.getName(),
        				"cal_costadjustbill", "entryentity.material.id", costRecordQ.toArray(), null);
        		for(Row costAdjust:costAdjustMaterials) {
        			billnoMatIds.add(costAdjust.getLong("entryentity.material.id"));
        		}
        		DataSet stdCostDiffMaterials = QueryServiceHelper.queryDataSet(StockDifferDetailRptFormPlugin.class.getName(),
        				"cal_stdcostdiffbill", "entryentity.material.id", costRecordQ.toArray(), null);
        		for(Row stdCostDiff:stdCostDiffMaterials) {
        			billnoMatIds.add(stdCostDiff.getLong("entryentity.material.id"));
        		}
            }	
			// This defaults to the first balance material. If the bill-number path runs, it is
			// overwritten by the first id the loop visits in the hash set, matching index 0.
			String currentMateiralId = String.valueOf(balCol.get(0).getLong("material.id"));
        	// Any material found by bill number replaces the balance-derived list entirely. Those
        	// materials are not intersected with it, and they are paged in HashSet iteration
        	// order.
        	if(!billnoMatIds.isEmpty()) {
        		StringBuilder billnoMaterialIdStr =  new StringBuilder();
        		for(Long id:billnoMatIds) {
        			if (billnoMaterialIdStr.length() == 0) {
        				currentMateiralId  = String.valueOf(id);
        			}
        			billnoMaterialIdStr.append(id).append(',');
        		}
        		// Drops the trailing comma, e.g. "11,12," becomes "11,12". afterQuery and the
        		// paging branch split this string back on ','.
        		getPageCache().put("materialIds", billnoMaterialIdStr.substring(0, billnoMaterialIdStr.length()-1));
        	}
        	else {
        		// materialIdStr is non-empty here because balCol had at least one row, so removing
        		// the last character cannot go out of range.
        		getPageCache().put("materialIds", materialIdStr.substring(0, materialIdStr.length()-1));
        	}
        	
        	getPageCache().put("firstQuery", "false");
        	// A fresh list always starts at index 0, which matches currentMateiralId chosen above.
        	getPageCache().put("index", "0");
        	getPageCache().put("currentMateiralId", currentMateiralId);
        	// Updates the filter item if a previous query already added it, otherwise adds it, so
        	// the query parameter carries exactly one current material.
        	if (queryParam.getFilter().getFilterItem("currentMateiralId") != null) {
				queryParam.getFilter().getFilterItem("currentMateiralId").setValue(currentMateiralId);
			} else {
				queryParam.getFilter().addFilterItem("currentMateiralId", currentMateiralId);
			}
        } else {
        	// A null queryType means a plain refresh, so the material already shown is kept.
        	// queryType is a field that is set only by the paging buttons and is reset after each
        	// paging step.
        	if (queryType == null){
            	String currentMateiralId = getPageCache().get("currentMateiralId");
            	if (queryParam.getFilter().getFilterItem("currentMateiralId") != null) {
    				queryParam.getFilter().getFilterItem("currentMateiralId").setValue(currentMateiralId);
    			} else {
    				queryParam.getFilter().addFilterItem("currentMateiralId", currentMateiralId);
    			}
        	}else{
        		// Computes the new position from the cached index. For example, with materialIds
        		// "5,8,9" and index 1, "next" gives 2 (material 9), "previous" gives 0 (material
        		// 5) and "last" gives 2.
        		String index = getPageCache().get("index");
        		String materialIds = getPageCache().get("materialIds");
        		String[] materialIdArray =materialIds.split(",");
        		int indexInt = 0;
        		if ("first".equals(queryType)){
        			indexInt = 0;
        		}else if ("previous".equals(queryType)){
        			indexInt = Integer.parseInt(index) - 1;
        		}else if ("next".equals(queryType)){
        			indexInt = Integer.parseInt(index) + 1;
        		}else if ("last".equals(queryType)){
        			indexInt = materialIdArray.length - 1;
        		}
        		// The index is not range-checked here. afterQuery disables first/previous at index
        		// 0 and next/last at the final index, which keeps paging clicks inside the array.
        		String currentMateiralId = materialIdArray[indexInt];
        		getPageCache().put("index", String.valueOf(indexInt));
        		getPageCache().put("currentMateiralId", currentMateiralId);
        		if (queryParam.getFilter().getFilterItem("currentMateiralId") != null) {
        			queryParam.getFilter().getFilterItem("currentMateiralId").setValue(currentMateiralId);
				} else {
					queryParam.getFilter().addFilterItem("currentMateiralId", currentMateiralId);
				}
        		// Cleared so that a later plain refresh re-sends the same material instead of
        		// moving again.
        		queryType = null;
        	}
        }
    }
	
	/**
	 * Sets the paging buttons from the cached index and copies the current selection into the
	 * header display fields.
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		String index = getPageCache().get("index");
		int indexInt = Integer.parseInt(index);
		// Index -1 comes from an empty material list, so there is nothing to page through.
		if (indexInt == -1){
			getView().setEnable(Boolean.FALSE, new String[] {"bar_first", "bar_previous", "bar_last", "bar_next"});
		}else{
			String materialIds = getPageCache().get("materialIds");
			String[] materialIdArray =materialIds.split(",");
			// With a single material the index is both 0 and length-1, so both checks below
			// disable all four buttons.
			if (indexInt == 0){
				getView().setEnable(Boolean.FALSE, new String[] {"bar_first", "bar_previous"});
			}else{
				getView().setEnable(Boolean.TRUE, new String[] {"bar_first", "bar_previous"});
			}
			if (indexInt == materialIdArray.length - 1){
				getView().setEnable(Boolean.FALSE, new String[] {"bar_last", "bar_next"});
			}else{
				getView().setEnable(Boolean.TRUE, new String[] {"bar_last", "bar_next"});
			}
		}
		// The header fields only show the values for the current page. They are copied from the
		// filter fields after each query.
		getModel().setValue("head_costaccount", getModel().getValue("costaccount"));
		// The sentinel is compared as the string "-1", the same form in which beforeQuery stored
		// it.
		if (String.valueOf(-1L).equals(getPageCache().get("currentMateiralId"))) {
			getModel().setValue("head_material", null);
			getModel().setValue("head_materialcategory", null);
		} else {
			getModel().setValue("head_material", getPageCache().get("currentMateiralId"));
			// calorg is non-null here because verifyQuery refused the query without it.
			Long orgid = (Long)((DynamicObject)getModel().getValue("calorg")).getLong("id");
			Long materialid = Long.valueOf(getPageCache().get("currentMateiralId"));
			getModel().setValue("head_materialcategory",MaterialCategoryHelper.getMaterialCategory(orgid, materialid));
		}
		// Shows the range as "<start name>-<end name>". Both periods were checked non-null by
		// verifyQuery.
		getModel().setValue("head_period", ((DynamicObject)getModel().getValue("startperiod")).getString("name") 
				+ "-" + ((DynamicObject)getModel().getValue("endperiod")).getString("name"));
	}
	
	/**
    * 货位过滤（根据单据上所选的仓库过滤）
    */
    private void beforeF7Select4Location(BeforeF7SelectEvent e){
	   // Limits locations to those of the selected warehouses. With no warehouse chosen, the
	   // filter is pinned to id -1 instead of leaving the list open.
	   DynamicObjectCollection warehouses = (DynamicObjectCollection)getModel().getValue("mulwarehouse");
		QFilter q = new QFilter("id", "=", -1L);
		if (warehouses != null && warehouses.size() > 0){
			Set set = new HashSet();
			for (DynamicObject info : warehouses){
				// Each entry of a multi-select basedata field holds the chosen record under
				// "fbasedataid", so the warehouse id is read from there.
				set.add(Long.valueOf(info.getDynamicObject("fbasedataid").getLong("id")));
			}
			q = new QFilter("id", QCP.in, SCMHelper.getAllLocationIDs(set
					.toArray()));
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter()
				.setFilter(q);
    }
    
    /**
     * 库存组织过滤（根据所选核算组织过滤）
     */
     private void beforeF7Select4Storageorg(BeforeF7SelectEvent e){
		 // Offers only the storage orgs that OrgHelper links to the chosen accounting org. Without
		 // an accounting org, the filter is pinned to id -1.
		 DynamicObject calOrg = (DynamicObject)getModel().getValue("calorg");
		 QFilter q = new QFilter("id", "=", -1L);
		 if (calOrg != null){
			 List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
			 q = new QFilter("id", "in", list);
		 }
		 ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter()
				.setFilter(q);
     }
        
    /**
     * 	货主过滤
     */
    private void beforeF7Select4Owner(BeforeF7SelectEvent e){
		// Restricts owners to the ids AccountingSysHelper returns for the chosen cost account, or
		// pins the filter to id -1 when there is none.
		DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
		QFilter q = new QFilter("id", "=", -1L);
		if (costAccount != null)
		 {
			q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter()
				.setFilter(q);
    }
    
    /**
	 * 成本计算范围过滤
	 */
    private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e){
	     // Calculation ranges are filtered by the cost account they belong to. This is why
	     // costAccountChanged clears mulcalrange.
	     DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
	     QFilter q=new QFilter("id","=",-1L);
	     if(costAccount!=null){
	     q=new QFilter("costaccount","=",costAccount.getPkValue());
	     }
	     ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);   
    }
    
    /**
	   * 成本账簿过滤
	*/
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e){
		   // Offers only cost accounts whose calorg is the chosen accounting org.
		   DynamicObject calOrg = (DynamicObject)getModel().getValue("calorg");
		   QFilter q=new QFilter("id","=",-1L);
		   if(calOrg!=null){
		     q=new QFilter("calorg","=",calOrg.getPkValue());
		   }
		   ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);     
    }
    
    /**
   	 * 	核算组织
   	*/
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e){
    	// Offers only the accounting orgs the user is permitted to use in this report. If the
    	// permission helper returns null, the list is left unfiltered and the case is only logged.
    	Long userId = Long.valueOf(RequestContext.get().getUserId());
		List<Long> list = PermissionHelper.getUserPermOrgs(userId,
				"cal_stockdifferdetailrpt", "47150e89000000ac");
	    if (list != null){
	    	logger.info("List 不为null,存货成本差异明细表-核算组织"+"List: "+list+" size: "+list.size());
			QFilter q = new QFilter("id", "in", list);
			((ListShowParameter)e.getFormShowParameter()).getListFilterParameter()
					.setFilter(q);
	    } 
	    else{
	    	logger.info("List为null,存货成本差异明细表-核算组织");
	    }
    }
    
    /**
	 * 	期间控制
	*/
	private void beforeF7Select4Period(BeforeF7SelectEvent e){
		// The period filter comes from PeriodHelper for the chosen cost account. A null filter
		// means periods are not enabled for that account, and the thrown KDBizException stops the
		// dialog from opening with the message.
		DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
		QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);
		if (null == q){
			String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间","StockGatherRptFormPlugin_5",  "fi-cal-report",new Object[] {});
			throw new KDBizException(errorMsg);
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
    
	/**
	 * 	查询单据表公共过滤条件
	 */
	private QFilter getBalFilter(ReportQueryParam queryParam) 
    {   	
		// Builds the common condition on balance rows from the report filter. It reads costAccount
		// without a null check, so callers rely on verifyQuery having required it.
		DynamicObject costAccount = queryParam.getFilter().getDynamicObject("costaccount");
	    //货主
		String filter_ownertype = queryParam.getFilter().getString("ownertypehead");
		DynamicObjectCollection filter_owner = null;
		if (StringUtils.isNotEmpty(filter_ownertype)) {
			if ("bos_org".equals(filter_ownertype)) {
				filter_owner = queryParam.getFilter().getDynamicObjectCollection("mulowner");
			} else if ("bd_supplier".equals(filter_ownertype)) {
				filter_owner = queryParam.getFilter().getDynamicObjectCollection("mulsupplierownerfrom");
			} else if ("bd_customer".equals(filter_ownertype)) {
				filter_owner = queryParam.getFilter().getDynamicObjectCollection("mulcustomerownerfrom");
			}
		}
        DynamicObjectCollection filter_calrange= queryParam.getFilter().getDynamicObjectCollection("mulcalrange");
        DynamicObjectCollection filter_storageOrg = queryParam.getFilter().getDynamicObjectCollection("mulstorageorg");
        DynamicObjectCollection filter_warehouse = queryParam.getFilter().getDynamicObjectCollection("mulwarehouse");
        DynamicObjectCollection filter_location = queryParam.getFilter().getDynamicObjectCollection("mullocation");

        DynamicObjectCollection filter_materialFrom = queryParam.getFilter().getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = queryParam.getFilter().getDynamicObject("materialto");
        
        DynamicObjectCollection filter_mulMaterialCategory = queryParam.getFilter().getDynamicObjectCollection("mulmatcategory");

		String[] filter_lot = null;
		String lotnumber = queryParam.getFilter().getString("lotnumber");
		if (StringUtils.isNotEmpty(lotnumber)) {
			// Lot numbers are typed as one ';'-separated string. For example, "L1;L2" becomes
			// ["L1","L2"] and is matched with an in condition.
			filter_lot =lotnumber.split(";");
		}
        DynamicObjectCollection filter_project=queryParam.getFilter().getDynamicObjectCollection("mulproject");
        DynamicObjectCollection filter_invType = queryParam.getFilter().getDynamicObjectCollection("mulinvtype");
        DynamicObjectCollection filter_invStatus = queryParam.getFilter().getDynamicObjectCollection("mulinvstatus");
        
        QFilter q = new QFilter("costaccount", QCP.equals, costAccount.getPkValue());

		// 货主过滤
		ReportUtil.getOwnerFilter(q, filter_ownertype, filter_owner, "cal_balance");

		if (filter_calrange != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_calrange){
	                set.add(info.getPkValue());
   	            }
            q.and("calrange", QCP.in, set);
        }
       
        if (filter_storageOrg != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_storageOrg){
                set.add(info.getPkValue());
	            }
            q.and("storageorgunit", QCP.in, set);
        }
        if (filter_warehouse != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_warehouse){
                set.add(info.getPkValue());
	            }
            q.and("warehouse", QCP.in, set);
        }
        if (filter_location != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_location){
                set.add(info.getPkValue());
	            }
            q.and("location", QCP.in, set);
        }
        if (filter_lot != null){
         
            q.and("lot", QCP.in, filter_lot);
        }

        if (filter_project != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_project){
                set.add(info.getPkValue());
	            }
            q.and("project", QCP.in, set);
        }
        
        if (filter_invType != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_invType){
                set.add(info.getPkValue());
	            }
            q.and("invtype", QCP.in, set);
        }

        if (filter_invStatus != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_invStatus){
                set.add(info.getPkValue());
	            }
            q.and("invstatus", QCP.in, set);
        }

        // More than one selected material gives an exact id list. Exactly one gives a lower bound
        // on material number, which together with materialto forms a number range, e.g. from
        // "M010" to "M050".
        if (filter_materialFrom != null){
        	if (filter_materialFrom.size() > 1){
    			Set set = new HashSet();
	         	 for (DynamicObject info : filter_materialFrom){
	                  set.add(info.getPkValue());
	             }
	         	q.and("material", QCP.in, set);
        	}else{
        		q.and("material.number", QCP.large_equals, (filter_materialFrom.get(0)).getString("number"));
        	}
        }
        
        if (filter_materialTo != null){
          	q.and("material.number", QCP.less_equals, filter_materialTo.getString("number"));
        }
        
     	// Categories are turned into material ids through the cached helper. The result is ANDed
     	// with any material condition above.
     	if(filter_mulMaterialCategory != null && filter_mulMaterialCategory.size() > 0){
     		Set<Long> materialIds = getMaterialCategoryToMaterialIds(costAccount,filter_owner,filter_mulMaterialCategory);
     		q.and("material", QCP.in, materialIds);
     	}
        
        //仅限定前向类型
        q.and("invtype.isforwardamount", QCP.equals, true);
        // Returns a new filter object on each call. getBalMaterialDycs calls this method once per
        // balance query, up to four times per list build.
        return q;    	
    }

    /**
     * The helper is built from the first call's cost account, owners and categories after each
     * filter query. Later calls within that query reuse it as it is.
     */
    private Set<Long> getMaterialCategoryToMaterialIds(DynamicObject costAccount,DynamicObjectCollection filter_owner,
            									DynamicObjectCollection filter_mulMaterialCategory) {
    	// The cost account is wrapped in a collection because the helper takes collections of
    	// accounts. The first arguments it sees stay in use until beforeQuery clears the cache.
    	if(materialCategoryHelper == null) {
    		DynamicObjectCollection costacconts = new DynamicObjectCollection();
    		costacconts.add(costAccount);
    		materialCategoryHelper = new MaterialCategoryHelper(costacconts,filter_owner,filter_mulMaterialCategory);
    	}
    	return materialCategoryHelper.getMaterialIds();
    }

    /**
     * 关联单据查看
     * @param evt
     */
	private void hyperLinkBillNoClick(HyperLinkClickEvent evt){
		// The row's billid and bizentityobject columns identify the source bill to open.
		DynamicObject row = evt.getRowData();
		String billId = row.getString("billid");
		if ("0".equals(billId)){
			// 如果是期初数据，则不显示
			return;
		}
        BillShowParameter showParameter = new BillShowParameter();
        // bizentityobject holds the form id of the source bill. The bill opens read-only in a new
        // main tab.
        String bizEntityObject = row.getString("bizentityobject");
        showParameter.setPkId(billId);
        showParameter.setFormId(bizEntityObject);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
	}
	
	/**
	 *	查看单据：暂不使用 
	 */
	private void viewBill(){
	}
	
	/**
	 * Pulls the start period back to the end period when the new end is earlier. For example, a
	 * start of 305 and an end of 302 move the start to the 302 period.
	 */
	private void endPeriodChanged(){
		DynamicObject startPeriod = (DynamicObject)getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject)getModel().getValue("endperiod");
		if (startPeriod != null && endPeriod != null){
        	int startPeriodNumber = startPeriod.getInt("periodyear")*100 + startPeriod.getInt("periodnumber");
        	int endPeriodNumber = endPeriod.getInt("periodyear")*100 + endPeriod.getInt("periodnumber");
        	if (startPeriodNumber > endPeriodNumber){
        		getModel().setValue("startperiod", endPeriod.getPkValue());
        	}
        }
	}
	/**
	 * Mirrors endPeriodChanged: a start period later than the end moves the end period forward to
	 * match.
	 */
	private void startPeriodChanged(){
		DynamicObject startPeriod = (DynamicObject)getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject)getModel().getValue("endperiod");
		if (startPeriod != null && endPeriod != null){
        	int startPeriodNumber = startPeriod.getInt("periodyear")*100 + startPeriod.getInt("periodnumber");
        	int endPeriodNumber = endPeriod.getInt("periodyear")*100 + endPeriod.getInt("periodnumber");
        	if (startPeriodNumber > endPeriodNumber){
        		getModel().setValue("endperiod", startPeriod.getPkValue());
        	}
        }
	}
   	/**
   	 * Clearing the calculation ranges comes first, because their F7 list depends on the cost
   	 * account.
   	 */
   	private void costAccountChanged(){
   		this.getModel().setValue("mulcalrange", null);
   		DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
   		if (costAccount == null){
   			this.getModel().setValue("localcurrency", null);
   			this.getModel().setValue("startperiod", null);
   			this.getModel().setValue("endperiod", null);
   			return ;
   		}
   		// Reads the currency from the calculation policy of the cost account. coll.get(0) expects
   		// that policy to exist.
   		DynamicObjectCollection coll=QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", 
  					new QFilter[]{new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue())});
   		this.getModel().setValue("localcurrency", coll.get(0).get("currency"));
   		
   		// Both periods default to the account's current period. If there is none, both are set to
   		// null.
   		DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
   		this.getModel().setValue("startperiod", period==null?period:period.getPkValue());
   		this.getModel().setValue("endperiod", period==null?period:period.getPkValue());
   	}
   	/**
   	 * Locations are filtered by warehouse, so a warehouse change clears them.
   	 */
   	private void warehouseChanged(){
   		this.getModel().setValue("mullocation", null); 
   	}
   	/**
   	 * Warehouses are cleared when the storage orgs change.
   	 */
   	private void storageOrgChanged(){
   		this.getModel().setValue("mulwarehouse", null);
   	}
   	
   	/**
   	 * Attaches the listener to each named control that resolves to a non-null BasedataEdit. Names
   	 * without a control on the form are skipped.
   	 */
   	public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		BasedataEdit f7 = null;
		for (int i = 0; i < f7Name.length; i++) {
			f7 = ((BasedataEdit) getControl(f7Name[i]));
			if (f7 != null)
				f7.addBeforeF7SelectListener(form);
		}
	}

	/**
	 * Pre-fills the accounting org from the user's current org. A null or 0 result leaves the form
	 * empty.
	 */
	@Override
    public void afterCreateNewData(EventObject e){
    	super.afterCreateNewData(e);
    	Long userId = Long.valueOf(RequestContext.get().getUserId());
    	Long userOrgId = RequestContext.get().getOrgId();
    	Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId,userOrgId,"cal_stockdifferdetailrpt");
		if((calOrgId != null) && (calOrgId != 0)){
			this.getModel().setValue("calorg", calOrgId);
			// When that org has a cost account, it is set and costAccountChanged fills currency
			// and periods, so a first query can run without manual input.
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
			if (costAccount != null){
				this.getModel().setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
				costAccountChanged();
			}
		}
		//货主
		ReportUtil.setOwnerVisible(getModel(), getView(),"calorg");
    }
	
	/**
	 * Returns balance rows whose material ids make up the paging list. A material can appear in
	 * several rows, and beforeQuery removes the duplicates.
	 */
	private DynamicObjectCollection getBalMaterialDycs(ReportQueryParam queryParam ) {
		DynamicObject startPeriod = queryParam.getFilter().getDynamicObject("startperiod");
		DynamicObject endPeriod = queryParam.getFilter().getDynamicObject("endperiod");
		// Uses the same year*100 + number encoding as verifyQuery, matching the numeric "period"
		// column that the conditions below compare against.
		int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
		
		// "1 = 1" is a neutral start to which the period and movement conditions are added.
		QFilter inOutFilter = QFilter.of("1 = 1");
		
		//只显示有出入库的记录，才设置这些过滤条件
		if(queryParam.getFilter().getBoolean("noshowzeroinout")) {
			inOutFilter.and("period",QCP.large_equals,startPeriodNumber);
			inOutFilter.and("period",QCP.less_equals,endPeriodNumber);
			inOutFilter.and(QFilter.of("accounttype = 'D'"));
			DynamicObjectCollection inOutMaterials;
			if (isNewBalance) {
				inOutFilter.and(QFilter.of("baseqty_in <> 0 or standardcost_in <> 0 or costdiff_in <> 0 "
						+ "or baseqty_out <> 0 or standardcost_out <> 0 or costdiff_out <> 0"));
				inOutMaterials = QueryServiceHelper.query("cal_bal", "material.id,material.number",
						new QFilter[] { getBalFilter(queryParam), inOutFilter },"material.number");
	        }
			else {
				inOutFilter.and(QFilter.of(
						"periodinqty <> 0 or periodinstandardcost <> 0 or periodincostdiff <> 0 "
						+ "or periodissueqty <> 0 or periodissuestandardcost <> 0 or periodissuecostdiff <> 0"
						));
				 inOutMaterials = QueryServiceHelper.query("cal_balance", "material.id,material.number",
						new QFilter[] { getBalFilter(queryParam), inOutFilter },
						"material.number");
				}
			return inOutMaterials;
		}
		
		DynamicObjectCollection materials;
		// Otherwise the method starts from every material that matches the common filter and then
		// keeps those with movement or an opening balance.
		if (isNewBalance) {
			materials = QueryServiceHelper.query("cal_bal", "material.id",
					new QFilter[] { getBalFilter(queryParam) });
        }
		else {
			materials = QueryServiceHelper.query("cal_balance", "material.id",
					new QFilter[] { getBalFilter(queryParam) });
		       }
			
		Set<Long> materialIds = new HashSet<>(materials.size());
		for(DynamicObject material:materials) {
			Long materialId = material.getLong("material.id");
			materialIds.add(materialId);
		}
		
		// The same movement condition as in the noshowzeroinout branch, applied to the period
		// range.
		inOutFilter.and("period",QCP.large_equals,startPeriodNumber);
		inOutFilter.and("period",QCP.less_equals,endPeriodNumber);
		
		inOutFilter.and(QFilter.of("accounttype = 'D'"));
		
		//新版科目代码为D的是实体库存
        if (isNewBalance) {
        	inOutFilter.and(QFilter.of("baseqty_in <> 0 or standardcost_in <> 0 or costdiff_in <> 0 "
					+ "or baseqty_out <> 0 or standardcost_out <> 0 or costdiff_out <> 0"));
        }
        else {
			inOutFilter.and(QFilter.of(
					"periodinqty <> 0 or periodissueqty <> 0 or periodinstandardcost <> 0 "
					+ "or periodincostdiff <> 0 or periodissuestandardcost <> 0 or periodissuecostdiff <> 0"
					));
			}
		DynamicObjectCollection inOutMaterials;
		
		if (isNewBalance) {
			inOutMaterials = QueryServiceHelper.query("cal_bal", "material.id,material.number",
					new QFilter[] { getBalFilter(queryParam),inOutFilter},
					"material.number");
        }
		else {
			inOutMaterials = QueryServiceHelper.query("cal_balance", "material.id,material.number",
					new QFilter[] {getBalFilter(queryParam),inOutFilter },
					"material.number");
		}
		
		
		Set<Long> inOutMaterialIds = new HashSet<>(inOutMaterials.size());
		for(DynamicObject inOutMaterial:inOutMaterials) {
			Long materialId = inOutMaterial.getLong("material.id");
			inOutMaterialIds.add(materialId);
		}
		
		// Materials that match the filter but had no movement in the range. Only these are checked
		// for an opening balance.
		Set<Long> noInOutMaterials = new HashSet<>(materialIds);
		noInOutMaterials.removeAll(inOutMaterialIds);
		
		// Looks for a row that started before the start period, is still valid at it (endperiod >=
		// start), and has a nonzero closing quantity, standard cost or difference. Such a row
		// means the material enters the range with a balance.
		QFilter q1 = new QFilter("material.id", QCP.in, noInOutMaterials);
		q1.and("period", QCP.less_than, startPeriodNumber);
		q1.and("endperiod", QCP.large_equals, startPeriodNumber);
		q1.and(QFilter.of("accounttype = 'D'"));
		
		//新版科目代码为D的是实体库存
        if (isNewBalance) {
        	q1.and(QFilter.of("baseqty_bal <> 0 or standardcost_bal <> 0 or costdiff_bal <> 0"));
        }
        else {
			q1.and(QFilter.of("periodendqty <> 0 or periodendstandardcost <> 0 or periodendcostdiff <> 0"));
		}
		// q2 admits type-D rows with a period at or before the start, or with period 0. It is
		// ANDed with q1 and the common filter through the filter array.
		QFilter q2 = QFilter.of("period != 0").
				and("period", QCP.less_equals, startPeriodNumber).and(QFilter.of("accounttype = 'D'"));
		q2.or(QFilter.of("period = 0").and(QFilter.of("accounttype = 'D'")));
		
		DynamicObjectCollection hasBeginMaterials;
		if (isNewBalance) {
			hasBeginMaterials=QueryServiceHelper.query("cal_bal", "material.id",new QFilter[] {  q1, q2,
					getBalFilter(queryParam)});
		} else {
			hasBeginMaterials=QueryServiceHelper.query("cal_balance", "material.id",new QFilter[] {  q1, q2,
					getBalFilter(queryParam)});
		}
		Set<Long> hasBeginMaterialIds = new HashSet<>();
		for(DynamicObject hasBeginMaterial:hasBeginMaterials) {
			Long materialId = hasBeginMaterial.getLong("material.id");
			hasBeginMaterialIds.add(materialId);
		}
		// Example: filter matches materials 1, 2 and 3. Only 2 moved, and 1 has an opening
		// balance, so the ids become {1, 2} and material 3 is dropped.
		hasBeginMaterialIds.addAll(inOutMaterialIds);
		DynamicObjectCollection  resultMaterials; 
		if (isNewBalance) {
			// The final query filters only on material id and passes no sort order, so it can
			// return many rows per material in unspecified order.
			resultMaterials=QueryServiceHelper.query("cal_bal", "material.id",new QFilter[] { new QFilter("material.id", QCP.in, hasBeginMaterialIds) });
		} else {
			resultMaterials=QueryServiceHelper.query("cal_balance", "material.id",new QFilter[] { new QFilter("material.id", QCP.in, hasBeginMaterialIds) });
		}
		
		return resultMaterials;
	}
}
