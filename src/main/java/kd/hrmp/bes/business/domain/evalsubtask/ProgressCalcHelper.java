/*
 * Recomputes evaluation result figures for a set of evaluation contents: per evaluated object
 * (person or organization) through calcProgress, or per evaluator through calcEvaluatorProgress.
 * The caller must first set the content id list and the entity service and call setEvalContentMap,
 * which fills the content and indicator maps that later steps look up. Each entry point loads the
 * service's rows for those contents and keeps the content filter in a field that the sub-task
 * query reuses. Rows and sub-tasks are grouped by content id. Score rows, the total-score row and
 * option votes and ratios are then filled in, and all loaded rows are saved at once.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.MapUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.common.constants.eval.EvalSubTaskConstants;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
import kd.hrmp.bes.common.enums.ObjEvaluatorTaskStatusEnum;
import kd.hrmp.bes.common.utils.DynamicObjectIdUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @desc : 评估任务进度计算helper
 */
public class ProgressCalcHelper implements EvalSubTaskConstants {
    /**
     * Provides the content and indicator lookups that setEvalContentMap loads; no other method
     * uses it.
     */
    private final EvalTaskEntityService evalTaskEntityService =
        BesServiceFactory.getService(EvalTaskEntityService.class);

    /**
     * Queries the evaluation sub-tasks for both the evaluated-object calculation and the evaluator
     * calculation.
     */
    private final EvalSubTaskEntityService evalSubTaskEntityService =
        BesServiceFactory.getService(EvalSubTaskEntityService.class);
    private static final Log log = LogFactory.getLog(ProgressCalcHelper.class);

    /**
     * Content ids that the entry points turn into an "in" filter on taskcontentid. Must be set
     * before calcProgress or calcEvaluatorProgress, and should name the same contents passed to
     * setEvalContentMap, because every grouped content id is looked up in evalContentMap.
     */
    List<Long> evalContentIdList;
    /**
     * Set by each entry point and read again by the sub-task query in the result methods, so those
     * private methods only work after an entry point has built it; rows and sub-tasks of one run
     * are filtered by the same content ids.
     */
    QFilter contentFilter;
    /**
     * Service whose rows are loaded and saved: evaluated-object rows for calcProgress, evaluator
     * rows for calcEvaluatorProgress. Its rows must carry taskcontentid, evalstatus,
     * completeevalnum, scoreentry and noscoreentry.
     */
    AbstractBaseEntityService entityService;
    /**
     * Content records keyed by content id, read for precision, carry type, object type, real-name
     * flag, calculation method and main-body settings.
     */
    Map<Long, DynamicObject> evalContentMap;
    /**
     * Indicator records keyed by indicator entry id; their areacode, indicatortype and
     * indicatorclassify decide which score rows count toward totals and which one is the total
     * row.
     */
    Map<Long, DynamicObject> indicatorIdMap;

    public void setEvalContentIdList(List<Long> evalContentIdList) {
        this.evalContentIdList = evalContentIdList;
    }

    public void setEntityService(AbstractBaseEntityService entityService) {
        this.entityService = entityService;
    }

    /**
     * 计算评估内容评估进度
     *
     * @param contentMap 评估内容
     */
    public void calcProgress(Map<Long, DynamicObject> contentMap) {
        // Overwrites the shared filter so that calcEvalObjResult queries sub-tasks for exactly
        // these contents.
        contentFilter = new QFilter("taskcontentid", "in", evalContentIdList);
        // 该内容下的所有评估对象
        DynamicObject[] evalObjPerArr = entityService.loadDynamicObjectArray(contentFilter.toArray());
        // contentMap is separate from evalContentMap. It is only read, keyed by content id, for
        // the real-name evaluator entries used when scores are split by main body.
        calcEvalObjResult(evalObjPerArr, contentMap);
    }

    /**
     * The sub-task query selects entryentity fields alongside the sub-task's own, so one sub-task
     * can come back as several rows, one per indicator entry, all with the same id; the completion
     * checks later count distinct ids for that reason. Only rows whose removemark is false are
     * included.
     */
    private void calcEvalObjResult(DynamicObject[] evalObjArr, Map<Long, DynamicObject> contentMap) {
        // 该内容下的所有评估子任务
        List<DynamicObject> evalSubTaskArrByContent =
            evalSubTaskEntityService.queryOriginalList(
        		"id,taskstatus,taskcontentid,evalbodyweight,entryentity.evalindicatorentryid evalindicatorentryid,entryentity.indicatortype indicatortype,entryentity.singlechoice singlechoice,entryentity.multiplechoice multiplechoice,entryentity.numerical numerical,objinfoorgentryid,"
        		+ "objinfoperentryid,evalinternalper,evaloutsiderentryid,accountanon,evaluatornumber,evaluatorsource,evalbodynameanon,evaldatasource",
                new QFilter[]{getRemoveMarkFilter(), contentFilter});
        // 按照任务内容id分组 获取本内容下所有评估任务子表
        Map<Long, List<DynamicObject>> evalSubTaskGroupByContentId =
            evalSubTaskArrByContent.stream().collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
        // 按照任务内容id分组 获取本内容下所有评估对象
        Map<Long, List<DynamicObject>> evalObjGroupByContentId =
            Arrays.stream(evalObjArr).collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
        // Contents that have rows but no sub-tasks are skipped, yet their rows still go to the
        // final save unchanged.
        for (Map.Entry<Long, List<DynamicObject>> evalObjGroupEntry : evalObjGroupByContentId.entrySet()) {
            // 根据评估内容id分组 计算每个评估内容下的评估结果结果
            Long curContentId = evalObjGroupEntry.getKey();
            List<DynamicObject> curContentEvalList = evalObjGroupEntry.getValue();
            List<DynamicObject> curContentEvalSubTaskList = evalSubTaskGroupByContentId.get(curContentId);
            if (CollectionUtils.isEmpty(curContentEvalSubTaskList)) {
                continue;
            }
            // The content record must be present in evalContentMap, since its fields are read
            // directly downstream.
            DynamicObject evalContentObj = evalContentMap.get(curContentId);
            doCalcIndicatorResult(curContentEvalList, evalContentObj, curContentEvalSubTaskList, contentMap);
        }
        // One save for the whole loaded array, after every content has been processed, including
        // rows that were skipped.
        entityService.save(evalObjArr);
    }

