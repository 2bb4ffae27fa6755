/*
 * Builds master data once per instance (user context, org, template, eval body and employees) and
 * gives tests short steps over the task service and stored rows. Staff indexes passed to payload,
 * subTask and track are positions in staff, in the order of the constructor's names. Payloads are
 * numbered prefix-1, prefix-2 and so on from seq, so one kit never reuses a number. answer
 * simulates a submission and refreshes the task's results, which track then reads.
 */
package kd.hrmp.bes.business.evaltask;

import static kd.hrmp.bes.example.Example.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;

/** Master data of one test class and small steps a plug-in or the online page would take. */
class TaskKit {
    static final EvalTaskDomainServiceImpl SVC = BesServiceFactory.getService(EvalTaskDomainServiceImpl.class);
    static final HRBaseServiceHelper TASK = new HRBaseServiceHelper("bes_evaltask");
    final String prefix;
    final long org;
    final long tpl;
    final long body;
    final List<Staff> staff;
    int seq;

    TaskKit(String prefix, String... names) {
        setContext(save("bos_user", Map.of()));
        this.prefix = prefix;
        org = storeOrg(prefix);
        tpl = storeTemplate(prefix + "-TPL");
        body = storeEvalBody(prefix + " body");
        staff = storeEmployees(prefix, names);
    }

    /** A payload whose objects are staff[objects] and evaluators staff[evaluators]. */
    Map<String, Object> payload(Long bodyId, int[] objects, int... evaluators) {
        // ++seq runs before use, so the first number is prefix-1; an index outside staff makes
        // List.get throw, and bodyId may be null.
        return realNamePayload(prefix + "-" + (++seq), org, tpl, bodyId,
                Arrays.stream(objects).mapToObj(staff::get).toList(), Arrays.stream(evaluators).mapToObj(staff::get).toList());
    }

    long create(Map<String, Object> payload) {
        Map<String, Object> result = SVC.createEvalTaskPerRealName(payload);
        // Expects success; on failure the message is a String, as the checks test shows, and the
        // cast throws.
        return ((DynamicObject) result.get("message")).getLong("id");
    }

    /** Created and started: staff[objects] evaluated by staff[evaluators], without body. */
    long started(int[] objects, int... evaluators) {
        long id = create(payload(null, objects, evaluators));
        SVC.startUpEvalTask(List.of(id));
        return id;
    }

    static DynamicObject task(long id) {
        return TASK.loadSingle(id);
    }

    static DynamicObject content(long id) {
        return task(id).getDynamicObjectCollection("contententryentity").get(0);
    }

    static DynamicObject[] rows(String entity, long taskId) {
        // Every entity read here links to its task through evaltask.id, so a single filter serves
        // sub-tasks and all tracking entities.
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter("evaltask.id", "=", taskId));
    }

    DynamicObject subTask(long taskId, int evaluator, int object) {
        // The evaluator is matched by employee id and the object through its content row;
        // orElseThrow fails when the pair has no sub-task.
        return Arrays.stream(rows("bes_evalsubtask", taskId))
                .filter(s -> s.getLong("evalinternalper_id") == staff.get(evaluator).employee && objectOf(taskId, s, object))
                .findFirst().orElseThrow();
    }

    private boolean objectOf(long taskId, DynamicObject subTask, int object) {
        // The sub-task stores only the object row id, so the task content is reloaded to map that
        // row back to the staff member's depemp.
        return content(taskId).getDynamicObjectCollection("objinfopersubentry").stream()
                .anyMatch(o -> o.getLong("id") == subTask.getLong("objinfoperentryid") && o.getLong("evalobjid") == staff.get(object).depemp);
    }

    /** Submits an answer as the online page does: the score, the chosen options, status evaluated; then refreshes. */
    static void answer(DynamicObject subTask, int score, String choices) {
        // Rows with indicator type "C" get the numeric score; all others get the choices string.
        for (DynamicObject row : subTask.getDynamicObjectCollection("entryentity")) {
            if ("C".equals(row.getString("indicatortype"))) {
                row.set("numerical", score);
            } else {
                row.set("multiplechoice", choices);
            }
        }
        subTask.set("taskstatus", "C");
        new HRBaseServiceHelper("bes_evalsubtask").saveOne(subTask);
        // Refreshes the whole task, so tracking totals are up to date before tests read them.
        SVC.refreshEvalResult(List.of(subTask.getLong("evaltask_id")));
    }

    /** The tracking row of an evaluated staff member (bes_trackevalobjper) or evaluator (bes_trackevaluatorreal). */
    DynamicObject track(String entity, long taskId, int who) {
        // Entity names ending in "per" are matched through the content's person rows, as in
        // objectOf; all others by the evaluator's employee id.
        return Arrays.stream(rows(entity, taskId)).filter(t -> entity.endsWith("per")
                ? content(taskId).getDynamicObjectCollection("objinfopersubentry").stream().anyMatch(o ->
                        o.getLong("id") == t.getLong("objinfoperentryid") && o.getLong("evalobjid") == staff.get(who).depemp)
                : t.getLong("evalinternalper_id") == staff.get(who).employee).findFirst().orElseThrow();
    }

    /**
     * Lets a call pass an index array ahead of the varargs evaluators, as in payload(null, of(0,
     * 3), 1).
     */
    static int[] of(int... i) {
        return i;
    }
}
