// Stand-in for the host platform's kd.bos.entity.BasedataEntityType: not the platform itself, only the members this project calls.
package kd.bos.entity;


public class BasedataEntityType extends MainEntityType {
}
