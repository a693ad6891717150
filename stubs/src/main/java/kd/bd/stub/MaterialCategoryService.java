// Stands in for the base data application's (bd/bd) MaterialCategoryService: only the methods the project calls.
package kd.bd.stub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Material categories per org: bd_materialcategorydetail rows (org, material, category). */
public class MaterialCategoryService {

    /** Org -> category -> materials, for each org of the map and its categories (null: all categories). */
    public Map<Long, Map<Long, Set<Long>>> getMaterialByOrgAndMaterialCategory(Map<Long, Set<Long>> orgCategories) {
        Map<Long, Map<Long, Set<Long>>> result = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> org : orgCategories.entrySet()) {
            Map<Long, Set<Long>> byCategory = new HashMap<>(16);
            for (DynamicObject row : query(org.getKey(), "category", org.getValue())) {
                byCategory.computeIfAbsent(row.getLong("category"), k -> new HashSet<>(16)).add(row.getLong("material"));
            }
            result.put(org.getKey(), byCategory);
        }
        return result;
    }

    /** Org -> material -> category, for each org of the map and its materials (null: all materials). */
    public Map<Long, Map<Long, Long>> getMaterialCategoryByOrgAndMaterial(Map<Long, Set<Long>> orgMaterials) {
        Map<Long, Map<Long, Long>> result = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> org : orgMaterials.entrySet()) {
            Map<Long, Long> byMaterial = new HashMap<>(16);
            for (DynamicObject row : query(org.getKey(), "material", org.getValue())) {
                byMaterial.put(row.getLong("material"), row.getLong("category"));
            }
            result.put(org.getKey(), byMaterial);
        }
        return result;
    }

    private static Iterable<DynamicObject> query(Long orgId, String field, Set<Long> ids) {
        QFilter filter = new QFilter("org", "=", orgId);
        if (ids != null) {
            filter.and(new QFilter(field, "in", ids));
        }
        return QueryServiceHelper.query("bd_materialcategorydetail", "material,category", filter.toArray());
    }
}
