// Stands in for the base data application's (bd/bd) IMasterDataStandardService: only the methods the project calls.
package kd.bd.stub;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Group standards of master data: the standards of entity X are X + "groupstandard" (bd_materialgroupstandard), its
 * groups X + "group" (bd_materialgroup, field standard). A standard or group serves the orgs of its createorg, or
 * every org when it is shared (isshared).
 */
public class IMasterDataStandardService {

    /** Ids of the enabled group standards of the entity that the org may use; the default standard too when asked. */
    public Set<Long> getGroupStandard(String entity, Object orgId, Boolean includeDefault) {
        QFilter filter = new QFilter("enable", "=", "1").and(orgFilter(orgId));
        if (!Boolean.TRUE.equals(includeDefault)) {
            filter.and(new QFilter("isdefault", "=", false));
        }
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity + "groupstandard", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Filter on the entity's groups: groups of the standard that one of the orgs may use (or all orgs if not). */
    public QFilter getGroupByOrgs(String entity, List<Long> orgIds, Long standardId, Boolean allOrgs) {
        QFilter filter = new QFilter("standard", "=", standardId);
        return Boolean.TRUE.equals(allOrgs) ? filter : filter.and(orgFilter(orgIds));
    }

    private static QFilter orgFilter(Object orgs) {
        QFilter filter = orgs instanceof java.util.Collection ? new QFilter("createorg", "in", orgs) : new QFilter("createorg", "=", orgs);
        return filter.or(new QFilter("isshared", "=", true));
    }
}
