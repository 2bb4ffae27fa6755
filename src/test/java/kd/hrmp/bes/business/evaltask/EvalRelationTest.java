/*
 * Tests how evaluation relations of started tasks are adjusted and deleted, how adjustments send
 * notices, how evaluators get their role, and how request payloads are checked. Every test builds
 * plain maps with the small helpers below and turns them into DTOs through EvalRelationConvert. It
 * checks the parameters and passes the DTOs to SVC. It then reads back the stored content,
 * sub-task and tracking rows, the message outbox and the published role messages. The static
 * staff, organisation, template and two bodies are set up once in data() and shared by all tests,
 * so each test starts its own task through startedTask.
 */
package kd.hrmp.bes.business.evaltask;

import static kd.hrmp.bes.business.evaltask.TaskKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hrmp.bes.business.domain.evaltask.EvalRelationConvert;
import kd.hrmp.bes.business.domain.evaltask.EvalRoleHelper;
import kd.hrmp.bes.business.domain.evaltask.ParamTransferException;
import kd.hrmp.bes.common.dto.evalrel.AdjustEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.DeleteEvalRelationDto;
import kd.hrmp.bes.example.Example;
import kd.hrmp.bes.example.Example.Staff;

/**
 * The payload maps hold their lists as Object, so each read of a list from them needs an unchecked
 * cast.
 */
@SuppressWarnings("unchecked")
class EvalRelationTest {

    /**
     * Shared by every test and set once in data(); kit provides the organisation, template, first
     * body and the four staff members.
     */
    static TaskKit kit;
    /**
     * body1 is the kit's own body and body2 a second stored body, so tasks can be built and
     * adjusted under two bodies.
     */
    static long body1, body2;
    static List<Staff> staff;

    /**
     * Loads each staff member's employment row and sets its sourcevid to that row's own id before
     * saving it again, so every later test sees employment rows whose sourcevid equals their id.
     */
    @BeforeAll
    static void data() {
        kit = new TaskKit("R", "Ann", "Ben", "Cal", "Dan");
        body1 = kit.body;
        body2 = Example.storeEvalBody("Leaders");
        staff = kit.staff;
        for (Staff s : staff) {
            DynamicObject depemp = new HRBaseServiceHelper("hrpi_depemp").loadSingle(s.depemp);
            depemp.set("sourcevid", s.depemp);
            new HRBaseServiceHelper("hrpi_depemp").saveOne(depemp);
        }
    }

    /** Creates and starts a task under two bodies, with notices by SMS and message centre; returns the loaded task. */
    static DynamicObject startedTask(List<Staff> objects, List<Staff> evaluators) {
        // The generated id after "R-" keeps the name distinct for every task, because several
        // tests start more than one task from the same staff.
        Map<String, Object> payload = Example.realNamePayload("R-" + ID.genLongId(), kit.org, kit.tpl, body1, objects, evaluators);
        List<Map<String, Object>> bodies = (List<Map<String, Object>>) payload.get("evalBodyInfoList");
        // The second body is added at 50 and the first lowered to 50, so the two weights add up to
        // 100.
        bodies.add(map("evalBodyId", body2, "weight", 50));
        bodies.get(0).put("weight", 50);
        List<Map<String, Object>> relations = (List<Map<String, Object>>) payload.get("evalRelationList");
        // Iterates over a copy because the loop appends to relations, which would throw
        // ConcurrentModificationException on the live list. Each relation is cloned under body2,
        // so n relations become 2n. For example, one object with one evaluator gets one relation
        // per body.
        for (Map<String, Object> relation : new ArrayList<>(relations)) {
            Map<String, Object> second = new HashMap<>(relation);
            second.put("evalBodyId", body2);
            relations.add(second);
        }
        // The two templates use the same placeholders that adjust maps in msgFieldConfig, so an
        // SMS reads as evaluator name, a colon, then task name, e.g. "Cal:" followed by the task
        // name in noticesFollowTheDtosThatAskForThem.
        payload.put("evalnoticemsg", "1");
        payload.put("sendchannel", new ArrayList<>(List.of("1", "2")));
        payload.put("smstemplate", "{评价人}:{任务名称}");
        payload.put("systemplate", "{任务名称}");
        // The task is reloaded after start so callers see the stored state, including its content
        // entry id.
        long taskId = kit.create(payload);
        SVC.startUpEvalTask(List.of(taskId));
        return task(taskId);
    }

