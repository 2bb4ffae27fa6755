/*
 * Tests of the save checks for score indicators: on task contents through EvalTaskContCheckHelper
 * and on templates through IndicatorCheckHelper. The file also covers the required-field tips of
 * the content page. The builders content, num, choice, template and overall fill rows with working
 * defaults, and trailing name-value pairs override them. CheckData.assertMsg compares each result
 * by success flag, a number and the expected messages in order. The content cases show the task
 * check working in layers: messages come from the first failing layer, and later problems in the
 * same task go unreported.
 */
package kd.hrmp.bes.business.checkservice;

import static kd.hrmp.bes.business.checkservice.CheckData.assertMsg;
import static kd.hrmp.bes.business.checkservice.CheckData.obj;
import static kd.hrmp.bes.business.checkservice.CheckData.put;
import static kd.hrmp.bes.business.checkservice.CheckData.row;
import static kd.hrmp.bes.business.checkservice.CheckData.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FieldTip;
import kd.bos.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskContCheckHelper;
import kd.hrmp.bes.business.domain.checkservice.IndicatorCheckHelper;
import kd.hrmp.bes.common.dto.CheckValidateMsg;
import kd.hrmp.bes.example.Example;

/** A task's contents and indicators, a template's indicators, the content page's tips. */
class IndicatorCheckTest {

    /**
     * One stored template id, shared by the tests here as the template of their contents.
     */
    static final long TPL = Example.storeTemplate("TPL-IC");

    /**
     * Content row with the required fields filled (calcmethod "1", carrytype "10", two-decimal
     * accuracy). The trailing pairs are applied afterwards, so a test can replace or clear any of
     * these.
     */
    static DynamicObject content(DynamicObject task, String name, Object... nameValues) {
        return put(row(task, "contententryentity", "contentname", name, "evaledobjtype", "10", "evaltemp", TPL,
                "calcmethod", "1", "carrytype", "10", "scoreaccuracy", 2), nameValues);
    }

    /** A numeric score indicator (entry indicatorsubentry of a content, indicatorentryentity of a template). */
    static DynamicObject num(DynamicObject parent, String name, int weight, Object max, Object... nameValues) {
        // A content row has an indicatorsubentry property and a template does not, which decides
        // the entry written to.
        String entry = parent.getDataEntityType().getProperty("indicatorsubentry") != null ? "indicatorsubentry" : "indicatorentryentity";
        return put(row(parent, entry, "indicatorname", name, "areacode", "0", "indicatortype", "C",
                "indicatorclassify", "1", "weight", weight, "maximum", max, "minimum", 0), nameValues);
    }

    /**
     * Choice indicator of type "A" with one option row per score, each linked to the indicator
     * through its id; a null score leaves that option without a score.
     */
    static void choice(DynamicObject parent, String name, int weight, Object... scores) {
        boolean task = parent.getDataEntityType().getProperty("indicatorsubentry") != null;
        DynamicObject ind = row(parent, task ? "indicatorsubentry" : "indicatorentryentity", "indicatorname", name, "areacode", "0",
                "indicatortype", "A", "indicatorclassify", "1", "weight", weight);
        for (Object score : scores) {
            row(parent, task ? "optsubentry" : "optentryentity", "indicator", ind.get("id"), "optscore", score);
        }
    }

    static CheckValidateMsg check(DynamicObject task) {
        return EvalTaskContCheckHelper.scoreIndicatorSetSaveCheck(task);
    }

    @Test
    void taskSaveCheckPassesExactWeightedTotals() {
        // ten weights of 10 with maximum 7 (or 3) make exactly 7 (or 3), rounded up (or down)
        for (Object[] c : new Object[][]{{"20", 7}, {"30", 3}}) {
            // Each of the ten indicators adds 10% of its maximum, so together they total exactly
            // that maximum, which is also the content score.
            DynamicObject task = obj("bes_evaltask");
            DynamicObject content = content(task, "C1", "carrytype", c[0], "score", c[1]);
            for (int i = 0; i < 10; i++) {
                num(content, "I" + i, 10, c[1]);
            }
            assertMsg(check(task), true, 0);
        }
    }

