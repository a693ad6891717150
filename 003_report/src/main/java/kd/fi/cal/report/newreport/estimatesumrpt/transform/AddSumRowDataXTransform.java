/*
 * Appends total rows to the summed report data and marks every row with four flags: subrow,
 * periodrow, sumrow and linetype. Period rows total the data per period and cost account, and
 * grand total rows total those period rows per cost account. Optional sub-total rows are grouped
 * by period, cost account and the sum key columns, plus each material-group level column when
 * group sub-totals are on. Every part is projected to one shared column list before the unions,
 * and the parameter's show flags decide which parts are kept.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.function.PeriodSumRowGroupMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.SubSumRowGroupMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.SumRowGroupMapFunction;

/**
 * @Description 加汇总行
 *
 */
public class AddSumRowDataXTransform implements IDataXTransform {
    private EstimateSumRptParam rptParam;

    public AddSumRowDataXTransform(EstimateSumRptParam reportParam) {
        this.rptParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DataSetX subSumRow = null;
        // Group sub-totals build one grouped set per level column in getMgFieldList, filled by
        // AddMaterialGroupTransform, and union them; with mgid1 and mgid2 the first set groups by
        // mgid1, period, costaccount and the sum keys.
        if (rptParam.isIsshowsubrow4MatGroup()) {
            for (String mgField : rptParam.getMgFieldList()) {
                if (subSumRow == null) {
                    // String.split drops trailing empty strings, so when getSumkeycols is empty
                    // the keys are only the level column, period and costaccount.
                    subSumRow = srcData.groupBy((mgField + ",period,costaccount," + rptParam.getSumkeycols()).split(","))
                            .reduceGroup(new SubSumRowGroupMapFunction(srcData.getRowMeta(), rptParam, mgField));
                } else {
                    subSumRow = subSumRow.union(srcData
                            .groupBy((mgField + ",period,costaccount," + rptParam.getSumkeycols()).split(","))
                            .reduceGroup(new SubSumRowGroupMapFunction(srcData.getRowMeta(), rptParam, mgField)));
                }
            }
        } else {
            if (rptParam.isIsshowsubrow()) {
                subSumRow = srcData
                        .groupBy(("period,costaccount," + rptParam.getSumkeycols()).split(","))
                        .reduceGroup(new SubSumRowGroupMapFunction(srcData.getRowMeta(), rptParam, null));
            }
        }

        DataSetX periodSumRowSetX = srcData.groupBy(new String[]{"period", "costaccount"})
                .reduceGroup(new PeriodSumRowGroupMapFunction(srcData.getRowMeta()));
        // Grand totals are built from the period rows, not from srcData, and use the period rows'
        // row meta.
        DataSetX sumRowSetX = periodSumRowSetX.groupBy(new String[]{"costaccount"})
                .reduceGroup(new SumRowGroupMapFunction(periodSumRowSetX.getRowMeta()));

        List<Field> newfields = new ArrayList<Field>(16);
        List<Object> fieldsValues = new ArrayList<Object>(16);
        // The flag columns are added in the order subrow, periodrow, sumrow, linetype; the values
        // passed to addFields must follow the same order.
        newfields.add(new Field("subrow", DataType.BigDecimalType));
        newfields.add(new Field("periodrow", DataType.BigDecimalType));
        newfields.add(new Field("sumrow", DataType.BigDecimalType));
        newfields.add(new Field("linetype", DataType.BigDecimalType));
        // subSumRow stays null when neither kind of sub-total is on, so it is skipped here and in
        // the final union.
        if (subSumRow != null) {
            subSumRow = subSumRow.addFields(newfields.toArray(new Field[0]),
                    getFiledsValuesByRowType("subrow", fieldsValues).toArray());
        }
        srcData = srcData.addFields(newfields.toArray(new Field[0]),
                getFiledsValuesByRowType("row", fieldsValues).toArray());
        periodSumRowSetX = periodSumRowSetX.addFields(newfields.toArray(new Field[0]),
                getFiledsValuesByRowType("periodrow", fieldsValues).toArray());
        sumRowSetX = sumRowSetX.addFields(newfields.toArray(new Field[0]), getFiledsValuesByRowType("sumrow", fieldsValues).toArray());

        StringBuilder allFields = new StringBuilder();
        for (String field : EstimateSumRptHelper.getSumFields(rptParam)) {
            allFields.append(field).append(",");
        }
        allFields.append("beforeperiodqty,beforeperiodamount,periodinqty,periodinamount,periodwriteoffqty,periodwriteoffamount,periodendqty,periodendamount,subrow,periodrow,sumrow,linetype");

        // Selecting this one list from every part before a union gives all parts the same column
        // names and order.
        String[] allSelectFields = allFields.toString().split(",");
        // Only-sum mode drops the detail rows and keeps period and grand total rows; otherwise
        // period and grand total rows are added to the detail rows according to their own flags.
        if (rptParam.isOnlyshowsumrow()) {
            srcData = periodSumRowSetX.select(allSelectFields).union(sumRowSetX.select(allSelectFields));
        } else {
            if (rptParam.isShowperiodrow()) {
                srcData = srcData.select(allSelectFields).union(periodSumRowSetX.select(allSelectFields));
            }
            if (rptParam.isShowsumrow()) {
                srcData = srcData.select(allSelectFields).union(sumRowSetX.select(allSelectFields));
            }
        }

        // Sub-total rows are added in every mode once built.
        if (subSumRow != null) {
            srcData = srcData.select(allSelectFields).union(subSumRow.select(allSelectFields));
        }

        return srcData;
    }

    /**
     * fieldsValues is one list reused by every call: it is cleared here, and each caller turns it
     * into an array before the next call. Values are subrow 1,0,0,1; periodrow 0,1,0,1; sumrow
     * 0,0,1,1; any other type, used for detail rows, 0,0,0,0, so linetype is 1 on all total rows
     * and 0 on detail rows.
     */
    private List<Object> getFiledsValuesByRowType(String rowType, List<Object> fieldsValues) {
        fieldsValues.clear();
        if ("subrow".equals(rowType)) {
            fieldsValues.add(BigDecimal.ONE);
            fieldsValues.add(BigDecimal.ZERO);
            fieldsValues.add(BigDecimal.ZERO);
            fieldsValues.add(BigDecimal.ONE);
        } else if ("periodrow".equals(rowType)) {
            fieldsValues.add(BigDecimal.ZERO);
            fieldsValues.add(BigDecimal.ONE);
            fieldsValues.add(BigDecimal.ZERO);
            fieldsValues.add(BigDecimal.ONE);
        } else if ("sumrow".equals(rowType)) {
            fieldsValues.add(BigDecimal.ZERO);
            fieldsValues.add(BigDecimal.ZERO);
            fieldsValues.add(BigDecimal.ONE);
            fieldsValues.add(BigDecimal.ONE);
        } else {
            fieldsValues.add(BigDecimal.ZERO);
            fieldsValues.add(BigDecimal.ZERO);
            fieldsValues.add(BigDecimal.ZERO);
            fieldsValues.add(BigDecimal.ZERO);
        }

        return fieldsValues;

    }

}
