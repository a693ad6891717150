// Stand-in for the host platform's kd.bos.entity.datamodel.IDataModel: not the platform itself, only the members this project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    default int[] batchCreateNewEntryRow(String p0, int p1) {
        throw new UnsupportedOperationException("IDataModel.batchCreateNewEntryRow");
    }
    default void beginInit() {
        throw new UnsupportedOperationException("IDataModel.beginInit");
    }
    default void endInit() {
        throw new UnsupportedOperationException("IDataModel.endInit");
    }
    default void deleteEntryData(String p0) {
        throw new UnsupportedOperationException("IDataModel.deleteEntryData");
    }
    default DynamicObject getDataEntity() {
        throw new UnsupportedOperationException("IDataModel.getDataEntity");
    }
    default DynamicObject getDataEntity(boolean p0) {
        throw new UnsupportedOperationException("IDataModel.getDataEntity");
    }
    default MainEntityType getDataEntityType() {
        throw new UnsupportedOperationException("IDataModel.getDataEntityType");
    }
    default DynamicObjectCollection getEntryEntity(String p0) {
        throw new UnsupportedOperationException("IDataModel.getEntryEntity");
    }
    default int getEntryRowCount(String p0) {
        throw new UnsupportedOperationException("IDataModel.getEntryRowCount");
    }
    default int getEntryCurrentRowIndex(String p0) {
        throw new UnsupportedOperationException("IDataModel.getEntryCurrentRowIndex");
    }
    default Object getValue(String p0) {
        throw new UnsupportedOperationException("IDataModel.getValue");
    }
    default Object getValue(String p0, int p1) {
        throw new UnsupportedOperationException("IDataModel.getValue");
    }
    default void setValue(String p0, Object p1) {
        throw new UnsupportedOperationException("IDataModel.setValue");
    }
    default void setValue(String p0, Object p1, int p2) {
        throw new UnsupportedOperationException("IDataModel.setValue");
    }
}