    @Test
    void contentLayersStopAtTheFirstFailingOne() {
        // A task without contents fails with no message at all.
        assertMsg(check(obj("bes_evaltask")), false, 0);
        DynamicObject task = obj("bes_evaltask");
        // One content has an empty name and another lacks object type and template. Both are
        // reported together, but neither content's missing indicators is.
        content(task, "");
        content(task, "A", "evaledobjtype", null, "evaltemp", null);
        assertMsg(check(task), false, 0, "请按要求填写“测评内容名称”。", "请按要求填写“A_被测评对象类别”、“A_测评模板”。");

        // Saving and then deleting a template gives the id of a template that no longer exists.
        long gone = CheckData.save("bes_evaltemp");
        new HRBaseServiceHelper("bes_evaltemp").deleteOne(gone);
        task = obj("bes_evaltask");
        num(content(task, "A"), "I", 100, 10);
        num(content(task, "A", "evaltemp", gone), "I", 100, 10);
        // The duplicate name and the deleted template are reported in the same result.
        assertMsg(check(task), false, 1, "“测评内容名称” 值 “A” 已存在，请输入其他值。", "测评内容“A”中使用的测评模板已被删除，请重新选择测评模板。");
        task.getDynamicObjectCollection("contententryentity").remove(0);
        // With the first "A" removed the name is unique, leaving only the deleted template.
        assertMsg(check(task), false, 0, "测评内容“A”中使用的测评模板已被删除，请重新选择测评模板。");

        // A content that passes the earlier layers but has no indicators.
        task = obj("bes_evaltask");
        content(task, "B");
        assertMsg(check(task), false, 0, "“B”：请先添加指标。");
    }

    @Test
    void indicatorMustInputAndLegalityListOneMessagePerIndicator() {
        DynamicObject task = obj("bes_evaltask");
        DynamicObject content = content(task, "C1");
        // Weight 0 counts as missing, just like the null maximum and minimum.
        num(content, "N1", 0, null, "minimum", null);
        choice(content, "S1", 100, 1, null);
        // O1, an area 2 indicator of classify 1, needs a maximum and minimum. The classify 2 row
        // Total needs neither, so the summary counts 3.
        row(content, "indicatorsubentry", "indicatorname", "O1", "areacode", "2", "indicatortype", "C", "indicatorclassify", "1");
        row(content, "indicatorsubentry", "indicatorname", "Total", "areacode", "2", "indicatortype", "C", "indicatorclassify", "2");
        assertMsg(check(task), false, 1, "测评内容“C1”保存失败：", "请按要求填写测评指标“N1”的“指标权重”、“最大值”、“最小值”。",
                "请按要求填写测评指标“S1”的“选项分值”。", "请按要求填写测评指标“O1”的“最大值”、“最小值”。",
                "当前有3个测评指标的信息不完整，请先按要求填写相关信息。");

        task = obj("bes_evaltask");
        content = content(task, "C1");
        // N2's default 11 lies outside the closed range [0, 10], and its threshold of 0 lies
        // outside the open range (0, 10). N1 fails because its maximum equals its minimum and its
        // high threshold 2 is under its low threshold 3. Messages follow row order.
        num(content, "N2", 50, 10, "defaultmum", 11, "needresscorebelow", 0);
        num(content, "N1", 50, 5, "minimum", 5, "needresscorebelow", 3, "needresscorehigh", 2);
        assertMsg(check(task), false, 1, "测评内容“C1”保存失败：",
                "测评指标“N2”的“默认值”需要在[0.00 - 10.00]之间、“需要原因（分值低于）”需要在(0.00 - 10.00)之间。",
                "测评指标“N1”的“最大值”必须大于“最小值”、“需要原因（分值高于）”必须大于“需要原因（分值低于）”。",
                "当前有2个测评指标的信息填写不合规，请重新填写。");

        task = obj("bes_evaltask");
        // Scores 2, 1, 2 already trigger the option-score message; one repeated score is enough.
        choice(content(task, "C1"), "S", 100, 2, 1, 2);
        assertMsg(check(task), false, 1, "测评内容“C1”保存失败：", "测评指标“S”的所有选项分值不能相同。",
                "当前有1个测评指标的信息填写不合规，请重新填写。");
    }

