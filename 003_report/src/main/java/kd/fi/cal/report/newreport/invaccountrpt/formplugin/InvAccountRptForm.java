/*
 * Drives the report's filter form: on creation it picks the cost account and storage orgs that
 * match the user's accounting org and trims the common filter grid. It hooks F7 pickers so each
 * list is narrowed by an earlier choice, cost account to storage orgs to warehouses, and
 * propertyChanged clears or refills the later fields when an earlier one changes. The report's
 * billno hyperlink opens the source business bill read-only. Before a query the end date moves to
 * the end of its day, then verifyQuery checks the required fields and the period, builds
 * InvAccountRptParam from the model and stores it in the query's custom parameters.
 */
package kd.fi.cal.report.newreport.invaccountrpt.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptHelper;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

/**
 * 
 * 库存总账表单插件
 * 
 *
 */
public class InvAccountRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener{

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The accounting org is resolved from the user and current org for this report; a null or
        // 0 result returns early and leaves every default empty.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_invaccount_newrpt");
        if (calOrgId == null || calOrgId == 0  ) {
            return;
        }
        
        // 默认值设置
        DynamicObject costAccount=OrgHelper.getCostAccountByCalOrg(calOrgId);
        if(costAccount!=null){
        	this.getModel().setValue("costaccount", costAccount.getLong("id"));
        }
        setStorageOrg(calOrgId);
        // Runs on every new form, even when no cost account was found.
        resetFilterGrid();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
         // Names without a matching control are skipped by addF7Listener, so listing a field twice
         // or one that is absent does no harm beyond a repeat lookup.
         addF7Listener(this, "mulstorageorg","costaccount","mulwarehouse","mulmaterial","mulwarehouse","mulmaterial");
         ReportList report=(ReportList)this.getControl("reportlistap");
         report.addHyperClickListener(new HyperLinkClickListener(){

			@Override
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				String key = evt.getFieldName();
				
				// Only billno is handled; bizbillid null or 0 means the row has no source bill.
				// The bill is queried by id first, fetching only id, so a deleted bill shows a tip
				// instead of opening an empty form.
				if("billno".equals(key)){
					DynamicObject row = evt.getRowData();
					Long bizbillid = row.getLong("bizbillid");
					
					if(bizbillid==null||bizbillid==0){
						return;
					}
					String bizEntityObject=row.getString("bizentityobject");
					DynamicObject bizBill= QueryServiceHelper.queryOne(bizEntityObject, "id", new QFilter("id","=",bizbillid).toArray());
					if(bizBill ==null){
						InvAccountRptForm.this.getView().showTipNotification(ResManager.loadKDString("业务单据已删除", "InvAccountRptForm_0", "fi-cal-report", new Object[0]));
						return;
					}
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setPkId(bizbillid);
					showParameter.setFormId(bizEntityObject);
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setStatus(OperationStatus.VIEW);
					InvAccountRptForm.this.getView().showForm(showParameter);
					
				}
			}
        	 
         });
        
        
    }
    
    /**
     * Looks up each named control as a BasedataEdit and registers the listener; a null lookup is
     * skipped silently.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Fields not listed here open their F7 with no added filter.
        String key = e.getProperty().getName();
        if ("mulstorageorg".equals(key)) {
            beforeF7Select4StorageOrg(e);
        } else if ("costaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        }else if ("mulwarehouse".equals(key)) {
            beforeF7Select4Warehouse(e);
        }else if ("mulmaterial".equals(key)) {
         	ReportF7Helper.beforeF7Select4Material(e);
         }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("costaccount".equals(key)) {
            //成本账簿字段变化时，清空库存组织 默认所在核算组织的所有库存组织
            DynamicObject  costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            // A new cost account replaces the storage orgs with every storage org of its
            // accounting org; if that org has none, setStorageOrg changes nothing and the previous
            // selection stays.
            if (costAccount != null) {
                setStorageOrg(costAccount.getLong("calorg.id"));
            } else {
                this.getModel().setValue("mulstorageorg", null);
            }
        } else if("mulstorageorg".equals(key)){
            //库存组织字段变化时，清空仓库字段的录入值
            this.getModel().setValue("mulwarehouse", null);
        }else if("isonlydiff".equals(key)){
            //当勾选了只显示有差异记录
            if((Boolean)this.getModel().getValue("isonlydiff")){
                // showdetail can only be on while isonlydiff is checked; unchecking isonlydiff
                // also resets showdetail to false before disabling it.
                this.getView().setEnable(Boolean.TRUE, new String[]{"showdetail"});
            }else{
                this.getModel().setValue("showdetail", Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, new String[]{"showdetail"});
            }
        
        }
        
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        //结束日期默认改到当天的最后一秒
    	Date endDate=(Date) this.getModel().getValue("enddate");
    	// A null end date stays null; otherwise the value is moved to that day's last moment and
    	// written back to the model, so later reads of enddate see the adjusted time.
    	Date newEndDate=endDate==null?null:DateUtils.getDayEndTime(endDate);
        this.getModel().setValue("enddate", newEndDate);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 库存组织不能问空
        DynamicObjectCollection storageOrg = (DynamicObjectCollection) this.getModel().getValue("mulstorageorg");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        Date endDate = (Date) this.getModel().getValue("enddate");
        Boolean isInit = (Boolean) this.getModel().getValue("isinit");
        // Checks run in order and the first failure shows its tip and returns false; the end date
        // is only required when isinit is not checked.
        if (storageOrg == null  || storageOrg.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("库存组织不能为空", "InvCKAccountRptFormPlugin_0",
                                                                       "fi-cal-report", new Object[0]));
            return false;
        }

        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空", "InvCKAccountRptFormPlugin_1",
                                                                       "fi-cal-report", new Object[0]));
            return false;
        }
        
        if (!isInit&&endDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("截止日期不能为空", "InvCKAccountRptFormPlugin_3",
                                                                       "fi-cal-report", new Object[0]));
            return false;
        }
        
        //判断截止日期的期间是否在成本账簿启用之后
        DynamicObject periodDyc = ReportUtil.getYearPeriodByDate(costAccount.getPkValue(), endDate);
        if(periodDyc==null){
            this.getView().showTipNotification(ResManager.loadKDString("截止日期对应的期间不存在", "InvCKAccountRptFormPlugin_4",
                                                                       "fi-cal-report", new Object[0]));
            return false;
        }
        // Encodes the period as year*100+number, for example year 2000 period 12 gives 200012, so
        // periods compare as plain ints against the account's start period.
        int periodDycNum=periodDyc.getInt("periodyear")*100+periodDyc.getInt("periodnumber");
        int periodNum=ReportUtil.getBeginPeriod(costAccount);
        if(periodNum>periodDycNum){
             this.getView().showTipNotification(ResManager.loadKDString("截止日期对应的期间必须在账簿的启用期间之后", "InvCKAccountRptFormPlugin_5",
                                                                       "fi-cal-report", new Object[0]));
            return false;
        }
       
    	
    	
    	// Built only after every check passes; super.verifyQuery still gives the final answer.
    	InvAccountRptParam rptParam = InvAccountRptHelper.buildRptParam(this.getModel());
        
    	this.getQueryParam().getCustomParam().put(InvAccountRptParam.class.getName(), rptParam);
        return super.verifyQuery(queryParam);
    }
    
    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
        //库存组织过滤：成本组织下的所有库存组织
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        // Without a cost account the F7 is stopped by the exception and the user sees the message.
        // If the accounting org has no storage orgs, no filter is set and the list is not
        // narrowed.
        if (costAccount != null) {
            List<Long> storageOrgUnitByCalOrg = OrgHelper.getStorageOrgUnitByCalOrg(costAccount.getLong("calorg.id"));
            if (storageOrgUnitByCalOrg == null || storageOrgUnitByCalOrg.isEmpty()) {
                return;
            }
            QFilter filter = new QFilter("id", "in", storageOrgUnitByCalOrg.toArray());
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "InvCKAccountRptFormPlugin_2",
                                                             "fi-cal-report", new Object[0]));
        }
    }

    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        
        
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Limits cost accounts to accounting orgs the user holds the given permission on for this
        // report; a null list returns without a filter.
        List<Long> pemOrgs = PermissionHelper.getUserPermOrgs(userId, "cal_invaccount_newrpt", "47150e89000000ac");
        if(pemOrgs== null){
          
            return ;
        }
        QFilter filter = new QFilter("calorg", "in", pemOrgs.toArray());
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
    }
    
    protected void beforeF7Select4Warehouse(BeforeF7SelectEvent e){
        //仓库根据库存组织过滤
        QFilter filter = null;
        DynamicObjectCollection storageOrgDyc = (DynamicObjectCollection) this.getModel().getValue("mulstorageorg");
        // Each selected storage org row gives its id through fbasedataid_id; the warehouses set up
        // for those orgs come from the im InvService call. With no storage orgs the filter 1!=1
        // makes the list empty, so a warehouse cannot be picked first.
        if(storageOrgDyc!=null&&!storageOrgDyc.isEmpty()){
           List<Object> orgIds = new ArrayList<Object>(storageOrgDyc.size());
           storageOrgDyc.forEach(item->{orgIds.add(item.get("fbasedataid_id"));});
           List<Long> startWarehouseIds = (List<Long>)DispatchServiceHelper.invokeBizService("scmc", "im", "InvService", "getAllSetupWarehouseIDs", new Object[]{orgIds});
           filter = new QFilter("id","in",startWarehouseIds);
        }
        else {
            filter = QFilter.of("1!=1");
        }
        
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);

        
    
    }

    private void setStorageOrg(Long calOrgId) {
        // Shared by the form's creation defaults and the cost account change; null, 0 or an org
        // with no storage orgs leaves the field untouched.
        if (calOrgId == null || calOrgId == 0) {
            return;
        }
        List<Long> storageOrgUnitByCalOrg = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
        if (storageOrgUnitByCalOrg == null || storageOrgUnitByCalOrg.isEmpty()) {
            return;
        }
        
        this.getModel().setValue("mulstorageorg", storageOrgUnitByCalOrg.toArray());
    }
    
    /**
     * Keeps only filter columns whose field path does not start with a removed property,
     * preserving their order; for example "material.number" splits to "material" and is dropped.
     */
    private void resetFilterGrid(){
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String,Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String,Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for(Map<String,Object> info:filterColumns){
            fieldName = (String)info.get("fieldName");
            if(filterGrid(fieldName)){
                cols.add(info);
            }
        }
        
        filterGrid.setFilterColumns(cols);
    }
    
    private boolean filterGrid(String fieldName){
        // The dot is escaped because split takes a regex; a name without a dot yields itself as
        // the only part. The removed set is rebuilt on each call.
        String[] split = fieldName.split("\\.");
        
        Set<String> removedPros=new HashSet<>(16);
        removedPros.add("assist");
        removedPros.add("storageorgunit");
        removedPros.add("warehouse");
        removedPros.add("material");
        removedPros.add("material");
        removedPros.add("ownertype");
        removedPros.add("periodid");
        removedPros.add("blockflag");
        
       return  !removedPros.contains(split[0]);
        
    }
   
    
	
}
