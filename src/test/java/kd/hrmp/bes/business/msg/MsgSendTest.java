/*
 * Exercises BesEvalMsgSendDomainService, which builds email, SMS and message-centre notices for
 * evaluation tasks and places them in the MessageCenterServiceHelper outbox. The static setup
 * saves a sender, employee Zhang, an evaluation body, a scene and four tasks. Each test then sends
 * under its own source string and reads back only that source's messages. Links are checked by
 * decoding the QR images and by loading their stored parameters through
 * LoginBizParamDomainService. One test renders templates directly through EmailMessageImpl and
 * OtherMessageImpl.
 */
package kd.hrmp.bes.business.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.login.LoginBizParamDomainService;
import kd.hrmp.bes.business.domain.msg.BesEvalMsgSendDomainService;
import kd.hrmp.bes.business.domain.msg.EmailMessageImpl;
import kd.hrmp.bes.business.domain.msg.EvalMsgTempDO;
import kd.hrmp.bes.business.domain.msg.MsgHtmlConstants;
import kd.hrmp.bes.business.domain.msg.OtherMessageImpl;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.example.Example;
import kd.hrmp.bes.example.Example.Staff;

class MsgSendTest {

    private static final String P = "http://127.0.0.1:8080/ierp";
    private static final BesEvalMsgSendDomainService SERVICE = new BesEvalMsgSendDomainService();
    /**
     * Maps each field key to the placeholder name used in the templates; for example, evalname
     * fills the evaluator-name placeholder.
     */
    private static final Map<String, String> FIELDS = Map.of("evalname", "评价人", "cpurl", "链接", "cpercode", "二维码",
            "evaltaskname", "任务名称");
    /**
     * Filled once in data and shared by every test.
     */
    private static long sender, userId, employeeId, bodyId, outsiderId, taskId, c1, c2, sceneId, anonTaskId, offTaskId, otherTaskId;
    private static String phone;

    // A task whose contents each have outsider 外部 and employee Zhang as evaluators under one body.
    static long task(String real, String specific, String notice, String... channels) {
        DynamicObject task = new HRBaseServiceHelper("bes_evaltask").generateEmptyDynamicObject();
        task.set("name", "T72");
        task.set("realorcryptonym", real);
        task.set("startdate", new Date(0));
        for (String channel : channels) {
            DynamicObject content = task.getDynamicObjectCollection("contententryentity").addNew();
            content.set("id", ID.genLongId());
            content.set("contentname", "C" + channel.length());
            content.set("specificevaluator", specific);
            content.set("evalnoticemsg", notice);
            content.set("sendchannel", channel);
            content.set("emailtheme", "主题");
            content.set("emailrichtext_tag", "<p>您好{评价人}</p><p>{链接}{二维码}</p>");
            content.set("smstemplate", "{评价人}:{链接}");
            content.set("systemplate", "{任务名称}");
            DynamicObject outsider = content.getDynamicObjectCollection("realoutsidersubentry").addNew();
            outsider.set("id", outsiderId);
            outsider.set("evaloroutname", "外部");
            outsider.set("evaloroutemail", "o72@x.com");
            outsider.set("evalorouttel", "139");
            DynamicObject relation = content.getDynamicObjectCollection("evaluatorrealsubentry").addNew();
            relation.set("evalbody", bodyId);
            // The outsider is referenced by its id written as a string.
            relation.set("outevaluator_tag", String.valueOf(outsiderId));
            relation.getDynamicObjectCollection("inevaluator").addNew().set("fbasedataid_id", employeeId);
        }
        new HRBaseServiceHelper("bes_evaltask").saveOne(task);
        return task.getLong("id");
    }

    @BeforeAll
    static void data() {
        sender = Example.save("bos_user", Map.of());
        Example.setContext(sender);
        Staff zhang = Example.storeEmployees("M", "Zhang").get(0);
        userId = zhang.user;
        employeeId = zhang.employee;
        // The phone that the tests expect Zhang's SMS to go to, derived from the person id modulo
        // 10000.
        phone = "1380000" + zhang.person % 10000;
        bodyId = Example.storeEvalBody("上级");
        sceneId = Example.save("soebs_usescene", Map.of());
        outsiderId = ID.genLongId();
        // Real-name task with notices on and two contents. c1 is sent on channels "0,1,2" and c2
        // on "0,1".
        taskId = task("1", "10", "1", "0,1,2", "0,1");
        DynamicObject withTemplate = new HRBaseServiceHelper("bes_evaltask").loadSingle(taskId);
        List<DynamicObject> contents = withTemplate.getDynamicObjectCollection("contententryentity");
        c1 = contents.get(0).getLong("id");
        c2 = contents.get(1).getLong("id");
        // Only c1 gets a message template tied to sceneId; c2 has none, which is why its texts
        // keep their placeholders later.
        contents.get(0).set("msgtemplate", Example.save("soebs_msgtemplate", Map.of("usescene", sceneId)));
        new HRBaseServiceHelper("bes_evaltask").saveOne(withTemplate);
        // An anonymous task, a task with notices off, and a task with a different specific
        // evaluator, used to show when no notice is due.
        anonTaskId = task("2", "10", "1", "0,1,2");
        offTaskId = task("1", "10", "0", "2");
        otherTaskId = task("1", "20", "1", "2");
    }

