/*
 * Tests that drive the evaluation form helpers with in-memory task and template objects built
 * through CheckData, then check the results through entry rows and form views. Two tests renumber
 * option rows and indicator rows and check which entries each renumbering reports as updated. The
 * popup tests share assertPopups and groupsAndIndicators. One set of groups and three indicators
 * is built on a template or on a task content, a group popup is filled from it, and a refresh then
 * moves indicators whose group is gone or unset. A preview test saves and reloads both kinds of
 * form before grouping, and a last test checks the panel and show parameters of the detail form
 * service.
 */
package kd.hrmp.bes.business.checkservice;

import static kd.hrmp.bes.business.checkservice.CheckData.obj;
import static kd.hrmp.bes.business.checkservice.CheckData.row;
import static kd.hrmp.bes.business.checkservice.CheckData.view;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.AnimationType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.evalindicator.EvalSetGroupHelper;
import kd.hrmp.bes.business.domain.evalpreview.EvalTempViewHelper;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetGroupHelper;
import kd.hrmp.bes.business.domain.setindicator.EvalSubOptsSeqService;
import kd.hrmp.bes.business.domain.setindicator.IEvalSubOptsSeqService;
import kd.hrmp.bes.business.domain.setindicator.ISetIndicatorGroupSeqService;
import kd.hrmp.bes.business.domain.setindicator.SetIndicatorGroupSeqServiceImpl;
import kd.hrmp.bes.business.formservice.EvalDetailFormService;

/** Renumbering, the indicator-group popups, preview data and the evaluation detail layout. */
class FormHelperTest {

