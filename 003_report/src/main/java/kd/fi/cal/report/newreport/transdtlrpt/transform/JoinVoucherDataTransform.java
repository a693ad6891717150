/*
 * Joins the transfer detail rows with GL voucher rows. doTransform reduces rows per fid and
 * entryid and marks voucher indexes. It then collects the fids and entry ids of voucher-flagged
 * rows, per bill type, into the id sets held on the instance. Those sets drive two lookups:
 * getDetailDateSet loads detail ids for the collected entries, and the helper loads voucher data
 * for the collected fids. Vouchers are tied to bill entries through the details, reduced, and
 * joined back to the bill rows in joinBillAndVoucher.
 */
package kd.fi.cal.report.newreport.transdtlrpt.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.NullToZeroMapFunction;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptHelper;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptParam;
import kd.fi.cal.report.newreport.transdtlrpt.function.CollectTop1GroupFunction;
import kd.fi.cal.report.newreport.transdtlrpt.function.DealRecordVoucherIndexMapFunction;
import kd.fi.cal.report.newreport.transdtlrpt.function.VoucherGroupFunction;

/**
 * @Description 关联凭证与单据
 */
public class JoinVoucherDataTransform implements IDataXTransform {

    private TransDtlRptParam rptParam;
    private ReportDataCtx ctx;

    /**
     * Fids of voucher-flagged rows of all three bill types. The three entry id sets below hold
     * entry ids per bill type and decide which detail queries getDetailDateSet runs.
     */
    private Set<Long> hasVoucherFidSet = new HashSet<>(16);
    private Set<Long> recordEntryIdSet = new HashSet<>(16);
    private Set<Long> adjustEntryIdSet = new HashSet<>(16);
    private Set<Long> diffEntryIdSet = new HashSet<>(16);

