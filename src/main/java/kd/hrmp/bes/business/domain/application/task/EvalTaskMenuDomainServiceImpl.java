/*
 * Reads and writes bes_evaltask records through one shared HRBaseServiceHelper. Every read builds
 * an "id in" filter from the given list. The reads differ in what they return: a fixed four-field
 * query, full objects through loadDynamicObjectArray, or caller-chosen fields through
 * queryOriginalArray. updateBatchSetTimeResult writes the given objects straight back with
 * updateDatas.
 */
package kd.hrmp.bes.business.domain.application.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalTaskMenuDomainServiceImpl implements IEvalTaskMenuDomainService{

    /**
     * 评估任务
     */
    private static final HRBaseServiceHelper BES_EVALTASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    /**
     * 根据ID查询
     * @param successPkIds 主键们
     * @return 可以更新的dy
     */
    @Override
    public DynamicObject[] queryDyByIds(List<Object> successPkIds) {

        QFilter filter = new QFilter("id", "in", successPkIds);
        // Only id, status, planned end date and source are loaded, so objects returned here carry
        // just those properties.
        return BES_EVALTASK_HELPER.query("id,evaltaskstatus,planenddate,tasksource", filter.toArray());

    }

    @Override
    public DynamicObject[] queryDyByIdsArray(List<Long> successPkIds) {
        QFilter filter = new QFilter("id", "in", successPkIds);
        return BES_EVALTASK_HELPER.loadDynamicObjectArray(filter.toArray());
    }

    @Override
    public DynamicObject[] queryPropertyByIds(String queryFields, List<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        // queryFields is passed through unchanged, so it has to be a field list that the helper
        // accepts.
        return BES_EVALTASK_HELPER.queryOriginalArray(queryFields,filter.toArray());
    }

    @Override
    public void updateBatchSetTimeResult(DynamicObject[] needUpdateDy) {
        BES_EVALTASK_HELPER.updateDatas(needUpdateDy);
    }
}
