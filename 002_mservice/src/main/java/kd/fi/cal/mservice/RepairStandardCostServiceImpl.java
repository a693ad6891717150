/*
 * Builds standard cost difference bills for one accounting organisation, cost account and period.
 * It validates the ids, loads the period, takes the balance data set from RepairStandardCostHelper
 * and builds field lists from its columns. The helper's per-material standard cost and quantity
 * rows are reduced to the balance columns, combined with the balance rows and summed by the
 * grouping fields. createDiffBill then receives both an unreshaped balance copy and the summed
 * set. Any failure is logged and rethrown as one generic KDBizException, and all data sets are
 * closed in every case.
 */
package kd.fi.cal.mservice;

import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.helper.RepairStandardCostHelper;
import kd.fi.cal.mservice.api.RepairStandardCostService;

/**
 * description: 修复期初标准成本
 **/
public class RepairStandardCostServiceImpl implements RepairStandardCostService {
    private static final Log logger = LogFactory.getLog(RepairStandardCostServiceImpl.class);


    /**
     *
     * @param calorgId              核算组织id
     * @param costaccountId         成本账簿id
     * @param periodId              期间ID
     * @param calrangeIds           核算范围ids
     * @param materialIds           过滤的物料ids
     */
    @Override
    public void repairStandardCostCreateDiffBill(Long calorgId, Long costaccountId, Long periodId, Set<Long> calrangeIds, Set<Long> materialIds) {
        try {
            checkParam(calorgId, costaccountId, periodId);
            //获取期间
            DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
            if (null == period) {
                throw new KDBizException(ResManager.loadKDString("期间不允许为空！","RepairStandardCostServiceImpl_3",
                        "fi-cal-mservice", new Object[]{}));
            }
            // 构造核算辅助类
            RepairStandardCostHelper repairStandardCostHelper = new RepairStandardCostHelper(calorgId);
            //获取结存dataset

            DataSet balanceDataSet = repairStandardCostHelper.getBalanceDataSet(costaccountId, period
                    , calrangeIds, materialIds, null,calorgId,null);

            if (null == balanceDataSet) {
                logger.info("RepairStandardCostServiceImpl repairStandardCostCreateDiffBill balanceDataSet is null");
                return;
            }

            // 过滤，去除子要素为0的
            balanceDataSet = balanceDataSet.filter("costsubelement != 0");
            // newFieldsb collects every balance column except the three cost and quantity
            // measures, and newFieldGsb also drops costelement, costsubelement and id; e.g.
            // columns material,id,costelement,periodendqty give "material,id,costelement" and
            // "material".
            StringBuilder newFieldsb = new StringBuilder();
            StringBuilder newFieldGsb = new StringBuilder();
            String[] balanceFields = balanceDataSet.getRowMeta().getFieldNames();
            for (String field : balanceFields) {
                // 标准成本与期末数量不拼入字段串
                if ("periodendstandardcost".equals(field) || "unitstandardcost".equals(field) || "periodendqty".equals(field)) {
                    continue;
                }
                newFieldsb.append(field).append(",");
                if ("costelement".equals(field) || "costsubelement".equals(field) || "id".equals(field)) {
                    continue;
                }
                newFieldGsb.append(field).append(",");
            }

            // Trims the trailing comma; if no column remains, the builder is empty, substring(0,
            // -1) throws, and the catch turns that into the generic error.
            String newFieldStr = newFieldsb.substring(0, newFieldsb.length() - 1);
            String newFieldGStr = newFieldGsb.substring(0, newFieldGsb.length() - 1);


            //物料各科目标准成本合计和数量获取
            DataSet costInfoDataSet = repairStandardCostHelper.getMatCostInfoDataSet(calorgId,
                    materialIds,
                    period,
                    costaccountId,
                    null,
                    null,
                    balanceDataSet.copy(),
                    newFieldGStr);
            // Emptiness is tested on a copy, so costInfoDataSet itself stays unread for the select
            // below.
            if (null == costInfoDataSet || costInfoDataSet.copy().isEmpty()) {
                logger.info("RepairStandardCostServiceImpl repairStandardCostCreateDiffBill costInfoDataSet is null");
                return;
            }

            //原结存dataset:字段
            DataSet balanceDataSetCopy = balanceDataSet.copy();
            // 按结存DataSet的字段选取期末成本数据
            costInfoDataSet = costInfoDataSet.select(balanceDataSet.getRowMeta().getFieldNames());

            //1.计算标准成本差异金额
            String groupSts = newFieldStr.replace(",id,", ",") + ",periodendstandardcost,unitstandardcost,periodendqty";
            // A groupBy with no aggregate merges duplicate rows over the grouping fields plus the
            // three measures; replace(",id,", ",") drops id only when other fields sit on both
            // sides of it, e.g. "material,id,costelement" becomes "material,costelement".
            costInfoDataSet = costInfoDataSet.groupBy(groupSts.split(",")).finish();
            // 合并结存与标准成本数据后分组汇总
            DataSet allDataSet = balanceDataSet
                    .select(costInfoDataSet.getRowMeta().getFieldNames())
                    .union(costInfoDataSet)
                    .groupBy(newFieldStr.replace(",id,", ",").split(","))
                    .sum("periodendstandardcost")
                    .sum("unitstandardcost")
                    .sum("periodendqty")
                    .finish();
            // The copy taken before the select keeps every original balance column, including id
            // and the measures, for createDiffBill; the period's begindate is passed in as a date
            // argument.
            repairStandardCostHelper.createDiffBill(balanceDataSetCopy, allDataSet, calorgId, costaccountId, period.getDate("begindate"), newFieldGStr);
        } catch (Exception e) {
            // Also catches the KDBizException thrown by checkParam or for a missing period, so
            // callers see only the generic message; the specific reason goes only to the log.
            logger.error("RepairStandardCostServiceImpl repairStandardCostCreateDiffBill", e);
            throw new KDBizException("RepairStandardCostServiceImpl.repairStandardCostCreateDiffBill throw exception");
        } finally {
            // Closes all Algo data sets, including the copies made above, whether the method
            // returns early, finishes or throws.
            Algo.closeAllDataSet();
        }
    }


    /**
     * Checks the ids in the order organisation, account, period; the first null found decides the
     * message.
     */
    private void checkParam(Long calorgId, Long costaccountId, Long periodId) {
        if (null == calorgId) {
            throw new KDBizException(ResManager.loadKDString("核算组织不允许为空！","RepairStandardCostServiceImpl_1",
                    "fi-cal-mservice", new Object[]{}));
        }
        if (null == costaccountId) {
            throw new KDBizException(ResManager.loadKDString("成本账簿不允许为空！","RepairStandardCostServiceImpl_2",
                    "fi-cal-mservice", new Object[]{}));
        }
        if (null == periodId) {
            throw new KDBizException(ResManager.loadKDString("期间不允许为空！","RepairStandardCostServiceImpl_3",
                    "fi-cal-mservice", new Object[]{}));
        }
    }
}
