/*
 * Seeds a costing org, two materials, three cost records spread over March and April 2024 and one
 * balance row. It then calls the Cal4BcmRptFormulaCalculator business service through the
 * dispatcher and parses the JSON string it returns. In the request, commParam.formulaParamNames
 * fixes what each position means, and each key under param supplies its values in that same order.
 * The result maps each key to an object that holds the computed value "v" and a "type".
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.start.HostStart;

class Cal4BcmRptFormulaCalculatorTest {

    @Test
    void costRecordFormulaSumsTheRecordsOfThePeriodFromItsFirstDay() {
        new HostStart(System.out).runSql("insert into t_cal_setting (fid, fisnewbalance) values (1, '0');\n"
                + "insert into t_org_org (fid, fnumber) values (10, 'C10');\n"
                + "insert into t_bd_material (fid, fnumber) values (81, 'M81');\n"
                + "insert into t_bd_material (fid, fnumber) values (82, 'M82');\n"
                + "insert into t_bd_materialgroupdetail (fid, fmaterialid) values (711, 81);\n"
                + "insert into t_bd_materialgroupdetail (fid, fmaterialid) values (712, 82);\n"
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fcalorgid, fbookdate, fisinitbill, fissplitcreate)"
                + " values (151, 'C', 10, '2024-03-01', '0', '0');\n"
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fcalorgid, fbookdate, fisinitbill, fissplitcreate)"
                + " values (152, 'C', 10, '2024-03-20', '0', '0');\n"
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fcalorgid, fbookdate, fisinitbill, fissplitcreate)"
                + " values (153, 'C', 10, '2024-04-01', '0', '0');\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost) values (1511, 151, 1, 81, 4, 40);\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost) values (1521, 152, 1, 82, 6, 66);\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost) values (1531, 153, 1, 81, 1, 10);\n"
                // M82 held 5 in 2023-11 only
                + "insert into t_cal_balance (fid, fcalorgid, fmaterialid, fperiod, fendperiod, fperiodendqty) values (161, 10, 82, 202311, 202312, 5);\n");
        // For period 3 of 2024, P1 asks for M81's actualcost. The expected 40 comes from record
        // 151, booked on 2024-03-01; record 153 is booked in April and adds nothing. P2 leaves the
        // material blank and asks for baseqty, so the expected 10 is 4 from record 151 plus 6 from
        // record 152.
        String param = "{\"commParam\":{\"fy\":2024,\"period\":3,\"org\":\"C10\",\"formulaParamNames\":[\"calorg.number\",\"startdate\","
                + "\"enddate\",\"entry.material.number\",\"selectfield\"]},\"param\":{\"P1\":[\"\",\"\",\"\",\"M81\",\"actualcost\"],"
                + "\"P2\":[\"\",\"\",\"\",\"\",\"baseqty\"]}}";
        JSONObject result = JSON.parseObject((String) DispatchServiceHelper.invokeBizService("fi", "cal", "Cal4BcmRptFormulaCalculator",
                "getResultJson", "CostRec", param));
        // compareTo is used rather than equals, so a value such as 40.00 still passes. The full
        // result is the failure message.
        assertEquals(0, new BigDecimal("40").compareTo(result.getJSONObject("P1").getBigDecimal("v")), result.toString());
        assertEquals(0, new BigDecimal("10").compareTo(result.getJSONObject("P2").getBigDecimal("v")), result.toString());
        assertEquals(1, result.getJSONObject("P1").getIntValue("type"));
        // two periods back from January 2024 is 2023-11
        param = "{\"commParam\":{\"fy\":2024,\"period\":1,\"org\":\"C10\",\"formulaParamNames\":[\"calorg.number\",\"year\",\"period\","
                + "\"material.number\",\"selectfield\"]},\"param\":{\"B1\":[\"\",\"\",\"-2\",\"M82\",\"periodendqty\"]}}";
        // The Calbalance formula takes a relative period of -2 and M82's periodendqty. The
        // expected 5 can only come from balance row 161, whose fperiod is 202311.
        result = JSON.parseObject((String) DispatchServiceHelper.invokeBizService("fi", "cal", "Cal4BcmRptFormulaCalculator",
                "getResultJson", "Calbalance", param));
        assertEquals(0, new BigDecimal("5").compareTo(result.getJSONObject("B1").getBigDecimal("v")), result.toString());
    }
}
