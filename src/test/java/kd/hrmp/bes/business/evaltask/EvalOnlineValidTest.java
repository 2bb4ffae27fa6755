/*
 * Checks the gates that EvalTaskComValidatorService runs for the evaluation form, and the
 * required-answer and remark tips of EvalOnlineValidServiceImpl. A gate result maps one failure
 * code to its message and is empty when the evaluator may go on. Between calls the tests submit
 * answers, remove relations or pause the task to reach each code from 1 to 5. The form view is
 * built by hand with two page-cache entries, and answers are submitted through
 * EvalViewDomainServiceImpl.
 */
package kd.hrmp.bes.business.evaltask;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.hrmp.bes.business.OnlineFixture;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalOnlineValidServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskComValidatorService;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.example.Example;

/** The checks the evaluation form runs before it shows or submits answers. */
class EvalOnlineValidTest {

    static final EvalTaskComValidatorService GATES = new EvalTaskComValidatorService();
    static final EvalOnlineValidServiceImpl VALID = new EvalOnlineValidServiceImpl();
    static Example.Staff evaluator, other;

    @BeforeAll
    static void data() {
        List<Example.Staff> staff = Example.storeEmployees("OV", "校验甲", "校验乙");
        evaluator = staff.get(0);
        other = staff.get(1);
        Example.setContext(evaluator.user);
    }

    /** The form's view: the evaluator type code and the shown objects (id to name and number) in its page cache. */
    static FormView view(String evaluatorEnum, OnlineFixture f, long... objects) {
        FormView view = new FormView(new FormShowParameter(), null);
        view.getPageCache().put("cache_evaluatorenum", evaluatorEnum);
        LinkedHashMap<Long, List<String>> shown = new LinkedHashMap<>();
        for (long obj : objects) {
            // obj1 gets the first name and number, and any other id gets the second.
            shown.put(obj, List.of(obj == f.obj1 ? "张三" : "李四", obj == f.obj1 ? "Z1" : "L2"));
        }
        // The shown objects go into the page cache as Base64 text of the serialised map.
        view.getPageCache().put("cache_evalobj", SerializationUtils.serializeToBase64(shown));
        return view;
    }

    static Map<String, String> gates(FormView view, LoginParamDTO login, long obj, OnlineFixture f) {
        // Runs the combined gates for one object; the multi-object test passes 0 in place of an
        // object.
        return GATES.evalOnlineComValidAddFinishAddOverEvaluatorLimit(view, login, obj, f.task, f.content);
    }

    static void submit(String evaluatorEnum, LoginParamDTO login, OnlineFixture f, long... objects) {
        Map<Long, List<ResultObjectDTO>> result = new LinkedHashMap<>();
        Map<Long, String> status = new LinkedHashMap<>();
        for (long obj : objects) {
            // Each object gets only a score of 5 and status C.
            result.put(obj, List.of(f.dto(f.scoreId, "C", new BigDecimal(5), null, null)));
            status.put(obj, "C");
        }
        // The object type is read from the content, so person and organisation fixtures submit the
        // same way.
        new EvalViewDomainServiceImpl().mulUpdateSubTaskResultEntry(evaluatorEnum, f.content.getString("evaledobjtype"), login, result, status, f.task, f.content);
    }

