/*
 * Turns evaluation tasks into notification messages and hands them to the message center in one
 * batch per call. Each public send overload checks its inputs, takes or loads the task objects,
 * and fills a fresh MessageInfo list through one of five private builders. It returns null when
 * that list stays empty; otherwise it returns the map from
 * MessageCenterServiceHelper.batchSendMessages. Every builder walks only tasks whose
 * realorcryptonym is "1", then their content entries, and collects internal evaluators by person
 * and external evaluators by email or phone. It then emits email, SMS and message-center messages
 * according to the channel codes in a send-channel string, and getUrl supplies each link through
 * the shared EvalLinkService. isNeedSendMsg is a separate pre-check that reads the same task
 * fields through queryTask.
 */
package kd.hrmp.bes.business.domain.msg;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.login.link.EvalLinkService;
import kd.hrmp.bes.business.domain.login.link.bo.RealEvalLinkParam;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvaluatorType;
import kd.hrmp.bes.common.fun.QRCodeImageHelper;

/**
 * 消息发送
 */
public class BesEvalMsgSendDomainService implements IBesEvalMsgSendDomainService {

    /**
     * Shared logger. Each send overload logs its batch result here, the evaluator-filtered
     * overloads also log both id sets, and getUrl logs every link parameter object together with
     * the generated link.
     */
    private static final Log log = LogFactory.getLog(BesEvalMsgSendDomainService.class);

    /**
     * Channel codes matched with String.contains against a content's or template's send-channel
     * value. "0" drives the email branch, "1" the SMS branch and "2" the message-center branch, as
     * the notify type set inside each branch shows. Because matching is by substring, a value such
     * as "0,2" builds both email and message-center messages for the same content, and each branch
     * runs independently of the others.
     */
    private static final String EMAILSENDCHANNEL = "0";
    private static final String SMSSENDCHANNEL = "1";
    private static final String SYSSENDCHANNEL = "2";
    /**
     * Compared only in isNeedSendMsg against a content entry's specificevaluator value. None of
     * the builders checks this field, so content selection during sending does not depend on it.
     */
    private static final String SPECIFICEVALUATOR_YES = "10";
    /**
     * openFormType values passed to getUrl. "1" selects the PC page and "2" the mobile page; any
     * other value, such as the empty string used for external evaluators, sets neither page on the
     * link parameters.
     */
    private static final String OPENFORMTYPE_PC = "1";
    private static final String OPENFORMTYPE_MOBILE = "2";

    /**
     * 测评任务服务
     */
    private static final HRBaseServiceHelper taskService = new HRBaseServiceHelper("bes_evaltask");

    /**
     * Link generator obtained once when the class loads and shared by all calls; getUrl is its
     * only user in this class.
     */
    private static final EvalLinkService evalLinkService = EvalLinkService.getInstance();

    /**
     * 判断是否需要发送消息
     * 仅对实名测评中指定评价人的测评内容判断
     *
     * @param taskIds       测评任务主键id
     * @param evalMsgOpEnum 动作枚举
     * @return 是否需要发送
     */
    public boolean isNeedSendMsg(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum) {
        // Loads the tasks with the same field list the id-based send overloads use, so each
        // content entry already carries its notice flag and channel string.
        DynamicObject[] tasks = queryTask(taskIds);

        // A null or empty query result skips the loops entirely, and the method falls through to
        // false.
        if (!Objects.isNull(tasks) && tasks.length > 0) {
            for (DynamicObject task : tasks) {
                // Only tasks whose realorcryptonym equals "1" are inspected; the contents of any
                // other task are ignored whatever their settings.
                if (HRStringUtils.equals("1", task.getString("realorcryptonym"))) {

                    DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
                    for (DynamicObject content : contents) {
                        // A content counts only when its specificevaluator equals
                        // SPECIFICEVALUATOR_YES. The first qualifying content ends the whole scan,
                        // so later tasks are not inspected once a true result is found.
                        if (HRStringUtils.equals(SPECIFICEVALUATOR_YES, content.getString("specificevaluator"))) {
                            // For BEGIN the content must also have evalnoticemsg "1" and a
                            // non-empty sendchannel, the same gate the content-based builders
                            // apply. For any other operation a qualifying specific-evaluator
                            // content is enough. Example: a task whose only such content has
                            // evalnoticemsg "0" gives false for BEGIN but true for SUSPEND.
                            if (EvalMsgOpEnum.BEGIN == evalMsgOpEnum) {

                                String sendChannel = content.getString("sendchannel");
                                if (HRStringUtils.equals(content.getString("evalnoticemsg"), "1")
                                        && HRStringUtils.isNotEmpty(sendChannel)) {
                                    return true;
                                }
                            } else {
                                return true;
                            }
                        }

                    }

                }
            }
        }
        // Reached when no task or content qualified, which includes an empty or unmatched id list.
        return false;
    }

    /**
     * Builds messages from the templates stored on each content entry, for every evaluator of the
     * given tasks. The caller supplies the task objects, so they must carry the fields that
     * queryTask selects. scene2SceneFieldMap is looked up per content by its template's
     * usage-scene id. Returns null when no message was built; otherwise it returns the batch
     * result.
     */
    @Override
    public Map<String, Object> send(DynamicObject[] tasks, EvalMsgOpEnum evalMsgOpEnum,
                                    Map<String, Map<String, String>> scene2SceneFieldMap, String source) {
        // Filled in place by the builder, which returns nothing; the initial capacity only sizes
        // the list.
        List<MessageInfo> messageInfos = new ArrayList<>(10);
        buildUpMsgs(evalMsgOpEnum, tasks, messageInfos, scene2SceneFieldMap, source);
        // No batch call is made when nothing qualified, so callers must handle a null result
        // rather than an empty map.
        if (CollectionUtils.isEmpty(messageInfos)) {
            return null;
        }

        // Every message from every task goes out in this single call, so email, SMS and
        // message-center entries share one batch and one result map.
        Map<String, Object> returnMap = MessageCenterServiceHelper.batchSendMessages(messageInfos);

        log.info("EvalMsgSendDomainService send1 returnMap:{}", returnMap);
        return returnMap;
    }

    /**
     * Works like the first overload, except that the channel string, subject and bodies come from
     * the supplied template object instead of from each content entry. One sceneFieldMap applies
     * to every message. A null template returns null before any message is built.
     */
    @Override
    public Map<String, Object> send(DynamicObject[] tasks, EvalMsgTempDO msgTemp, EvalMsgOpEnum evalMsgOpEnum,
                                    Map<String, String> sceneFieldMap, String source) {
        if (Objects.isNull(msgTemp)) {
            return null;
        }
        List<MessageInfo> messageInfos = new ArrayList<>(10);
        // The template builder does not check each content's evalnoticemsg flag. Every content of
        // a qualifying task therefore gets messages, as long as the template names at least one
        // channel.
        buildUpMsgsByMsgTemp(evalMsgOpEnum, tasks, messageInfos, msgTemp, sceneFieldMap, source);
        if (CollectionUtils.isEmpty(messageInfos)) {
            return null;
        }

        Map<String, Object> returnMap = MessageCenterServiceHelper.batchSendMessages(messageInfos);

        log.info("EvalMsgSendDomainService send2 returnMap:{}", returnMap);
        return returnMap;
    }

    /**
     * Sends to a chosen subset of evaluators and contents, using the templates stored on each
     * content. realInnerIds filters internal evaluators by their evaluator base-data id,
     * realOutsiderIds filters external evaluators by their row id, and contIds limits which
     * content entries are processed.
     */
    @Override
    public Map<String, Object> send(DynamicObject[] tasks, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds,
                                    Set<Long> realInnerIds, Map<String, Map<String, String>> scene2SceneFieldMap,
                                    String source, Set<Long> contIds) {
        // Work continues when at least one id set has entries. An empty set on one side only means
        // that nobody of that kind passes the builder's contains filter.
        if (CollectionUtils.isEmpty(realOutsiderIds) && CollectionUtils.isEmpty(realInnerIds)) {
            return null;
        }
        log.info("EvalMsgSendDomainService send3 realOutsiderIds:{}", realOutsiderIds);
        log.info("EvalMsgSendDomainService send3 realInnerIds:{}", realInnerIds);

        // Without content ids no content could pass the builder's filter, so the method stops
        // before building anything.
        if (CollectionUtils.isEmpty(contIds)) {
            return null;
        }

        List<MessageInfo> messageInfos = new ArrayList<>(10);
        // Appends only messages for the selected contents and evaluators; the per-content scene
        // lookup works as in the first overload.
        buildUpMsgsByEvaluator(evalMsgOpEnum, tasks, messageInfos, realOutsiderIds, realInnerIds, scene2SceneFieldMap, source
                , contIds);
        if (CollectionUtils.isEmpty(messageInfos)) {
            return null;
        }

        Map<String, Object> returnMap = MessageCenterServiceHelper.batchSendMessages(messageInfos);

        log.info("EvalMsgSendDomainService send3 returnMap:{}", returnMap);
        return returnMap;
    }

    /**
     * Template-driven form of the evaluator-filtered overload. The checks run in the order
     * evaluator ids, content ids, then template, and the first failing check returns null before
     * any message is built.
     */
    @Override
    public Map<String, Object> send(DynamicObject[] tasks, EvalMsgTempDO msgTemp, EvalMsgOpEnum evalMsgOpEnum,
                                    Set<Long> realOutsiderIds, Set<Long> realInnerIds,
                                    Map<String, String> sceneFieldMap, String source, Set<Long> contIds) {
        if (CollectionUtils.isEmpty(realOutsiderIds) && CollectionUtils.isEmpty(realInnerIds)) {
            return null;
        }
        // Logged only after the first check passes, so a call with both id sets empty leaves no
        // trace in the log.
        log.info("EvalMsgSendDomainService send4 realOutsiderIds:{}", realOutsiderIds);
        log.info("EvalMsgSendDomainService send4 realInnerIds:{}", realInnerIds);

        if (CollectionUtils.isEmpty(contIds)) {
            return null;
        }

        if (Objects.isNull(msgTemp)) {
            return null;
        }

        List<MessageInfo> messageInfos = new ArrayList<>(10);
        // Uses the template's channels and bodies together with the content and evaluator filters.
        buildUpMsgsByMsgTempEvaluator(evalMsgOpEnum, tasks, messageInfos, msgTemp, realOutsiderIds, realInnerIds, sceneFieldMap
                , source, contIds);
        if (CollectionUtils.isEmpty(messageInfos)) {
            return null;
        }

        Map<String, Object> returnMap = MessageCenterServiceHelper.batchSendMessages(messageInfos);

        log.info("EvalMsgSendDomainService send4 returnMap:{}", returnMap);
        return returnMap;
    }

