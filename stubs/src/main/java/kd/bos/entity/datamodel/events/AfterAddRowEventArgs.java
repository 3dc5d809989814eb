// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType.Field;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {
    private final Field entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(Field entryProp, RowDataEntity... rowDataEntities) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public Field getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
