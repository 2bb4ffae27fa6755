/*
 * Contract for reading evaluation task records by id list, as fixed fields, full objects or
 * caller-chosen fields, and for writing a batch of them back.
 */
package kd.hrmp.bes.business.domain.application.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEvalTaskMenuDomainService {

    DynamicObject[] queryDyByIds(List<Object> successPkIds);

    DynamicObject[] queryDyByIdsArray(List<Long> successPkIds);

    DynamicObject[] queryPropertyByIds(String queryFields, List<Long> ids);

    void updateBatchSetTimeResult(DynamicObject[] needUpdateDy);


}
