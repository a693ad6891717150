package kd.fi.cal.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting periods (bd_period) of cost accounts. The system control table (cal_sysctrlentity)
 * holds one entry per cost account with its start period and, once initialisation has ended, its
 * current period. The periods of a cost account are the regular (non-adjustment) periods of the
 * period type of its accounting policy.
 */
public class PeriodHelper {

    private static final String PERIOD_FIELDS = "id,number,name,periodyear,periodnumber,begindate,enddate";

    /** The system control entry row of the cost account (startperiod, currentperiod, isenabled), or null. */
    public static DynamicObject getSysCtrlEntity(long costAccountId) {
        // A control record may hold entries of other cost accounts too, so the loop below picks
        // the entry of this account.
        DynamicObject[] ctrls = BusinessDataServiceHelper.load("cal_sysctrlentity",
                "org,entry.costaccount,entry.startperiod,entry.currentperiod,entry.isenabled",
                new QFilter("entry.costaccount", QCP.equals, costAccountId).toArray());
        for (DynamicObject ctrl : ctrls) {
            for (DynamicObject entry : ctrl.getDynamicObjectCollection("entry")) {
                // The first matching entry wins.
                if (entry.getLong("costaccount.id") == costAccountId) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** Start period of the cost account, or null when none is set. */
    public static DynamicObject getStartPeriod(Long costAccountId) {
        DynamicObject ctrl = getSysCtrlEntity(costAccountId);
        // A missing control entry and an unset start period (id 0) both give null.
        long periodId = ctrl == null ? 0L : ctrl.getLong("startperiod.id");
        return periodId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
    }

    /** Whether the cost account has ended initialisation, i.e. has a current period. */
    public static boolean isEndInit(long costAccountId) {
        DynamicObject ctrl = getSysCtrlEntity(costAccountId);
        // Current period id 0 means it is not yet set, i.e. the account is still in
        // initialisation.
        return ctrl != null && ctrl.getLong("currentperiod.id") != 0L;
    }

    /** Current period of the cost account, or null before initialisation has ended. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        return getCurrentPeriods(Collections.singleton(costAccountId)).get(costAccountId);
    }

    /** Current period (bd_period object) per cost account; accounts without one are absent. */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        // The control query gives plain period rows. The full bd_period objects come from the
        // cache by id.
        Map<Long, DynamicObject> sysPeriods = getSysPeriods(costAccountIds);
        Map<Long, DynamicObject> result = new HashMap<>(sysPeriods.size());
        if (sysPeriods.isEmpty()) {
            return result;
        }
        Set<Long> periodIds = new HashSet<>(sysPeriods.size());
        for (DynamicObject sysPeriod : sysPeriods.values()) {
            periodIds.add(sysPeriod.getLong("id"));
        }
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache("bd_period",
                new QFilter("id", QCP.in, periodIds).toArray());
        for (Map.Entry<Long, DynamicObject> sysPeriod : sysPeriods.entrySet()) {
            result.put(sysPeriod.getKey(), periods.get(sysPeriod.getValue().getLong("id")));
        }
        return result;
    }

    /**
     * Current period per cost account as recorded in the system control table, one query row each
     * (id, number, name, periodyear, periodnumber, begindate, enddate, periodtype); accounts without
     * one are absent.
     */
    public static Map<Long, DynamicObject> getSysPeriods(Set<Long> costAccountIds) {
        return getCtrlPeriods(costAccountIds, "currentperiod");
    }

    /** Start period per cost account, as getSysPeriods gives the current one; accounts without one are absent. */
    public static Map<Long, DynamicObject> getStartPeriods(Set<Long> costAccountIds) {
        return getCtrlPeriods(costAccountIds, "startperiod");
    }

    /**
     * Filter of bd_period on the regular periods of the cost account from its start period on;
     * null when the account has no start period, a filter matching nothing when no account is given.
     */
    public static QFilter getCostAccountNextPeriodQf(DynamicObject costAccount) {
        if (costAccount == null) {
            // A filter is returned instead of null, so a missing account yields no periods rather
            // than all of them.
            return new QFilter("id", QCP.equals, -1L);
        }
        long costAccountId = costAccount.getLong("id");
        DynamicObject startPeriod = getStartPeriods(Collections.singleton(costAccountId)).get(costAccountId);
        if (startPeriod == null) {
            return null;
        }
        int year = startPeriod.getInt("periodyear");
        // (start year and a number from the start on) or a later year
        QFilter seqFilter = new QFilter("periodyear", QCP.equals, year);
        seqFilter.and("periodnumber", QCP.large_equals, startPeriod.getInt("periodnumber"));
        seqFilter.or("periodyear", QCP.large_than, year);
        // For example, with a start in year Y, period 4, the filter takes periods 4 and on of Y,
        // every period of later years, only of the start period's type, and no adjustment periods.
        QFilter filter = new QFilter("periodtype", QCP.equals, startPeriod.getLong("periodtype"));
        filter.and("isadjustperiod", QCP.equals, Boolean.FALSE);
        filter.and(seqFilter);
        return filter;
    }

    /** The system control table's period (periodKey: currentperiod or startperiod) per cost account. */
    private static Map<Long, DynamicObject> getCtrlPeriods(Set<Long> costAccountIds, String periodKey) {
        Map<Long, DynamicObject> result = new HashMap<>(costAccountIds.size());
        // Empty input returns an empty map without any query.
        if (costAccountIds.isEmpty()) {
            return result;
        }
        // Each period field is aliased to its bare name, e.g. "entry.currentperiod.number as
        // number", so rows read alike for current and start periods.
        StringBuilder select = new StringBuilder("entry.costaccount as costaccount");
        for (String field : (PERIOD_FIELDS + ",periodtype").split(",")) {
            select.append(",entry.").append(periodKey).append('.').append(field).append(" as ").append(field);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_sysctrlentity", select.toString(),
                new QFilter("entry.costaccount", QCP.in, costAccountIds).toArray());
        for (DynamicObject row : rows) {
            // Id 0 means the entry has no such period, so that account is left out.
            if (row.getLong("id") != 0L) {
                // If an account appeared in several rows, the last row would win.
                result.put(row.getLong("costaccount"), row);
            }
        }
        return result;
    }

    /** The regular period of the cost account's period type that contains the date, or null. */
    public static DynamicObject getPeriodByDate(Date date, long costAccountId) {
        // The period type comes from the account's accounting policy.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype",
                new QFilter("id", QCP.equals, costAccountId).toArray());
        if (costAccount == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", QCP.equals, costAccount.getLong("calpolicy.periodtype"));
        filter.and("isadjustperiod", QCP.equals, Boolean.FALSE);
        // Both bounds are inclusive, so a date on a period's first or last day falls in that
        // period.
        filter.and("begindate", QCP.less_equals, date);
        filter.and("enddate", QCP.large_equals, date);
        return BusinessDataServiceHelper.loadSingle("bd_period", PERIOD_FIELDS, filter.toArray());
    }

    /** The regular period after the given one (same period type), or null. */
    public static DynamicObject getNextPeriod(long periodId) {
        return getAdjacentPeriod(periodId, true);
    }

    /** The regular period before the given one (same period type), or null. */
    public static DynamicObject getPreviousPeriod(long periodId) {
        return getAdjacentPeriod(periodId, false);
    }

    private static DynamicObject getAdjacentPeriod(long periodId, boolean next) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype,periodyear,periodnumber",
                new QFilter("id", QCP.equals, periodId).toArray());
        // An unknown period id gives null.
        if (period == null) {
            return null;
        }
        String cp = next ? QCP.large_than : QCP.less_than;
        int year = period.getInt("periodyear");
        // (same year and a later/earlier number) or a later/earlier year
        QFilter seqFilter = new QFilter("periodyear", QCP.equals, year);
        seqFilter.and("periodnumber", cp, period.getInt("periodnumber"));
        seqFilter.or("periodyear", cp, year);
        QFilter filter = new QFilter("periodtype", QCP.equals, period.getLong("periodtype"));
        filter.and("isadjustperiod", QCP.equals, Boolean.FALSE);
        filter.and(seqFilter);
        // Results are ordered nearest first, so the first row is the adjacent period. For example,
        // after year Y period 12 comes year Y+1 period 1.
        String order = next ? "periodyear,periodnumber" : "periodyear desc,periodnumber desc";
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", PERIOD_FIELDS, filter.toArray(), order);
        // Null is returned when no later or earlier regular period exists.
        return periods.isEmpty() ? null : periods.get(0);
    }
}
