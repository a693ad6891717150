/*
 * Runs both close modes of closePeriod through the dispatch service, each driven by a
 * CloseContext. Account close moves the initialised cost account of the given org and book type
 * from the closed period to the next one. It refuses a repeat because the account's current period
 * no longer matches the period being closed. Business close moves the close record of each
 * accounting-system owner to the requested close date.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.gl.autoclose.CloseContext;
import kd.bos.ext.fi.gl.autoclose.CloseResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class CloseServiceImplTest {

    @Test
    void accountCloseMovesTheCostAccountToItsNextPeriodOnce() {
        // Periods 42 and 43 share the same year and period type and have period numbers 3 and 4,
        // so period 43 follows period 42.
        new HostStart(System.out).runSql("insert into t_org_org (fid, fname) values (10, 'Costing org');\n"
                + "insert into t_cal_costaccounttype (fid, fname) values (60, 'Main books');\n"
                + "insert into t_cal_costaccount (fid, fname, fcalorgid, fbooktypeid, fenable) values (30, 'Main book', 10, 60, '1');\n"
                + "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fperiodtypeid, fisadjustperiod)"
                + " values (42, '2024-03', 2024, 3, 1, '0');\n"
                + "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fperiodtypeid, fisadjustperiod)"
                + " values (43, '2024-04', 2024, 4, 1, '0');\n"
                + "insert into t_cal_sysctrl (fid, forgid) values (50, 10);\n"
                + "insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid) values (501, 50, 1, 30, 42);\n"
                // account 32 of the same book type, not initialised yet: no current period
                + "insert into t_cal_costaccount (fid, fname, fcalorgid, fbooktypeid, fenable) values (32, 'New book', 10, 60, '1');\n"
                + "insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid) values (503, 50, 2, 32);\n");
        // Account close is selected by org, book type and the period to close; no date is set.
        CloseContext close = new CloseContext();
        close.setOrgID(10L);
        close.setCloseType(CloseContext.CloseType.ACCOUNT_CLOSE);
        close.setBookTypeID(60L);
        close.setClosePeriodID(42L);
        CloseResult result = (CloseResult) DispatchServiceHelper.invokeBizService("fi", "cal", "CloseServiceImpl", "closePeriod", close);
        assertTrue(result.getSuccess(), String.valueOf(result.getErrorMessages()));
        // Book 30 moved from period 42 to period 43.
        assertEquals("2024-04", QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod.number n",
                new QFilter("entry.costaccount", "=", 30L).toArray()).getString("n"));
        // Book 32, of the same book type, still has no current period after the close.
        assertEquals(0L, QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod.id p",
                new QFilter("entry.costaccount", "=", 32L).toArray()).getLong("p"));
        // This reuses the same context. Book 30 is now in period 43, not 42, so the second close
        // fails with the period-mismatch message.
        result = (CloseResult) DispatchServiceHelper.invokeBizService("fi", "cal", "CloseServiceImpl", "closePeriod", close);
        assertFalse(result.getSuccess());
        assertTrue(result.getErrorMessages().get(0).toString().contains("当前期间不一致"), String.valueOf(result.getErrorMessages()));
    }

    @Test
    void businessCloseClosesEveryDueOwnerEvenAfterOneAlreadyClosed() {
        // Org 15 runs accounting system 25, with owners 16 and 17, on book 35; close records 66
        // and 67 hold each owner's last close date.
        new HostStart(System.out).runSql("insert into t_org_org (fid, fname) values (15, 'Second org');\n"
                + "insert into t_org_org (fid, fname) values (16, 'Owner 16');\n"
                + "insert into t_org_org (fid, fname) values (17, 'Owner 17');\n"
                + "insert into t_cal_accountingsys (fid, fnumber) values (25, 'S25');\n"
                + "insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (251, 25, 1, 15, 16);\n"
                + "insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (252, 25, 2, 15, 17);\n"
                + "insert into t_cal_costaccount (fid, fname, fcalorgid, fcalsystemid, fenable) values (35, 'Second book', 15, 25, '1');\n"
                + "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod)"
                + " values (45, '2024-05', 2024, 5, '2024-05-01', '2024-05-31', 1, '0');\n"
                + "insert into t_cal_sysctrl (fid, forgid) values (55, 15);\n"
                + "insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid) values (551, 55, 1, 35, 45);\n"
                // owner 16 is already closed to the requested date, owner 17 is due
                + "insert into t_cal_closeaccount (fid, fcalorgid, fcostaccountid, fownerid, fclosedate, fisleaf) values (66, 15, 35, 16, '2024-05-31', '1');\n"
                + "insert into t_cal_closeaccount (fid, fcalorgid, fcostaccountid, fownerid, fclosedate, fisleaf) values (67, 15, 35, 17, '2024-04-30', '1');\n");
        // Business close needs only the org and a close date; the book type and period stay unset.
        CloseContext close = new CloseContext();
        close.setOrgID(15L);
        close.setCloseType(CloseContext.CloseType.BIZ_CLOSE);
        close.setBizCloseDate(java.sql.Date.valueOf("2024-05-31"));
        CloseResult result = (CloseResult) DispatchServiceHelper.invokeBizService("fi", "cal", "CloseServiceImpl", "closePeriod", close);
        // The close succeeds even though owner 16 is already at the date, so an owner that is
        // already closed does not stop the others.
        assertTrue(result.getSuccess(), String.valueOf(result.getErrorMessages()));
        // Owner 17's leaf record now holds the requested date. Comparing milliseconds keeps the
        // check independent of which Date subclass the query returns.
        assertEquals(java.sql.Date.valueOf("2024-05-31").getTime(), QueryServiceHelper.queryOne("cal_closeaccounttable", "closedate",
                new QFilter("owner", "=", 17L).and("isleaf", "=", true).toArray()).getDate("closedate").getTime());
    }
}