    /**
     * Reads one field from each row, in row order, so a whole column can be compared with List.of.
     */
    static List<Object> values(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.get(field)).toList();
    }

    @Test
    void optionsAreNumberedPerIndicatorOnTaskAndTemplateForms() {
        // Option numbering runs on a task content and on a template; each gets two indicators and
        // five options pointing at i1, i2, i1, i1 and 1L, all preset to 9.
        IEvalSubOptsSeqService service = BesServiceFactory.getService(EvalSubOptsSeqService.class);
        DynamicObject task = obj("bes_evaltask");
        DynamicObject content = row(task, "contententryentity");
        DynamicObject tpl = obj("bes_evaltemp");
        Object[][] forms = {{content, "indicatorsubentry", "optsubentry"}, {tpl, "indicatorentryentity", "optentryentity"}};
        for (Object[] f : forms) {
            DynamicObject parent = (DynamicObject) f[0];
            Object i1 = row(parent, (String) f[1]).get("id"), i2 = row(parent, (String) f[1]).get("id");
            // Traced result: i1's options count 1, 2, 3 in row order, i2's single option gets 1,
            // and the option pointing at 1L keeps its 9, giving 1, 1, 2, 3, 9.
            for (Object indicator : new Object[]{i1, i2, i1, i1, 1L}) {
                row(parent, (String) f[2], "indicator", indicator, "optsindicaseq", 9);
            }
        }
        FormView taskView = view("bes_evaltask", task, null), tplView = view("bes_evaltemp", tpl, null);
        service.refreshEvalContentOptsSeq(taskView);
        service.refreshEvalTempOptsSeq(tplView);
        assertEquals(List.of(1, 1, 2, 3, 9), values(content.getDynamicObjectCollection("optsubentry"), "optsindicaseq"));
        assertEquals(List.of(1, 1, 2, 3, 9), values(tpl.getDynamicObjectCollection("optentryentity"), "optsindicaseq"));
        // Each refresh reports only the option entry of its own form as an updated view.
        assertEquals(List.of("optsubentry"), taskView.getUpdatedViews());
        assertEquals(List.of("optentryentity"), tplView.getUpdatedViews());
    }

    @Test
    void indicatorsAreNumberedWithinTheirGroup() {
        ISetIndicatorGroupSeqService service = BesServiceFactory.getService(SetIndicatorGroupSeqServiceImpl.class);
        DynamicObject tpl = obj("bes_evaltemp");
        // Template indicators in groups 1, 2, 1 and 0 number to 1, 1, 2, 1: the second row of
        // group 1 gets 2, and group 0 is numbered like any other group.
        for (long group : new long[]{1, 2, 1, 0}) {
            row(tpl, "indicatorentryentity", "group", group);
        }
        FormView tplView = view("bes_evaltemp", tpl, null);
        service.setEvalTempIndicatorGroupSeq(tplView);
        assertEquals(List.of(1, 1, 2, 1), values(tpl.getDynamicObjectCollection("indicatorentryentity"), "indicgroupseq"));
        assertEquals(List.of("indicatorentryentity"), tplView.getUpdatedViews());

        DynamicObject task = obj("bes_evaltask");
        // Both contents use the same group 5, yet numbering restarts per content, so c1's rows get
        // 1, 2 and c2's row gets 1.
        DynamicObject c1 = row(task, "contententryentity"), c2 = row(task, "contententryentity");
        row(c1, "indicatorsubentry", "group", 5L);
        row(c1, "indicatorsubentry", "group", 5L);
        row(c2, "indicatorsubentry", "group", 5L);
        FormView taskView = view("bes_evaltask", task, null);
        service.setEvalTaskIndicatorGroupSeq(taskView);
        assertEquals(List.of(1, 2), values(c1.getDynamicObjectCollection("indicatorsubentry"), "indicgroupseq"));
        assertEquals(List.of(1), values(c2.getDynamicObjectCollection("indicatorsubentry"), "indicgroupseq"));
        // The task renumbering reports the content entry before the indicator sub-entry.
        assertEquals(List.of("contententryentity", "indicatorsubentry"), taskView.getUpdatedViews());
    }

    /**
     * A popup over the given parent, opened for area "0", and checks of its two grids after it got the indicators;
     * then an indicator of an unknown group moves to "其他" of its area when the form is refreshed.
     */
    static void assertPopups(FormView parent, FormView form, DynamicObjectCollection indicators, long[] g, boolean task) {
        // The popup is opened with the given form as its parent; the area code custom parameter
        // selects which area the popup shows.
        FormView popup = view("test_indicatorgrouppopup", obj("test_indicatorgrouppopup"), parent);
        popup.getFormShowParameter().setCustomParam("areacode", "0");
        if (task) {
            EvalTaskSetGroupHelper.createOPenDesignData(indicators, popup);
            EvalTaskSetGroupHelper.createScoreData(indicators, popup);
            // Filling the score grid again with an empty list leaves the three rows of the
            // previous call, as the score assertions below show.
            EvalTaskSetGroupHelper.createScoreData(List.of(), popup);
        } else {
            EvalSetGroupHelper.createOPenDesignData(indicators, popup);
            EvalSetGroupHelper.createScoreData(indicators, popup);
            EvalSetGroupHelper.createScoreData(List.of(), popup);
        }
        DynamicObjectCollection design = popup.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection score = popup.getModel().getEntryEntity("scoreentryentity");
        // Design rows follow indicator order and copy type, name and description. Only Q1 shows
        // "2", the area seq of its group g0 in area 0; Q2's group lies in area 1 and Q3 has no
        // group, so both stay empty.
        assertEquals(List.of("C", "A", "C"), values(design, "pointertype"));
        assertEquals(List.of("Q1", "Q2", "Q3"), values(design, "pointername"));
        assertEquals(List.of("d1", "d2", "d3"), values(design, "pointerdes"));
        assertEquals(List.of("2", "", ""), values(design, "combofield"));
        assertEquals(List.of("Q1", "Q2", "Q3"), values(score, "indicatorname"));
        assertEquals(List.of("2", "", ""), values(score, "group"));
        // 12345L is not one of the group ids from groupsAndIndicators. After the refresh, Q2 (area
        // 1) lands in other1 and Q3, with group 0, lands in other0, while Q1 keeps g0.
        indicators.get(1).set("group", 12345L);
        if (task) {
            // The task refresh is given the task form, not the content page that parents the
            // popup.
            EvalTaskSetGroupHelper.refreshField(form);
        } else {
            EvalSetGroupHelper.refreshField(form);
        }
        assertEquals(List.of(g[0], g[3], g[2]), values(indicators, "group"));
    }

    /** Groups of area 0 (seq 2), of area 1 (seq 3) and "其他" of areas 0 and 1; indicators Q1 in g0, Q2 in g1, Q3 without group. */
    static long[] groupsAndIndicators(DynamicObject parent, String groupEntry, String indicatorEntry) {
        // Each row call returns the new group row, whose id becomes the group reference of the
        // indicators below.
        long g0 = row(parent, groupEntry, "groupname", "G", "groupareacode", "0", "groupareaseq", 2).getLong("id");
        long g1 = row(parent, groupEntry, "groupname", "H", "groupareacode", "1", "groupareaseq", 3).getLong("id");
        long other0 = row(parent, groupEntry, "groupname", "其他", "groupareacode", "0").getLong("id");
        long other1 = row(parent, groupEntry, "groupname", "其他", "groupareacode", "1").getLong("id");
        // Each entry holds name, type, group id and area code; Q3's group 0 means it has no group.
        Object[][] indicators = {{"Q1", "C", g0, "0"}, {"Q2", "A", g1, "1"}, {"Q3", "C", 0L, "0"}};
        for (Object[] i : indicators) {
            // The description is "d" plus the digit of the name, so Q1 gets d1.
            row(parent, indicatorEntry, "indicatorname", i[0], "indicatortype", i[1], "group", i[2], "areacode", i[3],
                    "indicatordescription", "d" + ((String) i[0]).substring(1));
        }
        return new long[]{g0, g1, other0, other1};
    }

    @Test
    void templateGroupPopupShowsGroupCodesAndOrphansMoveToOther() {
        DynamicObject tpl = obj("bes_evaltemp");
        long[] g = groupsAndIndicators(tpl, "groupentryentity", "indicatorentryentity");
        FormView tplView = view("bes_evaltemp", tpl, null);
        // For a template, the popup's parent and the refreshed form are the same view.
        assertPopups(tplView, tplView, tpl.getDynamicObjectCollection("indicatorentryentity"), g, false);
    }

    @Test
    void taskGroupPopupReadsTheContentOfTheTaskForm() {
        DynamicObject task = obj("bes_evaltask");
        // This content references a saved template; the idle content below has none.
        DynamicObject content = row(task, "contententryentity", "evaltemp", CheckData.save("bes_evaltemp"));
        long[] g = groupsAndIndicators(content, "groupsubentry", "indicatorsubentry");
        DynamicObject idle = row(task, "contententryentity");
        // The idle content holds one indicator in its own "其他" and one without a group, the same
        // cases the refresh moves for the templated content.
        long idleOther = row(idle, "groupsubentry", "groupname", "其他", "groupareacode", "0").getLong("id");
        row(idle, "indicatorsubentry", "group", idleOther, "areacode", "0");
        row(idle, "indicatorsubentry", "group", 0L, "areacode", "0");
        FormView taskView = view("bes_evaltask", task, null);
        FormView contentPage = view("bes_evaltaskcontent", content, taskView);
        // The content page, which parents the popup, carries the id of its content row as a custom
        // parameter.
        contentPage.getFormShowParameter().setCustomParam("contententryentityid", content.getLong("id"));
        assertPopups(contentPage, taskView, content.getDynamicObjectCollection("indicatorsubentry"), g, true);
        // a content without a template is left as it is
        assertEquals(List.of(idleOther, 0L), values(idle.getDynamicObjectCollection("indicatorsubentry"), "group"));
    }

    @Test
    void previewGroupsIndicatorsAndOrdersOptions() {
        HRBaseServiceHelper tplHelper = new HRBaseServiceHelper("bes_evaltemp"), taskHelper = new HRBaseServiceHelper("bes_evaltask");
        DynamicObject tpl = obj("bes_evaltemp", "number", "TPL-FH");
        DynamicObject task = obj("bes_evaltask", "number", "T-FH");
        DynamicObject content = row(task, "contententryentity");
        Object[][] parts = {{tpl, "indicatorentryentity", "optentryentity"}, {content, "indicatorsubentry", "optsubentry"}};
        for (Object[] p : parts) {
            DynamicObject parent = (DynamicObject) p[0];
            // B is added before A but has group seq 2 while A has seq 1, and A's options are added
            // as o2 then o1; the same rows go into the template and into the task content.
            row(parent, (String) p[1], "indicatorname", "B", "group", 7L, "areacode", "1", "indicgroupseq", 2);
            long a = row(parent, (String) p[1], "indicatorname", "A", "group", 7L, "areacode", "0", "indicgroupseq", 1).getLong("id");
            row(parent, (String) p[1], "indicatorname", "X", "group", 8L, "areacode", "0");
            row(parent, (String) p[2], "indicator", a, "optname", "o2", "optsindicaseq", 2);
            row(parent, (String) p[2], "indicator", a, "optname", "o1", "optsindicaseq", 1);
        }
        // Both forms are saved and queried back so the helper works on loaded data.
        tplHelper.saveOne(tpl);
        taskHelper.saveOne(task);
        EvalTempViewHelper helper = new EvalTempViewHelper();
        DynamicObject loadedTpl = helper.queryById(tpl.getLong("id"));
        DynamicObject loadedContent = helper.queryTaskById(task.getLong("id")).getDynamicObjectCollection("contententryentity").get(0);
        for (Map<Long, List<DynamicObject>> map : List.of(helper.getIndicatorMap(loadedTpl), helper.getTaskIndicatorMap(loadedContent))) {
            // Group 7 lists A before B, following indicgroupseq rather than row order; group 8
            // holds only X.
            assertEquals(List.of("A", "B"), map.get(7L).stream().map(i -> i.getString("indicatorname")).toList());
            assertEquals(1, map.get(8L).size());
        }
        // Row 1 after reload is A, the second indicator row.
        long a = loadedTpl.getDynamicObjectCollection("indicatorentryentity").get(1).getLong("id");
        assertEquals(List.of("o1", "o2"), helper.getOptionMap(loadedTpl).get(a).stream().map(o -> o.getString("optname")).toList());
        a = loadedContent.getDynamicObjectCollection("indicatorsubentry").get(1).getLong("id");
        // The task options are sorted before comparison, so this only checks which options belong
        // to A, not their order.
        assertEquals(List.of("o1", "o2"), helper.getTaskOptionMap(loadedContent).get(a).stream().map(o -> o.getString("optname")).sorted().toList());
    }

    @Test
    void detailFormOpensAnalysisFormsInPanelsPerRecord() {
        EvalDetailFormService service = BesServiceFactory.getService(EvalDetailFormService.class);
        FormView view = view("bes_evaldetail", obj("bes_evaltask"), null);
        Container box = new Container("box");
        view.addControl(box);
        FlexPanelAp panel = new FlexPanelAp();
        // The panel key joins the container key and the suffix, "box" plus "101" giving "box101",
        // and the panel is added to the items of box.
        service.buildContainer("box", view, "101", panel);
        assertEquals("box101", panel.getKey());
        assertEquals(List.of("box101"), box.getItems().stream().map(c -> c.getKey()).toList());

        // The analysis form is shown inside the new panel, in view status and with no animation;
        // the map passed becomes its custom parameters.
        service.showResAnalyForm("bes_resanalyse", view, panel, Map.of("taskid", 5L));
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(List.of("bes_resanalyse", "box101", ShowType.InContainer, OperationStatus.VIEW, AnimationType.none, 5L),
                List.of(shown.getFormId(), shown.getOpenStyle().getTargetKey(), shown.getOpenStyle().getShowType(),
                        shown.getStatus(), shown.getAnimationType(), shown.getCustomParam("taskid")));

        // The operation result form takes the title and error text as custom parameters and is
        // shown modal, with its title hidden because false is passed.
        FormShowParameter result = service.generateBosOperationResultFormShowParam("T", "E", false);
        assertEquals(List.of("bos_operationresult", false, "T", "E", ShowType.Modal), List.of(result.getFormId(),
                result.isShowTitle(), result.getCustomParam("title"), result.getCustomParam("errorMsg"), result.getOpenStyle().getShowType()));
    }
}
