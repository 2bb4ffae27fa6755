/*
 * Reads evaluation tasks, their scheme (content) entries and evaluation subtasks so a view can
 * show indicators, evaluated objects and saved answers, and writes submitted indicator answers
 * back into subtasks. Read methods filter by task id and content id, load rows through two static
 * helpers bound to the task and subtask entities, and reshape entry collections into ordered lists
 * or maps keyed by evaluated-object id or indicator id. The write path starts at
 * mulUpdateSubTaskResultEntry, which either builds new subtasks in createSubTask and passes them
 * to the task domain service, or updates existing subtasks in UpdateSubTask, and then asks the
 * task domain service to refresh results. The evaluated-object type picks person or organisation
 * entry fields, but the methods do not agree on which one is the default.
 */
package kd.hrmp.bes.business.domain.evalpreview;

import com.kingdee.bos.qing.util.MapUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.constants.eval.EvalViewConstants;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Keeps no per-call state: the task domain service instance and the two static helpers are shared
 * by every call, and each method builds its own filters.
 */
public class EvalViewDomainServiceImpl implements EvalViewDomainService, EvalViewConstants {

    /**
     * 评价任务领域服务
     */
    private final EvalTaskDomainServiceImpl EVAL_TASK_DOMAIN_SERVICE = new EvalTaskDomainServiceImpl();

    /**
     * 评价任务实体
     */
    private final static HRBaseServiceHelper BES_EVALTASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    /**
     * 评价子任务实体
     */
    private final static HRBaseServiceHelper BES_EVALSUBTASK_HELPER = new HRBaseServiceHelper("bes_evalsubtask");

    /**
     * log
     */
    private static final Log LOGGER = LogFactory.getLog(EvalViewDomainServiceImpl.class);


    /**
     * 获取评价任务实体
     *
     * @param evalTaskId    评价任务ID
     * @param evalContentId 评价方案ID
     * @return 评价任务实体数据
     */
    @Override
    public DynamicObject getEvalTaskById(Long evalTaskId, Long evalContentId) {
        // The content filter reaches into the content entry, so each returned row is one
        // task/content pair, and the select aliases flatten evaledobjtype, contentname and
        // scoreaccuracy onto that row.
        QFilter taskIdFilter = new QFilter("id", "=", evalTaskId);
        QFilter contentFilter = new QFilter("contententryentity.id", "=", evalContentId);
        List<DynamicObject> evalTaskList = BES_EVALTASK_HELPER.queryOriginalCollection(
                "id,realorcryptonym,startdate,evaltaskstatus,responsemode,allow,contententryentity.evaledobjtype evaledobjtype,contententryentity.contentname contentname,contententryentity.scoreaccuracy scoreaccuracy",
                new QFilter[]{taskIdFilter, contentFilter});
        // Only the first matching row is used; no match gives null, so callers must null-check
        // before reading fields.
        if (evalTaskList.size() > 0) {
            return evalTaskList.get(0);
        }
        return null;
    }


    /**
     * 根据评价方案ID获取评价方案实体
     *
     * @param evalTaskId    评价任务ID
     * @param evalContentId 评价方案ID
     * @return 评价方案实体
     */
    @Override
    public DynamicObject getEvalContentById(Long evalTaskId, Long evalContentId) {
        QFilter taskIdFilter = new QFilter("id", "=", evalTaskId);
        QFilter contentFilter = new QFilter("contententryentity.id", "=", evalContentId);
        // The content filter only decides whether the task matches; the loaded task still carries
        // every content entry, which is why the stream below narrows the collection to
        // evalContentId.
        DynamicObject evalTask = BES_EVALTASK_HELPER.loadDynamicObject(new QFilter[]{taskIdFilter, contentFilter});
        //如果评价任务不存在,不需要进行遍历
        if (evalTask == null) {
            return null;
        }
        //获取评价方案,并过滤
        List<DynamicObject> contentList = evalTask.getDynamicObjectCollection("contententryentity")
                .stream().filter(content -> content.get("id").equals(evalContentId))
                .collect(Collectors.toList());
        // Returns the first entry whose id equals evalContentId, or null when the task has no such
        // entry.
        if (contentList.size() > 0) {
            return contentList.get(0);
        }
        return null;
    }


