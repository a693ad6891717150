/*
 * Turns the estimate summary report's filter form into an EstimateSumRptParam, builds ORM filters
 * from it, and defines the report's columns. buildRptParam must run first, because every other
 * method reads the param it fills, including the show-key string that it extends with fixed
 * columns. getBaseFilter supplies the shared conditions, and the period helpers AND their own
 * conditions onto a given filter and hand back that same object. For non-record sources,
 * getBaseFilter calls getRecordSonIdSet, which calls getBaseFilter again in record mode to fetch
 * matching cost record ids. The column builders append to a caller's list, and createHideColumns
 * only affects columns already added to it.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.CommonUtils;

public class EstimateSumRptHelper {

    /**
     * Caption width shared by the material group columns built in createMatGoupColumns; the
     * decimal columns use EstimateSumConsts.WIDTH instead.
     */
    private static final LocaleString width = new LocaleString("100px");
	/**
	 * Collects the grouping keys from the comma-separated show-key string. When material group
	 * subrows are on and the list is non-empty, it also adds the material group fields. A HashSet
	 * drops duplicates, so the order of the returned array is not fixed. For a param built by
	 * buildRptParam, the fixed keys it appends (period, materialnum, currency and so on) are among
	 * the result.
	 */
	public static String[] getSumFields(EstimateSumRptParam rptParam) {
        Set<String> sumFileds = new HashSet<>(16);
        for (String keyCol : rptParam.getShowKeyCols().split(",")) {
            sumFileds.add(keyCol);
        }
        if (rptParam.isIsshowsubrow4MatGroup() && rptParam.getMgFieldList() != null && !rptParam.getMgFieldList().isEmpty()) {
            sumFileds.addAll(rptParam.getMgFieldList());
        }
        return sumFileds.toArray(new String[0]);
    }

    /**
     * Builds the same key set as getSumFields but leaves out "period", so grouping on the result
     * does not split rows by period. The material group list is added whenever it is non-null; an
     * empty list adds nothing.
     */
    public static String[] getSumFieldsNoPeriod(EstimateSumRptParam rptParam) {
        Set<String> sumFileds = new HashSet<>(16);
        for (String keyCol : rptParam.getShowKeyCols().split(",")) {
            if (!"period".equals(keyCol)) {
                sumFileds.add(keyCol);
            }
        }
        if (rptParam.isIsshowsubrow4MatGroup() && rptParam.getMgFieldList() != null) {
            sumFileds.addAll(rptParam.getMgFieldList());
        }
        return sumFileds.toArray(new String[0]);
    }

    /**
     * 发出表、打开时间小于当前期末时间，同时属于开始、结束日期中期间起末日期时间的业务日期
     **/
    public static QFilter getPeriodOutFilter(QFilter q, EstimateSumRptParam rptParam) {
        // Keeps non-initial, non-split-created rows booked on or before the end period's end date,
        // whose period id lies between the start period id and the end period's primary key.
        // Periods are compared by id here, whereas getPeriodInFilter compares the year*100+number
        // code. The same q is changed and returned, so a caller that reuses q sees these
        // conditions too.
        q.and("bookdate", "<=", rptParam.getEndDate());
        q.and(QFilter.of("period >= ?", rptParam.getStartPeriodId()));
        q.and(QFilter.of("period <= ?", rptParam.getEndPeriod().getPkValue()));
        q.and("isinitbill", "=", false);
        q.and("issplitcreate", "=", false);
        return q;
    }


    /**
     * 入库表，过滤出时间在当前期间内的数据
     **/
    public static QFilter getPeriodInFilter(QFilter q, EstimateSumRptParam rptParam) {
        // Bounds the book date from the start period's begin date to the end period's end date,
        // and also bounds the period code. The code is periodyear*100+periodnumber, as built in
        // buildRptParam. For example, year 12 period 3 gives 1203, which sorts after year 11
        // period 12 (1112), so one numeric range covers a span across years.
        q.and("bookdate", "<=", rptParam.getEndDate());
        q.and("bookdate", ">=", rptParam.getStartDate());
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", false);
        q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", rptParam.getStartPeriodNumber()));
        q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", rptParam.getEndPeriodNumber()));
        return q;
    }

    public static QFilter getPeriodWFFilter(QFilter q, EstimateSumRptParam rptParam) {
        // Keeps rows with write-off status A whose write-off period id falls between the start
        // period id and the end period's primary key.
        q.and("writeoffstatus", "=", "A");
        q.and(QFilter.of("writeoffperiod >= ?", rptParam.getStartPeriodId()));
        q.and(QFilter.of("writeoffperiod <= ?", rptParam.getEndPeriod().getPkValue()));
        return q;
    }

    public static QFilter getBeforePeriodOutFilter(QFilter q, EstimateSumRptParam rptParam, boolean wfEndPeriodZero) {
        // Selects rows from periods before the start period. The flag picks exactly one of two
        // write-off end period conditions: equal to 0L, or at least the start period id. Covering
        // both cases therefore takes two calls with separate filters.
        q.and("issplitcreate", "=", false);
        q.and(QFilter.of("period < ?", rptParam.getStartPeriodId()));
        if (wfEndPeriodZero) {
            q.and(QFilter.of("writeoffendperiod = ?", 0L));
        } else {
            q.and(QFilter.of("writeoffendperiod >= ?", rptParam.getStartPeriodId()));
        }
        return q;
    }

    public static QFilter getBeforePeriodInFilter(QFilter q, EstimateSumRptParam rptParam) {
        // Keeps non-split-created rows booked before the start period's begin date whose period id
        // is below the start period id. Unlike getBeforePeriodOutFilter, it has no write-off end
        // period condition.
        q.and("bookdate", "<", rptParam.getStartDate());
        q.and("issplitcreate", "=", false);
        q.and(QFilter.of("period < ?", rptParam.getStartPeriodId()));
        return q;
    }

    public static QFilter getBeforePeriodWFFilter(QFilter q, EstimateSumRptParam rptParam) {
        // Selects earlier-period write-off rows by comparing the write-off period code rather than
        // the id, with no condition on the write-off end period. The three-argument overload below
        // adds that condition.
        q.and("writeoffstatus", "=", "A");
        q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber < ?", rptParam.getStartPeriodNumber()));
        return q;
    }

    /**
     * 核销中的核销期间早于报表起始期间的核销数据
     */
    public static QFilter getBeforePeriodWFFilter(QFilter q, EstimateSumRptParam rptParam, boolean wfEndPeriodZero) {
        // Applies the same flag rule as getBeforePeriodOutFilter: true keeps rows whose write-off
        // end period is 0L, and false keeps rows whose write-off end period id is at least the
        // start period id.
        q.and("writeoffstatus", "=", "A");
        q.and(QFilter.of("writeoffperiod < ?", rptParam.getStartPeriodId()));
        if (wfEndPeriodZero) {
            q.and(QFilter.of("writeoffendperiod = ?", 0L));
        } else {
            q.and(QFilter.of("writeoffendperiod >= ?", rptParam.getStartPeriodId()));
        }
        return q;
    }

    public static QFilter getInitFilter(QFilter q, EstimateSumRptParam rptParam) {
        // Mirrors getPeriodOutFilter but with isinitbill true instead of false, so initial bills
        // are fetched apart from ordinary ones over the same period range.
        q.and("bookdate", "<=", rptParam.getEndDate());
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", true);
        q.and(QFilter.of("period >= ?", rptParam.getStartPeriodId()));
        q.and(QFilter.of("period <= ?", rptParam.getEndPeriod().getPkValue()));
        return q;
    }

    /**
     * 获取基本过滤条件
     *
     * @param isRecord 是否为核算数据
     * @return 过滤条件
     */

    public static QFilter getBaseFilter(EstimateSumRptParam rptParam, boolean isRecord, boolean isSale) {
        // Combines the filters shared by all queries. isRecord switches the entry name and a few
        // header fields: supplier maps to supplier or custsupplier, and storage org maps to a
        // header field or an entry field, while customer is always a header field. Each
        // multi-select collection holds rows whose fbasedataid reference provides the primary key;
        // a null or empty collection adds no condition.
        Set<Long> costAccountIdSet = rptParam.getCostAccountIdSet();
        Set<Long> warehsGroupSet = rptParam.getWarehsGroupSet();
        String ownerType = rptParam.getOwnertype();
        DynamicObjectCollection owner = rptParam.getOwner();
        DynamicObjectCollection customer = rptParam.getCustomer();
        DynamicObjectCollection supplier = rptParam.getSupplier();
        DynamicObjectCollection storageOrg = rptParam.getStorageOrg();
        DynamicObjectCollection warehouse = rptParam.getWarehouse();
        DynamicObjectCollection location = rptParam.getLocation();
        DynamicObjectCollection materialFrom = rptParam.getMaterialFrom();
        DynamicObject materialTo = rptParam.getMaterialTo();

        //核算数据分录为entry，其他单据分录为entryentity
        String entryName = "entry";
        if (!isRecord) {
            entryName = "entryentity";
        }
        QFilter q = new QFilter("costaccount", "in", costAccountIdSet);
        // Any owner type other than the empty string becomes an equality condition on the entry's
        // owner type.
        if (!"".equals(ownerType)) {
            q.and(entryName + ".ownertype", "=", ownerType);
        }
        if (owner != null && !owner.isEmpty()) {
            Set<Object> set = new HashSet<>(8);
            for (DynamicObject info : owner) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".owner", "in", set);
        }
        if (customer != null && !customer.isEmpty()) {
            Set<Object> set = new HashSet<>(8);
            for (DynamicObject info : customer) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("customer", "in", set);
        }
        if (supplier != null && !supplier.isEmpty()) {
            Set<Object> set = new HashSet<>(8);
            for (DynamicObject info : supplier) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            if (isRecord) {
                q.and("supplier", "in", set);
            } else {
                q.and("custsupplier", "in", set);
            }
        }


        if (storageOrg != null && !storageOrg.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : storageOrg) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            if (isRecord) {
                q.and("storageorgunit", "in", set);
            } else {
                q.and(entryName + ".storageorgunit", "in", set);
            }
        }
        // Warehouse groups filter through the entry warehouse's group field, so selecting a group
        // keeps every warehouse that belongs to it.
        if (!warehsGroupSet.isEmpty()) {
            q.and(entryName + ".warehouse.group", "in", warehsGroupSet);
        }

        if (warehouse != null && !warehouse.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : warehouse) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".warehouse", "in", set);
        }
        if (location != null && !location.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : location) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".location", "in", set);
        }

        // With two or more materials, the selection becomes an exact id list. With exactly one,
        // its number becomes the lower bound of a number range whose upper bound is materialTo.
        // For example, a single material numbered M100 with materialTo M200 keeps entries numbered
        // M100 through M200, compared as strings.
        if (materialFrom != null && !materialFrom.isEmpty()) {
            if (materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject material : materialFrom) {
                    materialSet.add(material.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and(entryName + ".material.id", "in", materialSet);
            } else if (materialFrom.size() == 1) {
                q.and(entryName + ".material.number", ">=", materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
            }
        }
        if (materialTo != null) {
            q.and(entryName + ".material.number", "<=", materialTo.getString("number"));
        }
        // Only bills with status C pass, for both record and non-record sources.
        q.and("billstatus", "=", "C");
        if (isRecord) {
            // buildRptParam sets the discharge type array only when the form's value is non-empty
            // after trimming commas; otherwise this condition is skipped.
            if (rptParam.getDischargeType() != null) {
                q.and("dischargetype", "in", rptParam.getDischargeType());
            }
            Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
            if (notUpdBalBizType != null && !notUpdBalBizType.isEmpty())
                q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

            // Takes the allowed business entity objects from the common settings. For sales, this
            // is the outsplitebiztype list together with calbilltype OUT; otherwise, purbiztype
            // merged with ominbiztype. Each entry's fbasedataid primary key goes into one set used
            // in a single in condition.
            DynamicObject setting = CommonSettingHelper.getSettingObj();
            Set<Object> bizObjectSet = new HashSet<>(16);
            if (isSale) {
                q.and("calbilltype", "=", "OUT");
                DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("outsplitebiztype");
                for (DynamicObject bizobject : bizobjects) {
                    bizObjectSet.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
                }
            } else {
                DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("purbiztype");
                DynamicObjectCollection ominBizobjects = setting.getDynamicObjectCollection("ominbiztype");
                bizobjects.addAll(ominBizobjects);
                for (DynamicObject bizobject : bizobjects) {
                    bizObjectSet.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
                }
            }
            q.and("bizentityobject", "in", bizObjectSet);

        } else {
            // Ties non-record documents to cost records through the entry's invbillid: only
            // documents that point to a cost record returned by getRecordSonIdSet pass. When there
            // are none, the method returns a filter that matches no row, dropping every condition
            // built above, so the caller's query returns nothing.
            Set<Long> recordIdSet = getRecordSonIdSet(rptParam);
            if (recordIdSet.isEmpty()) {
                return QFilter.of("1 != 1");
            }
            q.and(entryName + ".invbillid", "in", recordIdSet);
            q.and("biztype", "=", "A");
            q.and("createtype", "in", new String[]{"B", "U"});
            // This period code range uses the document's own period, independent of the write-off
            // period range applied inside getRecordSonIdSet.
            q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", rptParam.getStartPeriodNumber()));
            q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", rptParam.getEndPeriodNumber()));
        }
        return q;
    }


    /**
     * Reads the filter form's data entity into a new EstimateSumRptParam. Fields that only some
     * forms declare (mulcustomer, mulsupplier, level, muldischargetype, containadjustbill) are
     * read only when the entity type's field keys contain them. Forms without those fields leave
     * the matching param values untouched, while all other fields are read unconditionally.
     */
    public static EstimateSumRptParam buildRptParam(IDataModel model) {
        Set<String> allFields = model.getDataEntityType().getAllFields().keySet();
        DynamicObject dataEntity = model.getDataEntity(true);
        EstimateSumRptParam rptParam = new EstimateSumRptParam();

        //核算组织、成本核算、起始期间、结束期间
        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            rptParam.setCalOrgIdSet(calOrgIds);
        }
        // Keeps both the cost account ids, used by getBaseFilter's costaccount in condition, and
        // the referenced cost account objects, which are passed to initMaterialCategoryHelper
        // later.
        DynamicObjectCollection costAccounts = new DynamicObjectCollection();
        DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
        Set<Long> costaccountIdSet = new HashSet<>(costaccounts.size());
        for (DynamicObject costaccount : costaccounts) {
            DynamicObject costAccount = costaccount.getDynamicObject("fbasedataid");
            costaccountIdSet.add(costAccount.getLong("id"));
            costAccounts.add(costAccount);
        }
        rptParam.setCostAccountIdSet(costaccountIdSet);

        // The start period supplies its id, code and begin date; the end period supplies its
        // object (whose primary key the filters use), code and end date. For year 12 period 3, the
        // start code is 1203.
        DynamicObject startperiod = dataEntity.getDynamicObject("startperiod");
        rptParam.setStartPeriod(startperiod);
        rptParam.setStartPeriodId(startperiod.getLong("id"));
        rptParam.setStartPeriodNumber(startperiod.getInt("periodyear") * 100 + startperiod.getInt("periodnumber"));
        rptParam.setStartDate(startperiod.getDate("begindate"));

        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        rptParam.setEndPeriod(endperiod);
        rptParam.setEndPeriodNumber(endperiod.getInt("periodyear") * 100 + endperiod.getInt("periodnumber"));
        rptParam.setEndDate(endperiod.getDate("enddate"));

        //货主类型、个数、库存组织、仓库、仓位，物料范围，物料分类
        String ownerType = dataEntity.getString("ownertypehead");
        rptParam.setOwnertype(ownerType);
        // Chooses the owner from one of three form collections based on the owner type; any other
        // non-empty type leaves the owner unset.
        if (StringUtils.isNotEmpty(ownerType)) {
            if ("bos_org".equals(ownerType)) {
                rptParam.setOwner(dataEntity.getDynamicObjectCollection("mulowner"));
            } else if ("bd_supplier".equals(ownerType)) {
                rptParam.setOwner(dataEntity.getDynamicObjectCollection("mulsupplierownerfrom"));
            } else if ("bd_customer".equals(ownerType)) {
                rptParam.setOwner(dataEntity.getDynamicObjectCollection("mulcustomerownerfrom"));
            }
        }
        if (allFields.contains("mulcustomer")) {
            rptParam.setCustomer(dataEntity.getDynamicObjectCollection("mulcustomer"));
        }
        if (allFields.contains("mulsupplier")) {
            rptParam.setSupplier(dataEntity.getDynamicObjectCollection("mulsupplier"));

        }

        rptParam.setStorageOrg(dataEntity.getDynamicObjectCollection("mulstorageorg"));

        rptParam.setWarehouse(dataEntity.getDynamicObjectCollection("mulwarehouse"));

        rptParam.setLocation(dataEntity.getDynamicObjectCollection("mullocation"));

        rptParam.setMaterialFrom(dataEntity.getDynamicObjectCollection("mulmaterial"));

        rptParam.setMaterialTo(dataEntity.getDynamicObject("materialto"));

        DynamicObject materialgroupstandard = dataEntity.getDynamicObject("materialgroupstandard");
        rptParam.setMaterialgroupstandard(materialgroupstandard);

        DynamicObjectCollection mulmaterialgroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
        rptParam.setMulmaterialgroup(mulmaterialgroup);

        // Level defaults to 0, and at that level createMatGoupColumns adds no material group
        // columns.
        rptParam.setLevel(0);
        if (allFields.contains("level")) {
            rptParam.setLevel(dataEntity.getInt("level"));
        }

        // Material group display is switched off only when neither a group standard nor any
        // material group is selected.
        rptParam.setNotShowMaterialGroup(materialgroupstandard == null && mulmaterialgroup.isEmpty());

        //结存类型
        if (allFields.contains("muldischargetype")) {
            String dischargeType = dataEntity.getString("muldischargetype");
            // Splits the trimmed string on commas, so a value that trims to "1,2" yields the two
            // entries 1 and 2 for the discharge type in condition.
            if (dischargeType != null && !"".equals(CommonUtils.trimComma(dischargeType))) {
                rptParam.setDischargeType(CommonUtils.trimComma(dischargeType).split(","));
            }
        }

        // 显示列
        String colsStr = CommonUtils.trimComma(dataEntity.getString("showkeycols"));
        // Unwraps material categories from their fbasedataid references into a plain collection,
        // which is both stored on the param and passed to initMaterialCategoryHelper.
        DynamicObjectCollection mulmatcategory = dataEntity.getDynamicObjectCollection("mulmatcategory");
        DynamicObjectCollection mulMatCategoryList = new DynamicObjectCollection();
        for (DynamicObject mulmaterialCategory : mulmatcategory) {
            DynamicObject curMatCategory = mulmaterialCategory.getDynamicObject("fbasedataid");
            mulMatCategoryList.add(curMatCategory);
        }

        rptParam.setMatcategory(mulMatCategoryList);
        // The helper receives the mulowner collection whatever owner type was chosen, together
        // with the raw show-key string before the fixed columns are appended.
        DynamicObjectCollection owner = dataEntity.getDynamicObjectCollection("mulowner");

        rptParam.initMaterialCategoryHelper(mulMatCategoryList, colsStr, costAccounts, ownerType, owner);
        //显示分录行
        boolean isshowsubrow4MatGroup = isShowSubRow4MatGroup(colsStr);
        rptParam.setIsshowsubrow4MatGroup(isshowsubrow4MatGroup);

        // Appends the fixed keys after the user's columns, so grouping includes material number,
        // period, currency, unit and precision fields, which the decimal columns use for unit and
        // currency formatting. If colsStr is empty, the string starts with a comma, and the set
        // built next drops the resulting empty token.
        StringBuilder showKeyColBuild = new StringBuilder(colsStr);
        // 新增物料编码基础列
        showKeyColBuild.append(",materialnum");
        showKeyColBuild.append(",period");
        showKeyColBuild.append(",periodtype");
        showKeyColBuild.append(",currency");
        showKeyColBuild.append(",baseunit");
        showKeyColBuild.append(",precision");
        showKeyColBuild.append(",amtprecision");
        rptParam.setShowKeyCols(showKeyColBuild.toString());
        String[] showKeyCols = showKeyColBuild.toString().split(",");
        Set<String> showKeyColsSet = new HashSet<>(16);
        for (String showKeyCol : showKeyCols) {
            if (!StringUtils.isEmpty(showKeyCol)) {
                showKeyColsSet.add(showKeyCol);
            }
        }
        rptParam.setShowKeyColsSet(showKeyColsSet);

        //显示期间行（期初等）
        rptParam.setShowperiodrow(dataEntity.getBoolean("showperiodrow"));

        //只显示总计行
        rptParam.setOnlyshowsumrow(dataEntity.getBoolean("onlyshowsumrow"));

        //汇总行在顶部显示
        rptParam.setTopsumrow(dataEntity.getBoolean("topsumrow"));

        //显示总计行
        rptParam.setShowsumrow(dataEntity.getBoolean("showsumrow"));

        //包含调整单
        if (allFields.contains("containadjustbill")) {
            rptParam.setIscontainadjustbill(dataEntity.getBoolean("containadjustbill"));
        }

        // 展示类别
        String sumKey = dataEntity.getString("sumkeycols");
        if (sumKey == null) {
            sumKey = "";
        }
        sumKey = CommonUtils.trimComma(sumKey);
        String[] sumKeyArray = sumKey.split(",");
        StringBuilder sumKeyBuilder = new StringBuilder();
        Set<String> sumKeySet = new HashSet<>(16);
        for (String sumKeyString : sumKeyArray) {
            if (!"".equals(sumKeyString)) {
                sumKeyBuilder.append(sumKeyString);
                sumKeyBuilder.append(',');
                sumKeySet.add(sumKeyString);
            }
        }
        sumKey = CommonUtils.trimComma(sumKeyBuilder.toString());
        rptParam.setSumkeycols(sumKey);
        rptParam.setSumkeycolSet(sumKeySet);
        rptParam.setIsshowsubrow(!"".equals(sumKey));
        return rptParam;
    }

    /**
     * Adds one base-data column keyed group, with the group caption.
     */
    public static void createBaseDataColumns(List<AbstractReportColumn> cols) {
        createBaseDataColumn(cols, EstimateSumConsts.GROUP_NAME, "group");
    }

    /**
     * For hierarchy level n, appends n pairs of columns, mgid1/mgname1 through mgidn/mgnamen. Each
     * id column is a bd_materialgroup base-data column that shows the number. Each name column is
     * a base-data property column reading name from the id column with the same suffix. Nothing is
     * added when material group subrows are off or the level is 0 or below.
     */
    public static void createMatGoupColumns(EstimateSumRptParam rptParam, List<AbstractReportColumn> cols) {
        if (rptParam.isIsshowsubrow4MatGroup()) {
            int hierarchylevel = rptParam.getLevel();
            String mgIdField = "mgid";

            for (int i = 1; i <= hierarchylevel; i++) {
                ReportColumn materialGroupId = new ReportColumn();
                String msg = String.format(ResManager.loadKDString("%1$s级物料分类编码",
                        "StockGatherRptQueryPlugin_50", "fi-cal-report", new Object[0]), i);
                LocaleString locale_materialGroupNum = new LocaleString(msg);
                materialGroupId.setCaption(locale_materialGroupNum);
                materialGroupId.setWidth(width);
                materialGroupId.setFieldKey(mgIdField + i);
                materialGroupId.setFieldType("basedata");
                materialGroupId.setEntityId("bd_materialgroup");
                materialGroupId.setDisplayProp("number");

                ReportColumn materialGroupName = ReportColumn.createBaseDataPropColumn("mgname" + i, mgIdField + i, "name");
                String msg1 = String.format(ResManager.loadKDString("%1$s级物料分类名称",
                        "StockGatherRptQueryPlugin_51", "fi-cal-report", new Object[0]), i);
                LocaleString locale_materialGroupName = new LocaleString(msg1);
                materialGroupName.setCaption(locale_materialGroupName);
                materialGroupName.setWidth(width);
                cols.add(materialGroupId);
                cols.add(materialGroupName);
            }
        }
    }

    /**
     * Adds four groups in a fixed order: earlier period, in or out for the period, write-off, and
     * period end. The sale flag only changes the middle group's caption; its field key stays
     * periodin, so data rows use the same field names for both report kinds.
     */
    public static void createDecimalColumns(List<AbstractReportColumn> cols, boolean isSale) {
        createDecimalColumn(cols, EstimateSumConsts.BEFORE_PERIOD_NAME, "beforeperiod");
        if (isSale) {
            createDecimalColumn(cols, EstimateSumConsts.PERIOD_OUT_NAME, "periodin");
        } else {
            createDecimalColumn(cols, EstimateSumConsts.PERIOD_IN_NAME, "periodin");
        }

        createDecimalColumn(cols, EstimateSumConsts.PERIOD_WF_NAME, "periodwriteoff");
        createDecimalColumn(cols, EstimateSumConsts.PERIOD_END_NAME, "periodend");
    }

    /**
     * Hides each ReportColumn in the list whose dataIndex, read from the map built by
     * createColumn, is among the fixed names below. Entries that are not ReportColumn are skipped,
     * and price fields stay visible. Only columns already in the list are affected, so this must
     * run after the columns are added.
     */
    public static void createHideColumns(List<AbstractReportColumn> cols) {
        for (AbstractReportColumn abstractReportColumn : cols) {
            if (!(abstractReportColumn instanceof ReportColumn)) {
                continue;
            }
            ReportColumn column = (ReportColumn) abstractReportColumn;
            String columnName = column.createColumn().get("dataIndex").toString();
            Set<String> hideFields = new HashSet<>(16);
            hideFields.add("beforeperiodqty");
            hideFields.add("beforeperiodamount");
            hideFields.add("periodinqty");
            hideFields.add("periodinamount");
            hideFields.add("periodwriteoffqty");
            hideFields.add("periodwriteoffamount");
            hideFields.add("periodendqty");
            hideFields.add("periodendamount");
            hideFields.add("periodtype");
            hideFields.add("precision");
            hideFields.add("amtprecision");
            hideFields.add("periodnotwriteoffqty");
            hideFields.add("periodnotwriteoffamount");
            hideFields.add("initqty");
            hideFields.add("initamount");

            if (hideFields.contains(columnName)) {
                column.setHide(true);
            }
        }
    }

    /**
     * Adds a group column and gives it three children whose keys are the field key plus qty, price
     * and amount; for periodin these are periodinqty, periodinprice and periodinamount. Quantity
     * is formatted by the baseunit field, and price and amount by currency, both among the fixed
     * keys buildRptParam appends. Only the group itself goes into cols; the children sit under it.
     */
    public static void createDecimalColumn(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey) {

        ReportColumnGroup groupCol = new ReportColumnGroup();
        groupCol.setCaption(groupName);
        groupCol.setFieldKey(fieldKey);
        cols.add(groupCol);

        ReportColumn qty = new ReportColumn();
        qty.setCaption(EstimateSumConsts.QTY_NAME);
        qty.setWidth(EstimateSumConsts.WIDTH);
        qty.setFieldKey(fieldKey + "qty");
        qty.setFieldType("qty");
        qty.setMeasureUnitField("baseunit");

        ReportColumn price = new ReportColumn();
        price.setCaption(EstimateSumConsts.PRICE_NAME);
        price.setWidth(EstimateSumConsts.WIDTH);
        price.setFieldKey(fieldKey + "price");
        price.setFieldType("price");
        price.setCurrencyField("currency");

        ReportColumn amount = new ReportColumn();
        amount.setCaption(EstimateSumConsts.AMOUNT_NAME);
        amount.setWidth(EstimateSumConsts.WIDTH);
        amount.setFieldKey(fieldKey + "amount");
        amount.setFieldType("amount");
        amount.setCurrencyField("currency");

        groupCol.getChildren().add(qty);
        groupCol.getChildren().add(price);
        groupCol.getChildren().add(amount);
    }

    /**
     * Adds a single base-data column with the given caption and key; no entity id or display
     * property is set here.
     */
    public static void createBaseDataColumn(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey) {

        ReportColumn matGroup = new ReportColumn();
        matGroup.setCaption(groupName);
        matGroup.setFieldKey(fieldKey);
        matGroup.setFieldType("basedata");
        cols.add(matGroup);
    }

    /**
     * Returns true only when, after ignoring empty tokens and the costaccount, calorg and material
     * keys, materialgroup is the sole remaining column. For "costaccount,materialgroup" the set
     * reduces to {materialgroup}, giving true; "materialgroup,warehouse" leaves two entries,
     * giving false.
     */
    public static boolean isShowSubRow4MatGroup(String colsStr) {
        Set<String> fieldSet = new HashSet<>(Arrays.asList(colsStr.split(",")));
        fieldSet.remove("");
        fieldSet.remove("costaccount");
        fieldSet.remove("calorg");
        fieldSet.remove("material");
        return fieldSet.contains("materialgroup") && fieldSet.size() == 1;
    }

    /**
     * 获取时段期间内的核算数据
     *
     * @return Set<Long>
     */
    public static Set<Long> getRecordSonIdSet(EstimateSumRptParam rptParam) {
        // 时段期间标记的核算数据
        Set<Long> costRecordAIdSet = new HashSet<>(16);
        // Builds the record-mode base filter with the sale flag false, so the purbiztype and
        // ominbiztype business objects apply. It then keeps write-off status A with a write-off
        // period code inside the report range. Ids are read from cal_costrecord_subentity, and the
        // DataSet is closed in finally even if reading fails. The returned set may be empty, which
        // getBaseFilter turns into a match-nothing filter.
        QFilter recordQ = getBaseFilter(rptParam, true, false);
        recordQ.and("writeoffstatus", "=", "A");
        recordQ.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber >= ? ",  rptParam.getStartPeriodNumber()));
        recordQ.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber <= ?", rptParam.getEndPeriodNumber()));
        DataSet dataSet = QueryServiceHelper.queryDataSet("query-record", "cal_costrecord_subentity", "id", new QFilter[]{recordQ}, null);
        try {
            for (Row row : dataSet) {
                costRecordAIdSet.add(row.getLong("id"));
            }
        } finally {
            dataSet.close();
        }
        return costRecordAIdSet;
    }
}
