/*
 * Spreads one stock movement row's totals into the per-column receive and send fields named after
 * the report's column keys. It first derives a digit, 0 or 1, from calbilltype when recorsed is
 * empty, appends it to entityid, and copies rec_qty/rec_amount or sed_qty/sed_amount into each
 * column whose key equals that joined code or the row's tstype. Cost adjustment and standard cost
 * difference columns get the amount only. Rows of the four entity ids in SPBILLS reach only
 * columns whose entity is listed in either special-bill set. The row is changed in place and
 * returned with its input meta.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

public class AddTransceiverColumnMapFunction extends MapFunction{

    /**
     * Rows whose entityid is in this list are kept out of every column whose entity is in neither
     * special-bill set.
     */
    private static final List<String> SPBILLS = Arrays.asList("im_adjustbill","im_assembbill","im_locationtransfer","im_disassemblebill");
    private RowMeta rowMeta;
    private StockCostGatherRptParam reportParam;

    public AddTransceiverColumnMapFunction(RowMeta rowMeta, StockCostGatherRptParam reportParam) {
        this.rowMeta = rowMeta;
        this.reportParam = reportParam;
    }

    @Override
    public RowX map(RowX rowX) {
        Map<String, String> recs = reportParam.getRecs();
        Map<String, String> sends = reportParam.getSends();
        String entityid = rowX.getString(rowMeta.getFieldIndex("entityid"));
        String recorsed = rowX.getString(rowMeta.getFieldIndex("recorsed"));
        String tstype = rowX.getString(rowMeta.getFieldIndex("tstype"));
        BigDecimal rec_qty = rowX.getBigDecimal(rowMeta.getFieldIndex("rec_qty"));
        BigDecimal rec_amount = rowX.getBigDecimal(rowMeta.getFieldIndex("rec_amount"));
        BigDecimal sed_qty = rowX.getBigDecimal(rowMeta.getFieldIndex("sed_qty"));
        BigDecimal sed_amount = rowX.getBigDecimal(rowMeta.getFieldIndex("sed_amount"));
        String biztype = rowX.getString(rowMeta.getFieldIndex("calbilltype"));

        // Only fills a missing digit: IN or A give 0, OUT or B give 1, and any other calbilltype
        // leaves recorsed as it was.
        if (StringUtils.isEmpty(recorsed) && !StringUtils.isEmpty(biztype)){
            if ("IN".equals(biztype) || "A".equals(biztype)) {
                recorsed = "0";
            }
            if ("OUT".equals(biztype) || "B".equals(biztype)){
                recorsed = "1";
            }
        }
        // For example, entityid cal_stdcostdiffbill with calbilltype IN gives concat
        // cal_stdcostdiffbill0, which matches that column key and fills only its rec amount.
        String concat = entityid + recorsed ;
        for (String column : recs.keySet()){
            String recQty = "rec" + column + "_qty";
            String recAmount = "rec" + column + "_amount";
            // Drops the trailing digit, so key im_adjustbill0 yields im_adjustbill for the
            // special-bill lookup.
            String spEntity = column.substring(0,column.length()-1);
            boolean isRecSp = reportParam.getRecSpBills().contains(spEntity);
            boolean isSedSp = reportParam.getSedSpBills().contains(spEntity);
            boolean isNotSpRecSedType = (!isRecSp && !isSedSp);
            if (SPBILLS.contains(entityid) && isNotSpRecSedType) //这四种单据只填入特殊单据的收发列
                continue;
            // Sets only the amount for the matching receive column and moves to the next key; a
            // non-matching row falls through to the general match below.
            if ("cal_costadjustbill".equals(entityid) || "cal_costadjust_subentity".equals(entityid)){
                if ("cal_costadjustbill0".equals(column) && "cal_costadjustbill0".equals(concat)) {
                    rowX.set(rowMeta.getFieldIndex(recAmount), rec_amount);
                    continue;
                }
            }
            if ("cal_stdcostdiffbill".equals(entityid) && "cal_stdcostdiffbill0".equals(column) && "cal_stdcostdiffbill0".equals(concat)){
                rowX.set(rowMeta.getFieldIndex(recAmount), rec_amount);
            }else if (column.equals(concat) || column.equals(tstype)){
                rowX.set(rowMeta.getFieldIndex(recQty),rec_qty );
                rowX.set(rowMeta.getFieldIndex(recAmount),rec_amount );
            }
        }
        for (String column : sends.keySet()){
            String sedQty = "sed" + column + "_qty";
            String sedAmount = "sed" + column + "_amount";
            String spEntity = column.substring(0,column.length()-1);
            if (SPBILLS.contains(entityid) && !reportParam.getRecSpBills().contains(spEntity) && !reportParam.getSedSpBills().contains(spEntity))
                continue;
            if ("cal_costadjustbill".equals(entityid) || "cal_costadjust_subentity".equals(entityid)){
                if ("cal_costadjustbill1".equals(column) && "cal_costadjustbill1".equals(concat)) {
                    rowX.set(rowMeta.getFieldIndex(sedAmount), sed_amount);
                    continue;
                }
            }
            if ("cal_stdcostdiffbill".equals(entityid) && "cal_stdcostdiffbill1".equals(column) && "cal_stdcostdiffbill1".equals(concat)){
                rowX.set(rowMeta.getFieldIndex(sedAmount), sed_amount);
            }else if (column.equals(concat) || column.equals(tstype)){
                rowX.set(rowMeta.getFieldIndex(sedQty), sed_qty);
                rowX.set(rowMeta.getFieldIndex(sedAmount), sed_amount);
            }
        }

        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return  rowMeta;
    }
}
