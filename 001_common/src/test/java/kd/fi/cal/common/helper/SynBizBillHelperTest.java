/*
 * Tests the checks made before business bills are synchronised into initial cal bills. One test
 * covers the cost account check that decides whether a bill may pass, and one covers the choice of
 * standard cost type per cost record. The others cover the filter that keeps write-offs not yet
 * costed and the currency conversion of amounts. Orgs, periods, accounts and their start settings,
 * cost types and cost records are seeded once. The write-off test adds its own rows and builds its
 * input objects by hand.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;
import kd.fi.cal.common.model.SynBillErrInfo;

/** L1: checks before synchronising bills into initial cal bills, cost types of standard-cost bills, amounts. */
class SynBizBillHelperTest {

    @BeforeAll
    static void data() {
        // Account 30 starts in period 41 (February 2024) and has no current period, so it is still
        // open. Account 31 has current period 42, so its initialisation has ended. Account 32 has
        // no start period. Cost type row 60 applies to storage org 20 and row 61, whose storage
        // org is 0, covers the rest of org 10. Record 72 is booked in 2025.
        new HostStart(System.out).runSql(String.join("\n",
                "insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Org 10'), (11, 'O11', 'Owner 11'),"
                        + " (20, 'I20', 'Inv org 20'), (21, 'I21', 'Inv org 21');",
                "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values"
                        + " (41, '2024-02', 2024, 2, '2024-02-01', '2024-02-29'), (42, '2024-03', 2024, 3, '2024-03-01', '2024-03-31');",
                "insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (30, 'CA30', 'Account 30', 10),"
                        + " (31, 'CA31', 'Account 31', 10), (32, 'CA32', 'Account 32', 10);",
                // account 30 starts in February, not yet initialised; 31 has ended initialisation; 32 has no start period
                "insert into t_cal_sysctrl (fid, forgid) values (50, 10);",
                "insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values"
                        + " (501, 50, 1, 30, 41, 0), (502, 50, 2, 31, 41, 42), (503, 50, 3, 32, 0, 0);",
                "insert into t_im_initbill (fid, fbillno, fbillstatus, forgid, fbiztime) values (1, 'IB1', 'C', 20, '2024-01-15'),"
                        + " (2, 'IB2', 'C', 20, '2024-02-01');",
                // standard cost types: account 30 in inv org 20 -> 80, in the rest of org 10 -> 81 (2024 only)
                "insert into t_cad_costtype (fid, fnumber, fname) values (80, 'CT80', 'Type 80'), (81, 'CT81', 'Type 81');",
                "insert into t_cal_costtypeorg (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fcosttypeid, feffectdate, finvaliddate, fbizstatus)"
                        + " values (60, 30, 10, 20, 80, '2024-01-01', '2024-12-31', '1'), (61, 30, 10, 0, 81, '2024-01-01', '2024-12-31', '1');",
                "insert into t_cal_calcostrecord (fid, fcalorgid, fcostaccountid, fstorageorgunitid, fbookdate, fbizbillid) values"
                        + " (70, 10, 30, 20, '2024-03-05', 700), (71, 10, 30, 21, '2024-03-05', 701), (72, 10, 30, 20, '2025-02-01', 702),"
                        + " (73, 10, 30, 21, '2024-03-05', 703);",
                "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, faccounttype) values"
                        + " (701, 70, 1, 'D'), (711, 71, 1, 'D'), (721, 72, 1, 'D'), (731, 73, 1, 'A');"));
    }

    /**
     * Cost account rows with id, number and name, as verifyCostAccount takes them. No ids give an
     * empty collection, which is the no-account case.
     */
    private static DynamicObjectCollection accounts(Long... ids) {
        return QueryServiceHelper.query("cal_bd_costaccount", "id,number,name", new QFilter("id", "in", Arrays.asList(ids)).toArray());
    }