    /**
     * 获取方案配置的内容字段及其余可用的内容字段
     *
     * @param evalContent 方案数据实体 必填不能为空
     * @return 内容字段信息(key：true为方案配置的内容、false为其余内容, value：内容字段编码)
     */
    @Override
    public Map<Boolean, List<String>> getEvalDiscByContent(DynamicObject evalContent) {
        //如果入参为空,则返回空数据
        if (evalContent == null) {
            return null;
        }
        // The true key is always filled; the false key is added only for object types "10" and
        // "20", so for any other type get(false) returns null.
        Map<Boolean, List<String>> discMap = new HashMap<>(2);

        // Each discontent row references base data whose identifying field holds the content code,
        // and the codes keep the row order of the scheme.
        DynamicObjectCollection discontent = evalContent.getDynamicObjectCollection("discontent");
        //方案配置的内容
        List<String> discontentNameList = discontent.stream().map(con -> con.getString("fbasedataid.identifying")).collect(Collectors.toList());
        discMap.put(true, discontentNameList);
        //其余内容,值随被评对象类型变化
        String evalObjType = evalContent.getString("evaledobjtype");
        // Switching on a String throws NullPointerException if evaledobjtype is null.
        switch (evalObjType) {
            //如果被评对象为人员(10)
            case "10":
                List<String> personAllContent = new ArrayList<>(10);
                personAllContent.add("pernumber");
                personAllContent.add("pername");
                personAllContent.add("gender");
                personAllContent.add("birthday");
                personAllContent.add("age");
                personAllContent.add("percompany");
                personAllContent.add("peradminorg");
                personAllContent.add("perposition");
                personAllContent.add("perstdpos");
                personAllContent.add("perjob");
                personAllContent.add("cadrecategory");
                //去除方案配置的内容
                personAllContent.removeAll(discontentNameList);
                // Example: if the scheme configured pername and age, the false list holds the
                // other nine person codes in the order they were added above.
                discMap.put(false, personAllContent);
                break;
            //如果被评对象为组织(20)
            case "20":
                List<String> orgAllContent = new ArrayList<>(10);
                orgAllContent.add("orgnumber");
                orgAllContent.add("orgname");
                orgAllContent.add("parmanageorg");
                orgAllContent.add("subcompany");
                //去除方案配置的内容
                orgAllContent.removeAll(discontentNameList);
                // Example: a scheme that configured only orgname leaves orgnumber, parmanageorg
                // and subcompany under the false key.
                discMap.put(false, orgAllContent);
                break;
            default:
                break;
        }
        return discMap;

    }

    /**
     * 获取评价参评维度信息
     *
     * @param evalContent 方案数据实体 true
     * @return 参评维度信息(key:维度名称, value:维度下指标)
     */
    @Override
    public List<Pair<String, List<DynamicObject>>> getEvalIndGroupByContent(DynamicObject evalContent) {
        //如果入参为空,则返回空数据
        if (evalContent == null) {
            return null;
        }
        // Builds the output in display order: areas by seq, then within each area its named
        // groups, then its indicators that have no group. Each groupingBy list keeps the encounter
        // order of the sorted stream, so group lists stay ordered by groupareaseq and indicator
        // lists by indicgroupseq.
        List<Pair<String, List<DynamicObject>>> indGroupList = new ArrayList<>(10);
        //获取区域排序数据
        List<DynamicObject> areaSortList = evalContent.getDynamicObjectCollection("areasubentry")
                .stream().sorted(Comparator.comparing(area -> area.getInt("seq")))
                .collect(Collectors.toList());
        //维度按区域编码分组
        Map<String, List<DynamicObject>> groupSortMap = evalContent.getDynamicObjectCollection("groupsubentry")
                .stream().sorted(Comparator.comparingInt(s -> s.getInt("groupareaseq")))
                .collect(Collectors.groupingBy(dy -> dy.getString("groupareacode")));
        //指标按维度分组
        Map<Long, List<DynamicObject>> indicatorSortMap = evalContent.getDynamicObjectCollection("indicatorsubentry")
                .stream().sorted(Comparator.comparingInt(s -> s.getInt("indicgroupseq")))
                .collect(Collectors.groupingBy(dy -> dy.getLong("group")));
        // Areas are walked in seq order; every pair added here appends to the end, so list order
        // is area order first and then group order inside an area.
        for (DynamicObject areaSort : areaSortList) {
            String areaCode = areaSort.getString("acode");
            List<DynamicObject> groupSortList = groupSortMap.get(areaCode);
            // A group with no indicators adds no pair, so it never shows as an empty heading.
            if (groupSortList != null && groupSortList.size() > 0) {
                for (DynamicObject groupSort : groupSortList) {
                    Long groupId = groupSort.getLong("id");
                    List<DynamicObject> indicatorSortList = indicatorSortMap.get(groupId);
                    //指标必须存在
                    if (indicatorSortList != null && indicatorSortList.size() > 0) {
                        String groupName = groupSort.getString("groupname");
                        indGroupList.add(Pair.of(groupName, indicatorSortList));
                    }
                }
            }
            //未挂靠维度的指标
            List<DynamicObject> noGroupIndicatorList = indicatorSortMap.get(0L);
            // Indicators whose group id is 0 are the ungrouped ones; this lookup and the partition
            // below are redone for every area because the split depends on the current area code.
            if (noGroupIndicatorList != null) {
                //总体评价区域(编码2)的指标单独成组
                String aCode = "2";
                // partitioningBy always yields both the true and false keys, so the two get calls
                // below never return null, though a list may be empty.
                Map<Boolean, List<DynamicObject>> checkedGroupMap = noGroupIndicatorList.stream().collect(Collectors.partitioningBy(entry -> aCode.equals(entry.getString("areacode")),
                        Collectors.toList()));
                // In area "2" only the ungrouped overall indicators are added, as one pair titled
                // with the localized resource text; ungrouped indicators of other areas are not
                // added here.
                if (HRStringUtils.equals(aCode, areaCode)) {
                    List<DynamicObject> genGroup = checkedGroupMap.get(true);
                    if (genGroup != null && genGroup.size() > 0) {
                        indGroupList.add(Pair.of(ResManager.loadKDString("总体评价", "EvalViewFormService_17", "hrmp-bes-business", new Object[0]), genGroup));
                    }
                } else {
                    //过滤出当前区域中非总体评价的部分
                    List<DynamicObject> noGenGroup = checkedGroupMap.get(false);
                    // Keeps the ungrouped non-overall indicators whose areacode equals the area
                    // being walked.
                    noGenGroup = noGenGroup.stream().filter(dy -> dy.getString("areacode").equals(areaCode)).collect(Collectors.toList());
                    if (noGenGroup.size() > 0) {
                        //list中最后一个元素若为无维度分组,则合并到该分组下
                        if (indGroupList.size() > 0) {
                            // If the last pair is an ungrouped one (empty key), the new indicators
                            // join it instead of adding a second unnamed pair. Example: area A
                            // ends with ("", [i1]) and area B has no named group with indicators
                            // but ungrouped [i2]; the result holds one pair ("", [i1, i2]).
                            Pair<String, List<DynamicObject>> prePair = indGroupList.get(indGroupList.size() - 1);
                            if (HRStringUtils.equals("", prePair.getKey())) {
                                List<DynamicObject> preNoGenGroup = prePair.getValue();
                                // addAll changes the list held by the previous pair; the pair is
                                // then removed and re-added with the same list so it stays last.
                                preNoGenGroup.addAll(noGenGroup);
                                Pair<String, List<DynamicObject>> pair = Pair.of("", preNoGenGroup);
                                //之前的无维度指标数据需重新赋值
                                indGroupList.remove(prePair);
                                indGroupList.add(pair);
                                // continue only skips adding a separate pair, since nothing else
                                // follows in this area's iteration.
                                continue;
                            }
                        }
                        //处理独立存在的无维度指标
                        indGroupList.add(Pair.of("", noGenGroup));
                    }
                }
            }
        }
        return indGroupList;
    }

