/*
 * Grants evaluation authorization to the evaluators of real-name evaluation tasks, and builds an
 * employment-relation payload for a single evaluator. The task overload walks every content entry
 * and real-name sub-entry of a task. It gathers the distinct evaluator ids, passes them to the set
 * overload, and that overload publishes one authorization action per id through MsgPublisherUtil.
 * getEvaluatorInfo stands apart from that path. It resolves an evaluator id to a person via
 * BesHRPIPersonService, then asks the hrpi service for that person's employment relations. It
 * returns a success/errorMsg/data map instead of throwing, and the two addEvaluatorToRole entry
 * points only log failures.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.application.external.BesHRPIPersonService;
import kd.hrmp.bes.business.util.MsgPublisherUtil;

public class EvalRoleHelper {

    /**
     * Shared by all static methods; the entry points log failures here instead of rethrowing, so
     * callers never see an exception from them.
     */
    private static final Log LOG = LogFactory.getLog(EvalRoleHelper.class);

    /**
     * 消息号
     */
    private static String MSG_PUBLISH_NUMBER = "MP20240719001004";

    /**
     * 动作id
     */
    private static Long ACTION_ID = 1997805584434371584L;

    /**
     * 格式化时间
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * 记实名评价授权
     * taskDy
     */
    public static void addEvaluatorToRole(DynamicObject taskDy) {
        // A null task is logged and ignored rather than rejected.
        if (taskDy == null) {
            LOG.info("addEvaluatorToRole taskDy is null");
            return;
        }
        // Any exception raised while reading the task or publishing is caught below, so the
        // caller's own operation goes on even if no authorization was sent.
        try {
            LOG.info("addEvaluatorToRole taskId: {}", taskDy.getLong("id"));

            String realOrAnon = taskDy.getString("realorcryptonym");
            // Only tasks whose realorcryptonym equals "1" get authorization; every other value
            // returns without publishing anything.
            if (!HRStringUtils.equals("1", realOrAnon)) {
                return;
            }

            DynamicObjectCollection contentEntry = taskDy.getDynamicObjectCollection("contententryentity");
            if (contentEntry == null || contentEntry.size() <= 0) {
                return;
            }
            // The set removes duplicates, so an evaluator listed under several content entries or
            // sub-entries gets a single message; e.g. evaluator 101 in two contents is published
            // once.
            Set<Long> evaluatorSet = new HashSet<>(16);
            for (DynamicObject entry : contentEntry) {
                DynamicObjectCollection realSubEntry = entry.getDynamicObjectCollection("evaluatorrealsubentry");
                if (realSubEntry == null || realSubEntry.size() == 0) {
                    continue;
                }
                for (DynamicObject subEntry : realSubEntry) {
                    DynamicObjectCollection inEvaluator = subEntry.getDynamicObjectCollection("inevaluator");
                    if (inEvaluator == null || inEvaluator.size() == 0) {
                        continue;
                    }
                    // Each inevaluator row is a base-data reference; the id of the referenced
                    // record is read through the "fbasedataid.id" path.
                    Set<Long> userIds = inEvaluator.stream().map(in -> in.getLong("fbasedataid.id")).collect(Collectors.toSet());
                    evaluatorSet.addAll(userIds);
                }
            }
            addEvaluatorToRole(evaluatorSet);
        } catch (Exception exception) {
            LOG.error("addEvaluatorToRole error: ", exception);
        }
    }

    /**
     * A null or empty set is only logged. Because the try wraps the whole loop, an exception from
     * one publish stops the remaining evaluators in the set from being published.
     */
    public static void addEvaluatorToRole(Set<Long> evaluatorSet) {
        try {
            if (evaluatorSet == null || evaluatorSet.size() == 0) {
                LOG.info("addEvaluatorToRole evaluatorSet is null");
                return;
            }
            LOG.info("addEvaluatorToRole evaluatorSet number: {}", evaluatorSet.size());
            for (Long evaluator : evaluatorSet) {
                publishEvaluatorAction(evaluator);
            }
        } catch (Exception exception) {
            LOG.error("addEvaluatorToRole error: ", exception);
        }
    }

    public static void publishEvaluatorAction(Long evaluator) {
        // An id of 0 is skipped, so empty references collected from the task produce no message.
        if (evaluator == 0) {
            return;
        }
        // The second-precision timestamp is prefixed to the evaluator id to form the message key.
        // With time text T and evaluator 101 the key is T + "101", so two publishes for the same
        // evaluator within one second share a key.
        String date = FORMAT.format(LocalDateTime.now());
        // The title is loaded as a localized resource so it follows the user's language.
        String title = ResManager.loadKDString("评价者授权", "EvalRoleHelper_0", "hrmp-bes-business");
        MsgPublisherUtil.publishAction(MSG_PUBLISH_NUMBER, date + evaluator, title, ACTION_ID, evaluator);
    }

    /**
     * 获取评价者信息
     *
     * @param evaluatorId 评价者id
     * @return Map<String, Object>
     */
    public static Map<String, Object> getEvaluatorInfo(Long evaluatorId) {
        // Every path returns a map with keys success, errorMsg and data. On success, data holds
        // placeholder change fields plus a one-element list of entity id maps.
        LOG.info("getEvaluatorInfo begin");
        Map<String, Object> evaluatorMap = new HashMap<>(3);
        try {
            // Zero is rejected up front with its own error text, before any service is called.
            if (evaluatorId == 0L) {
                evaluatorMap.put("success", false);
                evaluatorMap.put("errorMsg", "evaluatorId is 0");
                evaluatorMap.put("data", null);
                return evaluatorMap;
            }
            BesHRPIPersonService besHRPIPersonService = BesServiceFactory.getService(BesHRPIPersonService.class);
            // The service takes a list, so the single id is wrapped. Its reply carries a success
            // flag and a data map keyed by the same employee id.
            Map<String, Object> userInfo = besHRPIPersonService.getUserIdByEmployeeIds(Collections.singletonList(evaluatorId));
            Boolean success = (Boolean) userInfo.get("success");
            // When the lookup reports failure, control falls through to the generic failure result
            // after this block.
            if (success) {
                Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) userInfo.get("data");
                Map<String, Object> userInfoMap = data.get(evaluatorId);
                // The "person" value from the user info is the key for the employment-relation
                // query that follows.
                Long personId = (Long) userInfoMap.get("person");
                // 根据人员id获取任职信息
                List<Map<String, Object>> personList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi",
                        "IHRPIPersonService", "listEmpposorgrels",
                        new Object[]{personId});
                // 使用 Stream 过滤 isprimary 为 true 的元素
                Optional<Map<String, Object>> optional = personList.stream()
                        .filter(obj -> Boolean.TRUE.equals(obj.get("isprimary")))
                        .findAny();
                // A primary relation is taken if any exists. Otherwise the relation with the
                // latest startdate is used, with a null startdate counted as the epoch so dated
                // rows win. An empty list yields an empty map, which leads to the failure result.
                Map<String, Object> personMap;
                // 如果有符合条件的元素，取该元素；否则，找到 startdate 最大的元素
                personMap = optional.orElseGet(() -> personList.stream()
                        .max(Comparator.comparing(empposorgrel -> {
                            Object startDate = empposorgrel.get("startdate");
                            if (startDate == null) {
                                return new Date(0);
                            }
                            return (Date) startDate;
                        }))
                        .orElseGet(HashMap::new));
                // 获取任职信息成功
                if (personMap.size() > 0) {
                    // These change, bill and event fields are fixed zero or blank placeholders;
                    // only "data" carries values from the relation.
                    Map<String, Object> returnMap = new HashMap<>(16);
                    returnMap.put("chgCategoryId", 0L);
                    returnMap.put("chgActionId", 0L);
                    returnMap.put("chgRuleId", 0L);
                    returnMap.put("effectTime", 0L);
                    returnMap.put("datastatus", " ");
                    returnMap.put("billId", 0L);
                    returnMap.put("billNo", " ");
                    returnMap.put("billSource", " ");
                    returnMap.put("eventEntity", " ");
                    returnMap.put("eventId", 0L);
                    // data
                    Map<String, Long> employeeMap = new HashMap<>(2);
                    // employee_id and person_id are parsed from their text form, so they may be
                    // Long or String, and a missing key gives 0. cmpemp_id and depemp_id are cast
                    // directly, so they must be Long values.
                    employeeMap.put("vid", Long.parseLong(personMap.getOrDefault("employee_id", "0").toString()));
                    employeeMap.put("boid", Long.parseLong(personMap.getOrDefault("employee_id", "0").toString()));
                    Map<String, Long> cmpempMap = new HashMap<>(2);
                    cmpempMap.put("vid", (Long) personMap.getOrDefault("cmpemp_id", 0L));
                    cmpempMap.put("boid", (Long) personMap.getOrDefault("cmpemp_id", 0L));
                    Map<String, Long> depempMap = new HashMap<>(2);
                    depempMap.put("vid", (Long) personMap.getOrDefault("depemp_id", 0L));
                    depempMap.put("boid", (Long) personMap.getOrDefault("depemp_id", 0L));
                    Map<String, Long> perMap = new HashMap<>(2);
                    perMap.put("vid", Long.parseLong(personMap.getOrDefault("person_id", "0").toString()));
                    perMap.put("boid", Long.parseLong(personMap.getOrDefault("person_id", "0").toString()));
                    // Keys are entity names; each inner map repeats the same id as both vid and
                    // boid.
                    Map<String, Map<String, Long>> dataMap = new HashMap<>(4);
                    dataMap.put("hrpi_employee", employeeMap);
                    dataMap.put("hrpi_cmpemp", cmpempMap);
                    dataMap.put("hrpi_depemp", depempMap);
                    dataMap.put("hrpi_person", perMap);
                    List<Map<String, Map<String, Long>>> userList = new ArrayList<>(1);
                    userList.add(dataMap);
                    returnMap.put("data", userList);
                    evaluatorMap.put("success", true);
                    evaluatorMap.put("errorMsg", null);
                    evaluatorMap.put("data", returnMap);
                    LOG.info("getEvaluatorInfo evaluatorMap: {}", evaluatorMap);
                    return evaluatorMap;
                }
            }
            // Reached when the person lookup fails or no relation is found. errorMsg is the
            // literal text "null" here, unlike the success path, which stores a real null.
            evaluatorMap.put("success", false);
            evaluatorMap.put("errorMsg", "null");
            evaluatorMap.put("data", null);
        } catch (Exception exception) {
            // Any exception, such as an unexpected reply shape, becomes success=false with
            // errorMsg "error".
            LOG.error("getEvaluatorInfo error: ", exception);
            evaluatorMap.put("success", false);
            evaluatorMap.put("errorMsg", "error");
            evaluatorMap.put("data", null);
        }
        LOG.info("getEvaluatorInfo evaluatorMap: {}", evaluatorMap);
        return evaluatorMap;
    }
}
