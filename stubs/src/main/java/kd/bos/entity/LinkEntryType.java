// Stand-in for the host platform's kd.bos.entity.LinkEntryType: not the platform itself, only the members this project calls.
package kd.bos.entity;


public class LinkEntryType extends EntryType {
}