    public JoinVoucherDataTransform(TransDtlRptParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.rptParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Each fid and entryid group is reduced before the voucher index is worked out, so later
        // joins on entryid start from the reduced rows.
        srcData = srcData.groupBy(new String[]{"fid", "entryid"})
                .reduceGroup(new CollectTop1GroupFunction(srcData.getRowMeta()));
        srcData = srcData.map(new DealRecordVoucherIndexMapFunction(srcData.getRowMeta()));
        // Only rows flagged isvoucher take part in the voucher lookup. The split below sends each
        // row to its bill type's id sets, and rows with any other bizobject are not collected.
        DataSetX hasVoucherDS = srcData.filter("isvoucher = true");
        DataSetX recordHasVoucherDS = hasVoucherDS.filter("bizobject = 'cal_costrecord_subentity'");
        DataSetX adjustHasVoucherDS = hasVoucherDS.filter("bizobject = 'cal_costadjust_subentity'");
        DataSetX diffHasVoucherDS = hasVoucherDS.filter("bizobject = 'cal_stdcostdiffbill'");
        // 先将数据缓存，获取凭证数据后再进行补充
        TransDtlRptHelper.cacheEntryAndFIds(ctx, recordHasVoucherDS, hasVoucherFidSet, recordEntryIdSet);
        TransDtlRptHelper.cacheEntryAndFIds(ctx, adjustHasVoucherDS, hasVoucherFidSet, adjustEntryIdSet);
        TransDtlRptHelper.cacheEntryAndFIds(ctx, diffHasVoucherDS, hasVoucherFidSet, diffEntryIdSet);
        // 从子单据获取一下分录id
        DataSetX detailDataSetX = getDetailDateSet();
        // 获取凭证数据（凭证根据子单id和科目分组）
        DataSet voucherDS = TransDtlRptHelper.getBizVoucherDataSet(hasVoucherFidSet, rptParam);
        // The voucher DataSet becomes an input of the current job so it can be joined with the
        // DataSetX data.
        DataSetX voucherDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(voucherDS));
        // 关联分录
        voucherDataSetX = joinVoucherAndDtl(voucherDataSetX,detailDataSetX);
        // 去重以避免重复行数
        voucherDataSetX = voucherDataSetX.groupBy(new String[]{"glvoucherid", "sourcebillentryid",
                        "account", "glvoucher", "bookeddate", "billstatus", "isposted", "vouchercreator"})
                .reduceGroup(new VoucherGroupFunction(voucherDataSetX.getRowMeta()));
        // 关联原账与凭证
        srcData = joinBillAndVoucher(srcData, hasVoucherDS, voucherDataSetX);
        return srcData;
    }

    /**
     * Returns one union of detailid and entryid rows. Cost record and cost adjustment details are
     * read by entry id, and standard cost diff entries by their own id. Each query runs only when
     * its id set is non-empty.
     */
    private DataSetX getDetailDateSet() {
        // 获取分录的导表组
        DataSetX detailDataSetX = null;
        List<OrmInput> billIOs = new ArrayList<>(16);
        if (!recordEntryIdSet.isEmpty()) {
            OrmInput recordDtlInput = new OrmInput(this.getClass().getName(), "cal_costrecord_detail", "id as detailid,entryid",
                    new QFilter("entryid", "in", recordEntryIdSet).toArray());
            billIOs.add(recordDtlInput);
        }
        if (!adjustEntryIdSet.isEmpty()) {
            OrmInput adjustDtlInput = new OrmInput(this.getClass().getName(), "cal_costadjust_detail", "id as detailid,entryid",
                    new QFilter("entryid", "in", adjustEntryIdSet).toArray());
            billIOs.add(adjustDtlInput);
        }
        // Diff bills hold their detail lines inside the entry, so an entry id stands for itself.
        if (!diffEntryIdSet.isEmpty()) {
            OrmInput diffDtlInput = new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", "entryentity.id as detailid,entryentity.id as entryid",
                    new QFilter("entryentity.id", "in", diffEntryIdSet).toArray());
            billIOs.add(diffDtlInput);
        }
        // With no ids at all, a query that matches no rows still gives the result its detailid and
        // entryid columns, so the joins in joinVoucherAndDtl keep working.
        if (billIOs.isEmpty()) {
            OrmInput recordDtlInput = new OrmInput(this.getClass().getName(), "cal_costrecord_detail", "id as detailid,entryid",
                    QFilter.of("1 != 1").toArray());
            billIOs.add(recordDtlInput);
        }
        detailDataSetX = ctx.getCurrentJob().fromInput(billIOs.toArray(new OrmInput[0]));
        return detailDataSetX;
    }

    /**
     * 这里只关联子单
     */
    private DataSetX joinVoucherAndDtl(DataSetX voucherDataSetX, DataSetX detailDataSetX) {
        String[] voucherFields = voucherDataSetX.getRowMeta().getFieldNames();
        // A voucher's sourcebillentryid may name a bill entry or a detail line. It is first tried
        // as an entry id, and rows that don't match get a null entryid.
        voucherDataSetX = voucherDataSetX.leftJoin(detailDataSetX).on("sourcebillentryid", "entryid")
                .select(voucherFields, new String[]{"entryid"});
        DataSetX hasEntryIdDSX = voucherDataSetX.filter("entryid != null");
        DataSetX noEntryIdDSX = voucherDataSetX.filter("entryid == null");
        // An entry with several details matches once per detail, so these rows are reduced per
        // voucher entry, account, voucher and source id.
        hasEntryIdDSX = hasEntryIdDSX.groupBy(new String[]{"bizovucherentryid", "account", "glvoucherid", "sourcebillentryid"})
                .reduceGroup(new CollectTop1GroupFunction(hasEntryIdDSX.getRowMeta()));
        // Leftover rows are tried as detail ids. For example, sourcebillentryid 501 that matches
        // no entry id, with a detail row of detailid 501 and entryid 77, gets entryid 77 here.
        noEntryIdDSX = noEntryIdDSX.leftJoin(detailDataSetX).on("sourcebillentryid", "detailid")
                .select(voucherFields, new String[]{"entryid"});
        voucherDataSetX = hasEntryIdDSX.union(noEntryIdDSX);
        return voucherDataSetX;
    }

    /**
     * Voucher-side columns are removed from the bill column list so each output column comes from
     * one side only. fid is always taken from the bill side.
     */
    private DataSetX joinBillAndVoucher(DataSetX srcData, DataSetX hasVoucherDS, DataSetX voucherDataSetX) {
        Set<String> billSelectField = new HashSet<>(16);
        billSelectField.addAll(Arrays.asList(srcData.getRowMeta().getFieldNames()));
        billSelectField.remove("description");
        billSelectField.remove("assgrp");
        billSelectField.remove("debitlocal");
        billSelectField.remove("creditlocal");
        billSelectField.remove("account");
        billSelectField.remove("vouchercreator");
        billSelectField.remove("billstatus");
        billSelectField.remove("isposted");
        billSelectField.remove("glvoucherid");
        billSelectField.remove("bookeddate");
        billSelectField.remove("glvoucher");
        billSelectField.remove("entryid");

        Set<String> voucherSelectField = new HashSet<>(16);
        voucherSelectField.addAll(Arrays.asList(voucherDataSetX.getRowMeta().getFieldNames()));
        voucherSelectField.remove("fid");
        //过滤只显示有凭证的数据时
        if (TransDtlRptHelper.getIsOnlyVoucher(rptParam)) {
            // Voucher rows drive this join, so only entries that have a voucher appear, with
            // entryid taken from the voucher side. newvoucherindex is zeroed where no bill row
            // matched.
            srcData = voucherDataSetX.leftJoin(hasVoucherDS).on("entryid", "entryid")
                    .select(voucherSelectField.toArray(new String[0]), billSelectField.toArray(new String[0]));
            srcData = srcData.map(new NullToZeroMapFunction(srcData.getRowMeta(), new String[]{"newvoucherindex"}));
        } else {
            // Bill rows drive this join, so entryid comes from the bill side. Bill rows without a
            // voucher keep null voucher columns, and vouchers with no matching bill entry are
            // dropped.
            billSelectField.add("entryid");
            voucherSelectField.remove("entryid");
            srcData = srcData.leftJoin(voucherDataSetX).on("entryid", "entryid")
                    .select(billSelectField.toArray(new String[0]), voucherSelectField.toArray(new String[0]));
        }
        return srcData;
    }
}