    /**
     * Takes the first content entry; every task built in these tests has one.
     */
    static long contentId(DynamicObject task) {
        return task.getDynamicObjectCollection("contententryentity").get(0).getLong("id");
    }

    /**
     * Reads the arguments as alternating key and value. An odd count throws
     * ArrayIndexOutOfBoundsException at keyValues[i + 1], and a key that is not a String throws
     * ClassCastException. The result is a mutable HashMap, so tests can put and remove entries
     * later and it accepts null values.
     */
    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * An internal evaluator given by employee id. In these tests opType "1" marks an evaluator
     * being added and "2" one kept from before; the notice assertions only find notices for the
     * "1" entries.
     */
    static Map<String, Object> inner(Staff s, String opType) {
        return map("evaluatorType", "1", "employeeId", s.employee, "evaluatorOpType", opType);
    }

    /**
     * Outsider evaluator: the phone is "139" followed by id % 1000, e.g. id 1234567 gives
     * "139567". The fixed name "Out" is what the SMS assertion looks for.
     */
    static Map<String, Object> outer(long id, String opType) {
        return map("evaluatorType", "2", "outEvaluatorId", id, "name", "Out", "phone", "139" + id % 1000, "company", "Co",
                "evaluatorOpType", opType);
    }

    /** The adjust payload: each object is evaluated by every evaluator under each body. */
    static Map<String, Object> adjust(DynamicObject task, List<Map<String, Object>> objects, List<Map<String, Object>> evaluators,
                                      Long... bodies) {
        // Reduces each evaluator to its type and id. getOrDefault takes employeeId for internal
        // evaluators and falls back to outEvaluatorId for outsiders. The same list is then shared
        // by every relation.
        List<Map<String, Object>> relations = new ArrayList<>();
        List<Map<String, Object>> relationEvaluators = evaluators.stream().map(e -> map("evaluatorType", e.get("evaluatorType"),
                "evaluatorId", e.getOrDefault("employeeId", e.get("outEvaluatorId")))).collect(Collectors.toList());
        // One relation per object and body, e.g. 2 objects and 2 bodies give 4 relations. Each
        // relation names the object by depempId or, for outsiders, outEvalObjId.
        for (Map<String, Object> object : objects) {
            for (Long body : bodies) {
                relations.add(map("evalBodyId", body, "evalObjectType", object.get("evalObjType"), "evaluatorList", relationEvaluators,
                        "evalObjectId", object.getOrDefault("depempId", object.get("outEvalObjId"))));
            }
        }
        // Integer division splits 100 evenly: 2 bodies get 50 each, while 3 bodies would get 33
        // each, adding up to 99.
        List<Map<String, Object>> bodyInfos = new ArrayList<>();
        for (Long body : bodies) {
            bodyInfos.add(map("evalBodyId", body, "weight", 100 / bodies.length, "description", "d"));
        }
        // sendMsgAppNumber carries the task id, which is how sent() later picks this task's
        // notices out of the shared outbox.
        return map("evalTaskId", task.getLong("id"), "evalContentId", contentId(task), "needEvalBody", true,
                "needSendMsg", true, "sendMsgAppNumber", "app-" + task.getLong("id"),
                "msgFieldConfig", map("scene", map("evalname", "评价人", "evaltaskname", "任务名称")),
                "evalBodyInfoList", bodyInfos, "evalObjectList", objects, "evaluatorList", evaluators, "evalRelationList", relations);
    }

    /** The notices sent for the adjust payload of the task. */
    static List<MessageInfo> sent(DynamicObject task) {
        // The outbox holds notices of every test, so only messages whose source is this task's
        // "app-" number are kept. The returned list is unmodifiable.
        return MessageCenterServiceHelper.getOutbox().stream().filter(m -> ("app-" + task.getLong("id")).equals(m.getSource())).toList();
    }

    /**
     * Object type "1" is an internal object named by its employment id.
     */
    static Map<String, Object> depemp(Staff s) {
        return map("evalObjType", "1", "depempId", s.depemp);
    }

