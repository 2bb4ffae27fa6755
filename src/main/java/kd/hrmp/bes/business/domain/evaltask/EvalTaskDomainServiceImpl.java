/*
 * Builds and runs evaluation tasks stored in bes_evaltask. Creation paths check a request map,
 * copy template rows into a newly added content row, fill content, evaluator and object entries,
 * and save once. Lifecycle paths (start, suspend, complete, terminate, deadline change) update
 * status on the task objects, then pass those objects to the subtask and track domain services,
 * and finish with a recalculation that rewrites progress and head-count fields. Relation
 * adjustment first checks deletions against stored progress, then rewrites content entries in
 * memory and saves them in a transaction. Only after that does it send messages and assign roles
 * for the tasks that passed.
 */
package kd.hrmp.bes.business.domain.evaltask;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kingdee.bos.qing.util.MapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.application.external.BesHRPIPersonService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.EvalContentSeqEntityService;
import kd.hrmp.bes.business.domain.evalsubtask.EvalSubTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.IEvalSubTaskDomainService;
import kd.hrmp.bes.business.domain.evalsubtask.ITrackDomainService;
import kd.hrmp.bes.business.domain.evalsubtask.TrackDomainServiceImpl;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;
import kd.hrmp.bes.business.domain.evaltpl.EvalTplDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltpl.IEvalTplDomainService;
import kd.hrmp.bes.business.domain.msg.BesEvalMsgSendDomainService;
import kd.hrmp.bes.common.dto.evalrel.AdjustEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.DeleteEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.EvalBodyInfo;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectDto;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectInfo;
import kd.hrmp.bes.common.dto.evalrel.EvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.EvaluatorAnonymousDto;
import kd.hrmp.bes.common.dto.evalrel.EvaluatorDto;
import kd.hrmp.bes.common.dto.evalrel.EvaluatorInfo;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;
import kd.hrmp.bes.common.enums.ProcessModeEnum;
import kd.hrmp.bes.common.utils.DynamicObjectIdUtils;
import kd.hrmp.bes.common.utils.NumUtil;
import kd.hrmp.bes.common.utils.OuterEvalFieldUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;

public class EvalTaskDomainServiceImpl implements IEvalTaskDomainService {

    private static final Log log = LogFactory.getLog(EvalTaskDomainServiceImpl.class);

    /**
     * Template service whose queryTplDynamicObjId supplies the template object that
     * evalTaskTplInfoSetValue re-keys in place and copies into a new task.
     */
    private static final IEvalTplDomainService TPL_DOMAIN_SERVICE = new EvalTplDomainServiceImpl();

    /**
     * Helper for bes_evaltask used to create empty task objects, save new tasks and load tasks for
     * relation adjustment; REPOSITORY_TASK below targets the same entity and serves the read-only
     * queries of evaluated-object rows.
     */
    public static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER = new HRBaseServiceHelper("bes_evaltask");

    /**
     * Sends the BEGIN messages in sendMsg once an adjusted task has been saved.
     */
    private static final BesEvalMsgSendDomainService besEvalMsgSendDomainService = new BesEvalMsgSendDomainService();

    /**
     * Collaborators are fetched from BesServiceFactory when the instance is built. Where both the
     * subtask service and the track service are needed, the subtask service is called first and
     * both receive the same input (the same EvalTaskDependOnDbData, or the same partitioned task
     * map).
     */
    private final EvalTaskEntityService evalTaskEntityService = BesServiceFactory.getService(EvalTaskEntityService.class);

    private final IEvalSubTaskDomainService evalSubTaskDomainService = BesServiceFactory.getService(EvalSubTaskDomainServiceImpl.class);

    private final ITrackDomainService trackDomainService = BesServiceFactory.getService(TrackDomainServiceImpl.class);

    private final BesHRPIPersonService besHRPIPersonService = BesServiceFactory.getService(BesHRPIPersonService.class);

    private final EvalContentSeqEntityService evalContentSeqEntityService = BesServiceFactory.getService(EvalContentSeqEntityService.class);

    /**
     * Queried by the delete checks for subtasks whose taskstatus is C or D, which counts as the
     * evaluator having already evaluated.
     */
    private static final HRBaseServiceHelper REPOSITORY_SUB_TASK = HRBaseServiceHelper.create("bes_evalsubtask");

    private static final HRBaseServiceHelper REPOSITORY_TASK = HRBaseServiceHelper.create("bes_evaltask");

    /**
     * Evaluation dimension records, looked up by name when filling the discontent multi-basedata
     * field of a new content row.
     */
    private static final HRBaseServiceHelper BES_EVALCONT = new HRBaseServiceHelper("bes_evaledobjdiscont");

    /**
     * Static fixed pool with a single thread, shared by every instance, so queued role assignments
     * run one at a time and apart from the thread that started the tasks.
     */
    private static ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("BES_EVALTASKDOMAINSERVICEIMPL_POOL", 1);

