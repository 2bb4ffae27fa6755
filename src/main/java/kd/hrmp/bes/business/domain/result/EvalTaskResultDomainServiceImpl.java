/*
 * Builds display-ready result rows for one evaluation task, grouped by evaluation content.
 * getEvalTaskResult loads the task and derives two lookups from its content entries: content id to
 * indicator evaluation type, and content id to the first matching no-score indicator id. It then
 * groups the task's tracked per-object records by taskcontentid. getResultMapList turns each group
 * into field maps, and for contents of type "10" it adds the option vote rows of that indicator
 * from the record's noscoreentry collection. The class keeps no state apart from the two shared
 * service instances.
 */
package kd.hrmp.bes.business.domain.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;

/**
 * @description: 评价历史轨迹领域栈
 */

public class EvalTaskResultDomainServiceImpl {
	private static final EvalTaskDomainServiceImpl evalTaskDomainService = new EvalTaskDomainServiceImpl();
	private static final TrackEvalObjPerEntityService TRACK_EVAL_OBJ_PER_ENTITY_SERVICE =
			new TrackEvalObjPerEntityService();

	/**
	 * Keys of the returned map come only from the tracked records. A content with no records gets
	 * no key. A record whose taskcontentid is not among the task's content entries still appears,
	 * with a null indicatorevaltype.
	 */
	public Map<Long,List<Map<String, Object>>> getEvalTaskResult(Long taskId) {
		DynamicObject taskObj = evalTaskDomainService.queryById(taskId);
		Map<Long, String> contentIdAndType = getContentIdAndIndicatorEvalTypeMap(taskObj);
		Map<Long, Long> contentIdAndIndicatorId = getContentIdAndIndicatorId(taskObj);
		Map<Long, List<DynamicObject>> contentIdAndResultObjs = getContentIdAndResultObjs(taskId);
		HashMap<Long, List<Map<String, Object>>> contentIdAndResultList

				= new HashMap<>(contentIdAndResultObjs.size());
		for (Map.Entry<Long, List<DynamicObject>> contentIdAndResult : contentIdAndResultObjs.entrySet()) {
			Long contentId = contentIdAndResult.getKey();
			List<DynamicObject> resultList = contentIdAndResult.getValue();
			//获取贡献表对象集合
			contentIdAndResultList.put(contentId,getResultMapList(resultList, contentId, contentIdAndType, contentIdAndIndicatorId));
		}
		return contentIdAndResultList;
	}

	/**
	 * Produces one map per record, in the list's order. That order is the order queryByTaskId
	 * returned, because groupingBy keeps encounter order within each group.
	 */
	private List<Map<String, Object>> getResultMapList(List<DynamicObject> resultList, Long contentId, Map<Long, String> contentIdAndType, Map<Long, Long> contentIdAndIndicatorId) {
		List<Map<String, Object>> resultMapList = new ArrayList<>(resultList.size());
		for (DynamicObject result : resultList) {
			Map<String, Object> identifyAndValue = new HashMap<>(16);
			//评价对象
			identifyAndValue.put("pername", result.get("pername"));
			identifyAndValue.put("pernumber", result.getString("pernumber"));
			identifyAndValue.put("telephone", result.getString("telephone"));
			identifyAndValue.put("percompany", result.get("percompany"));
			identifyAndValue.put("peradminorg", result.get("peradminorg"));
			//总评价数
			identifyAndValue.put("totalevalnum", result.getInt("totalevalnum"));
			//豁免数
			identifyAndValue.put("waiverevalnum", result.getInt("waiverevalnum"));
			//完成数
			identifyAndValue.put("completeevalnum", result.getInt("completeevalnum"));
			//总分
			identifyAndValue.put("totalscore", result.getBigDecimal("totalscore"));
			//指标评价方式
			identifyAndValue.put("indicatorevaltype",contentIdAndType.get(contentId));
			//评价总体印象
			if(HRStringUtils.equals("10",contentIdAndType.get(contentId))){
				// Only type "10" contents get "totaleval". This step needs an entry for the
				// content in contentIdAndIndicatorId, because getTotalEvalMap compares against
				// that id.
				identifyAndValue.put("totaleval",getTotalEvalMap(result, contentIdAndIndicatorId.get(contentId)));
			}
			resultMapList.add(identifyAndValue);
		}
		return resultMapList;
	}

