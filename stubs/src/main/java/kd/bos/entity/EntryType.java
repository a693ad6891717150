// Stand-in for the host platform's kd.bos.entity.EntryType: not the platform itself, only the members this project calls.
package kd.bos.entity;


public class EntryType extends EntityType {
}