    @Override
    public Map<String, Object> createEvalTaskPerAnonymous(Map<String, Object> evalParam) {
        log.info("EvalTaskDomainServiceImpl createEvalTaskPerAnonymous start evalParam is :", evalParam.toString());
        // checkType 2 selects the anonymous rules in checkEvalTaskParam; a failed check returns
        // before any object is built, carrying the accumulated missing-key message.
        Map<String, Object> result = checkEvalTaskParam(evalParam, 2);
        Boolean checkResult = Boolean.valueOf(result.get("success").toString());
        if (!checkResult) {
            log.info("EvalTaskDomainServiceImpl createEvalTaskPerAnonymous check false :", result);
            return result;
        }
        try {
            // Everything below works on an unsaved object. Any exception up to and including
            // saveOne is caught and returned as success=false with the exception itself as
            // message, so callers must inspect the map rather than expect a throw.
            DynamicObject evalTaskDO = HR_BASE_SERVICE_HELPER.generateEmptyDynamicObject();
            this.evalBaseInfoSetValue(evalTaskDO, evalParam);
            // 实名匿名
            evalTaskDO.set("realorcryptonym", 2);
            // 获取模板信息
            Long evalTempId = Long.parseLong(evalParam.get("evaltemp").toString());
            // evalTaskTplInfoSetValue must run before the content row is read, because it is the
            // call that adds the single content row; without it get(0) below has no row to return.
            DynamicObject evalTempDO = TPL_DOMAIN_SERVICE.queryTplDynamicObjId(evalTempId);
            this.evalTaskTplInfoSetValue(evalTempDO, evalTaskDO);
            // 获取评价内容
            DynamicObject contentDO = evalTaskDO.getDynamicObjectCollection("contententryentity").get(0);
            // evalContenInfoSetValue looks up the same first content row itself.
            // evalContenAnonymousSettingSetValue then writes anonmode again, together with the
            // account and password composition settings.
            this.evalContenInfoSetValue(evalTaskDO, evalParam);
            this.evalContenAnonymousSettingSetValue(contentDO, evalParam);
            // In the anonymous path evalmainbody is copied straight from the request, whereas the
            // real-name path derives it from the adjustment DTO.
            contentDO.set("evalmainbody", evalParam.get("evalmainbody"));
            // 评价者信息转换
            List<EvaluatorAnonymousDto> evaluatorAnonymous = this.convertEvaluatorAnonymous(evalParam);
            // Each evaluated object becomes one objinfopersubentry row through the two-argument
            // overload, which passes no earlier row, so the DTO values are written exactly as
            // sent.
            List<Map<String, Object>> evalObjectList = (List<Map<String, Object>>) evalParam.get("evalObjectList");
            List<EvalObjectDto> evalObjectDtos = EvalRelationConvert.convertEvalObjMapToDto(evalObjectList);
            for (EvalObjectDto evalObjectDto : evalObjectDtos) {
                updateEvalObjEntryData(contentDO, evalObjectDto);
            }
            // Adds the anonymous evaluator rows, the evaluator scope and the outside evaluators,
            // and sets setouterevaluator, all before the single save.
            this.doAdjustEvalAnonymous(contentDO, evaluatorAnonymous, evalParam);
            HR_BASE_SERVICE_HELPER.saveOne(evalTaskDO);
            result.put("success", true);
            // On success the message slot carries the saved task object, not a text.
            result.put("message", evalTaskDO);

            log.info("EvalTaskDomainServiceImpl createEvalTaskPerAnonymous end, result is success");

        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e);
            log.error("EvalTaskDomainServiceImpl createEvalTaskPerAnonymous error: ", e);
        }
        return result;
    }


    @Override
    public Map<String, Object> createEvalTaskPerRealName(Map<String, Object> evalParam) {
        log.info("EvalTaskDomainServiceImpl createEvalTaskPerRealName start evalParam is :", evalParam.toString());
        // checkType 1 selects the real-name rules, which additionally require evalnoticemsg.
        Map<String, Object> result = checkEvalTaskParam(evalParam, 1);
        Boolean checkResult = Boolean.valueOf(result.get("success").toString());
        if (!checkResult) {
            log.info("EvalTaskDomainServiceImpl createEvalTaskPerRealName check false :", result);
            return result;
        }
        try {
            DynamicObject evalTaskDO = HR_BASE_SERVICE_HELPER.generateEmptyDynamicObject();
            this.evalBaseInfoSetValue(evalTaskDO, evalParam);
            // 实名匿名
            evalTaskDO.set("realorcryptonym", 1);
            // 获取模板信息
            Long evalTempId = Long.parseLong(evalParam.get("evaltemp").toString());
            DynamicObject evalTempDO = TPL_DOMAIN_SERVICE.queryTplDynamicObjId(evalTempId);
            this.evalTaskTplInfoSetValue(evalTempDO, evalTaskDO);
            // 获取评价内容
            DynamicObject contentDO = evalTaskDO.getDynamicObjectCollection("contententryentity").get(0);
            this.evalContenInfoSetValue(evalTaskDO, evalParam);
            // Notification settings go onto the content row; evalnoticemsg was already checked
            // non-empty, but sendchannel was not.
            this.evalTaskMsgInfoSetValue(contentDO, evalParam);
            // 调整评价关系相关内容
            List<AdjustEvalRelationDto> adjustEvalRelationDtos = EvalRelationConvert.convertAdjustMapToDto(evalParam);
            Pair<Boolean, String> adjusted = this.doAdjustEvalRelation(contentDO, adjustEvalRelationDtos.get(0));
            // A failed adjustment returns early without saving. Its message is the fixed 'system
            // error' text produced by doAdjustEvalRelation.
            if (!adjusted.getLeft()) {
                result.put("success", false);
                result.put("message", adjusted.getRight());
                return result;
            }
            // evalmainbody is derived here: '10' when the DTO uses evaluation bodies, '20'
            // otherwise. getEvaluatorTypeEnumByContentObj later branches on this code.
            if (adjustEvalRelationDtos.get(0).getNeedEvalBody()) {
                contentDO.set("evalmainbody", "10");
            } else {
                contentDO.set("evalmainbody", "20");
            }
            HR_BASE_SERVICE_HELPER.saveOne(evalTaskDO);
            result.put("success", true);
            result.put("message", evalTaskDO);
            log.info("EvalTaskDomainServiceImpl createEvalTaskPerRealName end, result is success");

        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e);
            log.error("EvalTaskDomainServiceImpl createEvalTaskPerRealName error: ", e);
        }
        return result;
    }

    /**
     * 评价者信息转换
     *
     * @param evalParam
     * @return
     */
    private List<EvaluatorAnonymousDto> convertEvaluatorAnonymous(Map<String, Object> evalParam) {
        // Returns an empty list when evalaccountanon is absent; otherwise each map becomes one
        // DTO. Empty values leave the DTO field unset. evaluatorNum and evalSubWeight must parse
        // as int, so a value such as '1.5' throws NumberFormatException, which reaches the
        // caller's catch.
        List<EvaluatorAnonymousDto> evaluatorAnonymousDtos = new ArrayList<>(evalParam.size());
        if (evalParam.get("evalaccountanon") != null) {
            List<Map<String, Object>> evalaccountanons = (List<Map<String, Object>>) evalParam.get("evalaccountanon");
            for (Map<String, Object> evalaccountanon : evalaccountanons) {
                EvaluatorAnonymousDto evalaccountanonDto = new EvaluatorAnonymousDto();
                if (!HRObjectUtils.isEmpty(evalaccountanon.get("accountanon"))) {
                    evalaccountanonDto.setAccountanon(evalaccountanon.get("accountanon").toString());
                }
                if (!HRObjectUtils.isEmpty(evalaccountanon.get("passwordanon"))) {
                    evalaccountanonDto.setPasswordanon(evalaccountanon.get("passwordanon").toString());
                }
                if (!HRObjectUtils.isEmpty(evalaccountanon.get("evalSubDescribe"))) {
                    evalaccountanonDto.setEvalSubDescribe(evalaccountanon.get("evalSubDescribe").toString());
                }
                if (!HRObjectUtils.isEmpty(evalaccountanon.get("evaluatorNum"))) {
                    evalaccountanonDto.setEvaluatorNum(Integer.parseInt(evalaccountanon.get("evaluatorNum").toString()));
                }
                if (!HRObjectUtils.isEmpty(evalaccountanon.get("evalSubWeight"))) {
                    evalaccountanonDto.setEvalSubWeight(Integer.parseInt(evalaccountanon.get("evalSubWeight").toString()));
                }
                if (!HRObjectUtils.isEmpty(evalaccountanon.get("evalSubName"))) {
                    evalaccountanonDto.setEvalSubName(evalaccountanon.get("evalSubName").toString());
                }
                evaluatorAnonymousDtos.add(evalaccountanonDto);
            }
        }
        return evaluatorAnonymousDtos;
    }


    /**
     * 调整评价关系更新匿名调整页面数据
     *
     * @param evalContentDO
     * @param evaluatorAnonymous
     * @param evalParam
     */
    private void doAdjustEvalAnonymous(DynamicObject evalContentDO, List<EvaluatorAnonymousDto> evaluatorAnonymous, Map<String, Object> evalParam) {
        try {
            // One evaluatoranonsubentry row is added per DTO, in list order; fields left unset on
            // the DTO keep the row's defaults.
            DynamicObjectCollection evaluatorAnonSubEntry = evalContentDO.getDynamicObjectCollection("evaluatoranonsubentry");
            // 评价主体页面数据设值
            for (EvaluatorAnonymousDto evaluatorAnonymousInfo : evaluatorAnonymous) {
                DynamicObject evaluatorAnonDO = evaluatorAnonSubEntry.addNew();
                if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getEvalSubName())) {
                    evaluatorAnonDO.set("evalbodynameanon", evaluatorAnonymousInfo.getEvalSubName());
                }
                if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getEvalSubWeight())) {
                    evaluatorAnonDO.set("evalbodyweightanon", evaluatorAnonymousInfo.getEvalSubWeight());
                }
                if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getEvaluatorNum())) {
                    evaluatorAnonDO.set("participantnumber", evaluatorAnonymousInfo.getEvaluatorNum());
                }
                if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getEvalSubDescribe())) {
                    evaluatorAnonDO.set("descriptionanon", evaluatorAnonymousInfo.getEvalSubDescribe());
                }
                if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getAccountanon())) {
                    evaluatorAnonDO.set("accountanon", evaluatorAnonymousInfo.getAccountanon());
                }
                if (!HRObjectUtils.isEmpty(evaluatorAnonymousInfo.getPasswordanon())) {
                    evaluatorAnonDO.set("passwordanon", evaluatorAnonymousInfo.getPasswordanon());
                }


            }
            // evaluatorscope must be a List of Long employee ids; each id becomes one
            // multi-basedata row that points to the employee through fbasedataid_id.
            if (!HRObjectUtils.isEmpty(evalParam.get("evaluatorscope"))) {
                List<Long> employeeIds = (List<Long>) evalParam.get("evaluatorscope");
                DynamicObjectCollection evaluatorscopeDOC = evalContentDO.getDynamicObjectCollection("evaluatorscope");
                DynamicObjectType discontentType = evaluatorscopeDOC.getDynamicObjectType();
                for (Long employeeId : employeeIds) {
                    DynamicObject evaluatorscopeDot = new DynamicObject(discontentType);
                    evaluatorscopeDot.set("fbasedataid_id", employeeId);
                    evaluatorscopeDOC.add(evaluatorscopeDot);
                }
            }
            // 设置外部评价人的时候的数据回写
            boolean isSetouterevaluator = false;
            if (!HRObjectUtils.isEmpty(evalParam.get("evaluatorout"))) {
                // Each map in evaluatorout becomes one anonoutsidersubentry row, with its name,
                // phone, email, company, department, position, standard position and job read by
                // fixed keys.
                DynamicObjectCollection anonoutsidersubEntry = evalContentDO.getDynamicObjectCollection("anonoutsidersubentry");
                List<Map<String, Object>> evaluatorOutList = (List<Map<String, Object>>) evalParam.get("evaluatorout");
                for (Map<String, Object> evaluatorOutInfo : evaluatorOutList) {
                    DynamicObject anonoutsidersubDO = anonoutsidersubEntry.addNew();
                    anonoutsidersubDO.set("evaloroutnameanon", evaluatorOutInfo.get("name"));
                    anonoutsidersubDO.set("evalorouttelanon", evaluatorOutInfo.get("phone"));
                    anonoutsidersubDO.set("evaloroutemailanon", evaluatorOutInfo.get("email"));
                    anonoutsidersubDO.set("evaloroutcompanyanon", evaluatorOutInfo.get("company"));
                    anonoutsidersubDO.set("evaloroutadminorganon", evaluatorOutInfo.get("department"));
                    anonoutsidersubDO.set("evaloroutposanon", evaluatorOutInfo.get("position"));
                    anonoutsidersubDO.set("evaloroutstdposanon", evaluatorOutInfo.get("stdPosition"));
                    anonoutsidersubDO.set("evaloroutjobanon", evaluatorOutInfo.get("job"));
                }
                // The flag becomes '10' only when at least one outside row was added; an empty
                // evaluatorout list, like a missing one, leaves it '20'.
                if (evaluatorOutList.size() > 0) {
                    isSetouterevaluator = true;
                }
            }
            if (isSetouterevaluator) {
                evalContentDO.set("setouterevaluator", "10");
            } else {
                evalContentDO.set("setouterevaluator", "20");
            }
        } catch (Exception e) {
            // Rethrown so that the create method's catch reports the failure instead of saving a
            // half-filled task.
            log.error("EvalTaskDomainServiceImpl doAdjustEvalAnonymous error: ", e);
            throw e;
        }
    }

    /**
     * 匿名相关设置写入评价内容
     *
     * @param evalContentDO 评价内容
     * @param evalParam     评价任务主业务表单传值
     */
    private void evalContenAnonymousSettingSetValue(DynamicObject evalContentDO, Map<String, Object> evalParam) {
        // Copies the anonymous account settings raw from the request; anonmode is also written
        // earlier by evalContenInfoSetValue, and this later write is the one kept.
        evalContentDO.set("anonmode", evalParam.get("anonmode"));
        evalContentDO.set("accountletter", evalParam.get("accountletter"));
        evalContentDO.set("accountnumdigit", evalParam.get("accountnumdigit"));
        evalContentDO.set("pwdletter", evalParam.get("pwdletter"));
        evalContentDO.set("pwdspecialsymbol", evalParam.get("pwdspecialsymbol"));
        evalContentDO.set("pwdnumdigit", evalParam.get("pwdnumdigit"));
    }

    /**
     * 页面传值设置到评价任务对象
     *
     * @param evalTaskDO 评价任务主业务表单对象
     * @param evalParam  评价任务主业务表单传值
     * @return DynamicObject
     */
    public DynamicObject evalContenInfoSetValue(DynamicObject evalTaskDO, Map<String, Object> evalParam) {
        // Always works on the first content row, which evalTaskTplInfoSetValue must already have
        // added. contentcode and evaledobjtype are fixed values for every task built from a
        // request.
        DynamicObject contentDO = evalTaskDO.getDynamicObjectCollection("contententryentity").get(0);
        contentDO.set("contentcode", "CPNR01");
        contentDO.set("evaledobjtype", 10);
        //评价纬度默认值
        DynamicObjectCollection discontent = contentDO.getDynamicObjectCollection("discontent");
        try {
            List<String> discontentInfos;
            // With no discontent in the request, three default dimension names (name, company,
            // department) are loaded through ResManager in the current language. They are matched
            // against stored record names below, so the defaults resolve only where the stored
            // names equal the loaded text.
            if (HRObjectUtils.isEmpty(evalParam.get("discontent"))) {
                discontentInfos = new ArrayList<>(16);
                String name = ResManager.loadKDString("姓名", "EvalObjectSetPlugin_0", "hrmp-bes-business");
                discontentInfos.add(name);
                String company = ResManager.loadKDString("公司", "EvalObjectSetPlugin_3", "hrmp-bes-business");
                discontentInfos.add(company);
                String adminorg = ResManager.loadKDString("部门", "EvalObjectSetPlugin_4", "hrmp-bes-business");
                discontentInfos.add(adminorg);
            } else {
                discontentInfos = (List<String>) evalParam.get("discontent");
            }
            // Every record whose name is in the list adds one discontent row. Names with no match
            // are skipped without error, and a name stored on several records adds one row per
            // record.
            QFilter qFilter = new QFilter("name", "in", discontentInfos);
            DynamicObject[] discontentDOs = BES_EVALCONT.query("id,name", qFilter.toArray());
            for (DynamicObject discontentDO : discontentDOs) {
                DynamicObjectType discontentType = discontent.getDynamicObjectType();
                DynamicObject paDot = new DynamicObject(discontentType);
                paDot.set("fbasedataid_id", discontentDO.getLong("id"));
                discontent.add(paDot);
            }
            // specificevaluator and evaluatornummax are copied raw; checkEvalTaskParam requires
            // them only in the anonymous cases it lists.
            contentDO.set("specificevaluator", evalParam.get("specificevaluator"));
            contentDO.set("evaluatornummax", evalParam.get("evaluatornummax"));
            contentDO.set("anonmode", evalParam.get("anonmode"));
            return evalTaskDO;
        } catch (Exception e) {
            log.error("EvalTaskDomainServiceImpl evalContenInfoSetValue error: ", e);
            throw e;
        }
    }

    /**
     * 页面传值设置到评价任务对象
     *
     * @param evalTaskDO 评价任务主业务表单对象
     * @param evalParam  评价任务主业务表单传值
     * @return DynamicObject
     */
    public DynamicObject evalBaseInfoSetValue(DynamicObject evalTaskDO, Map<String, Object> evalParam) {
        // number and org are turned into strings with toString, so a missing number throws
        // NullPointerException here; org is checked non-empty by checkEvalTaskParam, number is
        // not.
        evalTaskDO.set("number", evalParam.get("number").toString());
        evalTaskDO.set("org", evalParam.get("org").toString());
        evalTaskDO.set("adminorg", evalParam.get("adminorg"));
        evalTaskDO.set("name", evalParam.get("name"));
        evalTaskDO.set("evalscen", evalParam.get("evalscen"));
        // autostart and autoend must be Boolean values. The cast fails on any other type, for
        // example the string 'true', and null fails on unboxing. The stored form is '1' or '0'.
        if ((boolean) evalParam.get("autostart")) {
            evalTaskDO.set("autostart", "1");
        } else {
            evalTaskDO.set("autostart", "0");
        }
        evalTaskDO.set("startdate", evalParam.get("startdate"));
        if ((boolean) evalParam.get("autoend")) {
            evalTaskDO.set("autoend", "1");
        } else {
            evalTaskDO.set("autoend", "0");
        }
        evalTaskDO.set("planenddate", evalParam.get("planenddate"));
        evalTaskDO.set("responsemode", evalParam.get("responsemode"));
        evalTaskDO.set("allow", evalParam.get("allow"));
        evalTaskDO.set("processmode", evalParam.get("processmode"));
        evalTaskDO.set("description", evalParam.get("description"));
        // Fixed values for request-created tasks: tasksource '2', category 1010, status 'A',
        // enable '1' and evaltaskstatus 'A'.
        evalTaskDO.set("tasksource", "2");
        evalTaskDO.set("evalcat", 1010L);
        evalTaskDO.set("status", "A");
        evalTaskDO.set("enable", "1");
        evalTaskDO.set("evaltaskstatus", "A");
        // The creator comes from evaltaskcreator, which checkEvalTaskParam does not check.
        evalTaskDO.set("creator", evalParam.get("evaltaskcreator"));
        return evalTaskDO;
    }

    /**
     * 校验传递的参数
     *
     * @param evalParam 评价任务主业务表单传值
     * @return Map<String, Object>
     */
    private static Map<String, Object> checkEvalTaskParam(Map<String, Object> evalParam, int checkType) {
        // Every check writes to the same map. A missing key sets success=false and appends the key
        // followed by 'is null;' to the message, so missing org and name give 'orgis null;nameis
        // null;'.
        Map<String, Object> checkResult = new HashMap<>();
        checkEvalTaskParamBaseEmpty(evalParam, "org", checkResult);
        checkEvalTaskParamBaseEmpty(evalParam, "adminorg", checkResult);
        checkEvalTaskParamBaseEmpty(evalParam, "name", checkResult);
        checkEvalTaskParamBaseEmpty(evalParam, "evalscen", checkResult);
        checkEvalTaskParamBaseEmpty(evalParam, "autostart", checkResult);
        checkEvalTaskParamBaseEmpty(evalParam, "autoend", checkResult);
        checkEvalTaskParamBaseEmpty(evalParam, "planenddate", checkResult);
        checkEvalTaskParamBaseEmpty(evalParam, "responsemode", checkResult);
        checkEvalTaskParamBaseEmpty(evalParam, "allow", checkResult);
        checkEvalTaskParamBaseEmpty(evalParam, "processmode", checkResult);
        checkEvalTaskParamBaseEmpty(evalParam, "evaltemp", checkResult);
        // Real-name (1) also requires evalnoticemsg. Anonymous (2) requires specificevaluator, and
        // evalaccountanon when anonmode is '10'. When specificevaluator is '10' it further
        // requires evalmainbody and anonmode, plus evaluatornummax if evalmainbody is '10'.
        if (checkType == 1) {
            checkEvalTaskParamBaseEmpty(evalParam, "evalnoticemsg", checkResult);
        }
        if (checkType == 2) {
            checkEvalTaskParamBaseEmpty(evalParam, "specificevaluator", checkResult);
            if (HRStringUtils.equals(String.valueOf(evalParam.get("anonmode")), "10")) {
                checkEvalTaskParamBaseEmpty(evalParam, "evalaccountanon", checkResult);
            }
            if ("10".equals(String.valueOf(evalParam.get("specificevaluator")))) {
                checkEvalTaskParamBaseEmpty(evalParam, "evalmainbody", checkResult);
                checkEvalTaskParamBaseEmpty(evalParam, "anonmode", checkResult);
                if (!HRObjectUtils.isEmpty(evalParam.get("evalmainbody")) && evalParam.get("evalmainbody").toString().equals("10")) {
                    checkEvalTaskParamBaseEmpty(evalParam, "evaluatornummax", checkResult);
                }

            }
        }
        // When autostart is true, startdate becomes required.
        if (Boolean.TRUE.equals(evalParam.get("autostart"))) {
            checkEvalTaskParamBaseEmpty(evalParam, "startdate", checkResult);
        }
        // 仅在没有校验失败时标记成功
        if (!checkResult.containsKey("success")) {
            checkResult.put("success", true);
            checkResult.put("message", "check param over");
        }
        return checkResult;
    }

    /**
     * 校验传递的参数是否为空
     *
     * @param evalParam 评价任务主业务表单传值
     * @return Map<String, Object>
     */
    private static Map<String, Object> checkEvalTaskParamBaseEmpty(Map<String, Object> evalParam, String checkKey, Map<String, Object> checkResult) {
        // HRObjectUtils.isEmpty decides emptiness, so an absent key and a key mapped to null are
        // treated alike. The new message starts from the previous one, with no previous message
        // treated as ''.
        if (HRObjectUtils.isEmpty(evalParam.get(checkKey))) {
            StringBuilder checkStrBul = new StringBuilder();
            checkStrBul.append(checkResult.get("message") == null ? "" : String.valueOf(checkResult.get("message")));
            checkStrBul.append(checkKey);
            checkStrBul.append("is null;");
            checkResult.put("success", false);
            checkResult.put("message", checkStrBul.toString());
        }
        return checkResult;
    }

    /**
     * 设置消息通知相关内容
     *
     * @param contentDO 评价内容
     * @param evalParam 评价任务主业务表单传值
     * @return DynamicObject
     */
    public DynamicObject evalTaskMsgInfoSetValue(DynamicObject contentDO, Map<String, Object> evalParam) {
        // sendchannel must be a List of String and is stored as one comma-joined string: [a, b]
        // becomes 'a,b'. A missing list makes String.join throw NullPointerException. The
        // rich-text body goes into emailrichtext_tag.
        contentDO.set("evalnoticemsg", evalParam.get("evalnoticemsg"));
        List<String> sendchannels = (List<String>) evalParam.get("sendchannel");
        contentDO.set("sendchannel", String.join(",", sendchannels));
        contentDO.set("emailtheme", evalParam.get("emailtheme"));
        contentDO.set("emailrichtext_tag", evalParam.get("emailrichtext"));
        contentDO.set("smstemplate", evalParam.get("smstemplate"));
        contentDO.set("systemplate", evalParam.get("systemplate"));
        return contentDO;
    }

    /**
     * 模板任务更新指标所属的领域信息
     *
     * @param tplDO           模板对象
     * @param areaeNewId      新id
     * @param areaeOldId      老id
     */
    private void refIndicatorAreaInfo(DynamicObject tplDO, Long areaeNewId, Long areaeOldId) {
        // In the template's indicator rows, every area reference equal to the old id is rewritten
        // to the new id. The Long argument is unboxed for the comparison, so a null old id throws.
        for (DynamicObject indicator : tplDO.getDynamicObjectCollection("indicatorentryentity")) {
            if (indicator.getLong("area") == areaeOldId) {
                indicator.set("area", areaeNewId);
            }
        }
    }

    /**
     * 模板任务更新指标所属的组别信息
     *
     * @param tplDO       模板对象
     * @param groupNewId    新id
     * @param groupOldId    老id
     */
    private void refIndicatorGroupInfo(DynamicObject tplDO, Long groupNewId, Long groupOldId) {
        // Same rewrite as the area case, applied to the group reference of each indicator row.
        for (DynamicObject indicator : tplDO.getDynamicObjectCollection("indicatorentryentity")) {
            if (indicator.getLong("group") == groupOldId) {
                indicator.set("group", groupNewId);
            }
        }
    }

    /**
     * 模板任务更新选项所属的指标信息
     *
     * @param tplDO           模板对象
     * @param indicatorNewId  新id
     * @param indicatorOldId  老id
     */
    private void refOptentryInfo(DynamicObject tplDO, Long indicatorNewId, Long indicatorOldId) {
        // Points each option row that referenced the old indicator id at the indicator's new id.
        for (DynamicObject optentry : tplDO.getDynamicObjectCollection("optentryentity")) {
            if (optentry.getLong("indicator") == indicatorOldId) {
                optentry.set("indicator", indicatorNewId);
            }
        }
    }

    /**
     * 评价任务主业务表单对象页面数据绑定
     *
     * @param tplDO
     * @param evalTaskDO
     * @return DynamicObject
     */
    public DynamicObject evalTaskTplInfoSetValue(DynamicObject tplDO, DynamicObject evalTaskDO) {
        // 模板内指标相关的数据需要重新生成id
        for (DynamicObject areaentryentityDO : tplDO.getDynamicObjectCollection("areaentryentity")) {
            // Re-keys the template rows in memory so the copies written into the task carry fresh
            // ids, and mutates tplDO itself. Areas and groups are re-keyed before indicators so
            // that indicator rows already point at the new area and group ids. Indicators come
            // before options so that option references follow. Example: area 11 becomes, say, 901,
            // and every indicator whose area was 11 then says 901.
            Long areaeNewId = ID.genLongId();
            Long areaeOldId = areaentryentityDO.getLong("id");
            areaentryentityDO.set("id", areaeNewId);
            refIndicatorAreaInfo(tplDO, areaeNewId, areaeOldId);
        }
        for (DynamicObject groupsubentryDO : tplDO.getDynamicObjectCollection("groupentryentity")) {
            Long groupNewId = ID.genLongId();
            Long groupOldId = groupsubentryDO.getLong("id");
            groupsubentryDO.set("id", groupNewId);
            refIndicatorGroupInfo(tplDO, groupNewId, groupOldId);
        }
        for (DynamicObject indicator : tplDO.getDynamicObjectCollection("indicatorentryentity")) {
            Long indicatorNewId = ID.genLongId();
            Long indicatorOldId = indicator.getLong("id");
            indicator.set("id", indicatorNewId);
            refOptentryInfo(tplDO, indicatorNewId, indicatorOldId);
        }
        // Options are re-keyed last; no other row in this method refers to option ids.
        for (DynamicObject optentry : tplDO.getDynamicObjectCollection("optentryentity")) {
            Long optentryNewId = ID.genLongId();
            Long optentryOldId = optentry.getLong("id");
            optentry.set("id", optentryNewId);
        }

        evalTaskDO.getDynamicObjectCollection("contententryentity");
        // The content row is created here. Callers read it back with get(0), so if the task
        // already had content rows they would get the earlier row rather than this one.
        DynamicObject contentDO = evalTaskDO.getDynamicObjectCollection("contententryentity").addNew();
        // 评价任务主业务表单对象参数设置
        contentDO.set("contentname", evalTaskDO.getString("name"));
        // evaltemp refers to the template's own id, which the re-keying above leaves unchanged;
        // only entry row ids were replaced.
        contentDO.set("evaltemp", tplDO.getLong("id"));
        contentDO.set("indicatorevaltype", tplDO.getLong("indicatorevaltype"));
        contentDO.set("score", tplDO.getLong("score"));
        contentDO.set("scoreaccuracy", tplDO.getLong("scoreaccuracy"));
        contentDO.set("carrytype", tplDO.getLong("carrytype"));
        contentDO.set("calcmethod", tplDO.getString("calcmethod"));


        // 模板单据区域、指标、分组、选项值设置到评价任务单据的区域、指标、分组、选项值
        for (DynamicObject areaentryentityDO : tplDO.getDynamicObjectCollection("areaentryentity")) {
            DynamicObject areasubentryDO = contentDO.getDynamicObjectCollection("areasubentry").addNew();
            for (IDataEntityProperty property : areaentryentityDO.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (!HRStringUtils.equals(name, "multilanguagetext")) {
                    areasubentryDO.set(name, areaentryentityDO.get(name));
                }
            }
        }
        for (DynamicObject groupentryentityDO : tplDO.getDynamicObjectCollection("groupentryentity")) {
            DynamicObject groupentryDO = contentDO.getDynamicObjectCollection("groupsubentry").addNew();
            for (IDataEntityProperty property : groupentryentityDO.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (!HRStringUtils.equals(name, "multilanguagetext")) {
                    groupentryDO.set(name, groupentryentityDO.get(name));
                }
            }
        }
        for (DynamicObject indicatorentryentityDO : tplDO.getDynamicObjectCollection("indicatorentryentity")) {
            DynamicObject indicatorsubentryDO = contentDO.getDynamicObjectCollection("indicatorsubentry").addNew();
            for (IDataEntityProperty property : indicatorentryentityDO.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (!HRStringUtils.equals(name, "multilanguagetext")) {
                    indicatorsubentryDO.set(name, indicatorentryentityDO.get(name));
                }
            }
        }
        for (DynamicObject optentryentityDO : tplDO.getDynamicObjectCollection("optentryentity")) {
            DynamicObject optsubentryDO = contentDO.getDynamicObjectCollection("optsubentry").addNew();
            for (IDataEntityProperty property : optentryentityDO.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (!HRStringUtils.equals(name, "multilanguagetext")) {
                    optsubentryDO.set(name, optentryentityDO.get(name));
                }
            }

        }
        return evalTaskDO;
    }

    @Override
    public DynamicObject createEvalTaskByTpl(Long evalTplId) {
        //通过模板id创建
        //先删除该模板已有的系统模板任务
        this.deleteTplEvalTaskByTplId(evalTplId);
        DynamicObject tplDO = TPL_DOMAIN_SERVICE.queryTplDynamicObjId(evalTplId);
        DynamicObject evalTaskDO = HR_BASE_SERVICE_HELPER.generateEmptyDynamicObject();
        evalTaskDO = this.evalTaskTplInfoSetValue(tplDO, evalTaskDO);
        evalTaskDO.set("name", "sysTplTask");
        // evaltaskstatus 'S', passed as a char, marks a system template task, and
        // deleteTplEvalTaskByTplId finds such tasks by the same value. The name is fixed to
        // 'sysTplTask'.
        evalTaskDO.set("evaltaskstatus", 'S');
        HR_BASE_SERVICE_HELPER.saveOne(evalTaskDO);
        return evalTaskDO;
    }

    @Override
    public void deleteTplEvalTaskByTplId(Long evalTplId) {
        // Loads every task with status 'S' and deletes each one that has a content row whose
        // template id equals evalTplId. The comparison unboxes evalTplId, so a null id throws.
        QFilter qFilter = new QFilter("evaltaskstatus", "=", 'S');
        DynamicObject[] taskDOs = HR_BASE_SERVICE_HELPER.query("status,contententryentity,contententryentity.evaltemp", new QFilter[]{qFilter});
        for (DynamicObject evalTaskDo : taskDOs) {
            DynamicObjectCollection contentColl = evalTaskDo.getDynamicObjectCollection("contententryentity");
            for (DynamicObject contentDO : contentColl) {
                if (contentDO.getLong("evaltemp.id") == evalTplId) {
                    HR_BASE_SERVICE_HELPER.deleteOne(evalTaskDo);
                }
            }
        }
    }

    @Override
    public Map<Long, String> queryByIds(List<Long> taskIds) {
        final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("bes_evaltask");
        final QFilter filter = new QFilter("id", "in", taskIds);
        // Builds a map from task id to evaltaskstatus for the tasks found; ids without a stored
        // task are simply absent from it.
        final DynamicObject[] taskDys = hrBaseServiceHelper.query("id,evaltaskstatus", filter.toArray());
        final Map<Long, String> idAndStatus = new HashMap<>(taskDys.length);
        for (final DynamicObject taskDy : taskDys) {
            idAndStatus.put(taskDy.getLong("id"), taskDy.getString("evaltaskstatus"));
        }
        return idAndStatus;
    }

    @Override
    public DynamicObject queryById(Long taskId) {
        final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("bes_evaltask");
        final QFilter filter = new QFilter("id", "=", taskId);
        // Only content ids, evaluation types and the indicator area, type and classification
        // fields are read; other fields of the returned object are not loaded.
        return hrBaseServiceHelper.queryOne("contententryentity.id,contententryentity.indicatorevaltype,contententryentity.evaledobjtype,indicatorsubentry.areacode," +
                "indicatorsubentry.indicatortype,indicatorsubentry.indicatorclassify", filter.toArray());
    }

    @Override
    public void startUpEvalTask(List<Long> ids) {
        // Loads full task objects by id and starts them through the same batch path as a scheduled
        // start.
        DynamicObject[] evalTaskArr = getDynamicArrByIds(ids);
        this.pageStartUpEvalTaskBatch(evalTaskArr);
    }

    @Override
    public void suspendEvalTask(List<Long> ids) {
        DynamicObject[] evalTaskArr = getDynamicArrByIds(ids);
        this.pageSuspendEvalTask(evalTaskArr);
    }

    @Override
    public void completedEvalTask(List<Long> ids) {
        DynamicObject[] evalTaskArr = getDynamicArrByIds(ids);
        // Manual completion passes scheduleComplete=false, so tasks with autoend '1' have autoend
        // switched to '0' before they are marked completed.
        boolean scheduleComplete = false;
        this.pageCompletedEvalTask(evalTaskArr, scheduleComplete);
    }

    @Override
    public void deleteEvalTaskById(List<Long> ids) {
        // Deletes by id through the entity service; this method itself checks neither status nor
        // progress.
        evalTaskEntityService.delete(ids.toArray());
    }

    @Override
    public OperationResult terminateEvalTask(Map<Long, Object> param) {
        // Each key is a task id and its value is stored as that task's terminatersn. Only the
        // queried fields are loaded, and the endevaltask operation runs on these partial objects
        // with the options from getOption.
        final Set<Long> taskIds = param.keySet();
        final QFilter taskFilter = new QFilter("id", "in", taskIds);
        final DynamicObject[] taskArr = evalTaskEntityService.query("terminatersn,enddate,evaltaskstatus,modifier,modifytime", taskFilter.toArray());
        for (final DynamicObject taskObj : taskArr) {
            taskObj.set("terminatersn", param.get(taskObj.getLong("id")));
        }
        return OperationServiceHelper.executeOperate("endevaltask", "bes_evaltask",
                taskArr, getOption());
    }

    /**
     * Options shared by operations run from this service: ishasright 'true' and
     * skip_task_source_validate '1'. scheduleComplete builds its own options and does not set the
     * second variable.
     */
    private OperateOption getOption() {
        final OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skip_task_source_validate", "1");
        return operateOption;
    }

    @Override
    public OperationResult completedEvalTaskByOp(List<Long> ids) {
        // Runs the complete operation on the ids; unlike completedEvalTask, it goes through the
        // operation framework and returns its result.
        return OperationServiceHelper.executeOperate("complete", "bes_evaltask",
                ids.toArray(), getOption());
    }

    @Override
    public OperationResult adjustTaskEndDate(Map<Long, Date> param) {
        final Set<Long> taskIds = param.keySet();
        // The whole id-to-date map is serialized to JSON and passed as option variable
        // SetIdAndDateInfo, while the operation itself receives only the ids; the operation gets
        // both from this same map.
        String jsonObject = SerializationUtils.toJsonString(param);
        OperateOption option = getOption();
        option.setVariableValue("SetIdAndDateInfo", jsonObject);
        return OperationServiceHelper.executeOperate("dochangedeadline", "bes_evaltask",
                taskIds.toArray(), option);
    }

    @Override
    public void pageStartUpEvalTask(DynamicObject evalTaskObj) {
        // Wraps a single task so manual and batch starts share one code path.
        this.pageStartUpEvalTaskBatch(new DynamicObject[]{evalTaskObj});
    }

    @Override
    public void pageStartUpEvalTaskBatch(DynamicObject[] evalTaskArr) {
        // Start-up order: the status is saved first, role assignment is queued on the one-thread
        // pool, subtasks and track objects are generated, and progress is refreshed and saved.
        // Role assignment runs on another thread, so its failures are not caught here and it may
        // still be running when this returns. Any other exception is logged and replaced by a
        // KDBizException with a localized message, so the cause appears only in the log.
        try {
            // 更新评价任务状态
            this.startUpUpdateEvalTaskStatus(evalTaskArr);

            // 添加评价者到评价者角色
            THREAD_POOL.execute(() -> addEvaluatorToRole(evalTaskArr));
            //生成评价子任务
            this.generateEvalSubTaskAndTrackObj(evalTaskArr);

            // 刷新评价进度
            this.updateEvalProgress(Lists.newArrayList(evalTaskArr));

        } catch (Exception e) {
            log.error("EvalTaskDomainServiceImpl.pageStartUpEvalTaskBatch", e);
            throw new KDBizException(ResManager.loadKDString("测评任务启动异常，请联系管理员。", "EvalTaskDomainServiceImpl_4", "hrmp-bes-business"));
        }
    }

    @Override
    public void generateEvalSubTaskAndTrackObj(DynamicObject[] evalTaskArr) {
        // Employee and user data are looked up once for all tasks, and the same
        // EvalTaskDependOnDbData feeds both subtask creation and track creation, so the two
        // builders see identical lookup results.
        List<DynamicObject> evalTaskList = Lists.newArrayList(evalTaskArr);
        EvalTaskDependOnDbData evalTaskDependOnDbData = this.queryDbDataByEvalTask(evalTaskList);
        evalSubTaskDomainService.createEvalSubTaskByEvalTaskObj(evalTaskList, evalTaskDependOnDbData);
        // 生成测评总结子任务队列
        trackDomainService.createTrackEvalObj(evalTaskList, evalTaskDependOnDbData);
    }


    /**
     * 评价结果重新计算
     *
     * @param evalTaskList 评价任务业务对象列表
     */
    private void calcEvalTaskResult(List<DynamicObject> evalTaskList) {
        // Evaluated-object results are calculated before evaluator results; refreshEvalResult runs
        // updateEvalProgress only after both.
        log.info("EvalTaskDomainServiceImpl.calcEvalTaskResult calcEvalObjResult begin");
        //计算评价结果 单据进度 评价中人员列表
        trackDomainService.calcEvalObjResult(evalTaskList);
        log.info("EvalTaskDomainServiceImpl.calcEvalTaskResult calcEvalObjResult end");
        log.info("EvalTaskDomainServiceImpl.calcEvalTaskResult calcEvaluatorResult begin");
        trackDomainService.calcEvaluatorResult(evalTaskList);
        log.info("EvalTaskDomainServiceImpl.calcEvalTaskResult calcEvaluatorResult end");
    }

    /**
     * 更新评价进度
     *
     * @param evalTaskList 评价任务业务对象列表
     */
    public void updateEvalProgress(List<DynamicObject> evalTaskList) {
        // totalsubtask takes the left (total) value of each task's Pair and completedsubtask the
        // right (completed) value; Pair(12, 5) writes 12 and 5. A task missing from the progress
        // map keeps its current values.
        List<Long> evalTaskIdList = DynamicObjectIdUtils.getIds(evalTaskList);
        // 刷新子任务数据
        Map<Long, Pair<Integer, Integer>> evalTotalProgress = evalSubTaskDomainService.getEvalTotalProgressByEvalTask(evalTaskIdList);
        for (DynamicObject evalTaskObj : evalTaskList) {
            long evalTaskId = evalTaskObj.getLong("id");
            Pair<Integer, Integer> oneEvalTotalProgress = evalTotalProgress.get(evalTaskId);
            if (oneEvalTotalProgress != null) {
                evalTaskObj.set("totalsubtask", oneEvalTotalProgress.getLeft());
                evalTaskObj.set("completedsubtask", oneEvalTotalProgress.getRight());
            }
        }
        // 刷新被测评人数
        Map<Long, Integer> evalObjNumMap = trackDomainService.getEvalEvaluatorNum(evalTaskIdList);
        for (DynamicObject evalTaskObj : evalTaskList) {
            long evalTaskId = evalTaskObj.getLong("id");
            // Whatever the method names say, evalobjnum receives the evaluated-object count here,
            // and evalnum below receives the evaluator count. A task missing from either map gets null.
            evalTaskObj.set("evalobjnum", evalObjNumMap.get(evalTaskId));
        }
        // 刷新评价者人数
        Map<Long, Integer> evaluatorNumMap = trackDomainService.getEvalEvalObjNum(evalTaskIdList);
        for (DynamicObject evalTaskObj : evalTaskList) {
            long evalTaskId = evalTaskObj.getLong("id");
            evalTaskObj.set("evalnum", evaluatorNumMap.get(evalTaskId));
        }

        // 刷新测评总结进度
        trackDomainService.updateTrackProgress(evalTaskList);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("updateModifyDate", "false");
        SaveServiceHelper.update(evalTaskList.toArray(new DynamicObject[0]), operateOption);
    }

    private EvalTaskDependOnDbData queryDbDataByEvalTask(List<DynamicObject> evalTaskList) {
        // Collects every internal evaluator id from every content's evaluatorrealsubentry rows,
        // duplicates included, and resolves them in one lookup. Tasks with no evaluators give an
        // empty list, which produces empty maps.
        final List<Long> employeeIds = evalTaskList.stream()
                .flatMap(evalTask -> evalTask.getDynamicObjectCollection("contententryentity").stream())
                .flatMap(contentEntry -> contentEntry.getDynamicObjectCollection("evaluatorrealsubentry").stream())
                .flatMap(evaluatorEntry -> evaluatorEntry.getDynamicObjectCollection("inevaluator").stream())
                .map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
        return getEvalTaskDependOnDbData(employeeIds);
    }
    private EvalTaskDependOnDbData queryDbDataByUser() {
        // Resolves the current user's employee through the person service and looks up only that
        // employee. When the call does not report success, an EvalTaskDependOnDbData whose maps
        // this method never set is returned.
        Map<String, Object> personModelId = besHRPIPersonService.getPersonModelId();
        Boolean success = (Boolean) personModelId.get("success");
        if(Boolean.TRUE.equals(success)) {
            Map<String, Object> data = (Map<String, Object>) personModelId.get("data");
            Long employeeId =  (Long) data.get("employee");
            return getEvalTaskDependOnDbData(Lists.newArrayList(employeeId));
        }
        return new EvalTaskDependOnDbData();
    }

    private EvalTaskDependOnDbData getEvalTaskDependOnDbData(List<Long> employeeIds) {
        // Produces two maps keyed by employee id. The first gives the user id. The second gives a
        // detail map with email and phone from the person's contact record, plus company,
        // adminorg, position, stdposition, job, name, number and the employee, depemp and person
        // ids from the primary employment relation. An employee with no contact or relation still
        // gets an entry, with an empty detail map.
        EvalTaskDependOnDbData dbData = new EvalTaskDependOnDbData();
        Map<Long, Long> employeeIdUserMap = Maps.newHashMap();
        Map<Long, Map<String, Object>> employeeInfoMap =  Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(employeeIds)) {
            Map<String, Object> userInfos = besHRPIPersonService.getUserIdByEmployeeIds(employeeIds);
            Boolean success = (Boolean) userInfos.get("success");
            // If the id list is empty or the user lookup does not report success, both maps are
            // set empty rather than left null.
            if(Boolean.TRUE.equals(success)) {
                Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) userInfos.get("data");
                for (Map.Entry<Long, Map<String, Object>> dataEntry : data.entrySet()) {
                    employeeIdUserMap.put(dataEntry.getKey(), (Long) dataEntry.getValue().get("user"));
                }
                // Person ids come from the user lookup result. Contact records are reduced to one
                // per person_id, keeping the first record returned.
                List<Long> personIds = data.values().stream().map(obj -> (Long) obj.get("person")).collect(Collectors.toList());
                Map<Long, Map<String, Object>> empEmpposorgrelsMap = besHRPIPersonService.listPrimaryEmpposorgrels(personIds);
                DynamicObject[] perContact = besHRPIPersonService.listFieldsFilterInfo(personIds);
                Map<Long, DynamicObject> personContactMap = Arrays.stream(perContact).collect(Collectors.toMap(obj -> obj.getLong("person_id"), Function.identity(), (k1, k2) -> k1));
                for (Map.Entry<Long, Map<String, Object>> dataEntry : data.entrySet()) {
                    Long employeeId = dataEntry.getKey();
                    Long personId = (Long) dataEntry.getValue().get("person");

                    DynamicObject perContactObj = personContactMap.get(personId);
                    Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(empEmpposorgrelsMap.size());
                    if (!HRObjectUtils.isEmpty(perContactObj)) {
                        dataMap.put("email", perContactObj.get("busemail"));
                        dataMap.put("phone", perContactObj.get("phone"));
                    }
                    // The relation map is keyed by employee id, whereas contact records are keyed
                    // by person id, which is why both ids are read from the same data entry.
                    Map<String, Object> primaryEmpposorgrels = empEmpposorgrelsMap.get(employeeId);
                    if (MapUtils.isNotEmpty(primaryEmpposorgrels)) {
                        dataMap.put("company", primaryEmpposorgrels.get("company"));
                        dataMap.put("adminorg", primaryEmpposorgrels.get("adminorg"));
                        dataMap.put("position", primaryEmpposorgrels.get("position"));
                        dataMap.put("stdposition", primaryEmpposorgrels.get("stdposition"));
                        dataMap.put("job", primaryEmpposorgrels.get("job"));
                        dataMap.put("name", primaryEmpposorgrels.get("name"));
                        dataMap.put("number", primaryEmpposorgrels.get("number"));
                        dataMap.put("employee_id", primaryEmpposorgrels.get("employee_id"));
                        dataMap.put( "depemp_id", primaryEmpposorgrels.get("depemp_id"));
                        dataMap.put("person_id", primaryEmpposorgrels.get("person_id"));
                    }
                    employeeInfoMap.put(employeeId, dataMap);
                }
            }
        }
        dbData.setEmployeeUserIdMap(employeeIdUserMap);
        dbData.setEmployeeInfoMap(employeeInfoMap);
        return dbData;
    }

    /**
     * 更新评价任务状态
     *
     * @param evalTaskArr 评价任务对象数组
     */
    private void startUpUpdateEvalTaskStatus(DynamicObject[] evalTaskArr) {
        // Every task gets IN_PROGRESS and status 'C', and all are saved in one call. Only tasks
        // with autostart '0' (started by hand) have startdate overwritten with now, so
        // automatically started tasks keep their planned start date.
        for (final DynamicObject evalTaskObj : evalTaskArr) {
            evalTaskObj.set("evaltaskstatus", EvalTaskStatusEnum.IN_PROGRESS.getCode());
            evalTaskObj.set("status", "C");

            String autoStart = evalTaskObj.getString("autostart");
            if ("0".equals(autoStart)) {
                // 非启动后自动启动的, 更新启动时间
                evalTaskObj.set("startdate", HRDateTimeUtils.getNowDate());
            }
        }
        evalTaskEntityService.save(evalTaskArr);
    }

    @Override
    public void pageSuspendEvalTask(DynamicObject[] evalTaskArr) {
        // Suspension only changes the task status to PAUSED and saves; subtasks and track rows are
        // not touched here.
        this.updateStatus(evalTaskArr, EvalTaskStatusEnum.PAUSED.getCode());
        // 更新评价任务状态
        evalTaskEntityService.save(evalTaskArr);
    }

    /**
     * 更新任务状态
     *
     * @param evalTaskArr    评价任务
     * @param evalTaskStatus 状态码
     */
    private void updateStatus(DynamicObject[] evalTaskArr, String evalTaskStatus) {
        for (DynamicObject evalTask : evalTaskArr) {
            evalTask.set("evaltaskstatus", evalTaskStatus);
        }
    }

    /**
     * 获取评价任务对象
     *
     * @param ids
     * @return DynamicObject[]
     */
    private DynamicObject[] getDynamicArrByIds(List<Long> ids) {
        // Loads full task objects, which the lifecycle paths need for their entry data; ids with
        // no matching task are not returned.
        QFilter qFilter = new QFilter("id", "in", ids);
        return evalTaskEntityService.loadDynamicObjectArray(qFilter.toArray());
    }

    @Override
    public void pageCompletedEvalTask(DynamicObject[] evalTaskArr, boolean scheduleComplete) {
        // 按处理方式分组
        final Map<Boolean, List<DynamicObject>> evalTaskParByProcessMode = Arrays.stream(evalTaskArr).collect(
                Collectors.groupingBy(obj -> ProcessModeEnum.WAIVER.getCode().equals(obj.getString("processmode"))));
        // 修改评价子任务状态
        evalSubTaskDomainService.completeEvalSubTask(evalTaskParByProcessMode);
        trackDomainService.completeEvalSubTask(evalTaskParByProcessMode);
        // 更新为完成状态, 更新结束日期
        this.updateCompleteStatusAndDate(evalTaskArr, scheduleComplete);

        // After the save, the tasks are reloaded by id, so the refresh starts from the stored
        // state rather than from these in-memory objects.
        List<Long> evalTaskIdList = DynamicObjectIdUtils.getIds(evalTaskArr);
        // 刷新评价结果
        refreshEvalResult(getDynamicArrByIds(evalTaskIdList));
    }

    /**
     * 更新状态和截止时间
     *
     * @param evalTaskArr 评价任务对象数组
     */
    private void updateCompleteStatusAndDate(DynamicObject[] evalTaskArr, boolean scheduleComplete) {
        // Example: a manual completion of a task with autoend '1' sets autoend to '0', enddate to
        // now and status to COMPLETED; a scheduled completion keeps autoend '1'. All tasks are
        // saved together.
        for (DynamicObject evalTaskObj : evalTaskArr) {
            String autoEnd = evalTaskObj.getString("autoend");
            boolean autoEndFlag = "1".equals(autoEnd);
            if (!scheduleComplete && autoEndFlag) {
                //手工完成时将自动截止置为否
                autoEndNo(evalTaskObj);
            }
            // 更新结束日期和完成状态
            evalTaskObj.set("enddate", HRDateTimeUtils.getNowDate());
            evalTaskObj.set("evaltaskstatus", EvalTaskStatusEnum.COMPLETED.getCode());
        }
        evalTaskEntityService.save(evalTaskArr);
    }

    /**
     * 自动截止否
     *
     * @param dataEntity 评价任务
     */
    private static void autoEndNo(DynamicObject dataEntity) {
        dataEntity.set("autoend", "0");
    }

    @Override
    public DynamicObject[] queryTaskDynamicObjByBodyIds(List<Long> evalBodyIdList) {
        // Matches enabled tasks where any real-name evaluator row of any content uses one of the
        // given evaluation bodies. This variant uses queryOriginalArray, while the single-id
        // variant below uses query.
        QFilter qFilter = new QFilter("contententryentity.evaluatorrealsubentry.evalbody", "in", evalBodyIdList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        qFilter.and(enableFilter);
        return HR_BASE_SERVICE_HELPER.queryOriginalArray("id,name,contententryentity.evaluatorrealsubentry.evalbody", qFilter.toArray());
    }

    @Override
    public DynamicObject[] queryTaskDynamicObjByBodyId(Long evalBodyId) {
        QFilter qFilter = new QFilter("contententryentity.evaluatorrealsubentry.evalbody", "=", evalBodyId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        qFilter.and(enableFilter);
        return HR_BASE_SERVICE_HELPER.query("id,name,contententryentity.evaluatorrealsubentry.evalbody", qFilter.toArray());
    }

    @Override
    public EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long evalContentId) {
        // Content id only: the task id is passed as null to the two-argument lookup.
        return this.getEvaluatorTypeEnumByTask(null, evalContentId);
    }

    @Override
    public EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long evalTaskId, Long evalContentId) {
        // Only the first row returned is used, and no rows gives null rather than an exception.
        List<DynamicObject> evalTaskArr = evalTaskEntityService.queryOriginEvalTaskTypeByContentId(evalTaskId, evalContentId);
        if (CollectionUtils.isEmpty(evalTaskArr)) {
            return null;
        }
        return this.getEvaluatorTypeEnumByContentObj(evalTaskArr.get(0));
    }

    private EvaluatorTypeEnum getEvaluatorTypeEnumByContentObj(DynamicObject evalTask) {
        // Decision table over codes read from the row: realorcryptonym, then specificevaluator
        // ('20' gives the NO_EVALUATOR types), then anonmode for anonymous rows with '10', then
        // evalmainbody '10' or '20'. Example: '2', '10', anonmode '20', evalmainbody '10' gives
        // ANON_MAIN_BODY. Any combination outside these codes returns null.
        EvaluatorTypeEnum evaluatorTypeEnum = null;
        String realAnonymous = evalTask.getString("realorcryptonym");
        String evalMainBody = evalTask.getString("evalmainbody");
        String specificEvaluator = evalTask.getString("specificevaluator");

        // 1-实名;2-匿名
        if ("1".equals(realAnonymous)) {
            if ("10".equals(specificEvaluator)) {
                if ("10".equals(evalMainBody)) {
                    evaluatorTypeEnum = EvaluatorTypeEnum.REAL_USER_MAIN_BODY;
                }
                if ("20".equals(evalMainBody)) {
                    evaluatorTypeEnum = EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY;
                }
            }
            if ("20".equals(specificEvaluator)) {
                evaluatorTypeEnum = EvaluatorTypeEnum.REAL_NO_EVALUATOR;
            }

        } else if ("2".equals(realAnonymous)) {
            if ("10".equals(specificEvaluator)) {
                String anonMode = evalTask.getString("anonmode");
                if ("10".equals(anonMode)) {
                    if ("10".equals(evalMainBody)) {
                       evaluatorTypeEnum = EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY;
                    }
                    if ("20".equals(evalMainBody)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY;
                    }
                }
                if ("20".equals(anonMode)) {
                    if ("10".equals(evalMainBody)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_MAIN_BODY;
                    }
                    if ("20".equals(evalMainBody)) {
                        evaluatorTypeEnum = EvaluatorTypeEnum.ANON_NO_MAIN_BODY;
                    }
                }
            }
            if ("20".equals(specificEvaluator)) {
                evaluatorTypeEnum = EvaluatorTypeEnum.ANON_NO_EVALUATOR;
            }
        }
        return evaluatorTypeEnum;
    }

    @Override
    public void refreshEvalResult(List<Long> evalTaskIds) {
        log.info("EvalTaskDomainServiceImpl.refreshEvalResult param: {}", evalTaskIds);
        // Reloads full task objects by id before refreshing, so callers need only pass ids.
        this.refreshEvalResult(getDynamicArrByIds(evalTaskIds));
    }

    @Override
    public void noEvaluatorGeneratorSubTask(Map<Long, DynamicObject> evalObjIdEvalSubTaskMap, Long contentId) {
        log.info("EvalTaskDomainServiceImpl noEvaluatorGeneratorSubTask contentId: {}, param: {}", contentId, evalObjIdEvalSubTaskMap);
        // An empty map returns before any lookup or transaction is opened.
        if (MapUtils.isEmpty(evalObjIdEvalSubTaskMap)) {
            log.info("EvalTaskDomainServiceImpl noEvaluatorGeneratorSubTask param empty");
            return;
        }
        // The evaluator type is resolved before the transaction starts. Only REAL_NO_EVALUATOR and
        // ANON_NO_EVALUATOR do any work below; every other type only logs timings.
        EvaluatorTypeEnum evaluatorTypeEnum = this.getEvaluatorTypeEnumByTask(contentId);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Subtask and track changes for the content run in one transaction. The serial number
        // drawn in the anonymous case comes from its own separate transaction instead.
        try (final TXHandle txHandle = TX.required("noEvaluatorGeneratorSubTask")) {
            try {
                final DynamicObject[] evalTaskArr = evalTaskEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("contententryentity.id", "=", contentId)});
                // The task owning the content is the first match. If none matches, indexing
                // throws, which marks the transaction for rollback and propagates.
                final DynamicObject evalTaskObj = evalTaskArr[0];
                if (EvaluatorTypeEnum.REAL_NO_EVALUATOR == evaluatorTypeEnum) {
                    log.info("TrackDomainServiceImpl.generatorOneEvaluator REAL_NO_EVALUATOR");
                    // Real-name case: the current user's employee data is looked up once and
                    // passed to both the subtask fill-in and the track generation.
                    final EvalTaskDependOnDbData evalTaskDependOnDbData = this.queryDbDataByUser();
                    evalSubTaskDomainService.noEvaluatorRealSupplementaryValue(evalObjIdEvalSubTaskMap, evalTaskObj, evalTaskDependOnDbData);
                    trackDomainService.generatorRealOneEvaluator(evalObjIdEvalSubTaskMap, evalTaskObj, evalTaskDependOnDbData);

                }
                stopWatch.split();
                log.info("EvalTaskDomainServiceImpl.noEvaluatorGeneratorSubTask REAL_NO_EVALUATOR time: {}", stopWatch.formatSplitTime());
                if (EvaluatorTypeEnum.ANON_NO_EVALUATOR == evaluatorTypeEnum) {
                    log.info("TrackDomainServiceImpl.generatorOneEvaluator ANON_NO_EVALUATOR");
                    // Anonymous case: a per-content serial number is drawn under a distributed
                    // lock, formatted by NumUtil, and used as the evaluator number for both
                    // subtask and track rows.
                    int count = this.getSerialNumByContentId(contentId);
                    stopWatch.split();
                    log.info("EvalTaskDomainServiceImpl.noEvaluatorGeneratorSubTask getSerialNumByContentId time: {}", stopWatch.formatSplitTime());
                    String evaluatorNumber = NumUtil.formatNumber(count);
                    evalSubTaskDomainService.noEvaluatorAnonSupplementaryValue(evalObjIdEvalSubTaskMap, evalTaskObj, evaluatorNumber);
                    stopWatch.split();
                    log.info("EvalTaskDomainServiceImpl.noEvaluatorGeneratorSubTask noEvaluatorAnonSupplementaryValue time: {}", stopWatch.formatSplitTime());
                    trackDomainService.generatorAnonOneEvaluator(evalObjIdEvalSubTaskMap, evalTaskObj, evaluatorNumber);
                    stopWatch.split();
                    log.info("EvalTaskDomainServiceImpl.noEvaluatorGeneratorSubTask generatorAnonOneEvaluator time: {}", stopWatch.formatSplitTime());
                }
                stopWatch.stop();
                log.info("EvalTaskDomainServiceImpl.noEvaluatorGeneratorSubTask noEvaluatorGeneratorSubTask time: {}", stopWatch.formatTime());
            } catch (Exception exception) {
                // Any failure marks the whole transaction for rollback before it is logged and
                // rethrown.
                txHandle.markRollback();
                log.error("EvalTaskDomainServiceImpl noEvaluatorGeneratorSubTask error: ", exception);
                throw exception;
            }
        }
    }

    /**
     * 在分布式锁和独立事务中获取并递增评价内容的序号
     *
     * @param contentId 评价内容ID
     */
    private int getSerialNumByContentId(Long contentId) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The lock key is the content id, so only callers for the same content wait on each other.
        String lockKey = String.valueOf(contentId);
        try (final DLock dLock = DLock.create(lockKey, "review activity template num of ref update")) {
            // tryLock waits up to 10,000 ms. On timeout it throws before the inner try, so the
            // unlock in the finally is reached only after the lock was obtained.
            if (!dLock.tryLock(10_000L)) {
                log.error("EvalTaskDomainServiceImpl.getSerialNumByContentId 10s lock not obtained");
                throw new KDBizException("Submission exception, please contact the administrator.");
            }
            stopWatch.split();
            log.info("EvalTaskDomainServiceImpl.getSerialNumByContentId getLock time: {}", stopWatch.formatSplitTime());
            try {
                // requiresNew runs the read-and-increment in its own transaction, which is closed
                // before the finally releases the lock. The next lock holder therefore reads the
                // updated value, and a later rollback of the caller does not undo the increment.
                try (final TXHandle txHandle = TX.requiresNew("EvalTaskDomainServiceImpl.getSerialNumByContentId")) {
                    try {
                        return evalContentSeqEntityService.queryAndIncrementSeq(contentId);
                    } catch (Exception exception) {
                        txHandle.markRollback();
                        log.error("EvalContentSeqEntityService.queryAndIncrementSeq error", exception);
                        throw exception;
                    }
                }
            } catch (Exception e) {
                // Any failure of the increment, including the one rethrown just above, is wrapped
                // in a KDBizException whose error code string is empty.
                throw new KDBizException(e, new ErrorCode("", "EvalTaskDomainServiceImpl.getSerialNumByContentId fail"));
            } finally {
                stopWatch.split();
                log.info("EvalTaskDomainServiceImpl.getSerialNumByContentId queryAndIncSeq time: {}", stopWatch.formatSplitTime());
                dLock.unlock();
                stopWatch.stop();
                log.info("EvalTaskDomainServiceImpl.getSerialNumByContentId unlock time: {}", stopWatch.formatTime());
            }
        }
    }


    @Override
    public void adjustingEvaluationRelationships(long evalTaskId) {
        // Reloads the full task, rebuilds employee data from its current relation rows, adjusts
        // subtasks and then track rows, and refreshes results, all in one transaction rolled back
        // on any exception. adjustEvalRelation calls this after saving new relation rows, so the
        // reload reads those rows.
        long adjustBeginTime = System.currentTimeMillis();
        log.info("EvalTaskDomainServiceImpl.adjustingEvaluationRelationships taskId: {}", evalTaskId);
        try (final TXHandle txHandle = TX.required("EvalTaskDomainServiceImpl.adjustEvaluator")) {
            try {
                final DynamicObject evalTaskObj = evalTaskEntityService.loadSingle(evalTaskId);
                List<DynamicObject> evalTaskList = Lists.newArrayList(new DynamicObject[]{evalTaskObj});
                EvalTaskDependOnDbData evalTaskDependOnDbData = this.queryDbDataByEvalTask(evalTaskList);
                evalSubTaskDomainService.adjustEvalSubTaskByEvalTaskObj(evalTaskList, evalTaskDependOnDbData);
                // 调整测评总结子任务队列
                trackDomainService.adjustTrackEvalObj(evalTaskList, evalTaskDependOnDbData);
                // 刷新评价结果
                this.refreshEvalResult(new DynamicObject[]{evalTaskObj});
            } catch (Exception exception) {
                txHandle.markRollback();
                log.error("EvalTaskDomainServiceImpl.adjustEvaluator error: ", exception);
                throw exception;
            }
        }
        long adjustEndTime = System.currentTimeMillis();
        log.info("EvalTaskDomainServiceImpl.refreshEvalResult cost time: {}", adjustEndTime - adjustBeginTime);
    }

    @Override
    public List<Long> scheduleStartUp() {
        // 查询需要启动, 未启动的评价任务
        final DynamicObject[] startUpData = evalTaskEntityService.queryNeedStartUpData();
        this.pageStartUpEvalTaskBatch(startUpData);
        return DynamicObjectIdUtils.getIds(startUpData);
    }

    private void addEvaluatorToRole(DynamicObject[] startUpData) {
        // Null or empty input returns at once; this also covers the queued pool call when a
        // scheduled run finds no due tasks.
        if (startUpData == null || startUpData.length == 0) {
            return;
        }
        // Tasks are handled one by one, so a failure on one task stops the rest within this pool
        // run.
        Arrays.stream(startUpData).forEach(EvalRoleHelper::addEvaluatorToRole);
    }

    @Override
    public void scheduleComplete() {
        // 查询需要完成的评价任务
        final DynamicObject[] completeData = evalTaskEntityService.queryNeedCompleteData();
        // Runs the complete operation on every due task with ishasright and schedule_complete '1'.
        // The operation result is only logged, so failures are not reported to the scheduler.
        final OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("schedule_complete", "1");
        final OperationResult operationResult = OperationServiceHelper.executeOperate("complete", "bes_evaltask",
                completeData, operateOption);
        log.info("EvalTaskDomainServiceImpl.scheduleComplete: {}", operationResult);
    }

    /**
     * 刷新任务进度等
     */
    public void refreshEvalResult(final DynamicObject[] evalTaskArr) {
        // Calculation runs before the progress update inside one transaction; any exception marks
        // it for rollback and is rethrown. The array passed in is the one whose progress fields
        // are rewritten and saved.
        log.info("EvalTaskDomainServiceImpl.refreshEvalResult begin");
        long refreshBeginTime = System.currentTimeMillis();
        List<DynamicObject> evalTaskList = Lists.newArrayList(evalTaskArr);
        try (final TXHandle txHandle = TX.required("EvalTaskDomainServiceImpl_refreshEvalResult")) {
            try {
                this.calcEvalTaskResult(evalTaskList);
                log.info("EvalTaskDomainServiceImpl.updateEvalProgress begin");
                this.updateEvalProgress(evalTaskList);
                log.info("EvalTaskDomainServiceImpl.updateEvalProgress end");
            } catch (Exception exception) {
                txHandle.markRollback();
                log.error("EvalTaskDomainServiceImpl_refreshEvalResult error: ", exception);
                throw exception;
            }
        }
        long refreshEndTime = System.currentTimeMillis();
        log.info("EvalTaskDomainServiceImpl.refreshEvalResult cost time: {}", refreshEndTime - refreshBeginTime);
    }

    @Override
    public Map<Long, Map<String, Object>> adjustEvalRelation(List<AdjustEvalRelationDto> adjustEvalRelationDtos) {
        // Tasks are loaded up front for all DTOs, whether or not they pass validation.
        DynamicObject[] evalTaskDOArr = HR_BASE_SERVICE_HELPER.loadDynamicObjectArray(adjustEvalRelationDtos.stream().map(AdjustEvalRelationDto::getEvalTaskId).toArray());
        // Validation fills a map keyed by content id. Only DTOs whose entry is missing, empty or
        // success=true go on, and rejected DTOs keep their failure entry in the returned map.
        final Map<Long, Map<String, Object>> result = this.verifyAdjustEvalRelation(adjustEvalRelationDtos);
        adjustEvalRelationDtos = getVerifySuccessEvalRelaDto(adjustEvalRelationDtos, result);
        final List<DynamicObject> successDOList = new ArrayList<>(adjustEvalRelationDtos.size());
        final List<AdjustEvalRelationDto> successDtoList = new ArrayList<>(adjustEvalRelationDtos.size());
        for (AdjustEvalRelationDto dto : adjustEvalRelationDtos) {
            Arrays.stream(evalTaskDOArr).filter(evalTaskDO -> Objects.equal(dto.getEvalTaskId(), evalTaskDO.getLong("id")))
                    .findFirst()
                    .ifPresent(evalTaskDO -> {
                        final Long evalContentId = dto.getEvalContentId();
                        final Optional<DynamicObject> evalContentOp = evalTaskDO.getDynamicObjectCollection("contententryentity")
                                .stream()
                                .filter(dy -> Objects.equal(evalContentId, dy.getLong("id")))
                                .findFirst();
                        // If the content id is not on the task, nothing is changed, and the
                        // content keeps whatever entry validation gave it, possibly none.
                        if (!evalContentOp.isPresent()) {
                            log.warn("EvalTaskDomainServiceImpl.adjustEvalRelation find evalcontent error dto:{},evalTaskId:{}"
                                    , dto, evalTaskDO.getLong("id"));
                            return;
                        }
                        final Pair<Boolean, String> pair = this.doAdjustEvalRelation(evalContentOp.get(), dto);
                        // The outcome of applying the DTO replaces the validation entry for its
                        // content; only successful tasks are collected for saving.
                        result.put(dto.getEvalContentId(), ImmutableMap.of("success", pair.getLeft(), "message", pair.getRight()));
                        if (pair.getLeft()) {
                            successDOList.add(evalTaskDO);
                            successDtoList.add(dto);
                        }
                    });
        }
        if (CollectionUtils.isNotEmpty(successDOList)) {
            // All successful tasks are saved and re-derived in one transaction, so a failure while
            // adjusting any one task rolls back every save. Messages and role updates run only
            // after the transaction closes without an exception.
            try (final TXHandle txHandle = TX.required("adjustEvalRelation")) {
                try {
                    HR_BASE_SERVICE_HELPER.save(successDOList.toArray(new DynamicObject[0]));
                    for (DynamicObject dynamicObject : successDOList) {
                        this.adjustingEvaluationRelationships(dynamicObject.getLong("id"));
                    }
                } catch (Exception exception) {
                    log.error("EvalTaskDomainServiceImpl.adjustRelation save error: ", exception);
                    txHandle.markRollback();
                    throw exception;
                }
            }
            this.sendMsg(successDtoList);
            // Role assignment uses each successful DTO's top-level evaluator list, type '1' only,
            // collected into a set. It runs on this thread, unlike the pool used at start-up.
            Set<Long> inEvaluatorIds = successDtoList.stream()
                    .map(AdjustEvalRelationDto::getEvaluatorDtoList)
                    .flatMap(Collection::stream)
                    .filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "1"))
                    .map(EvaluatorDto::getEvaluatorId)
                    .collect(Collectors.toSet());
            EvalRoleHelper.addEvaluatorToRole(inEvaluatorIds);
        }
        return result;
    }

    private void sendMsg(List<AdjustEvalRelationDto> successDtoList) {
        // A null getNeedSendMsg counts as not requested.
        List<AdjustEvalRelationDto> needSendMsgDtoList = successDtoList.stream().filter(dto -> dto.getNeedSendMsg() != null && dto.getNeedSendMsg()).collect(Collectors.toList());
        // Each DTO that requests messages is notified on its own: its task and content, its
        // evaluators with op type "1" (type "2" external, type "1" internal), its message field
        // config and app number.
        for (AdjustEvalRelationDto adjustEvalRelationDto : needSendMsgDtoList) {
            final Set<Long> outEvaluatorIdList = adjustEvalRelationDto.getEvaluatorDtoList().stream()
                    .filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorOpType(), "1")
                            && HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"))
                    .map(EvaluatorDto::getEvaluatorId)
                    .collect(Collectors.toSet());
            final Set<Long> inEvaluatorIdList = adjustEvalRelationDto.getEvaluatorDtoList().stream()
                    .filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorOpType(), "1")
                            && HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "1"))
                    .map(EvaluatorDto::getEvaluatorId)
                    .collect(Collectors.toSet());
            // One BEGIN message call per DTO, scoped to a single task id and a single content id.
            besEvalMsgSendDomainService.send(Collections.singletonList(adjustEvalRelationDto.getEvalTaskId()),
                    EvalMsgOpEnum.BEGIN
                    , outEvaluatorIdList, inEvaluatorIdList, adjustEvalRelationDto.getMsgFieldConfig(), adjustEvalRelationDto.getSendMsgAppNumber()
                    , Collections.singleton(adjustEvalRelationDto.getEvalContentId()));
        }
    }

    private List<AdjustEvalRelationDto> getVerifySuccessEvalRelaDto(List<AdjustEvalRelationDto> adjustEvalRelationDtos, Map<Long, Map<String, Object>> result) {
        // A DTO passes when its content has no result entry or an empty one
        // (validCurContentEvaluator leaves an empty map when its checks pass); otherwise the
        // stored success flag decides.
        return adjustEvalRelationDtos.stream()
                .filter(dto -> {
                    Map<String, Object> verifyInfo = result.get(dto.getEvalContentId());
                    if (MapUtils.isEmpty(verifyInfo)) {
                        return true;
                    }
                    return (Boolean) verifyInfo.get("success");
                }).collect(Collectors.toList());
    }

    /**
     * Rebuilds a content's relation entries from the DTO. The three entries are reset, and
     * evaluated-object rows are added again, reusing stored rows where they exist. One
     * evaluatorrealsubentry row is added per relation, with its body and evaluators, and
     * outside-evaluator rows are built from the DTO-level list. Any exception is logged and
     * returned as (false, 'system error') instead of thrown. Rows already written stay on the
     * object, and callers do not save a content that failed.
     */
    private Pair<Boolean, String> doAdjustEvalRelation(final DynamicObject evalContentDO, final AdjustEvalRelationDto adjustEvalRelationDto) {
        try {
            List<EvalRelationDto> evalRelationDtoList = adjustEvalRelationDto.getEvalRelationDtoList();
            // The stored object rows are read before the three entries are reset to null; the
            // lookups below run against this earlier collection.
            DynamicObjectCollection evalObjEntryOldDataList = evalContentDO.getDynamicObjectCollection("objinfopersubentry");
            // 清空评价任务评价关系界面原数据
            evalContentDO.set("objinfopersubentry", null);
            evalContentDO.set("realoutsidersubentry", null);
            evalContentDO.set("evaluatorrealsubentry", null);

            for (EvalRelationDto evalRelationDto : evalRelationDtoList) {
                EvalObjectDto evalObjectDto = evalRelationDto.getEvalObjectDto();
                DynamicObject oldEvalObjDO = evalObjEntryOldDataList.stream()
                        .filter(dy -> Objects.equal(evalObjectDto.getEvalObjId(), dy.getLong("evalobjid")))
                        .findFirst()
                        .orElse(null);
                // When an earlier row exists for the same evaluated object, its stored row id and
                // data replace what the DTO sent, so existing rows keep their ids. The object is
                // shared by its relations (one per body), so its row is added once.
                if (evalContentDO.getDynamicObjectCollection("objinfopersubentry").stream()
                        .noneMatch(dy -> dy.getLong("id") == evalObjectDto.getEvalObjEntryRowId())) {
                    updateEvalObjEntryData(evalContentDO, oldEvalObjDO, evalObjectDto);
                }
                List<EvaluatorDto> evaluatorDtoList = evalRelationDto.getEvaluatorDtoList();
                final DynamicObjectCollection evaluatorRealEntry = evalContentDO.getDynamicObjectCollection("evaluatorrealsubentry");
                final DynamicObject evalRelationEntryRow = evaluatorRealEntry.addNew();
                // evaledobj takes the DTO's entry row id after any replacement made above, which
                // links the relation to its object row in objinfopersubentry.
                evalRelationEntryRow.set("evaledobj", evalObjectDto.getEvalObjEntryRowId());
                evalRelationEntryRow.set("evaledobjtypereal", "10");
                evalRelationEntryRow.set("evalrelaevalobjid", evalObjectDto.getEvalObjId());

                // Body id, weight and description are written only when bodies are used and the
                // relation's body id appears in the DTO's body list.
                EvalBodyInfo evalBodyInfo = getEvalBodyInfo(evalRelationDto.getEvalBodyId(), adjustEvalRelationDto);
                if (evalBodyInfo != null) {
                    evalRelationEntryRow.set("evalbody", evalBodyInfo.getEvalBodyId());
                    evalRelationEntryRow.set("evalbodyweightreal", evalBodyInfo.getWeight());
                    evalRelationEntryRow.set("evalbodydesreal", evalBodyInfo.getDescription());
                }
                // A relation's in-evaluators and out-evaluators come from its own evaluator list;
                // the DTO-level list is used only for the outside-evaluator rows below.
                this.updateInEvaluator(evaluatorDtoList, evalRelationEntryRow);
                this.updateOutEvaluator(evaluatorDtoList, evalRelationEntryRow);
            }
            final DynamicObjectCollection realOutsidersEntry = evalContentDO.getDynamicObjectCollection("realoutsidersubentry");
            List<EvaluatorDto> evaluatorDtoList = adjustEvalRelationDto.getEvaluatorDtoList();
            // Each DTO-level evaluator of type '2' becomes one realoutsidersubentry row that keeps
            // the id it was sent with.
            evaluatorDtoList.stream().filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"))
                    .forEach(evaluatorDto -> {
                        EvaluatorInfo evaluatorInfo = evaluatorDto.getEvaluatorInfo();
                        DynamicObject dynamicObject = realOutsidersEntry.addNew();
                        dynamicObject.set("id", evaluatorInfo.getId());
                        dynamicObject.set("evaloroutname", evaluatorInfo.getName());
                        dynamicObject.set("evalorouttel", evaluatorInfo.getPhone());
                        dynamicObject.set("evaloroutemail", evaluatorInfo.getEmail());
                        dynamicObject.set("evaloroutcompany", evaluatorInfo.getCompany());
                        dynamicObject.set("evaloroutadminorg", evaluatorInfo.getDepartment());
                        dynamicObject.set("evaloroutpos", evaluatorInfo.getPosition());
                        dynamicObject.set("evaloroutstdpos", evaluatorInfo.getStdPosition());
                        dynamicObject.set("evaloroutjob", evaluatorInfo.getJob());
                    });
            boolean haveOuterEvaluator = adjustEvalRelationDto.getEvaluatorDtoList().stream()
                    .anyMatch(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"));
            // The flag is '10' when at least one type-'2' evaluator exists, else '20', the same
            // codes the anonymous create path writes.
            evalContentDO.set("setouterevaluator", haveOuterEvaluator ? "10" : "20");
        } catch (final Exception e) {
            log.error("EvalTaskDomainServiceImpl.doAdjustEvalRelation error: ", e);
            return Pair.of(Boolean.FALSE, "system error");
        }
        return Pair.of(Boolean.TRUE, "");
    }

    private void updateEvalObjEntryData(DynamicObject evalContentDO, EvalObjectDto evalObjectDto) {
        updateEvalObjEntryData(evalContentDO, null, evalObjectDto);
    }

    private void updateEvalObjEntryData(DynamicObject evalContentDO, DynamicObject oldEvalObjDO, EvalObjectDto evalObjectDto) {
        // When a stored row exists, the DTO's row id, object id, data source and depempfid are
        // replaced by the stored values. For data source '1', every personal field of its
        // EvalObjectInfo is replaced as well, so what the request sent for that object is
        // discarded.
        if (oldEvalObjDO != null) {
            evalObjectDto.setEvalObjEntryRowId(oldEvalObjDO.getLong("id"));
            evalObjectDto.setEvalObjId(oldEvalObjDO.getLong("evalobjid"));
            evalObjectDto.setEvalObjType(oldEvalObjDO.getString("perdatasource"));
            evalObjectDto.setDepEmpFid(oldEvalObjDO.getLong("depempfid"));
            if (HRStringUtils.equals(evalObjectDto.getEvalObjType(), "1")) {
                EvalObjectInfo evalObjInfo = evalObjectDto.getEvalObjectInfo();
                evalObjInfo.setId(oldEvalObjDO.getLong("evalobjid"));
                evalObjInfo.setName(oldEvalObjDO.get("pername"));
                evalObjInfo.setNumber(oldEvalObjDO.getString("pernumber"));
                evalObjInfo.setHeadPicture(oldEvalObjDO.getString("headsculpture"));
                evalObjInfo.setPhone(oldEvalObjDO.getString("telephone"));
                evalObjInfo.setEmail(oldEvalObjDO.getString("email"));
                evalObjInfo.setGender(oldEvalObjDO.getString("gender"));
                evalObjInfo.setBirthday(oldEvalObjDO.getDate("birthday"));
                evalObjInfo.setAge(oldEvalObjDO.getString("age"));
                evalObjInfo.setCompany(oldEvalObjDO.get("percompany"));
                evalObjInfo.setDepartment(oldEvalObjDO.get("peradminorg"));
                evalObjInfo.setPosition(oldEvalObjDO.get("perposition"));
                evalObjInfo.setStdPosition(oldEvalObjDO.get("perstdpos"));
                evalObjInfo.setJob(oldEvalObjDO.get("perjob"));
                evalObjInfo.setCadreCategory(oldEvalObjDO.get("cadrecategory"));
            }
        }
        // A new row is always appended. depempid and evalobjid both receive the object id.
        DynamicObjectCollection objInfoEntry = evalContentDO.getDynamicObjectCollection("objinfopersubentry");
        DynamicObject objInfoDO = objInfoEntry.addNew();

        EvalObjectInfo evalObjectInfo = evalObjectDto.getEvalObjectInfo();
        objInfoDO.set("headsculpture", evalObjectInfo.getHeadPicture());
        objInfoDO.set("pernumber", evalObjectInfo.getNumber());
        objInfoDO.set("pername", evalObjectInfo.getName());
        objInfoDO.set("telephone", evalObjectInfo.getPhone());
        objInfoDO.set("email", evalObjectInfo.getEmail());
        objInfoDO.set("gender", evalObjectInfo.getGender());
        objInfoDO.set("birthday", evalObjectInfo.getBirthday());
        objInfoDO.set("age", evalObjectInfo.getAge());
        objInfoDO.set("percompany", evalObjectInfo.getCompany());
        objInfoDO.set("peradminorg", evalObjectInfo.getDepartment());
        objInfoDO.set("perposition", evalObjectInfo.getPosition());
        objInfoDO.set("perstdpos", evalObjectInfo.getStdPosition());
        objInfoDO.set("perjob", evalObjectInfo.getJob());
        objInfoDO.set("perdatasource", evalObjectDto.getEvalObjType());
        objInfoDO.set("cadrecategory", evalObjectInfo.getCadreCategory());
        objInfoDO.set("depempid", evalObjectDto.getEvalObjId());
        objInfoDO.set("depempfid", evalObjectDto.getDepEmpFid());
        // The row id comes from the DTO; for a reused row it is the stored id, which matches the
        // evaledobj value written on the relation rows.
        objInfoDO.set("id", evalObjectDto.getEvalObjEntryRowId());
        objInfoDO.set("evalobjid", evalObjectDto.getEvalObjId());
        objInfoDO.set("seq", evalObjectDto.getSeq());
    }

    private EvalBodyInfo getEvalBodyInfo(Long evalBodyId, AdjustEvalRelationDto adjustEvalRelationDto) {
        // Returns null when bodies are not used or the id is not in the DTO's body list; otherwise
        // the first matching body wins.
        if (!adjustEvalRelationDto.getNeedEvalBody()) {
            return null;
        }
        return adjustEvalRelationDto.getEvalBodyInfoList()
                .stream().filter(evalBodyInfo -> Objects.equal(evalBodyInfo.getEvalBodyId(), evalBodyId))
                .findFirst()
                .orElse(null);
    }

    private Map<Long, Map<String, Object>> verifyAdjustEvalRelation(List<AdjustEvalRelationDto> adjustEvalRelationDtoList) {
        try {
            // The delete check runs first. DTOs it rejects skip the checks below, and their
            // failure entries stay in the returned map.
            Map<Long, Map<String, Object>> result = adjustEvalRelationDelValidate(adjustEvalRelationDtoList);
            adjustEvalRelationDtoList = this.getVerifySuccessEvalRelaDto(adjustEvalRelationDtoList, result);
            for (AdjustEvalRelationDto adjustEvalRelationDto : adjustEvalRelationDtoList) {
                List<EvalRelationDto> evalRelationDtoList = adjustEvalRelationDto.getEvalRelationDtoList();
                // Collects the display names of objects whose relation has no evaluators. A name
                // may be a plain value or a language-to-text map, read with the current request
                // language's name. Distinct names are joined with '、', so objects A and B give
                // 'A、B' inside the localized prompt to set evaluators for them.
                List<String> noEvaluatorObjNameList = evalRelationDtoList.stream()
                        .filter(evalRelation -> CollectionUtils.isEmpty(evalRelation.getEvaluatorDtoList()))
                        .map(evalRelationDto -> {
                            Object name = evalRelationDto.getEvalObjectDto().getEvalObjectInfo().getName();
                            if (name instanceof String) {
                                return String.valueOf(name);
                            } else if (name instanceof Map) {
                                Map<String, String> nameMap = (Map<String, String>) name;
                                return nameMap.get(RequestContext.get().getLang().name());
                            } else {
                                return String.valueOf(name);
                            }
                        })
                        .distinct()
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(noEvaluatorObjNameList)) {
                    result.put(adjustEvalRelationDto.getEvalContentId()
                            , ImmutableMap.of("success", Boolean.FALSE, "message"
                                    , String.format(ResManager.loadKDString("请为%s设置评价者数据。",
                                            "EvalTaskDomainServiceImpl_2",
                                            "hrmp-bes-business"),
                                            Joiner.on('、').skipNulls().join(noEvaluatorObjNameList))));
                    // A content without evaluators on some object skips the evaluator-count check,
                    // since it is already marked failed.
                    continue;
                }
                List<EvaluatorDto> evaluatorDtoList = adjustEvalRelationDto.getEvaluatorDtoList();
                // More than 500 DTO-level evaluators marks the content failed: 501 fails, 500
                // passes. getVerifySuccessEvalRelaDto then drops the DTO, so none of it is
                // applied.
                if (evaluatorDtoList.size() > 500) {
                    result.put(adjustEvalRelationDto.getEvalContentId(),
                            ImmutableMap.of("success", Boolean.FALSE, "message",
                                    ResManager.loadKDString("当前测评内容下评价者数量已超500上限，超出部分不会添加。", "EvalTaskDomainServiceImpl_3", "hrmp-bes-business")));
                }
            }


            return result;
        } catch (Exception exception) {
            log.error("EvalTaskDomainServiceImpl.verifyAdjustEvalRelation error:", exception);
            throw exception;
        }
    }

    private void updateOutEvaluator(List<EvaluatorDto> evaluatorDtoList, DynamicObject entryRow) {
        // The ids of type-'2' evaluators are combined into one string by
        // OuterEvalFieldUtil.handleOuterIdString and stored in outevaluator_tag, replacing any
        // earlier value.
        entryRow.set("outevaluator_tag", OuterEvalFieldUtil.handleOuterIdString(
                evaluatorDtoList.stream()
                        .filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"))
                        .map(EvaluatorDto::getEvaluatorId)
                        .collect(Collectors.toList())
        ));
    }

    private void updateInEvaluator(List<EvaluatorDto> evaluatorDtoList, DynamicObject entryRow) {
        // The multi-basedata collection is cleared first, then one row per type-'1' evaluator id
        // is added in list order; duplicate ids give duplicate rows.
        DynamicObjectCollection inevaluatorCol = entryRow.getDynamicObjectCollection("inevaluator");
        inevaluatorCol.clear();
        evaluatorDtoList.stream()
                .filter(evaluatorDto -> HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "1"))
                .map(EvaluatorDto::getEvaluatorId)
                .forEach(evaluatorId -> {
                    DynamicObject dynamicObject = inevaluatorCol.addNew();
                    dynamicObject.set("fbasedataid_id", evaluatorId);
                });
    }

    @Override
    public Map<DeleteEvalRelationDto, String> deleteEvalRelVerify(List<DeleteEvalRelationDto> deleteEvalRelationDtoList) {
        final Map<DeleteEvalRelationDto, String> result = Maps.newHashMapWithExpectedSize(deleteEvalRelationDtoList.size());
        // Requests are grouped by deleteType ('1' evaluator, '2' evaluated object) and then by
        // businessType ('1' real-name, '2' external). DTOs with other codes get no entry in the
        // result, and groupingBy throws NullPointerException on a null code. An entry with an
        // empty message means the deletion is allowed.
        deleteEvalRelationDtoList.stream()
                .collect(Collectors.groupingBy(DeleteEvalRelationDto::getDeleteType))
                .forEach((deleteType, list) -> {
                    if (HRStringUtils.equals(deleteType, "1")) {
                        // 删除评价者
                        list.stream().collect(Collectors.groupingBy(DeleteEvalRelationDto::getBusinessType))
                                .forEach((businessType, dtoList) -> {
                                    if (HRStringUtils.equals(businessType, "1")) {
                                        // 删除实名评价者
                                        this.doDeleteEvaluatorVerify(result, dtoList, true);
                                    }
                                    if (HRStringUtils.equals(businessType, "2")) {
                                        // 删除外部评价者
                                        this.doDeleteEvaluatorVerify(result, dtoList, false);
                                    }
                                });
                    }
                    if (HRStringUtils.equals(deleteType, "2")) {
                        // 删除被测评对象
                        list.stream().collect(Collectors.groupingBy(DeleteEvalRelationDto::getBusinessType))
                                .forEach((businessType, dtoList) -> {
                                    if (HRStringUtils.equals(businessType, "1")) {
                                        // 删除实名被测评对象
                                        this.doDeleteEvalObjVerify(result, dtoList, true);
                                    }
                                    if (HRStringUtils.equals(businessType, "2")) {
                                        // 删除外部被测评对象
                                        this.doDeleteEvalObjVerify(result, dtoList, false);
                                    }
                                });
                    }
                });
        return result;
    }

    @Override
    public Map<Long, List<String>> getIncompleteEvaluator(List<Long> ids) {
        return trackDomainService.getIncompleteEvaluator(ids);
    }

    private void doDeleteEvaluatorVerify(final Map<DeleteEvalRelationDto, String> result, final List<DeleteEvalRelationDto> dtoList
            , final boolean isSystemUser) {
        // A single query covers all DTOs: subtasks in any of their contents, for any of their
        // evaluator ids. Internal evaluators are matched on evalinternalper and external ones on
        // evaloutsiderentryid.
        final Set<Long> evaluatorIdSet = dtoList.stream().map(DeleteEvalRelationDto::getBusinessId).collect(Collectors.toSet());
        // An evaluator counts as having evaluated when a subtask in the request's content has
        // status C or D.
        final DynamicObject[] subTaskDOArr = REPOSITORY_SUB_TASK.query("taskcontentid,evaloutsiderentryid,evalinternalper"
                , new QFilter[]{new QFilter("taskcontentid", "in", dtoList.stream().map(DeleteEvalRelationDto::getEvalContentId).collect(Collectors.toSet())),
                        isSystemUser ? new QFilter("evalinternalper", "in", evaluatorIdSet) : new QFilter("evaloutsiderentryid", "in", evaluatorIdSet),
                        new QFilter("taskstatus", "in", Lists.newArrayList("C", "D")),
                });
        // Every DTO gets an entry, empty when allowed. A hit must match both the DTO's content and
        // its evaluator, so a completed subtask for the same evaluator in a different content does
        // not block it.
        for (final DeleteEvalRelationDto deleteEvalRelationDto : dtoList) {
            String errorMsg = "";
            if (Arrays.stream(subTaskDOArr).filter(dy -> Objects.equal(deleteEvalRelationDto.getEvalContentId(), dy.getLong("taskcontentid"))).anyMatch(dy -> {
                if (isSystemUser) {
                    return Objects.equal(deleteEvalRelationDto.getBusinessId(), dy.getLong("evalinternalper.id"));
                } else {
                    return Objects.equal(deleteEvalRelationDto.getBusinessId(), dy.getLong("evaloutsiderentryid"));
                }
            })) {
                // The localized message names the evaluator and says they have already evaluated
                // and cannot be deleted.
                errorMsg = String.format(ResManager.loadKDString("评价者%s已经进行了评价，不能删除。", "EvalTaskDomainServiceImpl_0", "hrmp-bes-business"), deleteEvalRelationDto.getBusinessName());
            }
            result.put(deleteEvalRelationDto, errorMsg);
        }
    }

    private void doDeleteEvalObjVerify(final Map<DeleteEvalRelationDto, String> result, final List<DeleteEvalRelationDto> dtoList
            , final boolean isSystemUser) {
        // Tasks owning any requested content are read, and a map from content id to
        // (evaluated-object id to row id) is built from rows of the matching data source: '1'
        // internal, '2' external. Other contents of those tasks are included as well.
        final List<Long> evalContentIdList = dtoList.stream().map(DeleteEvalRelationDto::getEvalContentId).collect(Collectors.toList());
        final DynamicObject[] evalTaskDOArr = REPOSITORY_TASK.query("objinfopersubentry.id,objinfopersubentry.evalobjid,objinfopersubentry.perdatasource"
                , new QFilter[]{new QFilter("contententryentity.id", "in", evalContentIdList)});
        Function<DynamicObject, Boolean> evalObjectTypeFilter;
        if (isSystemUser) {
            evalObjectTypeFilter = evalObjEntryRow -> HRStringUtils.equals(evalObjEntryRow.getString("perdatasource"), "1");
        } else {
            evalObjectTypeFilter = evalObjEntryRow -> HRStringUtils.equals(evalObjEntryRow.getString("perdatasource"), "2");
        }
        // Per content: if the same evaluated-object id appears in several rows, the first row id wins.
        final Map<Long, Map<Long, Long>> contentId2EvalObjId2EntryRowId = Arrays.stream(evalTaskDOArr)
                .map(dy -> dy.getDynamicObjectCollection("contententryentity"))
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getDynamicObjectCollection("objinfopersubentry").stream()
                        .filter(evalObjectTypeFilter::apply)
                        .collect(Collectors.toMap(row -> row.getLong("evalobjid"), row -> row.getLong("id"), (v1, v2) -> v1))));

        // Progress is checked once for all collected row ids; the result maps each row id to
        // whether its progress is zero.
        final Map<Long, Boolean> zeroProgressMap = trackDomainService.checkEvalProgress(contentId2EvalObjId2EntryRowId.values().stream()
                .map(Map::values).flatMap(Collection::stream).collect(Collectors.toList()));
        for (final DeleteEvalRelationDto deleteEvalRelationDto : dtoList) {
            Long evalObjId = deleteEvalRelationDto.getBusinessId();
            Long entryRowId = contentId2EvalObjId2EntryRowId.getOrDefault(deleteEvalRelationDto.getEvalContentId(), Collections.emptyMap()).get(evalObjId);
            // A DTO fails with code 101 only when its row is known and its progress is not zero.
            // An unknown content or object yields a null row id and passes this check.
            Boolean zeroProgress = zeroProgressMap.get(entryRowId);
            String errorMsg = "";
            if (zeroProgress != null && !zeroProgress) {
                errorMsg = ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTaskDomainServiceImpl_1", "hrmp-bes-business");
                deleteEvalRelationDto.setErrorCode("101");
            }
            result.put(deleteEvalRelationDto, errorMsg);
        }
        // Only DTOs that passed get the evaluator check. Listed inner and outer evaluators that
        // already have a C or D subtask in the content are named, each in quotation marks and
        // joined with '、'. The DTO then gets code 102 and a message naming the object and those
        // evaluators, which replaces its empty entry.
        List<DeleteEvalRelationDto> verifyEvaluatorDtoList = dtoList.stream().filter(dto -> HRStringUtils.isEmpty(result.get(dto))).collect(Collectors.toList());
        for (DeleteEvalRelationDto deleteEvalRelationDto : verifyEvaluatorDtoList) {
            List<Map<String, Object>> innerEvaluatorInfoList = deleteEvalRelationDto.getInnerEvaluatorInfoList();
            List<Map<String, Object>> outerEvaluatorInfoList = deleteEvalRelationDto.getOuterEvaluatorInfoList();
            Map<Long, Boolean> innerResult = checkEvaluatorAlreadyEval(deleteEvalRelationDto.getEvalContentId(),
                    innerEvaluatorInfoList.stream().map(info -> EvalRelationConvert.getLong(info, "id")).collect(Collectors.toList()), true);
            Map<Long, Boolean> outerResult = checkEvaluatorAlreadyEval(deleteEvalRelationDto.getEvalContentId(),
                    outerEvaluatorInfoList.stream().map(info -> EvalRelationConvert.getLong(info, "id")).collect(Collectors.toList()), false);
            List<String> failNameList = new ArrayList<>(10);
            innerResult.forEach((id, fail) -> {
                if (fail) {
                    failNameList.add(
                            innerEvaluatorInfoList.stream()
                                    .filter(info -> Objects.equal(EvalRelationConvert.getLong(info, "id"), id))
                                    .map(info -> "“" + EvalRelationConvert.getString(info, "name") + "“").findFirst()
                                    .orElse("")
                    );
                }
            });

            outerResult.forEach((id, fail) -> {
                if (fail) {
                    failNameList.add(
                            outerEvaluatorInfoList.stream()
                                    .filter(info -> Objects.equal(EvalRelationConvert.getLong(info, "id"), id))
                                    .map(info -> "“" + EvalRelationConvert.getString(info, "name") + "“").findFirst()
                                    .orElse("")
                    );
                }
            });
            if (CollectionUtils.isNotEmpty(failNameList)) {
                String errorMsg = ResManager.loadKDString("%1$s：评价者%2$s已有评价信息，不允许删除。",
                        "EvalTaskDomainServiceImpl_5", "hrmp-bes-business");
                errorMsg = String.format(errorMsg, deleteEvalRelationDto.getBusinessName(),
                        Joiner.on('、').skipNulls().join(failNameList));
                deleteEvalRelationDto.setErrorCode("102");
                result.put(deleteEvalRelationDto, errorMsg);
            }
        }
    }

    private Map<Long, Boolean> checkEvaluatorAlreadyEval(Long contentId, List<Long> evaluatorIdList, boolean isSystemUser) {
        // An empty id list returns an empty map without querying.
        if (CollectionUtils.isEmpty(evaluatorIdList)) {
            return Collections.emptyMap();
        }
        final DynamicObject[] subTaskDOArr = REPOSITORY_SUB_TASK.query("evaloutsiderentryid,evalinternalper"
                , new QFilter[]{new QFilter("taskcontentid", "=", contentId),
                        isSystemUser ? new QFilter("evalinternalper.id", "in", evaluatorIdList) : new QFilter("evaloutsiderentryid", "in", evaluatorIdList),
                        new QFilter("taskstatus", "in", Lists.newArrayList("C", "D")),
                });
        // Every requested id gets an entry: true when a subtask of this content for that evaluator
        // has status C or D, false otherwise.
        Map<Long, Boolean> result = Maps.newHashMapWithExpectedSize(evaluatorIdList.size());
        for (Long id : evaluatorIdList) {
            boolean match = Arrays.stream(subTaskDOArr).anyMatch(dy -> {
                if (isSystemUser) {
                    return dy.getLong("evalinternalper.id") == id;
                } else {
                    return dy.getLong("evaloutsiderentryid") == id;
                }
            });
            result.put(id, match);
        }
        return result;
    }

    public Map<Long, Map<String, Object>> adjustEvalRelationDelValidate
            (final List<AdjustEvalRelationDto> adjustEvalRelationDtoList) {
        // Checks, content by content, that an adjustment would not drop evaluated objects or
        // evaluators that already have completed evaluations. Stored rows are fetched once for all
        // tasks, and the result is keyed by content id.
        Map<Long, Map<String, Object>> validateResult = Maps.newHashMapWithExpectedSize(adjustEvalRelationDtoList.size());
        Map<Long, List<AdjustEvalRelationDto>> adjustContentMap = adjustEvalRelationDtoList.stream()
                .collect(Collectors.groupingBy(AdjustEvalRelationDto::getEvalContentId));
        List<Long> evalTaskIdList = adjustEvalRelationDtoList.stream().
                map(AdjustEvalRelationDto::getEvalTaskId).collect(Collectors.toList());
        Map<Long, Map<Long, Long>> depEmpId2EntryRowId = getEvalObjDepEmpId2EntryRowId(evalTaskIdList);
        // Both track maps are read by content id below, although they are fetched by task id.
        Map<Long, List<DynamicObject>> evalObjPerMap = trackDomainService.getEvalObjPerByEvalTaskId(evalTaskIdList);
        Map<Long, List<DynamicObject>> evaluatorRealMap = trackDomainService.getEvaluatorPerByEvalTaskId(evalTaskIdList);
        for (Map.Entry<Long, List<AdjustEvalRelationDto>> adjustRelationContentEntry : adjustContentMap.entrySet()) {
            Long contentId = adjustRelationContentEntry.getKey();
            List<DynamicObject> dbEvalObjPer = evalObjPerMap.get(contentId);
            List<AdjustEvalRelationDto> curContentAdjustEvalRelationList = adjustRelationContentEntry.getValue();
            // A content with no stored evaluated objects is skipped and gets no entry, which
            // getVerifySuccessEvalRelaDto treats as passing.
            if (CollectionUtils.isEmpty(dbEvalObjPer)) {
                continue;
            }
            // The partition key is evaluated-object type "1"; both kinds are mapped through their
            // object id (depempid) to stored row ids.
            Map<Boolean, List<EvalObjectDto>> curContentAdjustEvalRelationPar = curContentAdjustEvalRelationList.stream()
                    .map(AdjustEvalRelationDto::getEvalRelationDtoList).flatMap(Collection::stream)
                    .map(EvalRelationDto::getEvalObjectDto)
                    .collect(Collectors.partitioningBy(obj -> "1".equals(obj.getEvalObjType())));
            // Ids kept by the adjustment are turned into stored row ids so they can be compared
            // with objinfoperentryid. Objects are checked before evaluators.
            List<Long> allAdjustEvalObjIdList = this.getAllAdjustEvalObjIdList(depEmpId2EntryRowId, contentId, dbEvalObjPer, curContentAdjustEvalRelationPar);
            boolean evalObjValidateSuccess = this.validCurContentEvalObj(validateResult, contentId, dbEvalObjPer, allAdjustEvalObjIdList);
            // 被测评对象调整校验失败, 不需要继续检验当前评价任务下的评价者
            if (evalObjValidateSuccess) {
                // validCurContentEvaluator replaces this content's entry with a new map, so the
                // success entry from the object check is discarded whenever stored evaluators
                // exist.
                List<DynamicObject> dbEvaluatorRealList = evaluatorRealMap.get(contentId);
                Map<Boolean, List<EvaluatorDto>> curContentAdjustEvaluatorRelaPar = curContentAdjustEvalRelationList.stream()
                        .map(AdjustEvalRelationDto::getEvalRelationDtoList).flatMap(Collection::stream)
                        .map(EvalRelationDto::getEvaluatorDtoList).filter(java.util.Objects::nonNull).flatMap(Collection::stream)
                        .collect(Collectors.partitioningBy(obj -> "1".equals(obj.getEvaluatorType())));
                this.validCurContentEvaluator(validateResult, contentId, dbEvaluatorRealList, curContentAdjustEvaluatorRelaPar);
            }
        }
        return validateResult;
    }

    private void validCurContentEvaluator(Map<Long, Map<String, Object>> validateResult
            , Long contentId, List<DynamicObject> dbEvaluatorRealList
            , Map<Boolean, List<EvaluatorDto>> curContentAdjustEvaluatorRelaPar) {
        // Evaluator DTOs are split into type '1' and all others, and stored evaluators into
        // evaluatorsource '1' and '2'. On each side the code counts how many times each id occurs
        // across the adjusted relations, so an internal id listed in three relations counts 3.
        // With no stored evaluators nothing is written and the object check's entry stands.
        List<EvaluatorDto> evaluatorEmpDtoList = curContentAdjustEvaluatorRelaPar.getOrDefault(Boolean.TRUE, Collections.emptyList());
        List<EvaluatorDto> evaluatorOutDtoList = curContentAdjustEvaluatorRelaPar.getOrDefault(Boolean.FALSE, Collections.emptyList());
        if (CollectionUtils.isNotEmpty(dbEvaluatorRealList)) {
            List<DynamicObject> empEvaluatorObjList =
                    dbEvaluatorRealList.stream().filter(obj -> "1".equals(obj.getString("evaluatorsource"))).collect(Collectors.toList());
            Map<Long, Integer> adjustEmployeeCountMap = evaluatorEmpDtoList.stream().collect(
                    Collectors.groupingBy(EvaluatorDto::getEvaluatorId, Collectors.collectingAndThen(Collectors.toList(), List::size)));
            // On success this new entry stays empty, which still passes
            // getVerifySuccessEvalRelaDto.
            Map<String, Object> curContentResult = Maps.newHashMapWithExpectedSize(2);
            validateResult.put(contentId, curContentResult);
            evaluatorDelValidate(empEvaluatorObjList, adjustEmployeeCountMap, curContentResult, "evalinternalper.id");
            List<DynamicObject> outEvaluatorObjList = dbEvaluatorRealList.stream()
                    .filter(obj -> "2".equals(obj.getString("evaluatorsource"))).collect(Collectors.toList());
            final Map<Long, Integer> adjustOutCountMap = evaluatorOutDtoList.stream().collect(Collectors.groupingBy(EvaluatorDto::getEvaluatorId
                    , Collectors.collectingAndThen(Collectors.toList(), List::size)));
            evaluatorDelValidate(outEvaluatorObjList, adjustOutCountMap, curContentResult, "evaloutsiderentryid");
        }

    }

    private void evaluatorDelValidate(List<DynamicObject> realEvaluatorList, Map<Long, Integer> adjustCountMap, Map<String, Object> curContentResult, String evaluatorKey) {
        // A stored evaluator is left alone when the adjustment keeps at least as many relations as
        // its totalevalnum. Otherwise, if it has any completed evaluation, the content is marked
        // with code 101 and checking stops there. Example: totalevalnum 3, completeevalnum 1 and
        // listed in 2 relations gives 2 < 3, which fails. Listed in 3 relations it passes, and
        // unlisted with completeevalnum 0 also passes.
        for (DynamicObject realEvaluator : realEvaluatorList) {
            long evaluatorId = realEvaluator.getLong(evaluatorKey);
            int totalEvalNum = realEvaluator.getInt("totalevalnum");
            Integer adjustEvaluatorNum = adjustCountMap.get(evaluatorId);
            if (adjustEvaluatorNum != null && adjustEvaluatorNum >= totalEvalNum) {
                continue;
            }
            int completeEvalNum = realEvaluator.getInt("completeevalnum");
            if (completeEvalNum != 0) {
                String evaluatorTip = String.format(
                        ResManager.loadKDString("评价者%s已经进行了评价，不能删除。", "EvalTaskDomainServiceImpl_0", "hrmp-bes-business")
                        , realEvaluator.getString("evaloroutname"));
                markError(curContentResult, evaluatorTip, "101");
                break;
            }
        }
    }

    private boolean validCurContentEvalObj(Map<Long, Map<String, Object>> validateResult, Long contentId, List<DynamicObject> dbEvalObjPer, List<Long> allAdjustEvalObjIdList) {
        boolean evalObjValidateSuccess = true;
        Map<String, Object> curContentResult = Maps.newHashMapWithExpectedSize(2);
        validateResult.put(contentId, curContentResult);
        // Every stored object whose row id is not among the kept ids is being removed. If such an
        // object has a non-zero completeevalnum, the content gets code 102 and false is returned.
        for (DynamicObject dbEvalObj : dbEvalObjPer) {
            long evalObjPerId = dbEvalObj.getLong("objinfoperentryid");
            if (allAdjustEvalObjIdList.contains(evalObjPerId)) {
                continue;
            }
            int completeEvalNum = dbEvalObj.getInt("completeevalnum");
            if (completeEvalNum != 0) {
                String evalObjTip = ResManager.loadKDString("只有评价进度为0的被测评对象允许删除。", "EvalTaskDomainServiceImpl_1", "hrmp-bes-business");
                markError(curContentResult, evalObjTip, "102");
                evalObjValidateSuccess = false;
                break;
            }
        }
        // markSuccess writes only into an empty entry, so the entry ends up either as the recorded
        // error or as success with an empty message.
        markSuccess(curContentResult);
        return evalObjValidateSuccess;
    }

    private void markError(Map<String, Object> curContentResult, String evalObjTip, String errCode) {
        curContentResult.put("success", Boolean.FALSE);
        curContentResult.put("message", evalObjTip);
        curContentResult.put("errorCode", errCode);
    }

    private void markSuccess(Map<String, Object> curContentResult) {
        // Writes success only into an empty map, so an error that is already recorded is never
        // overwritten.
        if (MapUtils.isEmpty(curContentResult)) {
            curContentResult.put("success", Boolean.TRUE);
            curContentResult.put("message", "");
        }
    }

    private List<Long> getAllAdjustEvalObjIdList(Map<Long, Map<Long, Long>> depEmpId2EntryRowId,
                                                 final Long contentId, List<DynamicObject> dbEvalObjPer,
                                                 Map<Boolean, List<EvalObjectDto>> curContentAdjustEvalRelationPar) {
        // Internal DTOs (type '1') are translated from object id to row id through the content's
        // depempid map, and ids not found are dropped. Other DTOs are translated when found and
        // otherwise kept as the raw id. Example with map {501 to 9001}: internal 501 gives 9001,
        // internal 777 is dropped, and external 777 stays 777.
        List<Long> allAdjustEvalObjIdList = Lists.newArrayListWithExpectedSize(dbEvalObjPer.size());
        List<EvalObjectDto> depEmpEvalObjDtoList = curContentAdjustEvalRelationPar.get(Boolean.TRUE);
        Map<Long, Long> depEmpEvalObjEntryIdMap = depEmpId2EntryRowId.get(contentId);
        if (CollectionUtils.isNotEmpty(depEmpEvalObjDtoList) && MapUtils.isNotEmpty(depEmpEvalObjEntryIdMap)) {
            List<Long> depEmpEvalObjEntryIds = depEmpEvalObjDtoList.stream().map(obj -> {
                Long depEmpFid = obj.getEvalObjId();
                return depEmpEvalObjEntryIdMap.get(depEmpFid);
            }).filter(java.util.Objects::nonNull).collect(Collectors.toList());
            allAdjustEvalObjIdList.addAll(depEmpEvalObjEntryIds);
        }
        List<EvalObjectDto> outEvalObjDtoList = curContentAdjustEvalRelationPar.get(Boolean.FALSE);
        if (CollectionUtils.isNotEmpty(outEvalObjDtoList)) {
            List<Long> outEvalObjEntryIds = outEvalObjDtoList.stream().map(EvalObjectDto::getEvalObjId)
                    .map(id -> depEmpEvalObjEntryIdMap == null ? id : depEmpEvalObjEntryIdMap.getOrDefault(id, id)).collect(Collectors.toList());
            allAdjustEvalObjIdList.addAll(outEvalObjEntryIds);
        }
        return allAdjustEvalObjIdList;
    }

    private Map<Long, Map<Long, Long>> getEvalObjDepEmpId2EntryRowId(List<Long> evalTaskIdList) {
        // Queries the given tasks and maps each of their contents' ids to a depempid-to-row-id
        // map, all in one map shared across tasks.
        final DynamicObject[] evalTaskDOArr = REPOSITORY_TASK.query(
                "objinfopersubentry.id,objinfopersubentry.depempid,objinfopersubentry.perdatasource",
                new QFilter[]{new QFilter("id", "in", evalTaskIdList)}
        );
        Map<Long, Map<Long, Long>> contentEvalObjMap = new HashMap<>(16);
        for (DynamicObject evalTaskObj : evalTaskDOArr) {
            DynamicObjectCollection contentEntry = evalTaskObj.getDynamicObjectCollection("contententryentity");
            for (DynamicObject contentObj : contentEntry) {
                // depempid holds the object id of internal and external rows alike. For each
                // content, depempid maps to row id, and a duplicate depempid keeps the first row.
                List<DynamicObject> contentEvalObjEntryRowList = contentObj.getDynamicObjectCollection("objinfopersubentry").stream()
                        .collect(Collectors.toList());
                Map<Long, Long> curContentDepEmpEntryIdMap = contentEvalObjEntryRowList.stream().collect(Collectors.toMap(row -> row.getLong("depempid"), row -> row.getLong("id"), (v1, v2) -> v1));
                contentEvalObjMap.put(contentObj.getLong("id"), curContentDepEmpEntryIdMap);
            }
        }
        return contentEvalObjMap;
    }


}
