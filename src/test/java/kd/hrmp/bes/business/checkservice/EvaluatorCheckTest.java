/*
 * Tests the anonymous reviewer save check, the preset real-name evaluator checks and the adjusted
 * relation check against tasks built in memory with CheckData. The static initializer stores one
 * employed person and one who has left each time the class is loaded, and the outsider and
 * inner-person lookups then find them by phone. anonContent supplies a default anonymous content
 * that pairs can override; accounts and outsider add entry rows; check runs the anonymous check.
 * Each test asserts the exact message list, the pass flag and the note type; in these tests the
 * note type is 1 only where more than one message is expected.
 */
package kd.hrmp.bes.business.checkservice;

import static kd.hrmp.bes.business.checkservice.CheckData.assertMsg;
import static kd.hrmp.bes.business.checkservice.CheckData.obj;
import static kd.hrmp.bes.business.checkservice.CheckData.put;
import static kd.hrmp.bes.business.checkservice.CheckData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.business.domain.checkservice.AdjustEvalRelationCheckHelper;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskAnonymousReviewerCheckHelper;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskEvaluatorRealCheckHelper;
import kd.hrmp.bes.business.domain.checkservice.EvaluatorValHelper;
import kd.hrmp.bes.common.dto.CheckValidateMsg;
import kd.hrmp.bes.example.Example;

/** An anonymous task's evaluators and accounts, preset real-name evaluators, adjusted relations. */
class EvaluatorCheckTest {

    /** Phones of a person employed (status period 1010) and of one who has left. */
    static final String PHONE_IN = "13900081001", PHONE_LEFT = "13900081002";
    /**
     * This text is expected when a stored account or password does not fit the configured letters,
     * symbol and digit counts.
     */
    static final String MISMATCH = "已生成的账号(密码)与账号(密码)生成方式不一致，请重新生成账号或调整账号(密码)生成方式。";

    static {
        // Runs once when the class is loaded, before any test, so every test sees the same two
        // stored persons.
        CheckData.employed(PHONE_IN, PHONE_LEFT);
    }

    /** An anonymous task whose content C1 wants 2 evaluators with accounts ab+3 digits, passwords P@+4 digits. */
    static DynamicObject anonContent(DynamicObject task, Object... nameValues) {
        // put runs after row, so the pairs replace the defaults: a limit of 2 evaluators, no
        // outside evaluators ("20"), accounts of "ab" plus 3 digits and passwords of "P@" plus 4
        // digits.
        return put(row(task, "contententryentity", "contentname", "C1", "specificevaluator", "10", "evalmainbody", "20",
                "anonmode", "10", "setouterevaluator", "20", "evaluatornummax", 2, "accountletter", "ab", "accountnumdigit", 3,
                "pwdletter", "P", "pwdspecialsymbol", "@", "pwdnumdigit", 4), nameValues);
    }

    /**
     * Arguments come in pairs of body name and participant number. Because i steps by 2, the first
     * row gets ab120/P@1230 and the second ab122/P@1232, and both fit the default patterns.
     */
    static void accounts(DynamicObject content, Object... bodyAndNumber) {
        for (int i = 0; i < bodyAndNumber.length; i += 2) {
            row(content, "evaluatoranonsubentry", "evalbodynameanon", bodyAndNumber[i], "participantnumber", bodyAndNumber[i + 1],
                    "accountanon", "ab12" + i, "passwordanon", "P@123" + i);
        }
    }

    static void outsider(DynamicObject content, String phone, String email, String company) {
        // The outsider's name is "O" followed by the phone.
        row(content, "anonoutsidersubentry", "evaloroutnameanon", "O" + phone, "evalorouttelanon", phone,
                "evaloroutemailanon", email, "evaloroutcompanyanon", company);
    }

    static CheckValidateMsg check(DynamicObject task) {
        return EvalTaskAnonymousReviewerCheckHelper.setAnonymousReviewerSaveCheck(task);
    }

    @Test
    void anonymousTaskWithScopeOutsiderAndAccountsPasses() {
        DynamicObject task = obj("bes_evaltask", "realorcryptonym", "2");
        // The scope holds one freshly stored employee; together with one outsider and two account
        // rows this content passes.
        DynamicObject content = anonContent(task, "setouterevaluator", "10", "evaluatorscope", List.of(Example.storeEmployees("EC", "Ann").get(0).employee));
        // The phone of the person who has left is accepted here, while the employed person's phone
        // is rejected in the next test.
        outsider(content, PHONE_LEFT, "", "Acme");
        accounts(content, "", 0, "", 0);
        assertMsg(check(task), true, 0);
        // A real-name task ("1") with no contents also passes.
        assertMsg(check(obj("bes_evaltask", "realorcryptonym", "1")), true, 0);
    }

