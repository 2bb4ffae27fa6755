/*
 * Builds unsaved tracking records for one evaluation task and one of its content entries:
 * evaluated persons or organisations, and real-name or anonymous evaluators. Each public generator
 * makes empty objects from an entity service and copies fields from the matching content
 * sub-entry. It then sets the fields shared by all records from the content and the task, and ends
 * with setResScoreSubEntry, which adds one result row per option or scored indicator. The task and
 * content objects are state that every helper reads. Only the employee evaluator path reads the
 * preloaded employee maps in evalTaskDependOnDbData.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;
import kd.hrmp.bes.common.utils.DynamicObjectIdUtils;
import kd.hrmp.bes.common.utils.NumUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 用评估内容分录里的信息，生成被评估人和评估人
 */
public class TrackObjGenerator {

    /**
     * Written to only when trackEvaluatorRealEmpProp cannot find the preloaded employee data, and
     * it logs the employee id.
     */
    private static final Log log = LogFactory.getLog(TrackObjGenerator.class);

    /**
     * Each service is fetched from BesServiceFactory once per generator and is used only to create
     * empty objects of the four target entity types.
     */
    private final TrackEvalObjPerEntityService evalObjPerEntityService = BesServiceFactory.getService(TrackEvalObjPerEntityService.class);
    private final TrackEvalObjOrgEntityService evalObjOrgEntityService = BesServiceFactory.getService(TrackEvalObjOrgEntityService.class);
    private final TrackEvaluatorRealEntityService evaluatorRealEntityService = BesServiceFactory.getService(TrackEvaluatorRealEntityService.class);
    private final TrackEvaluatorAnonEntityService evaluatorAnonEntityService = BesServiceFactory.getService(TrackEvaluatorAnonEntityService.class);


    /**
     * 评估任务
     */
    private DynamicObject evalTaskObj;
    /**
     * 评估任务内容
     */
    private DynamicObject evalContentObj;

    /**
     * Holds the preloaded employee-to-user map and the employee info maps that the real-name
     * employee path depends on.
     */
    private EvalTaskDependOnDbData evalTaskDependOnDbData;

    public TrackObjGenerator(DynamicObject evalTaskObj, DynamicObject evalContentObj, EvalTaskDependOnDbData evalTaskDependOnDbData) {
        this.evalTaskObj = evalTaskObj;
        this.evalContentObj = evalContentObj;
        this.evalTaskDependOnDbData = evalTaskDependOnDbData;
    }

    /**
     * Leaves evalTaskDependOnDbData null, so an instance built this way can only use methods that
     * never reach trackEvaluatorRealEmpProp.
     */
    public TrackObjGenerator(DynamicObject evalTaskObj, DynamicObject evalContentObj) {
        this.evalTaskObj = evalTaskObj;
        this.evalContentObj = evalContentObj;
    }

    public DynamicObject getEvalTaskObj() {
        return evalTaskObj;
    }

    public void setEvalTaskObj(DynamicObject evalTaskObj) {
        this.evalTaskObj = evalTaskObj;
    }

    public DynamicObject getEvalContentObj() {
        return evalContentObj;
    }

    public void setEvalContentObj(DynamicObject evalContentObj) {
        this.evalContentObj = evalContentObj;
    }

    /**
     * 生成被评估人（人员类型）
     */
    public List<DynamicObject> genTrackEvalObjPer() {
        // Person objects are built only when evaledobjtype is "10". Any other value returns an
        // immutable empty list.
        String evalObjType = getEvalContentObj().getString("evaledobjtype");
        if ("10".equals(evalObjType)) {
            // One evaluated-person record is made per objinfopersubentry row, in the order of the
            // rows.
            DynamicObjectCollection objInfoPerSubEntry = getEvalContentObj().getDynamicObjectCollection("objinfopersubentry");
            List<DynamicObject> trackEvalObjPer = Lists.newArrayListWithExpectedSize(objInfoPerSubEntry.size());
            for (DynamicObject objInfoPer : objInfoPerSubEntry) {
                // The steps run in order: person fields, then common fields, then result rows.
                // setResScoreSubEntry appends to the collections of this new object only.
                DynamicObject evalObjPerEntity = evalObjPerEntityService.generateEmptyDynamicObject();
                trackEvalObjPerProp(objInfoPer, evalObjPerEntity);
                trackEvalObjCommonProp(evalObjPerEntity);
                setResScoreSubEntry(evalObjPerEntity);
                trackEvalObjPer.add(evalObjPerEntity);
            }
            return trackEvalObjPer;

        }
        return Collections.emptyList();
    }

