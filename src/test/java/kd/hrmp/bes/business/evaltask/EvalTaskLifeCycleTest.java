/*
 * Drives evaluation tasks through their life cycle via the service facade SVC and the domain and
 * entity services: creation with real names or anonymously, template system tasks, start, suspend,
 * completion, termination, deadline change, scoring, deletion and sub-task regeneration. It then
 * checks the lookups and progress queries. The kit built once in data() holds the organisation,
 * template, body and four staff members shared by all tests. kit.payload takes object indexes
 * through of(...) and evaluator indexes after them; kit.subTask and kit.track select rows by staff
 * index, and answer() fills in a sub-task. Apart from t3's count of system tasks for the kit's
 * template, each test creates its own task, so the tests do not depend on their order.
 */
package kd.hrmp.bes.business.evaltask;

import static kd.hrmp.bes.business.evaltask.TaskKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.application.body.EvalBodyDomainServiceImpl;
import kd.hrmp.bes.business.domain.application.external.BesHRPIPersonService;
import kd.hrmp.bes.business.domain.application.task.EvalTaskMenuDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.EvalSubTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;
import kd.hrmp.bes.business.domain.evaltpl.EvalTplDomainServiceImpl;
import kd.hrmp.bes.business.domain.indicators.IndicatorsDomainServiceImpl;
import kd.hrmp.bes.business.domain.org.BosOrgDomainServiceImpl;
import kd.hrmp.bes.example.Example;
import kd.hrmp.bes.example.Example.Staff;

/** The task life cycle, called as the API facade, plug-ins and pages call them. */
class EvalTaskLifeCycleTest {
    /**
     * Built once by data() and shared by every test; its four staff members are addressed by index
     * 0 to 3.
     */
    static TaskKit kit;
    /**
     * Service that t10 and t12 use to delete tracking rows and to query progress.
     */
    static final TrackDomainServiceImpl TRACK = BesServiceFactory.getService(TrackDomainServiceImpl.class);

    /**
     * The prefix "JOB" also names the organisation, which t11 reads back by name.
     */
    @BeforeAll
    static void data() {
        kit = new TaskKit("JOB", "Alice", "Bob", "Carol", "Dan");
    }

    /**
     * Keeps the order of the rows, so list comparisons also check the order of the query results.
     */
    static List<Long> ids(DynamicObject[] rows) {
        return List.of(rows).stream().map(r -> r.getLong("id")).toList();
    }

    /**
     * Real-name task with Alice as the object and Bob and Carol as evaluators, created but not
     * started.
     */
    @Test
    void t1CreateRealName() {
        long id = kit.create(kit.payload(kit.body, of(0), 1, 2));
        DynamicObject task = task(id);
        // A freshly created real-name task reads "1 A A 2 0" for realorcryptonym, status,
        // evaltaskstatus, tasksource and autostart.
        assertEquals("1 A A 2 0", String.join(" ", task.getString("realorcryptonym"), task.getString("status"),
                task.getString("evaltaskstatus"), task.getString("tasksource"), task.getString("autostart")));
        DynamicObject content = content(id);
        assertEquals(kit.tpl, content.getLong("evaltemp_id"));
        // evalmainbody is "10" when a body is given; the anonymous task in t2 sets "20".
        assertEquals("10", content.getString("evalmainbody"));
        DynamicObject object = content.getDynamicObjectCollection("objinfopersubentry").get(0);
        assertEquals("Alice 1 " + kit.staff.get(0).depemp, object.getString("pername") + " "
                + object.getString("perdatasource") + " " + object.getLong("evalobjid"));
        DynamicObject relation = content.getDynamicObjectCollection("evaluatorrealsubentry").get(0);
        // The relation points at the stored object row id, not at the employment id.
        assertEquals(object.getLong("id"), relation.getLong("evaledobj"));
        assertEquals(kit.body, relation.getLong("evalbody_id"));
        assertEquals(2, relation.getDynamicObjectCollection("inevaluator").size());
        // the template's rows are copied under new ids, the options following their indicator
        DynamicObject choice = content.getDynamicObjectCollection("indicatorsubentry").get(1);
        // Index 1 is the template's second indicator, of type "B". The options are checked against
        // its copy below.
        assertEquals("B", choice.getString("indicatortype"));
        assertTrue(content.getDynamicObjectCollection("optsubentry").stream().allMatch(o -> o.getLong("indicator") == choice.getLong("id")));
        assertFalse(new HRBaseServiceHelper("bes_evaltemp").loadSingle(kit.tpl).getDynamicObjectCollection("indicatorentryentity")
                .stream().anyMatch(i -> i.getLong("id") == choice.getLong("id")));
    }

