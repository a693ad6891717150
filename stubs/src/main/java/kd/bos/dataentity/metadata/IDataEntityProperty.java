// Stand-in for the host platform's kd.bos.dataentity.metadata.IDataEntityProperty: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    default LocaleString getDisplayName() {
        throw new UnsupportedOperationException("IDataEntityProperty.getDisplayName");
    }
    default String getName() {
        throw new UnsupportedOperationException("IDataEntityProperty.getName");
    }
    default IDataEntityType getParent() {
        throw new UnsupportedOperationException("IDataEntityProperty.getParent");
    }
    default Class getPropertyType() {
        throw new UnsupportedOperationException("IDataEntityProperty.getPropertyType");
    }
}
