/*
 * Tests the inventory quantities that ScmFetchHelper builds for one material, owner and storage
 * org. They are taken from the balance table, the opening bills and the year's receipts and
 * issues. The test also checks the switches read from the SCM parameter records. param builds a
 * March 2024 fetch in which only the end date and the first-day flag vary, and assertRow expects
 * exactly one result row.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.start.HostStart;
import kd.fi.cal.common.model.ScmFetchParam;

/** L3: inventory figures (opening balance, year receipts / issues) and the inventory switches. */
class ScmFetchHelperTest {

    @BeforeAll
    static void data() {
        // Balance row 1 is the closed January row. Row 2 is the open February row, whose end
        // period 999912 has no closing. The bills refer to inventory material 71, whose master is
        // material 70, so the rows report material 70. Receipt 6 is dated 20 March, after the
        // mid-month end date.
        new HostStart(System.out).runSql(String.join("\n",
                "insert into t_bd_material (fid, fnumber, fname) values (70, 'M70', 'Material 70');",
                "insert into t_bd_materialinvinfo (fid, fmasteridid) values (71, 70);",
                "insert into t_bd_invtype (fid, fnumber, fisforwardamount) values (90, 'T90', '1');",
                "insert into t_im_invscheme (fid, fnumber, fisinupdate, fisoutupdate, fisforwardamount) values (91, 'S91', '1', '1', '1');",
                // old balance table: January closed (endperiod 202401), February still open
                "insert into t_im_invbalance (fid, forgid, fmaterialid, finvtypeid, fownertype, fownerid, fperiod, fendperiod, fbalancetype,"
                        + " fendbaseqty, finbaseqty, foutbaseqty) values"
                        + " (1, 10, 70, 90, 'bos_org', 11, 202401, 202401, '2', 50, 60, 10),"
                        + " (2, 10, 70, 90, 'bos_org', 11, 202402, 999912, '2', 80, 40, 10);",
                "insert into t_im_initbill (fid, fbillno, fbillstatus, forgid, fbiztime) values (3, 'IB3', 'C', 10, '2024-01-05');",
                "insert into t_im_initbillentry (fentryid, fid, fseq, fmaterialid, finvtypeid, fownertype, fownerid, fyreceivebaseqty, fysendbaseqty)"
                        + " values (31, 3, 1, 71, 90, 'bos_org', 11, 5, 2);",
                "insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid, finvschemeid, fbiztime, fisinitbill)"
                        + " values (4, 'PI4', 'C', 10, 91, '2024-03-05', '0');",
                "insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownertype, fownerid, finvtypeid, fbaseqty, flogisticsbill)"
                        + " values (41, 4, 1, 71, 'bos_org', 11, 90, 30, '0');",
                "insert into t_im_saloutbill (fid, fbillno, fbillstatus, forgid, finvschemeid, fbiztime, fisinitbill)"
                        + " values (5, 'SO5', 'C', 10, 91, '2024-03-10', '0');",
                "insert into t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, foutownertype, foutownerid, foutinvtypeid, fbaseqty, flogisticsbill)"
                        + " values (51, 5, 1, 71, 'bos_org', 11, 90, 20, '0');",
                // a purchase receipt after the end date is not counted
                "insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid, finvschemeid, fbiztime, fisinitbill)"
                        + " values (6, 'PI6', 'C', 10, 91, '2024-03-20', '0');",
                "insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownertype, fownerid, finvtypeid, fbaseqty, flogisticsbill)"
                        + " values (61, 6, 1, 71, 'bos_org', 11, 90, 1000, '0');",
                "insert into t_sbs_scmcapplevelparam (fid, fnumber, fenable) values (7, 'INV0005', '1'), (8, 'INV0004', '0');"));
    }

    /**
     * Inventory period 202403 with the year starting at 202401 and firstMonth false; owner 11 and
     * storage org 10 match every seeded bill.
     */
    private static ScmFetchParam param(String endDate, boolean firstDay) {
        ScmFetchParam param = new ScmFetchParam();
        // Builds midnight of the given day in local time through Timestamp.
        param.setEnddate(new Date(Timestamp.valueOf(endDate + " 00:00:00").getTime()));
        param.setFirstDay(firstDay);
        param.setFirstMonth(false);
        param.setInvPeriod(202403);
        param.setInvYearFirstPeriod(202401);
        param.setOwners(Collections.singleton(11L));
        param.setStorageOrgIds(Collections.singleton(10L));
        return param;
    }

    /**
     * Checks material 70 and the three quantities, using compareTo so that the scale of the
     * figures does not matter, and then checks that no further row follows.
     */
    private static void assertRow(DataSet ds, int bgn, int in, int out) {
        assertTrue(ds.hasNext());
        Row row = ds.next();
        assertEquals(70L, row.getLong("ematerial"));
        assertEquals(0, BigDecimal.valueOf(bgn).compareTo(row.getBigDecimal("invbgnqty")));
        assertEquals(0, BigDecimal.valueOf(in).compareTo(row.getBigDecimal("inbaseqty")));
        assertEquals(0, BigDecimal.valueOf(out).compareTo(row.getBigDecimal("outbaseqty")));
        assertFalse(ds.hasNext());
    }

    /**
     * Each case builds a new helper because the parameters differ. On the first day the March
     * bills drop out (30 in, 20 out), as does receipt 6. That gives 90 - 30 + 20 = 80 opening, 135
     * - 30 = 105 in and 42 - 20 = 22 out.
     */
    @Test
    void fetchScmDataGivesOpeningBalanceAndYearReceiptsAndIssues() {
        // Feb balance 80 + March receipt 30 - March issue 20; year in 60+40 + opening bill 5 + 30; out 10+10 + 2 + 20
        assertRow(new ScmFetchHelper(param("2024-03-15", false)).fetchScmData(), 90, 135, 42);
        // on the first day of the month only the balances and the opening bills count
        assertRow(new ScmFetchHelper(param("2024-03-01", true)).fetchScmData(), 80, 105, 22);
    }

    @Test
    void switchesReadTheParameterRecords() {
        // Only INV0005 is seeded as enabled and INV0004 as disabled, so the first two checks rest
        // on which codes the two constants hold. A code with no record, such as INV9999, reads as
        // false.
        assertTrue(ScmParamsHelper.isEnable(ScmParamsHelper.BIZ_FIN_INT));
        assertFalse(ScmParamsHelper.isEnable(ScmParamsHelper.BIZDATE_EQUAL_BOOKDATE));
        assertFalse(ScmParamsHelper.isEnable("INV9999"));
        // The general helper reads the same parameter table by its name constant and a code, so it
        // must agree with ScmParamsHelper.
        assertTrue(SystemCallParamHelper.isEnable(ScmParamsHelper.SBS_SCMCAPPLEVELPARAM, "INV0005"));
    }
}
