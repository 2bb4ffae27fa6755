package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;

/**
 * Monitoring side of an evaluation project. Unlike IEvalSubTaskDomainService, deletion takes task
 * objects rather than ids. Progress is returned as strings, kept separately for personal and team
 * evaluation. Results are computed per evaluated object and then summarised per evaluator.
 * completeEvalSubTask here has the same signature as the one in IEvalSubTaskDomainService.
 */
public interface ITrackDomainService {

	/**
	 * 保存/提交评测项目时生成评测对子任务
	 * 
	 * @param evalTasks
	 * @param dependData
	 */
	public void createTrackEvalObj(List<DynamicObject> evalTasks, EvalTaskDependOnDbData dependData);

	/**
	 * 保存/提交评测项目时调整评测对子任务
	 * 
	 * @param changeTasks
	 * @param dependData
	 */
	public void adjustTrackEvalObj(List<DynamicObject> changeTasks, EvalTaskDependOnDbData dependData);

	/**
	 * 删除评测项目时 删除生成的评测对监控任务
	 * 
	 * @param evalTasks
	 */
	public void deleteTrackEvalObj(List<DynamicObject> evalTasks);

	/**
	 * 获取评测项目评测个人的进展(如：3/4)
	 * 
	 * @param evalObjPerEntryIds
	 * @return
	 */
	public Map<Long, String> queryEvalProgressPer(List<Long> evalObjPerEntryIds);

	/**
	 * 获取评测项目评测团队的进展(如：3/4)
	 * 
	 * @param evalObjOrgEntryIds
	 * @return
	 */
	public Map<Long, String> queryEvalProgressOrg(List<Long> evalObjOrgEntryIds);

	/**
	 * 获取评测项目是否所有评测对已完成
	 * 
	 * @param evalObjPerEntryIds
	 * @return
	 */
	public Map<Long, Boolean> checkEvalProgress(List<Long> evalObjPerEntryIds);

	/**
	 * 获取评测项目下评测对总数量
	 * 
	 * @param evalTaskIds
	 * @return
	 */
	public Map<Long, Integer> getEvalEvaluatorNum(List<Long> evalTaskIds);

	/**
	 * 获取评测项目下评测主体总数量
	 * 
	 * @param evalTaskIds
	 * @return
	 */
	public Map<Long, Integer> getEvalEvalObjNum(List<Long> evalTaskIds);

	/**
	 * 监控中更新监控任务进度显示
	 * 
	 * @param evalTasks
	 */
	public void updateTrackProgress(List<DynamicObject> evalTasks);

	/**
	 * 监控中状态变更，下发子任务
	 * 
	 * @param evalTaskParByProcessMode
	 */
	public void completeEvalSubTask(Map<Boolean, List<DynamicObject>> evalTaskParByProcessMode);

	/**
	 * 计算评测对最终得分、等第、排名
	 * 
	 * @param evalTasks
	 */
	public void calcEvalObjResult(List<DynamicObject> evalTasks);

	/**
	 * 生成评测结果评测主体汇总
	 * 
	 * @param evalTasks
	 */
	public void calcEvaluatorResult(List<DynamicObject> evalTasks);

	/**
	 * 逐一生成实名评测结果
	 * 
	 * @param evalObjIdEvalSubTaskMap
	 * @param evalTask
	 * @param dependData
	 */
	public void generatorRealOneEvaluator(Map<Long, DynamicObject> evalObjIdEvalSubTaskMap, DynamicObject evalTask,
			EvalTaskDependOnDbData dependData);

	/**
	 * 逐一生成匿名评测结果
	 * 
	 * @param evalObjIdEvalSubTaskMap
	 * @param evalTask
	 * @param evaluatorNumber
	 */
	public void generatorAnonOneEvaluator(Map<Long, DynamicObject> evalObjIdEvalSubTaskMap, DynamicObject evalTask,
			String evaluatorNumber);

	/**
	 * 根据评测对查询全部实名主体
	 * 
	 * @param evalTaskIds
	 * @return
	 */
	public Map<Long, List<DynamicObject>> getEvalObjPerByEvalTaskId(List<Long> evalTaskIds);

	/**
	 * 根据评测对查询全部实名主体-获取的组织评测
	 * 
	 * @param evalTaskIds
	 * @return
	 */
	public Map<Long, List<DynamicObject>> getEvaluatorPerByEvalTaskId(List<Long> evalTaskIds);

	/**
	 * 根据评测任务获取未完成的评测主体
	 * 
	 * @param evalTaskIds
	 * @return
	 */
	public Map<Long, List<String>> getIncompleteEvaluator(List<Long> evalTaskIds);

}