    /**
     * Every evaluated object gets the content code and name as its number and name, a link to the
     * task, and the content id. Its status is always "A" and its initiator is the task creator.
     */
    private void trackEvalObjCommonProp(DynamicObject evalObjEntity) {
        evalObjEntity.set("number", evalContentObj.getString("contentcode"));
        evalObjEntity.set("name", evalContentObj.get("contentname"));
        evalObjEntity.set("evaltask", evalTaskObj);
        evalObjEntity.set("taskcontentid", evalContentObj.getLong("id"));
        evalObjEntity.set("evalstatus", "A");
        evalObjEntity.set("initiator", evalTaskObj.get("creator"));
    }

    /**
     * Makes the same assignments as trackEvalObjCommonProp, but for evaluator records.
     * evaluatorEmp later replaces the number it sets.
     */
    private void trackEvaluatorObjCommonProp(DynamicObject evalObjEntity) {
        evalObjEntity.set("number", evalContentObj.getString("contentcode"));
        evalObjEntity.set("name", evalContentObj.get("contentname"));
        evalObjEntity.set("evaltask", evalTaskObj);
        evalObjEntity.set("taskcontentid", evalContentObj.getLong("id"));
        evalObjEntity.set("evalstatus", "A");
        evalObjEntity.set("initiator", evalTaskObj.get("creator"));
    }

    /**
     * Decides per indicator which result rows to add. Type "B" copies its option rows into
     * noscoreentry, and type "C" adds one score row. Type "A" adds a score row only when the
     * template's indicatorevaltype is not "10" and areacode is "0"; otherwise it copies its option
     * rows. Example: an "A" indicator with areacode "0" gets a score row under eval type "20" and
     * option rows under "10". Other types add nothing.
     */
    private void setResScoreSubEntry(DynamicObject evalObjEntity) {
        DynamicObjectCollection indicatorSubEntry = evalContentObj.getDynamicObjectCollection("indicatorsubentry");
        DynamicObjectCollection optSubEntry = evalContentObj.getDynamicObjectCollection("optsubentry");
        // Option rows are grouped by the id in their indicator field so that addResForNoScore can
        // find them with the indicator row's own id.
        Map<Long, List<DynamicObject>> optIndicatorMap = optSubEntry.stream()
                .collect(Collectors.groupingBy(obj -> obj.getLong("indicator")));
        // Reads through the template that the content references, using a dotted property path.
        String indicatorEvalType = getEvalContentObj().getString("evaltemp.indicatorevaltype");

        // Rows are appended to the target's existing collections, so calling this twice on the
        // same object would add every row twice.
        DynamicObjectCollection noScoreEntry = evalObjEntity.getDynamicObjectCollection("noscoreentry");
        DynamicObjectCollection scoreEntry = evalObjEntity.getDynamicObjectCollection("scoreentry");
        for (DynamicObject indicatorObj : indicatorSubEntry) {
            String indicatorType = indicatorObj.getString("indicatortype");
            String areaCode = indicatorObj.getString("areacode");
            if ("B".equals(indicatorType)) {
                addResForNoScore(optIndicatorMap, indicatorObj, noScoreEntry, indicatorType);
            }
            if ("C".equals(indicatorType)) {
                addResForScore(indicatorObj, scoreEntry);
            }
            if ("A".equals(indicatorType)) {
                if (!"10".equals(indicatorEvalType) && "0".equals(areaCode)) {
                    addResForScore(indicatorObj, scoreEntry);
                } else {
                    addResForNoScore(optIndicatorMap, indicatorObj, noScoreEntry, indicatorType);
                }
            }
        }
    }

