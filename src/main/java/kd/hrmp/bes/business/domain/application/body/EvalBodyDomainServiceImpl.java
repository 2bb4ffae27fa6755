/*
 * Reads one bes_evalbody record by id and returns only its name field. The category condition from
 * EvalCatQFilterService narrows the read, so a record outside that category is not returned even
 * when the id exists.
 */
package kd.hrmp.bes.business.domain.application.body;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.common.entityservice.EvalCatQFilterService;

public class EvalBodyDomainServiceImpl implements IEvalBodyDomainService{

    /**
     * bes_evalbody
     */
    private static final HRBaseServiceHelper BES_EVALBODY_HELPER = new HRBaseServiceHelper("bes_evalbody");


    /**
     * 查询评估主体
     * @param evalBodyId 评估主体ID
     * @return 评估主体 DynamicObject
     */
    @Override
    public DynamicObject queryEvalBodyById(Long evalBodyId) {

        QFilter filter = new QFilter("id", "=", evalBodyId);
        filter.and(EvalCatQFilterService.getSIHCEvalCatQFilter());
        return BES_EVALBODY_HELPER.queryOne("name", filter.toArray());

    }
}
