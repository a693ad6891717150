package kd.fi.cal.report.newreport.base;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.common.helper.MaterialCategoryHelper;

/**
 * Base of the new-style report params: the material category filter and its helper, and the
 * extra dimensions of the new balance.
 */
public class CalBaseRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectCollection matcategory;
    /**
     * Starts empty, so the getter returns null only after setOtherBalDims(null).
     */
    private Set<String> otherBalDims = new HashSet<>(16);
    /** Built only when categories are filtered or shown; releases its caches in closeMaterialCategory. */
    private MaterialCategoryHelper materialCategoryHelper;
    /** True when owner is not a shown column, so category rows are keyed by calorg only. */
    private boolean categoryByCalOrg = true;

    public DynamicObjectCollection getMatcategory() {
        return matcategory;
    }

    public void setMatcategory(DynamicObjectCollection matcategory) {
        this.matcategory = matcategory;
    }

    public Set<String> getOtherBalDims() {
        return otherBalDims;
    }

    public void setOtherBalDims(Set<String> otherBalDims) {
        this.otherBalDims = otherBalDims;
    }

    /**
     * Prepares the category helper when categories are filtered or materialcategory is among the
     * shown columns (colsStr). Owners are passed on only for the bos_org owner type.
     */
    public void initMaterialCategoryHelper(DynamicObjectCollection cats, String colsStr,
            DynamicObjectCollection costAccounts, String ownerType, DynamicObjectCollection owners) {
        Set<String> cols = new HashSet<>(16);
        // Shown columns arrive comma-separated and are trimmed. A null string means none is shown.
        if (colsStr != null) {
            for (String col : colsStr.split(",")) {
                cols.add(col.trim());
            }
        }
        boolean hasCats = cats != null && !cats.isEmpty();
        // When nothing is filtered or shown, the helper stays null, so both data getters return
        // null.
        if (!hasCats && !cols.contains("materialcategory")) {
            return;
        }
        // Decides how getMaterialCategoryDataSet keys its rows, which must agree with the owner
        // join in AddMaterialCategoryDataxTransform.
        categoryByCalOrg = !cols.contains("owner");
        // The category filter goes in only when categories were chosen, and owners only for the
        // bos_org owner type.
        materialCategoryHelper = new MaterialCategoryHelper(unwrap(costAccounts),
                "bos_org".equals(ownerType) ? owners : null, hasCats ? unwrap(cats) : null);
    }

    /** Multi-select rows hold the base data under fbasedataid; plain base data is kept as it is. */
    private static DynamicObjectCollection unwrap(DynamicObjectCollection rows) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        // A null input yields an empty collection, never null.
        if (rows == null) {
            return result;
        }
        for (DynamicObject row : rows) {
            // Decided per row by whether its type has an fbasedataid property.
            boolean multi = row.getDataEntityType().getProperties().containsKey("fbasedataid");
            result.add(multi ? row.getDynamicObject("fbasedataid") : row);
        }
        return result;
    }

    /** Ids of the materials in the filtered categories; null when no helper was prepared. */
    public Set<Long> getMaterialByMaterialCategory() {
        return materialCategoryHelper == null ? null : materialCategoryHelper.getMaterialIds();
    }

    /** Rows calorg, owner, material, materialcategory; null when no helper was prepared. */
    public DataSet getMaterialCategoryDataSet() {
        return materialCategoryHelper == null ? null : materialCategoryHelper.getMaterialCategoryDataSet(categoryByCalOrg);
    }

    public void closeMaterialCategory() {
        // Without a prepared helper there is nothing to release.
        if (materialCategoryHelper != null) {
            materialCategoryHelper.close();
        }
    }
}
