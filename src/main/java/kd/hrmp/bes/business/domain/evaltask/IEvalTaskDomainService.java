package kd.hrmp.bes.business.domain.evaltask;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hrmp.bes.common.dto.evalrel.AdjustEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.DeleteEvalRelationDto;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

/**
 * Domain operations on evaluation tasks. Lifecycle calls come in three forms. By-id forms take
 * task id lists and return nothing. By-operation forms return an OperationResult, which carries
 * the per-task outcome. Page forms take task objects that are already loaded. The two schedule
 * methods are meant for timed triggers, and scheduleStartUp returns a list of task ids.
 * getEvaluatorTypeEnumByTask has two overloads: one resolves by task id alone, the other also
 * takes a content id.
 */
public interface IEvalTaskDomainService {

    /**
     * create evaltask by tpl
     *
     * @param tplEvalTaskId
     * @return DynamicObject
     */
    DynamicObject createEvalTaskByTpl(Long tplEvalTaskId);

    /**
     * create eval task token params:
     *
     * @param evalTaskParams
     * @return return Map<String, Object>
     */
    Map<String, Object> createEvalTaskPerRealName(Map<String, Object> evalTaskParams);

    /**
     * create eval task token params:
     *
     * @param evalTaskParams
     * @return return Map<String, Object>
     */
    Map<String, Object> createEvalTaskPerAnonymous(Map<String, Object> evalTaskParams);

    /**
     * delete tpl eval task by tpl task id
     *
     * @param tplEvalTaskId
     */
    void deleteTplEvalTaskByTplId(Long tplEvalTaskId);

    /**
     * query by task ids
     *
     * @param taskIds
     * @return Map<Long, String>
     */
    Map<Long, String> queryByIds(List<Long> taskIds);

    /**
     * start up task
     *
     * @param taskIds
     * @return void
     */
    void startUpEvalTask(List<Long> taskIds);

    /**
     * suspend task
     *
     * @param taskIds
     * @return void
     */
    void suspendEvalTask(List<Long> taskIds);

    /**
     * completed task
     *
     * @param taskIds
     * @return void
     */
    void completedEvalTask(List<Long> taskIds);

    /**
     * delete evaltask by id
     *
     * @param taskIds
     * @return void
     */
    void deleteEvalTaskById(List<Long> taskIds);

    /**
     * terminate eval task.
     *
     * @param taskParams : key taskId, value opName.
     * @return OperationResult
     */
    OperationResult terminateEvalTask(Map<Long, Object> taskParams);

    /**
     * completed eval task.
     *
     * @param taskIds
     * @return OperationResult
     */
    OperationResult completedEvalTaskByOp(List<Long> taskIds);

    /**
     * adjust task end date.
     *
     * @param taskMap : key taskId, value endDate.
     * @return OperationResult
     */
    OperationResult adjustTaskEndDate(Map<Long, Date> taskMap);

    /**
     * page start up eval task
     *
     * @param taskDy
     * @return void
     */
    void pageStartUpEvalTask(DynamicObject taskDy);

    /**
     * page start up eval task batch
     *
     * @param taskDys
     * @return void
     */
    void pageStartUpEvalTaskBatch(DynamicObject[] taskDys);

    /**
     * page new eval task generate subTask & track obj
     *
     * @param needGenerateSubTask
     * @return
     */
    void generateEvalSubTaskAndTrackObj(DynamicObject[] needGenerateSubTask);

    /**
     * page suspend eval task
     *
     * @param taskDys
     * @return void
     */
    void pageSuspendEvalTask(DynamicObject[] taskDys);

    /**
     * page completed eval task
     *
     * @param taskDys
     * @param allowManual
     * @return void
     */
    void pageCompletedEvalTask(DynamicObject[] taskDys, boolean allowManual);

    /**
     * query task dyn object by body ids
     *
     * @param bodyIds
     * @return DynamicObject[]
     */
    DynamicObject[] queryTaskDynamicObjByBodyIds(List<Long> bodyIds);

    /**
     * query task dyn object by body id
     *
     * @param bodyId
     * @return DynamicObject[]
     */
    DynamicObject[] queryTaskDynamicObjByBodyId(Long bodyId);

    /**
     * get evaluator type enum by task
     *
     * @param taskId
     * @return EvaluatorTypeEnum
     */
    EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long taskId);

    /**
     * get evaluator type enum by task
     *
     * @param taskId
     * @param evalContentId
     * @return EvaluatorTypeEnum
     */
    EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long taskId, Long evalContentId);

    /**
     * refresh eval result by task ids.
     *
     * @param taskIds
     * @return void
     */
    void refreshEvalResult(List<Long> taskIds);

    /**
     * generate sub task by content, & task is No evaluators
     *
     * @param contentEvalTasks
     * @param execType
     * @return void
     */
    void noEvaluatorGeneratorSubTask(Map<Long, DynamicObject> contentEvalTasks, Long execType);

    /**
     * Takes a primitive long, so a null adjustment id cannot be passed in. The caller has to
     * resolve the id before calling.
     */
    void adjustingEvaluationRelationships(long adjustId);

    /**
     * 定时任务开始时间触发启动
     */
    List<Long> scheduleStartUp();

    /**
     * 到定时任务结束时触发完成
     */
    void scheduleComplete();

    /**
     * 调整评价任务评价关系
     */
    Map<Long, Map<String, Object>> adjustEvalRelation(List<AdjustEvalRelationDto> requestDtos);

    /**
     * 删除评价关系校验
     *
     * @param requestDtos
     * @return
     */
    Map<DeleteEvalRelationDto, String> deleteEvalRelVerify(List<DeleteEvalRelationDto> requestDtos);

    /**
     * 评价者未完成
     *
     * @param taskIds
     * @return
     */
    public Map<Long, List<String>> getIncompleteEvaluator(List<Long> taskIds);

    /**
     * 根据id查询任务数据
     * @param taskId
     * @return
     */
    public DynamicObject queryById(Long taskId);
}
