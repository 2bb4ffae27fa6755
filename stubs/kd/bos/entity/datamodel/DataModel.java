// Stand-in for the platform's form data model: reads and writes a DynamicObject data entity and the rows of its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * This stub ignores includeEntry and returns the same entity either way, whereas the platform
     * uses the flag to decide whether entry rows come with the data entity.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    // A field of an entry is set on that entry's row; a header field on the header.
    @Override
    public void setValue(String key, Object value, int row) {
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            Object propertyValue = dataEntity.get(property.getName());
            if (propertyValue instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) propertyValue).getDynamicObjectType().getProperty(key) != null) {
                ((DynamicObjectCollection) propertyValue).get(row).set(key, value);
                return;
            }
        }
        dataEntity.set(key, value);
    }
}
