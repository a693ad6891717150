package kd.fi.cal.common.enums;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 成本价来源 (costpricesource of cost record entries): a multi-select combo stored as ",A,B,".
 * Each source designates the entry's cost; designatedcost ("1"/"0") says whether any source that
 * designates the cost is still present.
 */
public enum CostPriceSourceTypeEnum {

    /** 应付指定 (purchase write-off) */
    PAY_ABLE_SPECIFICATION("A", "1"),
    /** 费用暂估指定 */
    FEE_TEMP_SPECIFICATION("B", "1"),
    /** 费用分摊指定 */
    FEE_SHARE_SPECIFICATION("C", "1"),
    /** 成本更新接口指定 */
    COST_PAY_ABLE_SPECIFICATION("D", "1");

    private static final String SEPARATOR = ",";

    private final String value;
    private final String designated;

    CostPriceSourceTypeEnum(String value, String designated) {
        this.value = value;
        this.designated = designated;
    }

    public String getValue() {
        return value;
    }

    /** Value for designatedcost when this source sets the cost. */
    public String getDesignated() {
        return designated;
    }

    /** Adds a source value to a stored multi-select value (kept once). */
    public static String getCostPriceSourceValue(String costPriceSource, String value) {
        // Insertion order is kept and a duplicate is not added: ",A,B," plus "A" stays ",A,B,",
        // and plus "C" it becomes ",A,B,C,".
        Set<String> values = split(costPriceSource);
        values.add(value);
        return join(values);
    }

    /** Removes a source value from a stored multi-select value. */
    public static String getDeleteCostPriceSourceValue(String costPriceSource, String value) {
        Set<String> values = split(costPriceSource);
        // Removing the only source gives the blank " ": ",A," minus "A" becomes " ".
        values.remove(value);
        return join(values);
    }

    /** designatedcost for the sources left in a stored multi-select value: "1" if one designates. */
    public static String getDesignatedByCostPriceSource(String costPriceSource) {
        // Every source designates "1", so any known letter gives "1". Unknown letters are ignored,
        // and a blank value gives "0".
        Set<String> values = split(costPriceSource);
        for (CostPriceSourceTypeEnum source : values()) {
            if (values.contains(source.value) && "1".equals(source.designated)) {
                return "1";
            }
        }
        return "0";
    }

    private static Set<String> split(String costPriceSource) {
        Set<String> values = new LinkedHashSet<>(8);
        if (costPriceSource != null) {
            // Leading and trailing commas give empty pieces, which are skipped.
            for (String one : costPriceSource.split(SEPARATOR)) {
                if (!one.trim().isEmpty()) {
                    values.add(one.trim());
                }
            }
        }
        return values;
    }

    private static String join(Set<String> values) {
        // An empty multi-select is stored as a blank, as the platform stores empty text.
        return values.isEmpty() ? " " : SEPARATOR + String.join(SEPARATOR, values) + SEPARATOR;
    }
}
