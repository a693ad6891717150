/*
 * Holds the filter values for one report query as a Serializable object with plain getters and
 * setters, without validation or derived values. The form plugin builds an instance from its model
 * through a helper and puts it in the query's custom parameters, keyed by this class's fully
 * qualified name, so any reader must fetch it with that same key. Set and array fields are stored
 * and returned by reference, so later changes by the caller show through.
 */
package kd.fi.cal.report.newreport.invaccountrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 库存总账报表查询过滤参数实体
 * 
 *
 */
public class InvAccountRptParam implements Serializable {

	/**
	 * Fixed value, so the serialized identity stays the same when fields are added or reordered;
	 * incompatible changes need it raised by hand.
	 */
	private static final long serialVersionUID = 1L;
	// 库存组织
	private Set<Long> storageOrgUnit;
	// 成本账簿
	private Long costAccount;
	// 是否展开查询条件为仓库时
	private boolean showwarehs;
	// 是否展开查询条件为仓位时
	private boolean showlocation;
	// 是否展开查询条件为货主
	private boolean showowner;
	// 是否展开查询条件为库存类型
	private boolean showinvtype;
	// 是否展开查询条件为库存状态
	private boolean showinvstatus;
	// 是否展开查询条件为辅助属性
	private boolean showauxpty;
	// 是否展开查询条件为项目
	private boolean showproject;
	// 是否展开查询条件为批号
	private boolean showlot;
	// 结束日期
	private Date enddate;
	// 期间
	private DynamicObject period;
	/**
	 * Stored exactly as given; nothing here ties it to period or periodBegindate, so callers must
	 * set all three consistently.
	 */
	private int periodInt;
	// 期间起始日期
	private Date periodBegindate;

	// 仓库
	private Set<Long> warehouse;
	// 物料
	private Set<Long> materialIds;

	/**
	 * Independent of showdetail in this class; the form only enables its showdetail field while
	 * isonlydiff is checked and forces it to false otherwise.
	 */
	private boolean isonlydiff;
	private boolean showdetail;
	// 是否初始化
	private boolean isinit;
	// 货主
	private Long[] owners;
	
	/**
	 * groupFields and groupFieldSet are set separately and never derived from each other, so a
	 * caller that changes one must update the other.
	 */
	private String groupFields;
	
	private Set<String> groupFieldSet;
	
	/**
	 * The given QFilter instance is kept, not copied, so later changes to that filter object also
	 * change this parameter.
	 */
	private QFilter commonFs;

	public QFilter getCommonFs() {
		return commonFs;
	}

	public void setCommonFs(QFilter commonFs) {
		this.commonFs = commonFs;
	}

	
	public Long getCostAccount() {
		return costAccount;
	}
	
	public void setCostAccount(Long costAccount) {
		this.costAccount = costAccount;
	}
	
	/**
	 * The expand flags have only protected accessors, so only classes in this package or
	 * subclasses can read or set them, while every other property is public.
	 */
	protected boolean isShowwarehs() {
		return showwarehs;
	}

	protected boolean isShowlocation() {
		return showlocation;
	}

	protected boolean isShowowner() {
		return showowner;
	}

	protected boolean isShowinvtype() {
		return showinvtype;
	}

	protected boolean isShowinvstatus() {
		return showinvstatus;
	}

	protected boolean isShowauxpty() {
		return showauxpty;
	}

	protected boolean isShowproject() {
		return showproject;
	}

	protected boolean isShowlot() {
		return showlot;
	}

	protected void setShowwarehs(boolean showwarehs) {
		this.showwarehs = showwarehs;
	}

	protected void setShowlocation(boolean showlocation) {
		this.showlocation = showlocation;
	}

	protected void setShowowner(boolean showowner) {
		this.showowner = showowner;
	}

	protected void setShowinvtype(boolean showinvtype) {
		this.showinvtype = showinvtype;
	}

	protected void setShowinvstatus(boolean showinvstatus) {
		this.showinvstatus = showinvstatus;
	}

	protected void setShowauxpty(boolean showauxpty) {
		this.showauxpty = showauxpty;
	}

	protected void setShowproject(boolean showproject) {
		this.showproject = showproject;
	}

	protected void setShowlot(boolean showlot) {
		this.showlot = showlot;
	}

	public Date getEnddate() {
		return enddate;
	}

	public void setEnddate(Date enddate) {
		this.enddate = enddate;
	}

	public DynamicObject getPeriod() {
		return period;
	}

	public void setPeriod(DynamicObject period) {
		this.period = period;
	}

	public int getPeriodInt() {
		return periodInt;
	}

	public void setPeriodInt(int periodInt) {
		this.periodInt = periodInt;
	}

	public Date getPeriodBegindate() {
		return periodBegindate;
	}

	public void setPeriodBegindate(Date periodBegindate) {
		this.periodBegindate = periodBegindate;
	}

	public boolean isIsonlydiff() {
		return isonlydiff;
	}

	public void setIsonlydiff(boolean isonlydiff) {
		this.isonlydiff = isonlydiff;
	}

	public void setIsinit(boolean isinit) {
		this.isinit = isinit;
	}

	public boolean isIsinit() {
		return isinit;
	}

	public boolean isShowdetail() {
		return showdetail;
	}

	public void setShowdetail(boolean showdetail) {
		this.showdetail = showdetail;
	}

	public Long[] getOwners() {
		return owners;
	}

	public void setOwners(Long[] owners) {
		this.owners = owners;
	}

	/**
	 * The Set is stored and returned as is; null and an empty Set stay distinct here, and the
	 * reader decides what each means.
	 */
	public Set<Long> getStorageOrgUnit() {
		return storageOrgUnit;
	}

	public void setStorageOrgUnit(Set<Long> storageOrgUnit) {
		this.storageOrgUnit = storageOrgUnit;
	}

	public Set<Long> getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(Set<Long> warehouse) {
		this.warehouse = warehouse;
	}

	public Set<Long> getMaterialIds() {
		return materialIds;
	}

	public void setMaterialIds(Set<Long> materialIds) {
		this.materialIds = materialIds;
	}

	public String getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(String groupFields) {
		this.groupFields = groupFields;
	}

	public Set<String> getGroupFieldSet() {
		return groupFieldSet;
	}

	public void setGroupFieldSet(Set<String> groupFieldSet) {
		this.groupFieldSet = groupFieldSet;
	}

	
	
}
