/*
 * Exercises the read side of the evaluation page against data that an OnlineFixture builds and,
 * after start(), persists. It checks the task header, the descriptor fields of the evaluated
 * objects, indicator groups and options, sub-task statuses and the objects those statuses select.
 * A third test checks which EvaluatorTypeEnum each combination of fixture settings yields, and
 * which sub-task field that type maps to. The evaluator is created once in data() and set as the
 * context user, so every test runs as that user.
 */
package kd.hrmp.bes.business.evalpreview;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.bes.business.OnlineFixture;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.hrmp.bes.example.Example;

/** The data the evaluation page shows, and the evaluator type each task setting gives. */
class EvalPageTest {

    static final EvalViewDomainServiceImpl VIEW = new EvalViewDomainServiceImpl();
    static Example.Staff evaluator;

    @BeforeAll
    static void data() {
        // Only the first employee the call returns is used: its employee id goes to the fixtures
        // and its user becomes the context.
        evaluator = Example.storeEmployees("PG", "页面甲").get(0);
        Example.setContext(evaluator.user);
    }

    /**
     * Flattens each group into its key followed by the list of its indicator names, so key G1 with
     * two indicators prints as G1[a, b], and a group whose key is empty prints as just [a, b]. The
     * list keeps the order the service returns, which is what the tests compare.
     */
    static List<String> names(List<Pair<String, List<DynamicObject>>> groups) {
        return groups.stream().map(g -> g.getKey() + g.getValue().stream().map(i -> i.getString("indicatorname"))
                .collect(Collectors.toList())).collect(Collectors.toList());
    }

