/*
 * Replays what the evaluation form's plug-in does when a link is opened. open turns a generated
 * link into a FormShowParameter by splitting its query string. enter runs handleCustomParam, then
 * the task-status and evaluator checks, and records every message shown in the shown list. Two
 * employees and one started OnlineFixture are created once and shared by every test, with the
 * first employee as the context user. Because the task and the HR user context are shared,
 * taskStatusDecidesWhetherThePageOpens puts the task back to real-name status C, and
 * evaluatorMustBeTheOneOfTheLink clears HrUserContext at its end.
 */
package kd.hrmp.bes.business.login;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.ext.hr.web.vo.HrUserContext;
import kd.bos.ext.hr.web.vo.HrUserVO;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.context.RequestContext;
import kd.hrmp.bes.business.OnlineFixture;
import kd.hrmp.bes.example.Example;
import kd.hrmp.bes.business.domain.login.LoginBizParamDomainService;
import kd.hrmp.bes.business.domain.login.LoginEvalInfoServiceHelper;
import kd.hrmp.bes.business.domain.login.LoginServiceHelper;
import kd.hrmp.bes.business.domain.login.link.EvalLinkService;
import kd.hrmp.bes.business.domain.login.link.bo.AnonyEvalLinkParam;
import kd.hrmp.bes.business.domain.login.link.bo.GenEvalLinkParam;
import kd.hrmp.bes.business.domain.login.link.bo.RealEvalLinkParam;
import kd.hrmp.bes.common.enums.EvaluatorType;

/** The evaluation form opened from a link, as its plug-in's preOpenForm and afterBindData call the helpers. */
class EvalLoginTest {

    /**
     * evaluator is the employee named in the real fixture; other is a second employee who has no
     * part in it.
     */
    static Example.Staff evaluator, other;
    static OnlineFixture real;
    /**
     * JUnit 5 creates a new instance for each test method by default, so each test starts with an
     * empty list.
     */
    final List<String> shown = new ArrayList<>();

    @BeforeAll
    static void data() {
        List<Example.Staff> staff = Example.storeEmployees("LG", "登录甲", "登录乙");
        evaluator = staff.get(0);
        other = staff.get(1);
        Example.setContext(evaluator.user);
        // Started once; its task and content ids feed both open and stored.
        real = new OnlineFixture("1", "10", null, "20", "1", evaluator.employee).start();
    }

    static FormShowParameter open(GenEvalLinkParam param) {
        param.setPcPage("soeem_evalonlinepc");
        param.setEvalTaskId(String.valueOf(real.taskId())).setEvalContentId(String.valueOf(real.contentId()));
        String url = EvalLinkService.getInstance().genEvalLink(param);
        FormShowParameter show = new FormShowParameter();
        // Splits everything after the first '?' on '&', and each pair on its first '='. Values are
        // kept exactly as they appear in the URL, without decoding.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            show.setCustomParam(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return show;
    }

    /** preOpenForm then the load-stage checks; true when the page may show. */
    boolean enter(FormShowParameter show) {
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(show);
        // When this cancels the opening, the cancel message is recorded and the load-stage checks
        // are skipped.
        LoginEvalInfoServiceHelper.handleCustomParam(args);
        if (args.isCancel()) {
            shown.add(args.getCancelMessage());
            return false;
        }
        FormView view = new FormView(show, null);
        // Because && short-circuits, the evaluator check runs only after the status check passes,
        // so at most one load-stage message is added per call.
        return LoginEvalInfoServiceHelper.handleTaskStatusValidate(view, (v, msg) -> shown.add(msg))
                && LoginEvalInfoServiceHelper.handleEvaluatorValidate(view, (v, msg) -> shown.add(msg));
    }

    static RealEvalLinkParam inner() {
        // A real-name internal link for the evaluator employee; open adds the page, the task and
        // the content.
        RealEvalLinkParam param = new RealEvalLinkParam().setEvaluatorType(EvaluatorType.SYSTEM_IN);
        param.setHasEvaluator(true).setEvaluatorId(String.valueOf(evaluator.employee));
        return param;
    }

