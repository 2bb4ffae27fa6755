/*
 * Checks the URLs that EvalLinkService.genEvalLink builds for real-name and anonymous evaluation
 * links, and the parameter rows it stores through LoginBizParamDomainService. Each test builds a
 * parameter with a helper, generates the link, looks up the stored row by its evaluator id, and
 * rebuilds the expected URL from that row's id. Outsider and login links are compared with the
 * short link that the hbss safe-URL service returns for the expected long URL. The context user
 * 7101, set once before all tests, becomes the creator of every stored row.
 */
package kd.hrmp.bes.business.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.web.dto.SafeUrlDTO;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hrmp.bes.business.domain.login.LoginBizParamDomainService;
import kd.hrmp.bes.business.domain.login.link.EvalLinkService;
import kd.hrmp.bes.business.domain.login.link.bo.AnonyEvalLinkParam;
import kd.hrmp.bes.business.domain.login.link.bo.GenEvalLinkParam;
import kd.hrmp.bes.business.domain.login.link.bo.RealEvalLinkParam;
import kd.hrmp.bes.common.enums.EvaluatorType;
import kd.hrmp.bes.example.Example;

class EvalLinkTest {

    /**
     * Base address that every expected link starts with.
     */
    private static final String P = "http://127.0.0.1:8080/ierp";
    private final EvalLinkService service = EvalLinkService.getInstance();

    @BeforeAll
    static void context() {
        // Runs once before any test, so every row stored afterwards records 7101 as its creator,
        // which the creator_id assertion relies on.
        Example.setContext(7101L);
    }

    /**
     * Fixed task 7110, content 7111 and body 7113. With formType "1" the link opens the pc page
     * pc71, and with "2" it opens the mobile page mob71, as the links asserted below show.
     */
    private static RealEvalLinkParam real(EvaluatorType type, String formType, String evaluatorId) {
        RealEvalLinkParam param = new RealEvalLinkParam().setEvaluatorType(type);
        param.setLoginConfigNumber("soeem_eval");
        param.setHasEvaluator(true).setOpenFormType(formType).setPcPage("pc71").setMobilePage("mob71")
                .setEvalTaskId("7110").setEvalContentId("7111").setEvaluatorId(evaluatorId).setEvalBodyId("7113");
        return param;
    }

    private static DynamicObject stored(String evaluatorId) {
        // Rows are found by evaluatorid, so each call site uses its own evaluator id to keep rows
        // from other cases apart.
        DynamicObject[] rows = LoginBizParamDomainService.REPOSITORY.query("id,evaltaskid,evalcontentid,evalbody,"
                + "evaluatorid,realoranony,evaluatortype,creator", new QFilter[]{new QFilter("evaluatorid", "=", evaluatorId)});
        // Fails when a link kind stored no row, or stored more than one for the same evaluator.
        assertEquals(1, rows.length);
        return rows[0];
    }

