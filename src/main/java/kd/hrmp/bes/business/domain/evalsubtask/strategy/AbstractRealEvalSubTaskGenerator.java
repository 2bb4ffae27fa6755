/*
 * Builds named-evaluator sub-tasks for the current evaluated object. Each evaluator row whose
 * evaledobj matches the object entry id set by a helper yields one sub-task per internal evaluator
 * and one per listed outside evaluator. Each sub-task is appended to the shared list and consumes
 * one running number. Outside evaluators are looked up in a map of the content's outsider rows,
 * built once in the constructor.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import com.kingdee.bos.qing.util.MapUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRObjectUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractRealEvalSubTaskGenerator extends AbstractEvalSubTaskGenerator{
    private final DynamicObjectCollection  evalRealColl;
    private final Map<Long, DynamicObject> realOutsiderMap;

    public AbstractRealEvalSubTaskGenerator(DynamicObject evalTaskObj, DynamicObject content, EvalTaskDependOnDbData dbData) {
        super(evalTaskObj, content, dbData);
        evalRealColl = content.getDynamicObjectCollection("evaluatorrealsubentry");
        // The map is keyed by outsider row id; Collectors.toMap throws IllegalStateException if
        // two rows share an id.
        realOutsiderMap = content.getDynamicObjectCollection("realoutsidersubentry").stream().collect(Collectors.toMap(obj->obj.getLong("id"), Function.identity()));
    }

    /**
     * Returns the next free number. Example: starting at 4 with two internal evaluators and one
     * found outside evaluator on a matching row, sub-tasks 4, 5 and 6 are added and 7 is returned.
     */
    public int getCurEvalObjEvalSubTaskList(List<DynamicObject> subTaskList, int contentTaskNum) {
        for(DynamicObject evalRealEntryObj : evalRealColl) {
            // 被评对象
            long evalObjIdCur = evalRealEntryObj.getLong("evaledobj");
            long evalRealEntryId = evalRealEntryObj.getLong("id");
            int evalBodyWeightReal = getBodyWeightReal(evalRealEntryObj);
            // getEvalObjEntryId() is a Long unboxed for this comparison, so it must be set
            // beforehand or a NullPointerException is thrown. Rows for other objects are skipped.
            if(getEvalObjEntryId() == evalObjIdCur) {
                DynamicObjectCollection inEvaluatorColl = evalRealEntryObj.getDynamicObjectCollection("inevaluator");
                // 生成内评估人
                for(DynamicObject inEvaluator : inEvaluatorColl) {
                    // The name shows the object and the evaluator's person name.
                    String subTaskName = getEvalObjName() + " -> " + inEvaluator.getDynamicObject("fbasedataid.person").get("name");
                    DynamicObject oneEvalSubTask = evalSubTaskEntityService.generateEmptyDynamicObject();
                    oneEvalSubTask.set("evalbodyweight", evalBodyWeightReal);
                    subTaskEntryByIndicator(indicatorColl, oneEvalSubTask);
                    setEvalSubTaskCommonProp(contentTaskNum, subTaskName, oneEvalSubTask);
                    String specificEvaluator = getContent().getString("specificevaluator");
                    String type ;
                    // Internal evaluators get "10" or "12", while outside evaluators use
                    // getEvalSourceType, which gives "11" or "12".
                    if("10".equals(specificEvaluator)) {
                        type = "10";
                    }else {
                        type = "12";
                    }
                    oneEvalSubTask.set("evaldatasource", type);
                    oneEvalSubTask.set("evaluatorsource", "1");
                    // 评估人分录的id
                    oneEvalSubTask.set("evaluatorrealentryid",evalRealEntryId);
                    oneEvalSubTask.set("evalinternalper", inEvaluator.getDynamicObject("fbasedataid"));
                    Map<Long, Long> employeeUserIdMap = getDbData().getEmployeeUserIdMap();
                    // The user id is set only when the map has entries; an employee missing from a
                    // non-empty map gets a null user.
                    if(MapUtils.isNotEmpty(employeeUserIdMap)) {
                        Long userId = employeeUserIdMap.get(inEvaluator.getLong("fbasedataid_id"));
                        oneEvalSubTask.set("user", userId);
                    }
                    subTaskList.add(oneEvalSubTask);
                    contentTaskNum++;
                }

                // 外部评估人
                String outEvaluator = evalRealEntryObj.getString("outevaluator_tag");
                // The tag is a comma-separated list of outsider row ids with blank pieces dropped,
                // so "101,,102" gives 101 and 102. A non-numeric piece makes Long.parseLong throw
                // NumberFormatException.
                List<String> outEvaluatorList = Arrays.stream(outEvaluator.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
                for(String outEvaluatorEntryId : outEvaluatorList) {
                    long outsiderId = Long.parseLong(outEvaluatorEntryId);

                    DynamicObject outsiderObj = realOutsiderMap.get(outsiderId);
                    // Ids with no outsider row are skipped without using a number.
                    if(HRObjectUtils.isEmpty(outsiderObj)) {
                        continue;
                    }
                    String subTaskName = getEvalObjName() + " -> " + outsiderObj.getString("evaloroutname");
                    DynamicObject oneEvalSubTask = evalSubTaskEntityService.generateEmptyDynamicObject();
                    oneEvalSubTask.set("evalbodyweight", evalBodyWeightReal);
                    oneEvalSubTask.set("evalorouttel", outsiderObj.get("evalorouttel"));
                    subTaskEntryByIndicator(indicatorColl, oneEvalSubTask);
                    setEvalSubTaskCommonProp(contentTaskNum, subTaskName, oneEvalSubTask);
                    oneEvalSubTask.set("evaldatasource", getEvalSourceType());
                    oneEvalSubTask.set("evaluatorsource", "2");
                    // 评估人分录的id
                    oneEvalSubTask.set("evaluatorrealentryid",evalRealEntryId);
                    // 外部评估人
                    oneEvalSubTask.set("evaloutsiderentryid", outEvaluatorEntryId);
                    subTaskList.add(oneEvalSubTask);
                    contentTaskNum++;
                }
            }
        }
        return contentTaskNum;
    }

    /**
     * A weight of 0 is treated as 100.
     */
    private int getBodyWeightReal(DynamicObject evalRealEntryObj){
        int weight = evalRealEntryObj.getInt("evalbodyweightreal");
        if(weight == 0){
            return 100;
        }
        return weight;
    }

    private String getEvalSourceType() {
        String specificEvaluator = getContent().getString("specificevaluator");
        String type ;
        if("10".equals(specificEvaluator)) {
            type = "11";
        }else {
            type = "12";
        }
        return type;
    }


}