    @Test
    void evaluatorOpensHisMessageLink() {
        Example.setContext(evaluator.user);
        FormShowParameter show = open(inner());
        assertTrue(enter(show), String.valueOf(shown));
        // Opening the link copies the stored row's evaluator onto the show parameter as
        // evaluatorid.
        assertEquals(evaluator.employee, show.getCustomParam("evaluatorid"));
        assertFalse(LoginEvalInfoServiceHelper.isOneUrlManyPersonMode(show));
    }

    @Test
    void oneLinkForManyFindsTheUserAsEvaluator() {
        Example.setContext(evaluator.user);
        RealEvalLinkParam param = inner();
        // urlSource "1" produces the task-mode link carrying taskId, contentId and urlType=1.
        param.setUrlSource("1");
        FormShowParameter show = open(param);
        assertTrue(LoginEvalInfoServiceHelper.isOneUrlManyPersonMode(show));
        assertTrue(enter(show), String.valueOf(shown));
        // The current user's employee is found among the content's evaluators and set as
        // employeeId.
        assertEquals(evaluator.employee, show.getCustomParam("employeeId"));
        // a user who is no evaluator of the content gets no employee and is turned away
        Example.setContext(other.user);
        assertFalse(enter(open(param)));
        // The list was still empty after the successful first entry, so index 0 holds the refusal
        // given to other.
        assertEquals("抱歉，没有找到您的评价任务。", shown.get(0));
    }

    @Test
    void badLinksAreCancelled() {
        String task = String.valueOf(real.taskId());
        // Each row lists key/value pairs in turn: no parameters, a non-numeric bizCustomParam, an
        // unknown one, urlType 2, and two task-mode links whose content or task id does not exist.
        String[][] links = {{}, {"bizCustomParam", "x1"}, {"bizCustomParam", "12345"}, {"urlType", "2"},
                {"urlType", "1", "taskId", task, "contentId", "12345"}, {"urlType", "1", "taskId", "12345", "contentId", "1"}};
        for (String[] params : links) {
            FormShowParameter show = new FormShowParameter();
            for (int i = 0; i < params.length; i += 2) {
                show.setCustomParam(params[i], params[i + 1]);
            }
            assertFalse(enter(show));
        }
        // Every row is refused by handleCustomParam with the same message, one entry per row.
        assertEquals(Collections.nCopies(links.length, "Illegal link parameter"), shown);
    }

    @Test
    void taskStatusDecidesWhetherThePageOpens() {
        Example.setContext(evaluator.user);
        FormShowParameter show = open(inner());
        String[][] cases = {{"D", "抱歉，当前测评任务已暂停，请留意消息通知，重新启动后再进行评价。"},
                {"F", "抱歉，当前测评任务已终止，您不能再进行评价。"}, {"E", ""}};
        for (String[] c : cases) {
            // The status is saved and the same show parameter is entered again. E opens with no
            // message, while D and F are refused with their own text.
            real.task.set("evaltaskstatus", c[0]);
            OnlineFixture.TASK.saveOne(real.task);
            shown.clear();
            // An empty expected message means the page must open.
            assertEquals(c[1].isEmpty(), enter(show), c[0]);
            assertEquals(c[1].isEmpty() ? List.of() : List.of(c[1]), shown);
        }
        // a completed task stays open only for real-name tasks
        real.task.set("realorcryptonym", "2");
        OnlineFixture.TASK.saveOne(real.task);
        assertFalse(enter(show));
        assertEquals("抱歉，当前测评任务已完成，您不能再进行评价。", shown.get(0));
        // Restores real-name status C so the other tests sharing this task find it open.
        real.task.set("realorcryptonym", "1");
        real.task.set("evaltaskstatus", "C");
        OnlineFixture.TASK.saveOne(real.task);
    }

    /**
     * Saves the parameter directly through saveBizParam, without building a link, and passes the
     * returned id as bizCustomParam, the way the external login hands it on.
     */
    static FormShowParameter stored(GenEvalLinkParam param, OnlineFixture f) {
        param.setEvalTaskId(String.valueOf(f.taskId())).setEvalContentId(String.valueOf(f.contentId()));
        FormShowParameter show = new FormShowParameter();
        show.setCustomParam("bizCustomParam", LoginBizParamDomainService.getInstance().saveBizParam(param));
        return show;
    }

