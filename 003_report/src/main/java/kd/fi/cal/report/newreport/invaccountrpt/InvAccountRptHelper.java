/*
 * Reads the filter form's data entity into an InvAccountRptParam. It copies the multi-select
 * filters, the cost account with its owners, the option flags, and the end date with the period it
 * falls in. It also builds the grouping columns: stock org and material first, then each dimension
 * whose show flag is set, in SHOW_DIMS order. The grouping is stored both as an ordered set and as
 * a comma-joined string.
 */
package kd.fi.cal.report.newreport.invaccountrpt;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Builds the stock general ledger parameter from the filter form.
 */
public class InvAccountRptHelper {

    /** Optional dimensions: the form's show flag and the report column it adds to the grouping. */
    private static final String[][] SHOW_DIMS = {{"showowner", "owner"}, {"showwarehs", "warehouse"},
            {"showlocation", "location"}, {"showinvtype", "invtype"}, {"showinvstatus", "invstatus"},
            {"showauxpty", "assist"}, {"showproject", "project"}, {"showlot", "lot"}};

    public static InvAccountRptParam buildRptParam(IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity(true);
        InvAccountRptParam param = new InvAccountRptParam();
        // Each of these filters is null when nothing is chosen.
        param.setStorageOrgUnit(getIds(dataEntity.getDynamicObjectCollection("mulstorageorg")));
        param.setWarehouse(getIds(dataEntity.getDynamicObjectCollection("mulwarehouse")));
        param.setMaterialIds(getIds(dataEntity.getDynamicObjectCollection("mulmaterial")));
        // The cost account must be filled, because its id is read without a null check.
        long costAccountId = dataEntity.getDynamicObject("costaccount").getLong("id");
        param.setCostAccount(costAccountId);
        param.setOwners(AccountingSysHelper.getOwners(costAccountId));
        param.setIsinit(dataEntity.getBoolean("isinit"));
        param.setIsonlydiff(dataEntity.getBoolean("isonlydiff"));
        param.setShowdetail(dataEntity.getBoolean("showdetail"));
        Date enddate = dataEntity.getDate("enddate");
        param.setEnddate(enddate);
        // The form has already checked that the end date lies in a period of the book.
        DynamicObject period = enddate == null ? null : ReportUtil.getYearPeriodByDate(costAccountId, enddate);
        // With an empty end date, or one that maps to no period, the period, periodInt and period
        // begin date are left unset.
        if (period != null) {
            param.setPeriod(period);
            // The year times 100 plus the period number, so periods compare as integers, year
            // first and then number.
            param.setPeriodInt(period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
            param.setPeriodBegindate(period.getDate("begindate"));
        }
        // Stock org and material always group the rows; the shown dimensions are added to them.
        Set<String> groupFieldSet = new LinkedHashSet<>(16);
        groupFieldSet.add("storageorgunit");
        groupFieldSet.add("material");
        param.setShowowner(dataEntity.getBoolean("showowner"));
        param.setShowwarehs(dataEntity.getBoolean("showwarehs"));
        param.setShowlocation(dataEntity.getBoolean("showlocation"));
        param.setShowinvtype(dataEntity.getBoolean("showinvtype"));
        param.setShowinvstatus(dataEntity.getBoolean("showinvstatus"));
        param.setShowauxpty(dataEntity.getBoolean("showauxpty"));
        param.setShowproject(dataEntity.getBoolean("showproject"));
        param.setShowlot(dataEntity.getBoolean("showlot"));
        // Insertion order is kept. For example, with only owner and lot shown, groupFields is
        // "storageorgunit,material,owner,lot".
        for (String[] dim : SHOW_DIMS) {
            if (dataEntity.getBoolean(dim[0])) {
                groupFieldSet.add(dim[1]);
            }
        }
        param.setGroupFieldSet(groupFieldSet);
        param.setGroupFields(String.join(",", groupFieldSet));
        return param;
    }

    /** Ids of a multi-select field; null when nothing is chosen. */
    private static Set<Long> getIds(DynamicObjectCollection rows) {
        // An absent field and an empty selection both give null.
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : rows) {
            // Each selected entry's fbasedataid_id is collected; duplicates collapse in the set.
            ids.add(row.getLong("fbasedataid_id"));
        }
        return ids;
    }
}
