/*
 * Drives the evaluation task service (SVC) through create, start, answer, complete and the
 * scheduled runs against stored data, then reads back sub-task and tracking rows through TaskKit's
 * helpers. A single TaskKit, built once in @BeforeAll, supplies the org, template, body and the
 * four staff members every test uses, and its sequence gives each payload a fresh task number.
 * Several tests change a created task directly with TASK.saveOne before starting it, so the
 * generator sees the changed content. Many assertions join several fields into one string so that
 * a single assertEquals checks them together.
 */
package kd.hrmp.bes.business.evaltask;

import static kd.hrmp.bes.business.evaltask.TaskKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;

/** The rules the task life cycle rests on: generator strategies, rounding, waiver and removal, schedules, checks. */
class EvalTaskRulesTest {
    /**
     * Shared by all tests; its payload counter keeps growing across them, so task numbers never
     * repeat whatever order the tests run in.
     */
    static TaskKit kit;

    @BeforeAll
    static void data() {
        // Staff indexes follow the order of these names: 0 is Alice, 1 Bob, 2 Carol, 3 Dan.
        kit = new TaskKit("RULE", "Alice", "Bob", "Carol", "Dan");
    }

    /** Turns the content into an org content: one org row takes over as the evaluated object. */
    static long toOrgContent(long id) {
        // Works on the first content entry of a stored task and must run before the task is
        // started; the returned org row id is what sub-task and tracking rows are later compared
        // against.
        DynamicObject task = task(id);
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").get(0);
        content.set("evaledobjtype", "20");
        DynamicObject org = content.getDynamicObjectCollection("objinfoorgsubentry").addNew();
        long orgRow = ID.genLongId();
        org.set("id", orgRow);
        org.set("orgname", "Sales");
        // Every real evaluator row is pointed at the new org row; when the content has no such
        // rows, as for anonymous tasks, nothing changes.
        content.getDynamicObjectCollection("evaluatorrealsubentry").forEach(r -> r.set("evaledobj", orgRow));
        TASK.saveOne(task);
        return orgRow;
    }

    Map<String, Object> anonPayload(String anonMode, String mainBody, Map<String, Object> body) {
        // Starts from a real-name payload with objects Alice and Dan and no evaluators, then
        // overlays the anonymous settings; the given body map becomes the only entry of
        // evalaccountanon, and an empty map means no body.
        Map<String, Object> p = kit.payload(null, of(0, 3));
        p.putAll(Map.of("specificevaluator", "10", "anonmode", anonMode, "evalmainbody", mainBody, "evaluatornummax", 3,
                "evalaccountanon", List.of(body)));
        return p;
    }

    static String sources(DynamicObject[] subTasks) {
        // Sorting makes the joined string independent of row order, e.g. "10,11" for the two
        // sub-tasks of the real-name org task.
        return Arrays.stream(subTasks).map(s -> s.getString("evaldatasource")).sorted().collect(Collectors.joining(","));
    }

