/*
 * Seeds a costing setup in which material 81 holds 3 pieces with a standard cost of 30.00 and
 * material 82 holds 5. CalCostUpdateHelper is built with cost type 36 and one price change for
 * material 81, and updateCost is run. The test checks that one audited apply bill carries the old
 * cost, the new cost and their difference. It also checks that a standard cost difference bill
 * with create type C1 books that same difference.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class CalCostUpdateHelperTest {

    @Test
    void newStandardPriceGivesAnAuditedApplyBillWithTheBalanceDifference() {
        // Currency 70 has amount precision 2. Account 30 uses policy 35, which is in currency 70.
        // The costtypeorg row links account 30 and org 10 to cost type 36, is valid from 2000 to
        // 2100 and has status '1'.
        new HostStart(System.out).runSql("insert into t_cal_setting (fid, fisnewbalance) values (1, '0');\n"
                + "insert into t_bd_currency (fid, famtprecision) values (70, 2);\n"
                + "insert into t_cal_calpolicy (fid, fcurrencyid) values (35, 70);\n"
                + "insert into t_cal_costaccount (fid, fcalorgid, fcalpolicyid) values (30, 10, 35);\n"
                + "insert into t_org_org (fid, fname) values (10, 'Costing org');\n"
                + "insert into t_cal_costtypeorg (fid, fcostaccountid, fcalorgid, fcosttypeid, feffectdate, finvaliddate, fbizstatus)"
                + " values (37, 30, 10, 36, '2000-01-01', '2100-01-01', '1');\n"
                + "insert into t_bd_invtype (fid, fisforwardamount) values (90, '1');\n"
                // material 81: 3 pieces at standard 10.00 on element 751 / sub-element 761; material 82 is not updated
                + "insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fcalpolicyid, fmaterialid, finvtypeid, faccounttype,"
                + " fendperiod, fperiodendqty) values (131, 10, 30, 35, 81, 90, 'D', 999999, 3);\n"
                + "insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodendstandardcost)"
                + " values (1311, 131, 751, 761, 30.00);\n"
                + "insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fcalpolicyid, fmaterialid, finvtypeid, faccounttype,"
                + " fendperiod, fperiodendqty) values (132, 10, 30, 35, 82, 90, 'D', 999999, 5);\n");
        // One price change: material, cost element, sub-element, old and new unit standard price,
        // and the update bill it comes from.
        Map<String, Object> price = new HashMap<>();
        price.put("materialid", 81L);
        price.put("elementid", 751L);
        price.put("subelementid", 761L);
        price.put("oldprice", new BigDecimal("10.00"));
        // Worked numbers: 3 × 12.005 = 36.015, which at currency 70's two places gives the
        // expected new cost of 36.02. Minus the old 30.00 this leaves a difference of 6.02.
        price.put("newprice", new BigDecimal("12.005"));
        price.put("updatebillid", 5001L);
        // 36 is the cost type that the costtypeorg row binds to account 30.
        Map<String, Object> result = new CalCostUpdateHelper(36L, Collections.singleton(price)).updateCost();
        // "1" is expected as the result, and msg is shown if it is not.
        assertEquals("1", result.get("result"), String.valueOf(result.get("msg")));
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_costupdateapplybill", "billstatus,srcbillid,costaccount,"
                + "entryentity.material material,entryentity.baseqty qty,entryentity.cost cost,entryentity.newcost newcost,"
                + "entryentity.costdiff costdiff", null);
        // The query returns one row per entry, so a single row means one bill with one entry.
        // Material 82 has no price change and gets none.
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("C", row.getString("billstatus"));
        assertEquals(5001L, row.getLong("srcbillid"));
        assertEquals(81L, row.getLong("material"));
        assertEquals(0, new BigDecimal("30").compareTo(row.getBigDecimal("cost")));
        assertEquals(0, new BigDecimal("36.02").compareTo(row.getBigDecimal("newcost")));
        assertEquals(0, new BigDecimal("6.02").compareTo(row.getBigDecimal("costdiff")));
        // auditing the apply bill books the difference as a standard cost change difference bill
        DynamicObject diff = QueryServiceHelper.queryOne("cal_stdcostdiffbill", "createtype,entryentity.adjustamt adjustamt", null);
        assertEquals("C1", diff.getString("createtype"));
        assertEquals(0, new BigDecimal("6.02").compareTo(diff.getBigDecimal("adjustamt")));
    }
}