    /**
     * 获取指标选项数据
     *
     * @param evalContent 方案数据实体 true
     * @return 选项数据(指标ID:指标选项)
     */
    @Override
    public Map<Long, List<DynamicObject>> getEvalIndOptionByContent(DynamicObject evalContent) {
        //如果入参为空,则返回空数据
        if (evalContent == null) {
            return null;
        }
        // Sorting before grouping keeps each indicator's options in optsindicaseq order; an empty
        // option collection gives an empty map.
        DynamicObjectCollection optionCollection = evalContent.getDynamicObjectCollection("optsubentry");
        return optionCollection
                .stream().sorted(Comparator.comparingInt(s -> s.getInt("optsindicaseq")))
                .collect(Collectors.groupingBy(dy -> dy.getLong("indicator")));
    }


    /**
     * 根据评价主体类型获取评价子任务对应的字段
     *
     * @param evaluatorTypeEnum 评价主体类型enum
     * @param isOutUser         是否是外部用户(false:内部用户,true:外部用户)
     * @return 评价子任务评价对象对应的字段
     */
    @Override
    public String getEvalSubTaskFieldByEnum(EvaluatorTypeEnum evaluatorTypeEnum, boolean... isOutUser) {
        // Unhandled types, and the real-user types when no flag is passed, return the empty string
        // rather than null.
        String field = "";
        switch (evaluatorTypeEnum) {
            case REAL_NO_EVALUATOR:
                field = "evalinternalper";
                break;
            case REAL_USER_MAIN_BODY:
            case REAL_USER_NO_MAIN_BODY:
                //未传是否外部用户时返回空字段
                if (isOutUser != null && isOutUser.length != 0) {
                    if (isOutUser[0]) {
                        field = "evaloutsiderentryid";
                    } else {
                        field = "evalinternalper";
                    }
                }
                break;
            case ANON_MAIN_BODY:
                field = "evalbodynameanon";
                break;
            case ANON_ACCOUNT_MAIN_BODY:
            case ANON_ACCOUNT_NO_MAIN_BODY:
                field = "evaluatoranonentryid";
                break;
            default:
                break;
        }
        return field;
    }