    @Test
    void weightsAndTotalScoreOfEachContent() {
        DynamicObject task = obj("bes_evaltask");
        DynamicObject content = content(task, "C1");
        num(content, "N1", 50, 10);
        num(content, "N2", 40, 10);
        // Weights 50 and 40 sum to 90.
        assertMsg(check(task), false, 0, "“C1”：指标权重之和需要为100%。");

        task = obj("bes_evaltask");
        num(content(task, "C1", "score", 20), "N", 100, 10);
        // One indicator at 100% of maximum 10 gives 10 against the content score 20.
        assertMsg(check(task), false, 0, "“C1”：当前总分10, 不满足总分20，请设置所有指标最大分值*权重之和为20。");

        // plain sum of maxima: weights are neither required nor used
        task = obj("bes_evaltask");
        content = content(task, "C1", "score", 8, "calcmethod", "2");
        // 4 from the numeric maximum plus 3, the best option, make 7 against 8, even though both
        // weights are 0.
        num(content, "N", 0, 4);
        choice(content, "S", 0, 1, 3);
        assertMsg(check(task), false, 0, "“C1”：当前总分7, 不满足总分8，请设置所有指标最大分值之和为8。");

        // 50% of 10 plus 50% of the best option 5 make 7.5: floor 7 fits, half up 8 asks to allow it
        task = obj("bes_evaltask");
        for (String name : new String[]{"C1", "C2"}) {
            content = content(task, name, "score", 7, "carrytype", "C1".equals(name) ? "30" : "10");
            num(content, "N", 50, 10);
            choice(content, "S", 50, 3, 5);
        }
        // Only C2 is reported, with the question about allowing the higher total.
        assertMsg(check(task), false, 2, "“C2”：当前总分8, 超过了总分7。是否确定允许总分超上限？");
        content(task, "C3", "score", 5, "carrytype", "10");
        // C3 is the third content row; its single indicator gives 10 against the score 5.
        num(task.getDynamicObjectCollection("contententryentity").get(2), "N", 100, 10);
        // With two contents over their scores, the messages are joined and only the last carries
        // the question.
        assertMsg(check(task), false, 2, "“C2”：当前总分8, 超过了总分7。", "“C3”：当前总分10, 超过了总分5。是否确定允许总分超上限？");
    }

    static DynamicObject template(int score, Object... nameValues) {
        // Template with a total-score row (area 2, classify 2) whose maximum equals the template
        // score.
        DynamicObject tpl = obj("bes_evaltemp", "calcmethod", "1", "score", score, "carrytype", "10", "scoreaccuracy", 2);
        row(tpl, "indicatorentryentity", "indicatorname", "总分", "areacode", "2", "indicatortype", "C",
                "indicatorclassify", "2", "maximum", score, "minimum", 0);
        return put(tpl, nameValues);
    }

    @Test
    void templateShortTotalOffersToFixTheTotal() {
        DynamicObject tpl = template(20);
        num(tpl, "Q1", 100, 10);
        CheckValidateMsg msg = IndicatorCheckHelper.scoreIndicatorSetSaveCheck(tpl);
        // Q1 alone gives 10 against 20, so the check offers to set the score to 10.
        assertMsg(msg, false, 2, "当前总分10, 不满足总分20，是否修改总分为10？");
        assertEquals(Map.of("score", 10), msg.getCallBackFunParam());
        // The callback returns the same object and sets both the score and the total row's
        // maximum, after which the check passes.
        assertEquals(tpl, msg.getCallBackFun().apply(tpl, msg.getCallBackFunParam()));
        assertEquals(10, tpl.getInt("score"));
        // compareTo is used because BigDecimal equals also compares scale.
        assertEquals(0, new BigDecimal(10).compareTo(tpl.getDynamicObjectCollection("indicatorentryentity").get(0).getBigDecimal("maximum")));
        assertMsg(IndicatorCheckHelper.scoreIndicatorSetSaveCheck(tpl), true, 0);
        // without an overall total-score row only the total changes
        DynamicObject bare = obj("bes_evaltemp", "calcmethod", "1", "score", 20, "carrytype", "10", "scoreaccuracy", 2);
        num(bare, "Q1", 100, 10);
        CheckValidateMsg bareMsg = IndicatorCheckHelper.scoreIndicatorSetSaveCheck(bare);
        assertEquals(bare, bareMsg.getCallBackFun().apply(bare, bareMsg.getCallBackFunParam()));
        assertEquals(10, bare.getInt("score"));
    }