    /**
     * Groups the content's sub-task rows twice: by indicator entry id for per-indicator
     * statistics, and by evaluated-object id for the completion check. It then fills each object's
     * score rows, total score and no-score option rows in that order. The evaluated-object id
     * field is the person or organization field depending on evaledobjtype; see getEvalObjIdKey.
     */
    private void doCalcIndicatorResult(List<DynamicObject> curContentEvalObjList, DynamicObject contentObj,
                                       List<DynamicObject> curContentEvalSubTaskList, Map<Long, DynamicObject> contentMap) {
        // 评估对象id字段，计分子表、统计子表、无需评分子表均通过该id过滤判断一个评估对象的指标结果是否计算完成
        String evalObjIdKey = getEvalObjIdKey(contentObj);
        // 本评估内容下各项评估指标结果
        Map<Long, List<DynamicObject>> evalSubTaskGroupByIndicatorEntryId =
            curContentEvalSubTaskList.stream()
            .collect(Collectors.groupingBy(obj -> obj.getLong("evalindicatorentryid")));
        // 本评估内容下所有评估对象评估结果
        Map<Long, List<DynamicObject>> evalSubTaskGroupByEvalObj =
            curContentEvalSubTaskList.stream().collect(Collectors.groupingBy(obj -> obj.getLong(evalObjIdKey)));
        // 评估内容的得分精度、进位方式
        int scoreAccuracy = contentObj.getInt("scoreaccuracy");
        // Precision and carry type apply to every score value this content produces; see
        // getRoundingMode for the mapping.
        RoundingMode roundingMode = getRoundingMode(contentObj);
        String evalObjType = contentObj.getString("evaledobjtype");
        // 评估对象是否为单位或机构
        boolean orgEvalObjType = "20".equals(evalObjType);
        log.info("ProgressCalcHelper.doCalcIndicatorResult-begin");
        // 每个评估对象的子任务
        for (DynamicObject curEvalObj : curContentEvalObjList) {
            // An object without sub-tasks gets an empty list, which makes both allNoEvaluate and
            // allEvaluate true.
            long evalObjId = curEvalObj.getLong(evalObjIdKey);
            List<DynamicObject> curEvalObjAllSubTask = evalSubTaskGroupByEvalObj.getOrDefault(evalObjId, Collections.emptyList());
            // 是否全部待评、完成评估
            boolean allNoEvaluate = curEvalObjAllSubTask.stream()
                    .noneMatch(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")));
            // Not started means no sub-task is evaluated and nothing is counted as completed yet.
            // For example, three pending sub-tasks with completeevalnum 0 skip the object; the
            // same sub-tasks with completeevalnum 1 are recalculated.
            boolean waitEvaluate = allNoEvaluate && curEvalObj.getInt("completeevalnum") == 0;
            // True when no sub-task is still pending; a status other than evaluated or pending
            // does not block it.
            boolean allEvaluate = curEvalObjAllSubTask.stream()
                    .noneMatch(obj -> EvalSubTaskStatusEnum.UN_EVALUATE.getCode().equals(obj.getString("taskstatus")));
            // Counts as finished only when no sub-task is pending, the stored status is COMPLETED
            // and no sub-task was added since the stored completeevalnum was counted. Skipped
            // objects keep their previously saved results.
            boolean completeEvaluate = allEvaluate
                    && ObjEvaluatorTaskStatusEnum.COMPLETED.getCode().equals(curEvalObj.getString("evalstatus"))
                    && curEvalObj.getInt("completeevalnum") >= curEvalObjAllSubTask.stream().map(obj -> obj.getLong("id")).distinct().count();
            // Example for the completion test: all sub-tasks evaluated, evalstatus COMPLETED,
            // three distinct sub-task ids and completeevalnum 2 gives 2 >= 3, which is false, so
            // the object is recalculated; with completeevalnum 3 it is skipped.
            if (waitEvaluate || completeEvaluate) {
                //任务未开始、已完成不计算
                continue;
            }
            /**
             * 计分表达结果
             */
            calcScoreRes(evalSubTaskGroupByIndicatorEntryId, scoreAccuracy, roundingMode, orgEvalObjType, curEvalObj,
                    contentObj, contentMap);
            /**
             * 计分表合计得分结果
             */
            calcTotalScore(scoreAccuracy, roundingMode, curEvalObj, curContentEvalSubTaskList, contentObj, contentMap);
            /**
             * 无需评分结果
             */
            DynamicObjectCollection noScoreEntry = curEvalObj.getDynamicObjectCollection("noscoreentry");
            // Each no-score row stands for one option of a choice indicator: indicator holds the
            // indicator entry id, and optsindicaseq holds the option code that the sub-task
            // answers are compared with.
            for (DynamicObject noScoreObj : noScoreEntry) {
                long indicatorEntryId = noScoreObj.getLong("indicator");
                String optSortCode = noScoreObj.getString("optsindicaseq");
                List<DynamicObject> curIndicatorResList =
                        evalSubTaskGroupByIndicatorEntryId.get(indicatorEntryId);
                // 取出该评估对象的指标结果
                List<DynamicObject> curIndicatorResListFilterCurEvalObj =
                        getCurIndicatorResListFilterCurEvalObj(orgEvalObjType, curEvalObj, curIndicatorResList);
                // Rows with no sub-task for this object keep their stored votes and ratio.
                if (CollectionUtils.isNotEmpty(curIndicatorResListFilterCurEvalObj)) {
                    calcNoScoreResult(noScoreObj, optSortCode,
                            curIndicatorResListFilterCurEvalObj, contentObj);
                }
            }
        }
        log.info("ProgressCalcHelper.doCalcIndicatorResult-end");
    }

    /**
     * 计算计分表指标结果
     */
    private void calcScoreRes(Map<Long, List<DynamicObject>> evalSubTaskGroupByIndicatorEntryId, int scoreAccuracy,
                              RoundingMode roundingMode, boolean orgEvalObjType, DynamicObject evalObj,
                              DynamicObject contentObj, Map<Long, DynamicObject> contentMap) {
        // Fills weightedavgscore, maxval and minval on every score row of the object that has
        // matching sub-tasks. With evalmainbody "10" the weighted average is split by main body;
        // otherwise it is one weighted mean over all rows.
        DynamicObjectCollection scoreEntry = evalObj.getDynamicObjectCollection("scoreentry");
        // 是否需要区分评估主体
        String needMainBody = contentObj.getString("evalmainbody");
        if ("10".equals(needMainBody)) {
            String evalObjIdKey = getEvalObjIdKey(contentObj);
            // 需要按照评估主体分开时
            List<MainBodyGroup> mainBodyGroupList = Lists.newArrayListWithExpectedSize(500);
            // realorcryptonym "1" means real-name evaluation; any other value takes the anonymous
            // path below.
            String realAnon = contentObj.getString("realorcryptonym");
            boolean realFlag = false;
            // 实名评估，先构造出评估对象-评估人对应关系列表
            if ("1".equals(realAnon)) {
                // Pairs of (object id, evaluator id) from every sub-task of the content, not just
                // this object; getRealMainBodyGroupList keeps only evaluators paired with this
                // object.
                Set<Pair<String, String>> evalObjEvaluatorReal =
                        getEvalObjEvaluatorReal(evalSubTaskGroupByIndicatorEntryId.values(), contentObj, evalObjIdKey);
                // Looked up in contentMap rather than evalContentMap because the real-name
                // evaluator entries are read from that record; the content must be present there.
                DynamicObject content = contentMap.get(contentObj.getLong("id"));
                DynamicObjectCollection evalRealEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");
                getRealMainBodyGroupList(evalRealEntry, mainBodyGroupList, evalObj.getLong(evalObjIdKey),
                        evalObjEvaluatorReal);
                // Marks the group list as already built, so the anonymous branch below adds
                // nothing.
                realFlag = true;
            }
            for (DynamicObject scoreObj : scoreEntry) {
                long scoreEvalEntryId = scoreObj.getLong("scoreevalindientryid");
                // 该个指标内各评估任务计算结果
                List<DynamicObject> curIndicatorResList = evalSubTaskGroupByIndicatorEntryId.get(scoreEvalEntryId);
                // 取出该评估对象的指标结果
                List<DynamicObject> curIndicatorResListFilterCurEvalObj =
                        getCurIndicatorResListFilterCurEvalObj(orgEvalObjType, evalObj, curIndicatorResList);
                // 取出所有评估各个评估任务
                // 匿名评估时，使用普通匿名主体逻辑计算
                if (!realFlag) {
                    // Anonymous mode: the main body is the sub-task's evalbodynameanon and the
                    // evaluator is its evaluatornumber, giving one group per matching sub-task
                    // row.
                    for (DynamicObject evalSubTask : curIndicatorResListFilterCurEvalObj) {
                        String evaluatorId = evalSubTask.getString("evaluatornumber");
                        String evalMainBody = evalSubTask.getString("evalbodynameanon");
                        mainBodyGroupList.add(new MainBodyGroup(evalMainBody, evaluatorId));
                    }
                }
                if (CollectionUtils.isNotEmpty(curIndicatorResListFilterCurEvalObj)) {
                    // Passes the shared group list so that calcScoreResult can count evaluators
                    // per main body.
                    calcScoreResult(scoreAccuracy, roundingMode, scoreObj, curIndicatorResListFilterCurEvalObj, true,
                            mainBodyGroupList);
                }
            }
        } else {
            // 不需要按照评估主体分开
            for (DynamicObject scoreObj : scoreEntry) {
                long scoreEvalEntryId = scoreObj.getLong("scoreevalindientryid");
                // 该个指标内各评估任务计算结果
                List<DynamicObject> curIndicatorResList = evalSubTaskGroupByIndicatorEntryId.get(scoreEvalEntryId);
                // 取出该评估对象的指标结果
                List<DynamicObject> curIndicatorResListFilterCurEvalObj =
                        getCurIndicatorResListFilterCurEvalObj(orgEvalObjType, evalObj, curIndicatorResList);
                if (CollectionUtils.isNotEmpty(curIndicatorResListFilterCurEvalObj)) {
                    // Without a main-body split the group list is not read, so null is passed.
                    calcScoreResult(scoreAccuracy, roundingMode, scoreObj, curIndicatorResListFilterCurEvalObj, false, null);
                }
            }
        }
    }

    /**
     * Builds the set of (evaluated object id, evaluator id) pairs as strings. The evaluator field
     * is chosen per row through getEvaluatorIdKey, so the internal and outside evaluators of a
     * real-name content sit in one set. Duplicate pairs from repeated indicator rows collapse.
     */
    private Set<Pair<String, String>> getEvalObjEvaluatorReal(Collection<List<DynamicObject>> evalSubTaskGroupByIndicatorEntryId,
                                                              DynamicObject contentObj,
                                                              String evalObjIdKey) {
        return evalSubTaskGroupByIndicatorEntryId.stream()
                .map(value -> value.stream()
                        .map(obj -> {
                            String evalObjId = obj.getString(evalObjIdKey);
                            String evaluatorId = obj.getString(getEvaluatorIdKey(contentObj, obj));
                            return Pair.of(evalObjId, evaluatorId);
                        })
                        .collect(Collectors.toSet()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Evaluator counterpart of calcProgress: loads the evaluator rows of the listed contents and
     * recalculates them. It takes no contentMap because main-body splitting is not applied per
     * evaluator.
     */
    public void calcEvaluatorProgress() {
        contentFilter = new QFilter("taskcontentid", "in", this.evalContentIdList);
        // 该内容下的所有评估人
        DynamicObject[] evaluatorArr = this.entityService.loadDynamicObjectArray(this.contentFilter.toArray());
        calcEvaluatorResult(evaluatorArr);
    }

    /**
     * The sub-task query here selects the same fields as the evaluated-object path, minus
     * evalbodynameanon and evaldatasource, which only the main-body calculation reads.
     */
    private void calcEvaluatorResult(DynamicObject[] evaluatorArr) {
        // 该内容下的所有评估子任务
        List<DynamicObject> evalSubTaskArrByContent = evalSubTaskEntityService.queryOriginalList(
        		"id,taskstatus,taskcontentid,evalbodyweight,entryentity.evalindicatorentryid evalindicatorentryid,entryentity.indicatortype indicatortype,entryentity.singlechoice singlechoice,entryentity.multiplechoice multiplechoice,entryentity.numerical numerical,objinfoorgentryid,objinfoperentryid,evalinternalper,evaloutsiderentryid,accountanon,evaluatornumber,evaluatorsource",
                new QFilter[] {getRemoveMarkFilter(), contentFilter});
        // 按照任务内容id分组 获取本内容下所有评估任务子表
        Map<Long, List<DynamicObject>> evalSubTaskGroupByContentId = evalSubTaskArrByContent.stream()
                .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
        // 按照任务内容id分组 获取本内容下所有评估人
        Map<Long, List<DynamicObject>> evaluatorGroupByContentId = Arrays.stream(evaluatorArr)
                .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
        log.info("ProgressCalcHelper.calcEvaluatorResult-begin");
        // 根据评估内容id分组 计算每个评估内容下的评估结果
        for (Map.Entry<Long, List<DynamicObject>> evaluatorGroupEntry : evaluatorGroupByContentId.entrySet()) {
            Long curContentId = evaluatorGroupEntry.getKey();
            List<DynamicObject> curContentEvaluatorList = evaluatorGroupEntry.getValue();
            List<DynamicObject> curContentEvalSubTaskList = evalSubTaskGroupByContentId.get(curContentId);
            // Contents without sub-tasks leave their evaluator rows unchanged, though those rows
            // are still saved.
            if (CollectionUtils.isEmpty(curContentEvalSubTaskList)) {
                continue;
            }
            // The content record must be present in evalContentMap; its fields are read directly.
            DynamicObject evalContentObj = this.evalContentMap.get(curContentId);
            doCalcIndicatorEvaluatorResult(curContentEvaluatorList, evalContentObj, curContentEvalSubTaskList);
        }
        log.info("ProgressCalcHelper.calcEvaluatorResult-end");
        // Saves all evaluator rows in one call after every content is processed.
        entityService.save(evaluatorArr);
    }

    /**
     * 计算单个计分表指标结果
     * 
     */
    private void calcScoreEvaluatorResult(int scoreAccuracy, RoundingMode roundingMode, DynamicObject scoreObj, List<DynamicObject> curIndicatorResList) {
    	 // 计算指标平均分 sum（数值）/count
    	 BigDecimal oneReduce = curIndicatorResList.stream()
	                .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
	                .map(this::getNumerical)
	                .reduce(BigDecimal.ZERO, BigDecimal::add);
  	 	 // Averages over every row of the indicator for this evaluator, pending ones included,
  	 	 // while only evaluated rows add to the sum; no weight is applied. Example: evaluated 80
  	 	 // and 90 plus one pending row, precision 2, half-up gives 170 / 3 = 56.67. The caller
  	 	 // passes only non-empty lists, so the divisor is at least one.
  	 	 BigDecimal weightedAvgScore = oneReduce.divide(new BigDecimal(curIndicatorResList.size()), scoreAccuracy, roundingMode);
         scoreObj.set("weightedavgscore", weightedAvgScore);
         // 计算指标最大值
         BigDecimal maxVal = curIndicatorResList.stream()
                 .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                 .map(this::getNumerical)
                 .max(BigDecimal::compareTo)
                 .orElse(BigDecimal.ZERO);
         // Max and min look only at evaluated rows; with none evaluated, both are zero. A missing
         // numeric answer counts as zero through getNumerical.
         scoreObj.set("maxval", maxVal.setScale(scoreAccuracy, roundingMode));
         // 计算指标最小值
         BigDecimal minVal = curIndicatorResList.stream()
                 .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                 .map(this::getNumerical)
                 .min(BigDecimal::compareTo)
                 .orElse(BigDecimal.ZERO);
         scoreObj.set("minval", minVal.setScale(scoreAccuracy, roundingMode));
	}
    
    /**
     * Per-evaluator version of doCalcIndicatorResult. Sub-tasks are grouped by indicator entry and
     * by evaluator id string, and then each evaluator row gets its score rows, total score and
     * no-score option rows.
     */
    private void doCalcIndicatorEvaluatorResult(List<DynamicObject> curContentEvaluatorList,
                                                DynamicObject contentObj, List<DynamicObject> curContentEvalSubTaskList) {
        // 本评估内容下各项评估指标结果
        Map<Long, List<DynamicObject>> evalSubTaskGroupByIndicatorEntryId =
                curContentEvalSubTaskList.stream()
                        .collect(Collectors.groupingBy(obj -> obj.getLong("evalindicatorentryid")));
        // 本评估内容下所有评估人评估结果
        Map<String, List<DynamicObject>> evalSubTaskGroupByEvaluatorKey =
                curContentEvalSubTaskList.stream().collect(Collectors.groupingBy(obj -> {
                	// Collectors.groupingBy rejects null keys, so every sub-task row must carry a
                	// value in the evaluator field chosen for it.
                	String evaluatorIdKey = getEvaluatorIdKey(contentObj, obj);
                    return obj.getString(evaluatorIdKey);
                }));
        // 评估内容的得分精度、进位方式
        int scoreAccuracy = contentObj.getInt("scoreaccuracy");
        RoundingMode roundingMode = getRoundingMode(contentObj);
        String evaluatorType = contentObj.getString("realorcryptonym");
        // 真实姓名还是匿名评估，1 实名
        final boolean evaluatorRealType = "1".equals(evaluatorType);
        log.info("kd.hrmp.bes.business.domain.evalsubtask.ProgressCalcHelper.doCalcIndicatorEvaluatorResult-begin");
        for (DynamicObject curEvaluatorObj : curContentEvaluatorList) {
        	// For internal evaluators, the evaluator row is read through evalinternalper_id while
        	// sub-task rows are grouped on evalinternalper. Both must give the same id string, or
        	// the lookup returns an empty list.
        	String evaluatorIdKey = getEvaluatorIdKeyByEvaluator(contentObj, curEvaluatorObj);
            List<DynamicObject> curEvaluatorAllSubTask = evalSubTaskGroupByEvaluatorKey.getOrDefault(
                     curEvaluatorObj.getString(evaluatorIdKey), Collections.emptyList());
            // 是否全部待评或完成评估
            boolean allNoEvaluate = curEvaluatorAllSubTask.stream()
                    .noneMatch(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")));
            // Same skip rules as for evaluated objects. Not started means nothing is evaluated and
            // completeevalnum is 0. Finished means nothing is pending, the status is COMPLETED and
            // completeevalnum is at least the number of distinct sub-task ids.
            boolean waitEvaluate = allNoEvaluate && curEvaluatorObj.getInt("completeevalnum") == 0;
            boolean allEvaluate = curEvaluatorAllSubTask.stream()
                    .noneMatch(obj -> EvalSubTaskStatusEnum.UN_EVALUATE.getCode().equals(obj.getString("taskstatus")));
            boolean completeEvaluate = allEvaluate
                    && ObjEvaluatorTaskStatusEnum.COMPLETED.getCode().equals(curEvaluatorObj.getString("evalstatus"))
                    && curEvaluatorObj.getInt("completeevalnum") >= curEvaluatorAllSubTask.stream().map(obj -> obj.getLong("id")).distinct().count();
            if (waitEvaluate || completeEvaluate) {
                //任务未开始、已完成不计算
                continue;
            }
            DynamicObjectCollection scoreEntry = curEvaluatorObj.getDynamicObjectCollection("scoreentry");
            // Each score row maps to one indicator entry; only that indicator's sub-tasks of this
            // evaluator feed its statistics.
            for (DynamicObject scoreEntryObj : scoreEntry) {
                long scoreEvalEntryId = scoreEntryObj.getLong("scoreevalindientryid");
                // 该个指标内各评估任务计算结果
                List<DynamicObject> curIndicatorResList = evalSubTaskGroupByIndicatorEntryId.get(scoreEvalEntryId);
                // 取出该评估人的指标结果
                List<DynamicObject> curIndicatorResListFilterCurEvaluator =
                        getCurIndicatorResListFilterCurEvaluator(evaluatorRealType, curEvaluatorObj,
                                curIndicatorResList);
                if (CollectionUtils.isNotEmpty(curIndicatorResListFilterCurEvaluator)) {
                    calcScoreEvaluatorResult(scoreAccuracy, roundingMode, scoreEntryObj, curIndicatorResListFilterCurEvaluator);
                }
            }
            /**
             * 计分表合计得分结果
             */
            calcTotalEvaluatorScore(curEvaluatorObj, curContentEvalSubTaskList, contentObj);
            /**
             * 无需评分结果
             */
            DynamicObjectCollection noScoreEntry = curEvaluatorObj.getDynamicObjectCollection("noscoreentry");
            // No-score rows are counted unweighted for evaluators; see calcNoScoreEvaluatorResult.
            for (DynamicObject noScoreObj : noScoreEntry) {
                long indicatorEntryId = noScoreObj.getLong("indicator");
                String optSortCode = noScoreObj.getString("optsindicaseq");
                List<DynamicObject> curIndicatorResList = evalSubTaskGroupByIndicatorEntryId.get(indicatorEntryId);
                List<DynamicObject> curIndicatorResListFilterCurEvaluator =
                        getCurIndicatorResListFilterCurEvaluator(evaluatorRealType, curEvaluatorObj,
                                curIndicatorResList);
                if (CollectionUtils.isNotEmpty(curIndicatorResListFilterCurEvaluator)) {
                    calcNoScoreEvaluatorResult(noScoreObj, optSortCode, curIndicatorResListFilterCurEvaluator);
                }
            }
        }
        log.info("kd.hrmp.bes.business.domain.evalsubtask.ProgressCalcHelper.doCalcIndicatorEvaluatorResult-end");
    }

    /**
     * Groups every sub-task of the content by evaluated object, on the person field when
     * evaledobjtype is "10" and on the organization field otherwise, so that the evaluator's total
     * can be built object by object.
     */
    private void calcTotalEvaluatorScore(DynamicObject curEvaluatorObj, List<DynamicObject> curContentEvalSubTaskList,
                                         DynamicObject contentObj) {
        String evalObjType = contentObj.getString("evaledobjtype");
        Map<Long, List<DynamicObject>> evaluatorGroupMap;
        // 以评估对象分组 再按照评估人分组 计算每个评估对象评估总分
        if ("10".equals(evalObjType)) {
            evaluatorGroupMap = curContentEvalSubTaskList.stream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("objinfoperentryid")));
        } else {
            evaluatorGroupMap = curContentEvalSubTaskList.stream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("objinfoorgentryid")));
        }
        runCalcTotalEvaluatorScore(curEvaluatorObj, contentObj, evaluatorGroupMap);
    }

    /**
     * Sums this evaluator's evaluated scores per evaluated object. It then writes the average of
     * those sums as the evaluator's total score, and the sums' max and min on the total row. Only
     * score rows whose indicator has areacode "0" contribute.
     */
    private void runCalcTotalEvaluatorScore(DynamicObject curEvaluatorObj, DynamicObject contentObj,
                                            Map<Long, List<DynamicObject>> evalSubTaskGroupEvalObj) {
    	// 评估指标类型为10时不计算评估人总分
        String indicatorEvalType = contentObj.getString("indicatorevaltype");
        if ("10".equals(indicatorEvalType)) {
            return;
        }
        // calcmethod "1" weights each answer by its indicator weight in the sum.
        String calcMethod = contentObj.getString("calcmethod");
        int scoreAccuracy = contentObj.getInt("scoreaccuracy");
        RoundingMode roundingMode = getRoundingMode(contentObj);
        // 每个评估对象的总分统计
        Map<Long, BigDecimal> evalObjTotalScoreMap = Maps.newHashMapWithExpectedSize(16);
        // 与人员强相关，只取该评估人下的计分表结果
        DynamicObjectCollection scoreEntry = curEvaluatorObj.getDynamicObjectCollection("scoreentry");
        // 计分表指标
        Map<Long, DynamicObject> scoreIndicatorList = getScoreIndicatorList(scoreEntry);
        // Zero when no score row is a total row; the write-back below then matches nothing unless
        // a row id is zero.
        long totalScoreObjId = getTotalScoreObjId(scoreEntry);
        // Collects the ids of this evaluator's sub-tasks across all objects, evaluated or not; its
        // size is the divisor of the total.
        Set<Long> distinctSubTaskOriginSet = Sets.newHashSetWithExpectedSize(evalSubTaskGroupEvalObj.size());
        // 按评估对象分组计算总分
        for (Map.Entry<Long, List<DynamicObject>> evalSubTaskGroupEvalObjEntry : evalSubTaskGroupEvalObj.entrySet()) {
            Long evalObjId = evalSubTaskGroupEvalObjEntry.getKey();
            BigDecimal curIndicatorScoreSum = BigDecimal.ZERO;
            // 如果单个子任务已被改派，此处会将其排除
            boolean existEvaluated = false;
            for (DynamicObject evalSubTask : evalSubTaskGroupEvalObjEntry.getValue()) {
            	String taskStatus = evalSubTask.getString("taskstatus");
            	String evaluatorIdKey = getEvaluatorIdKey(contentObj, evalSubTask);
            	// 选择原始评估内容，而非改派内容
            	if (DynamicObjectIdUtils.getBaseDataId(curEvaluatorObj, evaluatorIdKey) == evalSubTask
            			.getLong(evaluatorIdKey)) {
            		// The evaluator row's base-data id is compared with the sub-task's field, so
            		// sub-tasks of other evaluators, including reassigned ones, are left out. The
            		// set removes the repeated id of a multi-indicator sub-task.
            		distinctSubTaskOriginSet.add(evalSubTask.getLong("id"));
            	}
            	// 只计算已评估的任务计入总分
            	// 选择原始评估内容，而非改派内容
            	if (DynamicObjectIdUtils.getBaseDataId(curEvaluatorObj, evaluatorIdKey) == evalSubTask
            			.getLong(evaluatorIdKey) && EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(taskStatus)) {
            		// An evaluated sub-task of this evaluator counts only if its indicator is a
            		// scoring indicator among this evaluator's score rows.
            		long evalIndicatorEntryId = evalSubTask.getLong("evalindicatorentryid");
            		DynamicObject evalTaskIndicatorObj = scoreIndicatorList.get(evalIndicatorEntryId);
            		if (evalTaskIndicatorObj != null) {
            			existEvaluated = true;
            			// Weighted by indicator weight when calcmethod is "1"; see
            			// getCurIndicatorScore.
            			BigDecimal curIndicatorResult =
            					getCurIndicatorScore(calcMethod, evalSubTask, evalTaskIndicatorObj);
            			curIndicatorScoreSum = curIndicatorScoreSum.add(curIndicatorResult);
            		}
            	}
            }
            // Objects with no evaluated scoring answer from this evaluator are left out of max,
            // min and the sum.
            if (!existEvaluated) {
                continue;
            }
            evalObjTotalScoreMap.put(evalObjId, curIndicatorScoreSum);
        }
        // If nothing is evaluated at all, the stored total score and total row keep their previous
        // values.
        if (MapUtils.isEmpty(evalObjTotalScoreMap)) {
            return;
        }
        // 计算部分评估对象最大分、最小分
        BigDecimal maxVal = evalObjTotalScoreMap.values()
                .stream()
                .max(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO);
        BigDecimal minVal = evalObjTotalScoreMap.values()
                .stream()
                .min(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO);
        // 计算合计分及总分
        BigDecimal totalScoreSum =
            evalObjTotalScoreMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // Divides the sum of the object sums by the distinct sub-task count. Example: sums 170 and
        // 150 from two sub-tasks at precision 1 give 320 / 2 = 160.0; with one more pending
        // sub-task the count is three and half-up gives 106.7. Every id that produced a map entry
        // was added to the set first, so the divisor is at least one here.
        BigDecimal totalScore = totalScoreSum.divide(new BigDecimal(distinctSubTaskOriginSet.size()), scoreAccuracy, roundingMode);
        // 设置 评估人总分
        curEvaluatorObj.set("totalscore", totalScore);
        // 设置 评估人计分表合计行结果
        scoreEntry.stream().filter(obj -> obj.getLong("id") == totalScoreObjId).findAny().ifPresent(obj -> {
            // The total row's max and min are taken over per-object sums, not single answers; its
            // average equals the evaluator's total score.
            obj.set("maxval", maxVal.setScale(scoreAccuracy, roundingMode));
            obj.set("minval", minVal.setScale(scoreAccuracy, roundingMode));
            obj.set("weightedavgscore", totalScore);
        });
    }

    /**
     * Counts how many evaluated sub-tasks of the evaluator chose the option code of this no-score
     * row. It sets the ratio against all of the evaluator's rows for the indicator, pending ones
     * included, at four decimals with DEFAULT_ROUND_MODE, inherited through EvalSubTaskConstants.
     * Indicator types other than "A" and "B" leave the row unchanged.
     */
    private void calcNoScoreEvaluatorResult(DynamicObject noScoreObj, String optSortCode,
                                            List<DynamicObject> curIndicatorResList) {
        String indicatorType = noScoreObj.getString("indicatortype");
        // 单选
        if ("A".equals(indicatorType)) {
            // Example: four rows, three evaluated, two of which chose the row's option code, give
            // optvotes 2 and optratio 2 / 4 = 0.5000. Grouping needs a non-null singlechoice on
            // every evaluated row.
            Map<String, Integer> optSeqNumMap = curIndicatorResList.stream()
                    .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                    // 以选项顺序码分别统计所选个数
                    .collect(Collectors.groupingBy(obj -> obj.getString("singlechoice"),
                            Collectors.collectingAndThen(Collectors.toList(), List::size)));
            // An option nobody picked gets 0 votes and ratio 0.0000.
            Integer optVotes = optSeqNumMap.getOrDefault(optSortCode, 0);
            // 指标选项所选票数
            noScoreObj.set("optvotes", optVotes);
            // 指标选项占比
            BigDecimal optVotesBigDecimal = new BigDecimal(optVotes);
            BigDecimal optRatio =
                    optVotesBigDecimal.divide(new BigDecimal(curIndicatorResList.size()), 4, DEFAULT_ROUND_MODE);
            noScoreObj.set("optratio", optRatio);
        }
        // 多选
        if ("B".equals(indicatorType)) {
            // Each evaluated answer is split on commas and blank parts are dropped, so one answer
            // counts once for each option it lists. Example: two rows answering "1,2" and "2" give
            // option 2 two votes and ratio 1.0000, and option 1 one vote and 0.5000, so the ratios
            // of a multiple choice can add up to more than one.
            Map<String, Integer> mulOptSeqNumMap = curIndicatorResList.stream()
                    .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                    // 以选项顺序码分别统计所选个数
                    .flatMap(obj -> Arrays.stream(obj.getString("multiplechoice").split(",")))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.groupingBy(obj -> obj,
                            Collectors.collectingAndThen(Collectors.toList(), List::size)));
            Integer optVotes = mulOptSeqNumMap.getOrDefault(optSortCode, 0);
            // 指标选项所选票数
            noScoreObj.set("optvotes", optVotes);
            // 指标选项占比
            BigDecimal optVotesBigDecimal = new BigDecimal(optVotes);
            BigDecimal optRatio =
                    optVotesBigDecimal.divide(new BigDecimal(curIndicatorResList.size()), 4, DEFAULT_ROUND_MODE);
            noScoreObj.set("optratio", optRatio);
        }
    }