    /**
     * 获取评价子任务表实体(有被评对象)
     *
     * @param evalTaskId    评价任务ID  true
     * @param evalContentId 评价方案ID  true
     * @param evalObjType   被评对象类型 true
     * @param statusParam   额外状态字段参数 (statusParam[0] 字段key, statusParam[1] 字段值)
     * @return 被评对象和评价状态映射 (key:被评对象信息, value: 评价状态)
     */
    @Override
    public Map<Long, String> getEvalSubStatusWithObjEntry(Long evalTaskId, Long evalContentId, String evalObjType, Object... statusParam) {
        QFilter taskIdFilter = new QFilter("evaltask", "=", evalTaskId);
        QFilter contentFilter = new QFilter("taskcontentid", "=", evalContentId);
        //默认是查询人员
        String selectFields = "objinfoperentryid";
        if (HRStringUtils.equals(evalObjType, "20")) {
            selectFields = "objinfoorgentryid";
        }
        QFilter removeFilter = new QFilter("removemark", "=", Boolean.FALSE);
        QFilter[] filters = {taskIdFilter, contentFilter, removeFilter};
        // The extra filter is added only when exactly two values are passed; the first value's
        // toString is the field name and the second the value it must equal.
        if (statusParam != null && statusParam.length == 2) {
            QFilter fieldFilter = new QFilter(statusParam[0].toString(), "=", statusParam[1]);
            filters = new QFilter[]{taskIdFilter, contentFilter, fieldFilter, removeFilter};
        }
        List<DynamicObject> evalSubTaskList = BES_EVALSUBTASK_HELPER.queryOriginalCollection(
                "taskstatus," + selectFields, filters);
        //被评对象和被评对象评价状态映射
        String fields = selectFields;
        if (evalSubTaskList.size() > 0) {
            // When several subtasks share one evaluated object the merge keeps the first status
            // met. Example: rows (5, "B") then (5, "C") give 5 → "B".
            return evalSubTaskList.stream()
                    .collect(Collectors.toMap(dy -> dy.getLong(fields), dy -> dy.getString("taskstatus"), (key1, key2) -> key1));
        }
        // No rows gives an empty mutable map, never null.
        return new HashMap<>(1);
    }


    /**
     * 获取评价子任务指标评价信息实体(有被评对象)
     * 单被评对象和多被评对象公共方法
     *
     * @param evalTaskId     评价任务ID
     * @param evalContentId  评价方案ID
     * @param evalObjType    被评对象类型
     * @param responseMode   响应模式（1：单被评对象）
     * @param objectId       单被评对象时为被评对象ID,否则为指标ID
     * @param statusParam    额外状态字段参数 (statusParam[0] 字段key, statusParam[1] 字段值)
     * @return 指标评价信息 (单被评对象时key为指标ID,否则为被评对象ID)
     */
    @Override
    public Map<Long, ResultObjectDTO> getEvalSubResultEntry(Long evalTaskId, Long evalContentId, String evalObjType, String responseMode, long objectId, Object... statusParam) {
        Map<Long, ResultObjectDTO> listMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("evaltask", "=", evalTaskId);
        qFilter.and(new QFilter("taskcontentid", "=", evalContentId));
        // Only type "10" selects the person field; any other value uses the organisation field.
        String filed;
        // 默认是组织
        if (HRStringUtils.equals(evalObjType, "10")) {
            filed = "objinfoperentryid";
        } else {
            filed = "objinfoorgentryid";
        }
        //单被评对象
        if ("1".equals(responseMode)) {
            qFilter.and(new QFilter(filed, "=", objectId));
        }
        //额外状态字段参数 (statusParam[0] 字段key, statusParam[1] 字段值)
        if (statusParam != null && statusParam.length == 2) {
            qFilter.and(new QFilter(statusParam[0].toString(), "=", statusParam[1]));
        }
        qFilter.and(new QFilter("removemark", "=", Boolean.FALSE));
        DynamicObject[] evalSubTasks = BES_EVALSUBTASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
        // Single mode reads entries of the first subtask loaded only, keyed by indicator id, so
        // every indicator of that subtask appears.
        if ("1".equals(responseMode)) {
            if (evalSubTasks.length > 0) {
                DynamicObjectCollection evalColl = evalSubTasks[0].getDynamicObjectCollection("entryentity");
                for (DynamicObject eval : evalColl) {
                    ResultObjectDTO resultObjectDTO = getResultObjectDTO(eval);
                    listMap.put(eval.getLong("evalindicatorentryid"), resultObjectDTO);
                }
            }
        }else{
            // In other modes objectId is an indicator id: each subtask contributes the entry for
            // that indicator, keyed by the subtask's evaluated-object id, and a later subtask for
            // the same object replaces the earlier value.
            for (DynamicObject evalSubTask : evalSubTasks) {
                DynamicObjectCollection evalColl = evalSubTask.getDynamicObjectCollection("entryentity");
                for (DynamicObject eval : evalColl) {
                    if (eval.getLong("evalindicatorentryid") == objectId) {
                        ResultObjectDTO resultObjectDTO = getResultObjectDTO(eval);
                        listMap.put(evalSubTask.getLong(filed), resultObjectDTO);
                    }
                }
            }
        }
        return listMap;
    }

