package kd.hrmp.bes.business.domain.common.entityservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 实体处理逻辑
 */
public interface IBaseEntityService {

    /**
     * 获取空实体
     *
     * @return DynamicObject
     */
    DynamicObject generateEmptyDynamicObject();

    /**
     * 根据实体分录获取空关联对象
     *
     * @param entryEntity entity
     * @return DynamicObject
     */
    DynamicObject generateEmptyEntryDynamicObject(String entryEntity);

    /**
     * entity
     *
     * @param selectProperties selectProperties
     * @param pk               pk
     * @return DynamicObject
     */
    DynamicObject query(String selectProperties, Object pk);

    /**
     * entity
     *
     * @param selectProperties selectProperties
     * @param pks              pks
     * @return DynamicObject[]
     */
    DynamicObject[] query(String selectProperties, Object[] pks);

    /**
     * entity
     *
     * @param selectProperties selectProperties
     * @param qFilters         qFilters
     * @return DynamicObject[]
     */
    DynamicObject[] query(String selectProperties, QFilter[] qFilters);

    /**
     * query
     *
     * @param selectProperties selectProperties
     * @param qFilters         qFilters
     * @param orderBy          orderBy
     * @return DynamicObject[]
     */
    DynamicObject[] query(String selectProperties, QFilter[] qFilters, String orderBy);

    /**
     * queryOne
     *
     * @param selectProperties selectProperties
     * @param qFilters         qFilters
     * @return DynamicObject
     */
    DynamicObject queryOne(String selectProperties, QFilter[] qFilters);

    /**
     * query one
     * @param selectProperties
     * @param qFilters
     * @param order
     * @return
     */
    DynamicObject queryOne(String selectProperties, QFilter[] qFilters, String order);

    /**
     * queryOne
     *
     * @param selectProperties selectProperties
     * @param pk               pk
     * @return DynamicObject
     */
    DynamicObject queryOne(String selectProperties, Object pk);

    /**
     * loadSingle
     *
     * @param pk pk
     * @return DynamicObject
     */
    DynamicObject loadSingle(Object pk);

    /**
     * load
     *
     * @param filters qFilters
     * @return DynamicObject
     */
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    /**
     * isExists
     *
     * @param qFilter qFilter
     * @return boolean
     */
    boolean isExists(QFilter qFilter);

    /**
     * save
     *
     * @param dy dy
     * @return Object
     */
    Object save(DynamicObject dy);

    /**
     * save
     *
     * @param dys dys
     * @return Object[]
     */
    Object[] save(DynamicObject[] dys);

    /**
     * delete
     *
     * @param pk pk
     */
    void delete(Object pk);

    /**
     * delete
     *
     * @param pks pks
     */
    void delete(Object[] pks);

    /**
     * delete
     *
     * @param qFilters qFilters
     * @return int
     */
    int deleteByFilter(QFilter[] qFilters);

    /**
     * queryOriginalCollection
     *
     * @param selectFields selectFields
     * @param filters      filters
     * @return List<DynamicObject>
     */
    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters);

    /**
     * queryOriginalOne
     *
     * @param selectFields selectFields
     * @param pkId         pkId
     * @return DynamicObject
     */
    DynamicObject queryOriginalOne(String selectFields, Object pkId);

    /**
     * queryOriginalCollection
     *
     * @param selectFields selectFields
     * @param filters      filters
     * @param orderBys     orderBys
     * @return List<DynamicObject>
     */
    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBys);

    /**
     * getMapFromCache
     *
     * @param selectFields selectFields
     * @param filters      filters
     * @return Map<Object,      DynamicObject>
     */
    Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters);

    /**
     * getCacheSingle
     *
     * @param selectFields selectFields
     * @param filters      filters
     * @return DynamicObject
     */
    DynamicObject getSingleFromCache(String selectFields, QFilter[] filters);

    /**
     * getCount
     *
     * @param filters filters
     * @return int
     */
    int getCount(QFilter[] filters);
}