    @Test
    void templateChecksOfWeightsAndTotals() {
        // Ten weights of 10 with maximum 7 total 7, the template score.
        DynamicObject tpl = template(7, "carrytype", "20");
        for (int i = 0; i < 10; i++) {
            num(tpl, "I" + i, 10, 7);
        }
        assertMsg(IndicatorCheckHelper.scoreIndicatorSetSaveCheck(tpl), true, 0);

        tpl = template(5);
        num(tpl, "Q1", 100, 10);
        CheckValidateMsg msg = IndicatorCheckHelper.scoreIndicatorSetSaveCheck(tpl);
        // A total over the score only asks for confirmation; no callback is offered.
        assertMsg(msg, false, 2, "当前总分10, 超过了总分5，是否确定？");
        assertEquals(null, msg.getCallBackFun());

        tpl = template(10);
        num(tpl, "Q1", 60, 10);
        assertMsg(IndicatorCheckHelper.scoreIndicatorSetSaveCheck(tpl), false, 0, "指标权重之和需要为100%。");
        // Adding Q2 brings the weights to 100, so only its missing maximum is reported.
        num(tpl, "Q2", 40, null);
        assertMsg(IndicatorCheckHelper.scoreIndicatorSetSaveCheck(tpl), false, 1,
                "请按要求填写测评指标“Q2”的“最大值”。", "当前有1个测评指标的信息不完整，请先按要求填写相关信息。");
    }

    static void overall(DynamicObject tpl, Object... nameValues) {
        // Overall indicator in area 2, classify 1, with no range unless the pairs add one.
        put(row(tpl, "indicatorentryentity", "indicatorname", "O1", "areacode", "2", "indicatortype", "C", "indicatorclassify", "1"), nameValues);
    }

    @Test
    void templateChoiceAndOverallIndicators() {
        DynamicObject tpl = template(10);
        // S1's weight 0 and its null option score are both reported, next to O1's missing range.
        choice(tpl, "S1", 0, 1, null);
        overall(tpl);
        assertMsg(IndicatorCheckHelper.scoreIndicatorSetSaveCheck(tpl), false, 1, "请按要求填写测评指标“S1”的“指标权重”、“选项分值”。",
                "请按要求填写测评指标“O1”的“最大值”、“最小值”。", "当前有2个测评指标的信息不完整，请先按要求填写相关信息。");

        tpl = template(10);
        choice(tpl, "S1", 100, 2, 2);
        // Equal option scores, and an overall maximum equal to its minimum, are the two illegal
        // entries.
        overall(tpl, "maximum", 5, "minimum", 5);
        assertMsg(IndicatorCheckHelper.scoreIndicatorSetSaveCheck(tpl), false, 1, "测评指标“S1”的所有选项分值不能相同。",
                "测评指标“O1”的“最大值”必须大于“最小值”。", "当前有2个测评指标的信息填写不合规，请重新填写。");

        // maximum 10 and best option 10: weighted 50% each make 10, the plain sum 20
        for (int[] c : new int[][]{{10, 1, 50}, {20, 2, 0}}) {
            // Case {10, 1, 50}: 50% of 10 plus 50% of 10 make 10. Case {20, 2, 0}: 10 plus 10 make
            // 20, with weights 0.
            tpl = template(c[0], "calcmethod", String.valueOf(c[1]));
            num(tpl, "Q", c[2], 10);
            choice(tpl, "S", c[2], 1, 10);
            assertMsg(IndicatorCheckHelper.scoreIndicatorSetSaveCheck(tpl), true, 0);
        }
    }

    @Test
    void contentPageTipsEachEmptyRequiredField() {
        FormView parent = view("bes_evaltask", obj("bes_evaltask"), null);
        // The page's data is a new content row, not a row of the parent's task.
        DynamicObject content = obj("bes_evaltask").getDynamicObjectCollection("contententryentity").addNew();
        FormView page = view("bes_evaltaskcontent", content, parent);
        // A form id other than bes_evaltaskcontent produces no tips.
        EvalTaskContCheckHelper.showContPageFieldTip(parent, page, "bes_other");
        assertTrue(page.getFieldTips().isEmpty());

        EvalTaskContCheckHelper.showContPageFieldTip(parent, page, "bes_evaltaskcontent");
        // Tips come in the order name, object type, template.
        assertEquals(List.of("contentname", "evaledobjtype", "evaltemp"), page.getFieldTips().stream().map(FieldTip::getFieldKey).toList());
        for (FieldTip tip : page.getFieldTips()) {
            assertEquals("值不能为空", tip.getTip());
            assertEquals("isChange", tip.getDeleteRule().getAction());
            assertEquals(List.of(tip.getFieldKey()), tip.getDeleteRule().getFields());
        }
        // The parent records one form action per tip, each naming the content page.
        assertEquals(List.of(page, page, page), parent.getFormActions());

        put(content, "contentname", "C1", "evaledobjtype", "10", "evaltemp", TPL);
        EvalTaskContCheckHelper.showContPageFieldTip(parent, page, "bes_evaltaskcontent");
        // After the fields are filled, no further tips are added and the three earlier ones remain
        // on the page.
        assertEquals(3, page.getFieldTips().size());
    }
}