    /** Outsiders and anonymous account holders are the bizUserId that the external login took from the link. */
    @Test
    void evaluatorMustBeTheOneOfTheLink() {
        Example.setContext(other.user);
        // The current user is other, while the link names evaluator's employee, so the evaluator
        // check refuses.
        assertFalse(enter(open(inner())));
        // The two extra fixtures differ only in their third argument. The login anonymous link
        // uses anon, and the no-login link uses open.
        OnlineFixture anon = new OnlineFixture("2", "10", "10", "20", "1").start();
        OnlineFixture open = new OnlineFixture("2", "10", "20", "20", "1").start();
        RealEvalLinkParam out = new RealEvalLinkParam().setEvaluatorType(EvaluatorType.SYSTEM_OUT);
        out.setEvaluatorId("777");
        FormShowParameter[] needLogin = {stored(out, real), stored(new AnonyEvalLinkParam().setNeedLogin(true), anon)};
        HrUserVO user = new HrUserVO();
        // 777 matches the evaluator id stored in the outsider row, and the anonymous login link is
        // expected to accept the same business user.
        user.setRealBizUserId("777");
        for (FormShowParameter show : needLogin) {
            HrUserContext.set(user);
            assertTrue(enter(show), String.valueOf(shown));
            assertEquals("777", show.getCustomParam("evaluatorid"));
            HrUserContext.set(new HrUserVO());
            // An HR user without a business user id is refused, adding one message per link.
            assertFalse(enter(show));
        }
        // Three messages: one from the refusal at the start of the test and one from each link
        // entered with an empty HR user.
        assertEquals(Collections.nCopies(3, "抱歉，没有找到您的评价任务。"), shown);
        // anonymous without accounts needs no login
        assertTrue(enter(stored(new AnonyEvalLinkParam().setNeedLogin(false), open)));
        // Clears the HR user so that later tests run without one.
        HrUserContext.set(null);
    }

    @Test
    void formFollowsTheDevice() {
        // Each case gives the user agent, the target form id and the expected form id; the opened
        // form starts as "pc". The target is taken only when its kind matches the device: a mobile
        // target on a mobile agent, or a plain target on a desktop agent. Otherwise the form stays
        // "pc".
        String[][] cases = {{"Mozilla/5.0 (iPhone; CPU iPhone OS 17_0)", "m", "m"}, {"Mozilla/5.0 (Windows NT 10.0)", "m", "pc"},
                {"Mozilla/5.0 (Windows NT 10.0)", "pc2", "pc2"}, {"Mozilla/5.0 (Linux; Android 14)", "pc2", "pc"},
                {"Mozilla/5.0 (X11; ucbrowser)", "m", "m"}, {"Mozilla/5.0 MyKiosk/1", "m", "m"},
                {"Nokia6300/2.0 Profile/MIDP-2.0", "m", "m"}, {"Mozilla/5.0 (Windows NT 10.0); deviceName: lenovo-desk", "m", "pc"}};
        // Registers mykiosk as a mobile agent for tenant t1; the MyKiosk/1 case shows that the
        // match ignores case. The property is cleared after the loop.
        System.setProperty("custom_mobile_browser_agent.t1", "mykiosk");
        for (String[] c : cases) {
            // A fresh request context per case, under tenant t1, so that the tenant-keyed property
            // applies.
            RequestContext context = new RequestContext();
            context.setTenantId("t1");
            context.setUserAgent(c[0]);
            RequestContext.set(context);
            FormShowParameter opened = new FormShowParameter();
            opened.setFormId("pc");
            FormShowParameter target = c[1].equals("m") ? new MobileFormShowParameter() : new FormShowParameter();
            target.setFormId(c[1]);
            LoginServiceHelper.resetOpenForm(new PreOpenFormEventArgs(opened), target);
            assertEquals(c[2], opened.getFormId(), c[0]);
        }
        System.clearProperty("custom_mobile_browser_agent.t1");
    }
}
