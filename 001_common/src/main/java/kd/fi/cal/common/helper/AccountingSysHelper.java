package kd.fi.cal.common.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算体系 (cal_accountingsys). A cost account names its accounting system (calsystem) and its
 * accounting org (calorg); the system's entry is its booking range (记账范围): which owners
 * (entry.owner) each accounting org (entry.calorg) keeps the books for.
 */
public class AccountingSysHelper {

    private static final String ENTITY = "cal_accountingsys";

    /**
     * Booking range rows of the given accounting orgs: id (accounting system), calorgid, ownerid.
     *
     * @param filter extra condition on the accounting system, or null
     */
    public static DynamicObjectCollection getAccountingSysColls(List<Long> calOrgIds, QFilter filter) {
        // Each returned row is one booking range entry of one of the given orgs, so an accounting
        // system appears once per matching row.
        return query(new QFilter("entry.calorg", QCP.in, calOrgIds), filter);
    }

    /**
     * Booking range rows that hold the owner: id (accounting system), calorgid, ownerid.
     *
     * @param filter extra condition on the accounting system, or null
     */
    public static DynamicObjectCollection getAccountingSysCollsByOwner(long ownerId, QFilter filter) {
        return query(new QFilter("entry.owner", QCP.equals, ownerId), filter);
    }

    /** Owners booked by the cost account: its accounting org's rows in its accounting system. */
    public static Long[] getOwners(long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calsystem,calorg",
                new QFilter("id", QCP.equals, costAccountId).toArray());
        // An unknown cost account yields an empty array, so no query runs with a missing system or
        // org.
        if (costAccount == null) {
            return new Long[0];
        }
        QFilter filter = new QFilter("id", QCP.equals, costAccount.getLong("calsystem"));
        // The entry condition keeps only the cost account's own org's rows, not every row of its
        // accounting system.
        filter.and("entry.calorg", QCP.equals, costAccount.getLong("calorg"));
        return distinct(query(filter, null), "ownerid");
    }

    /** Accounting orgs whose booking range holds the owner. */
    public static Long[] getCalOrgIds(Long ownerId) {
        return distinct(getAccountingSysCollsByOwner(ownerId, null), "calorgid");
    }

    /** Cost accounts (same accounting system and accounting org) whose booking range holds the owner. */
    public static Long[] getCostAccounts(Long ownerId) {
        DynamicObjectCollection coll = getAccountingSysCollsByOwner(ownerId, null);
        // With no rows the filter below would stay the false seed and match nothing, so this
        // return also saves the query.
        if (coll.isEmpty()) {
            return new Long[0];
        }
        // False seed: each OR adds one (accounting system, org) pair, so only accounts matching
        // one of the pairs are found.
        QFilter filter = QFilter.of("1 <> 1");
        for (DynamicObject info : coll) {
            QFilter sysOrgFilter = new QFilter("calsystem", QCP.equals, info.getLong("id"));
            sysOrgFilter.and("calorg", QCP.equals, info.getLong("calorgid"));
            filter.or(sysOrgFilter);
        }
        return distinct(QueryServiceHelper.query("cal_bd_costaccount", "id", filter.toArray()), "id");
    }

    private static DynamicObjectCollection query(QFilter filter, QFilter extFilter) {
        // A null extFilter adds no condition.
        QFilter[] filters = extFilter == null ? new QFilter[] { filter } : new QFilter[] { filter, extFilter };
        return QueryServiceHelper.query(ENTITY, "id,entry.calorg as calorgid,entry.owner as ownerid", filters);
    }

    private static Long[] distinct(DynamicObjectCollection coll, String field) {
        // Keeps first-seen order and drops repeats, e.g. owner rows 5, 7, 5 give [5, 7].
        Set<Long> ids = new LinkedHashSet<>(coll.size());
        for (DynamicObject info : coll) {
            ids.add(info.getLong(field));
        }
        return ids.toArray(new Long[0]);
    }
}