    //总分
    @Override
    public Map<Long, String> getAllPerTotal(Long evalTaskId, Long evalContentId, String evalObjType, int scoreAccuracy,Object... statusParam) {
        // Totals are strings keyed by evaluated-object id, already scaled to scoreAccuracy.
        Map<Long, String> listMap = new HashMap<>(16);
        // For evaluator types outside the five listed in judgmentRetType this returns null instead
        // of a map.
        if (judgmentRetType(evalTaskId, evalContentId)) {
            return null;
        }
        QFilter qFilter = new QFilter("evaltask", "=", evalTaskId);
        qFilter.and(new QFilter("taskcontentid", "=", evalContentId));
        String filed;
        // 默认是组织
        if (HRStringUtils.equals(evalObjType, "10")) {
            filed = "objinfoperentryid";
        } else {
            filed = "objinfoorgentryid";
        }
        //额外状态字段参数 (statusParam[0] 字段key, statusParam[1] 字段值)
        if (statusParam != null && statusParam.length == 2) {
            qFilter.and(new QFilter(statusParam[0].toString(), "=", statusParam[1]));
        }
        qFilter.and(new QFilter("removemark", "=", Boolean.FALSE));
        DynamicObject[] evalSubTasks = BES_EVALSUBTASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
        if (evalSubTasks.length > 0) {
            for (DynamicObject evalSubTask : evalSubTasks) {
                DynamicObjectCollection evalColl = evalSubTask.getDynamicObjectCollection("entryentity");
                for (DynamicObject eval : evalColl) {
                    // Only entries with indicatortype "C" and indicatorclassify "2" give the
                    // total; other entries are ignored.
                    if("C".equals(eval.getString("indicatortype")) && "2".equals(eval.getString("indicatorclassify"))){
                        // RoundingMode.DOWN truncates toward zero. Example: 87.4567 with
                        // scoreAccuracy 2 gives "87.45"; a null numerical gives "0.00".
                        String total = eval.getBigDecimal("numerical") != null ? (eval.getBigDecimal("numerical")).setScale(scoreAccuracy, RoundingMode.DOWN).toString()
                                : new BigDecimal(0).setScale(scoreAccuracy, RoundingMode.DOWN).toString();
                        // Several subtasks for one object overwrite each other, so the last one
                        // loaded wins.
                        listMap.put(evalSubTask.getLong(filed),total);
                    }
                }
            }
        }
        return listMap;
    }

    /**
     * 根据被评分录获取被评对象集合数据
     *
     * @param evalContent    方案数据实体  true
     * @param evalSubStatusMap 被评对象需过滤状态定义
     * @return 被评对象实体集合
     */
    @Override
    public List<DynamicObject> getEvalObjByEntryId(DynamicObject evalContent, Map<Long, String> evalSubStatusMap) {
        if (evalContent == null) {
            return null;
        }
        // Type "20" reads the organisation entry; any other value reads the person entry.
        String subEntry = "objinfopersubentry";
        //被评对象类型判断:10:人员 20:组织
        if (HRStringUtils.equals(evalContent.getString("evaledobjtype"), "20")) {
            subEntry = "objinfoorgsubentry";
        }
        // Copied into a new list so the sort below does not reorder the scheme's own collection.
        List<DynamicObject> evalObjEntry = new ArrayList<>(evalContent.getDynamicObjectCollection(subEntry));
        // A non-empty status map keeps only entries whose id is one of its keys; a null or empty
        // map keeps every entry.
        if (MapUtils.isNotEmpty(evalSubStatusMap)) {
            evalObjEntry = evalContent.getDynamicObjectCollection(subEntry)
                    .stream().filter(dy -> evalSubStatusMap.containsKey(dy.getLong("id")))
                    .collect(Collectors.toList());
        }
        // Only person entries are sorted by seq, after filtering; organisation entries keep their
        // collection order.
        if (HRStringUtils.equals(evalContent.getString("evaledobjtype"), "10")) {
            evalObjEntry = evalObjEntry.stream().sorted(Comparator.comparing(dyn -> dyn.getLong("seq")))
                    .collect(Collectors.toList());
        }
        return evalObjEntry;
    }

    /**
     * Writes one evaluated object's answers into the entries of its subtask and saves that
     * subtask; it does nothing when no subtask matches or result is empty.
     */
    @Override
    public void updateEvalObjByEntry(Long evalTaskId, Long evalContentId, String evalObjType,Long evalObjId,Map<Long, List<ResultObjectDTO>> result,Object... statusParam) {
        QFilter qFilter = new QFilter("evaltask", "=", evalTaskId);
        qFilter.and(new QFilter("taskcontentid", "=", evalContentId));
        String filed;
        // 默认是组织
        if (HRStringUtils.equals(evalObjType, "10")) {
            filed = "objinfoperentryid";
        } else {
            filed = "objinfoorgentryid";
        }
        // The object filter plus task, content and removemark narrow the load to one subtask of
        // that object.
        qFilter.and(new QFilter(filed, "=", evalObjId));
        if (statusParam != null && statusParam.length == 2) {
            qFilter.and(new QFilter(statusParam[0].toString(), "=", statusParam[1]));
        }
        qFilter.and(new QFilter("removemark", "=", Boolean.FALSE));
        DynamicObject evalSubTaskDyn = BES_EVALSUBTASK_HELPER.loadDynamicObject(qFilter);
        if (Objects.nonNull(evalSubTaskDyn) && result.size()>0) {
            DynamicObjectCollection evalColl = evalSubTaskDyn.getDynamicObjectCollection("entryentity");
            //获取输出项
            List<ResultObjectDTO> resultObjectDTOS = result.get(evalObjId);
            for (DynamicObject dynObj : evalColl) {
                for (ResultObjectDTO resultObj:resultObjectDTOS) {
                    // Entries are matched by indicator id; every matching entry gets all five
                    // answer fields overwritten, null values included, while entries without a
                    // matching DTO stay unchanged.
                    if (dynObj.getLong("evalindicatorentryid") == resultObj.getIndicatorId()) {
                        dynObj.set("singlechoice",resultObj.getSingleChoice());
                        dynObj.set("multiplechoice",resultObj.getMultipleChoice());
                        dynObj.set("numerical",resultObj.getNumerical());
                        dynObj.set("shortanswer",resultObj.getEvaluate());
                        dynObj.set("reason",resultObj.getReason());
                    }
                }
            }
            // Saves the whole subtask, entries included, in one call.
            BES_EVALSUBTASK_HELPER.saveOne(evalSubTaskDyn);
        }
    }

