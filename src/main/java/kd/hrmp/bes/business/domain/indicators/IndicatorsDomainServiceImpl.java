/*
 * Loads one evaluation indicator record by primary key, through a static helper bound to the
 * bes_evalindicator entity.
 */
package kd.hrmp.bes.business.domain.indicators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IndicatorsDomainServiceImpl implements IIndicatorsDomainService{
    private static final HRBaseServiceHelper BES_EVALINDICATOR_HELPER = new HRBaseServiceHelper("bes_evalindicator");

    @Override
    public DynamicObject queryById(Long pkValue) {
        return BES_EVALINDICATOR_HELPER.loadSingle(pkValue);
    }
}
