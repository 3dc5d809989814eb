// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    int getEntryCurrentRowIndex(String entryName);

    void deleteEntryData(String entryName);

    int createNewEntryRow(String entryName);
}
