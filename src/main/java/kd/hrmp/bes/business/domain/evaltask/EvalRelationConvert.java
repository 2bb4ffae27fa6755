/*
 * Turns loosely typed request maps for adjusting and deleting evaluation relations into DTOs,
 * validates those DTOs, and turns delete results back into response maps. The adjust path reads
 * each request's body, evaluated-object and evaluator lists. It enriches internal evaluated
 * objects with employment, personal, contact and appointment data loaded in batches through
 * EvalTaskSetObHelper, then builds one relation per object and body pair and attaches the
 * evaluators named for that pair. Validation goes through ErrorParamRecord, which collects
 * messages such as "evalTaskId not null" into a list the caller owns and clears its success flag
 * on the first failure, so the batch checkers clear it between items themselves. Conversion errors
 * in the adjust and delete converters are logged and rethrown as ParamTransferException.
 */
package kd.hrmp.bes.business.domain.evaltask;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.hrmp.bes.common.dto.evalrel.AdjustEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.DeleteEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.EvalBodyInfo;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectDto;
import kd.hrmp.bes.common.dto.evalrel.EvalObjectInfo;
import kd.hrmp.bes.common.dto.evalrel.EvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.EvaluatorDto;
import kd.hrmp.bes.common.dto.evalrel.EvaluatorInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 评估关系表参数类型转换
 *
 */
public abstract class EvalRelationConvert {
    /**
     * Shared by all converters and checkers; conversion errors are logged at error level, and
     * check results and delete payloads at info level.
     */
    private static final Log LOG = LogFactory.getLog(EvalRelationConvert.class);

    /**
     * Wraps a single request map as a one-element list; a null or empty map yields an empty list
     * without calling the list overload.
     */
    public static List<AdjustEvalRelationDto> convertAdjustMapToDto(Map<String, Object> param) {
        if (CollectionUtils.isEmpty(param)) {
            return Collections.emptyList();
        }
        return convertAdjustMapToDto(Collections.singletonList(param));
    }

    /**
     * 将传参转换为程序内部使用的参数
     * @param paramList 请求参数
     * @return DTO
     */
    public static List<AdjustEvalRelationDto> convertAdjustMapToDto(List<Map<String, Object>> paramList) {
        // Builds one AdjustEvalRelationDto per request map, in input order. A missing
        // evalObjectList, evaluatorList or evalRelationList fails through requireNonNull. That,
        // and any cast or number-parse error, is caught below and rethrown as
        // ParamTransferException, so one bad map fails the whole batch.
        if (CollectionUtils.isEmpty(paramList)) {
            return Collections.emptyList();
        }
        List<AdjustEvalRelationDto> adjustEvalRelationDtoList = new ArrayList<>(paramList.size());
        try {
            for (Map<String, Object> param : paramList) {
                AdjustEvalRelationDto adjustEvalRelationDto = new AdjustEvalRelationDto();
                // The DTO is added before it is filled; if a later step throws, the partly built
                // list never leaves the method.
                adjustEvalRelationDtoList.add(adjustEvalRelationDto);
                adjustEvalRelationDto.setEvalTaskId(getLong(param, "evalTaskId"));
                adjustEvalRelationDto.setEvalContentId(getLong(param, "evalContentId"));
                // getBoolean returns null for an absent key, which the checker then reports as
                // "needEvalBody not null". This flag does not steer relation building below; only
                // the presence of a body list does.
                adjustEvalRelationDto.setNeedEvalBody(getBoolean(param, "needEvalBody"));
                //消息通知enable
                Boolean needSendMsg = getBoolean(param, "needSendMsg");
                adjustEvalRelationDto.setNeedSendMsg(needSendMsg);
                // App number and message field config are read only when sending is on, and
                // otherwise stay unset; this matches the checker, which requires them only when
                // needSendMsg is true.
                if (needSendMsg != null && needSendMsg) {
                    adjustEvalRelationDto.setSendMsgAppNumber(getString(param, "sendMsgAppNumber"));
                    adjustEvalRelationDto.setMsgFieldConfig((Map<String, String>) param.get("msgFieldConfig"));
                }
                //被评估主体信息
                List<Map<String, Object>> paramBodyInfoList = (List<Map<String, Object>>) param.get("evalBodyInfoList");
                // Returns null, not an empty list, when the request has no body list or an empty
                // one.
                List<EvalBodyInfo> evalBodyInfoList = convertBodyInfoMapToDto(paramBodyInfoList);
                adjustEvalRelationDto.setEvalBodyInfoList(evalBodyInfoList);

                //被评估人信息
                List<Map<String, Object>> paramEvalObjectList = (List<Map<String, Object>>) param.get("evalObjectList");
                // Evaluated objects and evaluators are mandatory in the map; a null here throws,
                // and the catch turns it into ParamTransferException.
                Objects.requireNonNull(paramEvalObjectList);
                // Internal objects (type "1") are enriched here from stored employee data loaded
                // through EvalTaskSetObHelper.
                List<EvalObjectDto> evalObjectDtoList = convertEvalObjMapToDto(paramEvalObjectList);
                adjustEvalRelationDto.setEvalObjectDtoList(evalObjectDtoList);

                List<Map<String, Object>> evaluatorList = (List<Map<String, Object>>) param.get("evaluatorList");
                Objects.requireNonNull(evaluatorList);
                List<EvaluatorDto> evaluatorDtoList = convertEvaluatorMapToDto(evaluatorList);
                adjustEvalRelationDto.setEvaluatorDtoList(evaluatorDtoList);

                List<Map<String, Object>> evalRelationList = (List<Map<String, Object>>) param.get("evalRelationList");
                Objects.requireNonNull(evalRelationList);
                // Relations are derived from objects and bodies rather than copied from
                // evalRelationList; the raw list is used only to pick each relation's evaluators.
                List<EvalRelationDto> evalRelationDtoList = new ArrayList<>(10);
                adjustEvalRelationDto.setEvalRelationDtoList(evalRelationDtoList);
                // Builds the cross product of objects and bodies. With 3 objects and 2 bodies this
                // yields 6 relations, each holding its object and a body id. With no bodies it
                // yields 3 relations whose body id stays null, and makeUpEvaluators matches those
                // as body id 0.
                for (EvalObjectDto evalObjectDto : evalObjectDtoList) {
                    if (CollectionUtils.isEmpty(evalBodyInfoList)) {
                        EvalRelationDto evalRelationDto = initEvalRelationDto(evalObjectDto, null);
                        evalRelationDtoList.add(evalRelationDto);
                        makeUpEvaluators(evalRelationDto, evaluatorDtoList, evalRelationList);
                        continue;
                    }
                    for (EvalBodyInfo evalBodyInfo : evalBodyInfoList) {
                        EvalRelationDto evalRelationDto = initEvalRelationDto(evalObjectDto, evalBodyInfo);
                        evalRelationDtoList.add(evalRelationDto);
                        makeUpEvaluators(evalRelationDto, evaluatorDtoList, evalRelationList);
                    }
                }
            }

            return adjustEvalRelationDtoList;
        } catch (Exception exception) {
            LOG.error("EvalRelationConvert.convertAdjustMapToDto error: ", exception);
            // The original exception is kept as the cause, and its message becomes the
            // ParamTransferException message.
            throw new ParamTransferException(exception.getMessage(), exception);
        }
    }