    @Test
    void evaluatorMayEvaluateAnOpenObject() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "1", evaluator.employee).start();
        assertEquals(Map.of(), gates(view("3", f, f.obj1, f.obj2), f.login(evaluator.employee, null), f.obj1, f));
    }

    @Test
    void gatesStopAtTheFirstFailure() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "1", evaluator.employee).start();
        FormView view = view("3", f, f.obj1, f.obj2);
        LoginParamDTO login = f.login(evaluator.employee, null);
        submit("3", login, f, f.obj1);
        assertEquals(Map.of("4", "当前被测评对象的评价已被完成，关闭弹窗或刷新界面可查看已有结果。"), gates(view, login, f.obj1, f));
        // the evaluator's relation to 李四 is taken away: the object is gone for him
        DynamicObject task = OnlineFixture.TASK.loadSingle(f.taskId());
        task.getDynamicObjectCollection("contententryentity").get(0).getDynamicObjectCollection("evaluatorrealsubentry")
                .removeIf(rel -> rel.getLong("evaledobj") == f.obj2);
        OnlineFixture.TASK.saveOne(task);
        // The relation is removed on a freshly loaded task, which is then saved, and
        // adjustingEvaluationRelationships runs before the gate is asked about obj2.
        new EvalTaskDomainServiceImpl().adjustingEvaluationRelationships(f.taskId());
        assertEquals(Map.of("3", "抱歉，当前人员已在当前测评任务中移除。"), gates(view, login, f.obj2, f));
        // someone who is no evaluator of the content is told before the object check
        LoginParamDTO stranger = f.login(other.employee, null);
        assertEquals(Map.of("2", "抱歉，您的评价任务已失效。"), gates(view, stranger, f.obj2, f));
        // and a paused task is told before anything else
        f.task.set("evaltaskstatus", "D");
        OnlineFixture.TASK.saveOne(f.task);
        // The codes therefore rank 1 paused, 2 not an evaluator, 3 removed and 4 finished. The
        // stranger gets 2 rather than 3 for the removed obj2, and 1 once the task is paused.
        assertEquals(Map.of("1", "抱歉，当前测评任务已暂停，请留意消息通知，重新启动后再进行评价。"), gates(view, stranger, f.obj2, f));
    }

    @Test
    void organisationsAreCheckedByTheirOrgEntry() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "1", evaluator.employee).orgs().start();
        FormView view = view("3", f, f.obj1, f.obj2);
        LoginParamDTO login = f.login(evaluator.employee, null);
        submit("3", login, f, f.obj1);
        assertEquals(Map.of("4", "当前被测评对象的评价已被完成，关闭弹窗或刷新界面可查看已有结果。"), gates(view, login, f.obj1, f));
        assertEquals(Map.of(), gates(view, login, f.obj2, f));
        // An id that is no object of the content yields code 3 with the organisation wording.
        assertEquals(Map.of("3", "抱歉，当前组织已在当前测评任务中移除。"), gates(view, login, 1L, f));
    }

    @Test
    void multiObjectFormTellsRemovedAndFinishedObjects() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "2", evaluator.employee).start();
        FormView view = view("3", f, f.obj1, f.obj2);
        LoginParamDTO login = f.login(evaluator.employee, null);
        submit("3", login, f, f.obj1);
        // With 0 as the object, the form as a whole is checked: one finished object of two still
        // passes, and both finished give code 4.
        assertEquals(Map.of(), gates(view, login, 0L, f));
        submit("3", login, f, f.obj2);
        assertEquals(Map.of("4", "当前评价已被完成，关闭弹窗或刷新界面可查看已有结果。"), gates(view, login, 0L, f));
        DynamicObject task = OnlineFixture.TASK.loadSingle(f.taskId());
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").get(0);
        content.getDynamicObjectCollection("evaluatorrealsubentry").removeIf(rel -> rel.getLong("evaledobj") == f.obj2);
        content.getDynamicObjectCollection("objinfopersubentry").removeIf(obj -> obj.getLong("id") == f.obj2);
        OnlineFixture.TASK.saveOne(task);
        new EvalTaskDomainServiceImpl().adjustingEvaluationRelationships(f.taskId());
        // Removal is reported before completion: both objects are finished, yet code 3 names the
        // removed one.
        assertEquals(Map.of("3", "抱歉，李四已在当前测评任务中移除，点击确定继续对其他对象进行评价。"), gates(view, login, 0L, f));
    }

    @Test
    void anonymousSubmissionsStopAtTheEvaluatorCap() {
        OnlineFixture plain = new OnlineFixture("2", "10", "20", "20", "1");
        // The plain fixture caps the content at one evaluator. The bodies fixture registers two
        // anonymous bodies, and each case logs in by body name.
        plain.content.set("evaluatornummax", 1);
        OnlineFixture bodies = new OnlineFixture("2", "10", "20", "10", "1");
        bodies.anonBody("同事", 1);
        bodies.anonBody("上级", 2);
        Object[][] cases = {{plain.start(), "8", null}, {bodies.start(), "7", "同事"}};
        for (Object[] c : cases) {
            OnlineFixture f = (OnlineFixture) c[0];
            LoginParamDTO login = f.login(null, (String) c[2]);
            FormView view = view((String) c[1], f, f.obj1);
            assertEquals(Map.of(), gates(view, login, f.obj1, f));
            submit((String) c[1], login, f, f.obj1);
            // A single submission reaches the cap, so the same gate now answers code 5.
            assertEquals(Map.of("5", "抱歉，评价者人数已达上限，不可再进行提交。"), gates(view, login, f.obj1, f));
        }
        // another body has its own cap
        OnlineFixture f = (OnlineFixture) cases[1][0];
        // The second body, registered with 2, still passes after the first body's submission.
        assertEquals(Map.of(), gates(view("7", f, f.obj1), f.login(null, "上级"), f.obj1, f));
    }

    @Test
    void requiredAndRemarkRulesByIndicatorType() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "1");
        DynamicObjectCollection indicators = f.content.getDynamicObjectCollection("indicatorsubentry");
        // Every indicator is made required, and a multi-choice indicator with id 1 is added that
        // needs a reason; of its two options, only the second needs a remark.
        indicators.forEach(ind -> ind.set("isrequired", true));
        DynamicObject multi = indicators.addNew();
        multi.set("id", 1L);
        multi.set("indicatorname", "多选");
        multi.set("indicatortype", "B");
        multi.set("areacode", "0");
        multi.set("isrequired", true);
        multi.set("isresrequired", true);
        for (int seq = 1; seq <= 2; seq++) {
            DynamicObject opt = f.content.getDynamicObjectCollection("optsubentry").addNew();
            opt.set("indicator", 1L);
            opt.set("optsindicaseq", seq);
            opt.set("isneedresopt", seq == 2);
        }
        // Each case is score, choice, multi-choice options, text, total and an optional reason;
        // without a sixth value the reason is empty.
        String[][] cases = {{null, "", null, "", null}, {"2", "2", "1,2", "好", "95"}, {"2", "2", "1,2", "好", "95", "因"}, {"5", "1", "1", "好", "95"},
                {"2", "2", "1,2", "好", "95", null}};
        // Empty answers flag all five. The second case's answers need a remark and have none,
        // flagging score, choice and multi-choice, and the same answers with a reason pass. The
        // fourth case's answers need no remark, and a null reason counts as missing, like an empty
        // one.
        List<List<String>> expected = List.of(List.of("“得分”", "“选择”", "“多选”", "“评语”", "“总分”"), List.of("“得分”", "“选择”", "“多选”"),
                List.of(), List.of(), List.of("“得分”", "“选择”", "“多选”"));
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            String reason = c.length > 5 ? c[5] : "";
            List<ResultObjectDTO> answers = List.of(f.dto(f.scoreId, "C", c[0] == null ? null : new BigDecimal(c[0]), null, reason),
                    f.dto(f.choiceId, "A", null, c[1], reason), f.dto(1L, "B", null, c[2], reason), f.dto(f.textId, "D", null, c[3], reason),
                    f.dto(f.totalId, "C", c[4] == null ? null : new BigDecimal(c[4]), null, reason));
            assertEquals(expected.get(i), VALID.tipIndicatorMust(answers, f.content), String.join(",", c));
        }
        multi.set("isrequired", false);
        // an optional choice left open needs no remark; the required others are still missing
        assertEquals(List.of("“得分”", "“选择”", "“评语”", "“总分”"), VALID.tipIndicatorMust(List.of(f.dto(1L, "B", null, null, null)), f.content));
    }

    @Test
    void multiObjectFormListsTipsByObjectName() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "2");
        Map<Long, List<ResultObjectDTO>> answers = Map.of(f.obj1, List.of(f.dto(f.scoreId, "C", new BigDecimal(5), null, null),
                f.dto(f.choiceId, "A", null, "1", "")), f.obj2, List.of(f.dto(f.scoreId, "C", new BigDecimal(5), null, null)));
        // Tips are keyed by the object name taken from the page cache. obj2 lacks its choice
        // answer, while obj1 answered it with an empty reason and gets no tip.
        assertEquals(Map.of("李四", List.of("“选择”")), VALID.mulPerIndicatorMustFillValid(view("3", f, f.obj1, f.obj2), answers, f.content));
        // The single-object check of obj1 gives an empty list.
        assertEquals(List.of(), VALID.onePerIndicatorMustFillValid(f.obj1, answers, f.content));
    }
}