    /**
     * 判断当前评价主体类型是否不计算总分
     *
     * @param evalTaskId    评价任务ID
     * @param evalContentId 评价方案ID
     * @return true:不计算总分
     */
    private boolean judgmentRetType(Long evalTaskId, Long evalContentId) {
        // The five listed types return false, meaning totals are computed; any other type, such as
        // ANON_MAIN_BODY, returns true.
        EvaluatorTypeEnum evaluatorEnum = EVAL_TASK_DOMAIN_SERVICE.getEvaluatorTypeEnumByTask(evalTaskId, evalContentId);
        switch (evaluatorEnum) {
            case REAL_NO_EVALUATOR:
            case REAL_USER_MAIN_BODY:
            case REAL_USER_NO_MAIN_BODY:
            case ANON_ACCOUNT_MAIN_BODY:
            case ANON_ACCOUNT_NO_MAIN_BODY:
                return false;
            default:
                return true;
        }
    }

    /**
     * Copies one subtask entry into a DTO; the shortanswer field becomes the DTO's evaluate value.
     */
    private ResultObjectDTO getResultObjectDTO(DynamicObject eval){
        ResultObjectDTO resultObjectDTO = new ResultObjectDTO();
        resultObjectDTO.setIndicatorId(eval.getLong("evalindicatorentryid"));
        resultObjectDTO.setIndicatorType(eval.getString("indicatortype"));
        resultObjectDTO.setIndicatorClassify(eval.getString("indicatorclassify"));
        resultObjectDTO.setSingleChoice(eval.getString("singlechoice"));
        resultObjectDTO.setMultipleChoice(eval.getString("multiplechoice"));
        resultObjectDTO.setNumerical(eval.getBigDecimal("numerical"));
        resultObjectDTO.setEvaluate(eval.getString("shortanswer"));
        resultObjectDTO.setReason(eval.getString("reason"));
        return resultObjectDTO;
    }

    /**
     * Builds one new, unsaved subtask per key of result and returns them keyed by evaluated-object
     * id; the caller is responsible for persisting them.
     */
    private  Map<Long, DynamicObject> createSubTask(Map<Long, List<ResultObjectDTO>> result, String evalObjType, DynamicObject content, Long evalTaskId,
                                                    String realOrAnon, Long contentId, Map<Long, String> statusMap, DynamicObject evalTask) {
        Map<Long, DynamicObject> saveSubTaskDyMap = new HashMap<>(16);
        String filed;
        // 默认是组织
        if (HRStringUtils.equals(evalObjType, "10")) {
            filed = "objinfoperentryid";
        } else {
            filed = "objinfoorgentryid";
        }
        // Every new subtask starts at the task's start date and ends at the current time.
        Date startDate = evalTask.getDate("startdate");
        Set<Map.Entry<Long, List<ResultObjectDTO>>> resultEntries = result.entrySet();
        //前端返回数据处理
        HRBaseServiceHelper evalSubTask = new HRBaseServiceHelper("bes_evalsubtask");
        //生成评价子任务实体
        for (Map.Entry<Long, List<ResultObjectDTO>> resultEntry : resultEntries) {
            Long evalObjId = resultEntry.getKey();
            DynamicObject evalSubTaskDynamicObject = evalSubTask.generateEmptyDynamicObject();
            // "3" is kept for organisation objects and for persons not found in the person entry.
            String perDataSource = "3";
            if (HRStringUtils.equals(evalObjType, "10")) {
                //取被评人员分录中对应人员的数据源
                DynamicObjectCollection objInfoPerSubEntry = content.getDynamicObjectCollection("objinfopersubentry");
                for (DynamicObject objInfoPer : objInfoPerSubEntry) {
                    // The person entry row is matched on its id equal to the evaluated-object id
                    // from result.
                    if (objInfoPer.get("id").equals(evalObjId)) {
                        perDataSource = objInfoPer.getString("perdatasource");
                        break;
                    }
                }
            }
            //实名:12 匿名:23
            if (HRStringUtils.equals(realOrAnon, "1")) {
                // Values other than "1" and "2" leave evaldatasource unset.
                evalSubTaskDynamicObject.set("evaldatasource", "12");
            } else if (HRStringUtils.equals(realOrAnon, "2")) {
                evalSubTaskDynamicObject.set("evaldatasource", "23");
            }
            evalSubTaskDynamicObject.set("perdatasource", perDataSource);
            evalSubTaskDynamicObject.set(filed, evalObjId);
            evalSubTaskDynamicObject.set("evaltask", evalTaskId);
            evalSubTaskDynamicObject.set("taskcontentid", contentId);
            // An object missing from statusMap gets a null task status.
            evalSubTaskDynamicObject.set("taskstatus", statusMap.get(evalObjId));
            evalSubTaskDynamicObject.set("starttime", startDate);
            evalSubTaskDynamicObject.set("endtime", new Date());
            evalSubTaskDynamicObject.set("evalbodyweight", 100);
            //实名
            if (HRStringUtils.equals(realOrAnon, "1")) {
                // Real-name subtasks record the current request user; every other realOrAnon
                // value, null included, takes the else branch and sets usingaccount instead.
                evalSubTaskDynamicObject.set("evaluatorsource", "1");
                evalSubTaskDynamicObject.set("user",RequestContext.get().getCurrUserId());
            } else {
                evalSubTaskDynamicObject.set("usingaccount", "1");
            }
            DynamicObjectCollection evalColl = evalSubTaskDynamicObject.getDynamicObjectCollection("entryentity");
            for (ResultObjectDTO resultObj : resultEntry.getValue()) {
                // addNew appends a row, so size() - 1 always addresses the row just added for this
                // DTO.
                evalColl.addNew();
                evalColl.get(evalColl.size() - 1).set("evalindicatorentryid", resultObj.getIndicatorId());
                evalColl.get(evalColl.size() - 1).set("indicatortype", resultObj.getIndicatorType());
                evalColl.get(evalColl.size() - 1).set("indicatorclassify", resultObj.getIndicatorClassify());
                evalColl.get(evalColl.size() - 1).set("singlechoice", resultObj.getSingleChoice());
                evalColl.get(evalColl.size() - 1).set("multiplechoice", resultObj.getMultipleChoice());
                evalColl.get(evalColl.size() - 1).set("numerical", resultObj.getNumerical());
                evalColl.get(evalColl.size() - 1).set("shortanswer", resultObj.getEvaluate());
                evalColl.get(evalColl.size() - 1).set("reason", resultObj.getReason());
            }
            saveSubTaskDyMap.put(evalObjId, evalSubTaskDynamicObject);
        }
        return saveSubTaskDyMap;
    }