    private static List<MessageInfo> outbox(String source) {
        // Filters the whole outbox by source, so each test sees only its own sends as long as its
        // source string is unique.
        return MessageCenterServiceHelper.getOutbox().stream().filter(m -> source.equals(m.getSource())).collect(Collectors.toList());
    }

    private static MessageInfo to(List<MessageInfo> messages, String key, Object receiver) {
        // Picks the first message whose parameter under key is a one-element list holding the
        // receiver; orElseThrow fails the test when none matches.
        return messages.stream().filter(m -> m.getParams() != null && List.of(receiver).equals(m.getParams().get(key)))
                .findFirst().orElseThrow();
    }

    private static String text(MessageInfo m) {
        return m.getMessageContent().getLocaleValue();
    }

    private static String decodeQr(String html) throws Exception {
        // Takes the base64 text between the first "base64," and the next quote, reads it as a PNG
        // and decodes it as a pure barcode. Only the first image in the HTML is read.
        String b64 = html.substring(html.indexOf("base64,") + 7, html.indexOf('"', html.indexOf("base64,")));
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
                ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(b64)))))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    private static DynamicObject bizParam(String link) {
        // 15 is the length of "bizCustomParam=", and everything after it is read as the row id, so
        // the parameter must come last in the link.
        return LoginBizParamDomainService.getInstance().queryOne(link.substring(link.indexOf("bizCustomParam=") + 15));
    }

    @Test
    void sendToChosenEvaluatorsOfAContent() throws Exception {
        assertTrue((Boolean) SERVICE.send(List.of(taskId), EvalMsgOpEnum.BEGIN, Set.of(outsiderId), Set.of(employeeId),
                Map.of("s", FIELDS), "src72a", Set.of(c1)).get("success"));
        List<MessageInfo> sent = outbox("src72a");
        // Five messages: an email and an SMS to each of the two evaluators, plus one
        // message-centre notice to Zhang, because c1 also has channel 2.
        assertEquals(5, sent.size());
        MessageInfo outMail = to(sent, "email", "o72@x.com");
        assertEquals("email", outMail.getNotifyType());
        assertEquals("主题", outMail.getMessageTitle().getLocaleValue());
        assertEquals("测评开始通知", outMail.getMessageTag().getLocaleValue());
        assertEquals(sender, outMail.getSenderId());
        // The outsider's shortened link appears in both the QR image and the anchor.
        String outLink = decodeQr(text(outMail));
        assertTrue(outLink.startsWith(P + "/s/"));
        assertTrue(text(outMail).startsWith("<!DOCTYPE html><html><head><title></title></head><body>"));
        assertTrue(text(outMail).contains(">您好外部</div>"));
        assertTrue(text(outMail).contains("<a href=\"" + outLink + "\">测评链接</a><br><img src=\"data:image/png;base64,"));

        MessageInfo inMail = to(sent, "email", "zhang@example.com");
        // Captures the href of the first anchor in the email.
        String pcLink = text(inMail).replaceAll("(?s).*<a href=\"([^\"]*)\".*", "$1");
        assertTrue(pcLink.startsWith(P + "/index.html?formId=soeem_evalonlinepc&bizCustomParam="));
        DynamicObject stored = bizParam(pcLink);
        assertEquals(employeeId, stored.getLong("evaluatorid"));
        assertEquals(bodyId, stored.getLong("evalbody"));
        assertEquals(c1, stored.getLong("evalcontentid"));
        // Zhang's email carries the pc link in its anchor but the mobile link in its QR image.
        assertTrue(decodeQr(text(inMail)).startsWith(P + "/mobile.html?form=soeem_evalonlinepc_mobile&bizCustomParam="));

        assertTrue(text(to(sent, "phone", "139")).matches("外部:" + P + "/s/\\w+"));
        MessageInfo inSms = to(sent, "phone", phone);
        assertEquals("sms", inSms.getNotifyType());
        // The SMS title joins the content name C5 and the notice tag.
        assertEquals("C5_测评开始通知", inSms.getMessageTitle().getLocaleValue());
        assertTrue(text(inSms).startsWith("Zhang:" + P + "/mobile.html?form=soeem_evalonlinepc_mobile&bizCustomParam="));

        MessageInfo mc = sent.stream().filter(m -> "mc".equals(m.getNotifyType())).findFirst().orElseThrow();
        assertEquals(List.of(userId), mc.getUserIds());
        assertEquals("T72", text(mc));
        assertEquals("测评开始通知", mc.getMessageTitle().getLocaleValue());
        // The message-centre link also resolves to a stored parameter for Zhang.
        assertEquals(employeeId, bizParam(mc.getContentUrl()).getLong("evaluatorid"));
    }

    @Test
    void whetherAnActionNeedsANotice() {
        assertTrue(SERVICE.isNeedSendMsg(List.of(taskId), EvalMsgOpEnum.BEGIN));
        // With notices off, begin sends nothing, yet suspend still needs a notice. The anonymous
        // task and the task with specific evaluator "20" need none.
        assertFalse(SERVICE.isNeedSendMsg(List.of(offTaskId), EvalMsgOpEnum.BEGIN));
        assertTrue(SERVICE.isNeedSendMsg(List.of(offTaskId), EvalMsgOpEnum.SUSPEND));
        assertFalse(SERVICE.isNeedSendMsg(List.of(anonTaskId, otherTaskId), EvalMsgOpEnum.SUSPEND));
    }

    @Test
    void renderTemplates() {
        // The dollar signs show that values are inserted literally rather than read as regex group
        // references.
        Map<String, Object> values = new HashMap<>(Map.of("replaceVar", "1", "emailtheme", "<b>主题$</b>", "k", "v$1", "cpurl", "u"));
        // A takes k's value and B takes the cpurl link as an anchor. The theme is wrapped in xmp,
        // and each paragraph becomes a body line with a random UUID id, which is replaced by ID
        // before comparing.
        String html = new EmailMessageImpl().parseMessage("<p>{A}</p><table>{B}</table>", values, Map.of("k", "A", "cpurl", "B"), null);
        assertEquals(MsgHtmlConstants.HTML_HEAD_START.getHtml()
                + MsgHtmlConstants.getHtml(MsgHtmlConstants.HTML_HEAD_BODY_BEGIN, "<xmp style = 'display:contents'><b>主题$</b></xmp>")
                + "<div style=\"padding:17px 24px\">"
                + MsgHtmlConstants.getHtml(MsgHtmlConstants.HTML_HEAD_BODY_LINE, "ID", "v$1")
                + MsgHtmlConstants.getHtml(MsgHtmlConstants.HTML_HEAD_BODY_LINE, "ID", "<table><a href=\"u\">测评链接</a></table>")
                + "</div></div></body></html>", html.replaceAll("id=\"[0-9a-f-]{36}\"", "id=\"ID\""));
        // Without a field map (a content whose template has no scene) the text keeps its placeholders.
        assertTrue(new EmailMessageImpl().parseMessage("<p>{A}</p>", new HashMap<>(values), null, null).contains("<p>{A}</p></div>"));
        // An empty template renders to null.
        assertNull(new EmailMessageImpl().parseMessage("", new HashMap<>(values), Map.of(), null));
        Map<String, Object> sms = new HashMap<>(Map.of("k", "v"));
        sms.put("n", null);
        // A null value becomes empty text, and C keeps its placeholder because field x has no
        // value.
        assertEquals("v,,{C}", new OtherMessageImpl().parseMessage("{A},{B},{C}", sms, Map.of("k", "A", "n", "B", "x", "C"), null));
        assertEquals("{A}", new OtherMessageImpl().parseMessage("{A}", sms, null, null));
        assertEquals("", MsgHtmlConstants.getHtml(null));
    }

    /**
     * Counts the messages of each notify type.
     */
    private static Map<String, Long> channels(List<MessageInfo> messages) {
        return messages.stream().collect(Collectors.groupingBy(MessageInfo::getNotifyType, Collectors.counting()));
    }

    @Test
    void overloadsPickContentsEvaluatorsAndTexts() {
        DynamicObject[] tasks = new HRBaseServiceHelper("bes_evaltask").loadDynamicObjectArray(new Object[]{taskId, anonTaskId, offTaskId});
        // All evaluators of every content with notices on; the scene map is the one of the content's template.
        Map<String, Map<String, String>> scenes = new HashMap<>(Map.of(String.valueOf(sceneId), FIELDS));
        // The totals come from taskId alone: c1 yields two emails, two SMS and one message-centre
        // notice, and c2 yields two emails and two SMS. anonTaskId and offTaskId add nothing.
        SERVICE.send(tasks, EvalMsgOpEnum.BEGIN, scenes, "src72b");
        assertEquals(Map.of("email", 4L, "sms", 4L, "mc", 1L), channels(outbox("src72b")));
        assertTrue(text(to(outbox("src72b"), "phone", phone)).startsWith("Zhang:"));
        // The second content has no template: its texts keep their placeholders.
        assertTrue(outbox("src72b").stream().anyMatch(m -> "{评价人}:{链接}".equals(text(m))));
        // The overload taking task ids gives the same counts.
        SERVICE.send(List.of(taskId, anonTaskId), EvalMsgOpEnum.BEGIN, scenes, "src72c");
        assertEquals(Map.of("email", 4L, "sms", 4L, "mc", 1L), channels(outbox("src72c")));

        // Only the outsider on c2, which has no message-centre channel, so one email and one SMS.
        SERVICE.send(tasks, EvalMsgOpEnum.BEGIN, Set.of(outsiderId), Set.of(), scenes, "src72d", Set.of(c2));
        assertEquals(Map.of("email", 1L, "sms", 1L), channels(outbox("src72d")));
        // Only Zhang on c1, whose channel 2 adds a message-centre notice.
        SERVICE.send(tasks, EvalMsgOpEnum.BEGIN, Set.of(), Set.of(employeeId), scenes, "src72i", Set.of(c1));
        assertEquals(Map.of("email", 1L, "sms", 1L, "mc", 1L), channels(outbox("src72i")));

        // A given template decides channel and texts for every content, notices on or off.
        EvalMsgTempDO temp = new EvalMsgTempDO();
        temp.setSendChannel("0,1,2");
        temp.setSysTemplate("{评价人}请评价");
        temp.setSmsTemplate("{评价人}");
        temp.setEmailTheme("T");
        temp.setEmailRichText_tag("<p>{评价人}</p><p>{链接}</p>");
        SERVICE.send(tasks, temp, EvalMsgOpEnum.BEGIN, FIELDS, "src72e");
        // The template's channels "0,1,2" apply to each content sent: an email and an SMS per
        // evaluator and one message-centre notice to Zhang, giving 3, 6 and 6.
        assertEquals(Map.of("mc", 3L, "email", 6L, "sms", 6L), channels(outbox("src72e")));
        assertEquals(List.of("Zhang请评价", "Zhang请评价", "Zhang请评价"), outbox("src72e").stream()
                .filter(m -> "mc".equals(m.getNotifyType())).map(MsgSendTest::text).collect(Collectors.toList()));
        assertTrue(text(to(outbox("src72e"), "email", "o72@x.com")).matches(".*>外部</div>.*<a href=\"" + P + "/s/.*"));
        SERVICE.send(tasks, temp, EvalMsgOpEnum.BEGIN, Set.of(outsiderId), Set.of(employeeId), FIELDS, "src72f", Set.of(c1));
        List<MessageInfo> f = outbox("src72f");
        // Joins both SMS texts and the message count into one string, so one assertion covers them
        // all.
        assertEquals("Zhang 外部 5", text(to(f, "phone", phone)) + " " + text(to(f, "phone", "139")) + " " + f.size());
        assertEquals(List.of(userId), f.stream().filter(m -> "mc".equals(m.getNotifyType())).findAny().orElseThrow().getUserIds());
        assertTrue(text(to(f, "email", "zhang@example.com")).matches(".*>Zhang</div>.*<a href=\"" + P + "/index.html.*"));

        SERVICE.send(List.of(taskId), EvalMsgOpEnum.SUSPEND, Set.of(), Set.of(employeeId), Map.of("s", FIELDS), "src72g", Set.of(c1));
        MessageInfo mc = outbox("src72g").stream().filter(m -> "mc".equals(m.getNotifyType())).findFirst().orElseThrow();
        // A suspend notice carries no content link, unlike a begin notice.
        assertNull(mc.getContentUrl());
        assertEquals("测评暂停通知", mc.getMessageTag().getLocaleValue());

        // send by ids needs exactly one scene, some evaluators and a real-name task.
        assertNull(SERVICE.send(List.of(taskId), EvalMsgOpEnum.BEGIN, Set.of(), Set.of(employeeId), Map.of("s", FIELDS, "t", FIELDS), "src72h", Set.of(c1)));
        // An empty set of evaluators returns null, the same as two scenes do.
        assertNull(SERVICE.send(List.of(taskId), EvalMsgOpEnum.BEGIN, Set.of(), Set.of(), Map.of("s", FIELDS), "src72h", Set.of(c1)));
        // An anonymous task returns null even when an outsider is chosen.
        assertNull(SERVICE.send(List.of(anonTaskId), EvalMsgOpEnum.BEGIN, Set.of(outsiderId), Set.of(), Map.of("s", FIELDS), "src72h",
                Set.of(c1, c2)));
    }
}
