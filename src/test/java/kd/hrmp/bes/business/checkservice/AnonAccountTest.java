/*
 * Tests the anonymous account generator in EvalParamConfigService with a base input map, checking
 * how many accounts and passwords it returns, that they are distinct, that they match the
 * configured pattern and how they are assigned per body. It also checks the failure messages for
 * bad inputs. In one test the generated accounts are copied into an anonymous task whose content
 * has the same settings, and the anonymous reviewer save check must then pass. input supplies
 * defaults that pairs can override, and accounts asserts success and extracts the list. The last
 * test checks that getConfigDyn returns the stored parameter row.
 */
package kd.hrmp.bes.business.checkservice;

import static kd.hrmp.bes.business.checkservice.CheckData.assertMsg;
import static kd.hrmp.bes.business.checkservice.CheckData.obj;
import static kd.hrmp.bes.business.checkservice.CheckData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.business.domain.checkservice.EvalTaskAnonymousReviewerCheckHelper;
import kd.hrmp.bes.business.domain.config.EvalParamConfigService;

/** Anonymous accounts and passwords as the task form generates them, and the parameter configuration. */
@SuppressWarnings("unchecked")
class AnonAccountTest {

    /**
     * The defaults ask for main body "20", three accounts made of "ab" plus 4 digits, and
     * passwords made of "P", "@" and 4 digits. The pairs are applied afterwards, so each one
     * replaces the default of the same name.
     */
    static Map<String, Object> input(Object... nameValues) {
        Map<String, Object> in = new HashMap<>(Map.of("evalmainbody", "20", "accountsize", 3, "accountletter", "ab",
                "accountnumdigit", 4, "pwdletter", "P", "pwdspecialsymbol", "@", "pwdnumdigit", 4));
        for (int i = 0; i < nameValues.length; i += 2) {
            in.put((String) nameValues[i], nameValues[i + 1]);
        }
        return in;
    }

    /**
     * A successful result must have a null message; the account list is then returned through an
     * unchecked cast.
     */
    static List<Map<String, Object>> accounts(Map<String, Object> out) {
        assertEquals(true, out.get("success"), String.valueOf(out));
        assertNull(out.get("message"));
        return (List<Map<String, Object>>) out.get("accountInfo");
    }

    @Test
    void generatedAccountsPassTheAnonymousTaskCheck() {
        List<Map<String, Object>> infos = accounts(EvalParamConfigService.generateAnonAccount(input()));
        assertEquals(3, infos.size());
        // Three distinct values among three entries means no account repeats, and the next line
        // checks the same for passwords.
        assertEquals(3, infos.stream().map(i -> i.get("account")).distinct().count());
        assertEquals(3, infos.stream().map(i -> i.get("accountPwd")).distinct().count());
        DynamicObject task = obj("bes_evaltask", "realorcryptonym", "2");
        DynamicObject content = row(task, "contententryentity", "contentname", "C1", "specificevaluator", "10", "evalmainbody", "20",
                "anonmode", "10", "evaluatornummax", 3, "accountletter", "ab", "accountnumdigit", 4, "pwdletter", "P",
                "pwdspecialsymbol", "@", "pwdnumdigit", 4);
        for (Map<String, Object> info : infos) {
            // For example, "ab0123" with "P@0123" matches both patterns.
            assertTrue(((String) info.get("account")).matches("ab\\d{4}") && ((String) info.get("accountPwd")).matches("P@\\d{4}"), info.toString());
            row(content, "evaluatoranonsubentry", "accountanon", info.get("account"), "passwordanon", info.get("accountPwd"));
        }
        // Passing means pass is true, the note type is 0 and the message list is empty.
        assertMsg(EvalTaskAnonymousReviewerCheckHelper.setAnonymousReviewerSaveCheck(task), true, 0);
    }

    @Test
    void accountsPerEvaluationBodyCarryTheBodysNameAndWeight() {
        List<Map<String, Object>> bodies = List.of(Map.of("evalbodyname", "A", "evalbodyweight", 60, "participantnumber", 2),
                Map.of("evalbodyname", "B", "evalbodyweight", 40, "participantnumber", 1));
        List<Map<String, Object>> infos = accounts(EvalParamConfigService.generateAnonAccount(
                input("evalmainbody", "10", "evalbodyinfo", bodies, "accountletter", "", "pwdspecialsymbol", "")));
        // Body A with 2 participants and body B with 1 give three accounts in body order, A, A, B,
        // with weights 60, 60, 40. The blank letter and symbol leave bare digits for accounts and
        // "P" plus digits for passwords.
        assertEquals(List.of("A", "A", "B"), infos.stream().map(i -> i.get("evalSubName")).toList());
        assertEquals(List.of(60, 60, 40), infos.stream().map(i -> i.get("evalSubWeight")).toList());
        assertTrue(infos.stream().allMatch(i -> ((String) i.get("account")).matches("\\d{4}") && ((String) i.get("accountPwd")).matches("P\\d{4}")));
    }

    @Test
    void wrongInputsFailWithAMessageAndNoAccounts() {
        List<Map<String, Object>> badBody = List.of(Map.of("evalbodyname", "A", "evalbodyweight", 0, "participantnumber", 1));
        List<Map<String, Object>> bigBody = List.of(Map.of("evalbodyname", "A", "evalbodyweight", 100, "participantnumber", 501));
        // Each case holds the expected message first and then override pairs; a case with one
        // element sends a null map. Among them, a body weight of 0, 501 participants and an
        // account count of 501 are all rejected.
        Object[][] cases = {{"anonInfoMap is null"}, {"mainBody is wrong", "evalmainbody", "30"},
                {"accountsize is wrong", "accountsize", 501},
                {"evalbodyinfo is wrong", "evalmainbody", "10"}, {"evalbodyinfo is wrong", "evalmainbody", "10", "evalbodyinfo", badBody},
                {"evalbodyinfo is wrong", "evalmainbody", "10", "evalbodyinfo", bigBody},
                {"accountLetter is wrong", "accountletter", "abcde"}, {"accountLetter is wrong", "accountletter", "a1"},
                {"accountNumDigit must in [3,8]", "accountnumdigit", 2},
                {"pwdLetter is wrong", "pwdletter", "P1"}, {"pwdSpecialSymbol is wrong", "pwdspecialsymbol", "@@"},
                {"pwdSpecialSymbol is wrong", "pwdspecialsymbol", "("}, {"pwdNumDigit must in [3,8]", "pwdnumdigit", 9}};
        for (Object[] c : cases) {
            // The override pairs are everything after the message, turned into an Object array for
            // input.
            Map<String, Object> in = c.length == 1 ? null : input(List.of(c).subList(1, c.length).toArray());
            Map<String, Object> out = EvalParamConfigService.generateAnonAccount(in);
            assertEquals(c[0], out.get("message"));
            assertEquals(false, out.get("success"));
            assertNull(out.get("accountInfo"));
        }
    }

    @Test
    void configurationIsTheParameterRow1010() {
        // Stores a parameter row with its id set explicitly, which getConfigDyn is then expected
        // to return.
        CheckData.save("bes_parameterconfig", "id", 1010L);
        assertEquals(1010L, EvalParamConfigService.getConfigDyn().getLong("id"));
    }
}
