/*
 * Turns the transaction detail report's filter form into a TransDtlRptParam, builds the query
 * filters for cost record, cost adjustment and standard cost difference entries, and assembles the
 * voucher data joined to those entries. buildRptParam reads the form and calls getSchemeFilter for
 * each source's saved conditions. getBaseFilter then reads the filled parameter object.
 * getBizVoucherDataSet goes from general ledger vouchers to business voucher entries in batches
 * made by getEntryIds. It then adds or substitutes rows from getNewVoucherDataSet or
 * getNullVoucherDataSet, so the caller gets the same columns in every case. All methods are static
 * and share no state beyond the objects passed in.
 */
package kd.fi.cal.report.newreport.transdtlrpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.ReportUtil;

public class TransDtlRptHelper {

    /**
     * Copies header values, multi-select base data id sets and the entry grid of source objects
     * into a new parameter object. Each source's saved filter text is converted to QFilters
     * through getSchemeFilter before the object is returned.
     */
    public static TransDtlRptParam buildRptParam(IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity(true);
        TransDtlRptParam rptParam = new TransDtlRptParam();
        rptParam.setStartDate(dataEntity.getDate("startdate"));
        rptParam.setEndDate(dataEntity.getDate("enddate"));
        rptParam.setCalOrgIdSet(ReportUtil.getMulBaseEditIdSet(model, "mulcalorg"));
        rptParam.setCostAccountIdSet(ReportUtil.getMulBaseEditIdSet(model, "mulcostaccount"));
        rptParam.setStorageOrgIdSet(ReportUtil.getMulBaseEditIdSet(model, "mulstorageorg"));
        rptParam.setWareHouseIdSet(ReportUtil.getMulBaseEditIdSet(model, "mulwarehouse"));
        rptParam.setLocationIdSet(ReportUtil.getMulBaseEditIdSet(model, "mullocation"));
        rptParam.setAccountIdSet(ReportUtil.getMulBaseEditIdSet(model, "mulaccount"));
        rptParam.setBiztypeIdSet(ReportUtil.getMulBaseEditIdSet(model, "mulbiztype"));
        rptParam.setBilltypeIdSet(ReportUtil.getMulBaseEditIdSet(model, "mulbilltype"));
        rptParam.setInvschemeIdSet(ReportUtil.getMulBaseEditIdSet(model, "mulinvscheme"));
        // 增加物料从、到、项目、单据号条件
        rptParam.setMaterialFrom(dataEntity.getDynamicObjectCollection("mulmaterial"));
        rptParam.setMaterialTo(model.getDataEntity().getDynamicObject("materialto"));
        rptParam.setProjectIdSet(ReportUtil.getMulBaseEditIdSet(model, "mulproject"));
        rptParam.setBillno(model.getDataEntity().getString("billno"));
        rptParam.setBillNumber(model.getDataEntity().getString("billnumber"));
        // 增加是否集团核算、凭证状态、是否过账的设置
        rptParam.setIsgroupaccount(model.getDataEntity().getBoolean("isgroupaccount"));
        // The status array is set only when the text is still non-empty after
        // CommonUtils.trimComma; it is then split on commas. Otherwise the field keeps whatever
        // the parameter object holds, and the voucher queries add no status condition when it is
        // null or empty.
        String voucherstatus = model.getDataEntity().getString("voucherstatus");
        if (voucherstatus != null && !"".equals(CommonUtils.trimComma(voucherstatus))) {
            rptParam.setVoucherStatus(CommonUtils.trimComma(voucherstatus).split(","));
        }
        // Same handling as the voucher status: the post flags become an array only when non-blank
        // after trimming commas.
        String ispost = model.getDataEntity().getString("ispost");
        if (ispost != null && !"".equals(CommonUtils.trimComma(ispost))) {
            rptParam.setIsPost(CommonUtils.trimComma(ispost).split(","));
        }

        // 增加物料分组条件，传递至查询方法中
        DynamicObjectCollection mulmatcategory = dataEntity.getDynamicObjectCollection("mulmatcategory");
        DynamicObjectCollection matCategorys = new DynamicObjectCollection();
        for (DynamicObject matCategory : mulmatcategory) {
            matCategorys.add(matCategory.getDynamicObject("fbasedataid"));
        }
        rptParam.setMatcategory(mulmatcategory);
        // Cost accounts are unwrapped the same way and, together with the categories, passed to
        // initMaterialCategoryHelper. That call is what gives the parameter object its
        // material-by-category id set.
        DynamicObjectCollection mulcostaccount = dataEntity.getDynamicObjectCollection("mulcostaccount");
        DynamicObjectCollection costAccounts = new DynamicObjectCollection();
        for (DynamicObject costAccount : mulcostaccount) {
            costAccounts.add(costAccount.getDynamicObject("fbasedataid"));
        }
        rptParam.initMaterialCategoryHelper(matCategorys, "materialcategory", costAccounts, null, null);
        // 单据源、过滤条件
        List<String> filterRange_recordBill = new ArrayList<>(16);
        List<String> filterRange_adjustBill = new ArrayList<>(16);
        List<String> filterRange_diffBill = new ArrayList<>(16);

        Set<String> queryObjects = new HashSet<>(16);

        DynamicObjectCollection entry = model.getEntryEntity("entry");
        if (entry != null && !entry.isEmpty()) {
            int size = entry.size();
            for (int i = 0; i < size; i++) {
                // 先拿到entityobject，决定放到哪个list中
                DynamicObject entityobject = entry.get(i).getDynamicObject("entityobject");
                if (entityobject != null) {
                    String entityObjectId = String.valueOf(entityobject.getPkValue());
                    queryObjects.add(entityObjectId);
                    // 如果存在过滤条件，放在同一个列表中，后面根据entityobject去取过滤条件，生成过滤
                    String billFilteStr = (String) entry.get(i).get("billfilter_tag");
                    // Only rows with filter text are routed. Header and sub-entity ids share one
                    // list: a filter on cal_costrecord lands in the record list and is later built
                    // against cal_costrecord_subentity metadata. A filter on any other object id
                    // is kept only in queryObjects.
                    if (!billFilteStr.isEmpty() && !"".equals(billFilteStr)) {
                        if ("cal_costrecord_subentity".equals(entityObjectId)
                                || "cal_costrecord".equals(entityObjectId)) {
                            filterRange_recordBill.add(billFilteStr);
                        } else if ("cal_costadjust_subentity".equals(entityObjectId)
                                || "cal_costadjustbill".equals(entityObjectId)) {
                            filterRange_adjustBill.add(billFilteStr);
                        } else if ("cal_stdcostdiffbill".equals(entityObjectId)) {
                            filterRange_diffBill.add(billFilteStr);
                        }
                    }
                }
            }
        }
        rptParam.setQueryObjects(queryObjects);
        // 对过滤条件进行处理，生成Set<QFilter>
        rptParam.setFilterRange_recordBill(getSchemeFilter(filterRange_recordBill, "cal_costrecord_subentity"));
        rptParam.setFilterRange_adjustBill(getSchemeFilter(filterRange_adjustBill, "cal_costadjust_subentity"));
        rptParam.setFilterRange_diffBill(getSchemeFilter(filterRange_diffBill, "cal_stdcostdiffbill"));
        return rptParam;
    }

