/*
 * Fetches material standard costs from a remote cost service in batches and gathers them into one
 * in-memory dataset. getStandardCost reads each map key as a cost-organization id and a
 * cost-account id. It splits that key's request list into batches sized by a database parameter,
 * calls the service once per batch and appends every returned cost row. The isCheck flag picks
 * either a five-column layout holding only validity data or a nine-column layout that adds the
 * cost id, the price and the elements. getCalDimensionSet separately turns a comma-separated field
 * list into a set.
 */
package kd.fi.cal.common.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;

public class StandardCostHelper {

    private static final Log logger= LogFactory.getLog(StandardCostHelper.class);

    /**
     * Keys have the form "orgId_accountId", so "100_200" gives calorgId 100 and costAccountId 200;
     * each value is the list of request maps sent to the service. The result columns follow the
     * chosen row meta, so every append below must list its values in that same order.
     */
    public DataSet getStandardCost(Map<String, List<Map<String, Object>>> paramsMap,boolean isCheck){
        RowMeta rowMeta=null;
        if(isCheck){
            rowMeta=new RowMeta(new Field[] {
                    new Field("entryid", DateType.LongType),
                    new Field("costtype", DateType.LongType),
                    new Field("material", DateType.LongType),
                    new Field("effectdate", DateType.TimestampType),
                    new Field("expdate", DateType.TimestampType),
            });
        }else{
            rowMeta=new RowMeta(new Field[] {
                    new Field("entryid", DateType.LongType),
                    new Field("costtype", DateType.LongType),
                    new Field("material", DateType.LongType),
                    new Field("effectdate", DateType.TimestampType),
                    new Field("expdate", DateType.TimestampType),
                    new Field("id", DateType.LongType),
                    new Field("standardprice", DateType.BigDecimalType),
                    new Field("element", DateType.LongType),
                    new Field("subelement", DateType.LongType)
            });
        }
        // A null or empty map still yields a dataset with the chosen columns, so callers can
        // iterate over the result without a null check.
        if (null == paramsMap || paramsMap.size() == 0) {
            DataSet emptyDs = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
            return emptyDs;
        }
        DataSetBuilder standardCostDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        // Guava's Lists.partition rejects sizes below one, so this parameter must be positive. For
        // example, 250 requests with a size of 100 go out as batches of 100, 100 and 50.
        int partitionSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM);
        for(Map.Entry<String,List<Map<String,Object>>> params : paramsMap.entrySet()){
            String paramkey = params.getKey();
            // Empty keys are skipped; any other key must hold at least two underscore-separated
            // numeric parts, or parsing fails.
            if(StringUtils.isEmpty(paramkey)){
                continue;
            }
            String[] keySplits = paramkey.split("_");
            Long calorgId = Long.parseLong(keySplits[0]) ;
            Long costAccountId = Long.parseLong(keySplits[1]) ;
            //请求接口获取标准成本
            List<Map<String, Object>> param = params.getValue();
            if (null != param && !param.isEmpty()) {
                // Batches run one after another in this thread. Each batch sends the same org and
                // account ids plus the fixed arguments "1" and "cal" to the service's getMatCost
                // method.
                Lists.partition(param, partitionSize).forEach(list -> {
                    // 请求标准成本
                    Map<String, List<Map<String, Object>>> resultsMap = null;
                    try {
                        resultsMap = (Map<String, List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService(
                                "macc", "cad", "MatCostInfoPriceService", "getMatCost",
                                new Object[] { list, calorgId, costAccountId, "1", "cal" });
                    } catch (Exception e) {
                        // A failed batch is logged and ends the whole call, so no result is
                        // returned with rows missing.
                        logger.error(e);
                        throw new RuntimeException(e);
                    }
                    if (resultsMap != null && resultsMap.size() > 0) {
                        for (Map.Entry<String, List<Map<String, Object>>> results : resultsMap.entrySet()) {
                            // Result keys are entry ids as text. Each maps to zero or more cost
                            // rows, and an empty or null list adds nothing.
                            Long entryid = Long.parseLong(results.getKey());
                            List<Map<String, Object>> resultList = results.getValue();
                            if (resultList == null || resultList.isEmpty()) {
                                continue;
                            }
                            for (Map<String, Object> result : resultList) {
                                //标准成本id，成本类型标识，物料，生效日期，失效日期，材料标准成本，要素，子要素
                                long costtype = Long.parseLong(String.valueOf(result.get("costtype")));
                                long material = Long.parseLong(String.valueOf(result.get("material")));
                                Date effectdate = (Date) result.get("effectdate");
                                Date expdate = (Date) result.get("expdate");
                                if(isCheck){
                                    standardCostDataSetBuilder.append(new Object[] { entryid,costtype,material,effectdate,expdate});
                                }else{
                                    // The service's standardcost and matcostinfoid values fill the
                                    // standardprice and id columns respectively.
                                    BigDecimal standardcost = (BigDecimal) result.get("standardcost");
                                    long matcostinfoid = Long.parseLong(String.valueOf(result.get("matcostinfoid")));
                                    long element = Long.parseLong(String.valueOf(result.get("element")));
                                    long subelement = Long.parseLong(String.valueOf(result.get("subelement")));
                                    standardCostDataSetBuilder.append(new Object[] { entryid,costtype,material,effectdate,expdate,matcostinfoid,standardcost,element,subelement });
                                }
                            }
                        }
                    }
                });
            }
        }
        DataSet standardCostDataSet = standardCostDataSetBuilder.build();
        return standardCostDataSet;
    }

    /**
     * @Description 维度字段，逗号分隔，转化为Set
     */
    public static Set<String> getCalDimensionSet(String caldimensionFields) {
        Set<String> calDimensionSet = new HashSet<>(16);
        // Null or empty input gives an empty set. Blank pieces between commas are dropped and
        // duplicates collapse, but no trimming is done, so "a,,b, a" gives "a", "b" and " a".
        if(!StringUtils.isEmpty(caldimensionFields)){
            String[] caldimensions = caldimensionFields.split(",");
            for (String caldimension : caldimensions) {
                if(!StringUtils.isEmpty(caldimension)){
                    calDimensionSet.add(caldimension);
                }
            }
        }
        return calDimensionSet;
    }

}
