/*
 * Access to the anonymous evaluator tracking entity bes_trackevaluatoranon. The two lookups by
 * primary key return only rows whose removemark is false. queryAllById and queryAllAnonByIds load
 * full objects whatever that mark holds, so the method a caller picks decides whether removed rows
 * come back.
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

/**
 * 
 *评价人跟踪表(匿)实体服务类
 *
 *
 */
public class TrackEvaluatorAnonEntityService extends AbstractBaseEntityService {
	//评价人跟踪表(匿)定义
	public TrackEvaluatorAnonEntityService(){
	   super("bes_trackevaluatoranon");
	}

	public DynamicObject queryOnById(Object id) {
		QFilter removeFilter = new QFilter("removemark", "=", Boolean.FALSE); // 强调有效性
		QFilter idFilter = new QFilter("id", "=", id);
		idFilter.and(removeFilter);
		return queryOne("evaluatoranonentryid,evaluatornumber", idFilter.toArray());
	}
	
	/**
	 * 根据PK批量查询评价人跟踪表
	 * @param pkIds 主键
	 * @return 跟踪表
	 */
	public DynamicObject[] queryByPkIds(List<Object> pkIds) {
		QFilter removeFilter = new QFilter("removemark", "=", Boolean.FALSE); // 强调有效性
		QFilter idFilter = new QFilter("id", "in", pkIds);
		idFilter.and(removeFilter);
		// Besides the counts, the anonymous account and the account in use are fetched for each
		// row.
		return query("evaluatoranonentryid,accountanon,evaluatornumber,usingaccount,completeevalnum,totalevalnum", idFilter.toArray());
	}
	
	public DynamicObject queryAllById(Object id) {
		return loadSingle(id);
	}
	
	/**
	 * 根据匿名评价人ID批量获取跟踪表信息
	 * @param ids 匿名人员ID
	 * @return 评价人
	 */
	public DynamicObject[] queryAllAnonByIds(List<Long> ids) {
		QFilter idFilter = new QFilter("evaluatoranonentryid", "in", ids);
		// Keyed by anonymous evaluator entry id rather than primary key, and not limited to a task
		// or content.
		return loadDynamicObjectArray(idFilter.toArray());
	}
}
