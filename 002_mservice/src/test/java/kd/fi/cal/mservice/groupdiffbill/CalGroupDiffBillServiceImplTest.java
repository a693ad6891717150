/*
 * Checks that standard cost difference bills matching an enabled group setting are merged into one
 * audited group bill, and that their entries are linked back to it. Setting 5 covers purchase
 * receipts of biz type A grouped by storage org. Bills 171 and 172 share org 10, account 30,
 * period 42, currency 70, bill type 91 and storage org 12. Their amounts are 10.00 and 2.50, and
 * neither has a group bill yet (id 0).
 */
package kd.fi.cal.mservice.groupdiffbill;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class CalGroupDiffBillServiceImplTest {

    @Test
    void differenceBillsMatchingASettingAreMergedIntoOneAuditedBill() {
        new HostStart(System.out).runSql("insert into t_cal_diffgroupsetting (fid, fenable, fbizentityobject, fbiztype, fgroupdims)"
                + " values (5, '1', 'im_purinbill', 'A', 'storageorgunit');\n"
                + "insert into t_bos_billtype (fid, fbillformid) values (91, 'im_purinbill');\n"
                + "insert into t_cal_stdcostdiff (fid, fcalorgid, fcostaccountid, fperiodid, fcurrencyid, fbilltypeid, fbiztype, fcreatetype)"
                + " values (171, 10, 30, 42, 70, 91, 'A', 'W');\n"
                + "insert into t_cal_stdcostdiff (fid, fcalorgid, fcostaccountid, fperiodid, fcurrencyid, fbilltypeid, fbiztype, fcreatetype)"
                + " values (172, 10, 30, 42, 70, 91, 'A', 'W');\n"
                + "insert into t_cal_stdcostdiffentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fadjustamt, fgroupdiffbillid)"
                + " values (1711, 171, 1, 12, 81, 10.00, 0);\n"
                + "insert into t_cal_stdcostdiffentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fadjustamt, fgroupdiffbillid)"
                + " values (1721, 172, 1, 12, 81, 2.50, 0);\n");
        // Bill ids go in as a set under the map key diffbillid.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupDiffBillService", "createDiffGroupBill",
                Collections.singletonMap("diffbillid", new HashSet<>(Arrays.asList(171L, 172L))));
        DynamicObjectCollection merged = QueryServiceHelper.query("cal_costdiffgroupbill", "id,billno,billstatus,adjustamt", null);
        // Both bills agree on every seeded dimension, storage org 12 included, so one merged bill
        // is expected.
        assertEquals(1, merged.size());
        DynamicObject bill = merged.get(0);
        assertEquals("C", bill.getString("billstatus"));
        // The merged amount is the sum 10.00 + 2.50 = 12.5.
        assertEquals(0, new BigDecimal("12.5").compareTo(bill.getBigDecimal("adjustamt")));
        // Every difference bill entry must now carry the merged bill's id and number.
        for (DynamicObject entry : QueryServiceHelper.query("cal_stdcostdiffbill", "entryentity.groupdiffbillid gid,"
                + "entryentity.groupdiffbillnum gnum", null)) {
            assertEquals(bill.getLong("id"), entry.getLong("gid"));
            assertEquals(bill.getString("billno"), entry.getString("gnum"));
        }
    }
}
