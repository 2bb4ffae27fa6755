/*
 * Contract for reading and updating evaluation template records. EvalTplDomainServiceImpl
 * implements it against the bes_evaltemp entity.
 */
package kd.hrmp.bes.business.domain.evaltpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEvalTplDomainService {
    DynamicObject[] queryTplDynamicObjByIndicatorIds(List<Long> indicatorsIdList);

    DynamicObject queryTplDynamicObjId(Long evalTplId);

    DynamicObject[] queryDynamicObjByIds(List<Object> idList);

    DynamicObject queryDynamicObjById(Long id);
    /**
     * In the implementation, idList is an exclusion list: the result is the default templates
     * whose ids are not in it.
     */
    DynamicObject[] queryDynamicObjByIdsProperty(List<Object> idList);

    void update(DynamicObject[] dynamicObjects);

    DynamicObject[] queryByIndicatorIds(List<Long> indicatorIds);

    DynamicObject[] queryTplOriginByIds(List<Long> pkIdList);
}
