package kd.fi.cal.business.formula;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Expands groups of a classification standard into base data ids through a group detail entity
 * (e.g. bd_materialgroupdetail: standard, group, material). Subgroups count with their parent group.
 */
public class StandGroupBaseDataConverter {

    private final String groupDetailEntity;
    /** The group entity: the detail entity name without "detail" (bd_materialgroupdetail -> bd_materialgroup). */
    private final String groupEntity;
    private final String baseKey;
    private Set<Long> baseIds;

    public StandGroupBaseDataConverter(String groupDetailEntity, String baseKey) {
        this.groupDetailEntity = groupDetailEntity;
        // The name must end with "detail". A name shorter than six characters throws
        // StringIndexOutOfBoundsException.
        this.groupEntity = groupDetailEntity.substring(0, groupDetailEntity.length() - "detail".length());
        this.baseKey = baseKey;
    }

    /** Limits the result to these base data ids; null or empty means no limit. */
    public void setBaseIds(Set<Long> baseIds) {
        this.baseIds = baseIds;
    }

    /** Base data ids in the groups (numbers; blank ones ignored, none means all groups) of the standard (number). */
    public Set<Long> getBaseDataIdsByStandGroupNum(String standardNumber, List<String> groupNumbers) {
        Set<String> numbers = new HashSet<>(16);
        for (String number : groupNumbers) {
            // Null and blank numbers are dropped and the rest are trimmed, so " 01 " and "01"
            // count as one group.
            if (number != null && !number.trim().isEmpty()) {
                numbers.add(number.trim());
            }
        }
        // When no group number is left there is no group filter, and every detail of the standard
        // counts.
        return getBaseDataIds(new QFilter("standard.number", QCP.equals, standardNumber),
                numbers.isEmpty() ? null : new QFilter("number", QCP.in, numbers));
    }

    /** Base data ids in the groups (ids) of the standard (id). */
    public Set<Long> getBaseDataIdsByStandGroupId(Long standardId, List<Long> groupIds) {
        return getBaseDataIds(new QFilter("standard", QCP.equals, standardId), new QFilter("id", QCP.in, groupIds));
    }

    private Set<Long> getBaseDataIds(QFilter filter, QFilter groupFilter) {
        if (groupFilter != null) {
            DynamicProperty parent = EntityMetadataCache.getDataEntityType(groupEntity).getProperty("parent");
            String dlm = parent instanceof ParentBasedataProp ? ((ParentBasedataProp) parent).getLongNumberDLM() : "";
            // This seed is always false, so the OR chain starts empty. When no group is found, the
            // detail query matches nothing.
            QFilter inGroups = QFilter.of("1 != 1");
            for (DynamicObject group : QueryServiceHelper.query(groupEntity, "id,longnumber", groupFilter.toArray())) {
                // A group counts by its own id and its subgroups by long number prefix plus
                // delimiter: group 01 with delimiter "." matches 01.%.
                inGroups.or(new QFilter("group", QCP.equals, group.getLong("id")))
                        .or(new QFilter("group.longnumber", QCP.like, group.getString("longnumber") + dlm + "%"));
            }
            // This adds only to the filter built for this call.
            filter.and(inGroups);
        }
        if (baseIds != null && !baseIds.isEmpty()) {
            filter.and(baseKey, QCP.in, baseIds);
        }
        // A base id listed under several groups is returned once.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject detail : QueryServiceHelper.query(groupDetailEntity, baseKey, filter.toArray())) {
            ids.add(detail.getLong(baseKey));
        }
        return ids;
    }
}