    // The short link made for exactly this long URL.
    private static String shortOf(String longUrl) {
        // Looks up the short link the service already issued for this long URL, so the test need
        // not predict the short code.
        return ((SafeUrlDTO) DispatchServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSSafeUrlService",
                "getLongUrlDetail", longUrl)).getSafeUrl();
    }

    @Test
    void internalPcLinkStoresItsParameters() {
        String link = service.genEvalLink(real(EvaluatorType.SYSTEM_IN, "1", "7112"));
        DynamicObject row = stored("7112");
        // The link carries only the stored row id as bizCustomParam; the task, content and body
        // ids are read back from that row.
        assertEquals(P + "/index.html?formId=pc71&bizCustomParam=" + row.getLong("id"), link);
        // Reloads the row through queryOne using the id as a string, the same form in which the id
        // travels in a link.
        DynamicObject again = LoginBizParamDomainService.getInstance().queryOne(String.valueOf(row.getLong("id")));
        assertEquals(7110L, again.getLong("evaltaskid"));
        assertEquals(7111L, again.getLong("evalcontentid"));
        assertEquals(7113L, again.getLong("evalbody"));
        // A real-name internal link stores "1" in both fields; anonymous rows store "2" in both,
        // as anonymousLinks checks.
        assertEquals("1", again.getString("realoranony"));
        assertEquals("1", again.getString("evaluatortype"));
        assertEquals(7101L, again.getLong("creator_id"));
    }

    @Test
    void linkKinds() {
        String mobile = service.genEvalLink(real(EvaluatorType.SYSTEM_IN, "2", "7120"));
        assertEquals(P + "/mobile.html?form=mob71&bizCustomParam=" + stored("7120").getLong("id"), mobile);
        // Task mode: one link for everybody of the content, no stored parameters.
        RealEvalLinkParam taskMode = real(EvaluatorType.SYSTEM_IN, "1", "7121");
        taskMode.setUrlSource("1");
        // Task and content ids travel in the URL with urlType=1, and the query below finds no row
        // for evaluator 7121.
        assertEquals(P + "/index.html?formId=pc71&taskId=7110&contentId=7111&urlType=1", service.genEvalLink(taskMode));
        assertEquals(0, LoginBizParamDomainService.REPOSITORY.query("id",
                new QFilter[]{new QFilter("evaluatorid", "=", "7121")}).length);

        // Outsiders get a short link to the external login, carrying the evaluator as the business user.
        String outLink = service.genEvalLink(real(EvaluatorType.SYSTEM_OUT, "", "7122"));
        DynamicObject outRow = stored("7122");
        assertEquals("2", outRow.getString("evaluatortype"));
        // The outsider link goes to mobile.html with the account, the login config number and
        // bizUserId 7122, and is then shortened.
        assertEquals(shortOf(P + "/mobile.html?accountId=example&loginConfigNumber=soeem_eval&bizUserId=7122&bizCustomParam="
                + outRow.getLong("id")), outLink);
        assertTrue(outLink.startsWith(P + "/s/"));
        RealEvalLinkParam outTaskMode = real(EvaluatorType.SYSTEM_OUT, "", "7123");
        outTaskMode.setUrlSource("1");
        String outTaskLink = service.genEvalLink(outTaskMode);
        // In task mode, bizUserId for an outsider becomes the content id 7111 instead of the
        // evaluator, yet a row is still stored for 7123.
        assertEquals(shortOf(P + "/mobile.html?accountId=example&loginConfigNumber=soeem_eval&bizUserId=7111&bizCustomParam="
                + stored("7123").getLong("id")), outTaskLink);
        // With no evaluator the link stays in the system, whatever the type.
        RealEvalLinkParam noEvaluator = real(EvaluatorType.SYSTEM_OUT, "1", "7124");
        noEvaluator.setHasEvaluator(false);
        String inLink = service.genEvalLink(noEvaluator);
        // hasEvaluator false outweighs the outsider type, so this is the plain pc link.
        assertEquals(P + "/index.html?formId=pc71&bizCustomParam=" + stored("7124").getLong("id"), inLink);
    }

    /**
     * Nullable Boolean flags let a case pass null and reach the path that yields an empty link.
     */
    private static GenEvalLinkParam anony(Boolean hasEvaluator, Boolean needLogin, String evaluatorId) {
        AnonyEvalLinkParam param = new AnonyEvalLinkParam().setNeedLogin(needLogin);
        param.setLoginConfigNumber("cfg71");
        return param.setHasEvaluator(hasEvaluator).setMobilePage("mob71").setEvalTaskId("7130").setEvalContentId("7131")
                .setEvaluatorId(evaluatorId);
    }

    @Test
    void anonymousLinks() {
        String guest = service.genEvalLink(anony(false, null, "7132"));
        DynamicObject guestRow = stored("7132");
        // With no evaluator, the anonymous link logs in as Guest on the mobile page, and accountId
        // follows bizCustomParam.
        assertEquals(P + "/mobile.html?userId=Guest&form=mob71&bizCustomParam=" + guestRow.getLong("id") + "&accountId=example", guest);
        assertEquals("2", guestRow.getString("realoranony"));
        assertEquals("2", guestRow.getString("evaluatortype"));
        // An evaluator without needLogin still gets the Guest link.
        String guestToo = service.genEvalLink(anony(true, false, "7133"));
        assertTrue(guestToo.contains("userId=Guest&form=mob71&bizCustomParam=" + stored("7133").getLong("id")));

        String login = service.genEvalLink(anony(true, true, "7134"));
        long id = stored("7134").getLong("id");
        // For a login link, bizUserId is the stored row's own id, the same value that is passed as
        // bizCustomParam.
        assertEquals(shortOf(P + "/mobile.html?accountId=example&loginConfigNumber=cfg71&bizUserId=" + id + "&bizCustomParam=" + id), login);
        // A parameter the service cannot read gives the empty link.
        assertEquals("", service.genEvalLink(anony(null, true, "7135")));
    }
}
