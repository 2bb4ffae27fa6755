// Stand-in for the platform's IDataModel: the data of an open form as the code uses it (DataModel is the plain implementation).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void deleteEntryData(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);
}
