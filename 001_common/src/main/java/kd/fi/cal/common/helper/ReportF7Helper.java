package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;

/** Shared F7 (base data pick list) rules of the costing reports. */
public class ReportF7Helper {

    /**
     * Ids of the warehouses a report may offer: those in use in the chosen storage orgs, or, with
     * none chosen, in the storage orgs of the accounting org.
     */
    public static Set<Object> beforeF7Warehouse(DynamicObjectCollection storageOrgs, DynamicObject calOrg) {
        // A null accounting org leaves this list empty, so with no storage orgs either the result
        // is an empty set.
        DynamicObjectCollection calOrgs = new DynamicObjectCollection();
        if (calOrg != null) {
            calOrgs.add(calOrg);
        }
        return beforeF7Warehouse(storageOrgs, calOrgs);
    }

    /**
     * Same for several accounting orgs (rows of a multi-select field, or the orgs themselves).
     */
    public static Set<Object> beforeF7Warehouse(DynamicObjectCollection storageOrgs, DynamicObjectCollection calOrgs) {
        List<Long> storageOrgIds = new ArrayList<>(16);
        // Chosen storage orgs win. The accounting orgs are consulted only when none are chosen.
        if (storageOrgs != null && !storageOrgs.isEmpty()) {
            for (DynamicObject storageOrg : storageOrgs) {
                // A row may be a multi-select row or the org itself, and baseData unwraps the
                // first kind.
                storageOrgIds.add(baseData(storageOrg).getLong("id"));
            }
        } else if (calOrgs != null) {
            for (DynamicObject calOrg : calOrgs) {
                storageOrgIds.addAll(OrgHelper.getStorageOrgUnitByCalOrg(baseData(calOrg).getLong("id")));
            }
        }
        // With no storage org there is nothing to ask the inventory service, so it is not called.
        if (storageOrgIds.isEmpty()) {
            return new HashSet<>(0);
        }
        // A storage org list that yields the same warehouse twice still gives each id once.
        return new HashSet<>(Arrays.asList(SCMHelper.getAllInUseWarehouseIDs(storageOrgIds)));
    }

    /** The material F7 opens through its filter and also lists unaudited and disabled materials. */
    public static void beforeF7Select4Material(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.setF7ClickByFilter(true);
        showParameter.setShowApproved(false);
        showParameter.setShowUsed(false);
    }

    /** A multi-select row wraps its base data under fbasedataid. */
    private static DynamicObject baseData(DynamicObject row) {
        // The check is on the row's type, so a plain base data object passes through unchanged.
        return row.getDataEntityType().getProperties().containsKey("fbasedataid") ? row.getDynamicObject("fbasedataid")
                : row;
    }
}
