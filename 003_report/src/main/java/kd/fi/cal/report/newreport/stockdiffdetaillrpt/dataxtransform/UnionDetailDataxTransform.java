/*
 * When detail display is on and summary-only is off, it appends document detail lines under each
 * row that comes from a cost record, cost adjustment bill or standard cost difference bill. One
 * pass over a copy collects entry ids by source type, and the detail lines for each type are then
 * queried. Difference-bill lines gain element and sub-element numbers and names, and each source
 * subset is left-joined to its own details. The original rows are kept as subtotal rows with
 * orderval 1 and the name '小计', while detail lines get orderval 0. Otherwise only an empty
 * orderval column is added.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.common.helper.DiffJsonEntryServiceHelper;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

//关联明细
public class UnionDetailDataxTransform implements IDataTransform {

    /**
     * Supplies the display flags and the column lists used by each join.
     */
    public StockDiffDetailReportParam reportParam;

    public UnionDetailDataxTransform(StockDiffDetailReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        //按实际单据明细展示
        boolean showdetail = reportParam.isShowdetail();
        boolean onlyShowSumRow = reportParam.isOnlyShowSumRow(); //仅展示汇总行
        if (showdetail && !onlyShowSumRow) {  //显示明细 关联业务单据明细
            // The pass is made over a copy, so dataSet itself stays available for the three
            // filters below.
            DataSet tempDataSet = dataSet.copy();
            final Set<Object> costRecordEntryIds = new HashSet<>();
            final Set<Object> costAdjustEntryIds = new HashSet<>();
            final Set<Object> costDiffbillIEntryIds = new HashSet<>();
            for (Row row : tempDataSet) {
                Object entryId = row.get("entryid");
                String srcObject = row.getString("srcObject");
                // Rows with a null entryid, or with any other srcObject, add no id; the sets drop
                // duplicate ids.
                if (("costadjustbill").equals(srcObject) && entryId != null) {
                    costAdjustEntryIds.add(entryId);
                } else if (("costrecord").equals(srcObject) && entryId != null) {
                    costRecordEntryIds.add(entryId);
                } else if (("stdcostdiffbill").equals(srcObject) && entryId != null) {  //标准成本差异单
                    costDiffbillIEntryIds.add(entryId);
                }
            }

            // 关联业务单据明细--根据dataset的costrecord、costadjustbill和stdcostdiffbill标识 拆分dataset
            DataSet costRecordDataset = dataSet.copy().filter("srcObject = 'costrecord'");
            // Each subset is filtered from its own copy, because all three are taken from the same
            // dataSet.
            DataSet adjustDataset = dataSet.copy().filter("srcObject = 'costadjustbill'");

            DataSet costdiffbillDataset = dataSet.copy().filter("srcObject = 'stdcostdiffbill'");

            // 分批查询单据明细数据集
            DataSet costRecordDetailDataSet = StockDiffDetailBplatReportUtil.getDetailByBatch(costRecordEntryIds, "cal_costrecord_detail", StockDiffDetailBplatReportUtil.getCostRecordDetailSelects());
            // Adjustment detail lines whose differ is 0 are removed before the join.
            DataSet adjustDetailDataSet = StockDiffDetailBplatReportUtil.getDetailByBatch(costAdjustEntryIds, "cal_costadjust_detail", StockDiffDetailBplatReportUtil.getCostAdjustDetailSelects()).filter("differ != 0");

            // An in filter over the collected difference-bill entry ids, applied to the sub-entry
            // query, whose lines with zero sub_adjustamt are then removed.
            QFilter filter = new QFilter("entryentity.id", "in", costDiffbillIEntryIds);
            DataSet costdiffbillDetailDataSet = DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet(this.getClass().getName(), "cal_stdcostdiffbill", StockDiffDetailBplatReportUtil.getCostDiffbillDetailSelects(), "entryentity.subentryentity", filter.toArray(), null).filter("sub_adjustamt != 0");
            //标准成本差异，关联成本要素和子要素的编码、名称
            DataSet cadelementdataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_element", "id,number,name", null, null);
            // The left join keeps lines whose costelement has no match in cad_element, which is
            // read in full; their name and number are null.
            costdiffbillDetailDataSet = costdiffbillDetailDataSet.leftJoin(cadelementdataset).on("costelement", "id")
                    .select(costdiffbillDetailDataSet.getRowMeta().getFieldNames(), new String[]{"name as costelementname", "number as costelementnumber"})
                    .finish();
            // The same lookup for sub-elements, read in full from cad_subelement.
            DataSet cadsubelementdataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement", "id,number,name", null, null);
            costdiffbillDetailDataSet = costdiffbillDetailDataSet.leftJoin(cadsubelementdataset).on("costsubelement", "id")
                    .select(costdiffbillDetailDataSet.getRowMeta().getFieldNames(), new String[]{"name as costsubelementname", "number as costsubelementnumber"})
                    .finish();

            // 得到选中字段扩展 包括现有数据集结构及单据明细
            DataSet extCostRecordDetailDataSet = costRecordDataset.join(costRecordDetailDataSet, JoinType.LEFT)
                    .on("entryid", "entryid")
                    .on("srcobject", "srcobject")
                    .select(StockDiffDetailBplatReportUtil.getLeftSelects(reportParam), StockDiffDetailBplatReportUtil.getRightSelects()).finish()
                    .filter("standardcost != 0")
                    .select(StockDiffDetailBplatReportUtil.getExtCostRecordDetailSelects(reportParam));


            // The adjustment subset joins its details on entryid and srcobject, and only lines
            // with a non-zero differ are kept.
            DataSet extAdjustDetailDataSet = adjustDataset.join(adjustDetailDataSet, JoinType.LEFT)
                    .on("entryid", "entryid")
                    .on("srcobject", "srcobject")
                    .select(StockDiffDetailBplatReportUtil.getLeftSelects(reportParam), StockDiffDetailBplatReportUtil.getRightSelects()).finish()
                    .filter("differ != 0")
                    .select(StockDiffDetailBplatReportUtil.getExtAdjustDetailSelects(reportParam));

            // Difference-bill rows use their own right-side column list and keep only lines with a
            // non-zero sub_adjustamt.
            DataSet extDiffbillDetailDataSet = costdiffbillDataset.join(costdiffbillDetailDataSet, JoinType.LEFT)
                    .on("entryid", "entryid")
                    .on("srcobject", "srcobject")
                    .select(StockDiffDetailBplatReportUtil.getLeftSelects(reportParam), StockDiffDetailBplatReportUtil.getDiffRightSelects()).finish()
                    .filter("sub_adjustamt != 0")
                    .select(StockDiffDetailBplatReportUtil.getExtCostdiffbillDetailSelects(reportParam));
            // After the three unions, only rows with ordercol_first 0, ordercol_second 2 and a
            // bookdate are kept, and orderval 0 marks them as element lines.
            DataSet detailDataSet = extCostRecordDetailDataSet.union(extAdjustDetailDataSet).union(extDiffbillDetailDataSet).where("ordercol_first=0 and ordercol_second=2 and bookdate != null").addField("0", "orderval");
            // The original rows get null element and sub-element columns, the localized '小计' as
            // costelementname and orderval 1, so each one acts as the subtotal of its lines.
            dataSet = dataSet.addNullField("costelementnumber").addField(ResManager.loadKDString("'小计'", "StockDetailRptQueryPlugin_12", "fi-cal-report"), "costelementname").addNullField("costsubelementnumber").addNullField("costsubelementname").addField("1", "orderval");
            // The detail lines are projected onto the extended dataSet layout, so the union's
            // columns line up.
            detailDataSet = detailDataSet.select(dataSet.getRowMeta().getFieldNames());
            dataSet = dataSet.union(detailDataSet);


        }else {
            // orderval is always added, so downstream selects and sorts find it even when no
            // detail is shown.
            dataSet = dataSet.addNullField("orderval");  //返回字段为空
        }
        return dataSet;
    }
}
