/*
 * Seeds two group records with four entries over accounts 30 to 32 and materials 81 and 82.
 * getGroupRecordDS is asked for account 30 limited to material 82 and for account 31 with an empty
 * material set. It returns a cache id, and the test reads the cached dataset through that id.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;

class CalGroupRecordServiceImplTest {

    @Test
    void cachedGroupRecordsHoldTheAskedAccountsAndMaterials() {
        DB.executeBatch(DBRoute.of("cal"), "insert into t_cal_bizgrouprecord (fid) values (?)",
                Arrays.asList(new Object[] {90L}, new Object[] {91L}));
        DB.executeBatch(DBRoute.of("cal"), "insert into t_cal_bizgrouprecordentry (fentryid, fid, fseq, fcostaccountid, fmaterialid,"
                + " fcalentryid, fislastentry) values (?, ?, ?, ?, ?, ?, ?)",
                Arrays.asList(new Object[] {901L, 90L, 1, 30L, 81L, 7001L, "0"}, new Object[] {902L, 90L, 2, 30L, 82L, 7002L, "1"},
                        new Object[] {911L, 91L, 1, 31L, 81L, 7011L, "1"}, new Object[] {921L, 91L, 2, 32L, 81L, 7021L, "1"}));
        Map<Long, Set<Object>> ask = new HashMap<>();
        ask.put(30L, new HashSet<>(Arrays.asList(82L)));
        // The expected row 7011 shows that an empty set still returns account 31's entry. Account
        // 32 is not asked for, so 7021 is absent.
        ask.put(31L, new HashSet<>());
        // The second argument is the select list, and its aliases are the column names read below.
        String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupRecordService", "getGroupRecordDS", ask,
                "entryentity.calentryid as calentryid, entryentity.islastentry as islastentry");
        List<String> rows = new ArrayList<>();
        // The dataset is built from the cache under an Algo context and closed by
        // try-with-resources.
        try (DataSet ds = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("test"), false)) {
            for (Row row : ds) {
                rows.add(row.getLong("calentryid") + ":" + row.getBoolean("islastentry"));
            }
        }
        // Sorting removes any dependence on the dataset's row order before the list comparison.
        rows.sort(null);
        assertEquals(Arrays.asList("7002:true", "7011:true"), rows);
    }
}
