/*
 * Checks that tracing outsourced cost carries an issue-price revision through the account group
 * records to the receipt it went into, as one audited adjust bill. Revision bill 901 of account
 * 30, period 42, holds two issue lines for material 81: 120 on bill entry 5011 and 80 on 5012,
 * with different bill type ids. Cost record 211 of account 30 holds those bill entries as 2111 and
 * 2112. Group records 301 and 302 pair them with receipt entries 2211 and 2212 of account 31. Only
 * the 120 line is expected to yield an adjust entry, on 2211, of -120.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class OutsourcedCostTraceableServiceImplTest {

    @Test
    void issuePriceRevisionIsTracedToTheReceiptItWentInto() {
        new HostStart(System.out).runSql("insert into t_meta_formdesign (fid, fnumber) values (1, 'ynzy_cal_price_revbil_ext');\n"
                + "insert into t_bd_period (fid, fnumber, fbegindate, fenddate) values (42, '2024-03', '2024-03-01', '2024-03-31');\n"
                + "insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (752, 773126985240072192, 773175233367685120);\n"
                + "insert into t_cal_price_revbill (fid, fbillstatus, fcostaccountid, fperiodidid) values (901, 'C', 30, 42);\n"
                + "insert into t_cal_price_revbillentry (fentryid, fid, fseq, fmaterialid) values (9011, 901, 1, 81);\n"
                + "insert into t_cal_price_revbill_issue (fdetailid, fentryid, fseq, fynzy_issueamount, fynzy_bizbillentryid, fynzy_bizbillid, fynzy_bizbilltypeid)"
                + " values (90111, 9011, 1, 120.00, 5011, 5001, 988376671919052800);\n"
                + "insert into t_cal_price_revbill_issue (fdetailid, fentryid, fseq, fynzy_issueamount, fynzy_bizbillentryid, fynzy_bizbillid, fynzy_bizbilltypeid)"
                + " values (90112, 9011, 2, 80.00, 5012, 5001, 77);\n"
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fcostaccountid, fbizbillid) values (211, 'C', 30, 5001);\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbizbillentryid) values (2111, 211, 1, 81, 5011);\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbizbillentryid) values (2112, 211, 2, 81, 5012);\n"
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fcostaccountid, fperiodid, fbizdate) values (221, 'C', 31, 42, '2024-03-20');\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty) values (2211, 221, 1, 91, 'A', 10);\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty) values (2212, 221, 2, 91, 'A', 5);\n"
                + "insert into t_cal_account_grouprecord (fid) values (301);\n"
                + "insert into t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid) values (3011, 301, 1, '0', 2111, 30, 42);\n"
                + "insert into t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid) values (3012, 301, 2, '1', 2211, 31, 42);\n"
                + "insert into t_cal_account_grouprecord (fid) values (302);\n"
                + "insert into t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid) values (3021, 302, 1, '0', 2112, 30, 42);\n"
                + "insert into t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid) values (3022, 302, 2, '1', 2212, 31, 42);\n");
        // Traces account 30, period 42, for material 81 only.
        DispatchServiceHelper.invokeBizService("fi", "cal", "OutsourcedCostTraceableService", "doTraceCost", 30L, 42L,
                Collections.singleton(81L));
        // Only adjust bills of create type W are read, so any other adjust bills stay out of the
        // count.
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_costadjust_subentity",
                "billstatus,createtype,costaccount,entryentity.invbillentryid as entryid,entryentity.adjustamt as adjustamt,"
                        + "entryentity.subentryentity.sub_adjustamt as subamt",
                new QFilter[] {new QFilter("createtype", "=", "W")});
        // The 80 line on entry 5012, bill type 77, is expected to yield no row, so 2212 gets no
        // adjustment.
        assertEquals(1, rows.size(), rows.toString());
        DynamicObject row = rows.get(0);
        // The created bill is expected to be audited already, status C.
        assertEquals("C", row.getString("billstatus"));
        // It belongs to account 31, the receipt's account, not the revision's 30.
        assertEquals(31L, row.getLong("costaccount"));
        assertEquals(2211L, row.getLong("entryid"));
        // The issue amount of 120 comes in negated, both on the entry and on its sub-entry line.
        assertEquals(0, new BigDecimal("-120").compareTo(row.getBigDecimal("adjustamt")));
        assertEquals(0, new BigDecimal("-120").compareTo(row.getBigDecimal("subamt")));
        // No standard cost difference bill may be created along the way.
        assertFalse(QueryServiceHelper.exists("cal_stdcostdiffbill", null), "no standard-cost entry was reached");
    }
}
