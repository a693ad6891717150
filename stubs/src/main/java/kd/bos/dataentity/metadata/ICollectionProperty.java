// Stand-in for the host platform's kd.bos.dataentity.metadata.ICollectionProperty: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata;

/** A property holding a collection of rows (an entry or a multi-reference). */
public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