    /**
     * Checks a single DTO with a fresh record. The left value is false when any rule fails, and
     * the right value is the comma-joined list of failure messages, or an empty string when none
     * failed.
     */
    public static Pair<Boolean, String> checkAdjustEvalRelationDtoParam(AdjustEvalRelationDto adjustEvalRelationDto) {
        List<String> failParamList = new ArrayList<>(10);
        ErrorParamRecord errorParamRecord = new ErrorParamRecord(failParamList);
        return checkAdjustEvalRelationDtoParam(adjustEvalRelationDto, errorParamRecord);
    }

    /**
     * 校验参数
     */
    private static Pair<Boolean, String> checkAdjustEvalRelationDtoParam(AdjustEvalRelationDto dto, ErrorParamRecord errorRecord) {
        // Each check adds "<field> not null" when its supplier returns true; an id of 0 counts as
        // missing, so an evalTaskId of 0 fails the same way as an absent one.
        errorRecord.doVerify("evalTaskId", () -> Objects.isNull(dto.getEvalTaskId()) || dto.getEvalTaskId() == 0L);

        errorRecord.doVerify("evalContentId", () -> Objects.isNull(dto.getEvalContentId()) || dto.getEvalContentId() == 0L);

        errorRecord.doVerify("needSendMsg", () -> Objects.isNull(dto.getNeedSendMsg()));

        // The app number and message field config are required only when needSendMsg is true; a
        // null needSendMsg has already been reported above and skips both checks.
        errorRecord.doVerifyWithPreVerify(Objects.nonNull(dto.getNeedSendMsg()) && dto.getNeedSendMsg(), "sendMsgAppNumber", () -> HRStringUtils.isEmpty(dto.getSendMsgAppNumber()));

        errorRecord.doVerifyWithPreVerify(Objects.nonNull(dto.getNeedSendMsg()) && dto.getNeedSendMsg(),
                "msgFieldConfig", () -> CollectionUtils.isEmpty(dto.getMsgFieldConfig()));

        // A null needEvalBody is reported here and the body-list check that follows is then
        // skipped; when needEvalBody is true, the body list must be non-empty.
        errorRecord.doVerify("needEvalBody", () -> Objects.isNull(dto.getNeedEvalBody()));
        //被评估主体
        errorRecord.doVerifyWithPreVerify(Objects.nonNull(dto.getNeedEvalBody()), "evalBodyInfoList",
                () -> dto.getNeedEvalBody() && CollectionUtils.isEmpty(dto.getEvalBodyInfoList()));

        // Each body needs a non-zero id and a non-zero weight. A body without "weight" was turned
        // into 0 by getInteger and so fails here as "weight not null"; each bad body adds its own
        // message, so two bad bodies give the same text twice.
        if (dto.getNeedEvalBody() != null && dto.getNeedEvalBody() && dto.getEvalBodyInfoList() != null) {
            List<EvalBodyInfo> evalBodyInfoList = dto.getEvalBodyInfoList();
            for (EvalBodyInfo evalBodyInfo: evalBodyInfoList) {
                errorRecord.doVerify("evalBodyId", () -> Objects.isNull(evalBodyInfo.getEvalBodyId()) || evalBodyInfo.getEvalBodyId() == 0L);
                errorRecord.doVerify("weight", () -> Objects.isNull(evalBodyInfo.getWeight()) || evalBodyInfo.getWeight() == 0);
            }
        }
        //评估对象
        doCheckEvalObjDtoParam(errorRecord, dto.getEvalObjectDtoList());

        //评估人
        doCheckEvaluatorDtoParam(errorRecord, dto.getEvaluatorDtoList());

        //评估关系
        errorRecord.doVerify("evalRelationDtoList", () -> CollectionUtils.isEmpty(dto.getEvalRelationDtoList()));

        // Messages keep the order in which the checks ran, for example "evalTaskId not
        // null,needSendMsg not null".
        return Pair.of(errorRecord.success, Joiner.on(',').skipNulls().join(errorRecord.paramList));
    }

