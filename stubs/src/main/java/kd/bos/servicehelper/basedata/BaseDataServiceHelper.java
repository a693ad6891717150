// Stand-in for the host platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.basedata;

import java.util.*;
import java.math.BigDecimal;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String p0, Long p1) {
        throw new UnsupportedOperationException("BaseDataServiceHelper.getBaseDataFilter");
    }
    public static BigDecimal getExchangeRateByQuoteType(long p0, long p1, Long p2, Date p3, Boolean p4) {
        throw new UnsupportedOperationException("BaseDataServiceHelper.getExchangeRateByQuoteType");
    }
    public static Map<String,Object> getExchangeRateMap(long p0, long p1, Long p2, Date p3) {
        throw new UnsupportedOperationException("BaseDataServiceHelper.getExchangeRateMap");
    }
    public static boolean getRateConversionConfig(long p0, long p1, Date p2) {
        throw new UnsupportedOperationException("BaseDataServiceHelper.getRateConversionConfig");
    }
}