    /**
     * qFilter is the caller's object and gets more conditions appended here, so the caller sees it
     * changed after this call.
     */
    private void UpdateSubTask( Map<Long, List<ResultObjectDTO>> result,LoginParamDTO loginParam,QFilter qFilter,String filed, Map<Long, String> statusMap, String evaluatorEnum) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        Set<Map.Entry<Long, List<ResultObjectDTO>>> resultEntries = result.entrySet();
        List<Long> evalObjIdS = new ArrayList<>(result.keySet());
        String evalBody = loginParam.getEvalBody();
        // For evaluator type "7" the load is further limited to subtasks whose anonymous body name
        // equals the login's evalBody.
        if (evaluatorEnum.equals("7")) {
            qFilter.and(new QFilter("evalbodynameanon", "=", evalBody));
        }
        QFilter evalObjIdqFilter = new QFilter(filed, "in", evalObjIdS);
        // Only subtasks with taskstatus "B" are loaded, so objects whose subtask has another
        // status are not updated.
        qFilter.and(new QFilter("taskstatus", "=", "B"));
        //同一被评对象有多条子任务时取编号最小的
        Map<Long, Optional<DynamicObject>> evalSubTaskDynMap = Arrays.stream(
                BES_EVALSUBTASK_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter, evalObjIdqFilter}))
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong(filed),
                        Collectors.minBy(Comparator.comparingLong(subTask -> subTask.getLong("number")))));
        // One end time is shared by all subtasks updated in this call.
        Date endDate = new Date();

        for (Map.Entry<Long, List<ResultObjectDTO>> resultEntry : resultEntries) {
            Long evalObjId = resultEntry.getKey();
            // Objects with no loaded subtask are skipped; a present key always holds a non-empty
            // Optional because minBy runs on a non-empty group.
            if (Objects.nonNull(evalSubTaskDynMap.get(evalObjId))) {
                DynamicObject evalSubTaskDyn = evalSubTaskDynMap.get(evalObjId).get();
                evalSubTaskDyn.set("taskstatus", statusMap.get(evalObjId));
                evalSubTaskDyn.set("endtime", endDate);
                DynamicObjectCollection evalColl = evalSubTaskDyn.getDynamicObjectCollection("entryentity");
                // Each indicator id may appear only once in an object's result list; a duplicate
                // makes toMap throw IllegalStateException.
                Map<Long, ResultObjectDTO> resultObjectDTOMap = resultEntry.getValue().stream().collect(Collectors.toMap(ResultObjectDTO::getIndicatorId, Function.identity()));
                for (DynamicObject dynObj : evalColl) {
                    long evalIndicatorEntryId = dynObj.getLong("evalindicatorentryid");
                    ResultObjectDTO resultObjectDTO = resultObjectDTOMap.get(evalIndicatorEntryId);
                    if (Objects.nonNull(resultObjectDTO)) {
                        dynObj.set("singlechoice", resultObjectDTO.getSingleChoice());
                        dynObj.set("multiplechoice", resultObjectDTO.getMultipleChoice());
                        dynObj.set("numerical", resultObjectDTO.getNumerical());
                        dynObj.set("shortanswer", resultObjectDTO.getEvaluate());
                        dynObj.set("reason", resultObjectDTO.getReason());
                    }
                }
                // The modified entry collection is set back on the subtask before it joins the
                // batch.
                evalSubTaskDyn.set("entryentity", evalColl);
                dynamicObjectCollection.add(evalSubTaskDyn);
            }
        }
        // All updated subtasks are saved together in one call.
        BES_EVALSUBTASK_HELPER.save(dynamicObjectCollection);
    }

    /**
     * 批量保存评价子任务的指标评价结果
     * 评价主体类型为1、4时新建子任务,其余类型更新已有子任务,最后刷新评价结果
     *
     * @param evaluatorEnum
     * @param evalObjType
     * @param loginParam
     * @param result
     * @param statusMap
     * @param evalTask
     * @param content
     */
    @Override
    public void mulUpdateSubTaskResultEntry(String evaluatorEnum, String evalObjType, LoginParamDTO loginParam, Map<Long, List<ResultObjectDTO>> result, Map<Long, String> statusMap, DynamicObject evalTask, DynamicObject content) {
        // Task and content ids come from loginParam, not from evalTask; both paths below end with
        // a result refresh for this task.
        Long evalTaskId = loginParam.getEvalTaskId();
        Long contentId = loginParam.getEvalContentId();
        QFilter qFilter = new QFilter("evaltask", "=", evalTaskId);
        qFilter.and(new QFilter("taskcontentid", "=", contentId));
        Long evaluatorId = loginParam.getEvaluatorId();
        // Stays null when realorcryptonym or the evaluator type matches none of the cases below.
        QFilter evaluatorQFilter=null;
        String filed;
        // 默认是组织
        if (HRStringUtils.equals(evalObjType, "10")) {
            filed = "objinfoperentryid";
        } else {
            filed = "objinfoorgentryid";
        }
        // "1" is handled as real-name and "2" as anonymous; the value also drives the data source
        // and user fields in createSubTask.
        String realOrAnon = evalTask.getString("realorcryptonym");
        if (HRStringUtils.equals(realOrAnon, "1")) {
            String evaluatorType = loginParam.getEvaluatorType();
            //1:内部用户 2:外部用户
            if (HRStringUtils.equals(evaluatorType, "1")) {
                evaluatorQFilter = new QFilter("evalinternalper", "=", evaluatorId);
            } else if (HRStringUtils.equals(evaluatorType, "2")) {
                evaluatorQFilter = new QFilter("evaloutsiderentryid", "=", evaluatorId);
            }
        } else if (HRStringUtils.equals(realOrAnon, "2")) {
            //匿名
            evaluatorQFilter = new QFilter("evaluatoranonentryid", "=", evaluatorId);
        }
        //评价主体类型1、4需要新增子任务
        if (HRStringUtils.equals(evaluatorEnum, "1") || HRStringUtils.equals(evaluatorEnum, "4")) {
            // Both log lines measure from this one start, so the second time includes
            // createSubTask.
            long start = System.currentTimeMillis();
            Map<Long, DynamicObject> saveSubTaskDyMap = createSubTask(result, evalObjType, content, evalTaskId, realOrAnon, contentId, statusMap, evalTask);
            LOGGER.info("EvalViewDomainServiceImpl.createSubTask end. time is: {} ms.", System.currentTimeMillis() - start);
            // Passes the unsaved subtasks built above, keyed by evaluated-object id, together with
            // the content id.
            EVAL_TASK_DOMAIN_SERVICE.noEvaluatorGeneratorSubTask(saveSubTaskDyMap, contentId);
            LOGGER.info("EvalViewDomainServiceImpl.noEvaluatorGeneratorSubTask end. time is: {} ms.", System.currentTimeMillis() - start);
        } else {
            //评价主体类型2、3、5、6按评价人过滤
            if (HRStringUtils.equals(evaluatorEnum, "5") || HRStringUtils.equals(evaluatorEnum, "6")
                    || HRStringUtils.equals(evaluatorEnum, "2") || HRStringUtils.equals(evaluatorEnum, "3")) {
                // Only types 2, 3, 5 and 6 narrow by evaluator; other update types, such as "7",
                // rely on the filters added in UpdateSubTask.
                qFilter.and(evaluatorQFilter);
            }
            long start = System.currentTimeMillis();
            // Object field, status map and evaluator type are passed on so UpdateSubTask can pick
            // and update each object's subtask.
            UpdateSubTask(result, loginParam, qFilter, filed, statusMap, evaluatorEnum);
            LOGGER.info("EvalViewDomainServiceImpl.anonMainBodyUpdateSubTask end. time is: {} ms.", System.currentTimeMillis() - start);
        }

        //填报过后任务刷新
        EVAL_TASK_DOMAIN_SERVICE.refreshEvalResult(Collections.singletonList(evalTaskId));


    }


}