    /**
     * 批量校验
     */
    public static Map<Long, Pair<Boolean, String>> checkAdjustEvalRelationDtoParam(List<AdjustEvalRelationDto> adjustEvalRelationDtos) {
        // One message list and one record are shared by all DTOs. After each failing DTO the loop
        // clears the list and resets the flag, so the next DTO starts clean; a passing DTO adds
        // nothing that needs resetting.
        List<String> failParamList = new ArrayList<>(10);
        Map<Long, Pair<Boolean, String>> result = Maps.newHashMapWithExpectedSize(adjustEvalRelationDtos.size());

        ErrorParamRecord errorRecord = new ErrorParamRecord(failParamList);

        for (AdjustEvalRelationDto dto : adjustEvalRelationDtos) {
            Pair<Boolean, String> pair = checkAdjustEvalRelationDtoParam(dto, errorRecord);
            // Only failing DTOs appear in the result, keyed by evalContentId, so an empty map
            // means every DTO passed; if two failing DTOs share a content id, only the later entry
            // remains.
            if (!pair.getLeft()) {
                result.put(dto.getEvalContentId(), pair);
                failParamList.clear();
                errorRecord.success = true;
            }
        }

        LOG.info("EvalRelationConvert.checkParam result:{}", result);

        return result;
    }

    /**
     * A null or empty evaluator list returns at once without recording anything, so having no
     * evaluators is accepted by this check.
     */
    private static void doCheckEvaluatorDtoParam(ErrorParamRecord errorRecord, List<EvaluatorDto> evaluatorDtoList) {
        if (CollectionUtils.isEmpty(evaluatorDtoList)) {
            return;
        }
        errorRecord.doVerify("evaluatorDtoList", () -> CollectionUtils.isEmpty(evaluatorDtoList));
        for(EvaluatorDto evaluatorDto : evaluatorDtoList) {
            // Evaluator type must be "1" (internal) or "2" (external), and the evaluator id must
            // be non-zero.
            errorRecord.doVerify("evaluatorType", () -> !HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "1")
                    && !HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"));

            errorRecord.doVerify("evaluatorId", () -> Objects.isNull(evaluatorDto.getEvaluatorId()) || evaluatorDto.getEvaluatorId() == 0L);

            EvaluatorInfo evaluatorInfo = evaluatorDto.getEvaluatorInfo();

            // External evaluators also need a name, phone and company. The supplier runs only when
            // the type is "2", so the null EvaluatorInfo of an internal evaluator is never read.
            errorRecord.doVerifyWithPreVerify(HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"),
                    "evaluatorDtoList.name", () -> isNullLocaleString(evaluatorInfo.getName()));

            errorRecord.doVerifyWithPreVerify(HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"),
                    "evaluatorDtoList.phone", () -> HRStringUtils.isEmpty(evaluatorInfo.getPhone()));

            errorRecord.doVerifyWithPreVerify(HRStringUtils.equals(evaluatorDto.getEvaluatorType(), "2"),
                    "evaluatorDtoList.company", () -> isNullLocaleString(evaluatorInfo.getCompany()));
        }

        // Flags any evaluator id seen more than once, whatever its type. For ids 101, 101 and 202
        // the 101 group has size 2, so one "evaluatorDtoList evalObjId repeat" message is
        // recorded. The AtomicBoolean only serves as a mutable holder inside the lambda.
        AtomicBoolean result = new AtomicBoolean(true);
        evaluatorDtoList.stream().collect(Collectors.groupingBy(EvaluatorDto::getEvaluatorId)).forEach((evaluatorId, dtoList) -> {
            if (dtoList.size() > 1) {
                result.set(false);
            }
        });
        if (!result.get()) {
            errorRecord.doVerify("evaluatorDtoList", () -> true, " evalObjId repeat");
        }
    }

    /**
     * Checks evaluated objects on their own; returns TRUE with an empty message when nothing
     * failed, otherwise FALSE with the comma-joined messages.
     */
    public static Pair<Boolean, String> checkEvalObjectDtoParam(List<EvalObjectDto> evalObjectDtoList) {
        List<String> failParamList = new ArrayList<>(10);
        ErrorParamRecord errorParamRecord = new ErrorParamRecord(failParamList);
        doCheckEvalObjDtoParam(errorParamRecord, evalObjectDtoList);
        if (CollectionUtils.isEmpty(failParamList)) {
            return Pair.of(Boolean.TRUE, "");
        }
        return Pair.of(Boolean.FALSE, Joiner.on(',').skipNulls().join(failParamList));
    }

    /**
     * A null or empty list records "evalObjectList not null" and skips the per-item checks.
     */
    private static void doCheckEvalObjDtoParam(ErrorParamRecord record, List<EvalObjectDto> evalObjectDtoList) {
        record.doVerify("evalObjectList", () -> CollectionUtils.isEmpty(evalObjectDtoList));
        if (!CollectionUtils.isEmpty(evalObjectDtoList)) {
            for (EvalObjectDto dto : evalObjectDtoList) {
                // Type must be "1" or "2", and the id must be non-zero; an internal object also
                // needs a non-zero depEmpFid. Name, phone and company are required for both types:
                // external objects take them from the request and internal ones from stored data,
                // so an internal employee with no stored phone fails here.
                record.doVerify("evalObjType", () -> !HRStringUtils.equals(dto.getEvalObjType(), "1")
                        && !HRStringUtils.equals(dto.getEvalObjType(), "2"));

                //被测试人id
                record.doVerify("evalObjId", () -> Objects.isNull(dto.getEvalObjId()) || dto.getEvalObjId() == 0L);

                //被测人员异动id
                record.doVerifyWithPreVerify(HRStringUtils.equals(dto.getEvalObjType(), "1"), "depEmpFid",
                        () -> Objects.isNull(dto.getDepEmpFid()) || dto.getDepEmpFid() == 0L);

                //被评估人信息
                EvalObjectInfo evalObjInfo = dto.getEvalObjectInfo();

                //姓名
                record.doVerify("evalObjectList.name", () -> isNullLocaleString(evalObjInfo.getName()));

                //电话
                record.doVerify("evalObjectList.phone", () -> HRStringUtils.isEmpty(evalObjInfo.getPhone()));

                //单位
                record.doVerify("evalObjectList.company", () -> isNullLocaleString(evalObjInfo.getCompany()));
            }

            // Same duplicate rule as for evaluators: objects that share an evalObjId, even across
            // types, add one "evalObjectList evalObjId repeat" message.
            AtomicBoolean result = new AtomicBoolean(true);
            evalObjectDtoList.stream().collect(Collectors.groupingBy(EvalObjectDto::getEvalObjId)).forEach((evalObjId, dtoList) -> {
                if (dtoList.size() > 1) {
                    result.set(false);
                }
            });
            if (!result.get()) {
                record.doVerify("evalObjectList", () -> true, " evalObjId repeat");
            }
        }
    }

