// Stand-in for the host platform's kd.bos.dataentity.metadata.IDataEntityType: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
