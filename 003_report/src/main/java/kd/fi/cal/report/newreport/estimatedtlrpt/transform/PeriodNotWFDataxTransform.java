/*
 * Splits incoming rows by blockflag into estimate rows not yet written off, write-off child rows,
 * and the rest, which pass through unchanged. Each estimate row is paired with every
 * non-adjustment period in range of its period type. It is kept for the periods where it is not
 * yet fully written off, and matched with its entry's write-offs dated up to that period. Grouping
 * folds the copies, PeriodNotWriteOffMapFunction derives the remaining figures, and rows with
 * nothing left are dropped before the other rows are added back.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.AllPeriodToPeriodMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.NullToZeroMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.PeriodNotWriteOffMapFunction;

/**
 * 期间未核销数据计算：将未核销的暂估数据按查询范围内的每个期间展开，
 * 扣除截止到该期间的核销数量、金额，得到各期间的未核销数。
 */
public class PeriodNotWFDataxTransform implements IDataXTransform {

    private EstimateDtlRptParam rptParam;
    /**
     * The period list is loaded into this context's current job so it can be joined with the
     * incoming rows.
     */
    private ReportDataCtx ctx;

    public PeriodNotWFDataxTransform(EstimateDtlRptParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.rptParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // 获取期间未核销子单
        DataSetX periodNotWFSetX = srcData.filter("blockflag = 'periodNotWF'");
        // 获取期间核销子单
        DataSetX periodSonWFSetX = srcData.filter("blockflag = 'periodSonWF'");
        // 其他的数据，直接返回
        DataSetX otherDataSetX = srcData.filter("blockflag != 'periodNotWF' and blockflag != 'periodSonWF'");
        
        // 关联核销记录，获取核销信息 
        periodSonWFSetX = periodSonWFSetX.join(periodNotWFSetX)
                .on("subentryid", "entryid").select(periodSonWFSetX.getRowMeta().getFieldNames(), new String[] {});
        
        // 获取全部期间信息
        DataSetX allPeriodSetX = getAllPeriodDataSetX();
        // Each period row pairs with every estimate row of the same period type. With the filter
        // below, a row booked in P2 whose write-off ended in P3 survives only for allperiod P2,
        // since P3 > P3 fails. With writeoffendperiod 0 it survives for every allperiod not below
        // P2.
        DataSetX allDataSetX = allPeriodSetX.leftJoin(periodNotWFSetX).on("periodtype", "periodtype")
                .select(new String[] { "allperiod" }, periodNotWFSetX.getRowMeta().getFieldNames());
      
        // allperiod 当前期间，period 暂估期间；保留在当前期间尚未核销结束的数据
        allDataSetX=allDataSetX.filter("period <= allperiod and (writeoffendperiod = 0 or writeoffendperiod > allperiod)");
        // 按当前期间展开
        allDataSetX = allDataSetX.map(new AllPeriodToPeriodMapFunction(allDataSetX.getRowMeta()));
        
        // 关联核销记录
        Set<String> selectFields = new HashSet<>(Arrays.asList(allDataSetX.getRowMeta().getFieldNames()));
        // 这三个字段取自核销记录
        selectFields.remove("writeoffperiod");
        // These three fields are taken from the write-off side in the join below, so they are
        // dropped here to keep the joined field names unique.
        selectFields.remove("periodwriteoffqty");
        selectFields.remove("periodwriteoffamount");
        // A row with n matching write-offs becomes n rows; a row with none keeps a single row
        // whose write-off fields are null.
        DataSetX joinDataSetX = allDataSetX.leftJoin(periodSonWFSetX).on("entryid", "subentryid")
                .select(selectFields.toArray(new String[] {}),
                //核销字段
                        new String[] { "writeoffperiod", "periodwriteoffqty", "periodwriteoffamount" });
        // 保留无核销或核销期间不晚于当前期间的记录
        joinDataSetX = joinDataSetX.filter("writeoffperiod = null or writeoffperiod <= allperiod");
        // 核销数量、金额空值置为0
        joinDataSetX = joinDataSetX.map(new NullToZeroMapFunction(joinDataSetX.getRowMeta(), new String[] {
                "periodwriteoffqty", "periodwriteoffamount" }));
        
        // 合并数据信息
        allDataSetX = allDataSetX.union(joinDataSetX.select(allDataSetX.getRowMeta().getFieldNames()))
                .select(otherDataSetX.getRowMeta().getFieldNames());
        // 分组维度去掉入库、核销及审核日期字段
        selectFields = new HashSet<>(Arrays.asList(allDataSetX.getRowMeta().getFieldNames()));
        // The union above keeps a pre-join copy beside the joined copies, and leaving these fields
        // out of the key folds them into one row. The inbound figure repeats on every copy, so max
        // takes it once while write-offs add up. For example, inbound 10 with write-offs 3 and 4
        // gives periodinqty 10 and periodwriteoffqty 7 plus the pre-join copy's value.
        selectFields.remove("writeoffperiod");
        selectFields.remove("periodinqty");
        selectFields.remove("periodinamount");
        selectFields.remove("periodwriteoffqty");
        selectFields.remove("periodwriteoffamount");
        // 审核日期取最小值
        selectFields.remove("auditdate");
        // 按维度分组汇总
        allDataSetX = allDataSetX.groupBy(selectFields.toArray(new String[] {})).max("periodinqty")
                .max("periodinamount").sum("periodwriteoffqty").sum("periodwriteoffamount").min("auditdate");
        // 计算核销、未核销信息
        allDataSetX = allDataSetX.map(new PeriodNotWriteOffMapFunction(allDataSetX.getRowMeta()));
        // 去掉未核销数量和金额均为0的行
        allDataSetX = allDataSetX.filter("periodnotwriteoffqty <> 0 or periodnotwriteoffamount <> 0");
        
        // 合并其他行
        otherDataSetX = otherDataSetX.select(allDataSetX.getRowMeta().getFieldNames());
        // The other rows must already hold every computed column, since they are projected onto
        // that field list before the union.
        otherDataSetX = allDataSetX.union(otherDataSetX);
        return otherDataSetX;
    }

    /**
     * Period ids are exposed as allperiod, and periodyear*100+periodnumber must lie within the
     * start and end numbers. With bounds 202301 and 202303, period 2 of 2023 gives 202302 and is
     * kept.
     */
    private DataSetX getAllPeriodDataSetX() {
        DataSet accountSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "id as accountId,calpolicy.periodtype as periodType",
                new QFilter("id", "in", rptParam.getCostAccountIdSet()).toArray(), null);
        // 根据核算政策，获取所有期间
        Set<Long> periodTypeIdSet = new HashSet<>(16);
        for (Row account : accountSet) {
            periodTypeIdSet.add(account.getLong("periodType"));
        }
        QFilter q = QFilter.of("periodyear*100+periodnumber >= ?", new Object[] { rptParam.getStartPeriodNumber() });
        q.and(QFilter.of("periodyear*100+periodnumber <= ?", new Object[] { rptParam.getEndPeriodNumber() }));
        q.and("periodtype", "in", periodTypeIdSet);
        q.and("isadjustperiod", "=", false);
        OrmInput periodInput = new OrmInput(this.getClass().getName(), "bd_period", "id as allperiod,periodtype",
                q.toArray());
        return ctx.getCurrentJob().fromInput(periodInput);
    }

}
