// Stand-in for the platform's HRBaseServiceHelper: load, query, save and delete one entity's rows in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return generateEmptyDynamicObject().getDynamicObjectCollection(entryName).addNew();
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return MemoryStore.load(entityName, selectProperties, filters, orderBy);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(selectProperties, new QFilter("id", "=", MemoryStore.toPk(pk)));
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return queryOne(selectProperties, filters, null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String orderBy) {
        return first(query(selectProperties, filters, orderBy));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = queryOriginalCollection(selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return MemoryStore.queryFlat(entityName, selectFields, filters, orderBy);
    }

    public DynamicObject loadSingle(Object pk) {
        return MemoryStore.loadById(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter... filters) {
        return first(loadDynamicObjectArray(filters));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter... filters) {
        return query(null, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query(null, new QFilter("id", "in", pks).toArray(), null);
    }

    public boolean isExists(Object pk) {
        return loadSingle(pk) != null;
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter... filters) {
        return MemoryStore.count(entityName, filters) > 0;
    }

    public int count(String entityName, QFilter... filters) {
        return MemoryStore.count(entityName, filters);
    }

    public Object saveOne(DynamicObject obj) {
        MemoryStore.save(obj);
        return obj;
    }

    public DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.save(obj);
        }
        return objs;
    }

    public DynamicObject[] save(DynamicObjectCollection objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }

    public void updateDatas(DynamicObject[] objs) {
        save(objs);
    }

    public void deleteOne(Object pk) {
        MemoryStore.deleteById(entityName, pk);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.deleteById(entityName, pk);
        }
    }

    public int deleteByFilter(QFilter[] filters) {
        return MemoryStore.delete(entityName, filters);
    }

    private static DynamicObject first(DynamicObject[] objs) {
        return objs.length == 0 ? null : objs[0];
    }
}