    //判断多语言文本为null时的情况
    private static boolean isNullLocaleString(Object obj) {
        // Multilingual values may arrive as a map of locale to text or as plain text. Null, an
        // empty map and an empty string count as missing, while any other type counts as present.
        if (obj == null) {
            return true;
        }
        if (obj instanceof Map) {
            return CollectionUtils.isEmpty((Map) obj);
        } else if (obj instanceof String){
            return HRStringUtils.isEmpty(String.valueOf(obj));
        } else {
            return false;
        }
    }

    /**
     * 转换评估人
     * @param evaluatorList 参数内评估人信息
     * @return List<EvaluatorDto>
     */
    private static List<EvaluatorDto> convertEvaluatorMapToDto(List<Map<String, Object>> evaluatorList) {
        // Internal evaluators are collected in a first pass and external ones in a second, so
        // output is grouped by type: input [external A, internal B, external C] becomes [B, A, C].
        // Entries with any other evaluatorType are dropped.
        List<EvaluatorDto> evaluatorDtoList = new ArrayList<>(evaluatorList.size());
        //内部人员
        evaluatorList.stream().filter( paramEvaluator -> HRStringUtils.equals(getString(paramEvaluator, "evaluatorType"), "1"))
                .forEach( paramEvaluator -> {
                    // Internal evaluators are identified by employeeId and carry no EvaluatorInfo.
                    Long employeeId = getLong(paramEvaluator, "employeeId");
                    EvaluatorDto evaluatorDto = new EvaluatorDto();
                    evaluatorDtoList.add(evaluatorDto);
                    evaluatorDto.setEvaluatorId(employeeId);
                    evaluatorDto.setEvaluatorType("1");
                    evaluatorDto.setEvaluatorOpType(getString(paramEvaluator, "evaluatorOpType"));
                });

        //外部人员
        evaluatorList.stream().filter( paramEvaluator -> HRStringUtils.equals(getString(paramEvaluator, "evaluatorType"), "2"))
                .forEach( paramEvaluator -> {
                    EvaluatorDto evaluatorDto = new EvaluatorDto();
                    evaluatorDtoList.add(evaluatorDto);
                    evaluatorDto.setEvaluatorType("2");
                    // External evaluators are identified by outEvaluatorId, stored on both the DTO
                    // and its info. Descriptive fields are copied as raw values, so name, company,
                    // department, position, stdPosition and job may be locale maps or strings.
                    evaluatorDto.setEvaluatorId(getLong(paramEvaluator, "outEvaluatorId"));

                    EvaluatorInfo evaluatorInfo = new EvaluatorInfo();
                    evaluatorDto.setEvaluatorInfo(evaluatorInfo);
                    evaluatorInfo.setId(getLong(paramEvaluator, "outEvaluatorId"));
                    evaluatorInfo.setName(paramEvaluator.get("name"));
                    evaluatorInfo.setPhone(getString(paramEvaluator, "phone"));
                    evaluatorInfo.setEmail(getString(paramEvaluator, "email"));
                    evaluatorInfo.setCompany(paramEvaluator.get("company"));
                    evaluatorInfo.setDepartment(paramEvaluator.get("department"));
                    evaluatorInfo.setPosition(paramEvaluator.get("position"));
                    evaluatorInfo.setStdPosition(paramEvaluator.get("stdPosition"));
                    evaluatorInfo.setJob(paramEvaluator.get("job"));
                    evaluatorDto.setEvaluatorOpType(getString(paramEvaluator, "evaluatorOpType"));
                });

        return evaluatorDtoList;
    }

    /**
     * 转换被评估主体信息
     * @param paramBodyInfoList 参数内被评估主体信息
     * @return List<EvalBodyInfo>
     */
    public static List<EvalBodyInfo> convertBodyInfoMapToDto(List<Map<String, Object>> paramBodyInfoList) {
        // Returns null, not an empty list, for a null or empty input, so callers must check before
        // iterating.
        List<EvalBodyInfo> evalBodyInfoList = null;
        if (! CollectionUtils.isEmpty(paramBodyInfoList)) {
            evalBodyInfoList = new ArrayList<>(paramBodyInfoList.size());
            for(Map<String, Object> paramBodyInfo : paramBodyInfoList) {
                EvalBodyInfo evalBodyInfo = new EvalBodyInfo();
                evalBodyInfoList.add(evalBodyInfo);
                evalBodyInfo.setEvalBodyId(getLong(paramBodyInfo, "evalBodyId"));
                // A missing weight becomes 0, and a non-numeric one throws NumberFormatException.
                evalBodyInfo.setWeight(getInteger(paramBodyInfo, "weight"));
                evalBodyInfo.setDescription(paramBodyInfo.get("description"));
            }
        }

        return evalBodyInfoList;
    }