    /**
     * Copies every option row of one indicator into noscoreentry, tagged with the indicator type
     * the caller passes in. An indicator with no options adds no rows.
     */
    private void addResForNoScore(Map<Long, List<DynamicObject>> optIndicatorMap, DynamicObject indicatorObj, DynamicObjectCollection noScoreEntry, String indicatorType) {
        long indicatorId = indicatorObj.getLong("id");
        List<DynamicObject> optObjList = optIndicatorMap.get(indicatorId);
        if (CollectionUtils.isEmpty(optObjList)) {
            return;
        }
        DynamicObjectType noScoreEntryType = noScoreEntry.getDynamicObjectType();
        for (DynamicObject optEntryObj : optObjList) {
            // Each new row is created from the target collection's own type so that it fits that
            // entry.
            DynamicObject optSubEntryNewObj = new DynamicObject(noScoreEntryType);
            optSubEntryNewObj.set("evalindicatorentryid", optEntryObj.get("id"));
            optSubEntryNewObj.set("indicator", optEntryObj.get("indicator"));
            optSubEntryNewObj.set("optsindicaseq", optEntryObj.get("optsindicaseq"));
            optSubEntryNewObj.set("optname", optEntryObj.get("optname"));
            optSubEntryNewObj.set("indicatortype", indicatorType);
            noScoreEntry.add(optSubEntryNewObj);
        }
    }

    /**
     * Adds exactly one score row per indicator. The row points back to the indicator row's id and
     * carries its weight.
     */
    private void addResForScore(DynamicObject indicatorObj, DynamicObjectCollection scoreEntry) {
        DynamicObjectType scoreEntryType = scoreEntry.getDynamicObjectType();
        DynamicObject scoreEntryNewObj = new DynamicObject(scoreEntryType);
        scoreEntryNewObj.set("scoreevalindientryid", indicatorObj.get("id"));
        // A weight of 0 is stored as 100, while any other value is kept. For example, weight 0
        // becomes 100 and weight 30 stays 30.
        int weight = indicatorObj.getInt("weight");
        if (weight == 0) {
            weight = 100;
        }
        scoreEntryNewObj.set("weight", weight);
        scoreEntry.add(scoreEntryNewObj);
    }

    /**
     * 生成被评估人（组织类型）
     */
    public List<DynamicObject> genTrackEvalObjOrg() {
        // Organisation objects are built only when evaledobjtype is "20", one per
        // objinfoorgsubentry row. Otherwise the method returns an empty list.
        String evalObjType = getEvalContentObj().getString("evaledobjtype");
        if ("20".equals(evalObjType)) {
            DynamicObjectCollection objInfoOrgSubEntry = getEvalContentObj().getDynamicObjectCollection("objinfoorgsubentry");
            List<DynamicObject> trackEvalObjOrg = Lists.newArrayListWithExpectedSize(objInfoOrgSubEntry.size());
            for (DynamicObject objInfoOrg : objInfoOrgSubEntry) {
                DynamicObject evalObjOrgEntity = evalObjOrgEntityService.generateEmptyDynamicObject();
                trackEvalObjOrgProp(objInfoOrg, evalObjOrgEntity);
                trackEvalObjCommonProp(evalObjOrgEntity);
                setResScoreSubEntry(evalObjOrgEntity);
                trackEvalObjOrg.add(evalObjOrgEntity);
            }
            return trackEvalObjOrg;
        }
        return Collections.emptyList();
    }

    /**
     * 被评估人（人员）
     *
     * @param objInfoPer
     * @param evalObjPerEntity
     */
    private void trackEvalObjPerProp(DynamicObject objInfoPer, DynamicObject evalObjPerEntity) {
        // The id of the source row is kept as objinfoperentryid so that the record can be traced
        // back to its content row. The other fields are copied one to one.
        evalObjPerEntity.set("objinfoperentryid", objInfoPer.get("id"));
        evalObjPerEntity.set("headsculpture", objInfoPer.get("headsculpture"));
        evalObjPerEntity.set("pernumber", objInfoPer.get("pernumber"));
        evalObjPerEntity.set("pername", objInfoPer.get("pername"));
        evalObjPerEntity.set("telephone", objInfoPer.get("telephone"));
        evalObjPerEntity.set("email", objInfoPer.get("email"));
        evalObjPerEntity.set("percompany", objInfoPer.get("percompany"));
        evalObjPerEntity.set("peradminorg", objInfoPer.get("peradminorg"));
        evalObjPerEntity.set("perposition", objInfoPer.get("perposition"));
        evalObjPerEntity.set("perstdpos", objInfoPer.get("perstdpos"));
        evalObjPerEntity.set("perjob", objInfoPer.get("perjob"));
        evalObjPerEntity.set("perdatasource", objInfoPer.get("perdatasource"));
    }


