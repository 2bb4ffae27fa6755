/*
 * Declares a lookup of one organization record by its primary key value.
 */
package kd.hrmp.bes.business.domain.org;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description: BOS组织领域栈接口
 */
public interface IBosOrgDomainService {
    DynamicObject queryById(Long pkValue);
}