    @Test
    void startUsesTheGeneratorOfEachKind() {
        // real-name org, with an outsider next to the employee
        Map<String, Object> p = kit.payload(null, of(0), 1);
        // The outsider is added twice: to the payload's evaluator list with its contact data, and
        // to the first relation's evaluators so that it also evaluates the object.
        long outsider = ID.genLongId();
        ((List<Map<String, Object>>) p.get("evaluatorList")).add(Map.of("evaluatorType", "2", "outEvaluatorId", outsider,
                "name", "Olga", "phone", "139", "company", "Out Co", "evaluatorOpType", "1"));
        ((List<Map<String, Object>>) ((List<Map<String, Object>>) p.get("evalRelationList")).get(0).get("evaluatorList"))
                .add(Map.of("evaluatorId", outsider, "evaluatorType", "2"));
        long realOrg = kit.create(p);
        long orgRow = toOrgContent(realOrg);
        // anonymous person without login or body: evaluatornummax sub-tasks per object
        long anonPerson = (Long) ((DynamicObject) SVC.createEvalTaskPerAnonymous(anonPayload("20", "20", Map.of()))
                .get("message")).getPkValue();
        // anonymous org without login, with a body of 2 participants
        long anonOrg = (Long) ((DynamicObject) SVC.createEvalTaskPerAnonymous(anonPayload("20", "10",
                Map.of("evalSubName", "Peers", "evaluatorNum", "2", "accountanon", "org"))).get("message")).getPkValue();
        long anonOrgRow = toOrgContent(anonOrg);
        long realPerson = kit.create(kit.payload(null, of(0, 3), 1));
        // All four kinds are started in one call, so the service must choose the generator for
        // each task separately.
        SVC.startUpEvalTask(List.of(realOrg, anonPerson, anonOrg, realPerson));

        DynamicObject[] sub = rows("bes_evalsubtask", realOrg);
        // One sub-task per evaluator, the employee and the outsider, each with its own data source
        // and all tied to the org row.
        assertEquals("10,11", sources(sub));
        assertTrue(Arrays.stream(sub).allMatch(s -> s.getLong("objinfoorgentryid") == orgRow && "3".equals(s.getString("perdatasource"))));
        // The outsider's sub-task is named from the org name followed by the outsider's name.
        assertEquals("Sales -> Olga", Arrays.stream(sub).filter(s -> "2".equals(s.getString("evaluatorsource"))).findAny().get().getString("name"));
        assertEquals(1, rows("bes_trackevalobjorg", realOrg).length);
        assertEquals(2, rows("bes_trackevaluatorreal", realOrg).length);
        // Two objects times evaluatornummax 3 give six sub-tasks, and three anonymous evaluator
        // tracking rows.
        assertEquals("23,23,23,23,23,23", sources(rows("bes_evalsubtask", anonPerson)));
        assertEquals(3, rows("bes_trackevaluatoranon", anonPerson).length);
        sub = rows("bes_evalsubtask", anonOrg);
        // The body's evaluatorNum "2" for the single org row gives two sub-tasks, each carrying
        // the body name.
        assertEquals("22,22", sources(sub));
        assertTrue(Arrays.stream(sub).allMatch(s -> "Peers".equals(s.getString("evalbodynameanon")) && s.getLong("objinfoorgentryid") != 0));
        // Objects Alice and Dan with the single evaluator Bob give two sub-tasks and two object
        // tracking rows.
        assertEquals("10,10", sources(rows("bes_evalsubtask", realPerson)));
        assertEquals(2, rows("bes_trackevalobjper", realPerson).length);

        // the sub-task and tracking queries of org, outsider and numbered evaluators
        EvalSubTaskEntityService subs = new EvalSubTaskEntityService();
        // Content entry ids of the real-name org, anonymous org and anonymous person tasks, needed
        // by every query below.
        long c = content(realOrg).getLong("id"), ca = content(anonOrg).getLong("id"), cp = content(anonPerson).getLong("id");
        // These numbers come from the anonymous org task's sub-tasks, because sub was reassigned
        // above.
        List<String> numbers = Arrays.stream(sub).map(s -> s.getString("evaluatornumber")).toList();
        // The first person row is Alice's, since the anonymous payload lists objects Alice then
        // Dan.
        long alice = content(anonPerson).getDynamicObjectCollection("objinfopersubentry").get(0).getLong("id");
        // Expected counts: both evaluators on the org row (2), the outsider alone (1), one number
        // (1), both numbers on the org row (2), the body account on the org row (2), and the six
        // anonymous-person numbers narrowed to Alice's row (3).
        assertEquals(List.of(2, 1, 1, 2, 2, 3), List.of(subs.queryEvalSubTaskByEvalObjOrgId(realOrg, c, orgRow, "3").length,
                subs.queryByEvalOutEntryId(outsider, realOrg, c).length, subs.queryByevaluatorNumber(numbers.get(0), anonOrg, ca).length,
                subs.queryByEvaluatorNumbersOrg(numbers, anonOrg, ca, anonOrgRow).length,
                subs.queryByEvaluatorAccountsOrg(List.of("org"), anonOrg, ca, anonOrgRow).length,
                subs.queryByEvaluatorNumbersPer(Arrays.stream(rows("bes_evalsubtask", anonPerson))
                        .map(s -> s.getString("evaluatornumber")).toList(), anonPerson, cp, alice).length));
        // The same tracking row is reached by primary key, full load and object row id, and each
        // must point at orgRow.
        TrackEvalObjOrgEntityService orgs = new TrackEvalObjOrgEntityService();
        Object pk = rows("bes_trackevalobjorg", realOrg)[0].getPkValue();
        assertEquals(List.of(orgRow, orgRow, orgRow), List.of(orgs.queryOneById(pk), orgs.queryAllPropById((Long) pk),
                orgs.queryOrgByObjEntryId(List.of(orgRow), realOrg, c)[0]).stream().map(o -> o.getLong("objinfoorgentryid")).toList());
        // The one org tracking row expects two evaluations, and the task and content together hold
        // exactly one such row.
        assertEquals("2 1", orgs.queryByIds(List.of(pk))[0].getInt("totalevalnum") + " " + orgs.queryByTaskIdAndContentId(realOrg, c).length);
        // the org's result from the employee's 70 and the outsider's 90
        for (DynamicObject s : rows("bes_evalsubtask", realOrg)) {
            // The outsider answers 90 and the employee 70.
            answer(s, "2".equals(s.getString("evaluatorsource")) ? 90 : 70, "1");
        }
        // Reloaded because answer refreshes the results into the tracking rows; 80.00 is the mean
        // of 70 and 90, and both evaluations count as complete.
        DynamicObject result = orgs.queryAllPropById((Long) pk);
        assertEquals("80.00 C 2", result.getBigDecimal("totalscore") + " " + result.getString("evalstatus") + " " + result.getInt("completeevalnum"));
    }

