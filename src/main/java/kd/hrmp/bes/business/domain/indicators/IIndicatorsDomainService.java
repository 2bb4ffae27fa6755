/*
 * Contract for loading one evaluation indicator record by its primary key.
 */
package kd.hrmp.bes.business.domain.indicators;

import kd.bos.dataentity.entity.DynamicObject;

public interface IIndicatorsDomainService {
    DynamicObject queryById(Long pkValue);
}