    /**
     * The task starts with Ann evaluated by Ben. The adjustment keeps Ann and adds an outsider
     * object, keeps Ben ("2"), and adds Cal and an outsider evaluator ("1"), all under both
     * bodies.
     */
    @Test
    void adjustRelationsOfAStartedTask() {
        Staff ann = staff.get(0), ben = staff.get(1), cal = staff.get(2);
        DynamicObject task = startedTask(List.of(ann), List.of(ben));
        // Read before adjusting so the test can show that the kept object's row keeps its id and
        // name.
        long oldRowId = objRowId(task.getLong("id"), ann.depemp);
        long outsider = ID.genLongId();
        List<Map<String, Object>> objects = List.of(depemp(ann), map("evalObjType", "2", "outEvalObjId", 501L, "name", "Xu",
                "phone", "1", "company", "Co"));
        List<AdjustEvalRelationDto> dtos = EvalRelationConvert.convertAdjustMapToDto(List.of(adjust(task, objects,
                List.of(inner(ben, "2"), inner(cal, "1"), outer(outsider, "1")), body1, body2)));
        // An empty map means the check found no parameter errors for any DTO.
        assertEquals(Map.of(), EvalRelationConvert.checkAdjustEvalRelationDtoParam(dtos));

        Map<Long, Map<String, Object>> result = SVC.adjustEvalRelation(dtos);

        // The answer is keyed by content id, with an empty message on success.
        assertEquals(Map.of(contentId(task), Map.of("success", true, "message", "")), result);
        DynamicObject content = content(task.getLong("id"));
        DynamicObjectCollection objRows = content.getDynamicObjectCollection("objinfopersubentry");
        // Kept rows come first, in the order the payload listed them: Ann's employment id, then
        // outsider 501.
        assertEquals(List.of(ann.depemp, 501L), objRows.stream().map(r -> r.getLong("evalobjid")).collect(Collectors.toList()));
        assertEquals(oldRowId, objRows.get(0).getLong("id"));
        assertEquals("Ann", objRows.get(0).getString("pername"));
        DynamicObjectCollection relations = content.getDynamicObjectCollection("evaluatorrealsubentry");
        // 2 objects times 2 bodies.
        assertEquals(4, relations.size());
        for (DynamicObject relation : relations) {
            assertEquals(List.of(ben.employee, cal.employee), relation.getDynamicObjectCollection("inevaluator").stream()
                    .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList()));
            // Each relation records its outsider evaluator as the id in text form, next to the two
            // internal evaluators in payload order.
            assertEquals(String.valueOf(outsider), relation.getString("outevaluator_tag"));
            assertEquals(50, relation.getInt("evalbodyweightreal"));
        }
        // Once an outsider evaluator exists, the outsider entry holds its id and setouterevaluator
        // reads "10".
        assertEquals(outsider, content.getDynamicObjectCollection("realoutsidersubentry").get(0).getLong("id"));
        assertEquals("10", content.getString("setouterevaluator"));

        // Sub-tasks: 2 objects x 2 bodies x 3 evaluators; tracking rows per object and evaluator; progress refreshed.
        assertEquals(12, rows("bes_evalsubtask", task.getLong("id")).length);
        // One object tracking row per object and one evaluator tracking row per evaluator, so 2
        // and 3.
        assertEquals(2, rows("bes_trackevalobjper", task.getLong("id")).length);
        assertEquals(3, rows("bes_trackevaluatorreal", task.getLong("id")).length);
        assertEquals(12, task(task.getLong("id")).getInt("totalsubtask"));