    /**
     * 转换被评估人信息
     * @param paramEvalObjectList 参数内被评估人信息
     * @return List<EvalObjectDto>
     */
    public static List<EvalObjectDto> convertEvalObjMapToDto(List<Map<String, Object>> paramEvalObjectList) {

        List<EvalObjectDto> evalObjectDtoList = new ArrayList<>(paramEvalObjectList.size());

        //内部被测人
        List<Long> depEmpIdList = paramEvalObjectList.stream()
                .filter(paramEvalObj -> HRStringUtils.equals(getString(paramEvalObj, "evalObjType"), "1"))
                .map(paramEvalObj -> getLong(paramEvalObj, "depempId"))
                .collect(Collectors.toList());

        // The depemp ids of all internal objects are loaded in one batch before the loop. The
        // result holds one entry per id in the same order, or the call throws when an id has no
        // employment record.
        List<InEvalObjData> inEvalObjDataList = InEvalObjData.genInEvalObjData(depEmpIdList);

        // seq and the row ids follow input position and count every map, including maps of unknown
        // type. With inputs [internal, unknown, external], the DTOs get seq 0 and 2 and row ids
        // entryRowIdArr[0] and entryRowIdArr[2], and the unknown map produces no DTO.
        int seq = 0;
        // Reserves one row id per input map up front, so the index seq is always within the array.
        long[] entryRowIdArr = ID.genLongIds(paramEvalObjectList.size());
        for (Map<String, Object> paramEvalObj : paramEvalObjectList) {
            long evalObjEntryRowId = entryRowIdArr[seq];

            String evalObjType = getString(paramEvalObj, "evalObjType");

            if (HRStringUtils.equals(evalObjType, "1")) {
                Long depEmpId = getLong(paramEvalObj, "depempId");
                // Copied because the lambda needs an effectively final value, and seq changes
                // every iteration.
                int finalSeq = seq;
                // Finds this object's preloaded data by depemp id; when depemp ids repeat, the
                // first matching entry is used for each of them.
                inEvalObjDataList.stream().filter(data -> Objects.equals(data.depEmpId, depEmpId)).findFirst().ifPresent(inEvalObjData -> {
                    EvalObjectDto evalObjectDto = new EvalObjectDto();
                    evalObjectDtoList.add(evalObjectDto);
                    // The source version id is converted to long through its text form; if no
                    // version id was found, the text is "null" and parseLong throws
                    // NumberFormatException.
                    evalObjectDto.setDepEmpFid(Long.parseLong(String.valueOf(inEvalObjData.depEmpVid)));
                    evalObjectDto.setEvalObjEntryRowId(evalObjEntryRowId);
                    evalObjectDto.setEvalObjId(depEmpId);
                    evalObjectDto.setEvalObjType("1");
                    evalObjectDto.setSeq(finalSeq);

                    //被评估人信息
                    EvalObjectInfo evalObjectInfo = new EvalObjectInfo();
                    evalObjectDto.setEvalObjectInfo(evalObjectInfo);
                    evalObjectInfo.setId(depEmpId);

                    //任职经历相关信息
                    if (inEvalObjData.empPosOrgDO != null) {
                        evalObjectInfo.setCompany(inEvalObjData.empPosOrgDO.get("company.name"));
                        evalObjectInfo.setDepartment(inEvalObjData.empPosOrgDO.get("adminorg.name"));
                        evalObjectInfo.setPosition(inEvalObjData.empPosOrgDO.get("position.name"));
                        evalObjectInfo.setStdPosition(inEvalObjData.empPosOrgDO.get("stdposition.name"));
                        evalObjectInfo.setJob(inEvalObjData.empPosOrgDO.get("job.name"));
                    }


                    //个人相关信息
                    Map<String, Object> personMap = inEvalObjData.personInfo;
                    // Personal data may be absent for the person; then name, number and the other
                    // personal fields stay unset, and the checker reports "evalObjectList.name not
                    // null".
                    if (!CollectionUtils.isEmpty(personMap)) {
                        evalObjectInfo.setName(personMap.get("name"));
                        evalObjectInfo.setHeadPicture(getString(personMap, "headsculpture"));
                        evalObjectInfo.setNumber(getString(personMap, "number"));
                        evalObjectInfo.setGender(getString(personMap, "gender"));
                        //年龄
                        evalObjectInfo.setAge(getString(personMap, "age"));
                        // A birthday that cannot be parsed is only logged and left unset, so one
                        // bad date does not fail the conversion.
                        try {
                            String birthdayStr = getString(personMap, "birthday");
                            if (HRStringUtils.isNotEmpty(birthdayStr)) {
                                evalObjectInfo.setBirthday(HRDateTimeUtils.parseDate(birthdayStr));
                            }
                        } catch (ParseException exception) {
                            LOG.warn("EvalRelationConvert.convertEvalObjMapToDto setBirthday error:", exception);
                        }
                    }

                    //联系方式
                    DynamicObject perContactDO = inEvalObjData.contactInfo;
                    // Phone and business email come from the contact record only when one exists;
                    // otherwise phone stays unset and fails the phone check.
                    if (perContactDO != null) {
                        evalObjectInfo.setPhone(perContactDO.getString("phone"));
                        evalObjectInfo.setEmail(perContactDO.getString("busemail"));
                    }

                    //干部类别
                    evalObjectInfo.setCadreCategory(inEvalObjData.appRemRelInfo);
                });
            }
            //外部被测人
            if (HRStringUtils.equals(evalObjType, "2")) {
                // External objects are built only from request fields keyed by outEvalObjId; no
                // stored data is looked up.
                EvalObjectDto evalObjectDto = new EvalObjectDto();
                evalObjectDtoList.add(evalObjectDto);

                Long outEvalObjId = getLong(paramEvalObj, "outEvalObjId");
                evalObjectDto.setEvalObjId(outEvalObjId);
                evalObjectDto.setEvalObjType("2");
                evalObjectDto.setEvalObjEntryRowId(evalObjEntryRowId);
                evalObjectDto.setSeq(seq);

                EvalObjectInfo evalObjectInfo = new EvalObjectInfo();
                evalObjectDto.setEvalObjectInfo(evalObjectInfo);
                evalObjectInfo.setId(outEvalObjId);
                evalObjectInfo.setName(paramEvalObj.get("name"));
                evalObjectInfo.setPhone(getString(paramEvalObj, "phone"));
                evalObjectInfo.setEmail(getString(paramEvalObj, "email"));
                evalObjectInfo.setCompany(paramEvalObj.get("company"));
                evalObjectInfo.setDepartment(paramEvalObj.get("department"));
                evalObjectInfo.setStdPosition(paramEvalObj.get("stdPosition"));
                evalObjectInfo.setPosition(paramEvalObj.get("position"));
                evalObjectInfo.setJob(paramEvalObj.get("job"));

            }
            // Incremented for every input map, so seq and the row id stay aligned with input
            // position.
            seq++;
        }
        return evalObjectDtoList;
    }