    /**
     * 被评估人（组织）
     *
     * @param objInfoOrg
     * @param evalObjOrgEntity
     */
    private void trackEvalObjOrgProp(DynamicObject objInfoOrg, DynamicObject evalObjOrgEntity) {
        // The id of the source organisation row is kept as objinfoorgentryid, and the remaining
        // fields are copied unchanged.
        evalObjOrgEntity.set("objinfoorgentryid", objInfoOrg.get("id"));
        evalObjOrgEntity.set("orgnumber", objInfoOrg.get("orgnumber"));
        evalObjOrgEntity.set("orgname", objInfoOrg.get("orgname"));
        evalObjOrgEntity.set("institutionaltype", objInfoOrg.get("institutionaltype"));
        evalObjOrgEntity.set("parmanageorg", objInfoOrg.get("parmanageorg"));
        evalObjOrgEntity.set("registerdate", objInfoOrg.get("registerdate"));
        evalObjOrgEntity.set("subcompany", objInfoOrg.get("subcompany"));
    }

    /**
     * 实名评估人（评估主体信息）
     *
     * @param evaluatorRealObj
     * @param evalRealEntryObj
     */
    private void trackEvaluatorRealProp(DynamicObject evaluatorRealObj, DynamicObject evalRealEntryObj) {
        // Takes the evaluation body and its weight from the real-name content row, and records
        // that row's id as evaluatorrealentryid.
        evaluatorRealObj.set("evalbody", evalRealEntryObj.get("evalbody"));
        evaluatorRealObj.set("evalbodyweightreal", evalRealEntryObj.get("evalbodyweightreal"));
        evaluatorRealObj.set("evaluatorrealentryid", evalRealEntryObj.get("id"));
    }

    /**
     * 匿名评估人编号
     *
     * @param evaluatorAnonObj
     * @param evalSeq
     */
    private void trackEvaluatorAnonSeq(DynamicObject evaluatorAnonObj, int evalSeq) {
        // The evaluator number is the sequence position formatted by NumUtil, so the first
        // anonymous evaluator gets the formatted value of 1.
        evaluatorAnonObj.set("evaluatornumber", NumUtil.formatNumber(evalSeq));
    }

    /**
     * 匿名评估人（评估主体信息）
     *
     * @param evaluatorAnonObj
     * @param anonEvalEntry
     */
    private void trackEvaluatorAnonEntry(DynamicObject evaluatorAnonObj, DynamicObject anonEvalEntry) {
        // Links the anonymous evaluator to its anonymous content row and copies that row's body
        // name, body weight and account.
        evaluatorAnonObj.set("evaluatoranonentryid", anonEvalEntry.get("id"));

        evaluatorAnonObj.set("evalbodynameanon", anonEvalEntry.get("evalbodynameanon"));
        evaluatorAnonObj.set("evalbodyweightanon", anonEvalEntry.get("evalbodyweightanon"));
        evaluatorAnonObj.set("accountanon", anonEvalEntry.get("accountanon"));

    }

