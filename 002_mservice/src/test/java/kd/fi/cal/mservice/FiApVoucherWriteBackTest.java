/*
 * Checks the payable voucher write-back as a round trip on seeded data: a voucher on payable 3001
 * is followed to cost record 141 and cost adjust bill 321, then taken off again. Payable 3001
 * reaches verify record 2001 through entry 20011. That record's bill id 4001 is the cost record's
 * business bill, and its id 2001 is the cost record entry's write-off id. The call with action "1"
 * must set the voucher flags, number and id and add a cal_voucher row. The call with "2" must
 * clear them and delete that row, so the two calls run in this order on shared state.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class FiApVoucherWriteBackTest {

    @Test
    void voucherOfAPayableIsWrittenToItsCostRecordAndAdjustBillAndRemovedAgain() {
        // Every voucher flag starts at '0', so the asserts show only what the service changed;
        // period 42 is the voucher's period, and its year 2024 must reach the cal_voucher row.
        new HostStart(System.out).runSql("insert into t_bd_period (fid, fperiodyear, fperiodnumber) values (42, 2024, 3);\n"
                + "insert into t_ap_finapbill (fid, fiswrittenoff) values (3001, '0');\n"
                + "insert into t_ap_verifyrecord (fid, fbillid) values (2001, 4001);\n"
                + "insert into t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billid) values (20011, 2001, 1, 3001);\n"
                + "insert into t_cal_calcostrecord (fid, fbizbillid, fcalorgid, fcostaccountid, fdischargetype, fischargeoff, fisvoucher,"
                + " fisfivoucher) values (141, 4001, 10, 30, 'A', '0', '0', '0');\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fwriteoffid) values (1411, 141, 1, 2001);\n"
                + "insert into t_cal_costadjustbill (fid, fisvoucher) values (321, '0');\n"
                + "insert into t_cal_costadjustbillentry (fentryid, fid, fseq, finvbillid) values (3211, 321, 1, 141);\n"
                + "insert into t_gl_voucher (fid, fbillno, forgid, fperiodid) values (9001, 'V-0001', 10, 42);\n");
        DispatchServiceHelper.invokeBizService("fi", "cal", "FiApVoucherWriteBack", "fiApWriteBack", "1",
                Collections.singleton(3001L), 9001L, "V-0001");
        DynamicObject record = QueryServiceHelper.queryOne("cal_costrecord", "isvoucher,isfivoucher,fivouchernum,fivoucherid", null);
        assertTrue(record.getBoolean("isvoucher") && record.getBoolean("isfivoucher"));
        assertEquals("V-0001", record.getString("fivouchernum"));
        assertEquals(9001L, record.getLong("fivoucherid"));
        assertEquals("V-0001", QueryServiceHelper.queryOne("cal_costadjustbill", "vouchernum", null).getString("vouchernum"));
        DynamicObject calVoucher = QueryServiceHelper.queryOne("cal_voucher", "costrecordid,year,period", null);
        assertEquals(141L, calVoucher.getLong("costrecordid"));
        assertEquals(2024, calVoucher.getInt("year"));

        DispatchServiceHelper.invokeBizService("fi", "cal", "FiApVoucherWriteBack", "fiApWriteBack", "2",
                Collections.singleton(3001L), 9001L, "V-0001");
        // After removal the voucher id reads back as 0.
        record = QueryServiceHelper.queryOne("cal_costrecord", "isvoucher,isfivoucher,fivoucherid", null);
        assertFalse(record.getBoolean("isvoucher") || record.getBoolean("isfivoucher"));
        assertEquals(0L, record.getLong("fivoucherid"));
        assertFalse(QueryServiceHelper.queryOne("cal_costadjustbill", "isvoucher", null).getBoolean("isvoucher"));
        assertFalse(QueryServiceHelper.exists("cal_voucher", null));
    }
}