    /**
     * Anonymous task with no body and no named evaluators. It has two accounts, a scope of one
     * employee and one outsider.
     */
    @Test
    void t2CreateAnonymousAndStart() {
        Map<String, Object> p = kit.payload(null, of(0));
        p.putAll(Map.of("specificevaluator", "10", "anonmode", "10", "evalmainbody", "20",
                "evaluatorscope", new ArrayList<>(List.of(kit.staff.get(1).employee)),
                "evaluatorout", List.of(Map.of("name", "Olga", "phone", "139", "company", "Out Co"))));
        // Each account becomes an anonymous evaluator entry, so starting gives one sub-task per
        // account: 1 object times 2 accounts.
        p.put("evalaccountanon", List.of(Map.of("accountanon", "acc1", "passwordanon", "pw1", "evalSubName", "Peers"),
                Map.of("accountanon", "acc2", "passwordanon", "pw2", "evalSubWeight", "60")));
        // On success "message" carries the created task object, from which the id is read.
        Map<String, Object> result = SVC.createEvalTaskPerAnonymous(p);
        assertEquals(true, result.get("success"), String.valueOf(result.get("message")));
        long id = ((DynamicObject) result.get("message")).getLong("id");
        DynamicObject content = content(id);
        assertEquals("2", task(id).getString("realorcryptonym"));
        assertEquals("10 10", content.getString("anonmode") + " " + content.getString("setouterevaluator"));
        assertEquals(2, content.getDynamicObjectCollection("evaluatoranonsubentry").size());
        assertEquals(1, content.getDynamicObjectCollection("evaluatorscope").size());
        assertEquals("Olga", content.getDynamicObjectCollection("anonoutsidersubentry").get(0).getString("evaloroutnameanon"));

        SVC.startUpEvalTask(List.of(id));
        DynamicObject[] subTasks = rows("bes_evalsubtask", id);
        assertEquals(2, subTasks.length);
        // Every anonymous sub-task uses its account and has data source "21".
        assertTrue(List.of(subTasks).stream().allMatch(s -> s.getBoolean("usingaccount") && "21".equals(s.getString("evaldatasource"))));
        assertEquals(2, task(id).getInt("evalnum"));
        // acc1 answers with score 80 and option "2". Its tracking row then shows one completed
        // evaluation, status "C" and total 80.00, and the task progress reads 1/2.
        answer(List.of(subTasks).stream().filter(s -> "acc1".equals(s.getString("accountanon"))).findAny().get(), 80, "2");
        DynamicObject acc1 = List.of(rows("bes_trackevaluatoranon", id)).stream()
                .filter(t -> "acc1".equals(t.getString("accountanon"))).findAny().get();
        assertEquals("1 C 80.00", acc1.getInt("completeevalnum") + " " + acc1.getString("evalstatus") + " " + acc1.getBigDecimal("totalscore"));
        assertEquals("1/2", task(id).getInt("completedsubtask") + "/" + task(id).getInt("totalsubtask"));
        // The lookups by primary key, by key list, with all properties and by anonymous entry id
        // all return the same acc1 row.
        TrackEvaluatorAnonEntityService anons = new TrackEvaluatorAnonEntityService();
        long entry = acc1.getLong("evaluatoranonentryid"), contentId = content.getLong("id");
        assertEquals(entry, anons.queryOnById(acc1.getPkValue()).getLong("evaluatoranonentryid"));
        assertEquals("acc1 acc1 acc1", anons.queryByPkIds(List.of(acc1.getPkValue()))[0].getString("accountanon") + " "
                + anons.queryAllById(acc1.getPkValue()).getString("accountanon") + " " + anons.queryAllAnonByIds(List.of(entry))[0].getString("accountanon"));
        EvalSubTaskEntityService subs = new EvalSubTaskEntityService();
        // One sub-task per anonymous entry, two for both entries, and one for acc1 on the single
        // object row.
        assertEquals(List.of(1, 2, 1), List.of(subs.queryByEvaluatorAnonEntryId(entry, id, contentId).length,
                subs.queryByEvaluatorAnonEntryIds(ids(content.getDynamicObjectCollection("evaluatoranonsubentry").toArray(new DynamicObject[0])), id, contentId).length,
                subs.queryByEvaluatorAccountsPer(List.of("acc1"), id, contentId, content.getDynamicObjectCollection("objinfopersubentry").get(0).getLong("id")).length));
    }

