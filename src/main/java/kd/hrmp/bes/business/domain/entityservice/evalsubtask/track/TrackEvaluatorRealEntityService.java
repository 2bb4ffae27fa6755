/*
 * Access to the real-name evaluator tracking entity bes_trackevaluatorreal, covering internal
 * employees and outside evaluators. Lookups by primary key return only rows whose removemark is
 * false, while queryAllById and queryAllRealByIds ignore that mark. queryAllRealByIds is the only
 * method here that calls hrBaseServiceHelper directly, which lets it pass a sort order.
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

/**
 * 
 *评价人跟踪表(实)实体服务类
 *
 *
 */
public class TrackEvaluatorRealEntityService extends AbstractBaseEntityService {
	//评价人跟踪表(实)定义
	public TrackEvaluatorRealEntityService(){
	   super("bes_trackevaluatorreal");
	}

	public DynamicObject queryOnById(Object id) {
		QFilter removeFilter = new QFilter("removemark", "=", Boolean.FALSE); // 强调有效性
		QFilter idFilter = new QFilter("id", "=", id);
		idFilter.and(removeFilter);
		// Loads the evaluator source together with both the internal-person and the outsider
		// identifiers, plus user and evaluation body ids, so the row can be read whichever kind of
		// evaluator it holds.
		return queryOne("evaluatorsource,evalinternalper.id,evaluatorrealentryid,evaloutsiderentryid,evalorouttel,user.id,evalbody.id,evaloroutname", idFilter.toArray());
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
		return query("evaluatorsource,evaluatorrealentryid,evalinternalper,evaloutsiderentryid,completeevalnum,totalevalnum", idFilter.toArray());
	}
	
	public DynamicObject queryAllById(Object id) {
		return loadSingle(id);        
	}

	/**
	 * 不过滤removemark标识有效性字段
	 *
	 * @param ids 内部员工或外部人员id数组
	 * @param taskId 任务id
	 * @param contentId 任务范围id
	 * @return 跟踪表集合
	 */
	public DynamicObject[] queryAllRealByIds(List<Long> ids, Long taskId, Long contentId) {
		// The same id list is tested against both the internal-person id and the outsider entry
		// id, joined with or, and the task and content conditions are then added with and.
		QFilter idFilter = new QFilter("evalinternalper.id", "in", ids);
		idFilter.or(new QFilter("evaloutsiderentryid", "in", ids));
		idFilter.and(new QFilter("evaltask.id", "=", taskId));
		idFilter.and(new QFilter("taskcontentid", "=", contentId));
		// Rows come back ordered by evaluator source, then by evaluator number, with the primary
		// key as the final tie-breaker so rows with equal numbers keep a fixed order.
		String orderBy = "evaluatorsource asc,evaloroutnumber asc,id asc";
		return hrBaseServiceHelper.query("evaluatorsource,taskcontentid,evaltask,evaloroutname,evaloroutnumber,evalorouttel,evaloroutcompany,evaloroutadminorg,evaloroutpos,evaloroutstdpos,evaloroutjob,evalinternalper.id,evaloutsiderentryid", idFilter.toArray(), orderBy);
	}
}
