/* Stand-in for the kd.bos platform: the data of an open form. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** The entry's row, or null when there is no such row. */
    Object getEntryRowEntity(String entry, int row);

    int getEntryCurrentRowIndex(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();
}
