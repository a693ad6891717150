package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * Sets materialstandkeycol, the key a row's standard price is looked up by (cad_matcostinfo.keycol): the cost type
 * of the row's accounting org and cost account (and storage org for multi-factory orgs) gives the dimensions the
 * material's cost infos are kept by (e.g. "mversion,assist"), and the key is the row's values of them joined by
 * "_". Rows whose material has no such dimensions keep the key they came with.
 */
public class StandardCostPriceMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final StockAgeReportBplatParam reportParam;

    public StandardCostPriceMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
        this.rowMeta = rowMeta;
        this.reportParam = reportParam;
    }

    @Override
    public RowX map(RowX row) {
        Long calOrg = row.getLong(rowMeta.getFieldIndex("calorg"));
        // The org key is accounting org and cost account, e.g. "1_2". For orgs in the
        // multi-factory set the storage org is added, e.g. "1_2_3".
        String orgKey = calOrg + "_" + row.getLong(rowMeta.getFieldIndex("costaccount"));
        if (reportParam.getHasMultifactoryOrg().contains(calOrg)) {
            orgKey = orgKey + "_" + row.getLong(rowMeta.getFieldIndex("storageorg"));
        }
        Long costType = reportParam.getOrgCostTypeMap().get(orgKey);
        String dimensions = costType == null ? null
                : reportParam.getMaterialDimensionMap().get(costType + "_" + row.getLong(rowMeta.getFieldIndex("material")));
        // Without a cost type or dimensions the row passes unchanged.
        if (dimensions == null || dimensions.isEmpty()) {
            return row;
        }
        StringBuilder key = new StringBuilder();
        for (String dimension : dimensions.split(",")) {
            // A dimension the row lacks, or a null value, adds an empty part. For example,
            // "mversion,assist" with no assist gives "7_".
            Object value = rowMeta.hasField(dimension) ? row.get(rowMeta.getFieldIndex(dimension)) : null;
            key.append(key.length() == 0 ? "" : "_").append(value == null ? "" : value);
        }
        row.set(rowMeta.getFieldIndex("materialstandkeycol"), key.toString());
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
