package kd.fi.cal.business.process.inner;

import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Metadata of a cal bill (cal_incalbill, cal_outcalbill, ...): its entity type and the key of its entry.
 */
public class CalBillInfo {

    private final MainEntityType type;
    /**
     * Stays null when the bill has only link entries or no entry at all, so callers must check it
     * before use.
     */
    private String entrykey;

    public CalBillInfo(String calBillNumber) {
        this.type = EntityMetadataCache.getDataEntityType(calBillNumber);
        // The loop stops at the first match, so later entries are never taken.
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            // The first entry of the bill that is not a link entry is the bill's entry.
            if (entity.getValue() instanceof EntryType && !(entity.getValue() instanceof LinkEntryType)) {
                entrykey = entity.getKey();
                break;
            }
        }
    }

    public MainEntityType getType() {
        return type;
    }

    public String getEntrykey() {
        return entrykey;
    }
}