    @Test
    void outsidersAreCheckedAgainstHrAndEachOther() {
        DynamicObject task = obj("bes_evaltask", "realorcryptonym", "2");
        DynamicObject content = anonContent(task, "setouterevaluator", "10");
        // Asking for outside evaluators without adding any outsider rows fails first.
        assertMsg(check(task), false, 0, "请设置外部评价者范围。");
        outsider(content, PHONE_LEFT, "", "");
        // An outsider with a blank company is rejected.
        assertMsg(check(task), false, 0, "请按要求填写“公司”。");
        // Clearing the rows first means only the three rows added next are checked.
        content.getDynamicObjectCollection("anonoutsidersubentry").clear();
        outsider(content, PHONE_IN, "a@x.com", "Acme");
        outsider(content, PHONE_IN, "a@x.com", "Acme");
        outsider(content, PHONE_LEFT, "", "Acme");
        // The two identical rows produce one message for the phone already known in HR, then one
        // for the duplicate phone and one for the duplicate email; the row with the left person's
        // phone adds nothing.
        assertMsg(check(task), false, 1, "手机号" + PHONE_IN + "在内部人员系统中已存在。", "手机号" + PHONE_IN + "在外部评价者中已存在。",
                "邮箱a@x.com在外部评价者中已存在。");
    }

    @Test
    void businessEmailOfTheInnerPersonFoundByPhone() {
        // The employed phone gives a nonzero value, and the phone of the person who has left gives
        // 0, as the last assertion shows.
        long rel = EvaluatorValHelper.existInnerPerson(PHONE_IN, 0L);
        // An email only matches together with the value found for its own person: another person's
        // email, or a value of 0, gives false.
        assertTrue(EvaluatorValHelper.existEmailPerson(PHONE_IN + "@mail.example", rel));
        assertFalse(EvaluatorValHelper.existEmailPerson(PHONE_LEFT + "@mail.example", rel));
        assertFalse(EvaluatorValHelper.existEmailPerson(PHONE_IN + "@mail.example", 0L));
        assertEquals(0L, EvaluatorValHelper.existInnerPerson(PHONE_LEFT, 0L));
    }

    @Test
    void evaluatorCountsMustMatchTheLimitOrTheBodies() {
        DynamicObject task = obj("bes_evaltask", "realorcryptonym", "2");
        DynamicObject content = anonContent(task, "evaluatornummax", 0);
        // A limit of 0 is rejected.
        assertMsg(check(task), false, 0, "请按要求填写“评价者人数上限”。");
        content.set("evaluatornummax", 3);
        content.set("evaluatorscope", List.of(1L, 2L));
        // A scope of 2 against a limit of 3 is a mismatch.
        assertMsg(check(task), false, 0, "评价者范围总数与人数上限不一致，请调整评价者范围或人数上限。");

        // one account row per participant: each row repeats its body's participant number
        content.set("evalmainbody", "10");
        accounts(content, "A", 2, "A", 2, "B", 1);
        // The rows add up to 3 participants (A 2, B 1) while the scope still holds 2, so the check
        // fails until the scope grows to 3.
        assertMsg(check(task), false, 0, "评价者范围总数与各评价主体参与人数不一致，请调整评价者范围或各评价主体参与人数。");
        content.set("evaluatorscope", List.of(1L, 2L, 3L));
        assertMsg(check(task), true, 0);
    }

    @Test
    void accountsMustBeGeneratedAsConfigured() {
        // Each case gives the anonymous mode, the main body and the expected message.
        Object[][] cases = {{"20", "10", "请设置评价主体。"}, {"10", "20", "请生成账号信息。"}, {"10", "10", "请设置评价主体。"}};
        for (Object[] c : cases) {
            DynamicObject task = obj("bes_evaltask", "realorcryptonym", "2");
            anonContent(task, "anonmode", c[0], "evalmainbody", c[1]);
            assertMsg(check(task), false, 0, (String) c[2]);
        }
        DynamicObject task = obj("bes_evaltask", "realorcryptonym", "2");
        DynamicObject content = anonContent(task);
        accounts(content, "", 0);
        // One account row against the default limit of 2.
        assertMsg(check(task), false, 0, "已生成的账号总数与评价者人数上限不一致，请重新生成账号或调整评价者人数上限。");

        // account, password; account letter and digits, password letter, symbol and digits; matching or not
        Object[][] patterns = {{"ab123", "P+1234", "ab", 3, "P", "+", 4, true}, {"123", "1234", "", 3, "", "", 4, true},
                {"xab123", "P@1234", "ab", 3, "P", "@", 4, false},
                {"ab123", "P#1234", "ab", 3, "P", "@", 4, false}};
        // With a limit of 1, a single row satisfies the count, so only the patterns decide.
        // "ab123" with "P+1234" passes because the symbol "+" is configured; "xab123" fails on its
        // extra leading letter, and "P#1234" fails because "@" is configured.
        for (Object[] p : patterns) {
            task = obj("bes_evaltask", "realorcryptonym", "2");
            content = anonContent(task, "evaluatornummax", 1, "accountletter", p[2], "accountnumdigit", p[3], "pwdletter", p[4],
                    "pwdspecialsymbol", p[5], "pwdnumdigit", p[6]);
            row(content, "evaluatoranonsubentry", "accountanon", p[0], "passwordanon", p[1]);
            if ((Boolean) p[7]) {
                assertMsg(check(task), true, 0);
            } else {
                assertMsg(check(task), false, 0, MISMATCH);
            }
        }
    }