    /**
     * Links a relation to its object and, when given, to a body id; with a null body the body id
     * stays null.
     */
    private static EvalRelationDto initEvalRelationDto(EvalObjectDto evalObjectDto, EvalBodyInfo evalBodyInfo) {
        EvalRelationDto evalRelationDto = new EvalRelationDto();
        evalRelationDto.setEvalObjectDto(evalObjectDto);
        if (evalBodyInfo != null) {
            evalRelationDto.setEvalBodyId(evalBodyInfo.getEvalBodyId());
        }

        return evalRelationDto;
    }

    //组装评估人
    private static void makeUpEvaluators(EvalRelationDto evalRelationDto, List<EvaluatorDto> evaluatorDtoList, List<Map<String, Object>> evalRelationList) {
        // A relation without a body matches request entries whose evalBodyId is 0 or absent,
        // because getLong reads a missing key as 0.
        Long evalBodyId = evalRelationDto.getEvalBodyId();
        if (evalBodyId == null) {
            evalBodyId = Long.valueOf("0");
        }
        final Long finalEvalBodyId = evalBodyId;
        Long evalObjId = evalRelationDto.getEvalObjectDto().getEvalObjId();
        String evalObjType = evalRelationDto.getEvalObjectDto().getEvalObjType();

        // Only the first request entry that matches body id, object id and object type is used,
        // and later duplicates are ignored. If none matches, or the entry has no evaluatorList,
        // the relation's evaluator list stays unset.
        evalRelationList.stream()
                .filter(param -> Objects.equals(finalEvalBodyId, getLong(param, "evalBodyId"))
                        && Objects.equals(evalObjId, getLong(param, "evalObjectId"))
                        && HRStringUtils.equals(evalObjType, getString(param, "evalObjectType")))
                .findFirst()
                .ifPresent(param -> {
                    Object evaluatorListObj = param.get("evaluatorList");
                    if (evaluatorListObj != null) {
                        List<Map<String, Object>> evaluatorList = (List<Map<String, Object>>)evaluatorListObj;
                        // Keeps the converted evaluators whose id and type both appear in the
                        // entry's evaluatorList, in converted order. With evaluators (101,"1") and
                        // (202,"2") and an entry listing only {evaluatorId 202, evaluatorType
                        // "2"}, the relation gets just the 202 DTO. The same DTO objects are
                        // shared across relations.
                        evalRelationDto.setEvaluatorDtoList(
                                evaluatorDtoList.stream()
                                        .filter(dto -> {
                                            for (Map<String, Object> evaluatorMap : evaluatorList) {
                                                Long evaluatorId = getLong(evaluatorMap, "evaluatorId");
                                                String evaluatorType = getString(evaluatorMap, "evaluatorType");
                                                if (Objects.equals(evaluatorId, dto.getEvaluatorId())
                                                        && HRStringUtils.equals(evaluatorType, dto.getEvaluatorType())) {
                                                    return true;
                                                }
                                            }
                                            return false;
                                        }).collect(Collectors.toList())
                        );
                    }
                });
    }

    /**
     * An absent key gives an empty string, and a key present with a null value gives the text
     * "null". Any other value gives its toString form.
     */
    public static String getString(Map<String, Object> param, String key) {
        return String.valueOf(param.getOrDefault(key, ""));
    }

    /**
     * An absent key gives 0, and values are parsed from their text, so 42 or "42" both give 42.
     * "42.0", "" or a present null throw NumberFormatException.
     */
    public static Long getLong(Map<String, Object> param, String key) {
        return Long.parseLong(String.valueOf(param.getOrDefault(key, 0)));
    }

    /**
     * Returns null when the key is absent or null. Otherwise it returns true only for text equal
     * to "true" ignoring case, so "yes" or 1 become false.
     */
    private static Boolean getBoolean(Map<String, Object> param, String key) {
        if (param.get(key) == null) {
            return null;
        }
        return Boolean.parseBoolean(String.valueOf(param.get(key)));
    }

    /**
     * Parses like getLong but into an Integer; an absent key gives 0.
     */
    private static Integer getInteger(Map<String, Object> param, String key) {
        return Integer.valueOf(String.valueOf(param.getOrDefault(key, 0)));
    }

    /**
     * These four wrappers pass the batch lookups used by InEvalObjData on to EvalTaskSetObHelper.
     */
    private static Map<Long, DynamicObject> getPerContact(List<Long> personIds) {
        return EvalTaskSetObHelper.getPerContact(personIds);
    }

