/*
 * Builds and runs a data check over calculation-out ranges. doCalOutDataCheck reads eleven maps
 * from calOutRangeMap, all keyed by range index, and turns each index into one DataCheckParam. It
 * loads the chosen check items as DataCheckTaskEntry rows and fills a DataCheckTask with the plan
 * and task ids and the names of the organisations and cost accounts involved. The task and the
 * parameter list then go to DataCheckTaskExecutor.commitSync. getNamesString turns a name query
 * into one comma-separated string of at most 254 characters.
 */
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.AlarmLevel;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskEntry;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.mservice.api.CalOutDataCheckService;

public class CalOutDataCheckServiceImpl implements CalOutDataCheckService {
    /**
     * Keys into calOutRangeMap. Each value is a map from range index to that range's setting.
     */
    private static final String MATSETKEY = "materialSetListMap";
    private static final String CALORGKEY = "calOrgIdMap";
    private static final String CALRANGEKEY = "calRangeIdMap";
    private static final String COSTACCOUNTKEY = "costAccountIdMap";
    private static final String STARTDATEKEY = "startDateMap";
    private static final String ENDDATEKEY = "endDateMap";
    private static final String PERIODKEY = "periodMap";
    private static final String PERIODIDKEY = "periodIdMap";
    private static final String ISALLMATKEY = "isAllMaterialMap";
    private static final String ISNEEDCALLATERKEY = "isNeedCalculatedLaterMap";
    private static final String VOUCHERdWEIGHTDVAGATS = "voucherdutweightedavgat";

