// Stand-in for the host platform's kd.bos.servicehelper.BusinessDataServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;

import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] p0, DynamicObjectType p1) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.load");
    }
    public static DynamicObject[] load(String p0, String p1, QFilter[] p2) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.load");
    }
    public static DynamicObject[] load(String p0, String p1, QFilter[] p2, String p3) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.load");
    }
    public static Map<Object,DynamicObject> loadFromCache(String p0, QFilter[] p1) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadFromCache");
    }
    public static Map<Object,DynamicObject> loadFromCache(String p0, String p1, QFilter[] p2) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadFromCache");
    }
    public static DynamicObject loadSingle(Object p0, DynamicObjectType p1) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }
    public static DynamicObject loadSingle(Object p0, String p1) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }
    public static DynamicObject loadSingle(Object p0, String p1, String p2) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }
    public static DynamicObject loadSingle(String p0, String p1, QFilter[] p2) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
    }
    public static DynamicObject loadSingleFromCache(Object p0, String p1) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingleFromCache");
    }
    public static DynamicObject loadSingleFromCache(Object p0, String p1, String p2) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingleFromCache");
    }
    public static DynamicObject loadSingleFromCache(String p0, String p1, QFilter[] p2) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingleFromCache");
    }
    public static DynamicObject loadSingleFromCache(String p0, QFilter[] p1) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingleFromCache");
    }
    public static DynamicObject newDynamicObject(String p0) {
        throw new UnsupportedOperationException("BusinessDataServiceHelper.newDynamicObject");
    }
}
