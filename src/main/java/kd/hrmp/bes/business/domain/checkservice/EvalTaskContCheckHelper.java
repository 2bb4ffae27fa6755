/*
 * Runs layered save-time validation over an entity's evaluation-content rows, and shows
 * empty-field tips on an open content page. scoreIndicatorSetSaveCheck stops at the first layer
 * that yields messages. The layers run in order: required fields, then duplicate names and deleted
 * templates together, then rows without indicators. Only when all of them pass does it hand the
 * entity to EvalTaskIndicatorCheckHelper. Each failing layer returns a CheckValidateMsg with pass
 * set to false, a note type and its messages. The only shared state is the static template service
 * used for existence lookups. showContPageFieldTip works on its own against a form view, flagging
 * empty required fields on the shown page.
 */
package kd.hrmp.bes.business.domain.checkservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.fieldtip.DeleteRule;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 测评内容校验工具类
 */
public class EvalTaskContCheckHelper {

    /**
     * 测评模板服务
     */
    private static final HRBaseServiceHelper evalTempService = new HRBaseServiceHelper("bes_evaltemp");

    /**
     * Because the method returns at the first failing layer, later checks never see data that
     * failed an earlier one. For example, a row with no name stops the check before duplicate
     * names or templates are looked at. When all three layers pass, the result comes wholly from
     * the indicator check helper.
     */
    public static CheckValidateMsg scoreIndicatorSetSaveCheck(DynamicObject entity) {
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        DynamicObjectCollection contentEntity = entity.getDynamicObjectCollection("contententryentity");
        // 未维护任何测评内容
        if (CollectionUtils.isEmpty(contentEntity)) {
            // With no content rows the result only has pass set to false; no message list or note
            // type is set on this path.
            checkValidateMsg.setPass(false);

            return checkValidateMsg;
        }

        // 第一层校验，必填项是否录入
        List<String> firLayerMsgList = validateFieldMustInput(contentEntity);
        if (CollectionUtils.isNotEmpty(firLayerMsgList)) {
            checkValidateMsg.setPass(false);
            // Required-field messages always use note type 0, however many there are.
            checkValidateMsg.setNoteType(0);
            checkValidateMsg.setMsgList(firLayerMsgList);

            return checkValidateMsg;
        }

        List<String> secLayerMsgList = new ArrayList<>(10);
        // 第二层校验，校验测评内容名称唯一性
        // 记录重复测评内容名称列表
        List<String> duplicateContNames = new ArrayList<>(10);
        // 已出现的测评内容名称
        Set<String> visited = new HashSet<>(16);
        for (DynamicObject content : contentEntity) {
            String contentName = content.getString("contentname");
            // Set.add returns false from the second sighting of a name on, and the contains check
            // keeps each duplicate once, so a name used three times yields one message. Layer one
            // has already rejected empty names by this point.
            if (!visited.add(contentName) && !duplicateContNames.contains(contentName)) {
                duplicateContNames.add(contentName);
            }
        }
        duplicateContNames.forEach(duplicateContName -> {
            secLayerMsgList.add(String.format(ResManager.loadKDString("“测评内容名称” 值 “%s” 已存在，请输入其他值。",
                    "EvalTaskContCheckHelper_4", "hrmp-bes-business", new Object[0]), duplicateContName));
        });

        // 第二层校验，校验测评模版是否被删除
        for (DynamicObject content : contentEntity) {
            // Each row's template id is checked with one existence query through the bes_evaltemp
            // service. Its messages join the duplicate-name messages in the same layer.
            if (!evalTempService.isExists(content.get("evaltemp.id"))) {
                secLayerMsgList.add(String.format(ResManager.loadKDString("测评内容“%s”中使用的测评模板已被删除，请重新选择测评模板。",
                        "EvalTaskContCheckHelper_5", "hrmp-bes-business", new Object[0]), content.getString("contentname")));
            }
        }

        if (CollectionUtils.isNotEmpty(secLayerMsgList)) {
            checkValidateMsg.setPass(false);
            // Note type is 1 when this layer found two or more problems and 0 for one; e.g. one
            // duplicate name plus one deleted template gives 1.
            checkValidateMsg.setNoteType(secLayerMsgList.size() > 1 ? 1 : 0);
            checkValidateMsg.setMsgList(secLayerMsgList);

            return checkValidateMsg;
        }

        // 第三层校验，校验至少需要维护一条指标内容
        List<String> thrLayerMsgList = new ArrayList<>(10);
        for (DynamicObject content : contentEntity) {
            // Every content row needs at least one row in its indicator sub-entry; each row
            // lacking one adds its own message naming that content.
            if (CollectionUtils.isEmpty(content.getDynamicObjectCollection("indicatorsubentry"))) {
                thrLayerMsgList.add(String.format(ResManager.loadKDString("“%s”：请先添加指标。",
                        "EvalTaskContCheckHelper_6", "hrmp-bes-business", new Object[0]), content.getString("contentname")));
            }
        }
        if (CollectionUtils.isNotEmpty(thrLayerMsgList)) {
            checkValidateMsg.setPass(false);
            checkValidateMsg.setNoteType(0);
            checkValidateMsg.setMsgList(thrLayerMsgList);

            return checkValidateMsg;
        }

        // 指标设置校验
        return EvalTaskIndicatorCheckHelper.scoreIndicatorSetSaveCheck(entity);
    }