    @Test
    void pageShowsTaskContentIndicatorsAndObjects() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "1", evaluator.employee);
        // A descriptor entry whose identifying code is pername is added before start(), so it is
        // persisted with the content; it later comes back alone under true, while the ten others
        // come back under false.
        f.content.getDynamicObjectCollection("discontent").addNew()
                .set("fbasedataid_id", Example.save("bes_evaledobjdiscont", Map.of("name", "姓名", "identifying", "pername")));
        f.start();
        DynamicObject task = VIEW.getEvalTaskById(f.taskId(), f.contentId());
        assertEquals("C1 10 1 C 2", String.join(" ", task.getString("contentname"), task.getString("evaledobjtype"),
                task.getString("realorcryptonym"), task.getString("evaltaskstatus"), task.getString("scoreaccuracy")));
        // With a content id that does not belong to the task, the lookup yields null instead of a
        // task.
        assertNull(VIEW.getEvalTaskById(f.taskId(), 1L));
        DynamicObject content = VIEW.getEvalContentById(f.taskId(), f.contentId());
        Map<Boolean, List<String>> disc = VIEW.getEvalDiscByContent(content);
        assertEquals(List.of("pername"), disc.get(true));
        assertEquals(10, disc.get(false).size());
        assertFalse(disc.get(false).contains("pername"));
        assertEquals(List.of("G1[得分, 选择]", "总体评价[评语, 总分]"), names(VIEW.getEvalIndGroupByContent(content)));
        assertEquals(List.of("好", "差"), VIEW.getEvalIndOptionByContent(content).get(f.choiceId).stream()
                .map(o -> o.getString("optname")).collect(Collectors.toList()));
        // With false this type maps to evalinternalper, while the last test shows the same type
        // with true maps to evaloutsiderentryid, so the flag alone switches the field.
        assertEquals("evalinternalper", VIEW.getEvalSubTaskFieldByEnum(EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY, false));
        // Both fixture objects come back in status B, since nothing has been submitted. The map is
        // then reused as the entry-id filter, and a one-key map narrows the result to that object
        // alone.
        Map<Long, String> status = VIEW.getEvalSubStatusWithObjEntry(f.taskId(), f.contentId(), "10", "evalinternalper", evaluator.employee);
        assertEquals(Map.of(f.obj1, "B", f.obj2, "B"), status);
        assertEquals(List.of("张三", "李四"), VIEW.getEvalObjByEntryId(content, status).stream()
                .map(o -> o.getString("pername")).collect(Collectors.toList()));
        assertEquals(List.of("李四"), VIEW.getEvalObjByEntryId(content, Map.of(f.obj2, "B")).stream()
                .map(o -> o.getString("pername")).collect(Collectors.toList()));
    }

    @Test
    void indicatorsGoByAreaThenGroupThenSeq() {
        OnlineFixture f = new OnlineFixture("1", "10", null, "20", "1");
        DynamicObjectCollection areas = f.content.getDynamicObjectCollection("areasubentry");
        // Raising the first area's seq to 3 moves its group behind the overall-evaluation area,
        // which leads the expected list instead of G1 as in the first test.
        areas.get(0).set("seq", 3);
        // The new group, id 7 in area 0, is added after G1 in the entries, yet the expected list
        // places it before G1.
        DynamicObject first = f.content.getDynamicObjectCollection("groupsubentry").addNew();
        first.set("id", 7L);
        first.set("groupname", "G0");
        first.set("groupareacode", "0");
        DynamicObjectCollection indicators = f.content.getDynamicObjectCollection("indicatorsubentry");
        // Group sequence 3 on the first indicator puts it after the other G1 indicator, reversing
        // the order the first test sees.
        indicators.get(0).set("indicgroupseq", 3);
        // Each row is a group id, an area code and a name. Two rows go into group 7 and keep their
        // entry order there; two have group 0 and so form the keyless group that is listed last.
        String[][] rows = {{"7", "0", "早"}, {"0", "0", "散一"}, {"0", "0", "散二"}, {"7", "0", "次"}};
        for (String[] row : rows) {
            DynamicObject ind = indicators.addNew();
            ind.set("group", Long.parseLong(row[0]));
            ind.set("areacode", row[1]);
            ind.set("indicatorname", row[2]);
        }
        assertEquals(List.of("总体评价[评语, 总分]", "G0[早, 次]", "G1[选择, 得分]", "[散一, 散二]"),
                names(VIEW.getEvalIndGroupByContent(f.content)));
    }

    @Test
    void evaluatorTypeFollowsTaskSettings() {
        // The columns are the four fixture settings, the expected type, and that type's field with
        // the flag true. The last row yields no type, so its field is not checked.
        Object[][] cases = {{"1", "10", null, "10", EvaluatorTypeEnum.REAL_USER_MAIN_BODY, "evaloutsiderentryid"},
                {"1", "10", null, "20", EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY, "evaloutsiderentryid"},
                {"1", "20", null, null, EvaluatorTypeEnum.REAL_NO_EVALUATOR, "evalinternalper"},
                {"2", "10", "10", "10", EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY, "evaluatoranonentryid"},
                {"2", "10", "10", "20", EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY, "evaluatoranonentryid"},
                {"2", "10", "20", "10", EvaluatorTypeEnum.ANON_MAIN_BODY, "evalbodynameanon"},
                {"2", "10", "20", "20", EvaluatorTypeEnum.ANON_NO_MAIN_BODY, ""},
                {"2", "20", null, null, EvaluatorTypeEnum.ANON_NO_EVALUATOR, ""},
                {"2", "10", null, "20", null, null}};
        EvalTaskDomainServiceImpl tasks = new EvalTaskDomainServiceImpl();
        for (Object[] c : cases) {
            OnlineFixture f = new OnlineFixture((String) c[0], (String) c[1], (String) c[2], (String) c[3], "1");
            // The task is saved directly rather than through start().
            OnlineFixture.TASK.saveOne(f.task);
            EvaluatorTypeEnum type = tasks.getEvaluatorTypeEnumByTask(f.taskId(), f.contentId());
            assertEquals(c[4], type, String.valueOf(c[4]));
            // The lookup by content id alone must agree with the lookup by task and content, null
            // included.
            assertEquals(type, tasks.getEvaluatorTypeEnumByTask(f.contentId()));
            if (type != null) {
                assertEquals(c[5], VIEW.getEvalSubTaskFieldByEnum(type, true));
            }
        }
    }
}
