/*
 * Declares how evaluation messages are sent and supplies default helpers for the implementations.
 * The send overloads take tasks either as loaded objects or as ids, take scene field maps keyed
 * per scene or as a single map, and some take sets of outsider, inner and content ids; queryTask
 * loads tasks by id. The default methods fill a MessageInfo's common fields, look up contact info
 * and person-to-user mappings through the hrpi services, and assemble the variable values that the
 * template parsers substitute into message text.
 */
package kd.hrmp.bes.business.domain.msg;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;

/**
* 测评消息发送
*/
public interface IBesEvalMsgSendDomainService {

   /**
    * Interface fields are implicitly static and final, so every implementation shares this one
    * logger.
    */
   Log log = LogFactory.getLog(IBesEvalMsgSendDomainService.class);

    Map<String, Object> send(DynamicObject[] tasks, EvalMsgOpEnum evalMsgOpEnum, Map<String, Map<String, String>> scene2SceneFieldMap, String source);
    Map<String, Object> send(DynamicObject[] tasks, EvalMsgTempDO msgTemp, EvalMsgOpEnum evalMsgOpEnum, Map<String, String> sceneFieldMap, String source);
    Map<String, Object> send(DynamicObject[] tasks, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds, Set<Long> realInnerIds, Map<String, Map<String, String>> scene2SceneFieldMap, String source, Set<Long> contIds);
    Map<String, Object> send(DynamicObject[] tasks, EvalMsgTempDO msgTemp, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds, Set<Long> realInnerIds, Map<String, String> sceneFieldMap, String source, Set<Long> contIds);
    Map<String, Object> send(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds, Set<Long> realInnerIds, Map<String, Map<String, String>> scene2SceneFieldMap, String source, Set<Long> contIds);
    Map<String, Object> send(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum, Map<String, Map<String, String>> scene2SceneFieldMap, String source);
    DynamicObject[] queryTask(List<Long> taskIds);

    /**
     * 构造消息通用字段
     *
     * @param messageInfo 消息平台中消息封装类
     * @param title 标题
     * @param content 内容
     * @param source 消息来源 比如：EIP，BOS
     * @return MessageInfo 消息实体
     */
    default MessageInfo constructMsgInfoGeneralField(MessageInfo messageInfo, ILocaleString title, ILocaleString content, String source) {
        // 消息标题
        messageInfo.setMessageTitle(title);
        // 消息内容
        messageInfo.setMessageContent(content);
        // 发送人 id
        messageInfo.setSenderId(RequestContext.get().getCurrUserId());
        // 消息类型
        messageInfo.setType("message");
        // 消息场景
        messageInfo.setTplScene("success");
        // 消息来源
        messageInfo.setSource(source);
        // Fills the given object and returns the same instance so the caller can keep setting
        // fields; the sender is the current request context's user.
        return messageInfo;
    }