    private static Map<Long, Map<String, Object>> getPersonInfos(List<Long> personIds) {
        return EvalTaskSetObHelper.getPersonInfos(personIds);
    }

    private static List<DynamicObject> getEmpposorgrelsByDepId(List<Long> depempIds) {
        return EvalTaskSetObHelper.getEmpposorgrelsByDepId(depempIds);
    }

    private static Map<Long, Object> getAppointRemoveRelDyn(List<Long> empposrelIds) {
        return EvalTaskSetObHelper.getAppointRemoveRelDyn(empposrelIds);
    }


    /**
     * 转换为列表删除类型
     * @param paramList 请求参数
     * @return DeleteEvalRelationDto
     */
    public static List<DeleteEvalRelationDto> convertDeleteMapToDto(List<Map<String, Object>> paramList) {
        // A null or empty list returns an empty list. Otherwise the method returns one DTO per
        // map, in order; any cast or parse error is logged and rethrown as ParamTransferException.
        if (CollectionUtils.isEmpty(paramList)) {
            return Collections.emptyList();
        }
        LOG.info("EvalRelationConvert.convertDeleteMapToDto param:{}", paramList);
        List<DeleteEvalRelationDto> deleteEvalRelationDtoList;
        try {
             deleteEvalRelationDtoList = paramList.stream()
                    .map(param -> {
                        DeleteEvalRelationDto deleteEvalRelationDto = new DeleteEvalRelationDto();
                        // Read without getString, so an absent deleteType becomes the text "null"
                        // and then fails checkDeleteDtoParam as "deleteType value error".
                        deleteEvalRelationDto.setDeleteType(String.valueOf(param.get("deleteType")));
                        deleteEvalRelationDto.setEvalContentId(getLong(param, "evalContentId"));
                        deleteEvalRelationDto.setEvalTaskId(getLong(param, "evalTaskId"));
                        deleteEvalRelationDto.setBusinessId(getLong(param, "businessId"));
                        deleteEvalRelationDto.setBusinessType(getString(param, "businessType"));
                        deleteEvalRelationDto.setBusinessName(getString(param, "businessName"));

                        List<Map<String, Object>> innerEvaluatorInfoList =
                                (List<Map<String, Object>>) param.get("innerEvaluatorInfoList");
                        // Entries without an "id" key are dropped. If every entry is dropped, the
                        // DTO gets an empty list, while a null or empty input leaves the field
                        // unset.
                        if (!CollectionUtils.isEmpty(innerEvaluatorInfoList)) {
                            //过滤无id的数据
                            innerEvaluatorInfoList = innerEvaluatorInfoList.stream()
                                    .filter(info -> HRStringUtils.isNotEmpty(getString(info, "id")))
                                    .collect(Collectors.toList());
                            deleteEvalRelationDto.setInnerEvaluatorInfoList(innerEvaluatorInfoList);
                        }

                        List<Map<String, Object>> outerEvaluatorInfoList =
                                (List<Map<String, Object>>) param.get("outerEvaluatorInfoList");
                        if (!CollectionUtils.isEmpty(outerEvaluatorInfoList)) {
                            //过滤无id的数据
                            outerEvaluatorInfoList = outerEvaluatorInfoList.stream()
                                    .filter(info -> HRStringUtils.isNotEmpty(getString(info, "id")))
                                    .collect(Collectors.toList());
                            deleteEvalRelationDto.setOuterEvaluatorInfoList(outerEvaluatorInfoList);
                        }
                        return deleteEvalRelationDto;
                    }).collect(Collectors.toList());
        } catch (Exception exception) {
            LOG.error("EvalRelationConvert.convertDeleteMapToDto error: ", exception);
            throw new ParamTransferException(exception.getMessage(), exception);
        }
        LOG.info("EvalRelationConvert.convertDeleteMapToDto result:{}", deleteEvalRelationDtoList);

        return deleteEvalRelationDtoList;
    }

    /**
     * Builds the per-item response from the caller's outcome and message plus the DTO's
     * identifying fields and error code.
     */
    public static Map<String, Object> convertDeleteDtoToMap(DeleteEvalRelationDto dto, boolean success,
                                                            String errorMsg) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(9);
        result.put("success", success);
        result.put("message", errorMsg);
        result.put("evalTaskId", dto.getEvalTaskId());
        result.put("evalContentId", dto.getEvalContentId());
        result.put("deleteType", dto.getDeleteType());
        result.put("businessId", dto.getBusinessId());
        result.put("businessName", dto.getBusinessName());
        result.put("businessType", dto.getBusinessType());
        result.put("errorCode", dto.getErrorCode());