    /**
     * System template tasks have evaltaskstatus "S" and are counted per template.
     */
    @Test
    void t3TemplateSystemTask() {
        QFilter[] ofTpl = {new QFilter("evaltaskstatus", "=", "S"), new QFilter("contententryentity.evaltemp", "=", kit.tpl)};
        // Calling twice still leaves one system task for the template. The second call returns it,
        // named "sysTplTask" and carrying the template's two indicators.
        SVC.createEvalTaskByTpl(kit.tpl);
        DynamicObject sys = SVC.createEvalTaskByTpl(kit.tpl);
        assertEquals(1, TASK.count("bes_evaltask", ofTpl));
        assertEquals("sysTplTask", task(sys.getLong("id")).getString("name"));
        assertEquals(2, content(sys.getLong("id")).getDynamicObjectCollection("indicatorsubentry").size());
        // Deleting by template id removes that system task, so the count drops to 0.
        SVC.deleteTplEvalTaskByTplId(kit.tpl);
        assertEquals(0, TASK.count("bes_evaltask", ofTpl));
    }

    @Test
    void t4Start() throws InterruptedException {
        // Started task with Alice as the object and Bob and Carol as evaluators.
        long id = kit.started(of(0), 1, 2);
        DynamicObject task = task(id);
        assertEquals("C C", task.getString("evaltaskstatus") + " " + task.getString("status"));
        assertNotNull(task.getDate("startdate"));
        // Nothing is completed yet; with 1 object and 2 evaluators there are 2 sub-tasks.
        assertEquals("0/2 1 2", task.getInt("completedsubtask") + "/" + task.getInt("totalsubtask") + " "
                + task.getInt("evalobjnum") + " " + task.getInt("evalnum"));
        // Bob's sub-task on Alice is named "object -> evaluator", starts in status "B" with data
        // source "10", and is assigned to Bob's user.
        DynamicObject subTask = kit.subTask(id, 1, 0);
        assertEquals("Alice -> Bob B 10", subTask.getString("name") + " " + subTask.getString("taskstatus") + " " + subTask.getString("evaldatasource"));
        assertEquals(kit.staff.get(1).user, subTask.getLong("user_id"));
        assertEquals(2, subTask.getDynamicObjectCollection("entryentity").size());
        DynamicObject object = kit.track("bes_trackevalobjper", id, 0);
        // The object's tracking row expects 2 evaluations and holds one scored entry and two
        // option entries.
        assertEquals("2 1 2", object.getInt("totalevalnum") + " " + object.getDynamicObjectCollection("scoreentry").size()
                + " " + object.getDynamicObjectCollection("noscoreentry").size());
        // Carol's evaluator tracking row expects one evaluation and is still in status "A".
        assertEquals("1 A", kit.track("bes_trackevaluatorreal", id, 2).getInt("totalevalnum") + " "
                + kit.track("bes_trackevaluatorreal", id, 2).getString("evalstatus"));
        String carol = String.valueOf(kit.staff.get(2).employee);
        // Polls up to 50 times at 100 ms, about five seconds, for Carol's role message, in case it
        // is published after startUpEvalTask returns.
        for (int i = 0; i < 50 && HRProducerServiceHelper.getPublished().stream().noneMatch(m -> String.valueOf(m.get("msgNumber")).endsWith(carol)); i++) {
            Thread.sleep(100);
        }
        assertTrue(HRProducerServiceHelper.getPublished().stream().anyMatch(m -> String.valueOf(m.get("msgNumber")).endsWith(carol)));
    }

