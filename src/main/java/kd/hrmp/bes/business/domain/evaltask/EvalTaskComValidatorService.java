/*
 * Runs the layered checks for online evaluation and returns problems as a map from an
 * EvalValidTypeEnum code to a tip message; an empty map means the evaluation may go on. The checks
 * run in a fixed order: task status, evaluator removed, evaluated object removed, repeated
 * evaluation, then the evaluator limit. Each later stage runs only when the earlier ones found
 * nothing, so the map never holds more than one entry. The methods read two page-cache entries.
 * "cache_evaluatorenum" holds the evaluator type. "cache_evalobj" holds a Base64-serialized map
 * from object id to a name list, where the first element is the name and the second is used to
 * tell apart equal names. The remote checks themselves are delegated to
 * EvalOnlineValidServiceImpl.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.constants.eval.EvalViewConstants;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;

public class EvalTaskComValidatorService {

    /**
     * Bound to the bes_evaltask entity; it is used only to reload the task by id when checking its
     * status.
     */
    private static final HRBaseServiceHelper BES_EVALTASK_SERVICE_HELPER = new HRBaseServiceHelper("bes_evaltask");
    /**
     * One shared instance serves every check in this class.
     */
    private static final EvalOnlineValidServiceImpl EVAL_ONLINE_VALID_SERVICE = new EvalOnlineValidServiceImpl();

    /**
     * 测评任务状态校验
     *
     * @param taskId 测评任务id
     * @return
     */
    public String validatorTaskStatus(Long taskId) {
        // If no task exists with this id, the method falls through and returns "", which callers
        // treat as passing.
        DynamicObject dynamicObject = BES_EVALTASK_SERVICE_HELPER.loadDynamicObject(new QFilter[]{new QFilter("id", "=", taskId)});
        if (Objects.nonNull(dynamicObject)) {
            String evalTaskStatus = dynamicObject.getString("evaltaskstatus");
            // A blank or null status passes without a message.
            if (!HRStringUtils.equals(evalTaskStatus, "") && Objects.nonNull(evalTaskStatus)) {
                // Status D returns the paused message, E the completed message and F the
                // terminated message; any other code passes.
                switch (evalTaskStatus) {
                    case "D":
                        return ResManager.loadKDString("抱歉，当前测评任务已暂停，请留意消息通知，重新启动后再进行评价。", "EvalTaskComValidatorService_0", "hrmp-bes-business");
                    case "E":
                        return ResManager.loadKDString("抱歉，当前测评任务已完成，您不能再进行评价。", "EvalTaskComValidatorService_1", "hrmp-bes-business");
                    case "F":
                        return ResManager.loadKDString("抱歉，当前测评任务已终止，您不能再进行评价。", "EvalTaskComValidatorService_2", "hrmp-bes-business");
                    default:
                        break;
                }
            }
        }
        // Callers test for "" to decide whether to run the next stage.
        return "";
    }

    /**
     * 在线评价-公共校验
     *
     * @param view
     * @param evalTask
     * @param content
     * @return
     */
    public Map<String, String> evalOnlineComValid(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content) {
        // Capacity 1 fits the single entry the chain can add.
        Map<String, String> validTipStringMap = new HashMap<>(1);
        Long evalTaskId = loginParam.getEvalTaskId();
        Long contentId = loginParam.getEvalContentId();
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        // The evaluated-object type is passed to objDelValid, which picks a person or an
        // organization message from it.
        String evalEdObjType = content.get("evaledobjtype").toString();
        String tipTypeString = "";

        // A status failure skips the evaluator-removed and object-removed checks entirely.
        String validTipString = validatorTaskStatus(evalTaskId);
        if (HRStringUtils.equals(validTipString, "")) {
            validTipString = EVAL_ONLINE_VALID_SERVICE.validEvaluatorDel(evalTaskId, contentId, loginParam, evalTask, evaluatorEnum);
            if (HRStringUtils.equals("", validTipString)) {
                validTipString = objDelValid(view, loginParam, objId, evalEdObjType, evalTask, content);
                if (!HRStringUtils.equals("", validTipString)) {
                    tipTypeString = EvalValidTypeEnum.OBJ_DEL_ENUM.getCode();
                }
            } else {
                tipTypeString = EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode();
            }
        } else {
            tipTypeString = EvalValidTypeEnum.EVAL_TASK_STATUS_ENUM.getCode();
        }
        // tipTypeString names whichever stage produced the message; an empty message adds nothing.
        if (!HRStringUtils.equals(validTipString, "")) {
            validTipStringMap.put(tipTypeString, validTipString);
        }
        return validTipStringMap;
    }

    /**
     * 在线评价-添加校验
     *
     * @param view
     * @param evalTask
     * @param content
     * @return
     */
    public Map<String, String> evalOnlineComValidAddFinish(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content) {
        // The repeat check runs only when the common checks left the map empty, so at most one
        // entry is ever returned.
        Map<String, String> validTipStringMap = evalOnlineComValid(view, loginParam, objId, evalTask, content);
        String validTipString = "";
        if (validTipStringMap.size() == 0) {
            String evalObj = view.getPageCache().get("cache_evalobj");
            Map<Long, List<String>> evalObjListMap = (Map<Long, List<String>>) SerializationUtils.deSerializeFromBase64(evalObj);
            // 评价者类型
            String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
            String responseMode = evalTask.getString("responsemode");
            // In response mode "1", only the current objId is checked, and only when it is in the
            // cached map. Otherwise every cached object id is checked; e.g. cached keys {11, 12}
            // send the list [11, 12].
            if (HRStringUtils.equals("1", responseMode)) {
                if (evalObjListMap.containsKey(objId)) {
                    List<Long> objIdList = new ArrayList<>(16);
                    objIdList.add(objId);
                    validTipString = EVAL_ONLINE_VALID_SERVICE.mutuallyRepeat(loginParam, objIdList, evalTask, content, evaluatorEnum);
                }
            } else {
                validTipString = EVAL_ONLINE_VALID_SERVICE.mutuallyRepeat(loginParam, new ArrayList<>(evalObjListMap.keySet()), evalTask, content, evaluatorEnum);
            }
        }
        if (!HRStringUtils.equals(validTipString, "")) {
            // The repeat-check message is stored under the subtask-finished code.
            validTipStringMap.put(EvalValidTypeEnum.SUBTASK_FINISH_ENUM.getCode(), validTipString);
        }
        return validTipStringMap;
    }

    /**
     * 在线评价-添加校验-评价者超过评价限制校验
     *
     * @param view
     * @param loginParam
     * @param objId
     * @param evalTask
     * @param content
     * @return
     */
    public Map<String, String> evalOnlineComValidAddFinishAddOverEvaluatorLimit(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content) {
        // The evaluator-limit check runs only after every earlier stage has passed.
        Map<String, String> validTipStringMap = evalOnlineComValidAddFinish(view, loginParam, objId, evalTask, content);
        if (validTipStringMap.size() == 0) {
            String evalObj = view.getPageCache().get("cache_evalobj");
            Map<Long, List<String>> evalObjListMap = (Map<Long, List<String>>) SerializationUtils.deSerializeFromBase64(evalObj);
            long evalObjEntryId;
            evalObjEntryId = objId;
            String responseMode = evalTask.getString("responsemode");
            String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
            // In response mode "2", or for evaluator types listed in GNETASKANONTYPE, the first
            // key in the cached map's iteration order is used in place of objId.
            if ("2".equals(responseMode) || EvalViewConstants.GNETASKANONTYPE.contains(evaluatorEnum)) {
                evalObjEntryId = new ArrayList<>(evalObjListMap.keySet()).get(0);
            }
            String tipString = EVAL_ONLINE_VALID_SERVICE.overEvaluatorMaxLimit(view, loginParam, evalObjEntryId,
                    evalTask, content, evaluatorEnum);
            // Any non-empty tip is stored under the over-evaluator-number code.
            if (HRStringUtils.isNotEmpty(tipString)) {
                validTipStringMap.put(EvalValidTypeEnum.OVER_EVALUATOR_NUM_ENUM.getCode(), tipString);
            }
        }
        return validTipStringMap;
    }

    /**
     * 校验评价对象是否被删除
     *
     * @param view
     * @param objId
     * @param evalEdObjType
     * @param evalTask
     * @param content
     * @return
     */
    private String objDelValid(IFormView view, LoginParamDTO loginParam, Long objId, String evalEdObjType, DynamicObject evalTask, DynamicObject content) {
        // Stays "" when nothing was removed, which lets the chain continue.
        String validTipString = "";
        String evalObj = view.getPageCache().get("cache_evalobj");
        Map<Long, List<String>> evalObjListMap = (Map<Long, List<String>>) SerializationUtils.deSerializeFromBase64(evalObj);
        String responseMode = evalTask.getString("responsemode");
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        // Returns the object ids still present for this evaluator's subtask; the cached objects
        // are compared against this list.
        List<Long> evalSubTaskEvalObjIds = EVAL_ONLINE_VALID_SERVICE.validEvalObjDel(loginParam, evalTask, content, evaluatorEnum);
        // 测评模式-单评价
        if ("1".equals(responseMode) && !EvalViewConstants.GNETASKANONTYPE.contains(evaluatorEnum)) {
            // Single-response mode, only for non-anonymous evaluator types: objId missing from the
            // live list gives a person message for type "10" and an organization message for type
            // "20". Other types give no message, and single mode with an anonymous type is not
            // checked at all.
            if (evalSubTaskEvalObjIds.size() == 0 || !evalSubTaskEvalObjIds.contains(objId)) {
                if (HRStringUtils.equals(evalEdObjType, "10")) {
                    validTipString = ResManager.loadKDString("抱歉，当前人员已在当前测评任务中移除。", "EvalTaskComValidatorService_3", "hrmp-bes-business");
                } else if (HRStringUtils.equals(evalEdObjType, "20")) {
                    validTipString = ResManager.loadKDString("抱歉，当前组织已在当前测评任务中移除。", "EvalTaskComValidatorService_4", "hrmp-bes-business");
                }
            }
        }
        // 测评模型-多评价
        else if ("2".equals(responseMode)) {
            List<String> evalMulEvalObjDelTipList = new ArrayList<>(10);
            // 重名对象统计
            List<String> sameEvalObjName = new ArrayList<>(10);
            // Counts how often each display name (the first list element) occurs across the cached
            // objects.
            Map<String, Integer> evalObjNameCountMap = new HashMap<>(16);
            for (Map.Entry<Long, List<String>> longListEntry : evalObjListMap.entrySet()) {
                String evalObjName = longListEntry.getValue().get(0);
                evalObjNameCountMap.put(evalObjName, evalObjNameCountMap.getOrDefault(evalObjName, 0) + 1);
            }
            // Names seen more than once are collected so the tip can tell those objects apart.
            sameEvalObjName.addAll(evalObjNameCountMap.entrySet().stream()
                    .filter(entry -> entry.getValue() > 1)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList()));
            for (Map.Entry<Long, List<String>> longListEntry : evalObjListMap.entrySet()) {
                // Objects still present in the subtask are not reported.
                if (evalSubTaskEvalObjIds.size() != 0 && evalSubTaskEvalObjIds.contains(longListEntry.getKey())) {
                    continue;
                }
                String evalMulEvalObjDelName = longListEntry.getValue().get(0);
                if (sameEvalObjName.contains(evalMulEvalObjDelName)) {
                    // A repeated name gets the second list element appended; e.g. two objects
                    // named "X" with second elements "A1" and "A2" are listed as "XA1" and "XA2".
                    evalMulEvalObjDelName = evalMulEvalObjDelName + longListEntry.getValue().get(1);
                }
                evalMulEvalObjDelTipList.add(evalMulEvalObjDelName);
            }
            if (evalMulEvalObjDelTipList.size() != 0) {
                // All removed names go into a single localized message, joined with the Chinese
                // enumeration comma.
                String evalMulEvalObjDelTip = String.join("、", evalMulEvalObjDelTipList);
                validTipString = String.format(ResManager.loadKDString("抱歉，%s已在当前测评任务中移除，点击确定继续对其他对象进行评价。",
                        "EvalTaskComValidatorService_5", "hrmp-bes-business"), evalMulEvalObjDelTip);
            }
        }
        return validTipString;
    }
}
