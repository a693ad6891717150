package kd.fi.cal.mservice.groupdiffbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Gives the difference rows of one bill form and business type the merge setting that applies to them:
 * groupsettingid and groupdims are filled from the matching enabled setting, rows without one keep 0 and
 * ' '. A setting naming the form and the business type wins over one naming only one of them, which wins
 * over one naming neither; between equals the first (lowest id) wins.
 */
public class MatchingSettingGroupFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    private final RowMeta rowMeta;
    /** Per setting: id, bizentityobject, biztype, groupdims. */
    private final List<Object[]> settings;

    public MatchingSettingGroupFunction(DynamicObjectCollection groupSettings, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        // Settings keep the collection's order; on ties the earlier one wins, so that order
        // decides.
        this.settings = new ArrayList<>(groupSettings.size());
        for (DynamicObject setting : groupSettings) {
            // Nulls become empty strings, and an empty form or business type on a setting matches
            // any row.
            settings.add(new Object[]{setting.getLong("id"), trim(setting.getString("bizentityobject")),
                    trim(setting.getString("biztype")), trim(setting.getString("groupdims"))});
        }
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        int settingIdIndex = rowMeta.getFieldIndex("groupsettingid");
        int groupDimsIndex = rowMeta.getFieldIndex("groupdims");
        int fieldCount = rowMeta.getFieldCount();
        Object[] setting = null;
        for (Row row : rows) {
            if (setting == null) {
                // The setting is matched once from the first row and applied to every row of the
                // group. Rows with a different form or type get the first row's setting.
                setting = match(trim(row.getString("bizentityobject")), trim(row.getString("biztype")));
            }
            Object[] values = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                values[i] = row.get(i);
            }
            // An empty array means no match, and the row keeps its own groupsettingid and
            // groupdims.
            if (setting.length > 0) {
                values[settingIdIndex] = setting[0];
                values[groupDimsIndex] = setting[3];
            }
            collector.collect(values);
        }
    }

    /** The best setting for the form and business type, or an empty array. */
    private Object[] match(String bizEntityObject, String bizType) {
        Object[] best = new Object[0];
        int bestScore = -1;
        for (Object[] setting : settings) {
            String settingEntity = (String) setting[1];
            String settingBizType = (String) setting[2];
            // A non-empty setting value must equal the trimmed row value exactly, including case.
            if ((!settingEntity.isEmpty() && !settingEntity.equals(bizEntityObject))
                    || (!settingBizType.isEmpty() && !settingBizType.equals(bizType))) {
                continue;
            }
            // Form and type scores 3, form only 2, type only 1, neither 0. So a form-only setting
            // beats a type-only one.
            int score = (settingEntity.isEmpty() ? 0 : 2) + (settingBizType.isEmpty() ? 0 : 1);
            // Strictly greater, so an equal score never replaces an earlier setting.
            if (score > bestScore) {
                best = setting;
                bestScore = score;
            }
        }
        return best;
    }

    private static String trim(String value) {
        // A null row value matches only settings that leave that field empty.
        return value == null ? "" : value.trim();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