    /**
     * Suspending a started task sets evaltaskstatus to "D".
     */
    @Test
    void t5Suspend() {
        long id = kit.started(of(0), 1);
        SVC.suspendEvalTask(List.of(id));
        assertEquals("D", task(id).getString("evaltaskstatus"));
    }

    @Test
    void t6CompleteByOperation() {
        long id = kit.started(of(0), 1, 2);
        answer(kit.subTask(id, 1, 0), 70, "1");
        // Only Bob has answered, yet completing by operation counts both sub-tasks as completed
        // (2/2), sets status "E" and fills enddate.
        OperationResult result = SVC.completedEvalTaskByOp(List.of(id));
        assertTrue(result.getSuccessPkIds().contains(id));
        DynamicObject task = task(id);
        assertEquals("E 2/2", task.getString("evaltaskstatus") + " " + task.getInt("completedsubtask") + "/" + task.getInt("totalsubtask"));
        assertNotNull(task.getDate("enddate"));
    }

    /**
     * Terminating sets status "F" and stores the given reason and an end date.
     */
    @Test
    void t7Terminate() {
        long id = kit.started(of(0), 1);
        OperationResult result = SVC.terminateEvalTask(Map.of(id, "budget cut"));
        assertTrue(result.getSuccessPkIds().contains(id));
        DynamicObject task = task(id);
        assertEquals("F budget cut", task.getString("evaltaskstatus") + " " + task.getString("terminatersn"));
        assertNotNull(task.getDate("enddate"));
    }

    /**
     * Moving the planned end date succeeds for a started task, and the date is stored unchanged.
     */
    @Test
    void t8ChangeDeadline() {
        long id = kit.started(of(0), 1);
        // The long literal keeps the product in long: 30 x 86,400,000 = 2,592,000,000 ms, which
        // would overflow int.
        Date deadline = new Date(System.currentTimeMillis() + 30 * 86_400_000L);
        assertTrue(SVC.adjustTaskEndDate(Map.of(id, deadline)).getSuccessPkIds().contains(id));
        assertEquals(deadline, task(id).getDate("planenddate"));
    }

