// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: not the platform itself, only the members this project calls.
package kd.bos.dataentity.entity;

import java.util.*;
import java.math.BigDecimal;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    public DynamicObject(DynamicObjectType p0) {
    }
    public Object get(String p0) {
        throw new UnsupportedOperationException("DynamicObject.get");
    }
    public Object get(int p0) {
        throw new UnsupportedOperationException("DynamicObject.get");
    }
    public BigDecimal getBigDecimal(String p0) {
        throw new UnsupportedOperationException("DynamicObject.getBigDecimal");
    }
    public boolean getBoolean(String p0) {
        throw new UnsupportedOperationException("DynamicObject.getBoolean");
    }
    public DynamicObjectType getDataEntityType() {
        throw new UnsupportedOperationException("DynamicObject.getDataEntityType");
    }
    public Date getDate(String p0) {
        throw new UnsupportedOperationException("DynamicObject.getDate");
    }
    public DynamicObject getDynamicObject(String p0) {
        throw new UnsupportedOperationException("DynamicObject.getDynamicObject");
    }
    public DynamicObject getDynamicObject(int p0) {
        throw new UnsupportedOperationException("DynamicObject.getDynamicObject");
    }
    public DynamicObjectCollection getDynamicObjectCollection(String p0) {
        throw new UnsupportedOperationException("DynamicObject.getDynamicObjectCollection");
    }
    public DynamicObjectType getDynamicObjectType() {
        throw new UnsupportedOperationException("DynamicObject.getDynamicObjectType");
    }
    public int getInt(String p0) {
        throw new UnsupportedOperationException("DynamicObject.getInt");
    }
    public long getLong(String p0) {
        throw new UnsupportedOperationException("DynamicObject.getLong");
    }
    public Object getParent() {
        throw new UnsupportedOperationException("DynamicObject.getParent");
    }
    public Object getPkValue() {
        throw new UnsupportedOperationException("DynamicObject.getPkValue");
    }
    public String getString(String p0) {
        throw new UnsupportedOperationException("DynamicObject.getString");
    }
    public void set(String p0, Object p1) {
        throw new UnsupportedOperationException("DynamicObject.set");
    }
}
