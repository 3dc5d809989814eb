// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType.Field;

public class AfterDeleteRowEventArgs {
    private final Field entryProp;

    public AfterDeleteRowEventArgs(Field entryProp) {
        this.entryProp = entryProp;
    }

    public Field getEntryProp() {
        return entryProp;
    }
}
