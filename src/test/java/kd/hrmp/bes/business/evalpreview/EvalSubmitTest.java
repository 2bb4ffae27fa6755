/*
 * Drives the write side of the evaluation page: answers are saved with updateEvalObjByEntry or
 * submitted with mulUpdateSubTaskResultEntry. They are then read back as saved answers, per-object
 * statuses, formatted totals, and the object and evaluator tracking rows that a submission
 * refreshes. The cases cover real-name, anonymous-account, outsider and organisation evaluators,
 * and tasks without preset evaluators, where a submission creates the sub-task. They also cover
 * running evaluator numbers under concurrent submissions and the result report of
 * EvalTaskResultDomainServiceImpl. Each test builds its own OnlineFixture, so tests share only the
 * two employees made in data() and the context user, which one test switches and then sets back.
 */
package kd.hrmp.bes.business.evalpreview;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.OnlineFixture;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.result.EvalTaskResultDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.example.Example;

/** Saved answers, status and totals; saving and submitting; the task's result report. */
class EvalSubmitTest {

    static final EvalViewDomainServiceImpl VIEW = new EvalViewDomainServiceImpl();
    static Example.Staff evaluator, second;

    @BeforeAll
    static void data() {
        List<Example.Staff> staff = Example.storeEmployees("SB", "提交甲", "提交乙");
        evaluator = staff.get(0);
        second = staff.get(1);
        Example.setContext(evaluator.user);
    }

    /**
     * Logs in as the first employee with no body name; tests that need another evaluator id or
     * type change the returned DTO.
     */
    static LoginParamDTO login(OnlineFixture f) {
        return f.login(evaluator.employee, null);
    }

    /** The answers of one object: score, choice (with its option score) and total. */
    static List<ResultObjectDTO> answers(OnlineFixture f, int score, String choice, String total) {
        // Choice 1 carries option score 10 and any other choice 0. With the score indicator and
        // the choice weighted 50% each, a choice-1 object scores score*0.5+5, so 8 gives 9.00 and
        // 7 gives 8.50.
        return List.of(f.dto(f.scoreId, "C", new BigDecimal(score), null, null),
                f.dto(f.choiceId, "A", "1".equals(choice) ? BigDecimal.TEN : BigDecimal.ZERO, choice, null),
                f.dto(f.totalId, "C", new BigDecimal(total), null, null));
    }

