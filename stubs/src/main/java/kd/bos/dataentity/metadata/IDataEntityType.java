// Stand-in for the host platform's kd.bos.dataentity.metadata.IDataEntityType: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    default String getName() {
        throw new UnsupportedOperationException("IDataEntityType.getName");
    }
    default DataEntityPropertyCollection getProperties() {
        throw new UnsupportedOperationException("IDataEntityType.getProperties");
    }
}
