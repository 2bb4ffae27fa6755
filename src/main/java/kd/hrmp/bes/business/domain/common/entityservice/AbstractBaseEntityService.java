/*
 * Implements the generic entity data operations of IBaseEntityService for one entity, fixed by the
 * entity number passed to the constructor. Most methods hand their arguments straight to an
 * HRBaseServiceHelper created once for that entity number, so a subclass only has to supply its
 * entity number. The two cache lookups go to BusinessDataServiceHelper with the stored entity
 * number instead. The single-key methods turn the key into an id filter, and queryOriginalOne
 * builds on queryOriginalList.
 */
package kd.hrmp.bes.business.domain.common.entityservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 实体处理逻辑
 */
public abstract class AbstractBaseEntityService implements IBaseEntityService {
    /**
     * Entity number this service works on; it is also passed explicitly to the cache loads and the
     * count, so it must stay equal to the helper's entity.
     */
    protected String entityNumber;
    protected HRBaseServiceHelper hrBaseServiceHelper;

    /**
     * The helper is created from the same entity number, so both fields always refer to the same
     * entity.
     */
    protected AbstractBaseEntityService(String entityNumber) {
        this.entityNumber = entityNumber;
        this.hrBaseServiceHelper = HRBaseServiceHelper.create(entityNumber);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return this.hrBaseServiceHelper.generateEmptyDynamicObject();
    }

    @Override
    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        return this.hrBaseServiceHelper.generateEmptyEntryDynamicObject(entryEntity);
    }

    @Override
    public DynamicObject query(String selectProperties, Object pk) {
        // A single key is expressed as an id equality filter, and queryOne returns at most one
        // object for it.
        return this.hrBaseServiceHelper.queryOne(selectProperties, new QFilter("id", "=", pk));
    }

    @Override
    public DynamicObject[] query(String selectProperties, Object[] pks) {
        // An "in" filter on id fetches all given keys in a single query instead of one query per
        // key.
        return this.hrBaseServiceHelper.query(selectProperties, new QFilter("id", "in", pks).toArray());
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] qFilters) {
        return this.hrBaseServiceHelper.query(selectProperties, qFilters);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] qFilters, String orderBy) {
        return this.hrBaseServiceHelper.query(selectProperties, qFilters, orderBy);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] qFilters) {
        return this.hrBaseServiceHelper.queryOne(selectProperties, qFilters);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] qFilters, String order) {
        return this.hrBaseServiceHelper.queryOne(selectProperties, qFilters, order);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, Object pk) {
        return this.hrBaseServiceHelper.queryOne(selectProperties, pk);
    }

    @Override
    public DynamicObject loadSingle(Object pk) {
        return this.hrBaseServiceHelper.loadSingle(pk);
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return this.hrBaseServiceHelper.loadDynamicObjectArray(filters);
    }

    @Override
    public boolean isExists(QFilter qFilter) {
        return this.hrBaseServiceHelper.isExists(qFilter);
    }

    @Override
    public Object save(DynamicObject dy) {
        return this.hrBaseServiceHelper.saveOne(dy);
    }

    @Override
    public Object[] save(DynamicObject[] dys) {
        return this.hrBaseServiceHelper.save(dys);
    }

    @Override
    public void delete(Object pk) {
        this.hrBaseServiceHelper.deleteOne(pk);
    }

    @Override
    public void delete(Object[] pks) {
        this.hrBaseServiceHelper.delete(pks);
    }

    @Override
    public int deleteByFilter(QFilter[] qFilters) {
        return this.hrBaseServiceHelper.deleteByFilter(qFilters);
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters) {
        return this.hrBaseServiceHelper.queryOriginalCollection(selectFields, filters);
    }

    @Override
    public DynamicObject queryOriginalOne(String selectFields, Object pkId) {
        // Reuses queryOriginalList with an id equality filter and returns the first element, or
        // null when no row matches.
        List<DynamicObject> dynamicObjectList = this.queryOriginalList(selectFields, new QFilter("id", "=", pkId).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        return dynamicObjectList.get(0);
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBys) {
        return this.hrBaseServiceHelper.queryOriginalCollection(selectFields, filters, orderBys);
    }

    @Override
    public Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters) {
        // Cache reads bypass the helper and go through BusinessDataServiceHelper, keyed by the
        // stored entity number.
        return BusinessDataServiceHelper.loadFromCache(entityNumber, selectFields, filters);
    }

    @Override
    public DynamicObject getSingleFromCache(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityNumber, selectFields, filters);
    }

    @Override
    public int getCount(QFilter[] filters) {
        // The entity number is passed explicitly here even though the helper was created for the
        // same entity.
        return this.hrBaseServiceHelper.count(entityNumber, filters);
    }

}