    /**
     * 必填项校验
     *
     * @param contentEntity 测评内容entry
     * @return 错误信息
     */
    private static List<String> validateFieldMustInput(DynamicObjectCollection contentEntity) {
        // A row with no name adds its own message and skips its other checks, since the
        // missing-field labels are built from the name. All labels from named rows are merged into
        // one final message.
        List<String> msgList = new ArrayList<>(10);
        List<String> fields = new ArrayList<>(10);
        for (DynamicObject content : contentEntity) {
            // 至少填写“测评内容名称”
            String contentName = content.getString("contentname");
            if (HRStringUtils.isEmpty(contentName)) {
                msgList.add(ResManager.loadKDString("请按要求填写“测评内容名称”。",
                        "EvalTaskContCheckHelper_0", "hrmp-bes-business", new Object[0]));
                continue;
            }
            // “被测评对象类别”、“测评模板”为必录项
            // 是否为空
            Object evaledObjType = content.getString("evaledobjtype");
            // The getString result is tested only for null, so an empty string does not count as
            // missing here, unlike the name check above.
            if (Objects.isNull(evaledObjType)) {
                fields.add(String.format(ResManager.loadKDString("%s_被测评对象类别",
                        "EvalTaskContCheckHelper_1", "hrmp-bes-business", new Object[0]), contentName));
            }
            Object evalTemp = content.getString("evaltemp");
            if (Objects.isNull(evalTemp)) {
                fields.add(String.format(ResManager.loadKDString("%s_测评模板",
                        "EvalTaskContCheckHelper_2", "hrmp-bes-business", new Object[0]), contentName));
            }
        }
        if (CollectionUtils.isNotEmpty(fields)) {
            String res = getSplicingResults(fields);
            // For a row named A missing both fields, the labels A_x and A_y are joined by
            // getSplicingResults and placed into the single message.
            msgList.add(String.format(ResManager.loadKDString("请按要求填写%s。",
                    "EvalTaskContCheckHelper_3", "hrmp-bes-business", new Object[0]), res));
        }
        return msgList;
    }

    /**
     * 字段拼接，如“实体1”、“实体2”、“实体3”
     *
     * @param strList 要拼接的字段
     * @return 拼接结果
     */
    private static String getSplicingResults(List<String> strList) {
        // Wraps each item in full-width quotes and joins with the ideographic comma, e.g. [a, b]
        // becomes “a”、“b”; an empty list gives an empty string.
        return strList.stream().map(str -> '“' + str + '”').collect(Collectors.joining("、"));
    }

    /**
     * Does nothing unless the shown view exists and its form id equals formId. Each of the three
     * required fields that is empty gets its own tip, with a delete rule keyed to a change of that
     * same field. After each tip, parentView.sendFormAction is called with the shown view, so up
     * to three calls can occur.
     */
    public static void showContPageFieldTip(IFormView parentView, IFormView curShowPageView, String formId) {
        if (curShowPageView != null && curShowPageView.getFormShowParameter().getFormId().equals(formId)) {
            // 测评内容名称必填
            String contentName = curShowPageView.getModel().getDataEntity().getString("contentname");
            // The name counts as missing when null or empty, while the other two fields below are
            // tested only for null.
            if (HRStringUtils.isEmpty(contentName)) {
                FieldTip fieldTip = new FieldTip();
                fieldTip.setFieldKey("contentname");
                fieldTip.setTip(ResManager.loadKDString("值不能为空", "EvalTaskContCheckHelper_7", "hrmp-bes-business", new Object[0]));
                DeleteRule deleteRule = new DeleteRule();
                deleteRule.setAction("isChange");
                deleteRule.setFields(Collections.singletonList("contentname"));
                fieldTip.setDeleteRule(deleteRule);
                curShowPageView.showFieldTip(fieldTip);
                parentView.sendFormAction(curShowPageView);
            }
            // 被测评对象类别必填
            Object evaledObjType = curShowPageView.getModel().getDataEntity().get("evaledobjtype");
            if (Objects.isNull(evaledObjType)) {
                FieldTip fieldTip = new FieldTip();
                fieldTip.setFieldKey("evaledobjtype");
                fieldTip.setTip(ResManager.loadKDString("值不能为空", "EvalTaskContCheckHelper_7", "hrmp-bes-business", new Object[0]));
                DeleteRule deleteRule = new DeleteRule();
                deleteRule.setAction("isChange");
                deleteRule.setFields(Collections.singletonList("evaledobjtype"));
                fieldTip.setDeleteRule(deleteRule);
                curShowPageView.showFieldTip(fieldTip);
                parentView.sendFormAction(curShowPageView);
            }
            // 测评模版必填
            Object evalTemp = curShowPageView.getModel().getDataEntity().get("evaltemp");
            if (Objects.isNull(evalTemp)) {
                FieldTip fieldTip = new FieldTip();
                fieldTip.setFieldKey("evaltemp");
                fieldTip.setTip(ResManager.loadKDString("值不能为空", "EvalTaskContCheckHelper_7", "hrmp-bes-business", new Object[0]));
                DeleteRule deleteRule = new DeleteRule();
                deleteRule.setAction("isChange");
                deleteRule.setFields(Collections.singletonList("evaltemp"));
                fieldTip.setDeleteRule(deleteRule);
                curShowPageView.showFieldTip(fieldTip);
                parentView.sendFormAction(curShowPageView);
            }
        }
    }
}
