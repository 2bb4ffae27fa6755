/*
 * Read helpers over the organisation score tracking entity bes_trackevalobjorg, each building a
 * QFilter and passing it to the inherited query, queryOne, loadSingle or loadDynamicObjectArray
 * call. They differ in how much they load: one field, the noscoreentry rows, two counts or whole
 * objects, and none of them filters on a removal mark.
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

/**
 * 
 *组织评估得分跟踪表(评)实体服务类
 *
 *
 */
public class TrackEvalObjOrgEntityService extends AbstractBaseEntityService {
	//组织评估得分跟踪表(评)定义
	public TrackEvalObjOrgEntityService(){
	   super("bes_trackevalobjorg");
	}

	public DynamicObject queryOneById(Object id) {
		QFilter idFilter = new QFilter("id", "=", id ); // 不强调有效性
		return queryOne("objinfoorgentryid", idFilter.toArray());
	}
	
	public DynamicObject[] queryByTaskIdAndContentId(Long taskId,Long contentId) {
		// Matches rows of one evaluation task within one task content and loads only the
		// noscoreentry option-vote fields.
		QFilter idFilter = new QFilter("evaltask.id", "=", taskId).and("taskcontentid", "=", contentId);
		return query("noscoreentry,noscoreentry.evalindicatorentryid,noscoreentry.indicator,noscoreentry.optvotes,noscoreentry.optratio", idFilter.toArray());
	}
	
	public DynamicObject queryAllPropById(Long id) {
		 return loadSingle(id);
	}
	
	/**
	 * 根据评价对象分录Ids批量查询数据
	 * @param idList 对象ID
	 * @param taskId 任务
	 * @param contentId 范围
	 * @return 跟踪表
	 */
	public DynamicObject[] queryOrgByObjEntryId(List<Long> idList, Object taskId,Object contentId) {
		// All three conditions are added, so an entry id that belongs to another task or content
		// is not returned; full objects are loaded.
		QFilter idFilter = new QFilter("objinfoorgentryid", "in", idList);
		idFilter.and(new QFilter("evaltask.id", "=", taskId));
		idFilter.and(new QFilter("taskcontentid", "=", contentId));
		return loadDynamicObjectArray(idFilter.toArray());
	}
	
	/**
	 * 根据主键Ids批量查询数据
	 */
	public DynamicObject[] queryByIds(List<Object> pkIds) {
		QFilter filter=new QFilter("id","in",pkIds);
		// Only the completed and total evaluation counts are fetched for the given primary keys.
		return query("completeevalnum,totalevalnum",filter.toArray());
	}
}
