// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
}