    /**
     * Works like the evaluator-filtered overload, but it loads the tasks by id first and builds
     * through buildUpMsgsByEvaluatorScene. That builder sends only when scene2SceneFieldMap holds
     * exactly one entry, and applies that entry to every content.
     */
    @Override
    public Map<String, Object> send(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum, Set<Long> realOutsiderIds,
                                    Set<Long> realInnerIds, Map<String, Map<String, String>> scene2SceneFieldMap, String source,
                                    Set<Long> contIds) {
        if (CollectionUtils.isEmpty(realOutsiderIds) && CollectionUtils.isEmpty(realInnerIds)) {
            return null;
        }
        log.info("EvalMsgSendDomainService send5 realOutsiderIds:{}", realOutsiderIds);
        log.info("EvalMsgSendDomainService send5 realInnerIds:{}", realInnerIds);

        if (CollectionUtils.isEmpty(contIds)) {
            return null;
        }
        // Tasks are queried only after the id checks pass, so an empty selection costs no database
        // read.
        DynamicObject[] tasks = queryTask(taskIds);
        // No matching task rows gives null, the same result as when no message qualifies.
        if (Objects.isNull(tasks) || tasks.length == 0) {
            return null;
        }
        List<MessageInfo> messageInfos = new ArrayList<>(10);
        // Can leave the list empty even when tasks exist, because of the single-scene rule.
        buildUpMsgsByEvaluatorScene(evalMsgOpEnum, tasks, messageInfos, realOutsiderIds, realInnerIds, scene2SceneFieldMap, source,
                contIds);
        if (CollectionUtils.isEmpty(messageInfos)) {
            return null;
        }

        Map<String, Object> returnMap = MessageCenterServiceHelper.batchSendMessages(messageInfos);

        log.info("EvalMsgSendDomainService send5 returnMap:{}", returnMap);
        return returnMap;
    }

    /**
     * Loads the tasks by id and builds messages for every evaluator with buildUpMsgsScene. That
     * builder takes its field mapping from the values of scene2SceneFieldMap rather than from each
     * content's own scene id.
     */
    @Override
    public Map<String, Object> send(List<Long> taskIds, EvalMsgOpEnum evalMsgOpEnum,
                                    Map<String, Map<String, String>> scene2SceneFieldMap, String source) {

        // Same field list as isNeedSendMsg, so the builder finds the content, template and
        // evaluator fields it reads.
        DynamicObject[] tasks = queryTask(taskIds);
        if (Objects.isNull(tasks) || tasks.length == 0) {
            return null;
        }
        List<MessageInfo> messageInfos = new ArrayList<>(10);
        // No content or evaluator filter applies here; every evaluator of a notice-enabled content
        // is addressed.
        buildUpMsgsScene(evalMsgOpEnum, tasks, messageInfos, scene2SceneFieldMap, source);
        if (CollectionUtils.isEmpty(messageInfos)) {
            return null;
        }

        Map<String, Object> returnMap = MessageCenterServiceHelper.batchSendMessages(messageInfos);

        log.info("EvalMsgSendDomainService send6 returnMap:{}", returnMap);
        return returnMap;
    }

    /**
     * Reads bes_evaltask rows whose id is in taskIds. The selection covers the task header, the
     * content entries with their notice settings and templates, and the two evaluator sub-entries
     * whose fields the builders read. Sub-entry fields are addressed by sub-entry name, as in
     * realoutsidersubentry.evaloroutemail.
     */
    @Override
    public DynamicObject[] queryTask(List<Long> taskIds) {

        return taskService.query(
                "name,startdate,planenddate,realorcryptonym,"
                        + "contententryentity,"
                        + "contententryentity.contentname,"
                        + "contententryentity.specificevaluator,"
                        + "contententryentity.evalnoticemsg,"
                        + "contententryentity.sendchannel,"
                        + "contententryentity.emailtheme,"
                        + "contententryentity.emailrichtext_tag,"
                        + "contententryentity.smstemplate,"
                        + "contententryentity.systemplate,"
                        + "contententryentity.realoutsidersubentry,"
                        + "realoutsidersubentry.evaloroutemail,"
                        + "realoutsidersubentry.evalorouttel,"
                        + "realoutsidersubentry.evaloroutname,"
                        + "contententryentity.evaluatorrealsubentry,"
                        + "evaluatorrealsubentry.outevaluator_tag,"
                        + "evaluatorrealsubentry.evalbody,"
                        + "evaluatorrealsubentry.inevaluator",
                new QFilter("id", "in", taskIds).toArray()
        );
    }

    /**
     * 根据测评内容上定义的模板发送消息
     *
     * @param evalMsgOpEnum 动作枚举
     */
    private void buildUpMsgs(EvalMsgOpEnum evalMsgOpEnum, DynamicObject[] tasks, List<MessageInfo> messageInfos, Map<String,
            Map<String, String>> scene2SceneFieldMap, String source) {

        // Each task that passes the realorcryptonym "1" check expands every content with
        // evalnoticemsg "1" and a non-empty sendchannel into one message per recipient and
        // channel. All lookup maps are rebuilt per content, so a person who evaluates two contents
        // receives separate messages for each.
        for (DynamicObject task : tasks) {
            if (HRStringUtils.equals("1", task.getString("realorcryptonym"))) {

                // The contents are the task's contententryentity rows; each row carries its own
                // channel string, templates and evaluators.
                DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
                for (DynamicObject content : contents) {
                    String sendChannel = content.getString("sendchannel");
                    // A content that has notices off or names no channel produces nothing and does
                    // not stop the remaining contents.
                    if (!HRStringUtils.equals(content.getString("evalnoticemsg"), "1")
                            || !HRStringUtils.isNotEmpty(sendChannel)) {
                        continue;
                    }

                    // External evaluators are the content's realoutsidersubentry rows. Internal
                    // evaluators sit inside the inevaluator collection of each
                    // evaluatorrealsubentry row.
                    DynamicObjectCollection realOutsiders = content.getDynamicObjectCollection("realoutsidersubentry");
                    DynamicObjectCollection evaluatorReals = content.getDynamicObjectCollection("evaluatorrealsubentry");
                    // 内部人员
                    Set<String> personIdStrs = new HashSet<>(16);
                    // Each person id is kept twice: as a string for the contact lookup and the
                    // personId2MsgDO key, and as a Long for the system-user lookup. Both sets drop
                    // duplicates.
                    Set<Long> personIdLongs = new HashSet<>(16);

                    // personId2MsgDO maps a person id string to the name, evaluator id and eval
                    // body id used in that person's messages and link. realOutsider2EvalBody maps
                    // an external evaluator id to the eval body of the row that lists it.
                    HashMap<String, EvalMsgContDO> personId2MsgDO = new HashMap<>(16);
                    HashMap<String, String> realOutsider2EvalBody = new HashMap<>(16);

                    // Each evaluatorrealsubentry row contributes its internal evaluators and
                    // registers its external ids. When one person appears under several rows, the
                    // later row replaces the earlier entry. Example: person 7 listed under rows
                    // with eval bodies A and then B ends up mapped to B.
                    evaluatorReals.forEach(evaluatorReal -> {
                        DynamicObjectCollection inEvaluators = evaluatorReal.getDynamicObjectCollection("inevaluator");
                        for (DynamicObject inEvaluator : inEvaluators) {
                            String personIdStr = inEvaluator.getString("fbasedataid.person.id");
                            Long personIdLong = inEvaluator.getLong("fbasedataid.person.id");
                            personIdStrs.add(personIdStr);
                            personIdLongs.add(personIdLong);
                            EvalMsgContDO msgContDO = new EvalMsgContDO();
                            msgContDO.setPerName(inEvaluator.getString("fbasedataid.person.name"));
                            // The evaluator id is the inevaluator base-data id, not the person id;
                            // getUrl passes it on as the link's evaluator.
                            msgContDO.setEvaluatorId(inEvaluator.getString("fbasedataid.id"));
                            msgContDO.setEvalBodyId(evaluatorReal.getString("evalbody.id"));
                            personId2MsgDO.put(personIdStr, msgContDO);
                        }

                        // 外部人员
                        setRealOutsider2EvalBody(realOutsider2EvalBody, evaluatorReal);
                    });

                    // Contact entries keyed by person id. The email branch reads busemail from
                    // them and the SMS branch reads phone.
                    Map<Long, List<Map<String, Object>>> perContactMap = getPerContactInfoMap(new ArrayList<>(personIdStrs));

                    // Maps person id to system user id. Only persons present in this map receive a
                    // message-center notice.
                    Map<Long, Long> perSysIdMap = getPerSysIdMap(personIdLongs);

                    // 发送邮件
                    if (sendChannel.contains(EMAILSENDCHANNEL)) {

                        // Both maps are keyed by address, so each distinct address gets one
                        // message. Two evaluators who share an address collapse into one message,
                        // and the later put decides the name and the link.
                        HashMap<String, EvalMsgContDO> outerEmail2MsgDO = new HashMap<>(16);
                        HashMap<String, EvalMsgContDO> innerEmails2MsgDO = new HashMap<>(16);
                        // 外部邮箱
                        realOutsiders.forEach(realOutsider -> {
                            // External rows without an email are skipped here; the same rows may
                            // still be reached by SMS below.
                            if (HRStringUtils.isNotEmpty(realOutsider.getString("evaloroutemail"))) {
                                EvalMsgContDO evalMsgContDO = new EvalMsgContDO();
                                evalMsgContDO.setPerName(realOutsider.getString("evaloroutname"));
                                String realOutsiderId = realOutsider.getString("id");
                                evalMsgContDO.setEvaluatorId(realOutsiderId);
                                // The eval body comes from realOutsider2EvalBody, so an outsider
                                // whose id no evaluatorreal row lists gets none, and getUrl then
                                // leaves the eval body unset.
                                evalMsgContDO.setEvalBodyId(realOutsider2EvalBody.get(realOutsiderId));
                                outerEmail2MsgDO.put(realOutsider.getString("evaloroutemail"), evalMsgContDO);
                            }
                        });

                        // A person may have several contact entries. Each non-empty busemail among
                        // them becomes its own recipient, and every such recipient points to the
                        // same person's details.
                        perContactMap.forEach((per, perContacts) -> {
                            // A person with no contact entries gets no email.
                            if (CollectionUtils.isEmpty(perContacts)) {
                                return;
                            }
                            perContacts.forEach(perContact -> {
                                Object email = perContact.get("busemail");
                                if (Objects.nonNull(email) && HRStringUtils.isNotEmpty(email.toString())) {
                                    // The Long key is turned into a string so that it matches the
                                    // keys built from fbasedataid.person.id.
                                    EvalMsgContDO evalMsgContDO = personId2MsgDO.get(per.toString());
                                    innerEmails2MsgDO.put(email.toString(), evalMsgContDO);
                                }
                            });
                        });

                        // One email per external address. The link carries no open-form type, and
                        // the QR image encodes that same link.
                        outerEmail2MsgDO.forEach((email, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();

                            // A parser is fetched from BesServiceFactory for each message.
                            // EmailMessageImpl fills the rich-text email template, while the SMS
                            // and message-center paths use OtherMessageImpl.
                            EmailMessageImpl messageParser = BesServiceFactory.getService(EmailMessageImpl.class);

                            // External links use EvaluatorType.SYSTEM_OUT, which makes getUrl add
                            // the external login configuration.
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_OUT, "");
                            // A QR image of the link, 200 by 200, is generated and passed into the
                            // scene values as cperCode for the template to place.
                            String cperCode = QRCodeImageHelper.generateQRCodeImage(url, 200, 200);
                            // The task, content, recipient name, QR value, link and subject go
                            // into the scene values, and the parser fills the template from them.
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    cperCode, url, content.getString("emailtheme"));

                            // The field mapping is chosen per content by its template's
                            // usage-scene id. A content whose scene id has no entry in
                            // scene2SceneFieldMap gets a null mapping here.
                            Map<String, String> sceneFieldMap = scene2SceneFieldMap.get(content.getString("msgtemplate.usescene.id"));

                            // The rich-text email template is filled from the scene values through
                            // the field mapping; the fourth argument is passed as null.
                            String msgContent = messageParser.parseMessage(content.getString("emailrichtext_tag"),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            // The content's emailtheme becomes the subject, and source is passed
                            // through unchanged alongside the title and body.
                            constructMsgInfoGeneralField(messageInfo, new LocaleString(content.getString("emailtheme")),
                                    new LocaleString(msgContent),
                                    source);

                            // The tag is the localized "测评%s通知" resource with the operation name
                            // in its placeholder. Every message built in this class carries a tag
                            // from this same pattern.
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            // EMAIL notify type. The address goes into params under "email" as a
                            // one-element list, and no user ids are set.
                            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("email", Lists.newArrayList(email));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });

                        // Internal emails carry two links: the PC link goes into the template
                        // body, while the QR image encodes the mobile link.
                        innerEmails2MsgDO.forEach((email, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();

                            EmailMessageImpl messageParser = BesServiceFactory.getService(EmailMessageImpl.class);

                            // getUrl is called twice per internal email, once for each open-form
                            // type.
                            String pcUrl = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_PC);
                            String mobileUrl = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_MOBILE);
                            // The QR image is built from mobileUrl, not from the PC link placed in
                            // the body.
                            String cperCode = QRCodeImageHelper.generateQRCodeImage(mobileUrl, 200, 200);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    cperCode, pcUrl, content.getString("emailtheme"));

                            // Same per-content scene lookup as for the external emails.
                            Map<String, String> sceneFieldMap = scene2SceneFieldMap.get(content.getString("msgtemplate.usescene.id"));

                            String msgContent = messageParser.parseMessage(content.getString("emailrichtext_tag"),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            constructMsgInfoGeneralField(messageInfo, new LocaleString(content.getString("emailtheme")),
                                    new LocaleString(msgContent),
                                    source);

                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("email", Lists.newArrayList(email));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });
                    }

                    // 发送短信
                    if (sendChannel.contains(SMSSENDCHANNEL)) {
                        // Keyed by phone number, so a duplicated number receives one SMS, and the
                        // later entry wins.
                        HashMap<String, EvalMsgContDO> outerTel2MsgDO = new HashMap<>(16);
                        HashMap<String, EvalMsgContDO> innerTel2MsgDO = new HashMap<>(16);
                        // 外部手机
                        realOutsiders.forEach(realOutsider -> {
                            // Only external rows with a non-empty evalorouttel are included.
                            if (HRStringUtils.isNotEmpty(realOutsider.getString("evalorouttel"))) {
                                EvalMsgContDO evalMsgContDO = new EvalMsgContDO();
                                evalMsgContDO.setPerName(realOutsider.getString("evaloroutname"));
                                String realOutsiderId = realOutsider.getString("id");
                                evalMsgContDO.setEvaluatorId(realOutsiderId);
                                evalMsgContDO.setEvalBodyId(realOutsider2EvalBody.get(realOutsiderId));
                                outerTel2MsgDO.put(realOutsider.getString("evalorouttel"), evalMsgContDO);
                            }
                        });

                        // Internal numbers come from the phone value of each contact entry;
                        // entries without one are skipped.
                        perContactMap.forEach((per, perContacts) -> {
                            if (CollectionUtils.isEmpty(perContacts)) {
                                return;
                            }
                            perContacts.forEach(perContact -> {
                                Object phone = perContact.get("phone");
                                if (Objects.nonNull(phone) && HRStringUtils.isNotEmpty(phone.toString())) {
                                    EvalMsgContDO evalMsgContDO = personId2MsgDO.get(per.toString());
                                    innerTel2MsgDO.put(phone.toString(), evalMsgContDO);
                                }
                            });
                        });

                        outerTel2MsgDO.forEach((tel, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            // The SMS title combines the content name and the operation name
                            // through the "%1$s_测评%2$s通知" resource.
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("%1$s_测评%2$s通知",
                                    "MsgSendDomainService_1",
                                    "hrmp-bes-business"),
                                    content.getString("contentname"), evalMsgOpEnum.getName()));
                            // SMS bodies are parsed with OtherMessageImpl instead of the email
                            // parser.
                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            // External SMS links also pass an empty open-form type, so getUrl sets
                            // neither a PC nor a mobile page.
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_OUT, "");
                            // No QR image is made for SMS, so cperCode is the empty string; the
                            // subject slot still receives the content's emailtheme.
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    "", url, content.getString("emailtheme"));

