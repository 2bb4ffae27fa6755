/*
 * Builds, reconciles, completes and reports on evaluation sub-tasks, and all storage goes through
 * one EvalSubTaskEntityService. Creation asks GeneratorFactory for a generator per task content
 * entry, then replaces every stored sub-task of those content ids with the generated set.
 * Adjustment instead compares generated and stored sub-tasks per content entry. The comparison
 * uses an (evaluated-object entry id, evaluator id) pair and is done separately for internal and
 * external evaluators, so only stale rows are deleted and only unmatched new rows are saved. The
 * remaining methods mark unevaluated sub-tasks as abstained or removed, fill in evaluators on
 * already-evaluated sub-tasks, and count progress per task.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.AbstractEvalSubTaskGenerator;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.GeneratorFactory;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
import kd.hrmp.bes.common.utils.DynamicObjectIdUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public class EvalSubTaskDomainServiceImpl implements IEvalSubTaskDomainService {

    private static final Log log = LogFactory.getLog(EvalSubTaskDomainServiceImpl.class);

    /**
     * This entity service is obtained once per instance from BesServiceFactory. Every query, save
     * and delete below uses it.
     */
    private final EvalSubTaskEntityService evalSubTaskEntityService = BesServiceFactory.getService(EvalSubTaskEntityService.class);

    /**
     * 根据评估任务列表创建评估子任务.
     * @param evalTaskList 评估任务列表.
     * @param evalTaskDependOnDbData 评估任务相关信息.
     */
    @Override
    public void createEvalSubTaskByEvalTaskObj(List<DynamicObject> evalTaskList, EvalTaskDependOnDbData evalTaskDependOnDbData) {
        // Sub-tasks from all tasks are gathered first, so the store is touched by a single delete
        // and a single save at the end.
        List<DynamicObject> allEvalSubTask = Lists.newArrayList();
        for (DynamicObject evalTaskObj : evalTaskList) {
            List<DynamicObject> subTaskList = Lists.newArrayList();
            DynamicObjectCollection contentColl = evalTaskObj.getDynamicObjectCollection("contententryentity");
            for (DynamicObject content : contentColl) {
                // A generator is created for each task and content pair. generateSubTask then
                // yields the rows for that content entry.
                AbstractEvalSubTaskGenerator generator = GeneratorFactory.createGenerator(evalTaskObj, content, evalTaskDependOnDbData);
                List<DynamicObject> evalSubTask = generator.generateSubTask();
                log.info("contentId: {}, evalSubTask Size: {}", content.getPkValue(), evalSubTask.size());
                subTaskList.addAll(evalSubTask);
            }
            allEvalSubTask.addAll(subTaskList);
        }
        // Content ids come from every content entry of every task, including entries that
        // generated nothing. The stored sub-tasks of those entries are therefore deleted as well.
        List<Long> contentIdList = evalTaskList.stream().flatMap(evalTask -> evalTask.getDynamicObjectCollection("contententryentity").stream()
                .map(contentEntry -> contentEntry.getLong("id"))).collect(Collectors.toList());
        // The delete by content id runs before the save, so the save that follows is not undone by
        // it.
        deleteEvalSubTaskByEvalTaskId(contentIdList);
        saveSubTask(allEvalSubTask);
    }

    /**
     * 根据修改后的评估任务调整评估子任务.
     * @param evalTaskList 评估任务列表.
     * @param evalTaskDependOnDbData 评估任务相关信息.
     */
    @Override
    public void adjustEvalSubTaskByEvalTaskObj(List<DynamicObject> evalTaskList, EvalTaskDependOnDbData evalTaskDependOnDbData) {
        List<Long> ids = DynamicObjectIdUtils.getIds(evalTaskList);
        List<DynamicObject> dbEvalSubList = evalSubTaskEntityService.queryListByEvalTaskIdList(ids);
        // Stored sub-tasks are keyed by taskcontentid. A content entry with no stored rows maps to
        // nothing, so get returns null; evalSubTaskParByDataSource treats null as empty.
        Map<Long, List<DynamicObject>> evalSubTaskGroupContent = dbEvalSubList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
        // Stored sub-tasks are fetched for every task id, and the content entries of every task
        // are walked.
        List<DynamicObject> allGenEvalSubTaskList = Lists.newArrayList();
        List<Long> allDelEvalSubTaskIdList = Lists.newArrayList();

        for (DynamicObject evalTaskObj : evalTaskList) {
            DynamicObjectCollection contentColl = evalTaskObj.getDynamicObjectCollection("contententryentity");
            for (DynamicObject content : contentColl) {
                String specificEvaluator = content.getString("specificevaluator");
                // 指定评估人为"20"的评估内容不做调整
                if ("20".equals(specificEvaluator)) {
                    continue;
                }
                long contentId = content.getLong("id");
                // This may be null when the content entry has no stored sub-tasks yet. In that
                // case every generated row is treated as new.
                List<DynamicObject> curContentDbEvalSubTask = evalSubTaskGroupContent.get(contentId);
                AbstractEvalSubTaskGenerator generator = GeneratorFactory.createGenerator(evalTaskObj, content, evalTaskDependOnDbData);
                // 新生成的评估子任务，有ID相同，检查评估对象概述信息是否进行修改
                List<DynamicObject> curContentNewEvalSubTaskList = generator.generateSubTask();
                // 评估对象类型，"10"按人员分录匹配，其余按组织分录匹配
                String evalObjType = content.getString("evaledobjtype");
                if ("10".equals(evalObjType)) {
                    evalSubTaskAdjust(allGenEvalSubTaskList, allDelEvalSubTaskIdList, curContentDbEvalSubTask, curContentNewEvalSubTaskList, "objinfoperentryid");
                } else {
                    evalSubTaskAdjust(allGenEvalSubTaskList, allDelEvalSubTaskIdList, curContentDbEvalSubTask, curContentNewEvalSubTaskList, "objinfoorgentryid");
                }
            }
        }
        log.info("EvalSubTaskDomainServiceImpl.adjustEvalSubTaskByEvalTaskObj.allDelEvalSubTaskIdList: {}", allDelEvalSubTaskIdList);
        // The delete is called only when at least one stale sub-task was found.
        if (CollectionUtils.isNotEmpty(allDelEvalSubTaskIdList)) {
            evalSubTaskEntityService.delete(allDelEvalSubTaskIdList.toArray());
        }
        // Only generated sub-tasks with no stored match are saved. Matched stored rows stay as
        // they are, and their generated copies are dropped.
        if (CollectionUtils.isNotEmpty(allGenEvalSubTaskList)) {
            saveSubTask(allGenEvalSubTaskList);
        }
    }

    /**
     * 里面有添加删除评估子任务的数据，也有评估对象有变化，但是ID没变的情况，需要进行处理.
     *
     * @param allGenEvalSubTaskList 添加的评估子任务.
     * @param allDelEvalSubTaskIdList 删除的评估子任务ID.
     * @param curContentDbEvalSubTask 当前评估内容的评估子任务列表.
     * @param curContentNewEvalSubTaskList 当前评估内容的新生成的评估子任务列表.
     * @param evalObjEntryKey 评估对象值.
     */
    private void evalSubTaskAdjust(List<DynamicObject> allGenEvalSubTaskList, List<Long> allDelEvalSubTaskIdList, List<DynamicObject> curContentDbEvalSubTask, List<DynamicObject> curContentNewEvalSubTaskList, String evalObjEntryKey) {
        // 数据库已有的评估子任务进行分组
        Map<Boolean, List<DynamicObject>> dbEvalSubTaskPar = evalSubTaskParByDataSource(curContentDbEvalSubTask);
        // 新生成的评估子任务进行分组
        Map<Boolean, List<DynamicObject>> newGenSubTaskPar = evalSubTaskParByDataSource(curContentNewEvalSubTaskList);

        // 根据数据源处理删除与添加评估子任务
        List<DynamicObject> employeeDbEvalSubTaskList = dbEvalSubTaskPar.get(Boolean.TRUE);
        // Internal evaluators are matched on (evaluated-object entry id, evalinternalper base-data
        // id).
        List<Pair<Long, Long>> employeeDbEvalSubTaskPair = getMatchKey(employeeDbEvalSubTaskList, evalObjEntryKey, "evalinternalper");

        List<DynamicObject> employeeNewEvalSubTaskList = newGenSubTaskPar.get(Boolean.TRUE);
        List<Pair<Long, Long>> employeeNewEvalSubTaskPair = getMatchKey(employeeNewEvalSubTaskList, evalObjEntryKey, "evalinternalper");
        // For example, stored pairs are (A,1) and (A,2), and generated pairs are (A,2) and (A,3).
        // The stored row for (A,1) is queued for deletion, the generated (A,3) is queued for
        // saving, and (A,2) is left alone.
        findDeleteEvalSubTask(allDelEvalSubTaskIdList, evalObjEntryKey, employeeDbEvalSubTaskList, employeeNewEvalSubTaskPair, "evalinternalper");
        // 找到在数据库中没有的添加，因为只有行编号有变换，数据库中key为 评估对象，评估人确认只要有一个不相同就需要添加
        findNewEvalSubTask(allGenEvalSubTaskList, employeeNewEvalSubTaskList, evalObjEntryKey, employeeDbEvalSubTaskPair, "evalinternalper.id");

        // 外部评估人处理
        List<DynamicObject> outDbEvalSubTaskList = dbEvalSubTaskPar.get(Boolean.FALSE);
        // External evaluators are matched on the evaloutsiderentryid value instead of the internal
        // person.
        List<Pair<Long, Long>> outDbEvalSubTaskPair = getMatchKey(outDbEvalSubTaskList, evalObjEntryKey, "evaloutsiderentryid");
        List<DynamicObject> outNewEvalSubTaskList = newGenSubTaskPar.get(Boolean.FALSE);
        List<Pair<Long, Long>> outNewEvalSubTaskPair = getMatchKey(outNewEvalSubTaskList, evalObjEntryKey, "evaloutsiderentryid");

        // External rows go through the same delete-then-add comparison. They are never compared
        // against internal rows, so a pair can match only within its own source.
        findDeleteEvalSubTask(allDelEvalSubTaskIdList, evalObjEntryKey, outDbEvalSubTaskList, outNewEvalSubTaskPair, "evaloutsiderentryid");
        findNewEvalSubTask(allGenEvalSubTaskList, outNewEvalSubTaskList, evalObjEntryKey, outDbEvalSubTaskPair, "evaloutsiderentryid");
    }

    /**
     * The method keeps each generated sub-task whose (object entry id, evaluator id) pair is
     * absent from the stored pairs. Pair compares by value, so boxed Long ids match by number, and
     * List.contains scans the whole list for each row.
     */
    private void findNewEvalSubTask(List<DynamicObject> allGenEvalSubTaskList, List<DynamicObject> curContentNewEvalSubTaskList, String evalObjEntryKey, List<Pair<Long, Long>> evaluatorDbEvalSubTaskPair, String evaluatorKey) {
        List<DynamicObject> newSaveEvalSubTaskList = curContentNewEvalSubTaskList.stream().filter(obj -> {
            long evalObjKey = obj.getLong(evalObjEntryKey);
            long evaluatorId = obj.getLong(evaluatorKey);
            return !evaluatorDbEvalSubTaskPair.contains(Pair.of(evalObjKey, evaluatorId));
        }).collect(Collectors.toList());
        allGenEvalSubTaskList.addAll(newSaveEvalSubTaskList);
    }

    /**
     * The method queues the id of each stored sub-task whose pair does not appear among the newly
     * generated pairs.
     */
    private void findDeleteEvalSubTask(List<Long> allDelEvalSubTaskIdList, String evalObjEntryKey, List<DynamicObject> dbEvalSubTaskList, List<Pair<Long, Long>> newEvalSubTaskPair, String evaluatorKey) {
        for (DynamicObject dbEvalSubTask : dbEvalSubTaskList) {
            long evalObjEntryId = dbEvalSubTask.getLong(evalObjEntryKey);
            long evaluatorId = DynamicObjectIdUtils.getBaseDataId(dbEvalSubTask, evaluatorKey);
            Pair<Long, Long> matchKey = Pair.of(evalObjEntryId, evaluatorId);
            if (!newEvalSubTaskPair.contains(matchKey)) {
                long delEvalSubTaskId = dbEvalSubTask.getLong("id");
                allDelEvalSubTaskIdList.add(delEvalSubTaskId);
            }
        }
    }

    /**
     * 将评估子任务按数据源分组.
     *
     * @param curContentDbEvalSubTask 数据库中存在的评估子任务.
     * @return Map<data source key, data source value> data source value：false外部，true内部.
     */
    private Map<Boolean, List<DynamicObject>> evalSubTaskParByDataSource(List<DynamicObject> curContentDbEvalSubTask) {
        // Null or empty input returns both keys mapped to empty lists. Callers can then call
        // get(TRUE) and get(FALSE) and stream the results without null checks.
        if (CollectionUtils.isEmpty(curContentDbEvalSubTask)) {
            Map<Boolean, List<DynamicObject>> nullMap = Maps.newHashMapWithExpectedSize(2);
            nullMap.put(Boolean.TRUE, Collections.emptyList());
            nullMap.put(Boolean.FALSE, Collections.emptyList());
            return nullMap;
        }
        // partitioningBy always yields both keys. An evaluatorsource of "1" goes under TRUE, and
        // any other value, including null, goes under FALSE.
        return curContentDbEvalSubTask.stream().collect(Collectors.partitioningBy(
                obj -> "1".equals(obj.getString("evaluatorsource"))
        ));
    }

    /**
     * This builds pairs of (long value of leftKey, base-data id read from rightKey), one per
     * sub-task and in list order.
     */
    private List<Pair<Long, Long>> getMatchKey(List<DynamicObject> evalSubTaskList, String leftKey, String rightKey) {
        return evalSubTaskList.stream().map(obj -> Pair.of(obj.getLong(leftKey), DynamicObjectIdUtils.getBaseDataId(obj, rightKey)))
                .collect(Collectors.toList());
    }

    public void saveSubTask(List<DynamicObject> subTaskList) {
        // The list is passed as an array in one call. An empty list becomes an empty array.
        evalSubTaskEntityService.save(subTaskList.toArray(new DynamicObject[0]));
    }

    /**
     * 按评估内容id删除评估子任务.
     * @param evalContentIds 评估内容id列表
     */
    @Override
    public void deleteEvalSubTaskByEvalTaskId(List<Long> evalContentIds) {
        // Deletes sub-tasks by taskcontentid, not by task id, whatever the removemark value.
        QFilter idFilter = new QFilter("taskcontentid", "in", evalContentIds);
        evalSubTaskEntityService.deleteByFilter(idFilter.toArray());
    }

    /**
     * 查询评估任务进度.
     * @param evalTaskIdList 评估任务id列表
     * @return Map<评估任务ID, Pair<评估子任务数量，评估完成数量>>
     */
    @Override
    public Map<Long, Pair<Integer, Integer>> getEvalTotalProgressByEvalTask(List<Long> evalTaskIdList) {
        QFilter evalTaskFilter = new QFilter("evaltask.id", "in", evalTaskIdList);
        QFilter removeMarkFilter = getRemoveMarkFilter();
        // Only sub-tasks not marked as removed are read, which means removeProcess lowers a task's
        // total.
        List<DynamicObject> evalSubTaskList = evalSubTaskEntityService.queryOriginalList("evaltask.id evaltask_id,taskstatus", new QFilter[]{evalTaskFilter, removeMarkFilter});
        return evalSubTaskList.stream().collect(Collectors.groupingBy(
                obj -> obj.getLong("evaltask_id"), Collectors.collectingAndThen(Collectors.toList(), groupEvalTaskList -> {
                    long completeNum = groupEvalTaskList.stream()
                            .filter(obj -> EvalSubTaskStatusEnum.ABSTAIN.getCode().equals(obj.getString("taskstatus")) ||
                                    EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus"))).count();
                    // The pair is (total, completed), where completed counts ABSTAIN and
                    // IS_EVALUATE. For example, 5 sub-tasks with 2 evaluated and 1 abstained give
                    // (5, 3). Tasks with no rows are absent from the map.
                    return Pair.of(groupEvalTaskList.size(), (int) completeNum);
                })
        ));
    }

    /**
     * 如果任务处理模式为弃权，则将未评的评估子任务设置为弃权；为移除则将未评的评估子任务标记为移除.
     * @param evalTaskParByProcessMode 评估任务按处理模式分组
     */
    @Override
    public void completeEvalSubTask(Map<Boolean, List<DynamicObject>> evalTaskParByProcessMode) {
        // TRUE holds the tasks that waive and FALSE holds the tasks that remove. A missing or
        // empty side is skipped.
        List<DynamicObject> waiverObjList = evalTaskParByProcessMode.get(Boolean.TRUE);
        if (CollectionUtils.isNotEmpty(waiverObjList)) {
            List<Long> waiverEvalTaskIdList = DynamicObjectIdUtils.getIds(waiverObjList);
            evalSubTaskEntityService.save(waiverProcess(waiverEvalTaskIdList));
        }
        List<DynamicObject> removeObjList = evalTaskParByProcessMode.get(Boolean.FALSE);
        if (CollectionUtils.isNotEmpty(removeObjList)) {
            List<Long> removeEvalTaskIdList = DynamicObjectIdUtils.getIds(removeObjList);
            evalSubTaskEntityService.save(removeProcess(removeEvalTaskIdList));
        }
    }

    /**
     * 补充没有评估人，但评估对象被评过的评估子任务的评估人，并更新评估状态为已评.
     * @param evalObjIdEvalSubTaskMap 无评估人，但评估对象被评过的评估子任务.
     * @param evalTaskObj 评估任务.
     * @param evalTaskDependOnDbData 评估任务相关信息.
     */
    @Override
    public void noEvaluatorRealSupplementaryValue(Map<Long, DynamicObject> evalObjIdEvalSubTaskMap, DynamicObject evalTaskObj, EvalTaskDependOnDbData evalTaskDependOnDbData) {
        // Every sub-task is set to IS_EVALUATE. When employeeInfoMap has entries, all of them get
        // the same evaluator: the first key in the map's iteration order. When it is empty, the
        // evaluator is left unchanged.
        for (DynamicObject evalSubTaskObj : evalObjIdEvalSubTaskMap.values()) {
            Map<Long, Map<String, Object>> employeeInfoMap = evalTaskDependOnDbData.getEmployeeInfoMap();
            evalSubTaskObj.set("taskstatus", EvalSubTaskStatusEnum.IS_EVALUATE.getCode());
            if (MapUtils.isNotEmpty(employeeInfoMap)) {
                evalSubTaskObj.set("evalinternalper", employeeInfoMap.keySet().stream().findFirst().orElseGet(() -> 0L));
            }
        }
        // All sub-tasks are saved in one call after the loop.
        evalSubTaskEntityService.save(evalObjIdEvalSubTaskMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * 补充没有评估人，但评估对象被评过的评估子任务的评估人编码，并更新评估状态为已评.
     * @param evalObjIdEvalSubTaskMap 无评估人，但评估对象被评过的评估子任务.
     * @param evalTaskObj 评估任务.
     * @param evaluatorNumber 评估人编码.
     */
    @Override
    public void noEvaluatorAnonSupplementaryValue(Map<Long, DynamicObject> evalObjIdEvalSubTaskMap, DynamicObject evalTaskObj, String evaluatorNumber) {
        // Each sub-task gets the same evaluator number and is marked evaluated, then all are saved
        // together.
        for (DynamicObject evalSubTaskObj : evalObjIdEvalSubTaskMap.values()) {
            evalSubTaskObj.set("taskstatus", EvalSubTaskStatusEnum.IS_EVALUATE.getCode());
            evalSubTaskObj.set("evaluatornumber", evaluatorNumber);
        }
        evalSubTaskEntityService.save(evalObjIdEvalSubTaskMap.values().toArray(new DynamicObject[0]));
    }

    public DynamicObject[] waiverProcess(List<Long> waiverEvalTaskIdList) {
        QFilter evalTaskFilter = new QFilter("evaltask.id", "in", waiverEvalTaskIdList);
        QFilter taskStatusFilter = new QFilter("taskstatus", "=", EvalSubTaskStatusEnum.UN_EVALUATE.getCode());
        // Only unevaluated sub-tasks of the given tasks are loaded, and only with the fields that
        // are changed here. Rows already evaluated or abstained are not touched.
        DynamicObject[] waiverEvalSubTask = evalSubTaskEntityService.query("taskstatus,endtime", new QFilter[]{evalTaskFilter, taskStatusFilter});
        for (DynamicObject evalSubTask : waiverEvalSubTask) {
            evalSubTask.set("taskstatus", EvalSubTaskStatusEnum.ABSTAIN.getCode());
            // The end time is stamped with the current time. The changed rows are returned
            // unsaved, and completeEvalSubTask saves them.
            evalSubTask.set("endtime", new Date());
        }
        return waiverEvalSubTask;
    }

    public DynamicObject[] removeProcess(List<Long> removeEvalTaskIdList) {
        QFilter evalTaskFilter = new QFilter("evaltask.id", "in", removeEvalTaskIdList);
        QFilter taskStatusFilter = new QFilter("taskstatus", "=", EvalSubTaskStatusEnum.UN_EVALUATE.getCode());
        // Only unevaluated sub-tasks are flagged. Setting removemark drops them from the counts in
        // getEvalTotalProgressByEvalTask.
        DynamicObject[] removeEvalSubTask = evalSubTaskEntityService.query("removemark", new QFilter[]{evalTaskFilter, taskStatusFilter});
        for (DynamicObject evalSubTask : removeEvalSubTask) {
            evalSubTask.set("removemark", Boolean.TRUE);
        }
        return removeEvalSubTask;
    }

    public QFilter getRemoveMarkFilter() {
        // This filter matches sub-tasks not flagged as removed.
        return new QFilter("removemark", "=", Boolean.FALSE);
    }
}