    @Test
    void verifyCostAccountAllowsOnlyBillsBeforeTheStartOfAnOpenAccount() {
        DynamicObject[] bills = BusinessDataServiceHelper.load("im_initbill", "id,biztime", new QFilter("id", "in", Arrays.asList(1L, 2L)).toArray());
        // The load order is not assumed, so the January and February bills are picked by id.
        DynamicObject jan = bills[0].getLong("id") == 1L ? bills[0] : bills[1];
        DynamicObject feb = jan == bills[0] ? bills[1] : bills[0];
        Map<Long, SynBillErrInfo> errors = new HashMap<>();
        // verifyCostAccount removes every bill that fails from this set, so it ends up holding
        // only the bills that passed.
        Set<Long> ids = new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L, 5L));
        // These caches are shared across the calls; endInit keeps the ended-initialisation state
        // per account.
        Map<Long, DynamicObject> startPeriods = new HashMap<>();
        Map<Long, Boolean> endInit = new HashMap<>();
        // Bill 1 is dated 15 January, before account 30's start date of 1 February, so it passes.
        assertTrue(SynBizBillHelper.verifyCostAccount(accounts(30L), 11L, 1L, new HashMap<>(), endInit, ids, errors, startPeriods, jan));
        // Bill 2 is dated 1 February, the start date itself, and fails because the date must be
        // strictly earlier.
        assertFalse(SynBizBillHelper.verifyCostAccount(accounts(30L), 11L, 2L, new HashMap<>(), endInit, ids, errors, startPeriods, feb));
        // Account 31 already has a current period, so its initialisation has ended.
        assertFalse(SynBizBillHelper.verifyCostAccount(accounts(31L), 11L, 3L, new HashMap<>(), endInit, ids, errors, startPeriods, jan));
        // Account 32 has no start period.
        assertFalse(SynBizBillHelper.verifyCostAccount(accounts(32L), 11L, 4L, new HashMap<>(), endInit, ids, errors, startPeriods, jan));
        // With no account at all, the error names owner 11 and carries code "3".
        assertFalse(SynBizBillHelper.verifyCostAccount(accounts(), 11L, 5L, new HashMap<>(), endInit, ids, errors, startPeriods, jan));
        // Bills 2 to 5 failed and were removed; ids is the set passed into each call.
        assertEquals(new HashSet<>(Arrays.asList(1L)), ids);
        assertEquals("单据业务日期必须小于成本账簿【CA30（Account 30）】启用期间的开始日期【2024-02-01】，同步生成初始核算单失败。", errors.get(2L).getMsg());
        assertEquals("成本账簿【CA31（Account 31）】已结束初始化，同步生成初始核算单失败。", errors.get(3L).getMsg());
        assertEquals("成本账簿【CA32（Account 32）】未设置启用期间，请先在核算期间设置中进行设置。", errors.get(4L).getMsg());
        assertEquals("货主【Owner 11】没有找到可用的成本账簿", errors.get(5L).getMsg());
        assertEquals("3", errors.get(5L).getCode());
        // Only the ended account gets a TRUE entry in endInit.
        assertEquals(Boolean.TRUE, endInit.get(31L));
    }

    @Test
    void costTypeByOrgTakesTheStorageOrgFirstThenTheCostingOrg() {
        // The records are loaded with exactly the fields the helper looks up through the names
        // array below.
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord", "bookdate,costaccount,calorg,storageorgunit,bizbillid,entry.accounttype",
                new QFilter("id", "in", Arrays.asList(70L, 71L, 72L, 73L)).toArray());
        Map<Long, SynBillErrInfo> errors = new HashMap<>();
        Set<Long> costTypes = CostTypeHelper.getCostTypeByOrg(records,
                new String[] {"bookdate", "costaccount", "calorg", "storageorgunit", "accounttype"}, errors);
        // Record 70 (storage org 20) matches row 60 and gets type 80. Record 71 (storage org 21)
        // has no row of its own, so it falls back to row 61 and gets type 81.
        assertEquals(new HashSet<>(Arrays.asList(80L, 81L)), costTypes);
        // booked in 2025: no cost type is valid
        assertEquals(new HashSet<>(Arrays.asList(702L)), errors.keySet());
        // The error message names the cost account by number and name.
        assertTrue(errors.get(702L).getMsg().contains("CA30（Account 30）"));
    }

    @Test
    void checkBillsSyncKeepsWriteOffsOfEveryBillTypeNotYetCosted() {
        // Rules for both bill types are enabled. Purchase receipt 901 already has a cost record,
        // tied to write-off 3.
        new HostStart(System.out).runSql(String.join("\n",
                "insert into t_meta_entitydesign (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', 'Receipt'), ('im_saloutbill', 'im_saloutbill', 'Issue');",
                "insert into t_cal_calbillrule (fid, fnumber, fsourcebillid, fenable) values (91, 'R1', 'im_purinbill', '1'), (92, 'R2', 'im_saloutbill', '1');",
                "insert into t_im_purinbill (fid, fbillno) values (901, 'PI1');",
                "insert into t_im_purinbillentry (fentryid, fid) values (9011, 901);",
                "insert into t_im_saloutbill (fid, fbillno) values (902, 'SO1');",
                "insert into t_im_saloutbillentry (fentryid, fid) values (9021, 902);",
                // write-off 3 already has its cost record
                "insert into t_cal_calcostrecord (fid, fbizbillid) values (93, 901);",
                "insert into t_cal_calcostrecordentry (fentryid, fid, fwriteoffid) values (931, 93, 3);"));
        // write-off records as their application passes them: id, bill, bill entry, bill type
        String[] names = {"id", "billid", "billentryid", "billtype"};
        // A minimal entity type built by hand, holding only the four fields that checkBillsSync
        // reads. Every field is a Long except billtype, which is a String.
        DynamicObjectType type = new DynamicObjectType("writeoff");
        for (String name : names) {
            DynamicProperty property = new DynamicProperty();
            property.name = name;
            property.type = "billtype".equals(name) ? String.class : Long.class;
            type.getProperties().add(property);
        }
        // Write-offs 1 and 3 point to the same bill and entry, so only the write-off id tells them
        // apart.
        Object[][] values = {{1L, 901L, 9011L, "im_purinbill"}, {2L, 902L, 9021L, "im_saloutbill"}, {3L, 901L, 9011L, "im_purinbill"}};
        DynamicObject[] writeOffs = new DynamicObject[values.length];
        for (int i = 0; i < values.length; i++) {
            writeOffs[i] = new DynamicObject(type);
            for (int f = 0; f < names.length; f++) {
                writeOffs[i].set(names[f], values[i][f]);
            }
        }
        Set<Long> kept = new HashSet<>();
        for (DynamicObject writeOff : SynBizBillHelper.checkBillsSync(writeOffs)) {
            kept.add(writeOff.getLong("id"));
        }
        // Write-off 3 is dropped because its cost record exists. Write-off 1 on the same bill and
        // write-off 2 of the other bill type are kept.
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), kept);
    }

    @Test
    void amountsConvertByTheRateOrThroughDollars() {
        Map<String, Object> rate = new HashMap<>();
        // With quoteType false the amount is multiplied by the rate: 100 × 7 = 700.00 at scale 2.
        rate.put("quoteType", Boolean.FALSE);
        rate.put("exchangeRate", new BigDecimal("7"));
        assertEquals(new BigDecimal("700.00"), InitCalBillHelper.getResultAmount(new BigDecimal("100"), 2, rate));
        rate.put("quoteType", Boolean.TRUE);
        // With quoteType true the amount is divided: 100 / 7 = 14.2857..., rounded to 14.29.
        assertEquals(new BigDecimal("14.29"), InitCalBillHelper.getResultAmount(new BigDecimal("100"), 2, rate));
        rate.remove("exchangeRate");
        rate.put("exchangeRateTargetUSD", new BigDecimal("2"));
        rate.put("exchangeRatesourceUSD", new BigDecimal("4"));
        // With no direct rate but both dollar rates present, and quoteType still true, the
        // expected 12.50 equals 100 / (2 × 4).
        assertEquals(new BigDecimal("12.50"), InitCalBillHelper.getResultAmount(new BigDecimal("100"), 2, rate));
    }
}
