/*
 * Static helpers for the stock detail report. They read and write row values by field name, reset
 * dependent filter fields when the calculation organisations change, and adapt report head filters
 * for the balance query. Row access always resolves the column position from the supplied RowMeta,
 * so each helper depends on that meta matching the row's actual layout.
 */
package kd.fi.cal.report.newreport.stockdetailrpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;

public class StockDetailUtils {

    /**
     * Looks the field up up to three times. A null value and a numerically zero value such as 0.00
     * both come back as BigDecimal.ZERO. The field must hold a BigDecimal or null, or the cast
     * throws.
     */
    public static BigDecimal getBigDecimalDefaultOrValue(RowX row, RowMeta rowMeta, String field) {
        return (getRowValue(row, rowMeta, field) == null || ((BigDecimal) getRowValue(row, rowMeta, field)).compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : (BigDecimal) getRowValue(row, rowMeta, field);
    }

    /**
     * A null value becomes the empty string; any other value must be a String, or the cast throws.
     */
    public static String getStringDefaultOrValue(RowX row, RowMeta rowMeta, String field) {
        return getRowValue(row, rowMeta, field) == null ? "" : (String) getRowValue(row, rowMeta, field);
    }

    /**
     * The index is resolved by name on every call, so a meta from a different dataset stage can
     * point at the wrong column.
     */
    public static Object getRowValue(RowX row, RowMeta rowMeta, String field) {
        return row.get(rowMeta.getFieldIndex(field));
    }

    public static Object getRowValue(Row row, RowMeta rowMeta, String field) {
        return row.get(rowMeta.getFieldIndex(field));
    }

    public static String getStringDefaultOrValue(Row row, RowMeta rowMeta, String field) {
        return getRowValue(row, rowMeta, field) == null ? "" : (String) getRowValue(row, rowMeta, field);
    }

    /**
     * Writes in place into the mutable RowX, at the index the meta gives for the field name.
     */
    public static void setRowValue(RowX row, RowMeta rowMeta, String field, Object value) {
        row.set(rowMeta.getFieldIndex(field), value);
    }

    /**
     * Storage org, owner, warehouse and location selections are cleared first, since they were
     * chosen under the previous calculation organisations.
     */
    public static void calOrgChanged(IDataModel model) {
        model.setValue("mulstorageorg", null);
        model.setValue("mulowner", null);
        model.setValue("mulwarehouse", null);
        model.setValue("mullocation", null);
        // 根据计算组织获取对应的成本账簿
        DynamicObjectCollection calOrgs = (DynamicObjectCollection) model.getValue("mulcalorg");
        // With no calc-org collection, only the costaccount field is cleared and ownertypehead is
        // left as it was.
        if (calOrgs == null) {
            model.setValue("costaccount", null);
        } else {
            Set<Long> costAccountsIds = new HashSet<>();
            // Each entry wraps the selected organisation under fbasedataid. Organisations with no
            // cost account are skipped. The set collapses duplicates when several organisations
            // share one account.
            for (DynamicObject baseData : calOrgs) {
                DynamicObject calOrg = baseData.getDynamicObject("fbasedataid");
                DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
                if (costAccount != null) {
                    costAccountsIds.add(costAccount.getLong("id"));
                }
            }
            // An empty result clears the multi-select rather than assigning an empty array.
            if (!costAccountsIds.isEmpty()) {
                model.setValue("mulcostaccount", costAccountsIds.toArray());
            } else {
                model.setValue("mulcostaccount", null);
            }
            model.setValue("ownertypehead", "bos_org");
        }
    }

    /**
     * Returns a new list. Filters on quantity, amount or price columns are dropped, as are filters
     * whose property is not on cal_stockdetail_newrpt. The kept filters are the same QFilter
     * objects, changed in place. A null input gives an empty list.
     */
    public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters) {
        List<QFilter> newHeadFilters = new ArrayList<>(16);
        Set<String> specialField = new HashSet<>(16);
        specialField.add("amount");
        specialField.add("price");
        specialField.add("qty");
        if (headFilters != null) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stockdetail_newrpt");
            for (QFilter q : headFilters) {
                boolean isQtyAmount = false;
                String property = q.getProperty();
                // 数量，金额，单价字段不用再处理
                for (String special : specialField) {
                    // This is a substring test, so names like periodinqty or unitprice also count
                    // as special and are dropped.
                    if (property.contains(special)) {
                        isQtyAmount = true;
                        break;
                    }
                }
                if (!isQtyAmount) {
                    IDataEntityProperty p = entityType.findProperty(property);
                    if (p == null) {
                        continue;
                    }
                    String cur = property;
                    // A base-data property is pointed at its display field, for example material
                    // becomes material.<displayProp>.
                    if (p instanceof BasedataProp) {
                        String field = ((BasedataProp) p).getDisplayProp();
                        cur = property + "." + field;
                    }
                    q.__setProperty(cur);
                    // Nested filters are rewritten by the helper below. That helper leaves unknown
                    // properties unchanged instead of removing them, and does not check for
                    // quantity or amount names.
                    List<QFilter.QFilterNest> nests = q.getNests(true);
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter netFilter = nest.getFilter();
                        rebuildBalanceHeadFilter(netFilter, entityType);
                    }
                    newHeadFilters.add(q);
                }
            }
        }
        return newHeadFilters;
    }

    /**
     * Rewrites a single filter's property in place. It returns without change when the entity does
     * not define that property.
     */
    private static void rebuildBalanceHeadFilter(QFilter filter, MainEntityType entityType) {
        String property = filter.getProperty();
        IDataEntityProperty p = entityType.findProperty(property);
        if (null == p) {
            return;
        }
        if (p instanceof BasedataProp) {
            String field = ((BasedataProp) p).getDisplayProp();
            property = property + "." + field;
        }
        filter.__setProperty(property);
    }
}
