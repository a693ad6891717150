/*
 * Creates cost adjustment bills from fee data inside one required transaction. The "createtype"
 * entry of the input map chooses between fee sharing and fee estimation, and the "params" set of
 * maps goes unchanged to FeeShareCostAdjustBillHelper.
 */
package kd.fi.cal.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.calculate.in.FeeShareCostAdjustBillHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.mservice.api.CalCostAdjustBillService;

/**
 * 按费用分摊/费用暂估生成成本调整单
 */

public class CalCostAdjustBillServiceImpl implements CalCostAdjustBillService {

    private static final Log logger = LogFactory.getLog(CalCostAdjustBillServiceImpl.class);

    @Override
    public Map createBill(Map map) {
        // Every exception is logged and rethrown, and the transaction handle is closed by
        // try-with-resources either way.
        try(TXHandle tx = TX.required()) {
            String createType = (String) map.get("createtype");
            if (CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue().equals(createType)) {
                Set<Map<String, Object>> params = (Set<Map<String, Object>>) map.get("params");
                logger.info("费用分摊" + params);
                FeeShareCostAdjustBillHelper feeShareCostAdjustBillHelper = new FeeShareCostAdjustBillHelper(params);
                feeShareCostAdjustBillHelper.createBill();
                //创建费用分摊成本调整单
            } else if (CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue().equals(createType)) {
                Set<Map<String, Object>> params = (Set<Map<String, Object>>) map.get("params");
                logger.info("费用暂估" + params);
                // Fee estimation uses the same helper as fee sharing but passes false as the
                // second constructor argument; any other createtype creates nothing.
                FeeShareCostAdjustBillHelper feeShareCostAdjustBillHelper = new FeeShareCostAdjustBillHelper(params, false);
                feeShareCostAdjustBillHelper.createBill();
            }
        } catch (Exception ex) {
            logger.error(ex);
            throw ex;
        }
        // The method returns null on every path.
        return null;
    }

}