    /**
     * 实名评估人（内部员工）属性
     *
     * @param evaluatorRealObj
     * @param employee
     */
    private void trackEvaluatorRealEmpProp(DynamicObject evaluatorRealObj, DynamicObject employee) {
        // 评估人来源 -员工
        evaluatorRealObj.set("evaluatorsource", "1");
        // 内部员工
        evaluatorRealObj.set("evalinternalper", employee);

        // If the employee-to-user map is empty, the method stops after setting only the source "1"
        // and evalinternalper, so the user and contact fields stay unset.
        Map<Long, Long> employeeUserIdMap = evalTaskDependOnDbData.getEmployeeUserIdMap();
        if (MapUtils.isEmpty(employeeUserIdMap)) {
            log.error("TrackObjGenerator.trackEvaluatorRealEmpProp user null: {}", employee.getLong("id"));
            return;
        }

        // The user is looked up by employee id. An employee missing from a non-empty map gets a
        // null user, and the method still continues.
        evaluatorRealObj.set("user", employeeUserIdMap.get(employee.getLong("id")));

        // Without an info map for this employee, the method returns with only the user set,
        // leaving the name, number, contact and organisation fields empty.
        Map<String, Object> employeeInfoMap = evalTaskDependOnDbData.getEmployeeInfoMap().get(employee.getLong("id"));
        if (MapUtils.isEmpty(employeeInfoMap)) {
            log.error("TrackObjGenerator.trackEvaluatorRealEmpProp empposorgrel null: {}", employee.getLong("id"));
            return;
        }
        evaluatorRealObj.set("evalorouttel", employeeInfoMap.get("phone"));
        evaluatorRealObj.set("evaloroutemail", employeeInfoMap.get("email"));
        evaluatorRealObj.set("evaloroutcompany", employeeInfoMap.get("company"));
        evaluatorRealObj.set("evaloroutadminorg", employeeInfoMap.get("adminorg"));
        evaluatorRealObj.set("evaloroutpos", employeeInfoMap.get("position"));
        evaluatorRealObj.set("evaloroutstdpos", employeeInfoMap.get("stdposition"));
        evaluatorRealObj.set("evaloroutjob", employeeInfoMap.get("job"));

        // Name and number come from the same info map, so employee evaluators fill the same
        // evaloroutname and evaloroutnumber fields as outsiders do.
        evaluatorRealObj.set("evaloroutname", employeeInfoMap.get("name"));
        evaluatorRealObj.set("evaloroutnumber", employeeInfoMap.get("number"));
    }

    /**
     * 实名评估人（外部人员）属性
     *
     * @param evaluatorRealObj
     * @param outEvaluatorEntryId
     */
    private void trackEvaluatorRealOutProp(DynamicObject evaluatorRealObj, Long outEvaluatorEntryId) {
        // 评估人来源 -外部人员
        evaluatorRealObj.set("evaluatorsource", "2");

        // 外部人ID
        evaluatorRealObj.set("evaloutsiderentryid", outEvaluatorEntryId);
        // The id-to-row map is rebuilt on every call. Collectors.toMap throws
        // IllegalStateException if two realoutsidersubentry rows share an id.
        DynamicObjectCollection outEvaluatorEntry = evalContentObj.getDynamicObjectCollection("realoutsidersubentry");
        Map<Long, DynamicObject> outEvaluatorEntryMap = outEvaluatorEntry.stream()
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        DynamicObject outEvaluatorEntryObj = outEvaluatorEntryMap.get(outEvaluatorEntryId);
        // If no outsider row matches the id, the record keeps only the source "2" and the outsider
        // id, and its contact fields stay empty.
        if (HRObjectUtils.isEmpty(outEvaluatorEntryObj)) {
            return;
        }
        evaluatorRealObj.set("evaloroutname", outEvaluatorEntryObj.get("evaloroutname"));
        evaluatorRealObj.set("evalorouttel", outEvaluatorEntryObj.get("evalorouttel"));
        evaluatorRealObj.set("evaloroutemail", outEvaluatorEntryObj.get("evaloroutemail"));
        evaluatorRealObj.set("evaloroutcompany", outEvaluatorEntryObj.get("evaloroutcompany"));
        evaluatorRealObj.set("evaloroutadminorg", outEvaluatorEntryObj.get("evaloroutadminorg"));
        evaluatorRealObj.set("evaloroutpos", outEvaluatorEntryObj.get("evaloroutpos"));
        evaluatorRealObj.set("evaloroutstdpos", outEvaluatorEntryObj.get("evaloroutstdpos"));
        evaluatorRealObj.set("evaloroutjob", outEvaluatorEntryObj.get("evaloroutjob"));

    }

