/*
 * Drives the filter form of a stock age report. It narrows F7 pick lists, clears dependent fields
 * when a parent field changes, and maintains two entries: entry1 holds bill type, business type
 * and scheme rows that go to the query as the nostatistical filter, and entry2 holds age bands
 * built from interval days. afterCreateNewData fills the defaults. After that, propertyChanged and
 * the row add and delete hooks rebuild each band label, such as 0到30天, from the running total of
 * interval days. At query time verifyQuery checks the end date, org, cost account and its start
 * period. beforeQuery then adds the filter items and one column group per band label.
 */
package kd.fi.cal.report.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;

public class StockAgeRptFormPlugin extends AbstractReportFormPlugin
implements BeforeF7SelectListener{
	/**
	 * Keys shared by every handler below. entry1 is the excluded-document entry, whose rows carry
	 * the billtypeentry, biztypeentry and invschemeentry fields. entry2 is the age band entry,
	 * whose rows carry invagegroup (read-only label) and intervaldays.
	 */
	private static String INVAGEGROUP = "invagegroup";
	private static String INTERVALDAYS = "intervaldays";
	private static String ENDDATE = "enddate";
	private static String BILLTYPEENTRY = "billtypeentry";
	private static String BIZTYPEENTRY = "biztypeentry";
	private static String INVSCHEMEENTRY = "invschemeentry";
	private static String ENTRYONE="entry1";
	private static String ENTRYTWO="entry2";

	//不统计的单据分录默认行
	private static long CHANGEBILLId=721675267608688640L;
	private static long BATCHCHANGEID=688869647461968896L;//批号调整
	private static long INVSTATUSCHANGEID=688869765229636608L;//库存状态转换
	private static long INDEXCHANGE=726537661078051840L;//指标改变
	private static long UNITCHANGE=726537973494979584L;//单位相关
	private static long OTHERCHANGE=688869896687512576L;//其他


	/**
	 * Localized caption used for the quantity subcolumn under each dynamic age band group.
	 */
	private static String getLocale_qty() {
		return ResManager.loadKDString("数量", "StockAgeRptFormPlugin_7", "fi-cal-report", new Object[0]);
	}

	/**
	 * Built once when the class is initialized, so every quantity subcolumn created in addColums
	 * shares this one caption object.
	 */
	private final static LocaleString locale_qty = new LocaleString(getLocale_qty());
	
	/**
	 * Localized caption used for the amount subcolumn under each dynamic age band group.
	 */
	public static String getLocale_amount() {
		return ResManager.loadKDString("金额", "StockAgeRptFormPlugin_9", "fi-cal-report", new Object[0]);
	}

	private final static LocaleString locale_amount = new LocaleString(getLocale_amount());
	/**
	 * Fixed width applied to both subcolumns of every dynamic band group.
	 */
	private final static LocaleString width = new LocaleString("100px");
	
	/**
	 * Registers the toolbar click listener and routes the F7 opening of each listed field to
	 * beforeF7Select. That list includes the two entry1 fields that need per-row filtering.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "toolbarap" });
		ReportList report = (ReportList)this.getControl("reportlistap");
		this.addF7Listener(this, "calorg","costaccount","mulowner","mulstorageorg","mulwarehouse","mullocation",
				"mulmaterial","materialto",BIZTYPEENTRY,INVSCHEMEENTRY,"multracknum");
	}
	
	/**
	 * Looks each key up as a BasedataEdit control and skips any key with no control, so a field
	 * missing from the form layout does not stop the others from being registered.
	 */
	public void addF7Listener(BeforeF7SelectListener form, String...f7Name) {
		BasedataEdit f7 = null;
		for (int i = 0, len = f7Name.length; i < len; ++i) {
			f7 = (BasedataEdit)this.getControl(f7Name[i]);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}
	/**
	 * Dispatches on the field key to the matching filter builder. Each builder installs a QFilter
	 * on the list that the F7 is about to show, so the choices depend on values already on the
	 * form.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		// Row of the entry being edited. Only the entry1 handlers use it, to read the bill type
		// and business type on the same row.
		int rowIndex=e.getRow();
		if ("calorg".equals(key)) {
			beforeF7Select4Calorg(e);
		}else if ("costaccount".equals(key)) {
			beforeF7Select4CostAccount(e);
		}else if ("mulowner".equals(key)) {
			beforeF7Select4Owner(e);
		}else if ("mulstorageorg".equals(key)) {
			beforeF7Select4Storageorg(e);
		}else if ("mulwarehouse".equals(key)) {
			ReportUtil.beforeF7Select4Warehouse(e, getModel());
		}else if ("mullocation".equals(key)) {
			beforeF7Select4Location(e);
		}else if ("mulmaterial".equals(key) || "materialto".equals(key)) {        //物料
			ReportF7Helper.beforeF7Select4Material(e);
		}else if (BIZTYPEENTRY.equals(key)) {
			beforeF7BiztypeEntry(e,rowIndex);
		}else if (INVSCHEMEENTRY.equals(key)) {
			beforeF7InvschemeEntry(e,rowIndex);
		}else if("multracknum".equals(key)) {
			ReportUtil.beforeF7Select4MulTrackNum(e, getModel());
		}
	}
	/**
	 * Limits cost accounts to those of the chosen costing org.
	 */
	private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
		DynamicObject calOrg = (DynamicObject)getModel().getValue("calorg");
		// Fallback filter on id -1, kept when no costing org has been chosen yet.
		QFilter q = new QFilter("id","=",-1L);
		if (calOrg != null) {
			q = new QFilter("calorg","=",calOrg.getPkValue());
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * Limits costing orgs to those the current user holds the given permission item for in
	 * cal_stockagerpt. When the helper returns null, no filter is set and the list is
	 * unrestricted.
	 */
	private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		List<Long> list=PermissionHelper.getUserPermOrgs(userId, "cal_stockagerpt", "47150e89000000ac");
		if(list!=null){
			QFilter q = new QFilter("id","in",list);
			((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		}
	}

	/**
	 * Limits locations to those under the warehouses currently picked in the multi-select
	 * warehouse field.
	 */
	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		DynamicObjectCollection c =(DynamicObjectCollection)getModel().getValue("mulwarehouse");
		QFilter q = new QFilter("id","=",-1L);
		if (c != null && c.size()>0) {
			Set<Long> set=new HashSet<Long>();
			for(DynamicObject info:c){
				// Multi-select base data values are wrapped rows, so the warehouse itself is read
				// through fbasedataid before its id is taken. The set removes repeated ids.
				set.add((Long) info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("id","in",SCMHelper.getAllLocationIDs(set.toArray()));
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
	/**
	 * Limits storage orgs to those that OrgHelper links to the chosen costing org. Without a
	 * costing org, the id -1 filter stays in place.
	 */
	private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
		DynamicObject calOrg = (DynamicObject)getModel().getValue("calorg");
		QFilter q = new QFilter("id","=",-1L);
		if (calOrg != null) {
			List<Long> list=OrgHelper.getStorageOrgUnitByCalOrg((Long) calOrg.getLong("id"));
			q=new QFilter("id","in",list);
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
	/**
	 * Limits owners to those returned for the chosen cost account. It also replaces the pick list
	 * caption with the localized owner title.
	 */
	private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
		DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
		QFilter q = new QFilter("id","=",-1L);
		if (costAccount != null) {
			q = new QFilter("id","in",AccountingSysHelper.getOwners((Long) costAccount.getLong("id")));
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		e.getFormShowParameter().setCaption(ResManager.loadKDString("货主", "StockGatherRptQueryPlugin_38", "fi-cal-report", new Object[0]));
	}

	/**
	 * The business type on an entry1 row depends on that row's bill type, so the F7 is refused
	 * with a business exception until a bill type is set. Only enabled bd_biztype records whose
	 * billentity.billform matches the bill type's form number are offered.
	 */
	private void beforeF7BiztypeEntry(BeforeF7SelectEvent e, int rowIndex) {
		DynamicObject billTypeEntity= (DynamicObject) getModel().getValue(BILLTYPEENTRY,rowIndex);
		if(billTypeEntity == null){
			throw new KDBizException(ResManager.loadKDString("需先选择分录单据类型", "StockAgeRptFormPlugin_10", "fi-cal-report", new Object[0]));
		}
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		QFilter qFilter = new QFilter("billentity.billform","=",billTypeEntity.getString("billformid.number"));
		qFilter.and("enable","=",true);
		DynamicObjectCollection bizTypes = QueryServiceHelper.query("bd_biztype","id", qFilter.toArray());
		// The matching ids are collected first and then offered as an id-in filter. If no business
		// type matches, the list is filtered by an empty id set.
		List<Object> idList = new ArrayList<>(bizTypes.size());
		for(DynamicObject bizType : bizTypes){
			idList.add(bizType.get("id"));
		}
		QFilter idf = new QFilter("id","in",idList);
		showParameter.getListFilterParameter().setQFilters(Arrays.asList(idf.toArray()));
	}
	

	/**
	 * The scheme on an entry1 row depends on both the bill type and the business type of that row.
	 * The F7 is refused with a specific message for whichever of the two is missing.
	 */
	private void beforeF7InvschemeEntry(BeforeF7SelectEvent e, int rowIndex) {
		DynamicObject billTypeEntity=(DynamicObject) getModel().getValue(BILLTYPEENTRY,rowIndex);
		if(billTypeEntity==null){
			throw new KDBizException(ResManager.loadKDString("需先选择分录单据类型", "StockAgeRptFormPlugin_10", "fi-cal-report", new Object[0]));
		}
		DynamicObject bizTypeEntity=(DynamicObject) getModel().getValue(BIZTYPEENTRY,rowIndex);
		if(null==bizTypeEntity){
			throw new KDBizException(ResManager.loadKDString("需先选择分录业务类型", "StockAgeRptFormPlugin_11", "fi-cal-report", new Object[0]));
		}
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		// Offers only enabled schemes for the same bill form whose bitypeentry contains the chosen
		// business type.
		QFilter qFilter = new QFilter("billform","=",billTypeEntity.getString("billformid.number"));
		qFilter.and("bitypeentry.biztype","=",bizTypeEntity.getPkValue());
		qFilter.and("enable","=",true);
		showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter.toArray()));
	}

	/**
	 * Reacts to field edits. Only the first ChangeData is read, which gives the new value, the old
	 * value and the row index that the entry handlers need.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object newValue=valueSet[0].getNewValue();
		Object oldValue=valueSet[0].getOldValue();
		int rowIndex=valueSet[0].getRowIndex();
		if ("costaccount".equals(key)) {
			costAccountChanged();
		} else if ("mulmaterial".equals(key)) {
			ReportUtil.mulMaterialChanged(getModel(), getView());
		}else if ("calorg".equals(key)) {
			ReportUtil.calOrgChanged(getModel());
		} else if ("mulstorageorg".equals(key)) {
			storageOrgChanged();
		} else if ("mulwarehouse".equals(key)) {
			warehouseChanged();
		}else if (INTERVALDAYS.equals(key)) {
			intervalDaysChanged(rowIndex,oldValue, newValue);
		}else if(BILLTYPEENTRY.equals(key)){
			billTypeEntryChanged(rowIndex);
		}else if(BIZTYPEENTRY.equals(key)){
			bizTypeEntryChanged(rowIndex);
		}else if("mulwarehsgroup".equals(key)){
			ReportUtil.warehsgroupChanged(getModel());
		} else if ("ownertypehead".equals(key)){
			ReportUtil.ownertypeChanged(getModel(), getView());
		}
	}

	/**
	 * Clears the row's scheme because it was chosen against the old business type. The write
	 * happens between beginInit and endInit, so it does not raise a further property change, and
	 * updateView then pushes the cleared cell to the client.
	 */
	private void bizTypeEntryChanged(int rowIndex) {
		getModel().beginInit();	
		getModel().setValue(INVSCHEMEENTRY, null, rowIndex);		
		getModel().endInit();
		this.getView().updateView(INVSCHEMEENTRY,rowIndex);	
	}

	/**
	 * A new bill type invalidates both dependents on the same row. Both are cleared in init mode
	 * and each is refreshed separately, in the same way as the business type case.
	 */
	private void billTypeEntryChanged(int rowIndex) {
		getModel().beginInit();
		getModel().setValue(BIZTYPEENTRY, null, rowIndex);		
		getModel().setValue(INVSCHEMEENTRY, null, rowIndex);	
		getModel().endInit();
		this.getView().updateView(BIZTYPEENTRY,rowIndex);
		this.getView().updateView(INVSCHEMEENTRY,rowIndex);	
	}
	
	/**
	 * Validates an edited interval and rebuilds every entry2 label from the running total of
	 * intervals. Rejected input is rolled back to oldValue in init mode, so the rollback does not
	 * re-enter this method.
	 */
	private void intervalDaysChanged(int rowIndex,Object oldValue,Object newValue) {
		IFormView view = getView();
		// A zero interval is refused because the label of the next band starts one past the
		// running total. The cast assumes the field delivers an Integer.
		if((int) newValue==0){
			view.showErrorNotification(ResManager.loadKDString("间隔天数不能为空", "StockAgeRptFormPlugin_17", "fi-cal-report", new Object[0]));
			getModel().beginInit();		
			getModel().setValue(INTERVALDAYS,oldValue, rowIndex);
			getModel().endInit();
			this.getView().updateView(INTERVALDAYS,rowIndex);
			return;
		}
		// The total is computed with newValue standing in for the edited row and stored values for
		// every other row. Example: rows 31 and 30 give 61, which passes the 36500 cap.
		DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYTWO); 
		if(entry2Entity==null||entry2Entity.isEmpty()){
			return;
		}
		int size = entry2Entity.size();
		int sum=0;
		for(int i=0;i<size;i++){
			int day=entry2Entity.get(i).getInt(INTERVALDAYS);
			if(i==rowIndex){
				sum+=(int)newValue;
			}else{
				sum+=day;
			}	
		}
		if(sum>36500){
			view.showErrorNotification(ResManager.loadKDString("间隔天数累计不能大于36500天", "StockAgeRptFormPlugin_18", "fi-cal-report", new Object[0]));
			getModel().beginInit();		
			getModel().setValue(INTERVALDAYS,oldValue, rowIndex);
			getModel().endInit();
			this.getView().updateView(INTERVALDAYS,rowIndex);
			return;
		}

		// Template for the first band. secondString is the separator between the two numbers and
		// fourString is the unit after them. Both are later used to cut the upper bound back out
		// of the previous label.
		String sbFirst = ResManager.loadKDString("0到X天", "StockAgeRptFormPlugin_5", "fi-cal-report", new Object[0]);//0到X天
		String secondString=sbFirst.substring(1, 2);
		String fourString=sbFirst.substring(sbFirst.length()-1);
		// For a localized template containing "to", characters 1 to 3 are rewritten to " to X ",
		// the separator becomes "to", and the unit is whatever follows "X ".
		if(sbFirst.toLowerCase().contains("to")){
			StringBuffer sb = new StringBuffer(sbFirst.trim());
			sb.replace(1, 4, " to X ");
			sbFirst=sb.toString();
			secondString="to";
			fourString=sbFirst.substring(sbFirst.indexOf("X ")+2);
		}
		String sbSuffix =  null;
		// Editing the last row appends a new last band through the newentry operation. The entry
		// is then re-read so the loop below sees the extra row. With exactly two rows, the row is
		// appended only while row 1 holds a nonzero interval.
		if(rowIndex == size - 1){
			if(size == 2 && entry2Entity.get(1).getInt(INTERVALDAYS) != 0){
				view.invokeOperation("newentry");
				entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
				size = entry2Entity.size();
			}else if(size != 2){
				view.invokeOperation("newentry");
				entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
				size = entry2Entity.size();
			}
		}
		// Rebuilds every label in order. Each label depends only on the previous label's upper
		// bound and the row's own interval. The first row gets 0 to interval−1, a middle row gets
		// prev+1 to prev+interval, and the last row gets prev+1 and above.
		for(int i=0;i<size;i++){
			int invagegroup = entry2Entity.get(i).getInt(INTERVALDAYS);
			if (i == 0) { // i=0
				if (sbFirst != null) {
					// Example: the first row has interval 31, so X becomes 30 and the label is
					// 0到30天.
					sbFirst = sbFirst.replaceAll("X", String.valueOf(invagegroup-1));
					getModel().setValue(INVAGEGROUP, sbFirst, i);
					sbSuffix = sbFirst;
				}
			} else if (i != size-1) {//中间行
				String lastValue =  null;
				if (sbSuffix != null) {
					// Extracts the previous upper bound as the text between the separator and the
					// unit. Example: from 0到30天 it takes 30, so a middle row with interval 30
					// becomes 31到60天.
					lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString)	+ secondString.length(), sbSuffix.indexOf(fourString)).trim();
				}
				String tmp = null;
				if(lastValue != null){
					if("to".equals(secondString)){
						tmp = (Integer.parseInt(lastValue) + 1) + " " + secondString + " " + (Integer.parseInt(lastValue) + invagegroup)  + " " + fourString;
					}else{
						tmp = (Integer.parseInt(lastValue) + 1) + secondString + (Integer.parseInt(lastValue) + invagegroup)  + fourString;
					}
				}
				getModel().setValue(INVAGEGROUP, tmp, i);		
				sbSuffix = tmp;
			}else{//最后一行
				String lastValue =  null;
				if (sbSuffix != null) {
					lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString)	+ secondString.length(), sbSuffix.indexOf(fourString)).trim();
				}
				// The last band is open-ended and ignores its own interval. Example: after 31到60天,
				// the last label is 61天及以上. With no previous label the count starts from 1.
				String tmp = String.format(ResManager.loadKDString("%1$s天及以上", "StockAgeRptFormPlugin_20", "fi-cal-report", new Object[0]),
						((lastValue == null ? 0 : Integer.parseInt(lastValue)) + 1));
				getModel().setValue(INVAGEGROUP, tmp,i);			
				sbSuffix = tmp;
			}
		}
	}

	/**
	 * Fills localcurrency with the currency of the cost account's calculation policy. Clearing the
	 * cost account clears the currency. The policy query is assumed to return a row.
	 */
	private void costAccountChanged() {
		DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
		if (costAccount == null) {
			getModel().setValue("localcurrency", (Object)null);
			return;
		}
		DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy","id,currency",
				new QFilter[]{new QFilter("id","=",costAccount.getDynamicObject("calpolicy").getPkValue())});
		getModel().setValue("localcurrency", coll.get(0).get("currency"));
	}

	/**
	 * Picked locations belong to the old warehouses, so they are dropped.
	 */
	private void warehouseChanged() {
		getModel().setValue("mullocation", null);
	}
	/**
	 * Clearing warehouses here is a normal setValue, so it raises its own property change, and
	 * warehouseChanged then clears locations as well.
	 */
	private void storageOrgChanged() {
		getModel().setValue("mulwarehouse", null);
	}
	/**
	 * Fills a new filter form. The costing org is derived from the user and the user's current
	 * org. When that org has a cost account, the cost account and its currency are also filled in.
	 */
	public void afterCreateNewData(EventObject e)
	{
		super.afterCreateNewData(e);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Long userOrgId = RequestContext.get().getOrgId();
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockagerpt");
		if (calOrgId != null && calOrgId.longValue() != 0) {
			getModel().setValue("calorg", calOrgId);
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
			if (costAccount != null) {
				getModel().setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
				// Called directly so the local currency is filled for the defaulted cost account.
				costAccountChanged();
			}
		}
		ReportUtil.setOwnerVisible(getModel(), getView(), "calorg");
		// Then the end date defaults to the system date, entry2 gets its two starting bands, and
		// entry1 gets its default exclusion rows.
		initDate();
		initInvageGroup();
		setNoStatisticalFilter();
	}

	private void initDate() {
		getModel().setValue(ENDDATE, DateUtils.getCurrentSystemDate());
	}

	/**
	 * Starting bands follow the labelling rule used elsewhere: row 0 has interval 31 and label
	 * 0到30天, and row 1 is the open band 31天及以上 with no interval. Row index -1 disables the label
	 * field on all rows, so labels are only ever computed.
	 */
	private void initInvageGroup() {
		getView().setEnable(Boolean.FALSE, -1, new String[]{INVAGEGROUP});// 锁死repeatEntity分录字段"库龄组"
		getModel().setValue(INVAGEGROUP,ResManager.loadKDString("0到30天", "StockAgeRptFormPlugin_3", "fi-cal-report", new Object[0]), 0);
		getModel().setValue(INVAGEGROUP,ResManager.loadKDString("31天及以上", "StockAgeRptFormPlugin_4", "fi-cal-report", new Object[0]), 1);
		getModel().setValue(INTERVALDAYS,Integer.valueOf(31), 0);// 给repeatEntity分录字段"间隔天数"设初始值
		getModel().setValue(INTERVALDAYS, null, 1);
	}

	/**
	 * Adds four rows to entry1 and then fills rows 0 to 4 with the same bill type, each paired
	 * with a different business type from the constants above.
	 */
	private void setNoStatisticalFilter() {
		IDataModel model = this.getModel();
		this.getModel().getEntryEntity(ENTRYONE).addNew();//新增第一行
		this.getModel().getEntryEntity(ENTRYONE).addNew();//新增第二行
		this.getModel().getEntryEntity(ENTRYONE).addNew();//新增第三行
		this.getModel().getEntryEntity(ENTRYONE).addNew();//新增第四行
		model.setValue(BILLTYPEENTRY,CHANGEBILLId, 0);//单据类型默认值
		model.setValue(BILLTYPEENTRY, CHANGEBILLId, 1);//单据类型默认值
		model.setValue(BILLTYPEENTRY, CHANGEBILLId, 2);//单据类型默认值	
		model.setValue(BILLTYPEENTRY, CHANGEBILLId, 3);//单据类型默认值	
		model.setValue(BILLTYPEENTRY, CHANGEBILLId, 4);//单据类型默认值	
		//业务类型
		model.setValue(BIZTYPEENTRY,BATCHCHANGEID, 0);//业务类型默认值
		model.setValue(BIZTYPEENTRY,INVSTATUSCHANGEID, 1);//业务类型默认值
		model.setValue(BIZTYPEENTRY,INDEXCHANGE, 2);//业务类型默认值
		model.setValue(BIZTYPEENTRY,UNITCHANGE, 3);//业务类型默认值
		model.setValue(BIZTYPEENTRY,OTHERCHANGE, 4);//业务类型默认值
	}

	/**
	 * Gives a newly added entry2 row its open-ended label. The label is based on the previous
	 * row's upper bound plus that row's interval, and the new row's label field is locked.
	 */
	public void afterAddRow(AfterAddRowEventArgs e) {
		if ("entry2".equals(e.getEntryProp().getName())) {
			int rowIndex =this.getModel().getEntryRowCount(ENTRYTWO) - 1; // 最新分录号
			// If the previous row has no label there is nothing to count from, and the new row is
			// left blank.
			String prefixString = (String)this.getModel().getValue(INVAGEGROUP, rowIndex - 1); // 上一行的库龄组
			if (StringUtils.isEmpty(prefixString)) {
				return;
			}
			String lastValue = null;
			if (prefixString.contains("days")) {
				lastValue = prefixString.substring(prefixString.indexOf(ResManager.loadKDString("to", "StockAgeRptFormPlugin_0", "fi-cal-report", new Object[0])) + 1, 
						prefixString.indexOf(ResManager.loadKDString("days", "StockAgeRptFormPlugin_1", "fi-cal-report", new Object[0]))).trim();
			} else {
				// For an open label the separator is absent, so indexOf returns -1 and the cut
				// starts at 0. Example: 31天及以上 with a previous interval of 30 gives 31, plus 30,
				// so the new label is 61天及以上.
				lastValue = prefixString.substring(prefixString.indexOf(ResManager.loadKDString("到", "StockAgeRptFormPlugin_0", "fi-cal-report", new Object[0])) + 1, 
						prefixString.indexOf(ResManager.loadKDString("天", "StockAgeRptFormPlugin_1", "fi-cal-report", new Object[0])));
			}
			Integer prefixRowIntervaldaysValue = (Integer)this.getModel().getValue(INTERVALDAYS, rowIndex - 1); // 上一行的间隔天数
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{INVAGEGROUP});
			String content = String.format(ResManager.loadKDString("%1$s天及以上", "StockAgeRptFormPlugin_20", "fi-cal-report", new Object[0]),
					(Integer.parseInt(lastValue) +  prefixRowIntervaldaysValue.intValue()));		
			this.getModel().setValue(INVAGEGROUP, content, rowIndex);
		}
	}

	/**
	 * Guards both entries before rows are removed. Any violation throws a business exception,
	 * which cancels the delete.
	 */
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e)
	{
		if ("entry1".equals(e.getEntryProp().getName())) {
			DynamicObjectCollection entry1Entity = this.getModel().getEntryEntity(ENTRYONE); 
			int reffectedRows = e.getRowIndexs().length;
			// entry1 may lose rows but never all of them at once.
			if (entry1Entity.size() == reffectedRows) {// 第一行为保留行
				throw new KDBizException(ResManager.loadKDString("第一行为保留行,如若要删除,请手工删除该行数据", "StockAgeRptFormPlugin_12", "fi-cal-report", new Object[0]));
			}
		}
		if ("entry2".equals(e.getEntryProp().getName())) {
			int[] rowIndexs = e.getRowIndexs();
			// entry2 rows are deleted one at a time. Rows 0 and 1 are never deletable, so at least
			// the first band and an open band remain.
			if (rowIndexs.length != 1) {
				throw new KDBizException(ResManager.loadKDString("不能一次性删除多行，请一行行删除", "StockAgeRptFormPlugin_13", "fi-cal-report", new Object[0]));
			}else if ((rowIndexs[0] == 0)||(rowIndexs[0] == 1))
			{
				throw new KDBizException(ResManager.loadKDString("第一行和第二行为保留行，不能删除", "StockAgeRptFormPlugin_14", "fi-cal-report", new Object[0]));
			}
		}
	}

	/**
	 * After an entry2 delete, relabels every remaining row with the same template parsing and
	 * rules as intervalDaysChanged. The new last row becomes the open band and its interval is
	 * cleared in init mode.
	 */
	public void afterDeleteRow(AfterDeleteRowEventArgs e)
	{
		if ("entry2".equals(e.getEntryProp().getName())) {
			String sbFirst = ResManager.loadKDString("0到X天", "StockAgeRptFormPlugin_5", "fi-cal-report", new Object[0]); //0到X天
			String secondString=sbFirst.substring(1, 2);
			String fourString=sbFirst.substring(sbFirst.length()-1);
			if(sbFirst.toLowerCase().contains("to")){
				secondString="to";
				StringBuffer sb = new StringBuffer(sbFirst.trim());
				sb.replace(1, 4, " to X ");
				sbFirst=sb.toString();
				fourString=sbFirst.substring(sbFirst.indexOf("X ")+2);
			}	
			String sbSuffix = null;
			DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
			if(entry2Entity==null||entry2Entity.isEmpty()){
				return;
			}
			int size = entry2Entity.size();
			for(int i=0;i<size;i++){
				int invagegroup =entry2Entity.get(i).getInt(INTERVALDAYS);
				if (i == 0) { //第一行
					if (sbFirst != null) {
						sbFirst = sbFirst.replaceAll("X", String.valueOf(invagegroup - 1));//-1
					}
					getModel().setValue(INVAGEGROUP, sbFirst, i);
					sbSuffix = sbFirst;
				} else if (i == (size - 1)) {//最后一行
					String lastValue =  null;
					if (sbSuffix != null) {
						// Example: after 31到60天 the last row becomes 61天及以上, whatever interval it
						// held before.
						lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString)	+ secondString.length(), sbSuffix.indexOf(fourString)).trim();
						String content = String.format(ResManager.loadKDString("%1$s天及以上", "StockAgeRptFormPlugin_20", "fi-cal-report", new Object[0]),
								(Integer.parseInt(lastValue)+1));
						getModel().setValue(INVAGEGROUP, content,i);
					}
					getModel().beginInit();
					getModel().setValue(INTERVALDAYS, null,i);			
					getModel().endInit();
					this.getView().updateView(INTERVALDAYS,i);
				} else {//中间行
					String lastValue =  null;
					if (sbSuffix != null) {
						// A middle row takes prev+1 to prev+interval. Example: after 0到30天, an
						// interval of 15 gives 31到45天.
						lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(), sbSuffix.indexOf(fourString)).trim();
						String tmp = null;
						if("to".equals(secondString)){
							tmp = (Integer.parseInt(lastValue) + 1) + " " + secondString + " " + (Integer.parseInt(lastValue) + invagegroup)	+ " " + fourString;
						}else{
							tmp = (Integer.parseInt(lastValue) + 1) + secondString + (Integer.parseInt(lastValue) + invagegroup)	+ fourString;
						}
						getModel().setValue(INVAGEGROUP, tmp, i);
						sbSuffix = tmp;
					}
				}
			}
		}
	}

	/**
	 * The base check runs first, but the value returned here comes only from verifyBeforeQuery.
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);
		return verifyBeforeQuery(queryParam);
	}

	/**
	 * Blocks the query with a tip when a prerequisite is missing: no end date, no costing org or
	 * cost account, no start period found for the cost account, or an end date before that
	 * period's begin date.
	 */
	private boolean verifyBeforeQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		Date enddate = (Date) filter.getValue(ENDDATE);
		if (enddate == null) {
			getView().showTipNotification(ResManager.loadKDString("截止日期必须要有值","StockAgeRptFormPlugin_15", "fi-cal-report", new Object[0]));
			return false;
		}
		DynamicObject calorg = (DynamicObject)getModel().getValue("calorg");
		DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
		if ((calorg == null) || (costAccount == null)) {
			getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockDetailRptFormPlugin_0", "fi-cal-report", new Object[0]));
			return false;
		}
		// Looks up the begin date of the start period configured for the cost account in the
		// system control entity. Without it the query is refused as having no enabled accounting
		// period.
		QFilter q = new QFilter("entry.costaccount.id", "=", Long.valueOf(filter.getLong("costaccount")));
		DynamicObject systemctlObj = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.startperiod.begindate as begindate", new QFilter[] { q });
		if (systemctlObj != null && systemctlObj.getDate("begindate") != null) {
			Date beginDate = systemctlObj.getDate("begindate");
			if (beginDate.compareTo(enddate) > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String content = String.format(ResManager.loadKDString("截止日期需要大于等于成本账簿启用期间的开始日期%1$s", "StockAgeRptFormPlugin_21", "fi-cal-report", new Object[0]),
						new Object[] { sdf.format(beginDate) });
				getView().showTipNotification(content);
				return false;
			} 
		} else {
			getView().showTipNotification(ResManager.loadKDString("该成本账簿未启用核算期间", "StockAgeRptFormPlugin_19", "fi-cal-report", new Object[0]));
			return false;
		}
		return true;
	}
	/**
	 * Turns entry1 into the nostatistical filter item. Each row becomes billtype:biztype:scheme,
	 * each part is included only when set, and rows are joined by commas. Example: rows (1,2,–)
	 * and (1,3,5) give 1:2,1:3:5.
	 */
	private void addNoStatisticalBillParams(ReportQueryParam queryParam) {
		//添加过滤字符串
		DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYONE); 
		if(entry2Entity==null||entry2Entity.isEmpty()){
			return;
		}
		int size = entry2Entity.size();
		StringBuilder sb = new StringBuilder();//拼接参数:(单据类型ID:业务类型ID:方案ID,)方案ID可能为空
		for(int i=0;i<size;i++){
			// A row without a bill type contributes an empty segment, and its business type and
			// scheme are ignored.
			DynamicObject billtypeentry=( DynamicObject) entry2Entity.get(i).get(BILLTYPEENTRY);
			DynamicObject biztypeentry=(DynamicObject) entry2Entity.get(i).get(BIZTYPEENTRY);
			DynamicObject invschemeentry=(DynamicObject) entry2Entity.get(i).get(INVSCHEMEENTRY);
			StringBuilder billInvScheme = new StringBuilder();
			if(billtypeentry!=null){
				Long billtypeId =(Long) billtypeentry.getPkValue();
				billInvScheme.append(billtypeId);
				//业务类型
				if(biztypeentry!=null){
					Long biztypeentryId =(Long) biztypeentry.getPkValue();
					billInvScheme.append(":");
					billInvScheme.append(biztypeentryId);
				}
				//调整方案
				if(invschemeentry!=null){
					Long invschemeId=(Long) invschemeentry.getPkValue();
					billInvScheme.append(":");
					billInvScheme.append(invschemeId);
				}
			}
			sb.append(billInvScheme);
			sb.append(",");
		}
		String string = sb.toString();
		if(string.isEmpty()){
			return;
		}
		//去掉最后一个","号
		queryParam.getFilter().addFilterItem("nostatistical", string.substring(0, string.lastIndexOf(',')));
	}
	
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		addNoStatisticalBillParams(queryParam);
		FilterInfo fi = queryParam.getFilter();
		ReportList report = (ReportList)getControl("reportlistap");
		List<AbstractReportColumn> headList = report.getColumns();
		setNeedHiddenColumn(headList, dynamicSetCloumns(queryParam,headList));
	}

	/**
	 * Only entries that are ReportColumn instances are checked, and a column is hidden only when
	 * its field key exactly matches a key such as range0.
	 */
	private void setNeedHiddenColumn(List<AbstractReportColumn> headList,Set<String> hiddenColumn) {
		for (AbstractReportColumn abstractReportColumn : headList) {
			if (abstractReportColumn instanceof ReportColumn) {
				ReportColumn column = (ReportColumn) abstractReportColumn;
				if(hiddenColumn.contains(column.getFieldKey())){
					column.setHide(true);
				}
			}
		}
	}
	/**
	 * When the first entry2 row has a nonzero interval, it passes the comma-joined intervals of
	 * all rows as the intervaldays filter item. The comma-joined labels are then turned into
	 * range0…rangeN column groups, and the set of those keys is returned.
	 */
	private Set<String> dynamicSetCloumns(ReportQueryParam queryParam, List<AbstractReportColumn> headList) {
		//起始天数范围
		StringBuffer sbInvageGroup=null;
		
		//按库龄组向报表加动态列
		DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
		if(entry2Entity!=null&&!entry2Entity.isEmpty()){
			//拼接过滤串
			int size = entry2Entity.size();
			// A zero first interval skips both the filter item and the dynamic columns, so the
			// returned set is empty.
			int i =(entry2Entity.get(0).getInt(INTERVALDAYS));
			if(i!=0){
				StringBuffer sbIntervaldays = new StringBuffer();
				sbInvageGroup= new StringBuffer();
				for( i=0;i<size;i++){
					String intervalStr = entry2Entity.get(i).getInt(INTERVALDAYS) +",";
					sbIntervaldays.append(intervalStr); 
					
					String ageGroup =entry2Entity.get(i).getString(INVAGEGROUP) +",";
					sbInvageGroup.append(ageGroup);
				}
				
				// Trailing commas are removed so the joined strings have exactly one value per
				// row.
				sbIntervaldays = sbIntervaldays.delete(sbIntervaldays.lastIndexOf(","), sbIntervaldays.length());
				sbInvageGroup = sbInvageGroup.delete(sbInvageGroup.lastIndexOf(","), sbInvageGroup.length());
				queryParam.getFilter().addFilterItem(INTERVALDAYS, sbIntervaldays.toString());
			}
		}
		
		
		Set<String> hiddenColumn = new HashSet<>();
		//获取以范围为标题的列
		Map<String, String> rangeColumns = getFieldKey(sbInvageGroup,"range");
		addColums(headList, rangeColumns);
		if(rangeColumns!=null){
			hiddenColumn.addAll(rangeColumns.keySet());
		}
		return hiddenColumn;
	}
	
	/**
	 * For band i, adds a group captioned with its label under key rangei, with children rangeiqty
	 * and rangeiamount. The children take their unit from baseunit and their currency from
	 * currencyid.
	 */
	private List<AbstractReportColumn> addColums(List<AbstractReportColumn> headList, Map<String, String> fieldKeyAndNameMap) {
		if (fieldKeyAndNameMap != null) {
			String prefix = "range";
			// The map is read by index rather than iterated. TreeMap sorts range10 before range2,
			// so index order is what keeps the groups in band order.
			for (int i = 0 ; i < fieldKeyAndNameMap.size(); i++) {//动态表头
				String entryKey = prefix + i;
				String entryVal = fieldKeyAndNameMap.get(entryKey);
				ReportColumnGroup groupCol = new ReportColumnGroup();
				groupCol.setCaption(new LocaleString(entryVal));
				groupCol.setFieldKey(entryKey);
				headList.add(groupCol);

				ReportColumn qty = new ReportColumn();
				qty.setCaption(locale_qty);
				qty.setWidth(width);
				qty.setFieldKey(entryKey+"qty");
				qty.setFieldType("qty");
				qty.setZeroShow(true);
				qty.setMeasureUnitField("baseunit");

				ReportColumn actualAmount = new ReportColumn();
				actualAmount.setCaption(locale_amount);
				actualAmount.setWidth(width);
				actualAmount.setFieldKey(entryKey+"amount");
				actualAmount.setFieldType( "amount");
				actualAmount.setZeroShow(true);
				actualAmount.setCurrencyField("currencyid");
				groupCol.getChildren().add(qty);
				groupCol.getChildren().add(actualAmount);
			}
		}
		return headList;
	}
	
	/**
	 * Maps range0, range1 and so on to the labels split on commas. A null buffer yields null, and
	 * then no columns are added. Labels must not contain commas, or the split shifts them.
	 */
	private Map<String, String> getFieldKey(StringBuffer sbInvageGroup,String setFieldKeyPrefix) {
		if (sbInvageGroup == null) {
			return null;
		}
		String[] captions = sbInvageGroup.toString().split(",");
		if (captions.length == 0){
			return null;
		}
		int length = captions.length;
		Map<String, String> fieldKeyAndNameMap = new TreeMap<>();
		for (int i = 0; i < length; i++) {
			fieldKeyAndNameMap.put(setFieldKeyPrefix + i, captions[i]);
		}
		return fieldKeyAndNameMap;
	}
	
	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);
		IDataModel dataModel = getModel();
		DynamicObjectCollection entryOne = scheme.getDynamicObjectCollection(ENTRYONE);
		DynamicObjectCollection entryTwo = scheme.getDynamicObjectCollection(ENTRYTWO);
		if(entryOne==null || entryOne.size()==0 || entryTwo==null || entryTwo.size()==0) {
			return;
		}
		//清空分录数据
		dataModel.deleteEntryData(ENTRYONE);
		dataModel.deleteEntryData(ENTRYTWO);
		//批量创建新行
		dataModel.batchCreateNewEntryRow(ENTRYONE, entryOne.size());
		dataModel.batchCreateNewEntryRow(ENTRYTWO, entryTwo.size());
		//过滤条件赋值
		setF7Filter(dataModel, entryOne, BILLTYPEENTRY);
		setF7Filter(dataModel, entryOne, BIZTYPEENTRY);
		setF7Filter(dataModel, entryOne, INVSCHEMEENTRY);
		setBasicFilter(dataModel, entryTwo, INVAGEGROUP);
		setBasicFilter(dataModel, entryTwo, INTERVALDAYS);
	}

	/**
	 * 设置其他分录条件
	 */
	@Override
	public void setOtherEntryFilter(FilterInfo filterInfo) {
		super.setOtherEntryFilter(filterInfo);
		IDataModel dataModel = getModel();
		DynamicObjectCollection entryOne = dataModel.getEntryEntity(ENTRYONE);
		DynamicObjectCollection entryTwo = dataModel.getEntryEntity(ENTRYTWO);

		//过滤条件赋值
		setF7Filter(dataModel, entryOne, BILLTYPEENTRY);
		setF7Filter(dataModel, entryOne, BIZTYPEENTRY);
		setF7Filter(dataModel, entryOne, INVSCHEMEENTRY);
		setBasicFilter(dataModel, entryTwo, INVAGEGROUP);
		setBasicFilter(dataModel, entryTwo, INTERVALDAYS);
	}

	/**
	 * Copies each non-empty base data cell by its id into the same row index of the model. Rows
	 * whose value is null are left untouched.
	 */
	private void setF7Filter(IDataModel dataModel,DynamicObjectCollection entryEntity,String entryField){
		for(int i = 0; i <entryEntity.size(); i++) {
			DynamicObject entryObj = entryEntity.get(i);
			DynamicObject billTypeObj = entryObj.getDynamicObject(entryField);
			if (billTypeObj != null) {
				Long billType = billTypeObj.getLong("id");
				dataModel.setValue(entryField, billType, i);
			}
		}
	}

	/**
	 * Copies plain values, such as labels and intervals, into the same row index, skipping nulls.
	 */
	private void setBasicFilter(IDataModel dataModel,DynamicObjectCollection entryEntity,String entryField){
		for(int i = 0; i <entryEntity.size(); i++) {
			DynamicObject entryObj = entryEntity.get(i);
			Object entryFieldObj =  entryObj.get(entryField);
			if (entryFieldObj != null) {
				dataModel.setValue(entryField, entryFieldObj, i);
			}
		}
	}
}
