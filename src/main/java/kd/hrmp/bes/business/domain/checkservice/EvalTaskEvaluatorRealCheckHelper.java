/*
 * Validates at save time that evaluator data exists for content rows that specify evaluators.
 * evaluatorSaveCheck walks each content row whose specificevaluator equals SPECIFICEVALUATOR_YES.
 * It matches every real-evaluator sub-row to its evaluated person or organisation by id, and
 * collects the names of those with neither internal nor external evaluators. outEvaluatorSaveValid
 * separately flags rows that require external evaluators but have no real outsider rows. Both
 * return a CheckValidateMsg that passes unless messages were collected, with note type 0 for one
 * message and 1 for more.
 */
package kd.hrmp.bes.business.domain.checkservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 评价者实反校验工具类
 */

public class EvalTaskEvaluatorRealCheckHelper {
    /**
     * Codes compared with a content row's evaledobjtype to pick which object sub-entry and name
     * field to read.
     */
    private static final String EVALEDOBJTYPE_PER = "10";
    private static final String EVALEDOBJTYPE_ORG = "20";
    /**
     * Yes value shared by the specificevaluator and setouterevaluator flags.
     */
    private static final String SPECIFICEVALUATOR_YES = "10";

    /**
     * Every content row is checked, and each yields at most one message listing all of its
     * evaluated objects that lack evaluator data.
     */
    public static CheckValidateMsg evaluatorSaveCheck(DynamicObject entity) {
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        checkValidateMsg.setPass(true);
        DynamicObjectCollection contentEntry = entity.getDynamicObjectCollection("contententryentity");
        // 校验信息
        List<String> msgList = new ArrayList<>(10);
        for (DynamicObject content : contentEntry) {
            // Reset per content row so that each message names only that row's objects.
            List<String> fields = new ArrayList<>(10);
            // 是否指定评价者为是
            if (HRStringUtils.equals(SPECIFICEVALUATOR_YES, content.getString("specificevaluator"))) {
                // For a type other than the two constants, the sub-entry stays an empty collection
                // and the name field stays an empty string.
                DynamicObjectCollection objInfoSubEntry = new DynamicObjectCollection();
                String nameId = "";
                String evaledObjType = content.getString("evaledobjtype");
                // 被评人
                if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_PER)) {
                    objInfoSubEntry = content.getDynamicObjectCollection("objinfopersubentry");
                    nameId = "pername";
                } else if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_ORG)) {
                    // 被评组织
                    objInfoSubEntry = content.getDynamicObjectCollection("objinfoorgsubentry");
                    nameId = "orgname";
                }
                // 对象信息
                Map<Long, DynamicObject> evaledObjMap = objInfoSubEntry.stream()
                        .collect(Collectors.toMap(t -> t.getLong("id"), Function.identity()));
                // 评价者实反
                DynamicObjectCollection evaluatorRealSubEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");
                // The lambda below needs an effectively final copy of nameId, which is reassigned
                // above. The id-to-row map built just above throws IllegalStateException if two
                // object rows share an id.
                String finalNameId = nameId;
                // 逐个校验
                evaluatorRealSubEntry.forEach(evaluator -> {
                    // 内外部评价者是否数据全为空
                    if (CollectionUtils.isEmpty(evaluator.getDynamicObjectCollection("inevaluator"))
                            && HRStringUtils.isEmpty(evaluator.getString("outevaluator_tag"))) {
                        // 被评对象信息
                        DynamicObject evaledObj = evaledObjMap.get(evaluator.getLong("evaledobj"));
                        // 评价主体不为空时拼接评价主体名称
                        if (Objects.nonNull(evaluator.get("evalbody")))
                            fields.add(evaledObj.getString(finalNameId) + "_" + evaluator.getString("evalbody.name"));
                        else
                            fields.add(evaledObj.getString(finalNameId));
                    }
                });
            }
            // A label is name_bodyname when the evaluator row has an evaluation body, otherwise
            // just the object name. For example, content C with two gaps gives a message holding C
            // and “p1_b1”、“p2”.
            if (CollectionUtils.isNotEmpty(fields)) {
                String res = getSplicingResults(fields);
                msgList.add(String.format(ResManager.loadKDString("%1$s：请为%2$s设置评价者数据。",
                        "AdjustEvalRelationCheckHelper_0", "hrmp-bes-business", new Object[0]), content.getString("contentname"), res));
            }
        }
        if (CollectionUtils.isNotEmpty(msgList)) {
            checkValidateMsg.setPass(false);
            // A single message uses note type 0, two or more use 1.
            checkValidateMsg.setNoteType(msgList.size() == 1 ? 0 : 1);
            checkValidateMsg.setMsgList(msgList);
        }
        return checkValidateMsg;
    }

    /**
     * 字段拼接，如“实体1”、“实体2”、“实体3”
     *
     * @param strList 要拼接的字段
     * @return 拼接结果
     */
    private static String getSplicingResults(List<String> strList) {
        // Same joining as in the content check helper: each item in full-width quotes, separated
        // by 、.
        return strList.stream().map(str -> '“' + str + '”').collect(Collectors.joining("、"));
    }


    /**
     * Flags each content row where both flags equal the yes value and realoutsidersubentry is
     * empty. The && chain stops early, so the sub-entry is only read for rows with both flags set.
     */
    public static CheckValidateMsg outEvaluatorSaveValid(DynamicObject dataEntity) {
        // 外部评价者保存校验
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        checkValidateMsg.setPass(true);
        DynamicObjectCollection contentEntry = dataEntity.getDynamicObjectCollection("contententryentity");
        // 校验信息
        List<String> msgList = new ArrayList<>(10);
        for (DynamicObject content : contentEntry) {
            // 是否指定评价者为是
            if (HRStringUtils.equals(SPECIFICEVALUATOR_YES, content.getString("specificevaluator"))
                    // 是否设置了外部评价者为是
                    && HRStringUtils.equals(SPECIFICEVALUATOR_YES, content.getString("setouterevaluator"))
                    // 外部评价者真实数据是否为空
                    && content.getDynamicObjectCollection("realoutsidersubentry").isEmpty()) {
                msgList.add(String.format(ResManager.loadKDString("%1$s：请设置外部评价者，或切换外部评价者为不需要。",
                        "AdjustEvalRelationCheckHelper_1", "hrmp-bes-business", new Object[0]), content.getString("contentname")));
            }
        }


        if (CollectionUtils.isNotEmpty(msgList)) {
            checkValidateMsg.setPass(false);
            checkValidateMsg.setNoteType(msgList.size() == 1 ? 0 : 1);
            checkValidateMsg.setMsgList(msgList);
        }

        return checkValidateMsg;
    }
}
