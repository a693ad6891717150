// Stand-in for the host platform's kd.bos.entity.LinkEntryType: not the platform itself, only the members this project calls.
package kd.bos.entity;

/** An entry that links a bill to its source bills. */
public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }
}
