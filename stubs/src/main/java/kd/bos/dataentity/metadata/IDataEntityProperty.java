// Stand-in for the host platform's kd.bos.dataentity.metadata.IDataEntityProperty: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    LocaleString getDisplayName();

    String getName();

    /** The type (header or entry) that owns this property. */
    IDataEntityType getParent();

    /** The class of the values: String, Long, Integer, BigDecimal, Date, Boolean, DynamicObject(Collection). */
    Class getPropertyType();
}
