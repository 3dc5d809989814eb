// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType.Field;

public class PropertyChangedArgs {
    private final Field property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(Field property, ChangeData... changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public Field getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