        // Notices go to the new evaluators only; the internal ones are granted the evaluator role.
        List<MessageInfo> sent = sent(task);
        // Three notices for this task's adjustment, although only Cal and the outsider were added.
        assertEquals(3, sent.size());
        // One of them is addressed to Cal's user alone.
        assertTrue(sent.stream().anyMatch(m -> List.of(cal.user).equals(m.getUserIds())));
        assertTrue(sent.stream().anyMatch(m -> m.getMessageContent().getLocaleValue().startsWith("Out:")));
        // Cal's role grant is published with a message number ending in his employee id.
        assertTrue(HRProducerServiceHelper.getPublished().stream().anyMatch(m -> ((String) m.get("msgNumber")).endsWith(String.valueOf(cal.employee))));
    }

    /** Marks rows of the task as evaluated: finished sub-tasks, or tracking rows with one completed evaluation. */
    static void evaluated(String entity, long taskId, QFilter filter) {
        // The task filter is always applied together with the caller's filter, so only rows of
        // this task change.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        for (DynamicObject row : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("evaltask.id", "=", taskId), filter})) {
            // Sub-task rows get taskstatus "C". Rows of any other entity get completeevalnum set
            // to 1, whatever count they held before.
            row.set(entity.equals("bes_evalsubtask") ? "taskstatus" : "completeevalnum", entity.equals("bes_evalsubtask") ? "C" : 1);
            helper.saveOne(row);
        }
    }

    /** The stored object row of the evaluated id (employment or outsider). */
    static long objRowId(long taskId, long evalObjId) {
        // Finds the object row by the evaluated id. orElseThrow throws NoSuchElementException when
        // no row has that id.
        return content(taskId).getDynamicObjectCollection("objinfopersubentry").stream()
                .filter(r -> r.getLong("evalobjid") == evalObjId).findFirst().orElseThrow().getLong("id");
    }

    /** Gives the object's tracking row one completed evaluation. */
    static void objectEvaluated(long taskId, long evalObjId) {
        // Tracking rows point at the object row id, not at the evaluated employment or outsider
        // id, so it is looked up first.
        evaluated("bes_trackevalobjper", taskId, new QFilter("objinfoperentryid", "=", objRowId(taskId, evalObjId)));
    }

    /**
     * In these tests deleteType "1" deletes an evaluator and "2" an object, while businessType "1"
     * is internal and "2" an outsider.
     */
    static Map<String, Object> deletion(DynamicObject task, String deleteType, String businessType, long id, String name) {
        return map("deleteType", deleteType, "businessType", businessType, "businessId", id, "businessName", name,
                "evalTaskId", task.getLong("id"), "evalContentId", contentId(task));
    }

    /** What the API answers per request: the check message ("" allows the deletion) and error code. */
    static List<String> verifyDeletion(List<Map<String, Object>> requests) {
        // Fails the test if any request has a parameter error, before the deletion check runs.
        List<DeleteEvalRelationDto> dtos = EvalRelationConvert.convertDeleteMapToDto(requests);
        assertEquals(Map.of(), EvalRelationConvert.checkDeleteDtoParam(dtos));
        Map<DeleteEvalRelationDto, String> result = SVC.deleteEvalRelVerify(dtos);
        // A DTO counts as deletable only when its check message is empty. Each answer is flattened
        // to "success|message|errorCode", and a missing code prints as "null".
        return dtos.stream().map(dto -> EvalRelationConvert.convertDeleteDtoToMap(dto, result.get(dto).isEmpty(), result.get(dto)))
                .map(m -> m.get("success") + "|" + m.get("message") + "|" + m.get("errorCode")).collect(Collectors.toList());
    }

    /**
     * Tasks with Ann and Dan as objects and Ben and Cal as evaluators. Ben has finished his
     * sub-tasks on Ann, and Ann's tracking row has one completed evaluation.
     */
    @Test
    void checkWhetherMembersMayBeDeleted() {
        Staff ann = staff.get(0), ben = staff.get(1), cal = staff.get(2), dan = staff.get(3);
        DynamicObject task = startedTask(List.of(ann, dan), List.of(ben, cal));
        // Only Ben's sub-tasks on Ann are finished; his sub-tasks on Dan stay open.
        evaluated("bes_evalsubtask", task.getLong("id"), new QFilter("evalinternalper", "=", ben.employee)
                .and(new QFilter("objinfoperentryid", "=", objRowId(task.getLong("id"), ann.depemp))));
        objectEvaluated(task.getLong("id"), ann.depemp);
        // The same Dan deletion, but carrying the evaluators that would go with him.
        Map<String, Object> danWithEvaluators = deletion(task, "2", "1", dan.depemp, "Dan");
        danWithEvaluators.put("innerEvaluatorInfoList", List.of(map("id", ben.employee, "name", "Ben"), map("id", cal.employee, "name", "Cal")));

        // Ben is refused because he has evaluated, and Cal is allowed. Ann is refused with code
        // 101 because her progress is not 0. Dan is refused with code 102 once Ben is listed with
        // him, even though Ben only evaluated Ann. Dan alone is allowed.
        assertEquals(List.of("false|评价者Ben已经进行了评价，不能删除。|null", "true||null",
                "false|只有评价进度为0的被测评对象允许删除。|101", "false|Dan：评价者“Ben“已有评价信息，不允许删除。|102", "true||null"),
                verifyDeletion(List.of(deletion(task, "1", "1", ben.employee, "Ben"), deletion(task, "1", "1", cal.employee, "Cal"),
                        deletion(task, "2", "1", ann.depemp, "Ann"), danWithEvaluators, deletion(task, "2", "1", dan.depemp, "Dan"))));
    }

    /**
     * An outsider object 601 and an outsider evaluator are added without notices. The outsider's
     * sub-tasks are then finished and 601 gets one completed evaluation.
     */
    @Test
    void deletionOfOutsidersAndRequestChecks() {
        Staff ann = staff.get(0), ben = staff.get(1);
        DynamicObject task = startedTask(List.of(ann), List.of(ben));
        long out = ID.genLongId();
        List<Map<String, Object>> objects = List.of(depemp(ann), map("evalObjType", "2", "outEvalObjId", 601L, "name", "Xu",
                "phone", "1", "company", "Co"));
        // needSendMsg is switched off so this adjustment sends no notices.
        Map<String, Object> payload = adjust(task, objects, List.of(inner(ben, "2"), outer(out, "1")), body1, body2);
        payload.put("needSendMsg", false);
        SVC.adjustEvalRelation(EvalRelationConvert.convertAdjustMapToDto(payload));
        evaluated("bes_evalsubtask", task.getLong("id"), new QFilter("evaloutsiderentryid", "=", out));
        objectEvaluated(task.getLong("id"), 601L);
        Map<String, Object> annWithOut = deletion(task, "2", "1", ann.depemp, "Ann");
        annWithOut.put("outerEvaluatorInfoList", List.of(map("id", out, "name", "Out")));
        // An outsider who has evaluated is refused like an internal evaluator, an evaluated
        // outsider object gets code 101, and Ann carrying that outsider gets code 102.
        assertEquals(List.of("false|评价者Out已经进行了评价，不能删除。|null", "false|只有评价进度为0的被测评对象允许删除。|101",
                "false|Ann：评价者“Out“已有评价信息，不允许删除。|102"),
                verifyDeletion(List.of(deletion(task, "1", "2", out, "Out"), deletion(task, "2", "2", 601L, "Xu"), annWithOut)));
        // Dropping Ben, who has not evaluated: his work goes, the kept outsider's tracking row takes the new name.
        Map<String, Object> renamed = outer(out, "2");
        renamed.put("name", "Neu");
        payload = adjust(task, objects, List.of(renamed), body1, body2);
        payload.put("needSendMsg", false);
        assertEquals(true, SVC.adjustEvalRelation(EvalRelationConvert.convertAdjustMapToDto(payload)).get(contentId(task)).get("success"));
        DynamicObject[] evaluators = rows("bes_trackevaluatorreal", task.getLong("id"));
        // One evaluator tracking row is left, now named "Neu", and 4 sub-tasks remain: 2 objects
        // times 2 bodies times the single outsider.
        assertEquals("1 Neu 4", evaluators.length + " " + evaluators[0].getString("evaloroutname") + " " + rows("bes_evalsubtask", task.getLong("id")).length);

        // deleteType "3" is not an accepted value, and businessId, businessName and evalTaskId are
        // missing. The errors are keyed by evalContentId 9 and joined by commas in the order the
        // check finds them.
        Map<String, Object> bad = map("deleteType", "3", "businessType", "1", "evalContentId", 9L);
        assertEquals(Map.of(9L, Pair.of(false,
                "deleteType value error,businessId not null,businessName not null,evalTaskId not null")),
                EvalRelationConvert.checkDeleteDtoParam(EvalRelationConvert.convertDeleteMapToDto(List.of(bad))));
    }

    /**
     * Works on an unsaved task built in memory, so only the role helper's own effect is observed.
     */
    @Test
    void grantEvaluatorsTheirRole() {
        List<Staff> eve = Example.storeEmployees("RL", "Eve", "Fay");
        // The first call runs with realorcryptonym "1" and Eve as an internal evaluator. The
        // second runs with "2" after Fay is added, while Eve is still listed.
        DynamicObject task = TASK.generateEmptyDynamicObject();
        task.set("realorcryptonym", "1");
        DynamicObject relation = task.getDynamicObjectCollection("contententryentity").addNew()
                .getDynamicObjectCollection("evaluatorrealsubentry").addNew();
        relation.getDynamicObjectCollection("inevaluator").addNew().set("fbasedataid_id", eve.get(0).employee);
        EvalRoleHelper.addEvaluatorToRole(task);
        task.set("realorcryptonym", "2");
        relation.getDynamicObjectCollection("inevaluator").addNew().set("fbasedataid_id", eve.get(1).employee);
        EvalRoleHelper.addEvaluatorToRole(task);

        // Each published message's params is a Base64-serialised map. Only messages whose recordId
        // is Eve's or Fay's employee id are kept.
        List<Map<String, Object>> published = HRProducerServiceHelper.getPublished().stream()
                .filter(m -> Set.of(eve.get(0).employee, eve.get(1).employee).contains(
                        ((Map<?, ?>) SerializationUtils.deSerializeFromBase64((String) m.get("params"))).get("recordId")))
                .collect(Collectors.toList());
        // Exactly one message: Eve's from the first call. The call with realorcryptonym "2"
        // published nothing for Eve or Fay.
        assertEquals(1, published.size());
        Map<String, Object> action = published.get(0);
        assertEquals("MP20240719001004", action.get("msgPubNo"));
        assertEquals(1997805584434371584L, action.get("actionId"));
        assertEquals("评价者授权", action.get("msgTitle"));
        // The message number is fourteen digits followed by Eve's employee id.
        assertTrue(((String) action.get("msgNumber")).matches("\\d{14}" + eve.get(0).employee));

        // The answer nests a data list inside data. Its first entry maps each record entity to its
        // vid and boid, which are equal for the example records.
        Map<String, Object> info = EvalRoleHelper.getEvaluatorInfo(eve.get(0).employee);
        assertEquals(true, info.get("success"));
        Map<String, Map<String, Long>> data = ((List<Map<String, Map<String, Long>>>) ((Map<String, Object>) info.get("data")).get("data")).get(0);
        assertEquals(Map.of("vid", eve.get(0).employee, "boid", eve.get(0).employee), data.get("hrpi_employee"));
        assertEquals(Map.of("vid", eve.get(0).person, "boid", eve.get(0).person), data.get("hrpi_person"));
        assertEquals(Map.of("vid", eve.get(0).depemp, "boid", eve.get(0).depemp), data.get("hrpi_depemp"));
        // A zero id is refused with a message instead of being looked up.
        assertEquals("evaluatorId is 0", EvalRoleHelper.getEvaluatorInfo(0L).get("errorMsg"));
        // An employee whose person only has a user and no employment is stored; for it the error
        // message is the text "null".
        long jobless = Example.save("hrpi_employee", map("person", Example.save("hrpi_person", map("user", eve.get(0).user))));
        assertEquals("null", EvalRoleHelper.getEvaluatorInfo(jobless).get("errorMsg"));
    }

    /**
     * One payload carrying several faults: it lacks evalTaskId, sendMsgAppNumber and
     * msgFieldConfig, its body has no weight, outsider id 7 appears twice, and the outsider
     * evaluator has no phone.
     */
    @Test
    void payloadChecks() {
        Map<String, Object> payload = map("evalContentId", 5L, "needEvalBody", "true", "needSendMsg", true,
                "evalBodyInfoList", List.of(map("evalBodyId", 1L)),
                "evalObjectList", List.of(map("evalObjType", "2", "outEvalObjId", 7L, "name", "A", "phone", "1", "company", "C"),
                        map("evalObjType", "2", "outEvalObjId", 7L, "name", map("zh_CN", "B"), "phone", "2", "company", "C")),
                "evaluatorList", List.of(map("evaluatorType", "2", "outEvaluatorId", 8L, "name", "E", "company", "C")),
                "evalRelationList", List.of());
        // The check reports every fault in one comma-joined message, in this fixed order.
        Pair<Boolean, String> refused = Pair.of(false, "evalTaskId not null,sendMsgAppNumber not null,"
                + "msgFieldConfig not null,weight not null,evalObjectList evalObjId repeat,evaluatorDtoList.phone not null");
        List<AdjustEvalRelationDto> dtos = EvalRelationConvert.convertAdjustMapToDto(List.of(payload));
        assertEquals(Map.of(5L, refused), EvalRelationConvert.checkAdjustEvalRelationDtoParam(dtos));
        assertEquals(refused, EvalRelationConvert.checkAdjustEvalRelationDtoParam(dtos.get(0)));
        // With the body list removed, "weight not null" gives way to "evalBodyInfoList not null"
        // at the same place in the message.
        dtos.get(0).setEvalBodyInfoList(null);
        assertEquals(Pair.of(false, "evalTaskId not null,sendMsgAppNumber not null,msgFieldConfig not null,evalBodyInfoList not null,"
                + "evalObjectList evalObjId repeat,evaluatorDtoList.phone not null"), EvalRelationConvert.checkAdjustEvalRelationDtoParam(dtos.get(0)));
        assertEquals(Pair.of(false, "evalObjectList not null"),
                EvalRelationConvert.checkEvalObjectDtoParam(List.of()));
        // Conversion itself throws when evaluatorList is absent, before any check runs.
        payload.remove("evaluatorList");
        assertThrows(ParamTransferException.class, () -> EvalRelationConvert.convertAdjustMapToDto(payload));
        payload.put("evaluatorList", List.of());
        // With an empty evaluator list it still throws, this time for an internal object given
        // employment id 404.
        payload.put("evalObjectList", List.of(map("evalObjType", "1", "depempId", 404L)));
        assertThrows(ParamTransferException.class, () -> EvalRelationConvert.convertAdjustMapToDto(payload));
    }

    /**
     * Adjusts under both bodies and returns the answer for the task's single content entry.
     */
    static Map<String, Object> outcome(DynamicObject task, List<Map<String, Object>> objects, List<Map<String, Object>> evaluators) {
        Map<String, Object> payload = adjust(task, objects, evaluators, body1, body2);
        return SVC.adjustEvalRelation(EvalRelationConvert.convertAdjustMapToDto(payload)).get(contentId(task));
    }

    /**
     * Ann has one completed evaluation and Ben's evaluator tracking row has completeevalnum 1
     * before any adjustment.
     */
    @Test
    void adjustRefusesRemovingEvaluatedMembers() {
        Staff ann = staff.get(0), ben = staff.get(1), cal = staff.get(2), dan = staff.get(3);
        DynamicObject task = startedTask(List.of(ann), List.of(ben));
        long taskId = task.getLong("id");
        objectEvaluated(taskId, ann.depemp);
        evaluated("bes_trackevaluatorreal", taskId, new QFilter("evalinternalper", "=", ben.employee));
        // Replacing Ann with Dan would remove an object with progress above 0, so it is refused
        // with code 102.
        assertEquals(Map.of("success", false, "message", "只有评价进度为0的被测评对象允许删除。", "errorCode", "102"),
                outcome(task, List.of(depemp(dan)), List.of(inner(ben, "2"))));
        // Keeping Ann but listing only Cal would remove Ben, who has evaluated, so it is refused
        // with code 101.
        assertEquals(Map.of("success", false, "message", "评价者Ben已经进行了评价，不能删除。", "errorCode", "101"),
                outcome(task, List.of(depemp(ann)), List.of(inner(cal, "1"))));
        // Dan's relations are removed from an otherwise valid payload, leaving Dan with no
        // evaluator. The answer asks for his evaluators and carries no errorCode.
        Map<String, Object> noEvaluator = adjust(task, List.of(depemp(ann), depemp(dan)), List.of(inner(ben, "2")), body1, body2);
        ((List<Map<String, Object>>) noEvaluator.get("evalRelationList")).removeIf(r -> r.get("evalObjectId").equals(dan.depemp));
        assertEquals(Map.of("success", false, "message", "请为Dan设置评价者数据。"),
                SVC.adjustEvalRelation(EvalRelationConvert.convertAdjustMapToDto(noEvaluator)).get(contentId(task)));
        // None of the refused adjustments changed the stored objects: Ann's row is still the only
        // one.
        assertEquals(1, content(taskId).getDynamicObjectCollection("objinfopersubentry").size());

        // An evaluated outsider object that the adjustment keeps is no deletion.
        Map<String, Object> xu = map("evalObjType", "2", "outEvalObjId", 701L, "name", "Xu", "phone", "1", "company", "Co");
        // Adding the outsider object succeeds. After it is marked evaluated, a later adjustment
        // that still lists it succeeds as well.
        assertEquals(true, outcome(task, List.of(depemp(ann), xu), List.of(inner(ben, "2"))).get("success"));
        objectEvaluated(taskId, 701L);
        assertEquals(true, outcome(task, List.of(depemp(ann), xu), List.of(inner(ben, "2"), inner(cal, "1"))).get("success"));
    }

    /**
     * Three tasks are adjusted in one call. The first asks for no notices, the second adds Cal,
     * and the third keeps Cal and adds Dan.
     */
    @Test
    void noticesFollowTheDtosThatAskForThem() {
        Staff ann = staff.get(0), ben = staff.get(1), cal = staff.get(2), dan = staff.get(3);
        DynamicObject quiet = startedTask(List.of(ann), List.of(ben));
        DynamicObject loud = startedTask(List.of(ann), List.of(ben));
        DynamicObject calThere = startedTask(List.of(ann), List.of(ben, cal));
        Map<String, Object> first = adjust(quiet, List.of(depemp(ann)), List.of(inner(ben, "2"), inner(cal, "1")), body1, body2);
        first.put("needSendMsg", false);
        Map<String, Object> second = adjust(loud, List.of(depemp(ann)), List.of(inner(ben, "2"), inner(cal, "1")), body1, body2);
        Map<String, Object> third = adjust(calThere, List.of(depemp(ann)), List.of(inner(ben, "2"), inner(cal, "2"), inner(dan, "1")), body1, body2);
        // All three payloads go through one conversion and one service call, so the notice choice
        // must follow each DTO's own needSendMsg.
        SVC.adjustEvalRelation(EvalRelationConvert.convertAdjustMapToDto(List.of(first, second, third)));
        for (DynamicObject task : List.of(quiet, loud, calThere)) {
            // Only SMS notices are compared. The quiet task has none, and the others have exactly
            // one for the added evaluator, in the form "name:task name".
            assertEquals(task == quiet ? List.of() : List.of((task == loud ? "Cal:" : "Dan:") + task.getString("name")),
                    sent(task).stream().filter(m -> "sms".equals(m.getNotifyType())).map(m -> m.getMessageContent().getLocaleValue())
                            .collect(Collectors.toList()));
        }
    }

    /**
     * Two tasks with the same staff. Only the first has Ben's sub-tasks finished and Ann
     * evaluated.
     */
    @Test
    void deletionChecksOfSeveralTasksLookAtEachRequestsContent() {
        Staff ann = staff.get(0), ben = staff.get(1);
        DynamicObject done = startedTask(List.of(ann), List.of(ben));
        DynamicObject open = startedTask(List.of(ann), List.of(ben));
        evaluated("bes_evalsubtask", done.getLong("id"), new QFilter("evalinternalper", "=", ben.employee));
        objectEvaluated(done.getLong("id"), ann.depemp);
        // Identical requests against the two tasks get different answers in one batch, so each
        // request is checked against its own task and content.
        assertEquals(List.of("false|评价者Ben已经进行了评价，不能删除。|null", "true||null", "false|只有评价进度为0的被测评对象允许删除。|101",
                "true||null"), verifyDeletion(List.of(deletion(done, "1", "1", ben.employee, "Ben"), deletion(open, "1", "1", ben.employee, "Ben"),
                deletion(done, "2", "1", ann.depemp, "Ann"), deletion(open, "2", "1", ann.depemp, "Ann"))));
    }
}
