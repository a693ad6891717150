// Stands in for the cost management application's (macc/cad) SubElementAndMatService: only the methods the project calls.
package kd.macc.cad.stub;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost sub-elements of materials: cad_subelementandmat rows (org, material, subelement, effectdate, expdate) give a
 * material's sub-element in an org for a time; the sub-element's element comes from cad_elementdetail
 * (element, subelement).
 */
public class SubElementAndMatService {

    /**
     * Material id -> {element id, sub-element id} valid at the date in the org, for the given materials; the
     * org's own rows win over shared ones (org empty) when both exist.
     */
    public Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialIds, Date date, Boolean withShared) {
        QFilter filter = new QFilter("material", "in", materialIds)
                .and(new QFilter("effectdate", "<=", date)).and(new QFilter("expdate", ">", date));
        QFilter orgFilter = new QFilter("org", "=", orgId);
        filter.and(Boolean.TRUE.equals(withShared) ? orgFilter.or(new QFilter("org", "=", 0L)) : orgFilter);
        Map<Long, Long> subElementByMaterial = new HashMap<>(16);
        Map<Long, Long> orgByMaterial = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_subelementandmat", "material,subelement,org", filter.toArray(), "effectdate")) {
            Long material = row.getLong("material");
            long rowOrg = row.getLong("org");
            if (rowOrg != 0L || !Long.valueOf(orgId).equals(orgByMaterial.get(material))) {
                subElementByMaterial.put(material, row.getLong("subelement"));
                orgByMaterial.put(material, rowOrg);
            }
        }
        Map<Long, Long> elementBySub = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "element,subelement",
                new QFilter("subelement", "in", subElementByMaterial.values()).toArray())) {
            elementBySub.put(row.getLong("subelement"), row.getLong("element"));
        }
        Map<Long, Long[]> result = new HashMap<>(16);
        for (Map.Entry<Long, Long> entry : subElementByMaterial.entrySet()) {
            Long element = elementBySub.get(entry.getValue());
            if (element != null) {
                result.put(entry.getKey(), new Long[]{element, entry.getValue()});
            }
        }
        return result;
    }
}
