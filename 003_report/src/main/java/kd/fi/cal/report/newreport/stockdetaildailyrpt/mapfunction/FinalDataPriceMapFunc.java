/*
 * Computes the in, out and closing unit prices for each final report row. It fills a bill id of 0
 * where the id is absent, and it marks the line type of rows whose source tag is in the caller's
 * colour set.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 置计算字段-计算出新的字段逻辑
 */
public class FinalDataPriceMapFunc extends MapFunction {
    private RowMeta rowMeta;
    /**
     * These are the bizentityobject tags whose rows get linetype "1".
     */
    private Set<String> color;

    public FinalDataPriceMapFunc(RowMeta rowMeta, Set<String> color) {
        this.rowMeta = rowMeta;
        this.color = color;
    }

    @Override
    public RowX map(RowX rowX) {


        BigDecimal unitprice = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "unitprice");//标准核算单位标准成本，实际核算单位实际成本
        //biz_entity_object标记行数据来源-期初数，累计数，本期数
        String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(rowX, rowMeta, "bizentityobject");
        //入库单价：先取单据单位成本，如果没有则取入库金额/入库数量
        BigDecimal periodinqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodinqty");
        BigDecimal periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodinamount");
        // A zero quantity short-circuits to avoid dividing by zero. Otherwise the division keeps
        // 10 places with HALF_UP, so amount 100 over quantity 3 gives 33.3333333333.
        BigDecimal periodinprice = BigDecimal.ZERO.compareTo(periodinqty) == 0 ? BigDecimal.ZERO : periodinamount.divide(periodinqty, 10, RoundingMode.HALF_UP);
        // The document unit price wins when both it and the quantity are nonzero: qty 3, amount
        // 100, unitprice 30 gives 30. When both prices are zero, periodinprice is not written at
        // all.
        if ((BigDecimal.ZERO.compareTo(periodinqty) != 0) && (BigDecimal.ZERO.compareTo(unitprice) != 0)) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinprice", unitprice);
        } else if (BigDecimal.ZERO.compareTo(periodinprice) != 0) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinprice", periodinprice);
        }

        //出库单价：先取单据单位成本，如果没有则取出库金额/出库数量
        BigDecimal periodoutqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodoutqty");
        BigDecimal periodoutamount = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodoutamount");
        BigDecimal periodoutprice = BigDecimal.ZERO.compareTo(periodoutqty) == 0 ? BigDecimal.ZERO : periodoutamount.divide(periodoutqty, 10, RoundingMode.HALF_UP);
        // The outbound price follows the same precedence, so a row with out quantity 4, amount 20
        // and unit price 0 gets 5.0000000000.
        if ((BigDecimal.ZERO.compareTo(periodoutqty) != 0) && (BigDecimal.ZERO.compareTo(unitprice) != 0)) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutprice", unitprice);
        } else if (BigDecimal.ZERO.compareTo(periodoutprice) != 0) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutprice", periodoutprice);
        }

        //结存单价：如果期末数量为0，则单价为0
        BigDecimal periodendqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodendqty");
        BigDecimal periodendamount = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodendamount");
        BigDecimal periodendprice = BigDecimal.ZERO.compareTo(periodendqty) == 0 ? BigDecimal.ZERO : periodendamount.divide(periodendqty, 10, RoundingMode.HALF_UP);
        // Unlike the in and out prices, the closing price is always written, and it is 0 whenever
        // the closing quantity is 0.
        if (BigDecimal.ZERO.compareTo(periodendqty) == 0) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodendprice", BigDecimal.ZERO);
        } else {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodendprice", periodendprice);
        }

        // A row the transforms built (opening, subtotal, total) has no bill: billid 0, which the bill number link skips.
        if (rowMeta.hasField("billid") && StockDetailUtils.getRowValue(rowX, rowMeta, "billid") == null) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "billid", 0L);
        }

        StockDetailUtils.setRowValue(rowX, rowMeta,  "bizentityobject", bizEntityObject);
        //判断是否需要加颜色
        if(color.contains(bizEntityObject)) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "linetype", "1");
        }

        return rowX;
    }

    

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