    /**
     * Sets the per-indicator statistics on one score row. The weighted average either splits
     * evaluators by main body using the group list, or takes the sum of score times body weight
     * over the row count. Max and min always come from the raw scores of evaluated rows.
     */
    private void calcScoreResult(int scoreAccuracy, RoundingMode roundingMode, DynamicObject scoreObj,
                                 List<DynamicObject> curIndicatorResList, boolean needMainBody,
                                 List<MainBodyGroup> mainBodyGroupList) {
        if (needMainBody) {
            // 需要分评估主体计算时
            Map<String, Integer> mainBodyEvaluatorNum = mainBodyGroupList.stream().collect(Collectors
                    .groupingBy(MainBodyGroup::getMainBody, Collectors.collectingAndThen(Collectors.toList(), List::size)));
            // Counts evaluators per main body and lists their ids; an evaluator appearing twice in
            // the group list is counted and listed twice.
            Map<String, List<String>> mainBodyEvaluatorIdList =
                mainBodyGroupList.stream()
                    .collect(Collectors.groupingBy(MainBodyGroup::getMainBody, Collectors.collectingAndThen(
                        Collectors.toList(),
                        list -> list.stream().map(MainBodyGroup::getEvaluatorId).collect(Collectors.toList()))));
            // Maps each evaluated sub-task row to its evaluator id, chosen by evaldatasource; if
            // one evaluator has several rows for the indicator, the first is kept.
            Map<String, DynamicObject> evaluatorMainBodyScoreMap =
                curIndicatorResList.stream()
                    .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                    .collect(Collectors.toMap(obj -> {
                        String evalDataSource = obj.getString("evaldatasource");
                        String evaluatorIdKey;
                        // evaldatasource "10" reads the internal-person field, "11" the
                        // outside-evaluator field, and any other value the evaluator number; these
                        // ids must match the ones held in the group list to be found.
                        if ("10".equals(evalDataSource)) {
                            // 内部人员
                            evaluatorIdKey = "evalinternalper";
                        } else if ("11".equals(evalDataSource)) {
                            // 外部人员
                            evaluatorIdKey = "evaloutsiderentryid";
                        } else {
                            evaluatorIdKey = "evaluatornumber";
                        }
                        return obj.getString(evaluatorIdKey);
                    }, Function.identity(), (k1, k2) -> k1));
            BigDecimal totalScore = BigDecimal.ZERO;
            // 计算指标加权得分平均分 sum（数值*权重）/count， count按照评估主体分类后，每个类别内的评估人数 sum（每个类别内的
            // sum（(数值*权重)/个数））*权重
            // 按照评估主体分组所有评估人进行计算
            for (Map.Entry<String, List<String>> mainBodyEvaluatorEntry : mainBodyEvaluatorIdList.entrySet()) {
                // Each listed evaluator adds score times their body weight, divided by the
                // evaluator count of their main body, kept at nine decimals. Example: body A with
                // two evaluators scoring 80 and 90 at weight 60, and body B with one scoring 70 at
                // weight 40, give 80×0.6/2 + 90×0.6/2 + 70×0.4/1 = 24 + 27 + 28 = 79.
                String mainBodyId = mainBodyEvaluatorEntry.getKey();
                for (String evaluator : mainBodyEvaluatorEntry.getValue()) {
                    DynamicObject subTaskResult = evaluatorMainBodyScoreMap.get(evaluator);
                    // Listed evaluators without an evaluated answer add nothing but still count in
                    // their body's divisor.
                    if (HRObjectUtils.isEmpty(subTaskResult)) {
                        continue;
                    }
                    BigDecimal scoreVal = getNumerical(subTaskResult);
                    Integer num = mainBodyEvaluatorNum.get(mainBodyId);
                    // Body weight comes from the evaluator's own sub-task row; 0 counts as full
                    // weight.
                    BigDecimal weight = convertWeight(subTaskResult.getInt("evalbodyweight"));
                    BigDecimal oneEvaluatorResult =
                        scoreVal.multiply(weight).divide(new BigDecimal(num), 9, DEFAULT_ROUND_MODE);
                    totalScore = totalScore.add(oneEvaluatorResult);
                }
            }
            // Rounded only once, after summing, to the content's precision and carry mode.
            scoreObj.set("weightedavgscore", totalScore.setScale(scoreAccuracy, roundingMode));
        } else {
            // 不需要分评估主体计算时
            // 计算指标加权得分平均分 sum（数值*权重）/count
            BigDecimal oneReduce = curIndicatorResList.stream()
                    .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                    .map(obj -> {
                        // Uses the sub-task's body weight, not the indicator weight; zero means
                        // full weight.
                        BigDecimal weight = convertWeight(obj.getInt("evalbodyweight"));
                        BigDecimal numResult = getNumerical(obj);
                        return weight.multiply(numResult);
                    })
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // The divisor is every row of the indicator for the object, pending ones included.
            // Example: 80 at weight 60, 70 at weight 40 and one pending row, precision 2, half-up
            // give (48 + 28) / 3 = 25.33.
            BigDecimal weightedAvgScore = oneReduce.divide(new BigDecimal(curIndicatorResList.size()), scoreAccuracy, roundingMode);
            scoreObj.set("weightedavgscore", weightedAvgScore.setScale(scoreAccuracy, roundingMode));
        }
        // 计算指标最大值
        BigDecimal maxVal = curIndicatorResList.stream()
                .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                .map(this::getNumerical)
                .max(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO);
        // Max and min ignore weights and pending rows, and are zero when nothing is evaluated.
        scoreObj.set("maxval", maxVal.setScale(scoreAccuracy, roundingMode));
        // 计算指标最小值
        BigDecimal minVal = curIndicatorResList.stream()
                .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                .map(this::getNumerical)
                .min(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO);
        scoreObj.set("minval", minVal.setScale(scoreAccuracy, roundingMode));
    }

