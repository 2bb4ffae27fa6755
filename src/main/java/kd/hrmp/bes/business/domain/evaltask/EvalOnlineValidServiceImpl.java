/*
 * Checks an online evaluation form before it is submitted. tipIndicatorMust flattens the content's
 * indicator groups, which come from EvalViewDomainServiceImpl, into one list of entries. From
 * those entries it works out which indicators are required and which need a remark. It then checks
 * each result DTO and returns the quoted names of the indicators that fail. The single-object and
 * multi-object checks both call it; the multi-object check also reads display names from the page
 * cache entry "cache_evalobj". The remaining checks query bes_evalsubtask by task, content,
 * evaluated object and an evaluator filter, which is chosen from realorcryptonym and the evaluator
 * type.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.common.constants.eval.EvalViewConstants;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 在线评分表单提交校验Impl
 */
public class EvalOnlineValidServiceImpl implements EvalOnlineValidService {
    /**
     * 在线评分服务类 evalViewDomainService
     */
    private final EvalViewDomainServiceImpl evalViewDomainService = new EvalViewDomainServiceImpl();
    /**
     * 评估参评者任务服务
     */
    private static final HRBaseServiceHelper BES_EVALSUBTASK = new HRBaseServiceHelper("bes_evalsubtask");

    /**
     * 判断所有必填指标是否已填完（弹窗内的提交校验）
     *
     * @param evalObjId                被测评对象id
     * @param evalObjResultObjListMap    被测评对象与结果对象的map 格式：{被测评对象1id:[resultObjectDTO,resultObjectDTO]}
     * @param content                内容
     * @return {@link List}<{@link String}> 提示必填的指标Name
     */
    @Override
    public List<String> onePerIndicatorMustFillValid(Long evalObjId, Map<Long, List<ResultObjectDTO>> evalObjResultObjListMap, DynamicObject content) {
        // evalObjResultObjListMap must have an entry for evalObjId, because tipIndicatorMust
        // streams the list it is given and cannot take a null list.
        return tipIndicatorMust(evalObjResultObjListMap.get(evalObjId), content);
    }