                            Map<String, String> sceneFieldMap = scene2SceneFieldMap.get(content.getString("msgtemplate.usescene.id"));
                            // smstemplate is the content's SMS template, filled with the same
                            // scene values and mapping as the emails.
                            String msgContent = messageParser.parseMessage(content.getString("smstemplate"),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            // SMS notify type with the number in params under "phone"; as with
                            // email, no user ids are set.
                            messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("phone", Lists.newArrayList(tel));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });

                        innerTel2MsgDO.forEach((tel, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("%1$s_测评%2$s通知",
                                    "MsgSendDomainService_1",
                                    "hrmp-bes-business"),
                                    content.getString("contentname"), evalMsgOpEnum.getName()));
                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            // Internal SMS links use the mobile open-form type.
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_MOBILE);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    "", url, content.getString("emailtheme"));

                            Map<String, String> sceneFieldMap = scene2SceneFieldMap.get(content.getString("msgtemplate.usescene.id"));
                            // Internal and external SMS share the same template; only the link and
                            // the name differ.
                            String msgContent = messageParser.parseMessage(content.getString("smstemplate"),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("phone", Lists.newArrayList(tel));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });
                    }

                    // 发送消息中心
                    if (sendChannel.contains(SYSSENDCHANNEL)) {
                        // One message-center notice per person that has a system user id. External
                        // evaluators never appear here, because the map holds only internal
                        // persons.
                        perSysIdMap.forEach((perId, sysId) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            // The message-center title is the plain tag text without the content
                            // name, unlike the SMS title.
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));
                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            // Details are looked up by the string form of the Long person id,
                            // matching the keys built earlier.
                            EvalMsgContDO msgDO = personId2MsgDO.get(perId.toString());

                            // Message-center links open the PC page.
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_PC);
                            // The name is read again from personId2MsgDO, giving the same object
                            // already held in msgDO.
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content,
                                    personId2MsgDO.get(perId.toString()).getPerName(),
                                    "", url, content.getString("emailtheme"));

                            Map<String, String> sceneFieldMap = scene2SceneFieldMap.get(content.getString("msgtemplate.usescene.id"));

                            // systemplate is the content's message-center template.
                            String msgContent = messageParser.parseMessage(content.getString("systemplate"),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            // MC notify type, addressed by user id instead of params.
                            messageInfo.setNotifyType(MessageChannels.MC.getNumber());
                            List<Long> userIds = new ArrayList<>(10);
                            // The list holds just this person's system user id, so each notice
                            // goes to one user.
                            userIds.add(sysId);
                            messageInfo.setUserIds(userIds);

                            //跳转地址
                            if (evalMsgOpEnum != EvalMsgOpEnum.SUSPEND) {
                                // For SUSPEND the notice carries no content URL and so has no jump
                                // target; every other operation links to the PC page.
                                messageInfo.setContentUrl(url);
                            }
                            messageInfos.add(messageInfo);
                        });
                    }
                }
            }
        }
    }

    /**
     * 根据传入的消息模板发送消息
     *
     * @param evalMsgOpEnum 动作枚举
     */
    private void buildUpMsgsByMsgTemp(EvalMsgOpEnum evalMsgOpEnum, DynamicObject[] tasks, List<MessageInfo> messageInfos,
                                      EvalMsgTempDO msgTemp, Map<String, String> sceneFieldMap, String source) {

        // Same walk as buildUpMsgs, except that msgTemp supplies the channels, subject and bodies,
        // and one sceneFieldMap applies to all contents. No evalnoticemsg check is made.
        for (DynamicObject task : tasks) {
            if (HRStringUtils.equals("1", task.getString("realorcryptonym"))) {

                DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
                for (DynamicObject content : contents) {
                    // The channel string comes from the template, so it is the same for every
                    // content. When it is empty, the check below skips every content alike.
                    String sendChannel = msgTemp.getSendChannel();
                    if (!HRStringUtils.isNotEmpty(sendChannel)) {
                        continue;
                    }

                    DynamicObjectCollection realOutsiders = content.getDynamicObjectCollection("realoutsidersubentry");
                    DynamicObjectCollection evaluatorReals = content.getDynamicObjectCollection("evaluatorrealsubentry");
                    // 内部人员
                    Set<String> personIdStrs = new HashSet<>(16);
                    Set<Long> personIdLongs = new HashSet<>(16);

                    HashMap<String, EvalMsgContDO> personId2MsgDO = new HashMap<>(16);
                    HashMap<String, String> realOutsider2EvalBody = new HashMap<>(16);

                    // Collects internal evaluators and external eval bodies exactly as buildUpMsgs
                    // does, with no evaluator filter.
                    evaluatorReals.forEach(evaluatorReal -> {
                        DynamicObjectCollection inEvaluators = evaluatorReal.getDynamicObjectCollection("inevaluator");
                        for (DynamicObject inEvaluator : inEvaluators) {
                            String personIdStr = inEvaluator.getString("fbasedataid.person.id");
                            Long personIdLong = inEvaluator.getLong("fbasedataid.person.id");
                            personIdStrs.add(personIdStr);
                            personIdLongs.add(personIdLong);
                            EvalMsgContDO msgContDO = new EvalMsgContDO();
                            msgContDO.setPerName(inEvaluator.getString("fbasedataid.person.name"));
                            msgContDO.setEvaluatorId(inEvaluator.getString("fbasedataid.id"));
                            msgContDO.setEvalBodyId(evaluatorReal.getString("evalbody.id"));
                            personId2MsgDO.put(personIdStr, msgContDO);
                        }

                        // 外部人员
                        setRealOutsider2EvalBody(realOutsider2EvalBody, evaluatorReal);

                    });

                    // Contacts and system ids are still fetched per content, from that content's
                    // own persons.
                    Map<Long, List<Map<String, Object>>> perContactMap = getPerContactInfoMap(new ArrayList<>(personIdStrs));

                    Map<Long, Long> perSysIdMap = getPerSysIdMap(personIdLongs);

                    // 发送邮件
                    if (sendChannel.contains(EMAILSENDCHANNEL)) {

                        // Keyed by address, so duplicate addresses collapse into one message, as
                        // in buildUpMsgs.
                        HashMap<String, EvalMsgContDO> outerEmail2MsgDO = new HashMap<>(16);
                        HashMap<String, EvalMsgContDO> innerEmails2MsgDO = new HashMap<>(16);
                        // 外部邮箱
                        realOutsiders.forEach(realOutsider -> {
                            if (HRStringUtils.isNotEmpty(realOutsider.getString("evaloroutemail"))) {
                                EvalMsgContDO evalMsgContDO = new EvalMsgContDO();
                                evalMsgContDO.setPerName(realOutsider.getString("evaloroutname"));
                                String realOutsiderId = realOutsider.getString("id");
                                evalMsgContDO.setEvaluatorId(realOutsiderId);
                                evalMsgContDO.setEvalBodyId(realOutsider2EvalBody.get(realOutsiderId));
                                outerEmail2MsgDO.put(realOutsider.getString("evaloroutemail"), evalMsgContDO);
                            }
                        });

                        perContactMap.forEach((per, perContacts) -> {
                            if (CollectionUtils.isEmpty(perContacts)) {
                                return;
                            }
                            perContacts.forEach(perContact -> {
                                Object email = perContact.get("busemail");
                                if (Objects.nonNull(email) && HRStringUtils.isNotEmpty(email.toString())) {
                                    EvalMsgContDO evalMsgContDO = personId2MsgDO.get(per.toString());
                                    innerEmails2MsgDO.put(email.toString(), evalMsgContDO);
                                }
                            });
                        });

                        // External email whose subject and rich-text body come from
                        // msgTemp.getEmailTheme and getEmailRichText_tag.
                        outerEmail2MsgDO.forEach((email, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            EmailMessageImpl messageParser = BesServiceFactory.getService(EmailMessageImpl.class);

                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_OUT, "");
                            String cperCode = QRCodeImageHelper.generateQRCodeImage(url, 200, 200);
                            // The template's subject, not the content's emailtheme, fills the
                            // subject slot of the scene values.
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    cperCode, url, msgTemp.getEmailTheme());

                            // The caller's sceneFieldMap is used directly rather than a per-scene
                            // lookup.
                            String msgContent = messageParser.parseMessage(msgTemp.getEmailRichText_tag(),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            constructMsgInfoGeneralField(messageInfo, new LocaleString(msgTemp.getEmailTheme()),
                                    new LocaleString(msgContent),
                                    source);

                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("email", Lists.newArrayList(email));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });

                        // Internal email with the PC link in the body and the mobile link in the
                        // QR image, as in buildUpMsgs.
                        innerEmails2MsgDO.forEach((email, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();

                            EmailMessageImpl messageParser = BesServiceFactory.getService(EmailMessageImpl.class);

                            // Two getUrl calls per internal email, as in the content-template
                            // path.
                            String pcUrl = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_PC);
                            String mobileUrl = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_MOBILE);
                            String cperCode = QRCodeImageHelper.generateQRCodeImage(mobileUrl, 200, 200);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    cperCode, pcUrl, msgTemp.getEmailTheme());

                            String msgContent = messageParser.parseMessage(msgTemp.getEmailRichText_tag(),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            // The subject again comes from the template, so every email from one
                            // call shares it.
                            constructMsgInfoGeneralField(messageInfo, new LocaleString(msgTemp.getEmailTheme()),
                                    new LocaleString(msgContent),
                                    source);

                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("email", Lists.newArrayList(email));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });
                    }

                    // 发送短信
                    if (sendChannel.contains(SMSSENDCHANNEL)) {
                        // Keyed by phone number, so duplicate numbers collapse into one SMS.
                        HashMap<String, EvalMsgContDO> outerTel2MsgDO = new HashMap<>(16);
                        HashMap<String, EvalMsgContDO> innerTel2MsgDO = new HashMap<>(16);
                        // 外部手机
                        realOutsiders.forEach(realOutsider -> {
                            if (HRStringUtils.isNotEmpty(realOutsider.getString("evalorouttel"))) {
                                EvalMsgContDO evalMsgContDO = new EvalMsgContDO();
                                evalMsgContDO.setPerName(realOutsider.getString("evaloroutname"));
                                String realOutsiderId = realOutsider.getString("id");
                                evalMsgContDO.setEvaluatorId(realOutsiderId);
                                evalMsgContDO.setEvalBodyId(realOutsider2EvalBody.get(realOutsiderId));
                                outerTel2MsgDO.put(realOutsider.getString("evalorouttel"), evalMsgContDO);
                            }
                        });

                        perContactMap.forEach((per, perContacts) -> {
                            if (CollectionUtils.isEmpty(perContacts)) {
                                return;
                            }
                            perContacts.forEach(perContact -> {
                                Object phone = perContact.get("phone");
                                if (Objects.nonNull(phone) && HRStringUtils.isNotEmpty(phone.toString())) {
                                    EvalMsgContDO evalMsgContDO = personId2MsgDO.get(per.toString());
                                    innerTel2MsgDO.put(phone.toString(), evalMsgContDO);
                                }
                            });
                        });

                        // The SMS title still uses the content's own name, while the body comes
                        // from msgTemp.getSmsTemplate.
                        outerTel2MsgDO.forEach((tel, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("%1$s_测评%2$s通知",
                                    "MsgSendDomainService_1",
                                    "hrmp-bes-business"),
                                    content.getString("contentname"), evalMsgOpEnum.getName()));

                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_OUT, "");
                            // The template's email theme fills the subject slot even for SMS.
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    "", url, msgTemp.getEmailTheme());

                            // The same template and mapping serve every content of every task in
                            // this call.
                            String msgContent = messageParser.parseMessage(msgTemp.getSmsTemplate(),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("phone", Lists.newArrayList(tel));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });

                        innerTel2MsgDO.forEach((tel, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("%1$s_测评%2$s通知",
                                    "MsgSendDomainService_1",
                                    "hrmp-bes-business"),
                                    content.getString("contentname"), evalMsgOpEnum.getName()));
                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            // Internal SMS links open the mobile page.
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_MOBILE);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    "", url, msgTemp.getEmailTheme());

                            String msgContent = messageParser.parseMessage(msgTemp.getSmsTemplate(),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("phone", Lists.newArrayList(tel));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });
                    }

                    // 发送消息中心
                    if (sendChannel.contains(SYSSENDCHANNEL)) {
                        // Message-center body from msgTemp.getSysTemplate, sent to each person
                        // that has a system user id.
                        perSysIdMap.forEach((perId, sysId) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));
                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            EvalMsgContDO msgDO = personId2MsgDO.get(perId.toString());

                            // PC link, dropped below for SUSPEND.
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_PC);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content,
                                    personId2MsgDO.get(perId.toString()).getPerName(), "", url,
                                    msgTemp.getEmailTheme());

                            String msgContent = messageParser.parseMessage(msgTemp.getSysTemplate(),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.MC.getNumber());
                            List<Long> userIds = new ArrayList<>(10);
                            userIds.add(sysId);
                            messageInfo.setUserIds(userIds);

                            //跳转地址
                            if (evalMsgOpEnum != EvalMsgOpEnum.SUSPEND) {
                                // SUSPEND again omits the content URL.
                                messageInfo.setContentUrl(url);
                            }
                            messageInfos.add(messageInfo);
                        });
                    }
                }
            }
        }
    }

    /**
     * @param evalMsgOpEnum     动作枚举
     * @param realOutsiderIds   选定的外部评价人主键id
     * @param realInnerIds      选定的内部评价人主键id
     * @param scene2SceneFieldMap   业务场景主键ID：Key -》<指标名称Key,行数据Key>：Value
     * @param contIds           内容主键id
     */
    private void buildUpMsgsByEvaluator(EvalMsgOpEnum evalMsgOpEnum, DynamicObject[] tasks, List<MessageInfo> messageInfos,
                                        Set<Long> realOutsiderIds, Set<Long> realInnerIds, Map<String, Map<String, String>> scene2SceneFieldMap,
                                        String source, Set<Long> contIds) {

        // Like buildUpMsgs, with three extra filters: contents whose id is not in contIds,
        // internal evaluators whose base-data id is not in realInnerIds, and external rows whose
        // id is not in realOutsiderIds are skipped. Everything else, including the per-content
        // scene lookup, matches buildUpMsgs.
        for (DynamicObject task : tasks) {
            if (HRStringUtils.equals("1", task.getString("realorcryptonym"))) {

                DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
                for (DynamicObject content : contents) {

                    // 判断内容
                    if (!contIds.contains(content.getLong("id"))) {
                        // The content id is compared as a Long, so contIds must hold the content
                        // entry ids as Long values.
                        continue;
                    }

                    String sendChannel = content.getString("sendchannel");
                    // The notice flag and channel are checked after the content filter, so a
                    // selected content with notices off still sends nothing.
                    if (!HRStringUtils.equals(content.getString("evalnoticemsg"), "1")
                            || !HRStringUtils.isNotEmpty(sendChannel)) {
                        continue;
                    }
                    DynamicObjectCollection realOutsiders = content.getDynamicObjectCollection("realoutsidersubentry");
                    DynamicObjectCollection evaluatorReals = content.getDynamicObjectCollection("evaluatorrealsubentry");
                    // 内部人员
                    Set<String> personIdStrs = new HashSet<>(16);
                    Set<Long> personIdLongs = new HashSet<>(16);

                    HashMap<String, EvalMsgContDO> personId2MsgDO = new HashMap<>(16);
                    HashMap<String, String> realOutsider2EvalBody = new HashMap<>(16);

                    // External eval bodies are still registered for every row; only the later
                    // email and SMS steps filter outsiders.
                    evaluatorReals.forEach(evaluatorReal -> {
                        DynamicObjectCollection inEvaluators = evaluatorReal.getDynamicObjectCollection("inevaluator");
                        for (DynamicObject inEvaluator : inEvaluators) {
                            // 过滤评价人
                            if (!realInnerIds.contains(inEvaluator.getLong("fbasedataid.id"))) {
                                // The filter compares the evaluator base-data id, the same value
                                // later set as the link's evaluator id, not the person id.
                                continue;
                            }
                            String personIdStr = inEvaluator.getString("fbasedataid.person.id");
                            Long personIdLong = inEvaluator.getLong("fbasedataid.person.id");
                            personIdStrs.add(personIdStr);
                            personIdLongs.add(personIdLong);
                            EvalMsgContDO msgContDO = new EvalMsgContDO();
                            msgContDO.setPerName(inEvaluator.getString("fbasedataid.person.name"));
                            msgContDO.setEvaluatorId(inEvaluator.getString("fbasedataid.id"));
                            msgContDO.setEvalBodyId(evaluatorReal.getString("evalbody.id"));
                            personId2MsgDO.put(personIdStr, msgContDO);
                        }

                        // 外部人员
                        setRealOutsider2EvalBody(realOutsider2EvalBody, evaluatorReal);

                    });

                    // Only selected persons are looked up, so the contacts and system ids of
                    // unselected internal evaluators are never fetched.
                    Map<Long, List<Map<String, Object>>> perContactMap = getPerContactInfoMap(new ArrayList<>(personIdStrs));

                    Map<Long, Long> perSysIdMap = getPerSysIdMap(personIdLongs);

                    // 发送邮件
                    if (sendChannel.contains(EMAILSENDCHANNEL)) {

                        HashMap<String, EvalMsgContDO> outerEmail2MsgDO = new HashMap<>(16);
                        HashMap<String, EvalMsgContDO> innerEmails2MsgDO = new HashMap<>(16);
                        // 外部邮箱
                        realOutsiders.forEach(realOutsider -> {
                            // 过滤评价人
                            if (!realOutsiderIds.contains(realOutsider.getLong("id"))) {
                                // Returning from the lambda skips only this outsider, and the
                                // forEach moves on to the next row.
                                return;
                            }
                            // A selected outsider without an email gets no email here but may
                            // still receive an SMS.
                            if (HRStringUtils.isNotEmpty(realOutsider.getString("evaloroutemail"))) {
                                EvalMsgContDO evalMsgContDO = new EvalMsgContDO();
                                evalMsgContDO.setPerName(realOutsider.getString("evaloroutname"));
                                String realOutsiderId = realOutsider.getString("id");
                                evalMsgContDO.setEvaluatorId(realOutsiderId);
                                evalMsgContDO.setEvalBodyId(realOutsider2EvalBody.get(realOutsiderId));
                                outerEmail2MsgDO.put(realOutsider.getString("evaloroutemail"), evalMsgContDO);
                            }
                        });

                        perContactMap.forEach((per, perContacts) -> {
                            if (CollectionUtils.isEmpty(perContacts)) {
                                return;
                            }
                            perContacts.forEach(perContact -> {
                                Object email = perContact.get("busemail");
                                if (Objects.nonNull(email) && HRStringUtils.isNotEmpty(email.toString())) {
                                    EvalMsgContDO evalMsgContDO = personId2MsgDO.get(per.toString());
                                    innerEmails2MsgDO.put(email.toString(), evalMsgContDO);
                                }
                            });
                        });

                        // From here on each address's email is built exactly as in buildUpMsgs.
                        outerEmail2MsgDO.forEach((email, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();

                            EmailMessageImpl messageParser = BesServiceFactory.getService(EmailMessageImpl.class);

                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_OUT, "");
                            String cperCode = QRCodeImageHelper.generateQRCodeImage(url, 200, 200);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    cperCode, url, content.getString("emailtheme"));

                            // The per-content scene lookup is the same as in buildUpMsgs.
                            Map<String, String> sceneFieldMap = scene2SceneFieldMap.get(content.getString("msgtemplate.usescene.id"));

                            String msgContent = messageParser.parseMessage(content.getString("emailrichtext_tag"),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            constructMsgInfoGeneralField(messageInfo, new LocaleString(content.getString("emailtheme")),
                                    new LocaleString(msgContent),
                                    source);

                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("email", Lists.newArrayList(email));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });

                        // Internal email with the PC link in the body and the mobile link in the
                        // QR image.
                        innerEmails2MsgDO.forEach((email, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();

                            EmailMessageImpl messageParser = BesServiceFactory.getService(EmailMessageImpl.class);

                            String pcUrl = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_PC);
                            String mobileUrl = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_MOBILE);
                            String cperCode = QRCodeImageHelper.generateQRCodeImage(mobileUrl, 200, 200);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    cperCode, pcUrl, content.getString("emailtheme"));

                            Map<String, String> sceneFieldMap = scene2SceneFieldMap.get(content.getString("msgtemplate.usescene.id"));

                            String msgContent = messageParser.parseMessage(content.getString("emailrichtext_tag"),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            constructMsgInfoGeneralField(messageInfo, new LocaleString(content.getString("emailtheme")),
                                    new LocaleString(msgContent),
                                    source);

                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("email", Lists.newArrayList(email));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });
                    }

                    // 发送短信
                    if (sendChannel.contains(SMSSENDCHANNEL)) {
                        HashMap<String, EvalMsgContDO> outerTel2MsgDO = new HashMap<>(16);
                        HashMap<String, EvalMsgContDO> innerTel2MsgDO = new HashMap<>(16);
                        // 外部手机
                        realOutsiders.forEach(realOutsider -> {
                            // 过滤评价人
                            if (!realOutsiderIds.contains(realOutsider.getLong("id"))) {
                                // Outsider filtering is repeated for SMS, because the email and
                                // SMS branches each walk the rows on their own.
                                return;
                            }
                            if (HRStringUtils.isNotEmpty(realOutsider.getString("evalorouttel"))) {
                                EvalMsgContDO evalMsgContDO = new EvalMsgContDO();
                                evalMsgContDO.setPerName(realOutsider.getString("evaloroutname"));
                                String realOutsiderId = realOutsider.getString("id");
                                evalMsgContDO.setEvaluatorId(realOutsiderId);
                                evalMsgContDO.setEvalBodyId(realOutsider2EvalBody.get(realOutsiderId));
                                outerTel2MsgDO.put(realOutsider.getString("evalorouttel"), evalMsgContDO);
                            }
                        });

                        perContactMap.forEach((per, perContacts) -> {
                            if (CollectionUtils.isEmpty(perContacts)) {
                                return;
                            }
                            perContacts.forEach(perContact -> {
                                Object phone = perContact.get("phone");
                                if (Objects.nonNull(phone) && HRStringUtils.isNotEmpty(phone.toString())) {
                                    EvalMsgContDO evalMsgContDO = personId2MsgDO.get(per.toString());
                                    innerTel2MsgDO.put(phone.toString(), evalMsgContDO);
                                }
                            });
                        });

                        // SMS messages for selected external numbers, titled with the content name
                        // and the operation.
                        outerTel2MsgDO.forEach((tel, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("%1$s_测评%2$s通知",
                                    "MsgSendDomainService_1",
                                    "hrmp-bes-business"),
                                    content.getString("contentname"), evalMsgOpEnum.getName()));

                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_OUT, "");
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    "", url, content.getString("emailtheme"));

                            Map<String, String> sceneFieldMap = scene2SceneFieldMap.get(content.getString("msgtemplate.usescene.id"));

                            String msgContent = messageParser.parseMessage(content.getString("smstemplate"),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("phone", Lists.newArrayList(tel));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });

                        // SMS messages for selected internal persons, with links to the mobile
                        // page.
                        innerTel2MsgDO.forEach((tel, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("%1$s_测评%2$s通知",
                                    "MsgSendDomainService_1",
                                    "hrmp-bes-business"),
                                    content.getString("contentname"), evalMsgOpEnum.getName()));
                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_MOBILE);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    "", url, content.getString("emailtheme"));

                            Map<String, String> sceneFieldMap = scene2SceneFieldMap.get(content.getString("msgtemplate.usescene.id"));

                            String msgContent = messageParser.parseMessage(content.getString("smstemplate"),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("phone", Lists.newArrayList(tel));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });
                    }

                    // 发送消息中心
                    if (sendChannel.contains(SYSSENDCHANNEL)) {
                        // Message-center notices go only to selected internal persons that have a
                        // system user id.
                        perSysIdMap.forEach((perId, sysId) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));
                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            EvalMsgContDO msgDO = personId2MsgDO.get(perId.toString());

                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_PC);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content,
                                            personId2MsgDO.get(perId.toString()).getPerName(),
                                            "", url, content.getString("emailtheme"));

                            Map<String, String> sceneFieldMap = scene2SceneFieldMap.get(content.getString("msgtemplate.usescene.id"));

                            String msgContent = messageParser.parseMessage(content.getString("systemplate"),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.MC.getNumber());
                            List<Long> userIds = new ArrayList<>(10);
                            userIds.add(sysId);
                            messageInfo.setUserIds(userIds);

                            //跳转地址
                            if (evalMsgOpEnum != EvalMsgOpEnum.SUSPEND) {
                                messageInfo.setContentUrl(url);
                            }
                            messageInfos.add(messageInfo);
                        });
                    }
                }
            }
        }
    }

    /**
     * @param evalMsgOpEnum     动作枚举
     * @param msgTemp           模板对象
     * @param realOutsiderIds   选定的外部评价人主键id
     * @param realInnerIds      选定的内部评价人主键id
     * @param sceneFieldMap     指标名称Key : 行数据Key
     * @param contIds           内容主键id
     */
    private void buildUpMsgsByMsgTempEvaluator(EvalMsgOpEnum evalMsgOpEnum, DynamicObject[] tasks,
                                               List<MessageInfo> messageInfos, EvalMsgTempDO msgTemp, Set<Long> realOutsiderIds,
                                               Set<Long> realInnerIds, Map<String, String> sceneFieldMap, String source,
                                               Set<Long> contIds) {

        // Combines the template source of buildUpMsgsByMsgTemp with the content and evaluator
        // filters of buildUpMsgsByEvaluator. contIds limits the contents, realInnerIds and
        // realOutsiderIds limit the recipients, and msgTemp supplies the channels, subject and
        // bodies.
        for (DynamicObject task : tasks) {
            if (HRStringUtils.equals("1", task.getString("realorcryptonym"))) {

                DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
                for (DynamicObject content : contents) {
                    // 判断内容
                    if (!contIds.contains(content.getLong("id"))) {
                        // The content filter runs before the template channel check; no
                        // evalnoticemsg check follows.
                        continue;
                    }
                    // The template channel string is the same for every content in the call.
                    String sendChannel = msgTemp.getSendChannel();
                    if (!HRStringUtils.isNotEmpty(sendChannel)) {
                        continue;
                    }
                    DynamicObjectCollection realOutsiders = content.getDynamicObjectCollection("realoutsidersubentry");
                    DynamicObjectCollection evaluatorReals = content.getDynamicObjectCollection("evaluatorrealsubentry");
                    // 内部人员
                    Set<String> personIdStrs = new HashSet<>(16);
                    Set<Long> personIdLongs = new HashSet<>(16);

                    HashMap<String, EvalMsgContDO> personId2MsgDO = new HashMap<>(16);
                    HashMap<String, String> realOutsider2EvalBody = new HashMap<>(16);

                    evaluatorReals.forEach(evaluatorReal -> {
                        DynamicObjectCollection inEvaluators = evaluatorReal.getDynamicObjectCollection("inevaluator");
                        for (DynamicObject inEvaluator : inEvaluators) {
                            // 过滤评价人
                            if (!realInnerIds.contains(inEvaluator.getLong("fbasedataid.id"))) {
                                // Internal evaluators are kept only when their base-data id is in
                                // realInnerIds.
                                continue;
                            }
                            String personIdStr = inEvaluator.getString("fbasedataid.person.id");
                            Long personIdLong = inEvaluator.getLong("fbasedataid.person.id");
                            personIdStrs.add(personIdStr);
                            personIdLongs.add(personIdLong);
                            EvalMsgContDO msgContDO = new EvalMsgContDO();
                            msgContDO.setPerName(inEvaluator.getString("fbasedataid.person.name"));
                            msgContDO.setEvaluatorId(inEvaluator.getString("fbasedataid.id"));
                            msgContDO.setEvalBodyId(evaluatorReal.getString("evalbody.id"));
                            personId2MsgDO.put(personIdStr, msgContDO);
                        }

                        // 外部人员
                        setRealOutsider2EvalBody(realOutsider2EvalBody, evaluatorReal);

                    });

                    // Looked up only for the persons that passed the filter above.
                    Map<Long, List<Map<String, Object>>> perContactMap = getPerContactInfoMap(new ArrayList<>(personIdStrs));

                    Map<Long, Long> perSysIdMap = getPerSysIdMap(personIdLongs);

                    // 发送邮件
                    if (sendChannel.contains(EMAILSENDCHANNEL)) {

                        HashMap<String, EvalMsgContDO> outerEmail2MsgDO = new HashMap<>(16);
                        HashMap<String, EvalMsgContDO> innerEmails2MsgDO = new HashMap<>(16);
                        // 外部邮箱
                        realOutsiders.forEach(realOutsider -> {
                            // 过滤评价人
                            if (!realOutsiderIds.contains(realOutsider.getLong("id"))) {
                                // Outsiders not in realOutsiderIds are skipped for email.
                                return;
                            }
                            if (HRStringUtils.isNotEmpty(realOutsider.getString("evaloroutemail"))) {
                                EvalMsgContDO evalMsgContDO = new EvalMsgContDO();
                                evalMsgContDO.setPerName(realOutsider.getString("evaloroutname"));
                                String realOutsiderId = realOutsider.getString("id");
                                evalMsgContDO.setEvaluatorId(realOutsiderId);
                                evalMsgContDO.setEvalBodyId(realOutsider2EvalBody.get(realOutsiderId));
                                outerEmail2MsgDO.put(realOutsider.getString("evaloroutemail"), evalMsgContDO);
                            }
                        });

                        perContactMap.forEach((per, perContacts) -> {
                            if (CollectionUtils.isEmpty(perContacts)) {
                                return;
                            }
                            perContacts.forEach(perContact -> {
                                Object email = perContact.get("busemail");
                                if (Objects.nonNull(email) && HRStringUtils.isNotEmpty(email.toString())) {
                                    EvalMsgContDO evalMsgContDO = personId2MsgDO.get(per.toString());
                                    innerEmails2MsgDO.put(email.toString(), evalMsgContDO);
                                }
                            });
                        });

                        // External email built from the template's subject and rich-text body.
                        outerEmail2MsgDO.forEach((email, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();

                            EmailMessageImpl messageParser = BesServiceFactory.getService(EmailMessageImpl.class);

                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_OUT, "");
                            String cperCode = QRCodeImageHelper.generateQRCodeImage(url, 200, 200);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    cperCode, url, msgTemp.getEmailTheme());

                            // The single caller-supplied sceneFieldMap drives the parse, whatever
                            // scene the content has.
                            String msgContent = messageParser.parseMessage(msgTemp.getEmailRichText_tag(),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            constructMsgInfoGeneralField(messageInfo, new LocaleString(msgTemp.getEmailTheme()),
                                    new LocaleString(msgContent),
                                    source);

                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("email", Lists.newArrayList(email));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });

                        // Internal email with the PC link in the body and the mobile link in the
                        // QR image.
                        innerEmails2MsgDO.forEach((email, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();

                            EmailMessageImpl messageParser = BesServiceFactory.getService(EmailMessageImpl.class);

                            String pcUrl = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_PC);
                            String mobileUrl = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_MOBILE);
                            String cperCode = QRCodeImageHelper.generateQRCodeImage(mobileUrl, 200, 200);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    cperCode, pcUrl, msgTemp.getEmailTheme());

                            String msgContent = messageParser.parseMessage(msgTemp.getEmailRichText_tag(),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            constructMsgInfoGeneralField(messageInfo, new LocaleString(msgTemp.getEmailTheme()),
                                    new LocaleString(msgContent),
                                    source);

                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("email", Lists.newArrayList(email));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });
                    }

                    // 发送短信
                    if (sendChannel.contains(SMSSENDCHANNEL)) {
                        HashMap<String, EvalMsgContDO> outerTel2MsgDO = new HashMap<>(16);
                        HashMap<String, EvalMsgContDO> innerTel2MsgDO = new HashMap<>(16);
                        // 外部手机
                        realOutsiders.forEach(realOutsider -> {
                            // 过滤评价人
                            if (!realOutsiderIds.contains(realOutsider.getLong("id"))) {
                                // Outsiders not in realOutsiderIds are skipped for SMS as well.
                                return;
                            }
                            if (HRStringUtils.isNotEmpty(realOutsider.getString("evalorouttel"))) {
                                EvalMsgContDO evalMsgContDO = new EvalMsgContDO();
                                evalMsgContDO.setPerName(realOutsider.getString("evaloroutname"));
                                String realOutsiderId = realOutsider.getString("id");
                                evalMsgContDO.setEvaluatorId(realOutsiderId);
                                evalMsgContDO.setEvalBodyId(realOutsider2EvalBody.get(realOutsiderId));
                                outerTel2MsgDO.put(realOutsider.getString("evalorouttel"), evalMsgContDO);
                            }
                        });

                        perContactMap.forEach((per, perContacts) -> {
                            if (CollectionUtils.isEmpty(perContacts)) {
                                return;
                            }
                            perContacts.forEach(perContact -> {
                                Object phone = perContact.get("phone");
                                if (Objects.nonNull(phone) && HRStringUtils.isNotEmpty(phone.toString())) {
                                    EvalMsgContDO evalMsgContDO = personId2MsgDO.get(per.toString());
                                    innerTel2MsgDO.put(phone.toString(), evalMsgContDO);
                                }
                            });
                        });

                        // SMS title from the content name, body from the template's SMS template.
                        outerTel2MsgDO.forEach((tel, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("%1$s_测评%2$s通知",
                                    "MsgSendDomainService_1",
                                    "hrmp-bes-business"),
                                    content.getString("contentname"), evalMsgOpEnum.getName()));

                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_OUT, "");
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                            "", url, msgTemp.getEmailTheme());

                            String msgContent = messageParser.parseMessage(msgTemp.getSmsTemplate(),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("phone", Lists.newArrayList(tel));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });

                        // Internal SMS links open the mobile page.
                        innerTel2MsgDO.forEach((tel, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("%1$s_测评%2$s通知",
                                    "MsgSendDomainService_1",
                                    "hrmp-bes-business"),
                                    content.getString("contentname"), evalMsgOpEnum.getName()));
                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_MOBILE);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                            "", url, msgTemp.getEmailTheme());

                            String msgContent = messageParser.parseMessage(msgTemp.getSmsTemplate(),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("phone", Lists.newArrayList(tel));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });
                    }

                    // 发送消息中心
                    if (sendChannel.contains(SYSSENDCHANNEL)) {
                        // Message-center notices built from msgTemp.getSysTemplate for selected
                        // persons that have a system user id.
                        perSysIdMap.forEach((perId, sysId) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));
                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            EvalMsgContDO msgDO = personId2MsgDO.get(perId.toString());

                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_PC);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content,
                                    personId2MsgDO.get(perId.toString()).getPerName(),
                                    "", url, msgTemp.getEmailTheme());

                            String msgContent = messageParser.parseMessage(msgTemp.getSysTemplate(),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.MC.getNumber());
                            List<Long> userIds = new ArrayList<>(10);
                            userIds.add(sysId);
                            messageInfo.setUserIds(userIds);

                            //跳转地址
                            if (evalMsgOpEnum != EvalMsgOpEnum.SUSPEND) {
                                messageInfo.setContentUrl(url);
                            }
                            messageInfos.add(messageInfo);
                        });
                    }
                }
            }
        }
    }

    /**
     * 仅当只有一个业务场景时发送，该场景的字段映射用于所有消息
     *
     * @param evalMsgOpEnum     动作枚举
     * @param realOutsiderIds   选定的外部评价人主键id
     * @param realInnerIds      选定的内部评价人主键id
     * @param scene2SceneFieldMap   业务场景主键ID：Key -》<指标名称Key,行数据Key>：Value
     * @param contIds           内容主键id
     */
    private void buildUpMsgsByEvaluatorScene(EvalMsgOpEnum evalMsgOpEnum, DynamicObject[] tasks,
                                             List<MessageInfo> messageInfos, Set<Long> realOutsiderIds, Set<Long> realInnerIds,
                                             Map<String, Map<String, String>> scene2SceneFieldMap, String source,
                                             Set<Long> contIds) {

        // Nothing is built unless scene2SceneFieldMap holds exactly one entry. With zero or
        // several scenes the method returns at once, the caller's list stays empty, and send
        // returns null.
        if (Objects.isNull(scene2SceneFieldMap) || scene2SceneFieldMap.size() != 1) {
            return;
        }

        // After that guard, the walk and the filters match buildUpMsgsByEvaluator; only the choice
        // of field mapping differs.
        for (DynamicObject task : tasks) {
            if (HRStringUtils.equals("1", task.getString("realorcryptonym"))) {

                DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
                for (DynamicObject content : contents) {

                    // 判断内容
                    if (!contIds.contains(content.getLong("id"))) {
                        // Contents outside contIds are skipped, as in the other evaluator-filtered
                        // builders.
                        continue;
                    }

                    String sendChannel = content.getString("sendchannel");
                    // The content's own notice flag and channel still gate sending.
                    if (!HRStringUtils.equals(content.getString("evalnoticemsg"), "1")
                            || !HRStringUtils.isNotEmpty(sendChannel)) {
                        continue;
                    }
                    DynamicObjectCollection realOutsiders = content.getDynamicObjectCollection("realoutsidersubentry");
                    DynamicObjectCollection evaluatorReals = content.getDynamicObjectCollection("evaluatorrealsubentry");
                    // 内部人员
                    Set<String> personIdStrs = new HashSet<>(16);
                    Set<Long> personIdLongs = new HashSet<>(16);

                    HashMap<String, EvalMsgContDO> personId2MsgDO = new HashMap<>(16);
                    HashMap<String, String> realOutsider2EvalBody = new HashMap<>(16);

                    evaluatorReals.forEach(evaluatorReal -> {
                        DynamicObjectCollection inEvaluators = evaluatorReal.getDynamicObjectCollection("inevaluator");
                        for (DynamicObject inEvaluator : inEvaluators) {
                            // 过滤评价人
                            if (!realInnerIds.contains(inEvaluator.getLong("fbasedataid.id"))) {
                                // Internal evaluators outside realInnerIds are skipped.
                                continue;
                            }
                            String personIdStr = inEvaluator.getString("fbasedataid.person.id");
                            Long personIdLong = inEvaluator.getLong("fbasedataid.person.id");
                            personIdStrs.add(personIdStr);
                            personIdLongs.add(personIdLong);
                            EvalMsgContDO msgContDO = new EvalMsgContDO();
                            msgContDO.setPerName(inEvaluator.getString("fbasedataid.person.name"));
                            msgContDO.setEvaluatorId(inEvaluator.getString("fbasedataid.id"));
                            msgContDO.setEvalBodyId(evaluatorReal.getString("evalbody.id"));
                            personId2MsgDO.put(personIdStr, msgContDO);
                        }

                        // 外部人员
                        setRealOutsider2EvalBody(realOutsider2EvalBody, evaluatorReal);
                    });

                    // Contacts and system ids are fetched only for the selected persons.
                    Map<Long, List<Map<String, Object>>> perContactMap = getPerContactInfoMap(new ArrayList<>(personIdStrs));

                    Map<Long, Long> perSysIdMap = getPerSysIdMap(personIdLongs);

                    // 发送邮件
                    if (sendChannel.contains(EMAILSENDCHANNEL)) {

                        HashMap<String, EvalMsgContDO> outerEmail2MsgDO = new HashMap<>(16);
                        HashMap<String, EvalMsgContDO> innerEmails2MsgDO = new HashMap<>(16);
                        // 外部邮箱
                        realOutsiders.forEach(realOutsider -> {
                            // 过滤评价人
                            if (!realOutsiderIds.contains(realOutsider.getLong("id"))) {
                                // Outsiders outside realOutsiderIds get no email.
                                return;
                            }
                            if (HRStringUtils.isNotEmpty(realOutsider.getString("evaloroutemail"))) {
                                EvalMsgContDO evalMsgContDO = new EvalMsgContDO();
                                evalMsgContDO.setPerName(realOutsider.getString("evaloroutname"));
                                String realOutsiderId = realOutsider.getString("id");
                                evalMsgContDO.setEvaluatorId(realOutsiderId);
                                evalMsgContDO.setEvalBodyId(realOutsider2EvalBody.get(realOutsiderId));
                                outerEmail2MsgDO.put(realOutsider.getString("evaloroutemail"), evalMsgContDO);
                            }
                        });

                        perContactMap.forEach((per, perContacts) -> {
                            if (CollectionUtils.isEmpty(perContacts)) {
                                return;
                            }
                            perContacts.forEach(perContact -> {
                                Object email = perContact.get("busemail");
                                if (Objects.nonNull(email) && HRStringUtils.isNotEmpty(email.toString())) {
                                    EvalMsgContDO evalMsgContDO = personId2MsgDO.get(per.toString());
                                    innerEmails2MsgDO.put(email.toString(), evalMsgContDO);
                                }
                            });
                        });

                        outerEmail2MsgDO.forEach((email, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();

                            EmailMessageImpl messageParser = BesServiceFactory.getService(EmailMessageImpl.class);

                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_OUT, "");
                            String cperCode = QRCodeImageHelper.generateQRCodeImage(url, 200, 200);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    cperCode, url, content.getString("emailtheme"));

                            // Starts from an empty map and replaces it with each value in turn.
                            // Because the guard allows exactly one entry, the loop always leaves
                            // that entry's mapping, whatever scene the content itself uses.
                            Map<String, String> sceneFieldMap = new HashMap<>(16);

                            for (Map<String, String> value : scene2SceneFieldMap.values()) {
                                sceneFieldMap = value;
                            }

                            // The content's rich-text email template is parsed with that single
                            // mapping.
                            String msgContent = messageParser.parseMessage(content.getString("emailrichtext_tag"),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            constructMsgInfoGeneralField(messageInfo, new LocaleString(content.getString("emailtheme")),
                                    new LocaleString(msgContent),
                                    source);

                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("email", Lists.newArrayList(email));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });

                        // Internal email with the PC link in the body and the mobile link in the
                        // QR image.
                        innerEmails2MsgDO.forEach((email, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();

                            EmailMessageImpl messageParser = BesServiceFactory.getService(EmailMessageImpl.class);

                            String pcUrl = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_PC);
                            String mobileUrl = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_MOBILE);
                            String cperCode = QRCodeImageHelper.generateQRCodeImage(mobileUrl, 200, 200);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    cperCode, pcUrl, content.getString("emailtheme"));

                            Map<String, String> sceneFieldMap = new HashMap<>(16);

                            for (Map<String, String> value : scene2SceneFieldMap.values()) {
                                sceneFieldMap = value;
                            }

                            String msgContent = messageParser.parseMessage(content.getString("emailrichtext_tag"),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            constructMsgInfoGeneralField(messageInfo, new LocaleString(content.getString("emailtheme")),
                                    new LocaleString(msgContent),
                                    source);

                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("email", Lists.newArrayList(email));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });
                    }

                    // 发送短信
                    if (sendChannel.contains(SMSSENDCHANNEL)) {
                        HashMap<String, EvalMsgContDO> outerTel2MsgDO = new HashMap<>(16);
                        HashMap<String, EvalMsgContDO> innerTel2MsgDO = new HashMap<>(16);
                        // 外部手机
                        realOutsiders.forEach(realOutsider -> {
                            // 过滤评价人
                            if (!realOutsiderIds.contains(realOutsider.getLong("id"))) {
                                // Outsiders outside realOutsiderIds get no SMS.
                                return;
                            }
                            if (HRStringUtils.isNotEmpty(realOutsider.getString("evalorouttel"))) {
                                EvalMsgContDO evalMsgContDO = new EvalMsgContDO();
                                evalMsgContDO.setPerName(realOutsider.getString("evaloroutname"));
                                String realOutsiderId = realOutsider.getString("id");
                                evalMsgContDO.setEvaluatorId(realOutsiderId);
                                evalMsgContDO.setEvalBodyId(realOutsider2EvalBody.get(realOutsiderId));
                                outerTel2MsgDO.put(realOutsider.getString("evalorouttel"), evalMsgContDO);
                            }
                        });

                        perContactMap.forEach((per, perContacts) -> {
                            if (CollectionUtils.isEmpty(perContacts)) {
                                return;
                            }
                            perContacts.forEach(perContact -> {
                                Object phone = perContact.get("phone");
                                if (Objects.nonNull(phone) && HRStringUtils.isNotEmpty(phone.toString())) {
                                    EvalMsgContDO evalMsgContDO = personId2MsgDO.get(per.toString());
                                    innerTel2MsgDO.put(phone.toString(), evalMsgContDO);
                                }
                            });
                        });

                        outerTel2MsgDO.forEach((tel, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("%1$s_测评%2$s通知",
                                    "MsgSendDomainService_1",
                                    "hrmp-bes-business"),
                                    content.getString("contentname"), evalMsgOpEnum.getName()));

                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_OUT, "");
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    "", url, content.getString("emailtheme"));

                            // The same single-entry mapping is picked for SMS.
                            Map<String, String> sceneFieldMap = new HashMap<>(16);
                            for (Map<String, String> value : scene2SceneFieldMap.values()) {
                                sceneFieldMap = value;
                            }

                            String msgContent = messageParser.parseMessage(content.getString("smstemplate"),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("phone", Lists.newArrayList(tel));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });

                        innerTel2MsgDO.forEach((tel, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("%1$s_测评%2$s通知",
                                    "MsgSendDomainService_1",
                                    "hrmp-bes-business"),
                                    content.getString("contentname"), evalMsgOpEnum.getName()));
                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_MOBILE);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    "", url, content.getString("emailtheme"));

                            // The internal SMS uses the same single mapping.
                            Map<String, String> sceneFieldMap = new HashMap<>(16);
                            for (Map<String, String> value : scene2SceneFieldMap.values()) {
                                sceneFieldMap = value;
                            }

                            String msgContent = messageParser.parseMessage(content.getString("smstemplate"),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("phone", Lists.newArrayList(tel));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });
                    }

                    // 发送消息中心
                    if (sendChannel.contains(SYSSENDCHANNEL)) {
                        // Message-center notices for selected persons that have a system user id,
                        // using the single mapping.
                        perSysIdMap.forEach((perId, sysId) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));
                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            EvalMsgContDO msgDO = personId2MsgDO.get(perId.toString());

                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_PC);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content,
                                    personId2MsgDO.get(perId.toString()).getPerName(),
                                    "", url, content.getString("emailtheme"));

                            // Picks the single mapping once more for the message-center body.
                            Map<String, String> sceneFieldMap = new HashMap<>(16);
                            for (Map<String, String> value : scene2SceneFieldMap.values()) {
                                sceneFieldMap = value;
                            }

                            String msgContent = messageParser.parseMessage(content.getString("systemplate"),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.MC.getNumber());
                            List<Long> userIds = new ArrayList<>(10);
                            userIds.add(sysId);
                            messageInfo.setUserIds(userIds);

                            //跳转地址
                            if (evalMsgOpEnum != EvalMsgOpEnum.SUSPEND) {
                                // Runs for every operation except SUSPEND.
                                messageInfo.setContentUrl(url);
                            }
                            messageInfos.add(messageInfo);
                        });
                    }
                }
            }
        }
    }

    /**
     * 字段映射取自 scene2SceneFieldMap 的最后一个值
     *
     * @param evalMsgOpEnum     动作枚举
     * @param scene2SceneFieldMap 业务场景主键ID：Key -》<指标名称Key,行数据Key>：Value
     */
    private void buildUpMsgsScene(EvalMsgOpEnum evalMsgOpEnum, DynamicObject[] tasks, List<MessageInfo> messageInfos,
                                  Map<String, Map<String, String>> scene2SceneFieldMap, String source) {

        // Same walk as buildUpMsgs, with no evaluator or content filter. The field mapping,
        // however, comes from the values of scene2SceneFieldMap instead of being looked up by each
        // content's scene id.
        for (DynamicObject task : tasks) {
            if (HRStringUtils.equals("1", task.getString("realorcryptonym"))) {

                DynamicObjectCollection contents = task.getDynamicObjectCollection("contententryentity");
                for (DynamicObject content : contents) {

                    String sendChannel = content.getString("sendchannel");
                    // Contents gate on evalnoticemsg "1" and a non-empty channel, exactly as in
                    // buildUpMsgs.
                    if (!HRStringUtils.equals(content.getString("evalnoticemsg"), "1")
                            || !HRStringUtils.isNotEmpty(sendChannel)) {
                        continue;
                    }
                    DynamicObjectCollection realOutsiders = content.getDynamicObjectCollection("realoutsidersubentry");
                    DynamicObjectCollection evaluatorReals = content.getDynamicObjectCollection("evaluatorrealsubentry");
                    // 内部人员
                    Set<String> personIdStrs = new HashSet<>(16);
                    Set<Long> personIdLongs = new HashSet<>(16);

                    HashMap<String, EvalMsgContDO> personId2MsgDO = new HashMap<>(16);
                    HashMap<String, String> realOutsider2EvalBody = new HashMap<>(16);

                    // Every internal evaluator of every row is collected, since this path has no
                    // evaluator filter.
                    evaluatorReals.forEach(evaluatorReal -> {
                        DynamicObjectCollection inEvaluators = evaluatorReal.getDynamicObjectCollection("inevaluator");
                        for (DynamicObject inEvaluator : inEvaluators) {
                            String personIdStr = inEvaluator.getString("fbasedataid.person.id");
                            Long personIdLong = inEvaluator.getLong("fbasedataid.person.id");
                            personIdStrs.add(personIdStr);
                            personIdLongs.add(personIdLong);
                            EvalMsgContDO msgContDO = new EvalMsgContDO();
                            msgContDO.setPerName(inEvaluator.getString("fbasedataid.person.name"));
                            msgContDO.setEvaluatorId(inEvaluator.getString("fbasedataid.id"));
                            msgContDO.setEvalBodyId(evaluatorReal.getString("evalbody.id"));
                            personId2MsgDO.put(personIdStr, msgContDO);
                        }

                        // 外部人员
                        setRealOutsider2EvalBody(realOutsider2EvalBody, evaluatorReal);

                    });

                    Map<Long, List<Map<String, Object>>> perContactMap = getPerContactInfoMap(new ArrayList<>(personIdStrs));

                    Map<Long, Long> perSysIdMap = getPerSysIdMap(personIdLongs);

                    // 发送邮件
                    if (sendChannel.contains(EMAILSENDCHANNEL)) {

                        // Keyed by address, so duplicate addresses send one email.
                        HashMap<String, EvalMsgContDO> outerEmail2MsgDO = new HashMap<>(16);
                        HashMap<String, EvalMsgContDO> innerEmails2MsgDO = new HashMap<>(16);
                        // 外部邮箱
                        realOutsiders.forEach(realOutsider -> {
                            if (HRStringUtils.isNotEmpty(realOutsider.getString("evaloroutemail"))) {
                                EvalMsgContDO evalMsgContDO = new EvalMsgContDO();
                                evalMsgContDO.setPerName(realOutsider.getString("evaloroutname"));
                                String realOutsiderId = realOutsider.getString("id");
                                evalMsgContDO.setEvaluatorId(realOutsiderId);
                                evalMsgContDO.setEvalBodyId(realOutsider2EvalBody.get(realOutsiderId));
                                outerEmail2MsgDO.put(realOutsider.getString("evaloroutemail"), evalMsgContDO);
                            }
                        });

                        perContactMap.forEach((per, perContacts) -> {
                            if (CollectionUtils.isEmpty(perContacts)) {
                                return;
                            }
                            perContacts.forEach(perContact -> {
                                Object email = perContact.get("busemail");
                                if (Objects.nonNull(email) && HRStringUtils.isNotEmpty(email.toString())) {
                                    EvalMsgContDO evalMsgContDO = personId2MsgDO.get(per.toString());
                                    innerEmails2MsgDO.put(email.toString(), evalMsgContDO);
                                }
                            });
                        });

                        outerEmail2MsgDO.forEach((email, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();

                            EmailMessageImpl messageParser = BesServiceFactory.getService(EmailMessageImpl.class);

                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_OUT, "");
                            String cperCode = QRCodeImageHelper.generateQRCodeImage(url, 200, 200);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    cperCode, url, content.getString("emailtheme"));

                            // The loop leaves whichever value the map's iteration yields last, so
                            // with several scenes that order decides the mapping. With no entries,
                            // the empty map set here is used. Example: a single entry S gives S's
                            // mapping to every content.
                            Map<String, String> sceneFieldMap = new HashMap<>(16);
                            for (Map<String, String> value : scene2SceneFieldMap.values()) {
                                sceneFieldMap = value;
                            }

                            // The content's own email template is filled through the mapping
                            // chosen above.
                            String msgContent = messageParser.parseMessage(content.getString("emailrichtext_tag"),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            constructMsgInfoGeneralField(messageInfo, new LocaleString(content.getString("emailtheme")),
                                    new LocaleString(msgContent),
                                    source);

                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("email", Lists.newArrayList(email));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });

                        innerEmails2MsgDO.forEach((email, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();

                            EmailMessageImpl messageParser = BesServiceFactory.getService(EmailMessageImpl.class);

                            String pcUrl = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_PC);
                            String mobileUrl = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_MOBILE);
                            String cperCode = QRCodeImageHelper.generateQRCodeImage(mobileUrl, 200, 200);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    cperCode, pcUrl, content.getString("emailtheme"));

                            // The internal email picks its mapping the same way.
                            Map<String, String> sceneFieldMap = new HashMap<>(16);
                            for (Map<String, String> value : scene2SceneFieldMap.values()) {
                                sceneFieldMap = value;
                            }

                            String msgContent = messageParser.parseMessage(content.getString("emailrichtext_tag"),
                                    sceneFieldMapValue,
                                    sceneFieldMap,
                                    null);

                            constructMsgInfoGeneralField(messageInfo, new LocaleString(content.getString("emailtheme")),
                                    new LocaleString(msgContent),
                                    source);

                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.EMAIL.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("email", Lists.newArrayList(email));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });
                    }

                    // 发送短信
                    if (sendChannel.contains(SMSSENDCHANNEL)) {
                        // Keyed by phone number, so duplicate numbers send one SMS.
                        HashMap<String, EvalMsgContDO> outerTel2MsgDO = new HashMap<>(16);
                        HashMap<String, EvalMsgContDO> innerTel2MsgDO = new HashMap<>(16);
                        // 外部手机
                        realOutsiders.forEach(realOutsider -> {
                            if (HRStringUtils.isNotEmpty(realOutsider.getString("evalorouttel"))) {
                                EvalMsgContDO evalMsgContDO = new EvalMsgContDO();
                                evalMsgContDO.setPerName(realOutsider.getString("evaloroutname"));
                                String realOutsiderId = realOutsider.getString("id");
                                evalMsgContDO.setEvaluatorId(realOutsiderId);
                                evalMsgContDO.setEvalBodyId(realOutsider2EvalBody.get(realOutsiderId));
                                outerTel2MsgDO.put(realOutsider.getString("evalorouttel"), evalMsgContDO);
                            }
                        });

                        perContactMap.forEach((per, perContacts) -> {
                            if (CollectionUtils.isEmpty(perContacts)) {
                                return;
                            }
                            perContacts.forEach(perContact -> {
                                Object phone = perContact.get("phone");
                                if (Objects.nonNull(phone) && HRStringUtils.isNotEmpty(phone.toString())) {
                                    EvalMsgContDO evalMsgContDO = personId2MsgDO.get(per.toString());
                                    innerTel2MsgDO.put(phone.toString(), evalMsgContDO);
                                }
                            });
                        });

                        outerTel2MsgDO.forEach((tel, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("%1$s_测评%2$s通知",
                                    "MsgSendDomainService_1",
                                    "hrmp-bes-business"),
                                    content.getString("contentname"), evalMsgOpEnum.getName()));

                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_OUT, "");
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    "", url, content.getString("emailtheme"));

                            // The SMS mapping comes from the same last-value loop.
                            Map<String, String> sceneFieldMap = new HashMap<>(16);
                            for (Map<String, String> value : scene2SceneFieldMap.values()) {
                                sceneFieldMap = value;
                            }

                            String msgContent = messageParser.parseMessage(content.getString("smstemplate"),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("phone", Lists.newArrayList(tel));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });

                        innerTel2MsgDO.forEach((tel, msgDO) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("%1$s_测评%2$s通知",
                                    "MsgSendDomainService_1",
                                    "hrmp-bes-business"),
                                    content.getString("contentname"), evalMsgOpEnum.getName()));

                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            // Internal SMS links open the mobile page.
                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_MOBILE);

                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content, msgDO.getPerName(),
                                    "", url, content.getString("emailtheme"));

                            Map<String, String> sceneFieldMap = new HashMap<>(16);
                            for (Map<String, String> value : scene2SceneFieldMap.values()) {
                                sceneFieldMap = value;
                            }

                            String msgContent = messageParser.parseMessage(content.getString("smstemplate"),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
                            Map<String, Object> map = new HashMap<>(16);
                            map.put("phone", Lists.newArrayList(tel));
                            messageInfo.setParams(map);
                            messageInfos.add(messageInfo);
                        });
                    }

                    // 发送消息中心
                    if (sendChannel.contains(SYSSENDCHANNEL)) {
                        // Message-center notices for every internal person that has a system user
                        // id.
                        perSysIdMap.forEach((perId, sysId) -> {
                            MessageInfo messageInfo = new MessageInfo();
                            LocaleString title = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));
                            OtherMessageImpl messageParser = BesServiceFactory.getService(OtherMessageImpl.class);
                            EvalMsgContDO msgDO = personId2MsgDO.get(perId.toString());

                            String url = getUrl(task, content, msgDO, EvaluatorType.SYSTEM_IN, OPENFORMTYPE_PC);
                            Map<String, Object> sceneFieldMapValue = constructSceneFieldValueMap(task, content,
                                    personId2MsgDO.get(perId.toString()).getPerName(),
                                    "", url, content.getString("emailtheme"));

                            // The message-center mapping also comes from the last-value loop.
                            Map<String, String> sceneFieldMap = new HashMap<>(16);
                            for (Map<String, String> value : scene2SceneFieldMap.values()) {
                                sceneFieldMap = value;
                            }

                            String msgContent = messageParser.parseMessage(content.getString("systemplate"),
                                    sceneFieldMapValue, sceneFieldMap, null);

                            constructMsgInfoGeneralField(messageInfo, title, new LocaleString(msgContent), source);
                            LocaleString tag = new LocaleString(String.format(ResManager.loadKDString("测评%s通知",
                                    "MsgSendDomainService_0",
                                    "hrmp-bes-business"),
                                    evalMsgOpEnum.getName()));

                            messageInfo.setMessageTag(tag);
                            messageInfo.setNotifyType(MessageChannels.MC.getNumber());
                            List<Long> userIds = new ArrayList<>(10);
                            userIds.add(sysId);
                            messageInfo.setUserIds(userIds);

                            //跳转地址
                            if (evalMsgOpEnum != EvalMsgOpEnum.SUSPEND) {
                                messageInfo.setContentUrl(url);
                            }
                            messageInfos.add(messageInfo);
                        });
                    }
                }
            }
        }
    }

    /**
     * 封装外部人员id与其评价体
     */
    private void setRealOutsider2EvalBody(HashMap<String, String> realOutsider2EvalBody,
                                          DynamicObject evaluatorReal) {
        // outevaluator_tag holds comma-separated ids that are later matched against
        // realoutsidersubentry row ids. Each id is trimmed and mapped to this row's evalbody.id.
        // Example: "11,,12, 13" maps 11, 12 and 13 to the row's eval body, and the empty piece is
        // dropped.
        String evaluatorOuter = evaluatorReal.getString("outevaluator_tag");
        // An empty tag leaves the map unchanged, so outsiders not listed on any row keep no eval
        // body.
        if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
            List<String> evaluatorOuterList = Lists.newArrayListWithExpectedSize(10);
            String[] evaluatorOuters = evaluatorOuter.split(",");
            for (String evaluatorOuterId : evaluatorOuters) {
                // Empty pieces, such as those from consecutive commas, are dropped before
                // trimming.
                if (HRStringUtils.isNotEmpty(evaluatorOuterId)) {
                    evaluatorOuterList.add(evaluatorOuterId.trim());
                }
            }
            // put overwrites, so when an id appears on several rows, the eval body of the last row
            // processed wins.
            evaluatorOuterList.forEach(evaltorOuterId -> {
                realOutsider2EvalBody.put(evaltorOuterId, evaluatorReal.getString("evalbody.id"));
            });
        }
    }

    /**
     *
     * @param task             测评任务
     * @param content          测评内容
     * @param msgDO            测评联系人
     * @param evaluatorType    评价人类型
     * @param openFormType     打开页面类型
     * @return 测评链接
     */
    private String getUrl(DynamicObject task, DynamicObject content, EvalMsgContDO msgDO, EvaluatorType evaluatorType,
                          String openFormType) {
        // Assembles the link parameters and asks EvalLinkService for the link. The evaluator type
        // decides the login configuration, the open-form type decides the page, and the task,
        // content, evaluator and optional eval body identify what the link opens.
        RealEvalLinkParam realEvalLinkParam = new RealEvalLinkParam();
        // 放开评价人
        realEvalLinkParam.setHasEvaluator(Boolean.TRUE);
        // Every link built here has hasEvaluator set to TRUE and names a specific evaluator.
        realEvalLinkParam.setEvaluatorType(evaluatorType);
        // Only external links get the soeem_eval login configuration; internal links leave it
        // unset.
        if (EvaluatorType.SYSTEM_OUT == evaluatorType) {
            realEvalLinkParam.setLoginConfigNumber("soeem_eval");
        }
        // The open-form type is stored as given, including the empty string used for external
        // messages.
        realEvalLinkParam.setOpenFormType(openFormType);

        // Example: "1" sets only the PC page soeem_evalonlinepc, "2" sets only the mobile page
        // soeem_evalonlinepc_mobile, and the empty string sets neither.
        if (OPENFORMTYPE_PC.equals(openFormType)) {
            realEvalLinkParam.setPcPage("soeem_evalonlinepc");
        } else if (OPENFORMTYPE_MOBILE.equals(openFormType)) {
            realEvalLinkParam.setMobilePage("soeem_evalonlinepc_mobile");
        }

        // The task and content ids are read as strings from the DynamicObjects' id fields.
        realEvalLinkParam.setEvalTaskId(task.getString("id"));

        realEvalLinkParam.setEvalContentId(content.getString("id"));
        // The evaluator id from msgDO is the inevaluator base-data id for internal recipients and
        // the realoutsidersubentry row id for external ones.
        realEvalLinkParam.setEvaluatorId(msgDO.getEvaluatorId());

        // 企业评价体
        if (HRStringUtils.isNotEmpty(msgDO.getEvalBodyId())) {
            // Set only when non-empty; external evaluators that no evaluatorreal row lists carry
            // no eval body.
            realEvalLinkParam.setEvalBodyId(msgDO.getEvalBodyId());
        }
        // Called once per link, so an internal email costs two calls (PC and mobile) and every
        // other message costs one.
        String url = evalLinkService.genEvalLink(realEvalLinkParam);
        // Logs the full parameter object next to the link, which lets a maintainer match a sent
        // link to its inputs.
        log.info("EvalMsgSendDomainService getUrl realEvalLinkParam:{} url:{}", realEvalLinkParam, url);
        return url;
    }
}
