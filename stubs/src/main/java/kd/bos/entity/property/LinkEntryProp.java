// Stand-in for the host platform's kd.bos.entity.property.LinkEntryProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;


public class LinkEntryProp extends EntryProp {
}