    /**
     * Groups every sub-task of the content by evaluator. Real-name contents group by internal
     * person when evaluatorsource is "1" and by outside evaluator otherwise; anonymous contents
     * group by evaluator number. runCalcTotalScore then narrows each group to this object.
     */
    private void calcTotalScore(int scoreAccuracy, RoundingMode roundingMode, DynamicObject evalObj,
                                List<DynamicObject> curContentEvalSubTaskList, DynamicObject contentObj, Map<Long, DynamicObject> contentMap) {
        String realAnonType = contentObj.getString("realorcryptonym");
        Map<String, List<DynamicObject>> evaluatorGroupMap;
        // 以评估人分组 计算同一评估人不同指标总分
        if ("1".equals(realAnonType)) {
            //实名评估的时候，评估人id或者外部评估人字段有值
            evaluatorGroupMap = curContentEvalSubTaskList.stream()
                    .collect(Collectors.groupingBy(obj -> {
                        String evalSource = obj.getString("evaluatorsource");
                        if ("1".equals(evalSource)) {
                            return obj.getString("evalinternalper");
                        }
                        return obj.getString("evaloutsiderentryid");
                    }));
        } else {
            //匿名评估的时候列表在每条子任务上
            evaluatorGroupMap = curContentEvalSubTaskList.stream()
                    .collect(Collectors.groupingBy(obj -> obj.getString("evaluatornumber")));
        }
        runCalcTotalScore(scoreAccuracy, roundingMode, evalObj, contentObj, evaluatorGroupMap, contentMap);
    }