        return result;
    }

    /**
     * Returns only failing DTOs, keyed by evalContentId, each with its comma-joined messages. The
     * shared list is cleared after every DTO so messages never carry over, and the pass or fail
     * decision rests on that list, not on the record's success flag.
     */
    public static Map<Long, Pair<Boolean, String>> checkDeleteDtoParam(List<DeleteEvalRelationDto> deleteEvalRelationDtoList) {
        Map<Long, Pair<Boolean, String>> map = Maps.newHashMapWithExpectedSize(deleteEvalRelationDtoList.size());
        List<String> errorParamList = new ArrayList<>(deleteEvalRelationDtoList.size());

        ErrorParamRecord record = new ErrorParamRecord(errorParamList);

        for (DeleteEvalRelationDto dto : deleteEvalRelationDtoList) {
            // Read before the checks, so a DTO whose content id is 0 is still reported, under key
            // 0.
            Long evalContentId = dto.getEvalContentId();

            // deleteType and businessType must each be "1" or "2"; otherwise " value error" is
            // appended, giving for example "businessType value error".
            record.doVerify("deleteType", () -> !HRStringUtils.equals("1", dto.getDeleteType())
                            && !HRStringUtils.equals("2", dto.getDeleteType())
                    , " value error");


            record.doVerify("businessId", () -> Objects.isNull(dto.getBusinessId()) || dto.getBusinessId() == 0L);

            record.doVerify("businessType", () -> !HRStringUtils.equals("1", dto.getBusinessType())
                            && !HRStringUtils.equals("2", dto.getBusinessType())
                    , " value error");

            record.doVerify("businessName", () -> HRStringUtils.isEmpty(dto.getBusinessName()));

            record.doVerify("evalTaskId", () -> Objects.isNull(dto.getEvalTaskId()) || dto.getEvalTaskId() == 0L);

            record.doVerify("evalContentId", () -> Objects.isNull(dto.getEvalContentId()) || dto.getEvalContentId() == 0L);

            if (!CollectionUtils.isEmpty(errorParamList)) {
                map.put(evalContentId, Pair.of(Boolean.FALSE, Joiner.on(',').skipNulls().join(errorParamList)));
            }
            errorParamList.clear();
        }

        return map;
    }

    /**
     * Holds the stored data gathered for one internal evaluated object, keyed by its depemp id.
     */
    private static class InEvalObjData {
        Long depEmpId;
        DynamicObject empPosOrgDO;
        // 个人信息,key：字段名，value：字段值
        Map<String, Object> personInfo;
        // 个人联系信息
        DynamicObject contactInfo;
        // 任命移出记录
        Object appRemRelInfo;
        /**
         * Source version id of the depemp record, later parsed into the DTO's depEmpFid.
         */
        Object depEmpVid;

        /**
         * Loads everything in batches: employment records by depemp id, personal and contact data
         * by person id, appointment and removal records by employment record id, and source
         * version ids by depemp id. It then builds one entry per requested id, in request order. A
         * null id list is treated as empty.
         */
        public static List<InEvalObjData> genInEvalObjData(List<Long> depEmpIdList) {
            if (depEmpIdList == null) {
                depEmpIdList = Collections.emptyList();
            }
            // 获取任职经历
            List<DynamicObject> empPosOrgDOList = getEmpposorgrelsByDepId(depEmpIdList);

            // 获取人员id列表
            List<Long> personIdList = empPosOrgDOList.stream().map(dy -> dy.getLong("person.id")).collect(Collectors.toList());

            //获取任职经历id列表
            List<Long> empPosOrgIdList = empPosOrgDOList.stream().map(dy->dy.getLong("id")).collect(Collectors.toList());

            //获取个人信息
            Map<Long, Map<String, Object>> personInfo = getPersonInfos(personIdList);
            // 获取联系方式
            Map<Long, DynamicObject> contactInfo = getPerContact(personIdList);
            //获取任命移出记录
            Map<Long, Object> appRemRelInfo = getAppointRemoveRelDyn(empPosOrgIdList);
            //获取源版本id
            Map<Long, Object> depEmpSourceVidMap = EvalTaskSetObHelper.getSourcevids(depEmpIdList);
            List<InEvalObjData> dataList = new ArrayList<>(depEmpIdList.size());
            for (Long depEmpIdVal : depEmpIdList) {
                InEvalObjData inEvalObjData = new InEvalObjData();
                dataList.add(inEvalObjData);
                inEvalObjData.depEmpId = depEmpIdVal;
                // Links each id to the first employment record with the same depemp id; when none
                // exists, the whole batch fails with a ParamTransferException naming that id.
                inEvalObjData.empPosOrgDO = empPosOrgDOList.stream()
                        .filter(dy -> dy.getLong("depemp.id") == depEmpIdVal)
                        .findFirst()
                        .orElseThrow(() -> new ParamTransferException("not find empPosOrg, depEmpId: " + depEmpIdVal));
                long personId = inEvalObjData.empPosOrgDO.getLong("person.id");
                long empPosOrgId = inEvalObjData.empPosOrgDO.getLong("id");
                // Personal, contact and appointment data may be missing for a person or record,
                // which leaves those fields null; the converter checks personal and contact data
                // before using them.
                inEvalObjData.personInfo = personInfo.get(personId);
                inEvalObjData.appRemRelInfo = appRemRelInfo.get(empPosOrgId);
                inEvalObjData.contactInfo = contactInfo.get(personId);
                inEvalObjData.depEmpVid = depEmpSourceVidMap.get(depEmpIdVal);
            }
            return dataList;
        }
    }

    /**
     * 记录错误参数
     **/
    private static class ErrorParamRecord {
        /**
         * Owned by the caller, who reads and clears it; messages are appended in the order the
         * checks run.
         */
        List<String> paramList;
        /**
         * Turns false on the first failed check and stays false until a caller resets it.
         */
        boolean success = true;
        private static final String DEFAULT_ERROR = " not null";

        public ErrorParamRecord(List<String> paramList) {
            this.paramList = paramList;
        }

        public void doVerify(String field, Supplier<Boolean> supplier) {
            doVerify(field, supplier, DEFAULT_ERROR);
        }

        /**
         * Appends the suffix to the field name, so "weight" becomes "weight not null", and records
         * it only when the supplier returns true.
         */
        public void doVerify(String field, Supplier<Boolean> supplier, String errorMsg) {
            field = field + errorMsg;
            Boolean result = supplier.get();
            if (result) {
                success = false;
                paramList.add(field);
            }
        }

        /**
         * Runs the check only when the precondition holds, so the supplier can rely on it, for
         * example by reading EvaluatorInfo only for external evaluators.
         */
        public void doVerifyWithPreVerify(boolean preVerifyResult, String field, Supplier<Boolean> supplier) {
            if (preVerifyResult) {
                doVerify(field, supplier);
            }
        }

    }

}
