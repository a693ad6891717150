package kd.fi.cal.business.datacheck;

/**
 * One check item of a data-check task: the item (cal_datacheck_item), its plug-in class, tips and alarm level.
 */
public class DataCheckTaskEntry {

    /**
     * All fields are final and set once by the constructor. The level may be null; the executor
     * then stores an empty level.
     */
    private final Long checkItemId;
    private final String plugin;
    private final String tips;
    private final AlarmLevel level;

    public DataCheckTaskEntry(Long checkItemId, String plugin, String tips, AlarmLevel level) {
        this.checkItemId = checkItemId;
        this.plugin = plugin;
        this.tips = tips;
        this.level = level;
    }

    public Long getCheckItemId() {
        return checkItemId;
    }

    public String getPlugin() {
        return plugin;
    }

    public String getTips() {
        return tips;
    }

    public AlarmLevel getLevel() {
        return level;
    }
}
