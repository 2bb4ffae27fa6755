package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Sub-task lifecycle of an evaluation project. Sub-tasks are created or adjusted on save and
 * submit, deleted with the project, and progress is reported as done/total pairs.
 */
public interface IEvalSubTaskDomainService {

	/**
	 * 保存/提交评测项目时生成评测对子任务
	 * 
	 * @param evalTasks
	 * @param dependData
	 */
	public void createEvalSubTaskByEvalTaskObj(List<DynamicObject> evalTasks, EvalTaskDependOnDbData dependData);

	/**
	 * 保存/提交评测项目时调整评测对子任务
	 * 
	 * @param evalTasks
	 * @param dependData
	 */
	public void adjustEvalSubTaskByEvalTaskObj(List<DynamicObject> evalTasks, EvalTaskDependOnDbData dependData);

	/**
	 * 删除评测项目时删除生成的评测对子任务
	 * 
	 * @param evalContentIds
	 */
	public void deleteEvalSubTaskByEvalTaskId(List<Long> evalContentIds);

	/**
	 * 获取评测对子任务进展(如：3/4)
	 * 
	 * @param evalTaskIds
	 * @return
	 */
	public Map<Long, Pair<Integer, Integer>> getEvalTotalProgressByEvalTask(List<Long> evalTaskIds);

	public void completeEvalSubTask(Map<Boolean, List<DynamicObject>> evalTaskParByProcessMode);

	/**
	 * The real-name variant uses dependData. The anonymous one below takes an evaluator number
	 * string instead.
	 */
	public void noEvaluatorRealSupplementaryValue(Map<Long, DynamicObject> evalObjIdEvalSubTaskMap, DynamicObject evalTaskObj,
			EvalTaskDependOnDbData dependData);

	public void noEvaluatorAnonSupplementaryValue(Map<Long, DynamicObject> evalObjIdEvalSubTaskMap, DynamicObject evalTaskObj,
			String evaluatorNumber);

}
