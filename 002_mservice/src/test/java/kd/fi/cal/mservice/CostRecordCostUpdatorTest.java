package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.start.HostStart;

class CostRecordCostUpdatorTest {

    @Test
    @SuppressWarnings("unchecked")
    void recordCostIsReadFromAuditedRecordsThatAreNotSplitChildren() {
        new HostStart(System.out).runSql("insert into t_cal_setting (fid, fisnewbalance) values (1, '0');\n"
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fbizbillid, fcostaccountid, fissplitcreate) values (191, 'C', 5001, 30, '0');\n"
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fbizbillid, fcostaccountid, fissplitcreate) values (193, 'C', 5001, 30, '1');\n"
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fbizbillid, fcostaccountid, fissplitcreate) values (194, 'A', 5003, 30, '0');\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, factualcost, fmaterialcost) values (1911, 191, 1, 5011, 50, 40);\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, factualcost, fmaterialcost) values (1931, 193, 1, 5011, 50, 40);\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, factualcost, fmaterialcost) values (1941, 194, 1, 5031, 9, 9);\n");
        Map<String, Object> param = new HashMap<>();
        param.put("bizbillentryids", new HashSet<>(Arrays.asList(5011L, 5031L)));
        param.put("costaccountids", 30L);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "cal",
                "CostRecordCostUpdateService", "getRecordCost", param);
        assertEquals(1, rows.size(), rows.toString());
        assertEquals(191L, rows.get(0).get("recordId"));
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) rows.get(0).get("actualcost")));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) rows.get(0).get("materialcost")));
    }
}
