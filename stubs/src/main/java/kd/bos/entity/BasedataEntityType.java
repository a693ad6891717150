// Stand-in for the host platform's kd.bos.entity.BasedataEntityType: not the platform itself, only the members this project calls.
package kd.bos.entity;

/** The header of a base data entity. */
public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