    @Test
    void t9Recalculate() {
        long id = kit.create(kit.payload(kit.body, of(0), 1, 2));
        SVC.startUpEvalTask(List.of(id));
        // Bob scores 80 choosing options 1 and 2; Carol scores 91 choosing option 1.
        answer(kit.subTask(id, 1, 0), 80, "1,2");
        answer(kit.subTask(id, 2, 0), 91, "1");
        DynamicObject object = kit.track("bes_trackevalobjper", id, 0);
        DynamicObject score = object.getDynamicObjectCollection("scoreentry").get(0);
        // Total and weighted average are (80 + 91) / 2 = 85.50, with maximum 91.00 and minimum
        // 80.00.
        assertEquals("85.50 85.50 91.00 80.00", object.getBigDecimal("totalscore") + " " + score.getBigDecimal("weightedavgscore")
                + " " + score.getBigDecimal("maxval") + " " + score.getBigDecimal("minval"));
        StringBuilder votes = new StringBuilder();
        object.getDynamicObjectCollection("noscoreentry").forEach(o -> votes.append(o.getString("optsindicaseq")).append(':')
                .append(o.getBigDecimal("optvotes").intValue()).append(' ').append(o.getBigDecimal("optratio")).append(' '));
        // Option 1 was chosen by both evaluators, a ratio of 2/2 = 1.0000. Option 2 was chosen by
        // one, a ratio of 1/2 = 0.5000.
        assertEquals("1:2 1.0000 2:1 0.5000 ", votes.toString());
        assertEquals("2 C", object.getInt("completeevalnum") + " " + object.getString("evalstatus"));
        DynamicObject carol = kit.track("bes_trackevaluatorreal", id, 2);
        // Carol's own tracking row holds her 91.00 over one reviewed object, in status "C".
        assertEquals("91.00 1 C", carol.getBigDecimal("totalscore") + " " + carol.getInt("reviewednum") + " " + carol.getString("evalstatus"));
        assertEquals(2, task(id).getInt("completedsubtask"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void t9BodyWeightOfEachObjectsOwnSubTask() {
        // Carol scores Alice under the first body (60) and Bob under the second (40); Dan the reverse.
        Map<String, Object> payload = kit.payload(kit.body, of(0, 1), 2, 3);
        long second = Example.storeEvalBody("JOB second");
        List<Map<String, Object>> bodies = (List<Map<String, Object>>) payload.get("evalBodyInfoList");
        // The first body weighs 60 and the second 40.
        bodies.get(0).put("weight", 60);
        bodies.add(Map.of("evalBodyId", second, "weight", 40));
        List<Map<String, Object>> relations = (List<Map<String, Object>>) payload.get("evalRelationList");
        // The default relations are dropped so that only the crossed relations built below exist.
        relations.clear();
        // Each row is {object, evaluator under the first body, evaluator under the second}. {0, 2,
        // 3} gives Alice: Carol under the first body and Dan under the second. {1, 3, 2} gives
        // Bob: Dan, then Carol.
        for (int[] r : new int[][]{{0, 2, 3}, {1, 3, 2}}) {
            for (int b = 1; b <= 2; b++) {
                relations.add(Map.of("evalObjectType", "1", "evalObjectId", kit.staff.get(r[0]).depemp, "evalBodyId", b == 1 ? kit.body : second,
                        "evaluatorList", List.of(Map.of("evaluatorId", kit.staff.get(r[b]).employee, "evaluatorType", "1"))));
            }
        }
        long id = kit.create(payload);
        SVC.startUpEvalTask(List.of(id));
        // Carol gives Alice 70, Dan gives Alice 90, Dan gives Bob 80 and Carol gives Bob 50.
        answer(kit.subTask(id, 2, 0), 70, "1");
        answer(kit.subTask(id, 3, 0), 90, "1");
        answer(kit.subTask(id, 3, 1), 80, "1");
        answer(kit.subTask(id, 2, 1), 50, "1");
        // Alice: 70 x 0.6 + 90 x 0.4 = 42 + 36 = 78.00. Bob: 80 x 0.6 + 50 x 0.4 = 48 + 20 =
        // 68.00. Each score takes the weight of the body its own sub-task belongs to.
        assertEquals("78.00 68.00", kit.track("bes_trackevalobjper", id, 0).getBigDecimal("totalscore") + " "
                + kit.track("bes_trackevalobjper", id, 1).getBigDecimal("totalscore"));
    }

    @Test
    void t9ApiTaskScoresByTheTemplatesCalcMethod() {
        HRBaseServiceHelper templates = new HRBaseServiceHelper("bes_evaltemp");
        DynamicObject tpl = templates.loadSingle(Example.storeTemplate("JOB-W"));
        // calcmethod "1" with weight 50 on the first indicator; the template is saved before the
        // task copies it.
        tpl.set("calcmethod", "1");
        tpl.getDynamicObjectCollection("indicatorentryentity").get(0).set("weight", 50);
        templates.saveOne(tpl);
        long id = kit.create(Example.realNamePayload("JOB-W1", kit.org, tpl.getLong("id"), null, List.of(kit.staff.get(0)), List.of(kit.staff.get(1))));
        SVC.startUpEvalTask(List.of(id));
        answer(kit.subTask(id, 1, 0), 80, "1");
        // The single answer of 80 comes out as 40.00, i.e. 80 scaled by the weight 50 taken as a
        // percentage.
        assertEquals("40.00", kit.track("bes_trackevalobjper", id, 0).getBigDecimal("totalscore").toString());
    }

    /**
     * Started task with Alice and Dan as objects and Bob and Carol as evaluators.
     */
    @Test
    void t10DeleteWithGeneratedData() {
        long id = kit.started(of(0, 3), 1, 2);
        DynamicObject task = task(id);
        // Sub-tasks are removed by content id, then the tracking rows, then the task itself.
        BesServiceFactory.getService(EvalSubTaskDomainServiceImpl.class)
                .deleteEvalSubTaskByEvalTaskId(List.of(content(id).getLong("id")));
        TRACK.deleteTrackEvalObj(List.of(task));
        SVC.deleteEvalTaskById(List.of(id));
        // After deletion the task no longer loads, and no sub-task or tracking rows remain for its
        // id.
        assertNull(task(id));
        for (String entity : List.of("bes_evalsubtask", "bes_trackevalobjper", "bes_trackevaluatorreal")) {
            assertEquals(0, rows(entity, id).length, entity);
        }
    }

    /**
     * Each task has one object and Bob as its only evaluator.
     */
    @Test
    void subTasksOfEveryAdjustedTaskAreRegenerated() {
        long first = kit.started(of(0), 1), second = kit.started(of(2), 1);
        EvalSubTaskDomainServiceImpl subTasks = BesServiceFactory.getService(EvalSubTaskDomainServiceImpl.class);
        // The sub-tasks of both tasks are deleted first, so any rows counted later come from
        // regeneration alone.
        subTasks.deleteEvalSubTaskByEvalTaskId(List.of(content(first).getLong("id"), content(second).getLong("id")));
        EvalTaskDependOnDbData data = new EvalTaskDependOnDbData();
        // Only Bob's employee-to-user mapping is supplied, because he is the only evaluator.
        data.setEmployeeUserIdMap(Map.of(kit.staff.get(1).employee, kit.staff.get(1).user));
        subTasks.adjustEvalSubTaskByEvalTaskObj(List.of(task(first), task(second)), data);
        // Each adjusted task gets its one sub-task back, not only the first one.
        assertEquals(List.of(1, 1), List.of(rows("bes_evalsubtask", first).length, rows("bes_evalsubtask", second).length));
    }

    @Test
    void t11LookUps() {
        long body = Example.storeEvalBody("JOB lookup");
        long id = kit.create(kit.payload(body, of(0), 1));
        // The unknown id -1 is left out, so only the created task maps to its status "A".
        assertEquals(Map.of(id, "A"), SVC.queryByIds(List.of(id, -1L)));
        DynamicObject byId = SVC.queryById(id);
        assertEquals("10", byId.getDynamicObjectCollection("contententryentity").get(0).getString("evaledobjtype"));
        assertEquals(2, byId.getDynamicObjectCollection("contententryentity").get(0).getDynamicObjectCollection("indicatorsubentry").size());
        // The body query can return several flat rows per task, so ids are made distinct before
        // comparing.
        DynamicObject[] flat = SVC.queryTaskDynamicObjByBodyIds(List.of(body));
        assertEquals(List.of(id), List.of(flat).stream().map(r -> r.getLong("id")).distinct().toList());
        assertEquals(id, SVC.queryTaskDynamicObjByBodyId(body)[0].getLong("id"));
        EvalTaskMenuDomainServiceImpl menu = new EvalTaskMenuDomainServiceImpl();
        DynamicObject[] times = menu.queryDyByIds(List.of(id));
        // One day after the epoch, 86,400,000 ms; the batch update stores it as the planned end
        // date.
        Date end = new Date(86_400_000L);
        times[0].set("planenddate", end);
        menu.updateBatchSetTimeResult(times);
        assertEquals(end, menu.queryPropertyByIds("id,planenddate", List.of(id))[0].getDate("planenddate"));
        assertEquals(1, menu.queryDyByIdsArray(List.of(id))[0].getDynamicObjectCollection("contententryentity").size());
        EvalTplDomainServiceImpl tpls = new EvalTplDomainServiceImpl();
        assertEquals(kit.tpl, tpls.queryTplDynamicObjId(kit.tpl).getLong("id"));
        // A new indicator is referenced by the first row of a second template marked default "1",
        // so the indicator lookups find just that template.
        long indicator = Example.save("bes_evalindicator", Map.of());
        DynamicObject tpl = tpls.queryDynamicObjById(Example.storeTemplate("JOB-DEF"));
        tpl.getDynamicObjectCollection("indicatorentryentity").get(0).set("indicatorbase", indicator);
        tpl.set("default", "1");
        tpls.update(new DynamicObject[]{tpl});
        long def = tpl.getLong("id");
        assertEquals(List.of(def), ids(tpls.queryTplDynamicObjByIndicatorIds(List.of(indicator))));
        assertEquals(List.of(def), ids(tpls.queryByIndicatorIds(List.of(indicator))));
        assertEquals(List.of(kit.tpl, def), ids(tpls.queryDynamicObjByIds(List.of(kit.tpl, def))));
        // Looking up the kit's template also yields the default template, while looking up the
        // default template itself does not, through both query methods.
        assertEquals("true false true false", ids(tpls.queryTplOriginByIds(List.of(kit.tpl))).contains(def) + " "
                + ids(tpls.queryTplOriginByIds(List.of(def))).contains(def) + " " + ids(tpls.queryDynamicObjByIdsProperty(List.of(kit.tpl))).contains(def)
                + " " + ids(tpls.queryDynamicObjByIdsProperty(List.of(def))).contains(def));
        assertEquals("JOB lookup", new EvalBodyDomainServiceImpl().queryEvalBodyById(body).getString("name"));
        assertEquals(indicator, new IndicatorsDomainServiceImpl().queryById(indicator).getLong("id"));
        assertEquals("JOB", new BosOrgDomainServiceImpl().queryById(kit.org).getString("name"));
        BesHRPIPersonService hrpi = BesServiceFactory.getService(BesHRPIPersonService.class);
        Staff dan = kit.staff.get(3);
        // The person service answers with a data map keyed by employee or person id, each holding
        // the user id.
        assertEquals(dan.user, ((Map<?, Map<?, ?>>) hrpi.getUserIdByEmployeeIds(List.of(dan.employee)).get("data")).get(dan.employee).get("user"));
        assertEquals(dan.user, ((Map<?, Map<?, ?>>) hrpi.getUserIdByPersonIds(List.of(dan.person)).get("data")).get(dan.person).get("user"));
        assertEquals(dan.person, hrpi.listEmployees(List.of(dan.employee)).get(0).get("person_id"));
        assertEquals(dan.employee, hrpi.getEmpposorgrelsByDepId(List.of(dan.depemp)).get(0).get("employee_id"));
        // The factory returns the same instance for a class, but asking by the name
        // "evalTaskService" throws.
        assertSame(SVC, BesServiceFactory.getService(SVC.getClass()));
        assertThrows(RuntimeException.class, () -> BesServiceFactory.getService("evalTaskService"));
        EvalTaskEntityService tasks = BesServiceFactory.getService(EvalTaskEntityService.class);
        assertEquals("A", tasks.queryStatusById(new Object[]{id})[0].getString("evaltaskstatus"));
        assertEquals(2, tasks.queryContentByTaskIdAndContentId(id, content(id).getLong("id"))
                .getDynamicObjectCollection("contententryentity").get(0).getInt("scoreaccuracy"));
        assertEquals("1", tasks.queryOneById(id).getString("realorcryptonym"));
    }

    /**
     * Started task with Alice and Dan as objects and Bob and Carol as evaluators.
     */
    @Test
    void t12ProgressQueries() {
        long id = kit.started(of(0, 3), 1, 2);
        // Bob answers Alice with score 60 and no options.
        answer(kit.subTask(id, 1, 0), 60, "");
        long alice = kit.track("bes_trackevalobjper", id, 0).getLong("objinfoperentryid");
        long dan = kit.track("bes_trackevalobjper", id, 3).getLong("objinfoperentryid");
        // Alice has 1 of 2 evaluations and Dan 0 of 2; the progress check is true only for Dan,
        // whose progress is 0.
        assertEquals(Map.of(alice, "1/2", dan, "0/2"), TRACK.queryEvalProgressPer(List.of(alice, dan)));
        assertEquals(Map.of(alice, false, dan, true), TRACK.checkEvalProgress(List.of(alice, dan)));
        long contentId = content(id).getLong("id");
        assertEquals(2, TRACK.getEvalObjPerByEvalTaskId(List.of(id)).get(contentId).size());
        assertEquals(2, TRACK.getEvaluatorPerByEvalTaskId(List.of(id)).get(contentId).size());
        assertEquals(2, SVC.getIncompleteEvaluator(List.of(id)).get(id).size());
        // After Bob also answers Dan, only Carol is still open. The entry for her contains her
        // name.
        answer(kit.subTask(id, 1, 3), 60, "");
        List<String> open = SVC.getIncompleteEvaluator(List.of(id)).get(id);
        assertEquals(1, open.size());
        assertTrue(open.get(0).contains("Carol"), open.get(0));
        // Alice is an employment object, and the organisation progress query gives nothing for her
        // row.
        assertTrue(TRACK.queryEvalProgressOrg(new ArrayList<>(List.of(alice))).isEmpty());
        long bob = kit.staff.get(1).employee;
        TrackEvalObjPerEntityService pers = new TrackEvalObjPerEntityService();
        assertEquals(2, pers.queryByTaskId(id).length);
        EvalSubTaskEntityService subs = new EvalSubTaskEntityService();
        // Bob has one sub-task on each of the two objects.
        assertEquals(2, subs.querySubTaskByObj(id, contentId, List.of(bob), null, "1").length);
        TrackEvaluatorRealEntityService reals = new TrackEvaluatorRealEntityService();
        assertEquals(2, reals.queryAllRealByIds(List.of(bob, kit.staff.get(2).employee), id, contentId).length);
        // the entity services' other queries
        List<Long> ofAlice = ids(subs.queryEvalSubTaskByEvalObjPerId(id, contentId, alice, "1"));
        assertEquals(2, ofAlice.size());
        assertEquals(ofAlice, ids(subs.queryByIds(ofAlice)));
        assertEquals(2, subs.queryByEvalInterId(bob, id, contentId).length);
        Object pk = kit.track("bes_trackevalobjper", id, 0).getPkValue();
        QFilter[] ofTask = {new QFilter("evaltask.id", "=", id)};
        String obj = "objinfoperentryid";
        // Ordering by objinfoperentryid descending puts the larger of the two object row ids
        // first.
        long last = Math.max(alice, dan);
        // The first five lookups go by Alice's primary key and return her row; the last three sort
        // by the object row id descending and return the larger one.
        assertEquals(List.of(alice, alice, alice, alice, alice, last, last, last), List.of(pers.queryOnById(pk), pers.query(obj, pk),
                pers.queryOne(obj, pk), pers.queryOriginalOne(obj, pk), pers.getSingleFromCache(obj, new QFilter("id", "=", pk).toArray()),
                pers.queryOne(obj, ofTask, obj + " desc"), pers.query(obj, ofTask, obj + " desc")[0],
                pers.queryOriginalList(obj, ofTask, obj + " desc").get(0)).stream().map(r -> r.getLong(obj)).toList());
        DynamicObject counts = pers.queryByIds(List.of(pk))[0];
        // Two tracking rows in the task, one row per key, Alice at 1/2, and a total of 30.00,
        // which matches 60 over the two expected evaluations.
        assertEquals("2 2 1 1/2 30.00 2", pers.getCount(ofTask) + " " + pers.getMapFromCache(obj, ofTask).size() + " "
                + pers.query(obj, new Object[]{pk}).length + " " + counts.getInt("completeevalnum") + "/" + counts.getInt("totalevalnum")
                + " " + pers.queryAllPropById((Long) pk).getBigDecimal("totalscore") + " " + pers.queryByTaskIdAndContentId(id, contentId).length);
        assertEquals(List.of(pk), ids(pers.queryByObjEntryId(List.of(alice), id, contentId)));
        Object bobTrack = kit.track("bes_trackevaluatorreal", id, 1).getPkValue();
        counts = reals.queryByPkIds(List.of(bobTrack))[0];
        // Both lookups by Bob's tracking key give his employee id, and he has completed both of
        // his two evaluations.
        assertEquals(bob + " " + bob + " 2/2", reals.queryOnById(bobTrack).getLong("evalinternalper.id") + " "
                + reals.queryAllById(bobTrack).getLong("evalinternalper_id") + " " + counts.getInt("completeevalnum") + "/" + counts.getInt("totalevalnum"));
    }
}