    /**
     * 提示指标必填(结果为空，选项的备注为空，计分值不在区间内，必选单选多选项未填)
     *
     * @param resultObjectDTOList result对象DO列表
     * @param content             内容
     * @return {@link List}<{@link String}> 校验弹框的List
     */
    @Override
    public List<String> tipIndicatorMust(List<ResultObjectDTO> resultObjectDTOList, DynamicObject content) {
        // Holds only the ids of content indicator entries whose isrequired flag is true.
        List<Long> mustIndicatorIdList = mustFillIndicatorId(content);
        // For type C indicators the value is a [low, high] score range. For other types it is the
        // sequence values of the options that need a remark.
        Map<Long, List<String>> reasonIndOptListMap = mustFillIndicatorIdOptName(content);
        List<String> tipIndicatorNameList = new ArrayList<>(10);

        // Indicators that have no result DTO at all are never seen by the loop below. The first
        // pass therefore reports any required id missing from this list.
        List<Long> indicatorIdList = resultObjectDTOList.stream().map(ResultObjectDTO::getIndicatorId).collect(Collectors.toList());
        for (Long indicator : mustIndicatorIdList) {
            if (!indicatorIdList.contains(indicator)) {
                String indicatorName = getIndicatorNameByContent(indicator, content);
                // Each reported name is wrapped in curly double quotes so the dialog can join the
                // names directly. A lookup that finds no entry gives empty quotes.
                tipIndicatorNameList.add("\u201C" + indicatorName + "\u201D");
            }
        }

        // Second pass over every answered indicator. It first reduces each answer to a single
        // string so the emptiness and remark checks can treat all types alike.
        for (ResultObjectDTO resultObjectDTO : resultObjectDTOList) {
            Long indicatorId = resultObjectDTO.getIndicatorId();
            String indicatorType = resultObjectDTO.getIndicatorType();
            String indicatorResult;
            // Type codes: A reads the single choice, B the comma-separated multiple choice, C the
            // number and D the evaluation text. Any other code throws IllegalStateException and
            // stops the whole check.
            switch (indicatorType) {
                case "A":
                    indicatorResult = resultObjectDTO.getSingleChoice();
                    break;
                case "B":
                    indicatorResult = resultObjectDTO.getMultipleChoice();
                    break;
                case "C":
                    // A null number becomes "" so the required check below treats an unscored
                    // indicator as empty.
                    if(Objects.nonNull(resultObjectDTO.getNumerical())) {
                        indicatorResult = resultObjectDTO.getNumerical().toString();
                    }else{
                        indicatorResult = "";
                    }
                    break;
                case "D":
                    indicatorResult = resultObjectDTO.getEvaluate();
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + indicatorType);
            }
            // Resolves the name by a linear scan over all indicator entries, once for each DTO.
            String indicatorName = getIndicatorNameByContent(indicatorId, content);
            // A required indicator whose result is "" or null is reported here. The continue skips
            // the remark checks, so this pass lists it only once.
            if (mustIndicatorIdList.contains(indicatorId) && (HRStringUtils.equals("", indicatorResult)
                    || (mustIndicatorIdList.contains(indicatorId) && Objects.isNull(indicatorResult)))) {
                tipIndicatorNameList.add("\u201C" + indicatorName + "\u201D");
                continue;
            }
            //当前指标所有备注必填项
            List<String> optNameList = reasonIndOptListMap.get(indicatorId);
            //不是需要备注的，直接跳过校验
            if(Objects.nonNull(optNameList) && optNameList.size()!=0){
                // Only indicators that have a non-empty remark list in reasonIndOptListMap reach
                // this point; all others skip remark validation.
                if (HRStringUtils.equals("C", indicatorType)) {
                    //计分值指标备注必填项不为空时，分类为"2"的指标不校验
                    if(!HRStringUtils.equals(resultObjectDTO.getIndicatorClassify(),"2") && !HRStringUtils.equals(indicatorResult,"")){
                        // Needs a non-empty numeric result and a classify value other than "2".
                        // Both bounds are read by index, so a range list with fewer than two
                        // entries throws IndexOutOfBoundsException.
                        BigDecimal indResBigDecimal = new BigDecimal(indicatorResult);
                        // The bounds come back as strings written by mustFillIndicatorIdOptName,
                        // either the needres bounds or the minimum/maximum fallbacks.
                        BigDecimal belowBigDecimal = new BigDecimal(optNameList.get(0));
                        BigDecimal highBigDecimal = new BigDecimal(optNameList.get(1));
                        // An indicator is reported only when its score is outside the inclusive
                        // range and the reason is null or "". With range ["60","80"], a score of
                        // 70 passes. A score of 50 with no reason is reported, and 50 with any
                        // reason passes.
                        if (!((indResBigDecimal.compareTo(belowBigDecimal) >= 0 && indResBigDecimal.compareTo(highBigDecimal) <= 0) || !Objects.isNull(resultObjectDTO.getReason()) && !HRStringUtils.equals("", resultObjectDTO.getReason()))) {
                            tipIndicatorNameList.add("\u201C" + indicatorName + "\u201D");
                        }
                    }
                } else if (HRStringUtils.equals("B", indicatorType)) {
                    //如果必填选项也选了，并且原因为空就提示
                    String[] optStrS = Objects.isNull(indicatorResult) ? new String[0] : indicatorResult.split(",");
                    // Multiple choices are stored comma-separated and compared with the option
                    // sequence values; the first choice needing a remark while the reason is null
                    // or "" reports the indicator once. An unanswered indicator has no choices.
                    for (String optStr : optStrS) {
                        if (optNameList.contains(optStr) && HRStringUtils.isEmpty(resultObjectDTO.getReason())) {
                            tipIndicatorNameList.add("\u201C" + indicatorName + "\u201D");
                            break;
                        }

                    }
                } else {
                    //选中需备注的选项且原因为空就提示
                    if (optNameList.contains(indicatorResult) && HRStringUtils.isEmpty(resultObjectDTO.getReason())) {
                        // Reached for types A and D. The whole result string must equal one of the
                        // remark-needing option sequence values, so a single choice on such an
                        // option with an empty reason is reported.
                        tipIndicatorNameList.add("\u201C" + indicatorName + "\u201D");
                    }
                }
            }
        }
        // An empty list means the form passes. Missing required indicators come first, then the
        // DTO-based findings in list order.
        return tipIndicatorNameList;
    }

    /**
     * 多指标必填校验 (多被测对象必填)
     *
     * @param view                  视图
     * @param evalObjResultObjListMap 被测评对象与结果对象的list map
     * @param content               内容
     * @return 校验弹框相关信息 {@link Map}<{@link String}, {@link List}<{@link String}>> 被测评对象+红框对应指标
     */
    @Override
    public Map<String, List<String>> mulPerIndicatorMustFillValid(IFormView view, Map<Long, List<ResultObjectDTO>> evalObjResultObjListMap, DynamicObject content) {
        // Keyed by the object's display name, not its id. Objects with no findings are left out,
        // so an empty map means every object passes. Two objects that share a name leave only the
        // later list.
        Map<String, List<String>> evalObjIndNameMap = new HashMap<>(16);
        for (Map.Entry<Long, List<ResultObjectDTO>> evalObjResObjEntryMap : evalObjResultObjListMap.entrySet()) {
            Long evalObjId = evalObjResObjEntryMap.getKey();
            //Dto中获取不到被测评对象名字，直接从前端视图读取
            Map<Long, List<String>> evalObjFieldMap = (Map<Long, List<String>>) SerializationUtils.deSerializeFromBase64(view.getPageCache().get("cache_evalobj"));
            List<String> fieldList = evalObjFieldMap.get(evalObjId);
            String evalObjName = fieldList.get(0);
            List<ResultObjectDTO> resultObjectDTOList = evalObjResObjEntryMap.getValue();
            // Each object is checked on its own against the same content, so the required sets are
            // recomputed for every object.
            List<String> tipIndicatorNameList = tipIndicatorMust(resultObjectDTOList, content);
            if (tipIndicatorNameList.size() != 0) {
                evalObjIndNameMap.put(evalObjName, tipIndicatorNameList);
            }
        }
        return evalObjIndNameMap;
    }

    /**
     * 必须填写指标id
     *
     * @param content 内容
     * @return {@link List}<{@link Long}> 指标ID
     */
    @Override
    public List<Long> mustFillIndicatorId(DynamicObject content) {
        // Keeps the order in which getIndicatorIdListByContent flattens the groups.
        List<Long> indicatorIdList = new ArrayList<>(10);
        List<DynamicObject> indicatorEntryList = getIndicatorIdListByContent(content);
        for (DynamicObject indicatorEntry : indicatorEntryList) {
            Long indicatorId = indicatorEntry.getLong("id");
            boolean isRequired = indicatorEntry.getBoolean("isrequired");
            if (isRequired) {
                indicatorIdList.add(indicatorId);
            }
        }
        return indicatorIdList;
    }


    /**
     * 计分区域必须填的指标列表
     * @param content 内容
     * @return {@link List}<{@link Long}> 指标ID
     */
    public List<Long> calScoreMustFillIndIds(DynamicObject content) {
        // Same walk as mustFillIndicatorId, but with an extra filter on the name of the area the
        // indicator belongs to.
        List<Long> indicatorIdList = new ArrayList<>(10);
        List<DynamicObject> indicatorEntryList = getIndicatorIdListByContent(content);

        for (DynamicObject indicatorEntry : indicatorEntryList) {
            Long indicatorId = indicatorEntry.getLong("id");
            long areaId = indicatorEntry.getLong("area");
            // Every indicator's area id must match a row in areasubentry; otherwise
            // findFirst().get() throws NoSuchElementException.
            String areaName = content.getDynamicObjectCollection("areasubentry").stream().filter(area -> area.getLong("id") == areaId).findFirst().get().getString("areaname");
            boolean isRequired = indicatorEntry.getBoolean("isrequired");
            // The area name is compared with a localized resource string, so the match follows the
            // active language's resource text.
            if (isRequired && HRStringUtils.equals(ResManager.loadKDString("记分区", "EvalOnlineValidService_0", "hrmp-bes-business"), areaName)) {
                indicatorIdList.add(indicatorId);
            }
        }
        return indicatorIdList;
    }

    /**
     * 指标name 通过指标Id
     *
     * @param indicatorId 指标ID
     * @param content     内容
     * @return {@link String} 指标名称
     */
    @Override
    public String getIndicatorNameByContent(Long indicatorId, DynamicObject content) {
        // Rebuilds the flattened list on each call. Callers that loop over indicators repeat this
        // work every time.
        List<DynamicObject> indicatorEntryList = getIndicatorIdListByContent(content);
        for (DynamicObject indicatorEntry : indicatorEntryList) {
            // indicatorId is unboxed, so the ids are compared by value; a null id would throw
            // NullPointerException.
            if (indicatorId == indicatorEntry.getLong("id")) {
                //返回名字
                return indicatorEntry.getString("indicatorname");
            }
        }
        // "" signals that no entry has this id.
        return "";
    }

    /**
     * 必须填写选项的指标id
     *
     * @param content 内容
     * @return {@link Map}<{@link Long}, {@link List}<{@link String}>>
     */
    @Override
    public Map<Long, List<String>> mustFillIndicatorIdOptName(DynamicObject content) {
        // Values take two shapes: score bounds for type C indicators and option sequence values
        // for all other types. tipIndicatorMust branches on the indicator type to read them the
        // right way.
        Map<Long, List<String>> indicatorIdOptNameMap = new HashMap<>(16);
        List<DynamicObject> indicatorEntryList = getIndicatorIdListByContent(content);
        for (DynamicObject indicatorEntry : indicatorEntryList) {
            String indicatorType = indicatorEntry.getString("indicatortype");
            Long indicatorId = indicatorEntry.getLong("id");

            //是否选项备注必填
            boolean isResRequired = indicatorEntry.getBoolean("isresrequired");
            //计分值区间内容
            if (HRStringUtils.equals("C", indicatorType)) {
                // A type C indicator gets a range only when isresrequired is set. Without it the
                // indicator has no entry and its score is never range-checked.
                if (isResRequired) {
                    List<String> scoreRange = new ArrayList<>(2);
                    BigDecimal needResScoreBelow = indicatorEntry.getBigDecimal("needresscorebelow");
                    BigDecimal needResScoreHigh = indicatorEntry.getBigDecimal("needresscorehigh");
                    BigDecimal minimum = indicatorEntry.getBigDecimal("minimum");
                    BigDecimal maximum = indicatorEntry.getBigDecimal("maximum");
                    // Each bound prefers the needres value and falls back to minimum or maximum.
                    // For example, a null lower bound with minimum 0 and an upper bound of 80
                    // gives ["0","80"]. If both values for a side are null, that side is missing.
                    if (Objects.nonNull(needResScoreBelow)) {
                        scoreRange.add(needResScoreBelow.toString());
                    } else if (Objects.nonNull(minimum)) {
                        scoreRange.add(minimum.toString());
                    }
                    if (Objects.nonNull(needResScoreHigh)) {
                        scoreRange.add(needResScoreHigh.toString());
                    } else if (Objects.nonNull(maximum)) {
                        scoreRange.add(maximum.toString());
                    }
                    // Stored even when fewer than two bounds were found. tipIndicatorMust reads
                    // indexes 0 and 1.
                    indicatorIdOptNameMap.put(indicatorId, scoreRange);
                }
                // Keeps type C indicators away from the option lookup below, whatever their flags.
                continue;
            }
            if (isResRequired) {
                List<String> needResOptNameList = new ArrayList<>(10);
                // The option map is fetched again for each remark-required indicator; it is keyed
                // by indicator id.
                Map<Long, List<DynamicObject>> evalIndOptionByContent = evalViewDomainService.getEvalIndOptionByContent(content);
                if (Objects.nonNull(evalIndOptionByContent)) {
                    // An indicator flagged isresrequired must have an option list here, because a
                    // null list would throw when iterated.
                    List<DynamicObject> optEntryList = evalIndOptionByContent.get(indicatorId);
                    for (DynamicObject optEntry : optEntryList) {
                        boolean isNeedResOpt = optEntry.getBoolean("isneedresopt");
                        if (isNeedResOpt) {
                            // Stores optsindicaseq, the same values that answers hold, so
                            // tipIndicatorMust can compare choices with contains directly.
                            needResOptNameList.add(optEntry.getString("optsindicaseq"));
                        }
                    }
                    // Indicators with no flagged option get no entry, so tipIndicatorMust skips
                    // their remark check.
                    if (needResOptNameList.size() != 0) {
                        indicatorIdOptNameMap.put(indicatorId, needResOptNameList);
                    }
                }
            }
        }
        return indicatorIdOptNameMap;
    }

    /**
     * 指标分录列表 通过内容
     *
     * @param content 内容
     * @return {@link List}<{@link DynamicObject}> 指标分录列表
     */
    @Override
    public List<DynamicObject> getIndicatorIdListByContent(DynamicObject content) {
        // Group keys are dropped; only the indicator entries of all groups, in group order, are
        // kept.
        List<Pair<String, List<DynamicObject>>> evalIndGroupByContent = evalViewDomainService.getEvalIndGroupByContent(content);
        List<DynamicObject> indicatorEntryList = new ArrayList<>(10);
        for (Pair<String, List<DynamicObject>> evalIndGroup : evalIndGroupByContent) {
            indicatorEntryList.addAll(evalIndGroup.getValue());
        }
        return indicatorEntryList;
    }

    /**
     * 验证检查子任务是否存在
     *
     * @param loginParam    登录参数
     * @param evalTask      评估任务
     * @param content       内容
     * @return {@link List}<{@link Long}> 当前参评人仍可评估的被测评对象id
     */
    @Override
    public List<Long> validEvalObjDel(LoginParamDTO loginParam, DynamicObject evalTask, DynamicObject content, String evaluatorEnum) {
        long evalTaskId = loginParam.getEvalTaskId();
        long contentId = loginParam.getEvalContentId();
        // The evaluated-object column defaults to the person entry id and switches to the org
        // entry id only when evaledobjtype is "20".
        String evalObjString = "objinfoperentryid";
        String evalEdObjType = content.getString("evaledobjtype");
        if(HRStringUtils.equals("20",evalEdObjType)){
            evalObjString = "objinfoorgentryid";
        }
        Long evaluatorId = loginParam.getEvaluatorId();
        QFilter evaluatorQFilter = null;
        //判断是否为实名制
        String realOrAnon = evalTask.getString("realorcryptonym");
        // Real-name evaluators are matched by internal person for type "1" and by outsider entry
        // for type "2". Anonymous tasks ("2") are matched by anonymous entry id.
        if (HRStringUtils.equals(realOrAnon,"1")) {
            String evaluatorType = loginParam.getEvaluatorType();
            if(HRStringUtils.equals(evaluatorType,"1")) {
                evaluatorQFilter = new QFilter("evalinternalper","=",evaluatorId);
            }else if(HRStringUtils.equals(evaluatorType,"2")){
                evaluatorQFilter = new QFilter("evaloutsiderentryid","=",evaluatorId);
            }
        }else if (HRStringUtils.equals(realOrAnon,"2")) {
            evaluatorQFilter = new QFilter("evaluatoranonentryid","=",evaluatorId);
        }
        QFilter evalTaskQFilter = new QFilter("evaltask","=",evalTaskId);
        QFilter contentIdQFilter =  new QFilter("taskcontentid","=",contentId);
        List<Long> subTaskEvalObjIdList = new ArrayList<>(10);
        // Evaluator enums in GNETASKANONTYPE read object ids from the content's sub-entries
        // instead of querying subtasks.
        if(!EvalViewConstants.GNETASKANONTYPE.contains(evaluatorEnum)){
            //从子任务中取被测评对象id
            DynamicObject[] evalSubTasks =  BES_EVALSUBTASK.loadDynamicObjectArray(evalTaskQFilter,evaluatorQFilter,contentIdQFilter);
            // Copied into an effectively final local so the lambda below can capture it.
            String finalEvalObjString = evalObjString;
            // No matching subtask leaves the list empty, meaning no object can still be evaluated.
            if(evalSubTasks.length != 0 ) {
                subTaskEvalObjIdList = Arrays.stream(evalSubTasks).map(evalSubTask -> evalSubTask.getLong(finalEvalObjString)).collect(Collectors.toList());
            }
        }else{
            //匿名模式下，从内容的被测评对象子分录中取id
            String taskObjEntryString = "objinfopersubentry";
            if(HRStringUtils.equals("20",evalEdObjType)){
                taskObjEntryString = "objinfoorgsubentry";
            }
            // Returns every object row in the content, because these evaluators have no subtasks
            // of their own to narrow the list.
            subTaskEvalObjIdList = content.getDynamicObjectCollection(taskObjEntryString).stream().map(objDy -> objDy.getLong("id")).collect(Collectors.toList());
        }
        return subTaskEvalObjIdList;
    }


    /**
     * 验证评估参与者是否存在
     *
     * @param evalTaskId    评估任务 ID
     * @param contentId     内容 ID
     * @param loginParam    登录参数
     * @param evalTask      评估任务
     * @param evaluatorEnum 评价者枚举
     * @return {@link String} 评价者已被删除
     */
    @Override
    public String validEvaluatorDel(Long evalTaskId, Long contentId, LoginParamDTO loginParam, DynamicObject evalTask, String evaluatorEnum) {

        // Uses the same evaluator-filter rules as validEvalObjDel, but the task and content ids
        // come from the parameters.
        Long evaluatorId = loginParam.getEvaluatorId();
        QFilter evaluatorQFilter = null;
        //判断是否为实名制
        String realOrAnon = evalTask.getString("realorcryptonym");
        if (HRStringUtils.equals(realOrAnon,"1")) {
            String evaluatorType = loginParam.getEvaluatorType();
            if(HRStringUtils.equals(evaluatorType,"1")) {
                evaluatorQFilter = new QFilter("evalinternalper","=",evaluatorId);
            }else if(HRStringUtils.equals(evaluatorType,"2")){
                evaluatorQFilter = new QFilter("evaloutsiderentryid","=",evaluatorId);
            }
        }else if (HRStringUtils.equals(realOrAnon,"2")){
            evaluatorQFilter = new QFilter("evaluatoranonentryid","=",evaluatorId);
        }
        QFilter evalTaskQFilter = new QFilter("evaltask","=",evalTaskId);
        QFilter contentIdQFilter =  new QFilter("taskcontentid","=",contentId);
        DynamicObject evalSubTask =  BES_EVALSUBTASK.loadDynamicObject(evalTaskQFilter,evaluatorQFilter,contentIdQFilter);
        // The expired-task message is returned only when no subtask matches and the enum is
        // outside GNETASKANONTYPE. "" means the evaluator is still valid.
        if (Objects.isNull(evalSubTask) && !EvalViewConstants.GNETASKANONTYPE.contains(evaluatorEnum)){
            return ResManager.loadKDString("抱歉，您的评价任务已失效。","EvalOnlineValidServiceImpl_0","hrmp-bes-business");
        }
        return "";
    }

    /**
     * 提示评估参与者超出人员上限
     *
     * @param view           视图
     * @param loginParam     登录参数
     * @param evalObjEntryId 评估对象条目 ID
     * @param evalTask       评估任务
     * @param content        内容
     * @return {@link String} 提示评价者超出人员上限
     */
    @Override
    public String overEvaluatorMaxLimit(IFormView view, LoginParamDTO loginParam, Long evalObjEntryId, DynamicObject evalTask, DynamicObject content, String evaluatorEnum) {
        //获取用户相应的表单，看对象的评分情况 有没有超出
        long evalTaskId = loginParam.getEvalTaskId();
        long contentId = loginParam.getEvalContentId();
        QFilter evalTaskFilter = new QFilter("evaltask", "=", evalTaskId);
        QFilter contentFilter = new QFilter("taskcontentid", "=", contentId);
        // Only subtasks whose taskstatus is C or D count towards the evaluator cap.
        QFilter taskStatusFilter = new QFilter("taskstatus", "=", "C").or(new QFilter("taskstatus", "=", "D"));
        QFilter evalObjFilter = null;
        String evalEdObjType = content.getString("evaledobjtype");
        // evaledobjtype "10" filters on the person entry and "20" on the org entry. Any other
        // value leaves the object filter null.
        if ("10".equals(evalEdObjType)) {
            evalObjFilter = new QFilter("objinfoperentryid", "=", evalObjEntryId);
        } else if ("20".equals(evalEdObjType)) {
            evalObjFilter = new QFilter("objinfoorgentryid", "=", evalObjEntryId);
        }
        // The cap is enforced only for evaluator enums in GNETASKANONTYPE; every other enum
        // returns "".
        if(EvalViewConstants.GNETASKANONTYPE.contains(evaluatorEnum)) {
            int evaluatorNumMax = 0;
            // For enum "7" the cap comes from the evaluatoranonsubentry row whose body name
            // matches the login's body, and the last matching row wins. The object filter is
            // combined with the same body condition so the count covers only that body.
            if (HRStringUtils.equals(evaluatorEnum, "7")) {
                //如果是匿名化，评价者人数要基于单位去获取而不是内容，如果是内容的话，单位的数量比例就没用了
                String evalBody = loginParam.getEvalBody();
                // The assert runs only when assertions are enabled; with a null filter the
                // following and call throws NullPointerException.
                assert evalObjFilter != null;
                evalObjFilter.and(new QFilter("evalbodynameanon", "=", evalBody));
                DynamicObjectCollection evaluatorAnonSubEntry = content.getDynamicObjectCollection("evaluatoranonsubentry");
                for (DynamicObject evaluatorAnon : evaluatorAnonSubEntry) {
                    String evalBodyNameAnon = evaluatorAnon.getString("evalbodynameanon");
                    if (HRStringUtils.equals(evalBodyNameAnon, evalBody)) {
                        //更新评价者最大数量
                        evaluatorNumMax = evaluatorAnon.getInt("participantnumber");
                    }
                }
            } else {
                // Every other anonymous enum uses the single cap stored on the content.
                evaluatorNumMax = content.getInt("evaluatornummax");
            }
            String responseMode = evalTask.getString("responsemode");
            // For example, with a cap of 5, five matching C or D subtasks block submission and
            // four let it through.
            int count = BES_EVALSUBTASK.count("bes_evalsubtask", evalTaskFilter, contentFilter, taskStatusFilter, evalObjFilter);
            //当前被测评对象，获取名字字符串
            Map<Long, List<String>> evalObjFieldMap = (Map<Long, List<String>>) SerializationUtils.deSerializeFromBase64(view.getPageCache().get("cache_evalobj"));
            //被测评对象的名字
            List<String> fieldList = evalObjFieldMap.get(evalObjEntryId);
            String evalObjName = "\"" + (fieldList.get(0)) + "\"";
            // A cap of 0 means no limit. Submission is blocked once the count reaches the cap.
            if (evaluatorNumMax == 0) {
                return "";
            } else if (evaluatorNumMax <= count) {
                if (HRStringUtils.equals("1", responseMode) && !EvalViewConstants.GNETASKANONTYPE.contains(evaluatorEnum)) {
                    return String.format(ResManager.loadKDString("抱歉，%s的评价者人数已达上限，不可再进行提交。", "EvalOnlineValidServiceImpl_4", "hrmp-bes-business"), evalObjName);
                }
                // Generic limit message, returned once the counted subtasks reach or pass the cap.
                return ResManager.loadKDString("抱歉，评价者人数已达上限，不可再进行提交。","EvalOnlineValidServiceImpl_3","hrmp-bes-business");
            }
        }
        return "";
    }


   /**
     *  互斥检查子任务是否重复
     *
     * @param loginParam    登录参数
     * @param evalObjList   被评对象列表
     * @param evalTask      评估任务
     * @param content       内容
     * @return {@link String}
     */
    @Override
    public String mutuallyRepeat(LoginParamDTO loginParam, List<Long> evalObjList, DynamicObject evalTask, DynamicObject content, String evaluatorEnum) {
        // "" means no conflict and submission may proceed.
        String subTaskFinishTipString = "";
        long evalTaskId = loginParam.getEvalTaskId();
        long contentId = loginParam.getEvalContentId();
        QFilter evalTaskFilter = new QFilter("evaltask","=",evalTaskId);
        QFilter contentFilter =  new QFilter("taskcontentid","=",contentId);
        QFilter evalObjFilter = null;
        Long evaluatorId = loginParam.getEvaluatorId();
        QFilter evaluatorQFilter = null;
        //判断是否为实名制
        String realOrAnon = evalTask.getString("realorcryptonym");
        //匿名评价范围不可见，不用考虑
        if (EvalViewConstants.GNETASKANONTYPE.contains(evaluatorEnum)) {
            // Evaluators in GNETASKANONTYPE are never checked for duplicates, and no query is run
            // for them.
            return "";
        }else {
            String responseMode = evalTask.getString("responsemode");
            if (HRStringUtils.equals("2", responseMode)) {
                // In response mode "2" this completed message is the default result. It is cleared
                // only by the existence check further down.
                subTaskFinishTipString = ResManager.loadKDString("当前评价已被完成，关闭弹窗或刷新界面可查看已有结果。", "EvalOnlineValidServiceImpl_2", "hrmp-bes-business");
            }
            if(HRStringUtils.equals(realOrAnon ,"1")) {
                String evaluatorType = loginParam.getEvaluatorType();
                if(HRStringUtils.equals(evaluatorType,"1")) {
                    evaluatorQFilter = new QFilter("evalinternalper","=",evaluatorId);
                }else if(HRStringUtils.equals(evaluatorType,"2")){
                    evaluatorQFilter = new QFilter("evaloutsiderentryid","=",evaluatorId);
                }
            }else if (HRStringUtils.equals(realOrAnon,"2")){
                evaluatorQFilter = new QFilter("evaluatoranonentryid","=",evaluatorId);
                //匿名化的话，评价者记录是单位，按单位相关信息查找
                if(HRStringUtils.equals(evaluatorEnum,"2")){
                    // Under an anonymous task with evaluator enum "2", the subtask is found by
                    // evaluation body name rather than by anonymous entry id.
                    evaluatorQFilter = new QFilter("evalbodynameanon","=",loginParam.getEvalBody());
                }
            }
            String evalEdObjType = content.getString("evaledobjtype");

            if ("10".equals(evalEdObjType)){
                // Matches any of the given object ids, so one completed object is enough to
                // trigger the message.
                evalObjFilter = new QFilter("objinfoperentryid","in",evalObjList);
            }else if ("20".equals(evalEdObjType)){
                evalObjFilter = new QFilter("objinfoorgentryid","in",evalObjList);
            }

            if (HRStringUtils.equals("1", responseMode)) {
                // Mode "1": a C or D subtask for this evaluator and these objects means the object
                // was already evaluated, so the object-specific message replaces "".
                QFilter taskStatusFilter = new QFilter("taskstatus", "in", new String[]{"C", "D"});
                boolean exists = BES_EVALSUBTASK.isExists(evalTaskFilter, contentFilter, evaluatorQFilter, evalObjFilter, taskStatusFilter);
                if (exists){
                    subTaskFinishTipString = ResManager.loadKDString("当前被测评对象的评价已被完成，关闭弹窗或刷新界面可查看已有结果。", "EvalOnlineValidServiceImpl_1", "hrmp-bes-business");
                }
            } else {
                // Other modes: any subtask still outside C and D clears the message. In mode "2"
                // the completed message therefore survives only when every matching subtask is C
                // or D, or none match.
                QFilter taskStatusFilter = new QFilter("taskstatus", "not in", new String[]{"C", "D"});
                boolean exists = BES_EVALSUBTASK.isExists(evalTaskFilter, contentFilter, evaluatorQFilter, evalObjFilter, taskStatusFilter);
                if (exists){
                    subTaskFinishTipString = "";
                }
            }
        }
        // Any mode other than "1" or "2" always ends with "".
        return subTaskFinishTipString;
    }

}