    /**
     * 从结果中获取某个对象结果
     *
     * @param result 结果
     * @param targetName 目标名称
     *
     * @return Map 目标对象的结果集
     */
    default Map<Long, List<Map<String, Object>>> getTargetResult(Map<String, Map<String, Object>> result, String targetName) {
        // A null or empty result gives a new empty map, never null.
        if (CollectionUtils.isEmpty(result)) {
            return Maps.newHashMap();
        }

        Map<Long, List<Map<String, Object>>> targetResultMap = Maps.newHashMap();
        // Each key must be a person id in decimal, or parseLong throws NumberFormatException.
        // Entries with a null inner map or no targetName value are skipped, so such persons are
        // absent rather than mapped to an empty list.
        result.forEach((personIdStr, map) -> {
            if (null == map) {
                return;
            }
            Long personId = Long.parseLong(personIdStr);
            Object target = map.get(targetName);
            if (null == target) {
                return;
            }
            // Round-trips the value through JSON so it comes back as a plain ArrayList of maps
            // under the person id.
            List<Map<String, Object>> targetMapList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(target), ArrayList.class);
            targetResultMap.put(personId, targetMapList);
        });
        return targetResultMap;
    }

    /**
     * 获取联系人信息
     *
     * @param perIdList 人员主键列表
     * @return 联系人信息
     */
    default Map<Long, List<Map<String, Object>>> getPerContactInfoMap(List<String> perIdList) {
        // Builds the queryEmployeeInfo request with searchType ["003"], identifyIdType PERID and
        // the given ids; getTargetResult then picks hrpi_percontact out of each person's result.
        Map<String, Object> param = new HashMap<>(3);
        param.put("searchType", Lists.newArrayList(new String[]{"003"}));
        param.put("identifyIdType", "PERID");
        param.put("identifyId", perIdList);
        Map<String, Map<String, Object>> employeeInfo = (Map) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonGenericQueryService", "queryEmployeeInfo", new Object[]{param});
        return getTargetResult(employeeInfo, "hrpi_percontact");
    }

    /**
     * 获取人员id与用户id的映射关系
     * 
     * @param personIdSet 获取人员id集合
     * @return Map<Long, Long>
     */
    default Map<Long, Long> getPerSysIdMap(Set<Long> personIdSet) {
        // A null set yields null, while an empty set still calls the service and yields an empty
        // map.
        if (personIdSet != null) {
            Map<Long, Long> perSysMap = new HashMap<>(personIdSet.size());
            List<Long> pIds = new ArrayList<>(personIdSet);
            Map<String, List<Long>> idMaps = new HashMap<String, List<Long>>(16);
            idMaps.put("person", pIds);
            // 调用人员服务
            Map<String, Map<Long, Map<String, Long>>> userMap = ((Map) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[] { idMaps }));
            // The "data" entry maps person id to user info; a person with no entry, or a missing
            // data map, is left out of the result, and a null "user" value is still stored.
            Map<Long, Map<String, Long>> userInfoMap = userMap.get("data");
            for (Long pId : pIds) {
                if (userInfoMap != null) {
                    // 人员id对应的用户信息
                    Map<String, Long> personInfoMap = userInfoMap.get(pId);
                    if (personInfoMap != null) {
                        Long userId = personInfoMap.get("user");
                        perSysMap.put(pId, userId);
                    }
                }
            }
            return perSysMap;
        } else {
            return null;
        }
    }

    /**
     * 拼装业务字段值的Map，key为场景字段编码，值为业务单据字段数据
     *
     * @param task 测评任务
     * @param cont 测评内容
     * @param evalName 评委名称
     * @param cperCode 测评码图片的base64内容
     * @param cpUrl 测评链接
     * @param emailTheme 邮件主题
     * @return Map 值
     */
    default Map<String, Object> constructSceneFieldValueMap(DynamicObject task, DynamicObject cont, String evalName, String cperCode, String cpUrl, String emailTheme) {
        // Keys are the scene field codes the parsers look up: REPLACE_VARIABLE_PARAM set to "1"
        // turns on substitution in EmailMessageImpl, and FIELD_EMAIL_THEME feeds its banner.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put(MsgTemplateConstants.REPLACE_VARIABLE_PARAM, "1");
        customParams.put(MsgTemplateConstants.FIELD_EMAIL_THEME, emailTheme);
        customParams.put("evaltaskname", task.getString("name"));
        customParams.put("evaltaskcontname", cont.getString("contentname"));
        // A missing date becomes an empty string rather than null, so its placeholder renders
        // blank; a present date is formatted as yyyy-MM-dd.
        customParams.put("startdate", Objects.isNull(task.getDate("startdate")) ? "" : HRDateTimeUtils.format(task.getDate("startdate"), "yyyy-MM-dd"));
        customParams.put("planenddate", Objects.isNull(task.getDate("planenddate")) ? "" : HRDateTimeUtils.format(task.getDate("planenddate"), "yyyy-MM-dd"));
        customParams.put("evalname", evalName);
        customParams.put("cpercode", cperCode);
        customParams.put("cpurl", cpUrl);
        return customParams;
    }

}