    /**
     * 生成匿名评估人：
     * 非匿名任务或指定评估人类型为20时返回空；
     * 匿名模式20且评估主体20：按最大评估人数生成；
     * 匿名模式20且评估主体10：每个评估主体按参与人数生成；
     * 匿名模式10：每个匿名分录生成一位使用账号的评估人
     */
    public List<DynamicObject> genTrackEvaluatorAnon() {

        // Anonymous evaluators exist only when the task's realorcryptonym is "2".
        String realAnonymous = evalTaskObj.getString("realorcryptonym");
        if (!"2".equals(realAnonymous)) {
            return Collections.emptyList();
        }

        // A specificevaluator of "20" yields no anonymous evaluators, whatever the anonymous mode
        // is.
        String specificEvaluator = evalContentObj.getString("specificevaluator");
        if ("20".equals(specificEvaluator)) {
            return Collections.emptyList();
        }

        String evalMainBody = evalContentObj.getString("evalmainbody");
        String anonMode = evalContentObj.getString("anonmode");
        List<DynamicObject> res = Lists.newArrayList();
        // 按最大评估人数生成
        if ("20".equals(anonMode)
                && "20".equals(evalMainBody)) {
            // Example: evaluatornummax 3 creates three evaluators numbered 1, 2 and 3, none linked
            // to an anonymous entry row. A maximum of 0 creates none.
            int evalNumMax = evalContentObj.getInt("evaluatornummax");
            for (int evalSeq = 1; evalSeq <= evalNumMax; evalSeq++) {
                DynamicObject evaluatorAnon = evaluatorAnonEntityService.generateEmptyDynamicObject();
                evaluatorAnon.set("usingaccount", Boolean.FALSE);
                trackEvaluatorObjCommonProp(evaluatorAnon);
                trackEvaluatorAnonSeq(evaluatorAnon, evalSeq);
                setResScoreSubEntry(evaluatorAnon);

                res.add(evaluatorAnon);
            }
        } else {
            // In this branch, any anonmode and evalmainbody combination other than "20" with "10",
            // or anonmode "10", leaves the list empty.
            DynamicObjectCollection evaluatorAnonEntry = evalContentObj.getDynamicObjectCollection("evaluatoranonsubentry");
            // 每个评估主体按参与人数生成评估人
            if ("20".equals(anonMode) && "10".equals(evalMainBody)) {

                // The sequence number runs across all entry rows rather than restarting per row.
                // Example: rows with participantnumber 2 and 3 give evaluators numbered 1 to 5,
                // and the first two are linked to the first row.
                int evalSeq = 1;

                for (DynamicObject evalAnonEntryObj : evaluatorAnonEntry) {
                    int curMainBodyParticipantNum = evalAnonEntryObj.getInt("participantnumber");
                    for (int i = 0; i < curMainBodyParticipantNum; i++) {
                        DynamicObject evaluatorAnon = evaluatorAnonEntityService.generateEmptyDynamicObject();
                        evaluatorAnon.set("usingaccount", Boolean.FALSE);
                        trackEvaluatorObjCommonProp(evaluatorAnon);
                        trackEvaluatorAnonSeq(evaluatorAnon, evalSeq);
                        trackEvaluatorAnonEntry(evaluatorAnon, evalAnonEntryObj);
                        setResScoreSubEntry(evaluatorAnon);

                        res.add(evaluatorAnon);
                        evalSeq++;
                    }
                }
            }

            // 每个匿名分录生成一位使用账号的评估人
            if ("10".equals(anonMode)) {

                // Makes one evaluator per anonymous entry row, numbered from 1 and marked as using
                // an account, instead of multiplying by participant count.
                int evalSeq = 1;

                for (DynamicObject evalAnonEntryObj : evaluatorAnonEntry) {
                    DynamicObject evaluatorAnon = evaluatorAnonEntityService.generateEmptyDynamicObject();
                    evaluatorAnon.set("usingaccount", Boolean.TRUE);
                    trackEvaluatorObjCommonProp(evaluatorAnon);
                    trackEvaluatorAnonSeq(evaluatorAnon, evalSeq);
                    trackEvaluatorAnonEntry(evaluatorAnon, evalAnonEntryObj);
                    setResScoreSubEntry(evaluatorAnon);

                    res.add(evaluatorAnon);
                    evalSeq++;
                }
            }
        }
        return res;
    }