    /**
     * The material map's size sets the number of ranges, and indexes 0 to size-1 are read from
     * every other map, so all eleven maps must be present and hold those indexes with the cast
     * types. Otherwise a NullPointerException or ClassCastException follows.
     */
    @Override
    public void doCalOutDataCheck(Map<String, Map<Integer, Object>> calOutRangeMap,
            Map<Long, String> checkItems, String taskId, Long checkTaskId) {
        Map<Integer, Object> matSetListMap = calOutRangeMap.get(MATSETKEY);
        Map<Integer, Object> calOrgIdMap = calOutRangeMap.get(CALORGKEY);
        Map<Integer, Object> calRangeIdMap = calOutRangeMap.get(CALRANGEKEY);
        Map<Integer, Object> costAccountIdMap = calOutRangeMap.get(COSTACCOUNTKEY);
        Map<Integer, Object> startDateMap = calOutRangeMap.get(STARTDATEKEY);
        Map<Integer, Object> endDateMap = calOutRangeMap.get(ENDDATEKEY);
        Map<Integer, Object> periodMap = calOutRangeMap.get(PERIODKEY);
        Map<Integer, Object> periodIdMap = calOutRangeMap.get(PERIODIDKEY);
        Map<Integer, Object> isAllMaterialMap = calOutRangeMap.get(ISALLMATKEY);
        Map<Integer, Object> isNeedCalLaterMap = calOutRangeMap.get(ISNEEDCALLATERKEY);
        Map<Integer, Object> voucherdutMap = calOutRangeMap.get(VOUCHERdWEIGHTDVAGATS);
        List<DataCheckParam> checkParamList = new ArrayList<>(matSetListMap.size());
        Set<Long> allCalOrgSet = new HashSet<>(16);
        Set<Long> allCostAccountSet = new HashSet<>(16);
        for (int i = 0; i < matSetListMap.size(); i++) {
            Set<Long> materialSet = new HashSet<>(16);
            // Each value is a list of material id sets of any type, and each id is converted
            // through toString, so 7L and "7" both become 7. A null or empty list leaves an empty
            // material set.
            List<Set<Object>> matSetList = (List<Set<Object>>)matSetListMap.get(i);
            if (matSetList != null && !matSetList.isEmpty()) {
                for (Set<Object> matSet : matSetList) {
                    for (Object mat : matSet) {
                        materialSet.add(Long.valueOf(mat.toString()));
                    }
                }
            }
            Set<Long> calOrgSet = new HashSet<>(16);
            // Each range carries exactly one organisation and one cost account, wrapped here as
            // one-element sets.
            calOrgSet.add((Long)calOrgIdMap.get(i));
            Set<Long> costAccountSet = new HashSet<>(16);
            costAccountSet.add((Long)costAccountIdMap.get(i));
            DataCheckParam checkParam = new DataCheckParam();
            checkParam.setMaterial(materialSet);
            checkParam.setCalorg(calOrgSet);
            checkParam.setCalRangeId((Long)calRangeIdMap.get(i));
            checkParam.setCostAccount(costAccountSet);
            checkParam.setPeriod((Integer)periodMap.get(i));
            checkParam.setPeriodId((Long)periodIdMap.get(i));
            checkParam.setAllMaterial((Boolean)isAllMaterialMap.get(i));
            checkParam.setNeedCalculatedLater((Boolean)isNeedCalLaterMap.get(i));
            checkParam.setStartDate((Date)startDateMap.get(i));
            checkParam.setEndDate((Date)endDateMap.get(i));
            checkParam.setVoucherDutWeighteDavgat((Boolean)voucherdutMap.get(i));
            // The ids are also gathered across all ranges for the name lookup, with duplicates
            // merged.
            allCalOrgSet.add((Long)calOrgIdMap.get(i));
            allCostAccountSet.add((Long)costAccountIdMap.get(i));
            checkParamList.add(checkParam);
        }
        DataCheckTask task = new DataCheckTask();
        // Only the check items whose ids are keys of checkItems are loaded, and only plugin and
        // tips are read. Ids that are not found add no task entry.
        Map<Object, DynamicObject> checkItemMap = BusinessDataServiceHelper.loadFromCache("cal_datacheck_item", "plugin,tips",
            new QFilter("id", QCP.in, checkItems.keySet()).toArray());
        for (Map.Entry<Object, DynamicObject> checkItemEntry : checkItemMap.entrySet()) {
            DynamicObject checkItem = checkItemEntry.getValue();
            Long checkItemId = (Long)checkItemEntry.getKey();
            // The checkItems value for an id is the alarm level code, mapped by
            // AlarmLevel.getByValue.
            task.addDataCheckTaskEntry(new DataCheckTaskEntry(checkItemId, checkItem.getString("plugin"),checkItem.getString("tips"), AlarmLevel.getByValue(checkItems.get(checkItemId))));
        }
        // Names for all organisations and all cost accounts are fetched in one query each.
        DataSet calorgSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bos_org","id,name",new QFilter("id", QCP.in, allCalOrgSet).toArray(),null);
        DataSet costAccountSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_bd_costaccount","id,name",new QFilter("id",QCP.in,allCostAccountSet).toArray(),null);
        String calOrgNames = getNamesString(calorgSet);
        String costAccountNames = getNamesString(costAccountSet);
        // taskId must be a decimal number string, or Long.valueOf throws NumberFormatException.
        task.setPlanId(Long.valueOf(taskId));
        task.setPlanType("cal_task");
        task.setTaskId(checkTaskId);
        task.setCalorg(calOrgNames);
        task.setCostaccount(costAccountNames);
        task.setPurpose("D");
        DataCheckTaskExecutor executor = new DataCheckTaskExecutor();
        executor.commitSync(task, checkParamList);
    }

    /**
     * Appends each name followed by a comma and passes the result to CommonUtils.trimComma. A
     * string longer than 254 characters is cut to 254 and passed to trimComma again, as the cut
     * may land on a separator. An empty data set gives trimComma of an empty string.
     */
    private String getNamesString(DataSet dataSet) {
        StringBuilder names = new StringBuilder();
        for (Row row : dataSet) {
            names.append(row.getString("name"));
            names.append(',');
        }
        String nameString = CommonUtils.trimComma(names.toString());
        if (nameString.length() > 254) {
            nameString = nameString.substring(0, 254);
            return CommonUtils.trimComma(nameString);
        } else {
            return nameString;
        }
    }
}
