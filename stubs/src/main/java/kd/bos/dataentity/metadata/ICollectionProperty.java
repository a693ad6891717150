// Stand-in for the host platform's kd.bos.dataentity.metadata.ICollectionProperty: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata;


public interface ICollectionProperty extends IDataEntityProperty {
    default IDataEntityType getItemType() {
        throw new UnsupportedOperationException("ICollectionProperty.getItemType");
    }
}