    /**
     * 计分表合计得分结果
     * 
     * @param scoreAccuracy scoreAccuracy
     * @param roundingMode  roundingMode
     * @param evalObj       评估对象
     * @param evaluatorGroupMap 评估人分组的人员列表
     * @param contentMap 内容子表中，实名评估主体对评估对象评估人信息分录
     */
    private void runCalcTotalScore(int scoreAccuracy, RoundingMode roundingMode, DynamicObject evalObj, DynamicObject contentObj,
                                   Map<String, List<DynamicObject>> evaluatorGroupMap, Map<Long, DynamicObject> contentMap) {
        // Sums each evaluator's evaluated scores for this object, then derives the object's total
        // score and the total row's max, min and average, split by main body when evalmainbody is
        // "10". Content indicator type "10" leaves them untouched.
        String indicatorEvalType = contentObj.getString("indicatorevaltype");
        if ("10".equals(indicatorEvalType)) {
            return;
        }
        String calcMethod = contentObj.getString("calcmethod");
        String evalObjIdKey = getEvalObjIdKey(contentObj);
        // 每个评估人的总分统计
        Map<Pair<String, BigDecimal>, BigDecimal> evaluatorTotalScoreMap = Maps.newHashMapWithExpectedSize(16);
        // 每个评估人的总分以评估主体分组统计
        // String：评估人id BigDecimal：评估人权重
        Map<String, Pair<BigDecimal, BigDecimal>> evaluatorMainBodyScoreMap = Maps.newHashMapWithExpectedSize(16);
        // 与评估对象强相关，只取该评估单位下的计分表结果
        DynamicObjectCollection scoreEntry = evalObj.getDynamicObjectCollection("scoreentry");
        // 计分表指标
        Map<Long, DynamicObject> scoreIndicatorList = getScoreIndicatorList(scoreEntry);
        // Zero when the object has no total row; the updates then match nothing unless a row id is
        // zero.
        long totalScoreObjId = getTotalScoreObjId(scoreEntry);
        // Ids of this object's sub-tasks across all evaluators, pending ones included; its size
        // divides the unsplit total.
        Set<Long> distinctSubTaskOriginSet = Sets.newHashSetWithExpectedSize(evaluatorGroupMap.size());
        // 按评估人分组计算总分
        for (Map.Entry<String, List<DynamicObject>> evalSubTaskGroupEvaluatorEntry : evaluatorGroupMap.entrySet()) {
            String evaluatorId = evalSubTaskGroupEvaluatorEntry.getKey();
            BigDecimal curIndicatorScoreSum = BigDecimal.ZERO;
            // 如果单个子任务已被改派，此处会将其排除
            boolean existEvaluated = false;
            for (DynamicObject evalSubTask : evalSubTaskGroupEvaluatorEntry.getValue()) {
                String taskStatus = evalSubTask.getString("taskstatus");
                // Sub-tasks of other objects in the evaluator's group are left out, and repeated
                // ids from multi-indicator rows collapse in the set.
                if (evalObj.getLong(evalObjIdKey) == evalSubTask.getLong(evalObjIdKey)) {
                    distinctSubTaskOriginSet.add(evalSubTask.getLong("id"));
                }
                // 只计算已评估的任务计入总分
                if (evalObj.getLong(evalObjIdKey) == evalSubTask.getLong(evalObjIdKey)
                        && EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(taskStatus)) {
                    long evalIndicatorEntryId = evalSubTask.getLong("evalindicatorentryid");
                    // Only scoring indicators (areacode "0") among this object's score rows count;
                    // total and other rows are ignored.
                    DynamicObject evalTaskIndicatorObj = scoreIndicatorList.get(evalIndicatorEntryId);
                    if (evalTaskIndicatorObj != null) {
                        existEvaluated = true;
                        BigDecimal curIndicatorResult =
                                getCurIndicatorScore(calcMethod, evalSubTask, evalTaskIndicatorObj);
                        curIndicatorScoreSum = curIndicatorScoreSum.add(curIndicatorResult);
                    }
                }
            }
            // Evaluators who have evaluated nothing scoring for this object are left out of the
            // maps, of max and min, and of the totals.
            if (!existEvaluated) {
                continue;
            }
            // The body weight is taken from the evaluator's sub-task for this object.
            BigDecimal evalBodyWeight = convertWeight(evalSubTaskGroupEvaluatorEntry.getValue().stream()
                    .filter(evalSubTask -> evalObj.getLong(evalObjIdKey) == evalSubTask.getLong(evalObjIdKey))
                    .findFirst().get()
                    .getInt("evalbodyweight"));
            // Keyed by evaluator and weight so the unsplit total can multiply each sum by its
            // weight; the second map serves the main-body split, looked up by evaluator id.
            evaluatorTotalScoreMap.put(Pair.of(evaluatorId, evalBodyWeight), curIndicatorScoreSum);
            evaluatorMainBodyScoreMap.put(evaluatorId, Pair.of(evalBodyWeight, curIndicatorScoreSum));
        }
        if (MapUtils.isEmpty(evaluatorTotalScoreMap)) {
            return;
        }
        // 计算部分评估对象最大分、最小分
        BigDecimal maxVal = evaluatorTotalScoreMap.values()
                .stream()
                .max(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO);
        // Max and min are taken over the unweighted per-evaluator sums.
        BigDecimal minVal = evaluatorTotalScoreMap.values()
                .stream()
                .min(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO);
        // 计算合计分及总分（评估任务是否区分评估主体）
        // 是否需要区分评估主体
        String needMainBody = contentObj.getString("evalmainbody");
        // The main-body split rebuilds the group list from all of the content's evaluators: from
        // the content's evaluator entries in real-name mode, and from each evaluator group in
        // anonymous mode.
        if ("10".equals(needMainBody)) {
            List<MainBodyGroup> mainBodyGroupList = Lists.newArrayListWithExpectedSize(500);
            String realAnon = contentObj.getString("realorcryptonym");
            if ("1".equals(realAnon)) {
                // Read from contentMap; the content record must be present there.
                DynamicObject content = contentMap.get(contentObj.getLong("id"));
                DynamicObjectCollection evalRealEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");
                Set<Pair<String, String>> evalObjEvaluatorReal = getEvalObjEvaluatorReal(evaluatorGroupMap.values(), contentObj, evalObjIdKey);
                getRealMainBodyGroupList(evalRealEntry, mainBodyGroupList, evalObj.getLong(evalObjIdKey), evalObjEvaluatorReal);
            } else {
                for (Map.Entry<String, List<DynamicObject>> evaluatorEntry : evaluatorGroupMap.entrySet()) {
                    String evaluatorId = evaluatorEntry.getKey();
                    // The body is taken from the first sub-task in the evaluator's group, which
                    // may belong to another object of the content.
                    String evalMainBody = evaluatorEntry.getValue().get(0).getString("evalbodynameanon");
                    mainBodyGroupList.add(new MainBodyGroup(evalMainBody, evaluatorId));
                }
            }
            setMainBodyTotalScore(scoreAccuracy, roundingMode, evalObj, evaluatorMainBodyScoreMap, scoreEntry,
                    totalScoreObjId, maxVal, minVal, mainBodyGroupList);
        } else {
            // Without a main-body split, the sum of weight times evaluator sum is divided by the
            // object's distinct sub-task count. Example: evaluator X with weight 60 and sum 170,
            // and Y with weight 40 and sum 150, with two sub-tasks at precision 1, give (102 + 60)
            // / 2 = 81.0.
            BigDecimal totalScoreSum = evaluatorTotalScoreMap.entrySet().stream()
                    .map(entry -> entry.getKey().getRight().multiply(entry.getValue()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal totalScore = totalScoreSum.divide(new BigDecimal(distinctSubTaskOriginSet.size()), scoreAccuracy, roundingMode);
            // 设置 评估对象总分
            evalObj.set("totalscore", totalScore);
            // 设置 评估对象计分表合计行结果
            scoreEntry.stream().filter(obj -> obj.getLong("id") == totalScoreObjId).findAny().ifPresent(obj -> {
                obj.set("maxval", maxVal.setScale(scoreAccuracy, roundingMode));
                obj.set("minval", minVal.setScale(scoreAccuracy, roundingMode));
                obj.set("weightedavgscore", totalScore);
            });
        }
    }

    /**
     * Appends one group per real-name evaluator of the given object, keyed by the entry's main
     * body id. Internal evaluators come from the inevaluator multi-select and outside ones from
     * the comma-separated outevaluator_tag; each is added only if a sub-task pairs them with this
     * object. An evaluator listed in several entries is added once per entry, and outevaluator_tag
     * is split directly, so it must not be null.
     */
    private static void getRealMainBodyGroupList(DynamicObjectCollection evalRealEntry,
                                                 List<MainBodyGroup> mainBodyGroupList,
                                                 long curEvalObjId,
                                                 Set<Pair<String, String>> evalObjEvaluatorReal) {
        for (DynamicObject evalReal : evalRealEntry) {
            if (evalReal.getLong("evaledobj") != curEvalObjId) {
                continue;
            }
            long evalBodyId = evalReal.getLong("evalbody.id");
            for (DynamicObject employeeMulObj : evalReal.getDynamicObjectCollection("inevaluator")) {
                long employeeId = employeeMulObj.getLong("fbasedataid_id");
                if (evalObjEvaluatorReal.contains(Pair.of(String.valueOf(curEvalObjId), String.valueOf(employeeId)))) {
                    mainBodyGroupList.add(new MainBodyGroup(String.valueOf(evalBodyId), String.valueOf(employeeId)));
                }
            }
            String outEvaluator = evalReal.getString("outevaluator_tag");
            Arrays.stream(outEvaluator.split(","))
                    .filter(StringUtils::isNotBlank)
                    .filter(outEvalId -> evalObjEvaluatorReal.contains(Pair.of(String.valueOf(curEvalObjId), outEvalId)))
                    .forEach(outEvalId -> mainBodyGroupList.add(new MainBodyGroup(String.valueOf(evalBodyId), outEvalId)));
        }
    }

    /**
     * Each listed evaluator adds weight times their sum over the object's scoring indicators,
     * divided by the evaluator count of their main body, at nine decimals; the result is rounded
     * once to the content precision. Example: one body with two evaluators, sums 170 and 150 at
     * weight 60, gives 170×0.6/2 + 150×0.6/2 = 51 + 45 = 96. Listed evaluators without a score
     * still count in the divisor.
     */
    private static void setMainBodyTotalScore(int scoreAccuracy, RoundingMode roundingMode, DynamicObject evalObj,
                                              Map<String, Pair<BigDecimal, BigDecimal>> evaluatorMainBodyScoreMap,
                                              DynamicObjectCollection scoreEntry, long totalScoreObjId, BigDecimal maxVal,
                                              BigDecimal minVal, List<MainBodyGroup> mainBodyGroupList) {
        Map<String, Integer> mainBodyEvaluatorNum = mainBodyGroupList.stream()
                .collect(Collectors.groupingBy(MainBodyGroup::getMainBody, Collectors.collectingAndThen(Collectors.toList(), List::size)));
        Map<String, List<String>> mainBodyEvaluatorIdList =
                mainBodyGroupList.stream().collect(Collectors.groupingBy(MainBodyGroup::getMainBody,
                        Collectors.collectingAndThen(Collectors.toList(), list -> list.stream()
                                .map(MainBodyGroup::getEvaluatorId)
                                .collect(Collectors.toList()))));
        BigDecimal totalScore = BigDecimal.ZERO;
        for (Map.Entry<String, List<String>> mainBodyEvaluatorEntry : mainBodyEvaluatorIdList.entrySet()) {
            String mainBodyId = mainBodyEvaluatorEntry.getKey();
            for (String evaluator : mainBodyEvaluatorEntry.getValue()) {
                Pair<BigDecimal, BigDecimal> evaluatorScorePair = evaluatorMainBodyScoreMap.get(evaluator);
                if (evaluatorScorePair != null) {
                    Integer num = mainBodyEvaluatorNum.get(mainBodyId);
                    BigDecimal oneEvaluatorResult = evaluatorScorePair.getLeft()
                            .multiply(evaluatorScorePair.getRight())
                            .divide(new BigDecimal(num), 9, DEFAULT_ROUND_MODE);
                    totalScore = totalScore.add(oneEvaluatorResult);
                }
            }
        }
        // 设置 评估对象总分
        evalObj.set("totalscore", totalScore.setScale(scoreAccuracy, roundingMode)
        );
        // 设置 评估对象计分表合计行结果
        Optional<DynamicObject> any = scoreEntry.stream().filter(obj -> obj.getLong("id") == totalScoreObjId).findAny();
        // The total row gets the same rounded total as the object, with max and min from the
        // unweighted sums.
        if (any.isPresent()) {
            DynamicObject obj = any.get();
            obj.set("maxval", maxVal.setScale(scoreAccuracy, roundingMode));
            obj.set("minval", minVal.setScale(scoreAccuracy, roundingMode));
            obj.set("weightedavgscore", totalScore.setScale(scoreAccuracy, roundingMode));
        }
    }

    //评估主体
    private static class MainBodyGroup {
        /**
         * Pairs a main body key with an evaluator id string, both compared as strings when
         * evaluators are counted per body; duplicate pairs are kept. The body key is the entry's
         * main body id in real-name mode and evalbodynameanon in anonymous mode.
         */
        String mainBody;

        String evaluatorId;

        public MainBodyGroup(String mainBody, String evaluatorId) {
            this.mainBody = mainBody;
            this.evaluatorId = evaluatorId;
        }

        public String getMainBody() {
            return mainBody;
        }

        public void setMainBody(String mainBody) {
            this.mainBody = mainBody;
        }

        public String getEvaluatorId() {
            return evaluatorId;
        }

        public void setEvaluatorId(String evaluatorId) {
            this.evaluatorId = evaluatorId;
        }
    }

    /**
     * Gives the score of one answer toward a total: with calcmethod "1" the numeric answer times
     * the indicator weight as a fraction, otherwise the raw answer. Example: answer 80 with weight
     * 25 gives 80 × 0.25 = 20; weight 0 becomes 1 in convertWeight and gives 80.
     */
    private BigDecimal getCurIndicatorScore(String calcMethod, DynamicObject evalSubTaskObj,
                                            DynamicObject evalTaskIndicatorObj) {
        BigDecimal curIndicatorScore;
        if ("1".equals(calcMethod)) {
            BigDecimal weight = convertWeight(evalTaskIndicatorObj.getInt("weight"));
            curIndicatorScore = getNumerical(evalSubTaskObj).multiply(weight);
        } else {
            curIndicatorScore = getNumerical(evalSubTaskObj);
        }
        return curIndicatorScore;
    }

    /**
     * Person entry field when evaledobjtype is "10", organization entry field for any other value.
     */
    private String getEvalObjIdKey(DynamicObject contentObj) {
        String evalObjIdKey;
        String evalObjType = contentObj.getString("evaledobjtype");
        // 以评估对象分组计算合计分数
        if ("10".equals(evalObjType)) {
            evalObjIdKey = "objinfoperentryid";
        } else {
            evalObjIdKey = "objinfoorgentryid";
        }
        return evalObjIdKey;
    }

    /**
     * 子任务上的评估人id字段value
     *
     * @param contentObj 评估内容
     * @param evalSubTaskObj 评估子任务
     * @return 评估人id
     */
    private String getEvaluatorIdKey(DynamicObject contentObj, DynamicObject evalSubTaskObj) {
    	// Real-name contents use the internal-person field when the sub-task's evaluatorsource is
    	// "1" and the outside-evaluator field otherwise; anonymous contents use the evaluator
    	// number.
    	String evaluatorIdKey;
        String evaluatorType = contentObj.getString("realorcryptonym");
        if ("1".equals(evaluatorType)) {
            String evaluatorSource = evalSubTaskObj.getString("evaluatorsource");
            if ("1".equals(evaluatorSource)) {
                evaluatorIdKey = "evalinternalper";
            } else {
                evaluatorIdKey = "evaloutsiderentryid";
            }
        } else {
            evaluatorIdKey = "evaluatornumber";
        }
        return evaluatorIdKey;
    }

    /**
     * 评估人上的评估人id字段value
     *
     * @param contentObj 评估内容
     * @param evaluatorObj 评估人
     * @return 评估人id
     */
    private String getEvaluatorIdKeyByEvaluator(DynamicObject contentObj, DynamicObject evaluatorObj) {
        // Same choice as getEvaluatorIdKey but read on the evaluator row, where the internal
        // person is read through evalinternalper_id.
        String evaluatorIdKey;
        String evaluatorType = contentObj.getString("realorcryptonym");
        if ("1".equals(evaluatorType)) {
            String evaluatorSource = evaluatorObj.getString("evaluatorsource");
            if ("1".equals(evaluatorSource)) {
                evaluatorIdKey = "evalinternalper_id";
            } else {
                evaluatorIdKey = "evaloutsiderentryid";
            }
        } else {
            evaluatorIdKey = "evaluatornumber";
        }
        return evaluatorIdKey;
    }

    /**
     * Finds the score row whose indicator has areacode "2", indicatortype "C" and
     * indicatorclassify "2", and returns that row's own id, not its indicator id; 0 when none
     * qualifies. If several qualify, findAny picks one.
     */
    private long getTotalScoreObjId(DynamicObjectCollection scoreEntry) {
        return scoreEntry.stream().filter(obj -> {
            long scoreEvalEntryId = obj.getLong("scoreevalindientryid");
            DynamicObject evalTaskIndicatorObj = this.indicatorIdMap.get(scoreEvalEntryId);
            if (evalTaskIndicatorObj != null) {
                String areaCode = evalTaskIndicatorObj.getString("areacode");
                String indicatorType = evalTaskIndicatorObj.getString("indicatortype");
                String indicatorClassify = evalTaskIndicatorObj.getString("indicatorclassify");
                // 合计指标的ID
                return "2".equals(areaCode) && "C".equals(indicatorType) && "2".equals(indicatorClassify);
            }
            return false;
        }).map(obj -> obj.getLong("id")).findAny().orElse(0L);
    }

    /**
     * Score rows whose indicator has areacode "0", keyed by indicator entry id. The first row wins
     * on duplicates, and rows whose indicator is missing from indicatorIdMap are dropped.
     */
    private Map<Long, DynamicObject> getScoreIndicatorList(DynamicObjectCollection scoreEntry) {
        return scoreEntry.stream().filter(obj -> {
            long scoreEvalEntryId = obj.getLong("scoreevalindientryid");
            DynamicObject evalTaskIndicatorObj = this.indicatorIdMap.get(scoreEvalEntryId);
            if (evalTaskIndicatorObj != null) {
                String areaCode = evalTaskIndicatorObj.getString("areacode");
                return "0".equals(areaCode);
            }
            return false;
        }).collect(Collectors.toMap(obj -> obj.getLong("scoreevalindientryid"), Function.identity(), (k1, k2) -> k1));
    }

    /**
     * Turns a percentage into a fraction with nine decimals, half-up, so 60 becomes 0.600000000
     * and 33 becomes 0.330000000. Zero is read as no weight set and becomes 1, full weight.
     */
    private BigDecimal convertWeight(final int evalBodyWeight) {
        if (evalBodyWeight == 0) {
            return BigDecimal.ONE;
        }
        return new BigDecimal(evalBodyWeight).divide(new BigDecimal(100),9, RoundingMode.HALF_UP);
    }

    /**
     * Sets votes and ratio on one no-score option row for an evaluated object. With
     * indicatorevaltype "10" each answer counts with its sub-task's body weight; otherwise each
     * counts as one. The ratio's denominator sums the weights of all the object's rows for the
     * indicator, pending ones included. Because callers pass only non-empty lists and
     * convertWeight maps 0 to 1, that denominator is positive while stored weights are not
     * negative.
     */
    private void calcNoScoreResult(DynamicObject noScoreObj, String optSortCode,
                                   List<DynamicObject> curIndicatorResListFilterCurEvalObj,
                                   DynamicObject contentObj) {
        String indicatorEvalType = contentObj.getString("indicatorevaltype");
        final boolean noScoreFlag = "10".equals(indicatorEvalType);
        String indicatorType = noScoreObj.getString("indicatortype");
        BigDecimal weightTotalVotes = curIndicatorResListFilterCurEvalObj.stream()
                .map(obj -> getWeightByEvalType(noScoreFlag, obj))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 单选
        if ("A".equals(indicatorType)) {
            // Example with weights: weights 60 and 40 answering "1" and "2", both evaluated, give
            // a total of 1.0; option 1 gets 0.6 and ratio 0.6000.
            Map<String, BigDecimal> optSeqWeightMap = curIndicatorResListFilterCurEvalObj.stream()
                    .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                    .collect(Collectors.groupingBy(obj -> obj.getString("singlechoice"),
                            // 选项权重
                            Collectors.collectingAndThen(Collectors.toList(),
                                    optGroup -> optGroup.stream()
                                            .map(obj -> getWeightByEvalType(noScoreFlag, obj))
                                            .reduce(BigDecimal.ZERO, BigDecimal::add))));
            BigDecimal optVotes = optSeqWeightMap.getOrDefault(optSortCode, BigDecimal.ZERO);
            // 指标选项所选加权票数
            noScoreObj.set("optvotes", optVotes);
            // 指标选项占比
            BigDecimal optRatio = optVotes.divide(weightTotalVotes, 4, DEFAULT_ROUND_MODE);
            noScoreObj.set("optratio", optRatio);
        }
        // 多选
        if ("B".equals(indicatorType)) {
            // Each evaluated answer is split on commas into one entry per chosen option, carrying
            // the sub-task's body weight; blank parts are skipped.
            List<NoScoreWeight> optValWeight = Lists.newArrayListWithExpectedSize(
                    curIndicatorResListFilterCurEvalObj.size() * 4);
            for (DynamicObject curIndicatorRes : curIndicatorResListFilterCurEvalObj) {
                if (!EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(curIndicatorRes.getString("taskstatus"))) {
                    continue;
                }
                BigDecimal evalBodyWeight = convertWeight(curIndicatorRes.getInt("evalbodyweight"));
                for (String optVal : curIndicatorRes.getString("multiplechoice").split(",")) {
                    if (StringUtils.isNotBlank(optVal)) {
                        optValWeight.add(new NoScoreWeight(optVal, evalBodyWeight));
                    }
                }
            }
            // Example: weight 60 answering "1,2" and weight 40 answering "2", weighted, give
            // option 2 a value of 1.0 and ratio 1.0000, and option 1 a value of 0.6. Unweighted,
            // each option choice counts 1 and the total is the row count.
            Map<String, BigDecimal> mulOptSeqNumMap = optValWeight.stream()
                    .collect(Collectors.groupingBy(NoScoreWeight::getSortCode,
                            Collectors.collectingAndThen(Collectors.toList(), noScoreWeightGroupList ->
                                    noScoreWeightGroupList.stream()
                                            .map(obj -> {
                                                if (noScoreFlag) {
                                                    return obj.getWeight();
                                                }
                                                return BigDecimal.ONE;
                                            })
                                            .reduce(BigDecimal.ZERO, BigDecimal::add))));
            BigDecimal optWeightVotes = mulOptSeqNumMap.getOrDefault(optSortCode, BigDecimal.ZERO);
            // 指标选项所选加权票数
            noScoreObj.set("optvotes", optWeightVotes);
            // 指标选项占比
            BigDecimal optRatio = optWeightVotes.divide(weightTotalVotes, 4, DEFAULT_ROUND_MODE);
            noScoreObj.set("optratio", optRatio);
        }
    }

    /**
     * Body weight as a fraction when weighting is on, else 1, so unweighted votes are plain
     * counts.
     */
    private BigDecimal getWeightByEvalType(boolean noScoreFlag, DynamicObject obj) {
        if (noScoreFlag) {
            return convertWeight(obj.getInt("evalbodyweight"));
        }
        return BigDecimal.ONE;
    }

    private static class NoScoreWeight {
        /**
         * One chosen option of a multiple-choice answer with its answer's body weight; entries are
         * grouped by option code to sum weighted votes.
         */
        String sortCode;

        BigDecimal weight;

        public NoScoreWeight(String sortCode, BigDecimal weight) {
            this.sortCode = sortCode;
            this.weight = weight;
        }

        public String getSortCode() {
            return sortCode;
        }

        public void setSortCode(String sortCode) {
            this.sortCode = sortCode;
        }

        public BigDecimal getWeight() {
            return weight;
        }

        public void setWeight(BigDecimal weight) {
            this.weight = weight;
        }
    }

    private List<DynamicObject> getCurIndicatorResListFilterCurEvalObj(boolean orgEvalObjType,
                                                                       DynamicObject curEvalObj,
                                                                       List<DynamicObject> curIndicatorResList) {
        // Null or empty input gives an empty list, which callers treat as nothing to calculate.
        if (CollectionUtils.isEmpty(curIndicatorResList)) {
            return Collections.emptyList();
        }
        List<DynamicObject> curIndicatorResListFilterCurEvalObj;
        // Organization objects match on the organization entry field and others on the person
        // entry field, comparing the sub-task's value with the same field on the object row.
        if (orgEvalObjType) {
            curIndicatorResListFilterCurEvalObj = curIndicatorResList.stream()
                    .filter(obj -> obj.getLong("objinfoorgentryid") == curEvalObj.getLong("objinfoorgentryid"))
                    .collect(Collectors.toList());
        } else {
            curIndicatorResListFilterCurEvalObj = curIndicatorResList.stream()
                    .filter(obj -> obj.getLong("objinfoperentryid") == curEvalObj.getLong("objinfoperentryid"))
                    .collect(Collectors.toList());
        }
        return curIndicatorResListFilterCurEvalObj;
    }

    private List<DynamicObject> getCurIndicatorResListFilterCurEvaluator(boolean evaluatorRealType,
                                                                         DynamicObject curEvaluatorObj,
                                                                         List<DynamicObject> curIndicatorResList) {
        if (CollectionUtils.isEmpty(curIndicatorResList)) {
            return Collections.emptyList();
        }
        List<DynamicObject> curIndicatorResListFilterCurEvaluator;
        // Real-name mode matches base-data ids of the internal or outside evaluator field, chosen
        // by the evaluator row's evaluatorsource; anonymous mode compares evaluator numbers as
        // strings, where two nulls count as equal.
        if (evaluatorRealType) {
            String evalSource = curEvaluatorObj.getString("evaluatorsource");
            String matchKey;
            if ("1".equals(evalSource)) {
                matchKey = "evalinternalper";
            } else {
                matchKey = "evaloutsiderentryid";
            }
            curIndicatorResListFilterCurEvaluator = curIndicatorResList.stream()
                    .filter(obj -> DynamicObjectIdUtils.getBaseDataId(obj, matchKey) == DynamicObjectIdUtils.getBaseDataId(curEvaluatorObj, matchKey))
                    .collect(Collectors.toList());
        } else {
            curIndicatorResListFilterCurEvaluator = curIndicatorResList.stream()
                    .filter(obj -> StringUtils.equals(obj.getString("evaluatornumber"), curEvaluatorObj.getString("evaluatornumber")))
                    .collect(Collectors.toList());
        }
        return curIndicatorResListFilterCurEvaluator;
    }

    private RoundingMode getRoundingMode(DynamicObject evalContentObj) {
        RoundingMode roundingMode;
        // Example at precision 2: 2.345 gives 2.35 half-up, 2.35 ceiling and 2.34 floor. For
        // negatives, ceiling moves toward zero and floor away from it, so -2.341 gives -2.34 and
        // -2.35.
        String carryType = evalContentObj.getString("carrytype");
        // 进位方式 10：四舍五入 20：向上取整 其他：向下取整
        if ("10".equals(carryType)) {
            roundingMode = RoundingMode.HALF_UP;
        } else if ("20".equals(carryType)) {
            roundingMode = RoundingMode.CEILING;
        } else {
            roundingMode = RoundingMode.FLOOR;
        }
        return roundingMode;
    }

    private BigDecimal getNumerical(DynamicObject obj) {
        // A blank numeric answer counts as zero in sums, averages, max and min.
        BigDecimal numerical = obj.getBigDecimal("numerical");
        if (numerical == null) {
            return BigDecimal.ZERO;
        }
        return numerical;
    }

    /**
     * 过滤未删除数据
     *
     * @return QFilter
     */
    public QFilter getRemoveMarkFilter() {
        // Keeps only rows whose removemark is false.
        return new QFilter("removemark", "=", Boolean.FALSE);
    }

    /**
     * Must run before either entry point. It loads contents and their indicators by the ids given
     * here, which are separate from evalContentIdList, so both lists should cover the same
     * contents.
     */
    public void setEvalContentMap(List<Long> contentIdList) {
        this.evalContentMap = this.evalTaskEntityService.queryContentOriginByContentId(contentIdList);
        this.indicatorIdMap = this.evalTaskEntityService.queryContentIndicatorOriginByContentId(contentIdList);
    }

}
