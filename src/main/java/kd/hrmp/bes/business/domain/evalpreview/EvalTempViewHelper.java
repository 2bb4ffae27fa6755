/*
 * Loads evaluation template and evaluation task records and regroups their entry rows for preview.
 * Two static HRBaseServiceHelper instances do the loading, and the class keeps no instance state.
 * Each grouping method streams one entry collection and groups it with Collectors.groupingBy. The
 * template methods and the task-indicator method sort the rows by a sequence field first, so every
 * grouped list keeps that order. The resulting maps put no order on their keys.
 */
package kd.hrmp.bes.business.domain.evalpreview;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.constants.eval.EvalViewConstants;

/**
 * @Description 评估模板预览工具类
 */
public class EvalTempViewHelper implements EvalViewConstants{

    /**
     * Helper bound to the "bes_evaltemp" entity and shared by every instance of this class.
     * queryById reads through it.
     */
    private static final HRBaseServiceHelper BES_EVALTEMP_HELPER
            = new HRBaseServiceHelper("bes_evaltemp");

    /**
     * Helper bound to the "bes_evaltask" entity. queryTaskById reads through it.
     */
    private static final HRBaseServiceHelper BES_EVALTASK_HELPER
            = new HRBaseServiceHelper("bes_evaltask");

    /**
     * 根据id查询评估模板
     * @param pkValue id
     * @return 评估模板
     */
    public DynamicObject queryById(Long pkValue){
        return BES_EVALTEMP_HELPER.loadSingle(pkValue);
    }

    public DynamicObject queryTaskById(Long pkValue){
        return BES_EVALTASK_HELPER.loadSingle(pkValue);
    }

    /**
     * 按group属性分类评估指标
     * @param evalTemp 评估模板
     * @return Map<分组Id,分类指标集合>
     */
    public Map<Long,List<DynamicObject>> getIndicatorMap(DynamicObject evalTemp){
        // The rows are sorted by areacode before grouping, and groupingBy appends in encounter
        // order. For example, rows (group 5, areacode 2) and (group 5, areacode 1) become {5:
        // [areacode 1, areacode 2]}.
        return evalTemp.getDynamicObjectCollection("indicatorentryentity")
                .stream().sorted(Comparator.comparingInt(s -> s.getInt("areacode")))
                .collect(Collectors.groupingBy(dy->dy.getLong("group")));
    }

    /**
     * 生成选项Map
     * @param evalTemp 评估模板
     * @return Map<指标Id,分类选项集合>
     */
    public Map<Long,List<DynamicObject>> getOptionMap(DynamicObject evalTemp){
        DynamicObjectCollection optionCollection = evalTemp.getDynamicObjectCollection("optentryentity");
        // The rows are ordered by optsindicaseq and then grouped by indicator id, so each
        // indicator's option list is ascending in that sequence.
        return optionCollection
                .stream()
                .sorted(Comparator.comparingInt(s -> s.getInt("optsindicaseq")))
                .collect(Collectors.groupingBy(dy->dy.getLong("indicator")));
    }

    /**
     * 生成任务指标Map
     * @param evalTaskContent 任务内容
     * @return Map<分组Id,分类指标集合>
     */
    public Map<Long,List<DynamicObject>> getTaskIndicatorMap(DynamicObject evalTaskContent){
        // Task indicators are grouped by group, ordered within each group by indicgroupseq rather
        // than areacode.
        return evalTaskContent.getDynamicObjectCollection("indicatorsubentry")
                .stream()
                .sorted(Comparator.comparingInt(s -> s.getInt("indicgroupseq")))
                .collect(Collectors.groupingBy(dy->dy.getLong("group")));
    }

    /**
     * 生成任务选项Map
     * @param evalTaskContent 任务内容
     * @return Map<指标Id,分类选项集合>
     */
    public Map<Long,List<DynamicObject>> getTaskOptionMap(DynamicObject evalTaskContent) {
        DynamicObjectCollection optionCollection = evalTaskContent.getDynamicObjectCollection("optsubentry");
        // Unlike the other grouping methods, this one does not sort, so each indicator's options
        // keep the order they have in optsubentry.
        return optionCollection
                .stream()
                .collect(Collectors.groupingBy(dy->dy.getLong("indicator")));
    }
}