    static DynamicObject[] rows(String entity, OnlineFixture f) {
        // Loads every row of the given entity whose evaltask is the fixture's task.
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter("evaltask", "=", f.taskId()));
    }

    static DynamicObject track(OnlineFixture f, long obj) {
        // Picks the person tracking row of one object; get() throws if that object has no row,
        // which fails the test.
        return Arrays.stream(rows("bes_trackevalobjper", f)).filter(t -> t.getLong("objinfoperentryid") == obj).findFirst().get();
    }

    @Test
    void evaluatorSavesThenSubmitsOneObject() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "1", evaluator.employee).start();
        Object[] mine = {"evalinternalper", evaluator.employee};
        Map<Long, List<ResultObjectDTO>> result = Map.of(f.obj1, answers(f, 8, "1", "90.567"));
        // This is a save only: the answers are stored, yet both objects keep status B, as the
        // check below shows.
        VIEW.updateEvalObjByEntry(f.taskId(), f.contentId(), "10", f.obj1, result, mine);
        Map<Long, ResultObjectDTO> saved = VIEW.getEvalSubResultEntry(f.taskId(), f.contentId(), "10", "1", f.obj1, mine);
        assertEquals(new BigDecimal(8), saved.get(f.scoreId).getNumerical());
        assertEquals("1", saved.get(f.choiceId).getSingleChoice());
        assertEquals(Map.of(f.obj1, "B", f.obj2, "B"), VIEW.getEvalSubStatusWithObjEntry(f.taskId(), f.contentId(), "10", mine));

        // Submitting with status C for obj1 is what moves its status to C and refreshes the
        // tracking rows and the task's completed sub-task count.
        VIEW.mulUpdateSubTaskResultEntry("3", "10", login(f), result, Map.of(f.obj1, "C"), f.task, f.content);
        assertEquals(Map.of(f.obj1, "C", f.obj2, "B"), VIEW.getEvalSubStatusWithObjEntry(f.taskId(), f.contentId(), "10", mine));
        // Totals come back as strings at the given scale 2. The value 90.567 gives 90.56, so the
        // digits past the second are dropped rather than rounded, and an object without answers
        // gives 0.00.
        assertEquals(Map.of(f.obj1, "90.56", f.obj2, "0.00"), VIEW.getAllPerTotal(f.taskId(), f.contentId(), "10", 2, mine));
        // the refresh after the submission counts it: 8 * 50% + 10 * 50%
        assertEquals(1, track(f, f.obj1).getInt("completeevalnum"));
        assertEquals(0, new BigDecimal("9.00").compareTo(track(f, f.obj1).getBigDecimal("totalscore")));
        assertEquals(1, OnlineFixture.TASK.loadSingle(f.taskId()).getInt("completedsubtask"));
    }

    @Test
    void organisationsAreSavedAndReadByTheirOrgEntry() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "1", evaluator.employee).orgs().start();
        Object[] mine = {"evalinternalper", evaluator.employee};
        Map<Long, List<ResultObjectDTO>> result = Map.of(f.obj1, answers(f, 8, "1", "90"));
        // Object type 20 goes with the orgs() fixture, and its tracking rows are read from
        // bes_trackevalobjorg by objinfoorgentryid instead of from the person entities.
        VIEW.updateEvalObjByEntry(f.taskId(), f.contentId(), "20", f.obj1, result, mine);
        assertEquals(new BigDecimal(8), VIEW.getEvalSubResultEntry(f.taskId(), f.contentId(), "20", "1", f.obj1, mine).get(f.scoreId).getNumerical());
        VIEW.mulUpdateSubTaskResultEntry("3", "20", login(f), result, Map.of(f.obj1, "C"), f.task, f.content);
        Map<Long, String> status = VIEW.getEvalSubStatusWithObjEntry(f.taskId(), f.contentId(), "20", mine);
        assertEquals(Map.of(f.obj1, "C", f.obj2, "B"), status);
        assertEquals("90.00", VIEW.getAllPerTotal(f.taskId(), f.contentId(), "20", 2, mine).get(f.obj1));
        assertEquals(1, Arrays.stream(rows("bes_trackevalobjorg", f)).filter(t -> t.getLong("objinfoorgentryid") == f.obj1)
                .findFirst().get().getInt("completeevalnum"));
        assertEquals(List.of("财务部", "人事部"), VIEW.getEvalObjByEntryId(f.content, status).stream().map(o -> o.getString("orgname")).toList());
        // For organisation objects, the false side of the descriptor split lists these four fields
        // in this order.
        assertEquals(List.of("orgnumber", "orgname", "parmanageorg", "subcompany"), VIEW.getEvalDiscByContent(f.content).get(false));
    }

    @Test
    void multiObjectFormSubmitsAllAndReadsByIndicator() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "2", evaluator.employee).start();
        Map<Long, List<ResultObjectDTO>> result = new LinkedHashMap<>();
        result.put(f.obj1, answers(f, 8, "1", "90"));
        result.put(f.obj2, answers(f, 6, "2", "30"));
        // Both objects are submitted in one call, in the LinkedHashMap's insertion order.
        VIEW.mulUpdateSubTaskResultEntry("3", "10", login(f), result, Map.of(f.obj1, "C", f.obj2, "C"), f.task, f.content);
        // With form mode 2 and the score indicator's id as the key, the saved answers come back
        // keyed by object. The mode-1 read in the first test instead passes an object id and gets
        // answers keyed by indicator.
        Map<Long, ResultObjectDTO> scores = VIEW.getEvalSubResultEntry(f.taskId(), f.contentId(), "10", "2", f.scoreId,
                "evalinternalper", evaluator.employee);
        assertEquals(new BigDecimal(8), scores.get(f.obj1).getNumerical());
        assertEquals(new BigDecimal(6), scores.get(f.obj2).getNumerical());
        assertEquals(Map.of(f.obj1, "C", f.obj2, "C"), VIEW.getEvalSubStatusWithObjEntry(f.taskId(), f.contentId(), "10"));
    }

    @Test
    void accountHolderSubmitsOnlyHisOwnSubTasks() {
        OnlineFixture f = new OnlineFixture("2", "10", "10", "20", "1");
        // Two anonymous bodies are registered and only the first id is kept, so the submission
        // below acts for that account alone.
        long mine = f.anonBody("", 0);
        f.anonBody("", 0);
        f.start();
        LoginParamDTO login = login(f);
        login.setEvaluatorId(mine);
        VIEW.mulUpdateSubTaskResultEntry("6", "10", login, Map.of(f.obj1, answers(f, 8, "1", "90")), Map.of(f.obj1, "C"), f.task, f.content);
        assertEquals(Map.of(f.obj1, "C", f.obj2, "B"), VIEW.getEvalSubStatusWithObjEntry(f.taskId(), f.contentId(), "10", "evaluatoranonentryid", mine));
        // Filtering by taskstatus B instead of by an evaluator still finds obj1 in status B, so a
        // B sub-task for it remains after the other account's submission.
        assertEquals(Map.of(f.obj1, "B", f.obj2, "B"), VIEW.getEvalSubStatusWithObjEntry(f.taskId(), f.contentId(), "10", "taskstatus", "B"));
        assertEquals("90.00", VIEW.getAllPerTotal(f.taskId(), f.contentId(), "10", 2, "evaluatoranonentryid", mine).get(f.obj1));
    }

    @Test
    void outsiderSubmitsThroughHisOutsiderRow() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "1", evaluator.employee);
        DynamicObject outsider = f.content.getDynamicObjectCollection("realoutsidersubentry").addNew();
        outsider.set("id", 4242L);
        outsider.set("evaloroutname", "外甲");
        // Every evaluator relation points to outsider row 4242 through its tag. The login carries
        // that id and evaluator type 2, so the submission is recorded against the outsider field
        // and the internal employee's sub-tasks stay at B.
        f.content.getDynamicObjectCollection("evaluatorrealsubentry").forEach(rel -> rel.set("outevaluator_tag", "4242"));
        f.start();
        LoginParamDTO login = login(f);
        login.setEvaluatorId(4242L);
        login.setEvaluatorType("2");
        VIEW.mulUpdateSubTaskResultEntry("3", "10", login, Map.of(f.obj2, answers(f, 8, "1", "90")), Map.of(f.obj2, "C"), f.task, f.content);
        assertEquals(Map.of(f.obj1, "B", f.obj2, "C"), VIEW.getEvalSubStatusWithObjEntry(f.taskId(), f.contentId(), "10", "evaloutsiderentryid", 4242L));
        assertEquals(Map.of(f.obj1, "B", f.obj2, "B"), VIEW.getEvalSubStatusWithObjEntry(f.taskId(), f.contentId(), "10", "evalinternalper", evaluator.employee));
    }

    @Test
    void firstRealNameSubmissionMakesTheEvaluator() {
        // With these settings start() leaves no sub-tasks. The first submission creates exactly
        // one for the logged-in employee and user, plus one real-evaluator tracking row.
        OnlineFixture f = new OnlineFixture("1", "20", null, null, "1").start();
        assertEquals(0, rows("bes_evalsubtask", f).length);
        VIEW.mulUpdateSubTaskResultEntry("1", "10", login(f), Map.of(f.obj1, answers(f, 8, "1", "90")), Map.of(f.obj1, "C"), f.task, f.content);
        DynamicObject[] subs = rows("bes_evalsubtask", f);
        assertEquals(1, subs.length);
        assertEquals("C " + f.obj1 + " " + evaluator.employee + " " + evaluator.user, String.join(" ", subs[0].getString("taskstatus"),
                subs[0].getString("objinfoperentryid"), subs[0].getString("evalinternalper_id"), subs[0].getString("user_id")));
        DynamicObject[] evaluators = rows("bes_trackevaluatorreal", f);
        assertEquals(1, evaluators.length);
        assertEquals(evaluator.employee, evaluators[0].getLong("evalinternalper_id"));
        assertEquals(1, track(f, f.obj1).getInt("completeevalnum"));
        // The unanswered object has no evaluator counted at all.
        assertEquals(0, track(f, f.obj2).getInt("totalevalnum"));
        // Without an evaluator filter, this real-name case gets a totals map, whereas the
        // anonymous case below gets null.
        assertNotNull(VIEW.getAllPerTotal(f.taskId(), f.contentId(), "10", 2));
    }

    @Test
    void firstAnonymousSubmissionsGetRunningNumbers() {
        OnlineFixture f = new OnlineFixture("2", "20", null, null, "2").start();
        Map<Long, List<ResultObjectDTO>> result = new LinkedHashMap<>();
        result.put(f.obj1, answers(f, 8, "1", "90"));
        result.put(f.obj2, answers(f, 4, "1", "70"));
        // The same two-object submission runs twice. Each run becomes a new anonymous evaluator
        // with the next running number, shared by both objects it answers, so the sorted numbers
        // are 000001 twice and then 000002 twice.
        for (int i = 0; i < 2; i++) {
            VIEW.mulUpdateSubTaskResultEntry("4", "10", login(f), result, Map.of(f.obj1, "C", f.obj2, "C"), f.task, f.content);
        }
        assertEquals(List.of("000001", "000001", "000002", "000002"), Arrays.stream(rows("bes_evalsubtask", f))
                .map(s -> s.getString("evaluatornumber")).sorted().collect(Collectors.toList()));
        // each number's tracking evaluator has its two answered objects and their mean score (8 and 4 at 50%, plus 5)
        for (DynamicObject anon : rows("bes_trackevaluatoranon", f)) {
            assertEquals(2, anon.getInt("completeevalnum"), anon.getString("evaluatornumber"));
            assertEquals(0, new BigDecimal("8.00").compareTo(anon.getBigDecimal("totalscore")));
        }
        assertEquals(2, rows("bes_trackevaluatoranon", f).length);
        // Both numbers answered obj2, so its count is 2.
        assertEquals(2, track(f, f.obj2).getInt("completeevalnum"));
        assertNull(VIEW.getAllPerTotal(f.taskId(), f.contentId(), "10", 2));
    }

    @Test
    void laterAnswersWithoutPresetEvaluatorsAreCounted() {
        OnlineFixture f = new OnlineFixture("1", "20", null, null, "1").start();
        // 提交甲 answers 张三 (7 and 好: 8.50), then 提交乙 answers 张三 (9.00) and 提交甲 李四 (9.00)
        Object[][] answers = {{evaluator, f.obj1, 7}, {second, f.obj1, 8}, {evaluator, f.obj2, 8}};
        for (Object[] a : answers) {
            Example.Staff who = (Example.Staff) a[0];
            // The context user is switched for each answer so each submission is made as that
            // person; it is set back before the report is read.
            Example.setContext(who.user);
            VIEW.mulUpdateSubTaskResultEntry("1", "10", f.login(who.employee, null), Map.of((Long) a[1], answers(f, (Integer) a[2], "1", "90")),
                    Map.of((Long) a[1], "C"), f.task, f.content);
        }
        Example.setContext(evaluator.user);
        Map<String, Object> zhang = new EvalTaskResultDomainServiceImpl().getEvalTaskResult(f.taskId()).get(f.contentId()).stream()
                .filter(r -> "张三".equals(String.valueOf(r.get("pername")))).findFirst().get();
        // obj1 was answered twice, at 8.50 and 9.00, so its count is 2 and its total is their mean
        // 8.75. The first evaluator's own total is also 8.75, the mean of that evaluator's 8.50
        // and 9.00.
        assertEquals("2 8.75", zhang.get("completeevalnum") + " " + zhang.get("totalscore"));
        DynamicObject mine = Arrays.stream(rows("bes_trackevaluatorreal", f)).filter(t -> t.getLong("evalinternalper_id") == evaluator.employee)
                .findFirst().get();
        assertEquals("8.75", mine.getBigDecimal("totalscore").toString());
    }

    @Test
    void concurrentFirstSubmissionsNeverShareANumber() throws Exception {
        OnlineFixture f = new OnlineFixture("2", "20", null, null, "1").start();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> runs = new ArrayList<>();
        // Eight identical submissions run on four threads, and each becomes a new anonymous
        // evaluator.
        for (int i = 0; i < 8; i++) {
            runs.add(pool.submit(() -> {
                // The context is set inside each task, so the call runs with it on whichever pool
                // thread takes the task.
                Example.setContext(evaluator.user);
                VIEW.mulUpdateSubTaskResultEntry("4", "10", login(f), Map.of(f.obj1, answers(f, 5, "1", "50")),
                        Map.of(f.obj1, "C"), f.task, f.content);
            }));
        }
        for (Future<?> run : runs) {
            // get() rethrows any failure of a run, so a failed submission fails the test here.
            run.get();
        }
        pool.shutdown();
        // Eight distinct numbers and a content counter that ended at 8 show that no number was
        // handed out twice or skipped.
        assertEquals(8, Arrays.stream(rows("bes_evalsubtask", f)).map(s -> s.getString("evaluatornumber")).distinct().count());
        assertEquals(8, new HRBaseServiceHelper("bes_evalcontentseq").queryOne("maxserialnum",
                new QFilter("taskcontentid", "=", f.contentId()).toArray()).getInt("maxserialnum"));
    }

    @Test
    void resultReportListsEveryObjectWithItsVotes() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "2", evaluator.employee);
        // These changes to the content and the choice indicator are made before start() persists
        // them. The report below then reads the choice's option votes from totaleval.
        f.content.set("indicatorevaltype", "10");
        DynamicObject overall = f.content.getDynamicObjectCollection("indicatorsubentry").stream()
                .filter(i -> i.getLong("id") == f.choiceId).findFirst().get();
        overall.set("areacode", "2");
        overall.set("indicatorclassify", "2");
        overall.set("group", 0L);
        f.start();
        Map<Long, List<ResultObjectDTO>> result = new LinkedHashMap<>();
        result.put(f.obj1, answers(f, 8, "1", "90"));
        VIEW.mulUpdateSubTaskResultEntry("3", "10", login(f), result, Map.of(f.obj1, "C"), f.task, f.content);
        List<Map<String, Object>> report = new EvalTaskResultDomainServiceImpl().getEvalTaskResult(f.taskId()).get(f.contentId());
        // Both objects are listed, although only obj1 was submitted.
        assertEquals(2, report.size());
        Map<String, Object> zhang = report.stream().filter(r -> "张三".equals(String.valueOf(r.get("pername")))).findFirst().get();
        assertEquals("Z1 1 1 0 10", String.join(" ", (String) zhang.get("pernumber"), zhang.get("totalevalnum").toString(),
                zhang.get("completeevalnum").toString(), zhang.get("waiverevalnum").toString(), (String) zhang.get("indicatorevaltype")));
        List<Map<String, Object>> votes = (List<Map<String, Object>>) zhang.get("totaleval");
        // One vote for the first option out of one answer gives a ratio of 1.0000, to four
        // decimals; the second option has no votes.
        assertEquals("好 1 1.0000", votes.get(0).get("optname") + " " + ((BigDecimal) votes.get(0).get("optvotes")).intValue()
                + " " + votes.get(0).get("optratio"));
        assertEquals(0, ((BigDecimal) votes.get(1).get("optvotes")).intValue());
    }
}