    /**
     * 提供添加的过滤条件
     * 
     * @param filterList 设置的过滤条件列表，每一个元素为一个FilterCondition
     * @param objectNumber 对象编码，获取entitytype
     */
    public static Set<QFilter> getSchemeFilter(List<String> filterList, String objectNumber) {
        // Returns null when no conditions were entered, so readers of these filter sets must treat
        // null as no extra restriction.
        if (filterList.isEmpty()) {
            return null;
        }
        Set<QFilter> filterSet = new HashSet<>(16);
        for (String filterStr : filterList) {
            // Each string is CRCondition JSON. Its FilterCondition part is built into a QFilter
            // using the metadata of objectNumber, so field names must exist on that entity.
            CRCondition condition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            FilterCondition filterCondition = condition.getFilterCondition();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(objectNumber);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            filterBuilder.buildFilter();
            QFilter baseQ = filterBuilder.getQFilter();
            // getExprTran is called before getExpression is read. A non-empty expression is ANDed
            // onto the built filter, or becomes the filter when the condition part produced none.
            condition.getExprTran();
            String experss = condition.getExpression();
            if (!"".equals(experss)) {
                QFilter expressFilter = QFilter.of(experss);
                if (baseQ != null) {
                    baseQ.and(expressFilter);
                } else {
                    baseQ = expressFilter;
                }
            }
            // A condition with neither part still yields a filter, "1 = 1", so the trial query
            // below and later combination always have a QFilter to work with.
            if (baseQ == null) {
                baseQ = QFilter.of("1 = 1");
            }
            // The trial query runs on a copy, so the costaccount = 0 and current-date bookdate
            // conditions added for cost records never reach the filter stored in the result set.
            QFilter valiteQ = baseQ.copy();
            if ("cal_costrecord_subentity".equals(objectNumber)) {
                valiteQ.and("costaccount", "=", 0L);
                valiteQ.and("bookdate", "=", new Date());
            }
            // The query result is discarded; it only checks that the filter can be executed. Any
            // exception becomes a KDBizException with a localized message, which stops the whole
            // parameter build.
            try {
                QueryServiceHelper.query(objectNumber, "id", valiteQ.toArray());
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("过滤条件输入有误，请检查后重新查询", "TransactionDetailRptQueryPlugin_0",
                        "fi-cal-report", new Object[0]));
            }
            filterSet.add(baseQ);
        }
        return filterSet;
    }

    /**
     * 根据账表查询条件，获取预设的公共过滤条件
     * 
     * @param rptParam 账表查询条件
     * @param entityNum 单据分录实体
     * @return 过滤条件
     */
    public static QFilter getBaseFilter(TransDtlRptParam rptParam, String entityNum) {

        // Cost account membership and the booking date range are applied for every entity. Both
        // date bounds are inclusive, so a start and end of the same day selects that day. The
        // remaining conditions are added only when their value is set.
        QFilter q = new QFilter("costaccount", "in", rptParam.getCostAccountIdSet());
        q.and(new QFilter("bookdate", ">=", rptParam.getStartDate()));
        q.and(new QFilter("bookdate", "<=", rptParam.getEndDate()));
        if (rptParam.getBilltypeIdSet() != null && !rptParam.getBilltypeIdSet().isEmpty()) {
            q.and("billtype", "in", rptParam.getBilltypeIdSet());
        }
        if (rptParam.getBillno() != null && !"".equals(rptParam.getBillno())) {
            q.and("billno", "=", rptParam.getBillno());
        }

        // These values are read once here and applied below with field paths that differ per
        // entity: entry.* for cost records, entryentity.* for the other two sources.
        Set<Long> storageOrgIdSet = rptParam.getStorageOrgIdSet();// 库存组织
        Set<Long> warehsGroupIdSet = rptParam.getWarehsGroupIdSet();// 仓库维度
        Set<Long> wareHouseIdSet = rptParam.getWareHouseIdSet();// 仓库
        Set<Long> locationIdSet = rptParam.getLocationIdSet();// 仓位
        DynamicObjectCollection materialFrom = rptParam.getMaterialFrom();// 物料从
        DynamicObject materialTo = rptParam.getMaterialTo();// 物料到
        Set<Long> projectIdSet = rptParam.getProjectIdSet(); // 项目
        Set<Long> biztypeIdSet = rptParam.getBiztypeIdSet(); // 业务类型
        Set<Long> invschemeIdSet = rptParam.getInvschemeIdSet(); // 结存方案
        String billNumber = rptParam.getBillNumber(); // 业务单据编号
        DynamicObjectCollection matcategory = rptParam.getMatcategory();
        Set<Long> materialByMaterialCategory = rptParam.getMaterialByMaterialCategory();
        // 成本记录单
        if ("cal_costrecord_subentity".equals(entityNum)) {
            q.and("billstatus", "=", "C");
            if (storageOrgIdSet != null && !storageOrgIdSet.isEmpty()) {
                q.and("storageorgunit", "in", storageOrgIdSet);
            }
            if (warehsGroupIdSet != null && !warehsGroupIdSet.isEmpty()) {
                q.and("entry.warehouse.group", "in", warehsGroupIdSet);
            }
            if (wareHouseIdSet != null && !wareHouseIdSet.isEmpty()) {
                q.and("entry.warehouse", "in", wareHouseIdSet);
            }
            if (locationIdSet != null && !locationIdSet.isEmpty()) {
                q.and("entry.location", "in", locationIdSet);
            }
            if (projectIdSet != null && !projectIdSet.isEmpty()) {
                q.and("entry.project", "in", projectIdSet);
            }
            if (billNumber != null && !"".equals(billNumber)) {
                q.and("billnumber", "=", billNumber);
            }
            if (biztypeIdSet != null && !biztypeIdSet.isEmpty()) {
                q.and("biztype", "in", biztypeIdSet);
            }
            if (invschemeIdSet != null && !invschemeIdSet.isEmpty()) {
                q.and("invscheme", "in", invschemeIdSet);
            }
            // More than one selected material gives an exact id list. Exactly one is used as a
            // lower bound on material number instead. For example, a single M010 with materialTo
            // M050 keeps numbers from M010 to M050 inclusive. With several selected materials and
            // a materialTo, both the id list and the upper bound apply.
            if (materialFrom != null && !materialFrom.isEmpty()) {
                if (materialFrom.size() > 1) {
                    Set<Long> materialSet = new HashSet<>();
                    for (DynamicObject material : materialFrom) {
                        materialSet.add(material.getDynamicObject("fbasedataid").getLong("id"));
                    }
                    q.and("entry.material.id", "in", materialSet);
                } else if (materialFrom.size() == 1) {
                    q.and("entry.material.number",
                            ">=", materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                }
            }
            if (materialTo != null) {
                q.and("entry.material.number", "<=", materialTo.getString("number"));
            }
            // The material set comes from initMaterialCategoryHelper in buildRptParam. The guard
            // checks the category rows, not the material set.
            if (matcategory != null && matcategory.size() > 0) {
                q.and("entry.material", "in", materialByMaterialCategory);
            }
            // 成本调整单、标准成本差异单
        } else if ("cal_costadjust_subentity".equals(entityNum)
                || "cal_stdcostdiffbill".equals(entityNum)) {
            if ("cal_costadjust_subentity".equals(entityNum)) {
                q.and("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
            }
            if (storageOrgIdSet != null && !storageOrgIdSet.isEmpty()) {
                q.and("entryentity.storageorgunit", "in", storageOrgIdSet);
            }
            if (warehsGroupIdSet != null && !warehsGroupIdSet.isEmpty()) {
                q.and("entryentity.warehouse.group", "in", warehsGroupIdSet);
            }
            if (wareHouseIdSet != null && !wareHouseIdSet.isEmpty()) {
                q.and("entryentity.warehouse", "in", wareHouseIdSet);
            }
            if (locationIdSet != null && !locationIdSet.isEmpty()) {
                q.and("entryentity.location", "in", locationIdSet);
            }
            if (projectIdSet != null && !projectIdSet.isEmpty()) {
                q.and("entryentity.project", "in", projectIdSet);
            }
            // For these sources the business bill number is compared with the entry's invbillnum
            // rather than a header field.
            if (billNumber != null && !"".equals(billNumber)) {
                q.and("entryentity.invbillnum", "=", billNumber);
            }
            if (materialFrom != null && !materialFrom.isEmpty()) {
                if (materialFrom.size() > 1) {
                    Set<Long> materialSet = new HashSet<>();
                    for (DynamicObject material : materialFrom) {
                        materialSet.add(material.getDynamicObject("fbasedataid").getLong("id"));
                    }
                    q.and("entryentity.material.id", "in", materialSet);
                } else if (materialFrom.size() == 1) {
                    q.and("entryentity.material.number",
                            ">=", materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                }
            }
            if (materialTo != null) {
                q.and("entryentity.material.number", "<=", materialTo.getString("number"));
            }

            if (biztypeIdSet != null && !biztypeIdSet.isEmpty()) {
                q.and("entryentity.invbiztype", "in", biztypeIdSet);
            }
            // Inventory schemes are filtered only on cost records. Selecting any scheme therefore
            // makes this filter match nothing for adjustment and difference entries.
            if (invschemeIdSet != null && !invschemeIdSet.isEmpty()) {
                q.and(QFilter.of("1 != 1"));
            }
            if (matcategory != null && matcategory.size() > 0) {
                q.and("entryentity.material", "in", materialByMaterialCategory);
            }

        }
        // The returned filter holds only the form conditions; the per-source scheme filters from
        // buildRptParam are kept separately on the parameter object.
        return q;
    }

    /**
     * 根据DataX，先把fid、entryid缓存
     */
    public static void cacheEntryAndFIds(ReportDataCtx ctx, DataSetX dataSetx, Set<Long> fidSet, Set<Long> entryIdSet) {
        // Materializes the distributed data set and adds every row's entryid and fid to the
        // caller's sets, which are filled in place. The source must carry both columns as long
        // values.
        DataSet dataSet = createDataSet(ctx, dataSetx);
        for (Row row : dataSet) {
            entryIdSet.add(row.getLong("entryid"));
            fidSet.add(row.getLong("fid"));
        }
    }

    /**
     * 从查询结果中创建DataSet
     */
    public static DataSet createDataSet(ReportDataCtx ctx, DataSetX srcData) {
        // The output target is registered before the job is committed. The commit waits up to 60
        // minutes, and only after it can the result be read back by its id.
        DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());
        srcData.output(resultSet);
        String resultId = resultSet.getId();
        ctx.getCurrentJob().commit(60, TimeUnit.MINUTES);
        return ctx.getCurrentJob().readDataSet(resultId);
    }

    /**
     * 业务日志的分批查询，传参，获取所有凭证的DataSet
     * 
     * @param idSet 业务日志分录id
     * @param rptParam 查询条件
     * @return 凭证分析表的DataSet
     */
    public static DataSet getBizVoucherDataSet(Set<Long> idSet, TransDtlRptParam rptParam) {
        // 先进行总账凭证的查询
        QFilter glVoucherQ = new QFilter("sourcebill", "in", idSet);
        String[] voucherStatus = rptParam.getVoucherStatus(); // 凭证状态
        if (voucherStatus != null && voucherStatus.length > 0) {
            glVoucherQ.and("billstatus", "in", voucherStatus);
        }
        String[] isPost = rptParam.getIsPost(); // 是否过账
        if (isPost != null && isPost.length > 0) {
            glVoucherQ.and("ispost", "in", isPost);
        }
        DataSet glVoucherDataSet = QueryServiceHelper.queryDataSet("query-gl_voucher", "gl_voucher",
                "id as glvoucherid,billno as glvoucher,bookeddate as bookeddate,"
                        + "billstatus as billstatus,ispost as isposted,creator as vouchercreator",
                glVoucherQ.toArray(), null);

        // 再拿到总账凭证id，进行业务日志凭证的查询
        Set<Long> glVoucherIdSet = new HashSet<>(16);
        // The loop iterates a copy so the original voucher set is still available for the left
        // join further down.
        for (Row row : glVoucherDataSet.copy()) {
            glVoucherIdSet.add(row.getLong("glvoucherid"));
        }

        // When no ledger voucher matches, the result is either only the independently queried
        // vouchers (when an account, status or post filter is set) or an empty set with the
        // standard columns.
        if (glVoucherIdSet.isEmpty()) {
            if (getIsOnlyVoucher(rptParam)) {
                return getNewVoucherDataSet(rptParam);
            }
            return getNullVoucherDataSet();
        }

        // Business voucher headers on the "ai" route whose fglvoucherid is one of the matched
        // ledger vouchers.
        DBRoute route = new DBRoute("ai");
        SqlBuilder aiSqlBuilder = new SqlBuilder();
        aiSqlBuilder.append("select fid,fglvoucherid from t_ai_bizvoucher where");
        aiSqlBuilder.appendIn("fglvoucherid", glVoucherIdSet.toArray());

        DataSet aiVoucher = DB.queryDataSet("query-ai_voucher", route, aiSqlBuilder);

        // The left join attaches each header's ledger voucher fields, keeping fid from the
        // business voucher side.
        aiVoucher = aiVoucher.leftJoin(glVoucherDataSet).on("fglvoucherid", "glvoucherid")
                .select(new String[] {"fid"}, glVoucherDataSet.getRowMeta().getFieldNames()).finish();

        // 根据结果集把凭证id分批
        List<Set<Object>> fidList = getEntryIds(aiVoucher.copy(), "fid");

        // An empty list means no business voucher header referenced the matched ledger vouchers;
        // the fallback is the same as above.
        if (fidList.isEmpty()) {
            if (getIsOnlyVoucher(rptParam)) {
                return getNewVoucherDataSet(rptParam);
            }
            return getNullVoucherDataSet();
        }

        // 用空查询取得凭证分录查询的行结构
        String sqlSelect = "select fentryid as bizovucherentryid,fid,fsourcebillentryid as sourcebillentryid,faccountid as account,"
                + "fdescription as description,fassgrpid as assgrp,flocaldebit as debitlocal,flocalcredit as creditlocal from t_ai_bizvoucherentry ";

        // The "1 != 1" query returns no rows and is used only for its RowMeta, which every batch
        // DbInput below needs to declare its columns.
        SqlBuilder nullSqlBuilder = new SqlBuilder();
        nullSqlBuilder.append(sqlSelect);
        nullSqlBuilder.append("where 1 != 1");
        DataSet nullDataSet = DB.queryDataSet("query-ai_voucher", route, nullSqlBuilder);
        RowMeta rowMeta = nullDataSet.getRowMeta();

        List<DbInput> vouchersIO = new ArrayList<>(fidList.size());

        // Each batch gets its own SQL text with an fid IN list from the QFilter. The account
        // condition is appended per batch, so entries outside the chosen accounts never leave the
        // database.
        for (int arrayIndex = 0; arrayIndex < fidList.size(); arrayIndex++) {
            Object[] fIds = fidList.get(arrayIndex).toArray();
            String sql = sqlSelect;
            sql += "where 1=1 ";
            sql += "and ";
            sql += new QFilter("fid", "in", fIds).toString();
            // 增加科目过滤
            Set<Long> accountIdSet = rptParam.getAccountIdSet();
            if (accountIdSet != null && !accountIdSet.isEmpty()) {
                sql += " and ";
                sql += new QFilter("faccountid", "in", accountIdSet).toString();
            }
            DbInput voucherInput = new DbInput("query-ai_voucher", route.getRouteKey(), sql, null, rowMeta);
            vouchersIO.add(voucherInput);
        }

        // All batch inputs are read into one DataSet by the same Algo instance.
        Algo algo = Algo.create("query-ai_voucher");
        DataSet voucherDateSet = algo.createDataSet(vouchersIO.toArray(new DbInput[vouchersIO.size()]));

        String leftSelect = "bizovucherentryid,sourcebillentryid,account,description,assgrp,debitlocal,creditlocal";
        String rightSelect = "glvoucherid,glvoucher,bookeddate,billstatus,isposted,vouchercreator";

        // Entries are joined back to their header by fid to gain the ledger voucher columns.
        // newvoucherindex 0 marks rows reached through business vouchers, against 1 for rows from
        // getNewVoucherDataSet.
        voucherDateSet =
                voucherDateSet.leftJoin(aiVoucher).on("fid", "fid").select(leftSelect.split(","), rightSelect.split(",")).finish();
        voucherDateSet = voucherDateSet.addField("0", "newvoucherindex");
        voucherDateSet.getRowMeta().getField("newvoucherindex").setDataType(new IntegerType());
        // This column list and order match getNewVoucherDataSet's select, so the union below lines
        // up field by field.
        voucherDateSet = voucherDateSet.select(
                "bizovucherentryid,glvoucherid,sourcebillentryid,account,glvoucher,bookeddate,billstatus,isposted,vouchercreator,"
                        + "description,assgrp,creditlocal,debitlocal,newvoucherindex");

        // When any of the three voucher filters is set, the independently queried vouchers are
        // appended to the business voucher rows.
        if (getIsOnlyVoucher(rptParam)) {
            DataSet newVoucherSet = getNewVoucherDataSet(rptParam);
            voucherDateSet = voucherDateSet.union(newVoucherSet);
        }
        return voucherDateSet;
    }

    /**
     * 获取新凭证的数据集
     * 
     * @param rptParam 查询条件
     * @return 凭证分析表的数据集
     */
    public static DataSet getNewVoucherDataSet(TransDtlRptParam rptParam) {
        // Queries ledger vouchers directly, not through business vouchers: excludes that sourcesys
        // value, restricts to the calculation orgs and the inclusive booking date range, and adds
        // account, status and post conditions only when given.
        QFilter voucherQ = new QFilter("sourcesys", "!=", "/KIUHEXROK3D");
        Set<Long> accountIdSet = rptParam.getAccountIdSet();
        if (accountIdSet != null && !accountIdSet.isEmpty()) {
            voucherQ.and("entries.account", "in", accountIdSet);
        }

        String[] voucherStatus = rptParam.getVoucherStatus(); // 凭证状态
        if (voucherStatus != null && voucherStatus.length > 0) {
            voucherQ.and("billstatus", "in", voucherStatus);
        }
        String[] isPost = rptParam.getIsPost(); // 是否过账
        if (isPost != null && isPost.length > 0) {
            voucherQ.and("ispost", "in", isPost);
        }

        voucherQ.and("org", "in", rptParam.getCalOrgIdSet());
        voucherQ.and(new QFilter("bookeddate", ">=", rptParam.getStartDate()));
        voucherQ.and(new QFilter("bookeddate", "<=", rptParam.getEndDate()));
        // Selecting entries.* fields gives one row per voucher entry. With an account filter, this
        // can also keep other entries of a voucher that has a matching entry.
        DataSet newVoucherDataSet =
                QueryServiceHelper.queryDataSet("query-gl_voucher", "gl_voucher",
                        "id,billno as glvoucher,bookeddate,billstatus,ispost as isposted,creator as vouchercreator,entries.account as account,"
                                + "entries.edescription as description,entries.assgrp as assgrp,entries.debitlocal as debitlocal,entries.creditlocal as creditlocal",
                        voucherQ.toArray(), null);
        // Rows from this query carry newvoucherindex 1. The two business voucher ids are constant
        // 0, since these rows have no business voucher entry.
        newVoucherDataSet = newVoucherDataSet.addField("1", "newvoucherindex");
        newVoucherDataSet.getRowMeta().getField("newvoucherindex").setDataType(new IntegerType());
        newVoucherDataSet = newVoucherDataSet.select("0l bizovucherentryid,id as glvoucherid,0l as sourcebillentryid,account,"
                + "glvoucher,bookeddate,billstatus,isposted,vouchercreator,description,assgrp,creditlocal,debitlocal,newvoucherindex");
        return newVoucherDataSet;
    }

    /**
     * 获取空的明细凭证数据集，保证合并的有效性
     */
    public static DataSet getNullVoucherDataSet() {
        // Returns a voucher set that is always empty ("1 != 1") but exposes the same column names,
        // so callers can union or join it like the other results.
        QFilter voucherQ = QFilter.of("1 != 1");
        String nullSelect = "0l as bizovucherentryid,id as glvoucherid,0l as sourcebillentryid,entries.account as account,"
                + "billno as glvoucher,bookeddate,billstatus,ispost as isposted,creator as vouchercreator,"
                + "entries.edescription as description,entries.assgrp as assgrp,entries.creditlocal as creditlocal,entries.debitlocal as debitlocal,0 as newvoucherindex";
        DataSet nullVoucherDataSet =
                QueryServiceHelper.queryDataSet("query-gl_voucher", "gl_voucher", nullSelect, voucherQ.toArray(), null);
        nullVoucherDataSet.getRowMeta().getField("newvoucherindex").setDataType(new BigDecimalType());
        return nullVoucherDataSet;
    }

    /**
     * 用于构建查询中，分批查询的id列表
     */
    public static List<Set<Object>> getEntryIds(DataSet dataSet, String idName) {
        // A new set is started at rows 0, 5000, 10000 and so on. For example, 12001 rows give sets
        // of 5000, 5000 and 2001. An empty data set gives an empty list, and duplicate ids within
        // a batch collapse.
        List<Set<Object>> entryIdsArray = new ArrayList<>(16);
        Set<Object> entryIds = null;
        long index = 0L;
        for (Row row : dataSet) {
            if (index % 5000 == 0L) {
                entryIds = new HashSet<>();
                entryIdsArray.add(entryIds);
            }
            if (entryIds != null) {
                entryIds.add(row.get(idName));
            }
            index++;
        }
        return entryIdsArray;
    }

    /**
     * 如果【科目】【凭证状态】【是否过账】其中有一个不为空，则需要生成新的凭证
     */
    public static boolean getIsOnlyVoucher(TransDtlRptParam rptParam) {
        // True when any one of account, voucher status or post flag is non-empty. For example, a
        // post filter alone makes the voucher methods add independently queried vouchers.
        boolean isNullAccout = rptParam.getAccountIdSet() == null || rptParam.getAccountIdSet().isEmpty();
        boolean isNullVoucherStatus = rptParam.getVoucherStatus() == null || rptParam.getVoucherStatus().length < 1;
        boolean isNullPost = rptParam.getIsPost() == null || rptParam.getIsPost().length < 1;
        return !isNullAccout || !isNullVoucherStatus || !isNullPost;
    }

    /**
     * 隐藏报表中的id类字段列
     */
    public static void createHideColumns(List<AbstractReportColumn> cols) {
        // Only ReportColumn instances are checked, by the dataIndex from createColumn. Those whose
        // index is one of the nine id fields are hidden; other columns keep their current
        // visibility.
        for (AbstractReportColumn abstractReportColumn : cols) {
            if (abstractReportColumn instanceof ReportColumn) {
                ReportColumn column = (ReportColumn) abstractReportColumn;
                String columnName = column.createColumn().get("dataIndex").toString();
                Set<String> hideFields = new HashSet<>(16);
                hideFields.add("entryid");
                hideFields.add("fid");
                hideFields.add("fivoucherid");
                hideFields.add("carryovervoucherid");
                hideFields.add("glvoucherid");
                hideFields.add("tempvoucherid");
                hideFields.add("bizbillid");
                hideFields.add("dischargevoucherid");
                hideFields.add("feevoucherid");
                if (hideFields.contains(columnName)) {
                    column.setHide(true);
                }
            }
        }
    }
}