	/**
	 * Keeps only the noscoreentry rows whose indicator equals totalIndicatorId, in collection
	 * order, and copies four option fields from each. Rows are not sorted, so optsindicaseq is
	 * passed on as data and does not set the order. A record with no matching rows yields an empty
	 * list.
	 */
	private List<Map<String, Object>> getTotalEvalMap(DynamicObject result,Long totalIndicatorId) {
		//无得分选项数据承载了指标为`总体印象评分`得选项及选票数、占比
		DynamicObjectCollection noScoreEntries = result.getDynamicObjectCollection("noscoreentry");
		List<DynamicObject> totalIndicatorObjs = noScoreEntries.stream().filter(indicator -> {
			if (totalIndicatorId.compareTo(indicator.getLong("indicator")) == 0) {
				return true;
			}
			return false;
		}).collect(Collectors.toList());
		List<Map<String, Object>> totalIndicatorList
				= new ArrayList<>(totalIndicatorObjs.size());
		for (DynamicObject totalIndicatorObj : totalIndicatorObjs) {
			Map<String, Object> optAndValue = new HashMap<>(4);
			optAndValue.put("optname",totalIndicatorObj.get("optname"));
			optAndValue.put("optsindicaseq",totalIndicatorObj.getInt("optsindicaseq"));
			optAndValue.put("optvotes",totalIndicatorObj.getBigDecimal("optvotes"));
			optAndValue.put("optratio",totalIndicatorObj.getBigDecimal("optratio"));
			totalIndicatorList.add(optAndValue);
		}
		return totalIndicatorList;
	}

	/**
	 * 返回key为评价内容id，value为评价内容下得贡献数集合
	 * @param taskId
	 * @return
	 */
	private Map<Long,List<DynamicObject>> getContentIdAndResultObjs(Long taskId){
		// Each record is filed under its taskcontentid. For example, records with taskcontentid 5,
		// 5, 7 give key 5 with two records and key 7 with one.
		DynamicObject[] contentIdAndResult = TRACK_EVAL_OBJ_PER_ENTITY_SERVICE
				.queryByTaskId(taskId);
		//key 评价内容Id  value 贡献表集合
		return Arrays.stream(contentIdAndResult)
				.collect(Collectors.groupingBy(dy -> dy.getLong("taskcontentid")));
	}

	/**
	 * If two content entries share an id, the merge function keeps the first entry's type, so
	 * toMap does not throw on the duplicate key.
	 */
	private Map<Long,String> getContentIdAndIndicatorEvalTypeMap(DynamicObject taskObj){
		DynamicObjectCollection contentEntries = taskObj.getDynamicObjectCollection("contententryentity");
		//指标分组单选框取值,key为评价内容Id, value为评价方式
		return contentEntries.stream().
				collect(Collectors.toMap(contentEntry -> contentEntry.getLong("id"),
						contentEntry -> contentEntry.getString("indicatorevaltype"),
						(first, second) -> first));
	}

	/**
	 *
	 * @param evalTaskObj 评价任务DO
	 * @return Map key:评价内容ID value:评价总体印象指标Id;
	 */
	private Map<Long, Long> getContentIdAndIndicatorId(DynamicObject evalTaskObj) {
		// A content gets an entry only if one of its indicators has areacode "2", indicatortype
		// "A" and indicatorclassify "2". The first such indicator wins, and contents with no match
		// are absent from the map.
		DynamicObjectCollection evalContentCollection = evalTaskObj.getDynamicObjectCollection("contententryentity");
		Map<Long, Long> contentIdAndIndicatorId = new HashMap<>(evalContentCollection.size());
		for (DynamicObject contentObj : evalContentCollection) {
			DynamicObjectCollection indicatorSubEntry = contentObj.getDynamicObjectCollection("indicatorsubentry");
			Optional<Long> indicatorIdOp = indicatorSubEntry.stream().filter(indicator -> {
				if ("2".equals(indicator.getString("areacode")) &&
						"A".equals(indicator.getString("indicatortype")) &&
							//指标为【无打分指标】
						"2".equals(indicator.getString("indicatorclassify"))) {
					indicator.getString("indicatortype");
					return true;
				}
				return false;
			}).map(dy -> dy.getLong("id")).findFirst();
			if (indicatorIdOp.isPresent()) {
				Long indicatorId = indicatorIdOp.get();
				contentIdAndIndicatorId.put(contentObj.getLong("id"), indicatorId);
			}
		}
		return contentIdAndIndicatorId;
	}

}