    @Test
    void presetEvaluatorsNeedEvaluatorDataPerObjectAndBody() {
        DynamicObject task = obj("bes_evaltask");
        DynamicObject c1 = row(task, "contententryentity", "contentname", "C1", "specificevaluator", "10", "evaledobjtype", "10",
                "setouterevaluator", "10");
        // Generated row ids serve as the evaledobj references of the evaluator rows.
        long zhang = row(c1, "objinfopersubentry", "pername", "张三").getLong("id");
        long li = row(c1, "objinfopersubentry", "pername", "李四").getLong("id");
        // Of the four rows, only 张三's plain row and 李四's row under the stored body lack
        // evaluators; the expected message names them, with the body name joined by an underscore.
        row(c1, "evaluatorrealsubentry", "evaledobj", zhang);
        row(c1, "evaluatorrealsubentry", "evaledobj", li, "evalbody", Example.storeEvalBody("上级"));
        row(c1, "evaluatorrealsubentry", "evaledobj", li, "inevaluator", List.of(1L));
        row(c1, "evaluatorrealsubentry", "evaledobj", zhang, "outevaluator_tag", "[{\"name\":\"O\"}]");
        assertMsg(EvalTaskEvaluatorRealCheckHelper.evaluatorSaveCheck(task), false, 0, "C1：请为“张三”、“李四_上级”设置评价者数据。");
        // C1 has no realoutsidersubentry rows even though it has an outevaluator_tag value, so it
        // is rejected.
        assertMsg(EvalTaskEvaluatorRealCheckHelper.outEvaluatorSaveValid(task), false, 0, "C1：请设置外部评价者，或切换外部评价者为不需要。");

        DynamicObject c2 = row(task, "contententryentity", "contentname", "C2", "specificevaluator", "10", "evaledobjtype", "20",
                "setouterevaluator", "10");
        // The org object's generated id links C2's evaluator row, which has no evaluators.
        row(c2, "evaluatorrealsubentry", "evaledobj", row(c2, "objinfoorgsubentry", "orgname", "财务部").get("id"));
        row(c2, "realoutsidersubentry", "evaloroutname", "O");
        // C3 uses specificevaluator "20" and is named by neither check.
        row(task, "contententryentity", "contentname", "C3", "specificevaluator", "20", "setouterevaluator", "10");
        // Each content gets its own message, prefixed with its content name; C2's outsider row
        // keeps it out of the outside evaluator message.
        assertMsg(EvalTaskEvaluatorRealCheckHelper.evaluatorSaveCheck(task), false, 1, "C1：请为“张三”、“李四_上级”设置评价者数据。",
                "C2：请为“财务部”设置评价者数据。");
        assertMsg(EvalTaskEvaluatorRealCheckHelper.outEvaluatorSaveValid(task), false, 0, "C1：请设置外部评价者，或切换外部评价者为不需要。");
    }

    @Test
    void adjustedRelationsNeedAnEvaluatorRowPerObject() {
        DynamicObject task = obj("bes_evaltask");
        // 财务部 has no evaluator row, while 人事部 has one.
        DynamicObject c1 = row(task, "contententryentity", "specificevaluator", "10", "evaledobjtype", "20");
        row(c1, "objinfoorgsubentry", "orgname", "财务部");
        row(c1, "evaluatorrealsubentry", "evaledobj", row(c1, "objinfoorgsubentry", "orgname", "人事部").get("id"));
        DynamicObject c2 = row(task, "contententryentity", "specificevaluator", "10", "evaledobjtype", "10");
        row(c2, "objinfopersubentry", "pername", "张三");
        // A third content with specificevaluator "20" is not named in the message.
        row(row(task, "contententryentity", "specificevaluator", "20", "evaledobjtype", "10"), "objinfopersubentry", "pername", "李四");
        CheckValidateMsg msg = AdjustEvalRelationCheckHelper.evaluatorSaveCheck(CheckData.view("bes_adjustevalrel", task, null));
        // Unlike the preset check, this message has no content prefix and puts all names into one
        // message.
        assertMsg(msg, false, 0, "请为“财务部”、“张三”设置评价者数据。");
        // The check leaves the object rows in place.
        assertEquals(2, c1.getDynamicObjectCollection("objinfoorgsubentry").size());
    }
}
