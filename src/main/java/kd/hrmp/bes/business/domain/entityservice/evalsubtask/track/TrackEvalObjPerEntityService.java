/*
 * Read helpers over the personal score tracking entity bes_trackevalobjper, built like the
 * organisation version but keyed by objinfoperentryid. queryByTaskId also loads all rows of a
 * task, with person details, counts and the no-score option breakdown. Each method builds a
 * QFilter and hands it to an inherited query or load call, and no method here checks a removal
 * mark.
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

/**
 * 个人评估得分跟踪表(评)实体服务类
 *
 *
 */
public class TrackEvalObjPerEntityService extends AbstractBaseEntityService {
	// 个人评估得分跟踪表(评)定义
	public TrackEvalObjPerEntityService() {
		super("bes_trackevalobjper");
	}

	public DynamicObject queryOnById(Object id) {
		QFilter idFilter = new QFilter("id", "=", id); // 不强调有效性
		// Selects just the evaluated-person entry id of the row with this primary key.
		return queryOne("objinfoperentryid", idFilter.toArray());
	}

	public DynamicObject[] queryByIds(List<Object> pkIds) {
		QFilter filter = new QFilter("id", "in", pkIds);
		// Only the completed and total evaluation counts are fetched for the given primary keys.
		return query("completeevalnum,totalevalnum", filter.toArray());
	}

	public DynamicObject[] queryByTaskIdAndContentId(Long taskId, Long contentId) {
		QFilter idFilter = new QFilter("evaltask.id", "=", taskId).and("taskcontentid", "=", contentId);
		return query(
				"noscoreentry,noscoreentry.evalindicatorentryid,noscoreentry.indicator," +
						"noscoreentry.optvotes,noscoreentry.optratio",
				idFilter.toArray());
	}

	/**
	 * 根据任务id查询跟踪表记录
	 *
	 * @param taskId 任务id
	 * @return 跟踪表
	 */
	public DynamicObject[] queryByTaskId(Long taskId) {
		QFilter idFilter = new QFilter("evaltask.id", "=", taskId);
		// Unlike queryByTaskIdAndContentId, this spans every task content of the task and returns
		// taskcontentid to tell the contents apart, along with option sequence and name for each
		// no-score entry.
		return query("noscoreentry,"
				+ "taskcontentid,"
				+ "totalscore,,"
				+ "pername,,"
				+ "pernumber,,"
				+ "telephone,,"
				+ "percompany,,"
				+ "peradminorg,,"
				+ "totalevalnum,,"
				+ "waiverevalnum,,"
				+ "completeevalnum,,"
				+ "noscoreentry.evalindicatorentryid,"
				+ "noscoreentry.indicator,"
				+ "noscoreentry.optsindicaseq,"
				+ "noscoreentry.optvotes,"
				+ "noscoreentry.optname,"
				+ "noscoreentry.optratio", idFilter.toArray());
	}

	public DynamicObject queryAllPropById(Long id) {
		return loadSingle(id);
	}

	/**
	 * 按照给定的被评价人的id,找到所有的跟踪表记录
	 *
	 * @param idList    被评价人id
	 * @param taskId    任务
	 * @param contentId 范围id
	 * @return 跟踪表
	 */
	public DynamicObject[] queryByObjEntryId(List<Long> idList, Object taskId, Object contentId) {
		QFilter idFilter = new QFilter("objinfoperentryid", "in", idList);
		idFilter.and(new QFilter("evaltask.id", "=", taskId));
		idFilter.and(new QFilter("taskcontentid", "=", contentId));
		// Loads full objects meeting all three conditions: the entry id is in the list, the task
		// matches and the task content matches.
		return loadDynamicObjectArray(idFilter.toArray());
	}
}