    @Test
    void scoresAreRoundedByCarryType() {
        // One task per carry type, with objects Alice and Bob each evaluated by Bob, Carol and
        // Dan.
        Map<String, String> rounded = new HashMap<>();
        for (String carryType : List.of("10", "20", "30")) {
            long id = kit.create(kit.payload(null, of(0, 1), 1, 2, 3));
            DynamicObject task = task(id);
            // Carry type and accuracy 0 are written to the stored content before start; the
            // expected totals therefore have no decimals.
            task.getDynamicObjectCollection("contententryentity").get(0).set("carrytype", carryType);
            task.getDynamicObjectCollection("contententryentity").get(0).set("scoreaccuracy", 0);
            TASK.saveOne(task);
            SVC.startUpEvalTask(List.of(id));
            // Row 0 sums to 241 and row 1 to 242, which divided by three evaluators give the two
            // unrounded totals.
            int[][] scores = {{80, 80, 81}, {80, 81, 81}};
            for (int object = 0; object < 2; object++) {
                for (int evaluator = 1; evaluator <= 3; evaluator++) {
                    answer(kit.subTask(id, evaluator, object), scores[object][evaluator - 1], "");
                }
            }
            rounded.put(carryType, kit.track("bes_trackevalobjper", id, 0).getBigDecimal("totalscore") + " "
                    + kit.track("bes_trackevalobjper", id, 1).getBigDecimal("totalscore"));
        }
        // 80.33 and 80.67: half up, ceiling, floor
        assertEquals(Map.of("10", "80 81", "20", "81 81", "30", "80 80"), rounded);
    }

    @Test
    void completionWaivesOrRemovesOpenWork() {
        // Both tasks have objects Alice and Dan and evaluators Bob and Carol, so each has four
        // sub-tasks; in each task only Bob's answer for Alice is given before completion.
        Map<String, Object> waiverPayload = kit.payload(null, of(0, 3), 1, 2);
        waiverPayload.put("autoend", true);
        long waiver = kit.create(waiverPayload);
        Map<String, Object> removalPayload = kit.payload(null, of(0, 3), 1, 2);
        removalPayload.put("processmode", "2");
        long removal = kit.create(removalPayload);
        SVC.startUpEvalTask(List.of(waiver, removal));
        answer(kit.subTask(waiver, 1, 0), 70, "");
        answer(kit.subTask(removal, 1, 0), 70, "");
        SVC.completedEvalTask(List.of(waiver, removal));

        DynamicObject task = task(waiver);
        // With the waiver, all four sub-tasks count as completed and the object and evaluator
        // counts stay at 2; autoend reads "0" after this manual completion.
        assertEquals("E 0 4/4 2 2", task.getString("evaltaskstatus") + " " + task.getString("autoend") + " "
                + task.getInt("completedsubtask") + "/" + task.getInt("totalsubtask") + " " + task.getInt("evalobjnum") + " " + task.getInt("evalnum"));
        // Bob's open sub-task for Dan gets status D and an end time instead of staying open.
        assertEquals("D", kit.subTask(waiver, 1, 3).getString("taskstatus"));
        assertNotNull(kit.subTask(waiver, 1, 3).getDate("endtime"));
        DynamicObject bob = kit.track("bes_trackevaluatorreal", waiver, 1);
        // Bob has two completed evaluations: one reviewed and one waived.
        assertEquals("2 1 1 C", bob.getInt("completeevalnum") + " " + bob.getInt("reviewednum") + " " + bob.getInt("waiverevalnum") + " " + bob.getString("evalstatus"));

        task = task(removal);
        // With removal, only the answered sub-task remains counted (1/1); the evaluator count
        // drops to 1 because Carol answered nothing, while both objects stay.
        assertEquals("E 1/1 2 1", task.getString("evaltaskstatus") + " " + task.getInt("completedsubtask") + "/"
                + task.getInt("totalsubtask") + " " + task.getInt("evalobjnum") + " " + task.getInt("evalnum"));
        assertTrue(kit.subTask(removal, 1, 3).getBoolean("removemark"));
        // Carol's sub-task for Dan keeps status B, although her tracking row is marked removed and
        // Bob's is not.
        assertEquals("B", kit.subTask(removal, 2, 3).getString("taskstatus"));
        assertTrue(kit.track("bes_trackevaluatorreal", removal, 2).getBoolean("removemark"));
        assertFalse(kit.track("bes_trackevaluatorreal", removal, 1).getBoolean("removemark"));
        // Alice's total rests on Bob's single answer of 70.
        assertEquals("70.00 C", kit.track("bes_trackevalobjper", removal, 0).getBigDecimal("totalscore") + " "
                + kit.track("bes_trackevalobjper", removal, 0).getString("evalstatus"));
    }

