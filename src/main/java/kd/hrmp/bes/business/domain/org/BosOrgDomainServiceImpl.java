/*
 * Loads one record of the bos_org entity by its primary key value through a single shared
 * HRBaseServiceHelper, as the implementation of IBosOrgDomainService.
 */
package kd.hrmp.bes.business.domain.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: BOS组织领域栈
 */
public class BosOrgDomainServiceImpl implements IBosOrgDomainService {

	private final static HRBaseServiceHelper BOS_ORG_HELPER = new HRBaseServiceHelper("bos_org");

	@Override
	public DynamicObject queryById(Long pkValue) {
		return BOS_ORG_HELPER.loadSingle(pkValue);
	}

}
