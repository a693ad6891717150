// Stand-in for the host platform's kd.bos.entity.EntryType: not the platform itself, only the members this project calls.
package kd.bos.entity;

/** An entry or sub-entry of an entity. */
public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
