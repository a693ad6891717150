/*
 * Carries report filter values as one serializable object built on CalBaseRptParam: several id
 * sets, a start and end date, a material range, prebuilt QFilter sets for three bill sources, two
 * bill number strings, two status arrays and a boolean flag. Each value goes in through its setter
 * and comes back out through its getter, with no checks between them. Setters keep the passed
 * reference and getters return it, so a caller that mutates a returned set or array changes this
 * parameter too.
 */
package kd.fi.cal.report.newreport.transdtlrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

public class TransDtlRptParam extends CalBaseRptParam implements Serializable {

	/**
	 * Fixed at 1L; changing it makes instances serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 成本账簿
	 */
	private Set<Long> costAccountIdSet;

	/**
	 * 核算组织
	 */
	private Set<Long> calOrgIdSet;

	/**
	 * 结束日期
	 */
	private Date endDate;
	/**
	 * 起始日期
	 */
	private Date startDate;
	/**
	 * 库存组织
	 */
	private Set<Long> storageOrgIdSet;
	/**
	 * 仓库组
	 */
	private Set<Long> warehsGroupIdSet;
	/**
	 * 仓库
	 */
	private Set<Long> wareHouseIdSet;

	/**
	 * Has no default, so getLocationIdSet returns null until a set is stored, as with every object
	 * field here.
	 */
	private Set<Long> locationIdSet;

	/**
	 * 成本科目
	 */
	private Set<Long> accountIdSet;
	/**
	 * 业务类型
	 */
	private Set<Long> biztypeIdSet;

	private Set<Long> billtypeIdSet;

	private Set<Long> invschemeIdSet;

	/**
	 * materialFrom holds a collection of objects while materialTo holds a single object, so the
	 * two ends of the material range have different shapes.
	 */
	private DynamicObjectCollection materialFrom;

	private DynamicObject materialTo;
	/**
	 * 项目ID集合
	 */
	private Set<Long> projectIdSet;

	/**
	 * Three separate QFilter sets, one per bill source, so each source can be filtered on its own;
	 * nothing in this class combines them.
	 */
	private Set<QFilter> filterRange_recordBill;
	private Set<QFilter> filterRange_adjustBill;
	private Set<QFilter> filterRange_diffBill;

	/**
	 * Stored and returned as given; nothing here checks the strings it contains.
	 */
	private Set<String> queryObjects;

	/**
	 * 单据编号
	 */
	private String billno;
	/**
	 * Kept apart from billno; the two strings have independent setters and nothing here keeps them
	 * in step.
	 */
	private String billNumber;

	/**
	 * 是否已生成凭证
	 */
	private String[] voucherStatus;

	/**
	 * 是否入账
	 */
	private String[] isPost;

	/**
	 * Starts false, as a primitive boolean field does, unlike the object fields here that start
	 * null.
	 */
	private boolean isgroupaccount;


	/**
	 * Returns the stored set itself, not a copy, so changes made through it show up in this
	 * parameter.
	 */
	public Set<Long> getCostAccountIdSet() {
		return costAccountIdSet;
	}

	public void setCostAccountIdSet(Set<Long> costAccountIdSet) {
		this.costAccountIdSet = costAccountIdSet;
	}

	public Set<Long> getCalOrgIdSet() {
		return calOrgIdSet;
	}

	public void setCalOrgIdSet(Set<Long> calOrgIdSet) {
		this.calOrgIdSet = calOrgIdSet;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * No check ties startDate to endDate, so a start later than the end is stored as given.
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Set<Long> getStorageOrgIdSet() {
		return storageOrgIdSet;
	}

	public void setStorageOrgIdSet(Set<Long> storageOrgIdSet) {
		this.storageOrgIdSet = storageOrgIdSet;
	}

	public Set<Long> getWarehsGroupIdSet() {
		return warehsGroupIdSet;
	}

	public void setWarehsGroupIdSet(Set<Long> warehsGroupIdSet) {
		this.warehsGroupIdSet = warehsGroupIdSet;
	}

	public Set<Long> getWareHouseIdSet() {
		return wareHouseIdSet;
	}

	public void setWareHouseIdSet(Set<Long> wareHouseIdSet) {
		this.wareHouseIdSet = wareHouseIdSet;
	}

	public Set<Long> getLocationIdSet() {
		return locationIdSet;
	}

	public void setLocationIdSet(Set<Long> locationIdSet) {
		this.locationIdSet = locationIdSet;
	}

	public Set<Long> getAccountIdSet() {
		return accountIdSet;
	}

	public void setAccountIdSet(Set<Long> accountIdSet) {
		this.accountIdSet = accountIdSet;
	}

	public Set<Long> getBiztypeIdSet() {
		return biztypeIdSet;
	}

	public void setBiztypeIdSet(Set<Long> biztypeIdSet) {
		this.biztypeIdSet = biztypeIdSet;
	}

	public Set<Long> getBilltypeIdSet() {
		return billtypeIdSet;
	}

	public void setBilltypeIdSet(Set<Long> billtypeIdSet) {
		this.billtypeIdSet = billtypeIdSet;
	}

	public Set<Long> getInvschemeIdSet() {
		return invschemeIdSet;
	}

	public void setInvschemeIdSet(Set<Long> invschemeIdSet) {
		this.invschemeIdSet = invschemeIdSet;
	}

	public DynamicObjectCollection getMaterialFrom() {
		return materialFrom;
	}

	public void setMaterialFrom(DynamicObjectCollection materialFrom) {
		this.materialFrom = materialFrom;
	}

	public DynamicObject getMaterialTo() {
		return materialTo;
	}

	public void setMaterialTo(DynamicObject materialTo) {
		this.materialTo = materialTo;
	}

	public Set<Long> getProjectIdSet() {
		return projectIdSet;
	}

	public void setProjectIdSet(Set<Long> projectIdSet) {
		this.projectIdSet = projectIdSet;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public String[] getVoucherStatus() {
		return voucherStatus;
	}

	/**
	 * Keeps the array reference; editing the caller's array afterwards also changes what
	 * getVoucherStatus returns.
	 */
	public void setVoucherStatus(String[] voucherStatus) {
		this.voucherStatus = voucherStatus;
	}

	public String[] getIsPost() {
		return isPost;
	}

	public void setIsPost(String[] isPost) {
		this.isPost = isPost;
	}

	public Set<QFilter> getFilterRange_recordBill() {
		return filterRange_recordBill;
	}

	public void setFilterRange_recordBill(Set<QFilter> filterRange_recordBill) {
		this.filterRange_recordBill = filterRange_recordBill;
	}

	public Set<QFilter> getFilterRange_adjustBill() {
		return filterRange_adjustBill;
	}

	public void setFilterRange_adjustBill(Set<QFilter> filterRange_adjustBill) {
		this.filterRange_adjustBill = filterRange_adjustBill;
	}

	public Set<QFilter> getFilterRange_diffBill() {
		return filterRange_diffBill;
	}

	public void setFilterRange_diffBill(Set<QFilter> filterRange_diffBill) {
		this.filterRange_diffBill = filterRange_diffBill;
	}

	/**
	 * Returns the primitive flag directly; false when setIsgroupaccount was never called.
	 */
	public boolean isgroupaccount() {
		return isgroupaccount;
	}

	public void setIsgroupaccount(boolean isgroupaccount) {
		this.isgroupaccount = isgroupaccount;
	}

	public Set<String> getQueryObjects() {
		return queryObjects;
	}

	public void setQueryObjects(Set<String> queryObjects) {
		this.queryObjects = queryObjects;
	}

}
