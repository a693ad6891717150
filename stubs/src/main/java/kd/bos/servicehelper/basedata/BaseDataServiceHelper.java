// Stand-in for the host platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base data services. Exchange rates are read from the data, entity {@code bd_exrate}: {@code exratetable}
 * (bd_exratetable), {@code orgcur} (bd_currency, the currency converted from), {@code cur} (bd_currency, converted
 * to), {@code effectdate}, {@code quotetype} ("1" = the pair is quoted indirectly, else directly), {@code excval}
 * (direct rate: 1 orgcur = excval cur) and {@code indirectexcval} (indirect rate: 1 cur = indirectexcval orgcur).
 * The rate in force on a date is that of the row with the latest {@code effectdate} not after it.
 */
public class BaseDataServiceHelper {
    /** Base data that the org may use: the rows it created ({@code createorg}). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /** The rate from one currency to another in the table on the date, direct or indirect; null when none is set. */
    public static BigDecimal getExchangeRateByQuoteType(long from, long to, Long table, Date date, Boolean indirect) {
        DynamicObject rate = rate(from, to, table, date);
        return rate == null ? null : rate.getBigDecimal(Boolean.TRUE.equals(indirect) ? "indirectexcval" : "excval");
    }

    /** {@code quoteType} (true: indirect) and {@code exchangeRate} (in that quotation, null when none is set). */
    public static Map<String, Object> getExchangeRateMap(long from, long to, Long table, Date date) {
        boolean indirect = getRateConversionConfig(from, to, date);
        Map<String, Object> map = new HashMap<>();
        map.put("quoteType", indirect);
        map.put("exchangeRate", getExchangeRateByQuoteType(from, to, table, date, indirect));
        return map;
    }

    /** Whether the currency pair is quoted indirectly on the date (in any rate table). */
    public static boolean getRateConversionConfig(long from, long to, Date date) {
        DynamicObject rate = rate(from, to, null, date);
        return rate != null && "1".equals(rate.getString("quotetype"));
    }

    private static DynamicObject rate(long from, long to, Long table, Date date) {
        QFilter f = new QFilter("orgcur", "=", from).and("cur", "=", to);
        if (date != null) {
            f.and("effectdate", "<=", date);
        }
        if (table != null) {
            f.and("exratetable", "=", table);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "excval,indirectexcval,quotetype",
                f.toArray(), "effectdate desc");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
