/*
 * Contract for fetching a single evaluation body record by its id.
 */
package kd.hrmp.bes.business.domain.application.body;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEvalBodyDomainService {

    DynamicObject queryEvalBodyById(Long evalBodyId);

}
