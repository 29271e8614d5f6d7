// Stand-in for the platform's base data entity type; the stand-in builds every main entity as this type.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
