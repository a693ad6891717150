// Stand-in for the host platform's kd.bos.entity.datamodel.IDataModel: not the platform itself, only the members this project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/** The data of a form, typed by the form's entity. */
public interface IDataModel {
    int[] batchCreateNewEntryRow(String entryKey, int count);
    void beginInit();
    void endInit();
    void deleteEntryData(String entryKey);
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntries);
    MainEntityType getDataEntityType();
    DynamicObjectCollection getEntryEntity(String entryKey);
    int getEntryRowCount(String entryKey);
    int getEntryCurrentRowIndex(String entryKey);
    Object getValue(String key);
    Object getValue(String key, int row);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
}