    /**
     * 生成实名评估人：
     * 非实名任务，直接返回 空
     * 实名任务：
     * 获取实名评估者集合
     * 内部员工
     * 外部人员
     */
    public List<DynamicObject> genTrackEvaluatorReal() {

        // Real-name evaluators exist only when realorcryptonym is "1", so a task gets either
        // anonymous or real-name evaluators, never both.
        String realAnonymous = evalTaskObj.getString("realorcryptonym");
        if (!"1".equals(realAnonymous)) {
            return Collections.emptyList();
        }
        DynamicObjectCollection evaluatorRealEntry = evalContentObj.getDynamicObjectCollection("evaluatorrealsubentry");
        // The result lists all employee evaluators first, followed by all outsider evaluators. The
        // doubled size is only a capacity hint.
        List<DynamicObject> trackEvaluatorReal = Lists.newArrayListWithExpectedSize(evaluatorRealEntry.size() * 2);
        trackEvaluatorReal.addAll(evaluatorEmp(evaluatorRealEntry));
        trackEvaluatorReal.addAll(evaluatorOut(evaluatorRealEntry));
        return trackEvaluatorReal;
    }

    /**
     * Pairs each real-name row with every employee in its inevaluator multi-select field, where
     * the employee sits in fbasedataid. The pairs are then grouped by employee object, so an
     * employee who appears in several rows becomes one evaluator. That evaluator takes its body
     * and weight from the first row in its group.
     */
    private List<DynamicObject> evaluatorEmp(DynamicObjectCollection evaluatorRealEntry) {
        List<EvaluatorGroupBean> evaluatorGroupBeans = Lists.newArrayList();
        for (DynamicObject entryObj : evaluatorRealEntry) {
            DynamicObjectCollection dynamicObjectCollection = entryObj.getDynamicObjectCollection("inevaluator");
            for (DynamicObject employeeObj : dynamicObjectCollection) {
                evaluatorGroupBeans.add(new EvaluatorGroupBean(entryObj, employeeObj.getDynamicObject("fbasedataid")));
            }
        }
        // If no row lists any employee, the grouping step is skipped and an empty list is
        // returned.
        if (CollectionUtils.isEmpty(evaluatorGroupBeans)) {
            return Collections.emptyList();
        }

        Map<DynamicObject, List<EvaluatorGroupBean>> evalGroupMap = evaluatorGroupBeans.stream()
                .collect(Collectors.groupingBy(EvaluatorGroupBean::getEmployeeObj));

        List<DynamicObject> res = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<DynamicObject, List<EvaluatorGroupBean>> evalGroupMapEntry : evalGroupMap.entrySet()) {
            DynamicObject employee = evalGroupMapEntry.getKey();
            DynamicObject evaluatorReal = evaluatorRealEntityService.generateEmptyDynamicObject();
            trackEvaluatorObjCommonProp(evaluatorReal);
            String taskNumber = getEvalTaskObj().getString("number");
            String contentNumber = evalContentObj.getString("contentcode");
            // This replaces the content code set by the common fields with the task number and
            // content code joined by an underscore, for example T01_C02. Outsider evaluators keep
            // the plain content code.
            evaluatorReal.set("number", taskNumber + "_" + contentNumber);
            trackEvaluatorRealProp(evaluatorReal, evalGroupMapEntry.getValue().get(0).getEntryObj());
            // This step depends on evalTaskDependOnDbData, which only the three-argument
            // constructor provides.
            trackEvaluatorRealEmpProp(evaluatorReal, employee);
            setResScoreSubEntry(evaluatorReal);
            res.add(evaluatorReal);
        }
        return res;
    }

    /**
     * Reads outsider ids from the comma-separated outevaluator_tag of each row and drops blank
     * parts, so "12,,15" gives 12 and 15. A part that is not numeric makes Long.parseLong throw
     * NumberFormatException.
     */
    private List<DynamicObject> evaluatorOut(DynamicObjectCollection evaluatorRealEntry) {
        List<EvaluatorGroupBean> evaluatorGroupBeans = Lists.newArrayList();
        for (DynamicObject entryObj : evaluatorRealEntry) {
            String outEvaluatorEntryIdStr = entryObj.getString("outevaluator_tag");
            List<String> outEvaluatorEntryIdStrList = Arrays.stream(outEvaluatorEntryIdStr.split(","))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            for (String outEvaluatorEntryId : outEvaluatorEntryIdStrList) {
                evaluatorGroupBeans.add(new EvaluatorGroupBean(entryObj, Long.parseLong(outEvaluatorEntryId)));
            }
        }
        if (CollectionUtils.isEmpty(evaluatorRealEntry)) {
            return Collections.emptyList();
        }

        // Grouping by outsider id means an outsider listed in several rows becomes one evaluator,
        // whose body information comes from the first row in which that outsider was found.
        Map<Long, List<EvaluatorGroupBean>> evalGroupMap = evaluatorGroupBeans.stream()
                .collect(Collectors.groupingBy(EvaluatorGroupBean::getOutEvaluatorEntryId));

        List<DynamicObject> res = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<Long, List<EvaluatorGroupBean>> evalGroupMapEntry : evalGroupMap.entrySet()) {
            Long outEvaluatorEntryId = evalGroupMapEntry.getKey();
            DynamicObject evaluatorReal = evaluatorRealEntityService.generateEmptyDynamicObject();
            trackEvaluatorObjCommonProp(evaluatorReal);
            trackEvaluatorRealProp(evaluatorReal, evalGroupMapEntry.getValue().get(0).getEntryObj());
            // Each outsider's contact details are looked up in realoutsidersubentry by the grouped
            // id.
            trackEvaluatorRealOutProp(evaluatorReal, outEvaluatorEntryId);
            setResScoreSubEntry(evaluatorReal);
            res.add(evaluatorReal);
        }
        return res;
    }

    /**
     * 按评估子任务的内部员工直接创建实名评估人，没有评估主体信息
     * @param evalSubTask
     */
    public DynamicObject genTrackEvaluatorRealByEvalSubTask(DynamicObject evalSubTask) {
        //内部员工
        DynamicObject newRealEvaluator = evaluatorRealEntityService.generateEmptyDynamicObject();
        trackEvaluatorObjCommonProp(newRealEvaluator);
        // The employee is passed as a stub that carries only its id, which is enough for the
        // id-keyed lookups in trackEvaluatorRealEmpProp. This also requires
        // evalTaskDependOnDbData.
        trackEvaluatorRealEmpProp(newRealEvaluator, convertIdToObj("hrpi_employee", DynamicObjectIdUtils.getBaseDataId(evalSubTask, "evalinternalper")));
        setResScoreSubEntry(newRealEvaluator);
        return newRealEvaluator;
    }

    /**
     * Creates an empty object of the named entity type and sets only its id, without reading any
     * stored data.
     */
    private DynamicObject convertIdToObj(String entityType, Long id) {
        DynamicObject dynamicObject = HRBaseServiceHelper.create(entityType).generateEmptyDynamicObject();
        dynamicObject.set("id", id);
        return dynamicObject;
    }

    /**
     * 直接创建匿名实体，没有评估主体信息
     * @param evalSubTask
     */
    public DynamicObject genTrackEvaluatorAnonByEvalSubTask(DynamicObject evalSubTask) {
        // The sub-task argument is not read. The result has the common fields and result rows, but
        // no sequence number, no entry link and no usingaccount value.
        DynamicObject newAnonEvaluator = evaluatorAnonEntityService.generateEmptyDynamicObject();
        trackEvaluatorObjCommonProp(newAnonEvaluator);
        setResScoreSubEntry(newAnonEvaluator);
        return newAnonEvaluator;

    }


    /**
     * Pairs a real-name content row with one evaluator: an employee object or an outsider id. The
     * constructor used decides which one is set, and the other stays null.
     */
    static class EvaluatorGroupBean {
        private DynamicObject entryObj;
        private DynamicObject employeeObj;
        private Long outEvaluatorEntryId;

        public EvaluatorGroupBean(DynamicObject entryObj, Long outEvalEntryId) {
            this.entryObj = entryObj;
            this.outEvaluatorEntryId = outEvalEntryId;
        }

        public EvaluatorGroupBean(DynamicObject entryObj, DynamicObject employeeObj) {
            this.entryObj = entryObj;
            this.employeeObj = employeeObj;
        }

        public DynamicObject getEntryObj() {
            return entryObj;
        }

        public void setEntryObj(DynamicObject entryObj) {
            this.entryObj = entryObj;
        }

        public DynamicObject getEmployeeObj() {
            return employeeObj;
        }

        public void setEmployeeObj(DynamicObject employeeObj) {
            this.employeeObj = employeeObj;
        }

        public Long getOutEvaluatorEntryId() {
            return outEvaluatorEntryId;
        }

        public void setOutEvaluatorEntryId(Long outEvaluatorEntryId) {
            this.outEvaluatorEntryId = outEvaluatorEntryId;
        }
    }
}
