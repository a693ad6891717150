/*
 * Checks that undoing a payable write-off is allowed while the written-off cost record lies in the
 * account's current period, and refused for a past one. Verify records 2001 and 2002 lead through
 * their entries to bills 4001 and 4002. Those are the business bills of cost records 111 and 112,
 * whose entries name the verify records as write-off ids. Account 30 is at period 42. Record 111's
 * write-off date falls in period 42 and record 112's in period 40.
 */
package kd.fi.cal.mservice.writeoff;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

class CalUnWriteOffCheckServiceImplTest {

    @Test
    void writeOffIsReversibleUnlessItsSplitRecordIsInAPastPeriod() {
        DBRoute cal = DBRoute.of("cal");
        DB.executeBatch(cal, "insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate) values (?, 2024, ?, ?)",
                Arrays.asList(new Object[] {40L, 1, java.sql.Date.valueOf("2024-01-01")}, new Object[] {42L, 3, java.sql.Date.valueOf("2024-03-01")}));
        DB.execute(cal, "insert into t_cal_costaccount (fid, fname) values (30, 'Main book')");
        DB.execute(cal, "insert into t_cal_sysctrl (fid) values (50)");
        DB.execute(cal, "insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid) values (501, 50, 1, 30, 42)");
        DB.executeBatch(cal, "insert into t_ap_verifyrecord (fid, fbillid) values (?, ?)",
                Arrays.asList(new Object[] {2001L, 3001L}, new Object[] {2002L, 3002L}));
        DB.executeBatch(cal, "insert into t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billid) values (?, ?, 1, ?)",
                Arrays.asList(new Object[] {20011L, 2001L, 4001L}, new Object[] {20021L, 2002L, 4002L}));
        DB.executeBatch(cal, "insert into t_cal_calcostrecord (fid, fbillno, fbizbillid, fcostaccountid, fwriteoffstatus, fwriteoffdate)"
                + " values (?, ?, ?, 30, 'A', ?)", Arrays.asList(new Object[] {111L, "CR111", 4001L, java.sql.Date.valueOf("2024-03-05")},
                        new Object[] {112L, "CR112", 4002L, java.sql.Date.valueOf("2024-01-20")}));
        DB.executeBatch(cal, "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fwriteoffid) values (?, ?, 1, ?)",
                Arrays.asList(new Object[] {1111L, 111L, 2001L}, new Object[] {1121L, 112L, 2002L}));
        // The current-period write-off passes with Boolean.TRUE.
        assertEquals(Boolean.TRUE, DispatchServiceHelper.invokeBizService("fi", "cal", "CalUnWriteOffCheckService", "doCheck",
                records(2001L), "purunwriteoff"));
        // The past one throws, with a message naming 往期 (past period) and the record number CR112.
        KDBizException e = assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("fi", "cal",
                "CalUnWriteOffCheckService", "doCheck", records(2002L), "purunwriteoff"));
        assertTrue(e.getMessage().contains("往期") && e.getMessage().contains("CR112"), e.getMessage());
    }

    /**
     * Loads the verify records by id with the ap_verifyrecord entity type, giving the
     * DynamicObject array that doCheck takes.
     */
    private static DynamicObject[] records(Long... ids) {
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("ap_verifyrecord"));
    }
}
