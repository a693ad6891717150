// Stand-in for the host platform's kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata.clr;

import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public boolean containsKey(String p0) {
        throw new UnsupportedOperationException("DataEntityPropertyCollection.containsKey");
    }
    public IDataEntityProperty get(String p0) {
        throw new UnsupportedOperationException("DataEntityPropertyCollection.get");
    }
}
