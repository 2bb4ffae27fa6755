/*
 * Reads and updates evaluation template records of the bes_evaltemp entity through one shared
 * static helper. Each method builds QFilter conditions on the enable flag, the default flag, the
 * id, or the indicator entry's indicatorbase field, and hands them to that helper. No state is
 * kept beyond the helper, so the methods can be called in any order.
 */
package kd.hrmp.bes.business.domain.evaltpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalTplDomainServiceImpl implements IEvalTplDomainService{

    /**
     * One helper bound to the bes_evaltemp entity, shared by every instance and every method in
     * this class.
     */
    private static final HRBaseServiceHelper BES_EVALTEMP_HELPER = new HRBaseServiceHelper("bes_evaltemp");

    @Override
    public DynamicObject[] queryTplDynamicObjByIndicatorIds(List<Long> indicatorsIdList) {
        // Matches enabled templates (enable = "1") that hold at least one indicator entry whose
        // indicatorbase is in the given list. It selects only id, name and the entry's
        // indicatorbase.
        QFilter qFilter = new QFilter("indicatorentryentity.indicatorbase", "in", indicatorsIdList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        qFilter.and(enableFilter);
        return BES_EVALTEMP_HELPER.queryOriginalArray("id,name,indicatorentryentity.indicatorbase", qFilter.toArray());
    }

    @Override
    public DynamicObject queryTplDynamicObjId(Long evalTplId) {
        return BES_EVALTEMP_HELPER.queryOne(evalTplId);
    }

    @Override
    public DynamicObject[] queryDynamicObjByIds(List<Object> idList) {
        QFilter qFilter = new QFilter("id", "in", idList);
        return BES_EVALTEMP_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    @Override
    public DynamicObject queryDynamicObjById(Long id) {
        return BES_EVALTEMP_HELPER.loadSingle(id);
    }

    @Override
    public DynamicObject[] queryDynamicObjByIdsProperty(List<Object> idList) {
        // idList works as an exclusion set. The result is the default templates (default = "1")
        // whose id is outside the list, loaded as full objects.
        QFilter qFilter = new QFilter("id", "not in", idList);
        QFilter filter = new QFilter("default", "=", "1");
        qFilter.and(filter);
        return BES_EVALTEMP_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    @Override
    public void update(DynamicObject[] dynamicObjects) {
        BES_EVALTEMP_HELPER.update(dynamicObjects);
    }

    @Override
    public DynamicObject[] queryByIndicatorIds(List<Long> indicatorIds) {
        // Applies the same enable and indicatorbase conditions as
        // queryTplDynamicObjByIndicatorIds, joined in the other order and read through query. It
        // returns name plus the whole indicator entry collection.
        QFilter filter = new QFilter("enable",QCP.equals,"1");
        QFilter filterEntity = new QFilter("indicatorentryentity.indicatorbase", QCP.in, indicatorIds);
        filter.and(filterEntity);
        return BES_EVALTEMP_HELPER.query("name,indicatorentryentity",filter.toArray());
    }

    @Override
    public DynamicObject[] queryTplOriginByIds(List<Long> pkIdList) {
        // Returns the default templates excluding the given ids, like
        // queryDynamicObjByIdsProperty, but reads a flat field list that adds number, org name,
        // evaluation object category, and the evaluation scene's id and name.
        QFilter defaultFilter = new QFilter("default",QCP.equals,"1");
        QFilter pkIdFilter = new QFilter("id",QCP.not_in,pkIdList);
        defaultFilter.and(pkIdFilter);
        return BES_EVALTEMP_HELPER.queryOriginalArray(
            "id,name,number,org.name,evalobjcat,evalscen.fbasedataid_id,evalscen.fbasedataid.name",defaultFilter.toArray());
    }
}
