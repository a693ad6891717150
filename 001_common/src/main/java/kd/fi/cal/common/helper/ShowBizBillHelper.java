/*
 * Opens the business bills behind a set of entity and id pairs in new main tabs, and reports bill
 * numbers whose records no longer exist. showForms first queries each entity for its ids,
 * combining all the queries into one dataset in which each row is tagged with its entity name. It
 * then groups the returned ids by entity. An entity with one returned id opens as a read-only bill
 * form, and one with several opens as a list filtered to those ids. The caller's
 * entityId2BillnoMap is used up along the way: each pair that is found is removed, so the entries
 * left over name the missing bills.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class ShowBizBillHelper {

    public static void showForms(Map<String,Set<Object>> entity2Ids, IFormView view, Map<String,String> entityId2BillnoMap){
        if(entity2Ids == null || entity2Ids.isEmpty()){
            view.showTipNotification(ResManager.loadKDString("没有找到关联的业务单据", "CostRecordListPlugin_1", "fi-cal-formplugin"));
            return;
        }
        List<OrmInput> inputs = new ArrayList<>(16);
        Iterator<Map.Entry<String, Set<Object>>> entryIterator = entity2Ids.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, Set<Object>> entry = entryIterator.next();
            String entity = entry.getKey();
            Set<Object> ids = entry.getValue();
            // Entries with no ids are removed from the caller's map itself, not from a copy.
            if(ids == null || ids.isEmpty()){
                entryIterator.remove();
                continue;
            }
            // The constant column named entity lets rows from different entities be told apart
            // after all inputs are merged into one dataset.
            OrmInput input = new OrmInput(ShowBizBillHelper.class.getName(),entity,"id,'"+entity+"' as entity"
                    ,new QFilter("id", QCP.in,ids).toArray());
            inputs.add(input);
        }
        // When every id set was empty, the method returns with no message at all, unlike the tip
        // it shows for an empty or null map.
        if(inputs.isEmpty()){
            return;
        }
        DataSet ds = Algo.create(ShowBizBillHelper.class.getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        Map<String,Set<Object>> existIdMap = new HashMap<>(16);
        for (Row row : ds) {
            Object id = row.get("id");
            String entity = row.getString("entity");
            // Keys must be built as entity + "#" + id, with the id in the same text form the query
            // returns. For example, with {"billA#1":"B1","billA#2":"B2"} and only id 1 found,
            // "billA#1" is removed and B2 is left to be reported.
            entityId2BillnoMap.remove(entity + "#" + id);
            Set<Object> existIds = existIdMap.computeIfAbsent(entity,k->new HashSet<>(16));
            existIds.add(id);
        }

        for (Map.Entry<String, Set<Object>> entry : existIdMap.entrySet()) {
            String entity = entry.getKey();
            Set<Object> ids = entry.getValue();
            if(ids.size() == 1 ) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(ids.iterator().next());
                showParameter.setFormId(entity);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                view.showForm(showParameter);
            }else if(ids.size() > 1){
                ListShowParameter listParameter = new ListShowParameter();
                listParameter.setBillFormId(entity);
                listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                QFilter listQ = new QFilter("id", QCP.in,ids);
                listParameter.getListFilterParameter().setFilter(listQ);
                for (Object id : ids) {
                    listParameter.addLinkQueryPkId(id);
                }
                //关闭快捷过滤
                listParameter.setShowFilter(false);
                listParameter.setShowQuickFilter(false);
                view.showForm(listParameter);
            }
        }


        // Only pairs never matched by a queried row remain here, and their bill numbers are joined
        // with commas into one error message.
        if(!entityId2BillnoMap.isEmpty()){
            view.showErrorNotification(String.format(ResManager.loadKDString("单据【%1$s】没有找到关联的业务单据", "ShowBizBillHelper_1", "fi-cal-common")
                    , String.join(",", entityId2BillnoMap.values())));
        }

    }
}