    long scheduled(boolean auto, long startOffset, long endOffset, String status) {
        // Alice evaluated by Bob, with both automatic flags set to auto and dates offset in
        // milliseconds from now; the status is then forced directly on the stored task, bypassing
        // the service.
        Map<String, Object> p = kit.payload(null, of(0), 1);
        p.putAll(Map.of("autostart", auto, "autoend", auto, "startdate", new Date(System.currentTimeMillis() + startOffset),
                "planenddate", new Date(System.currentTimeMillis() + endOffset)));
        long id = kit.create(p);
        DynamicObject task = task(id);
        task.set("evaltaskstatus", status);
        TASK.saveOne(task);
        return id;
    }

    @Test
    void schedulesPickOnlyDueAutomaticTasks() {
        long hour = 3_600_000L;
        // Only this task is automatic, already due to start and in status B; the others each break
        // one of these conditions.
        long due = scheduled(true, -hour, -hour, "B");
        long future = scheduled(true, hour, -hour, "B");
        long manual = scheduled(false, -hour, -hour, "B");
        long draft = scheduled(true, -hour, -hour, "A");
        List<Long> started = SVC.scheduleStartUp();
        assertTrue(started.contains(due));
        assertFalse(started.contains(future) || started.contains(manual) || started.contains(draft));
        assertEquals("C B B A", Arrays.stream(new long[]{due, future, manual, draft}).mapToObj(id -> task(id).getString("evaltaskstatus"))
                .collect(Collectors.joining(" ")));
        // Starting on schedule keeps the original start date, an hour in the past, rather than
        // replacing it with the run time.
        assertTrue(task(due).getDate("startdate").before(new Date(System.currentTimeMillis() - hour / 2)));

        // Automatic but its plan end is an hour ahead, so the scheduled completion must skip it.
        long notDue = scheduled(true, -hour, hour, "B");
        SVC.startUpEvalTask(List.of(manual, notDue));
        SVC.scheduleComplete();
        // Only the due task ends; autoend reads "1" after scheduled completion, unlike the manual
        // completion in the waiver test.
        assertEquals("E 1", task(due).getString("evaltaskstatus") + " " + task(due).getString("autoend"));
        // The manual task stays open despite its past plan end, because it is not automatic.
        assertEquals("C C", task(notDue).getString("evaltaskstatus") + " " + task(manual).getString("evaltaskstatus"));
    }

    @Test
    void createChecksReportInsteadOfThrowing() {
        Map<String, Object> p = kit.payload(null, of(0), 1);
        p.remove("autostart");
        // Missing fields come back as a result map with success false, not as an exception; each
        // name is followed by "is null;".
        assertEquals(Map.of("success", false, "message", "autostartis null;"), SVC.createEvalTaskPerRealName(p));
        // Objects only, no evaluators.
        p = kit.payload(null, of(0));
        p.remove("specificevaluator");
        assertEquals("specificevaluatoris null;", SVC.createEvalTaskPerAnonymous(p).get("message"));
        p.putAll(Map.of("specificevaluator", "10", "evalmainbody", "10", "autostart", true));
        // The missing fields are reported together, concatenated in a fixed order.
        assertEquals("anonmodeis null;evaluatornummaxis null;startdateis null;", SVC.createEvalTaskPerAnonymous(p).get("message"));
        // a relation row that matches no relation of the payload: refused, nothing stored
        p = kit.payload(null, of(0), 1);
        ((List<?>) p.get("evalRelationList")).clear();
        assertEquals(Map.of("success", false, "message", "system error"), SVC.createEvalTaskPerRealName(p));
        // The failed create leaves no task with the payload's number.
        assertFalse(TASK.isExists(new QFilter("number", "=", p.get("number"))));
    }
}
