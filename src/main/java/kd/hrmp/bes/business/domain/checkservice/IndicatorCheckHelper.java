/*
 * Validates the indicator rows of an assessment form before it is saved. Problems are collected in
 * a CheckValidateMsg instead of being thrown. scoreIndicatorSetSaveCheck is the entry point.
 * checkIndicator sorts the rows of indicatorentryentity by areacode and indicatortype, then runs
 * four phases in a fixed order: required fields, value rules, the weight sum, and the total score.
 * Each phase returns early once msg has failed. The msg object is shared by every check, and
 * options from optentryentity are matched to indicators by id. When the computed total is below
 * the form's score, msg also carries a callback that can rewrite that score.
 */
package kd.hrmp.bes.business.domain.checkservice;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.CheckValidateMsg;
import kd.hrmp.bes.common.fun.KdBiFunction;

/**
 * @Description:自定义表单-测评指标规则性校验
 **/
public class IndicatorCheckHelper {

    /**
     * Shared by all checks, which log each failing msg at info level.
     */
    private static Log LOG = LogFactory.getLog(IndicatorCheckHelper.class);

	/**
	 * Each label getter loads its localized text on every call. The quoted labels are joined into
	 * the per-indicator messages built below.
	 */
	private static String getFieldWeight(){
        return ResManager.loadKDString("“指标权重”",
                "IndicatorCheckHelper_0", "hrmp-bes-business", new Object[0]);
    };
    private static String getFieldMax(){
        return ResManager.loadKDString("“最大值”",
                "IndicatorCheckHelper_1", "hrmp-bes-business", new Object[0]);
    };
    private static String getFieldMin(){
        return ResManager.loadKDString("“最小值”",
                "IndicatorCheckHelper_2", "hrmp-bes-business", new Object[0]);
    };
    private static String getFieldScore(){
        return ResManager.loadKDString("“选项分值”",
                "IndicatorCheckHelper_3", "hrmp-bes-business", new Object[0]);
    };
    /**
     * The first placeholder takes the indicator name and the second takes the missing-field labels
     * joined with "、". All three must-input checks use this template.
     */
    private static String getFieldIndicator(){
        return ResManager.loadKDString("请按要求填写测评指标“%1$s”的%2$s。",
                "IndicatorCheckHelper_4", "hrmp-bes-business", new Object[0]);
    };
    /**
     * Same two-placeholder layout, but for rule violations; checkNumberIndicatorLegal fills it.
     */
    private static String getFieldLegal(){
        return ResManager.loadKDString("测评指标“%1$s”的%2$s。",
                "IndicatorCheckHelper_6", "hrmp-bes-business", new Object[0]);
    };
    private static String getFieldMaxMin(){
        return ResManager.loadKDString("“最大值”必须大于“最小值”",
                "IndicatorCheckHelper_7", "hrmp-bes-business", new Object[0]);
    };
    private static String getFieldBelowHigh(){
        return ResManager.loadKDString("“需要原因（分值高于）”必须大于“需要原因（分值低于）”",
                "IndicatorCheckHelper_8", "hrmp-bes-business", new Object[0]);
    };

	/**
	 * @Title: scoreIndicatorSetSaveCheck
	 * @Description: 校验
	 * @param entity 评分指标表单数据
	 * @return CheckValidateMsg
	 */
	public static CheckValidateMsg scoreIndicatorSetSaveCheck(DynamicObject entity){
		// Checks only ever set pass to false and append to the message list, so problems from
		// several indicators pile up in this one object.
		CheckValidateMsg msg = new CheckValidateMsg();
		try {
            checkIndicator(entity, msg);
            LOG.info("scoreIndicatorSetSaveCheck msg: {}", msg);
            return msg;
        } catch (Exception exception) {
            LOG.error("scoreIndicatorSetSaveCheck error: ", exception);
            msg.setPass(Boolean.FALSE);
            msg.getMsgList().add("data error");
            return msg;
        }
    }

	/**
	 * @Title: checkIndicator
	 * @Description: 校验
	 * @param entity 实体
	 * @param msg 返回信息
	 */
	private static void checkIndicator(DynamicObject entity, CheckValidateMsg msg){
		//如果有一个不通过就不会继续检查
        if (!msg.getPass()) {
            return;
        }
		// A null or empty indicator collection leaves msg exactly as it came in, with nothing
		// validated.
		DynamicObjectCollection indicatorEntryEntity = entity.getDynamicObjectCollection("indicatorentryentity");
		if (indicatorEntryEntity != null && indicatorEntryEntity.size() > 0) {
            LOG.info("checkIndicator begin indicatorEntryEntity size: {}", indicatorEntryEntity.size());
            // 整体指标
            List<DynamicObject> overAllScoreList = indicatorEntryEntity.stream().filter(indicatorRow -> "2".equals(indicatorRow.getString("areacode")) && HRStringUtils.equals("C", indicatorRow.getString("indicatortype")) && !HRStringUtils.equals("2", indicatorRow.getString("indicatorclassify"))).collect(Collectors.toList());
            //基本信息指标
			List<DynamicObject> scoreList = indicatorEntryEntity.stream().filter(indicatorRow -> "0".equals(indicatorRow.getString("areacode"))).collect(Collectors.toList());
			// numberList and selectList are the areacode "0" rows with indicatortype "C" and "A".
			// Rows of any other type stay in scoreList and still count toward the weight sum.
			// Overall rows (areacode "2", type "C", classify not "2") get required and range
			// checks, but no weight or total checks.
			List<DynamicObject> numberList = scoreList.stream().filter(dy -> HRStringUtils.equals("C", dy.getString("indicatortype"))).collect(Collectors.toList());
			List<DynamicObject> selectList = scoreList.stream().filter(dy -> HRStringUtils.equals("A", dy.getString("indicatortype"))).collect(Collectors.toList());
			DynamicObjectCollection optEntryEntity = entity.getDynamicObjectCollection("optentryentity");
            // This map stays empty when there are no options, so later lookups return null and
            // those indicators skip every option check.
            Map<Long, List<DynamicObject>> indicatorToOption = new HashMap<>(16);
            // 评分方式
            String method = entity.getString("calcmethod");
            //判空
			if (numberList.size() > 0) {
                LOG.info("checkIndicator numberList size: {}", numberList.size());
                checkNumberIndicatorMustInput(numberList, msg, method);
			}
			if (selectList.size() > 0) {
			    if (optEntryEntity != null && optEntryEntity.size() > 0) {
				// Option rows are grouped by their indicator field, which is later matched against
				// each indicator row's id.
				indicatorToOption = optEntryEntity.stream().collect(Collectors.groupingBy(dy -> dy.getLong("indicator")));
                }
                LOG.info("checkIndicator selectList size: {}", selectList.size());
                checkSelectIndicatorMustInput(selectList, msg, indicatorToOption, method);
            }
            // 判空
            if (overAllScoreList.size() > 0) {
                LOG.info("checkIndicator numberList size: {}", overAllScoreList.size());
                checkOverAllNumberIndicatorMustInput(overAllScoreList, msg);
            }
			// The size is read before the summary is added. Each must-input check adds one message
			// per failing indicator, so two incomplete indicators yield "当前有2个…" as a third entry.
			// Returning here keeps the rule checks away from null maxima, minima and option
			// scores, which they compare and group without null guards.
			if (!msg.getPass()) {
				int size = msg.getMsgList().size();
				String message = String.format(ResManager.loadKDString("当前有%s个测评指标的信息不完整，请先按要求填写相关信息。", "IndicatorCheckHelper_5", "hrmp-bes-business", new Object[0]),
						size);
				msg.getMsgList().add(message);
				return;
			}

			//规则性校验
			checkSelectIndicatorLegal(selectList, indicatorToOption, msg);
			if(numberList.size() > 0){
				// scoreaccuracy only sets how many decimals the bounds show in range messages.
				// Comparisons use the stored values.
				int accuracy = entity.getInt("scoreaccuracy");
				checkNumberIndicatorLegal(numberList, msg, accuracy);
			}
            if(overAllScoreList.size() > 0){
                int accuracy = entity.getInt("scoreaccuracy");
                checkNumberIndicatorLegal(overAllScoreList, msg, accuracy);
            }
			// Same counting summary with different wording. While any rule error remains, weights
			// and totals are not examined.
			if (!msg.getPass()) {
				int size = msg.getMsgList().size();
				String message = String.format(ResManager.loadKDString("当前有%s个测评指标的信息填写不合规，请重新填写。", "IndicatorCheckHelper_12", "hrmp-bes-business", new Object[0]),
						size);
				msg.getMsgList().add(message);
				return;
			}

            // The weight sum is skipped when calcmethod is "2".
            if(!HRStringUtils.equals("2", method)){
                checkScoreWight(scoreList, msg);
            }
            // A failed weight sum stops the run before the total check, and no summary line is
            // added.
            if (!msg.getPass()) {
                return;
            }


            // 汇总总分
            checkScore(numberList, selectList, indicatorToOption, msg, entity);
        }

    }

    /**
     * @Title: checkSelectIndicatorLegal
     * @Description: 指标选项必须分值不同
     * @param selectList
     * @param indicatorToOption
     * @param msg
     */
    private static void checkSelectIndicatorLegal(List<DynamicObject> selectList, Map<Long, List<DynamicObject>> indicatorToOption, CheckValidateMsg msg) {

        if ((selectList != null && selectList.size() > 0)){
            for (DynamicObject dy : selectList) {
                // The lookup key is the indicator row's own id.
                List<DynamicObject> options = indicatorToOption.get(dy.getLong("id"));
                //判空
                if(options == null || options.size()<=0){
                    continue;
                }

                // Options are grouped by score, then the groups holding more than one option are
                // counted. For example, scores 1, 2, 2 give groups {1:1, 2:2}; one group exceeds
                // 1, so the indicator is reported. BigDecimal grouping uses equals, so 2 and 2.0
                // fall into separate groups.
                long count = options.stream().collect(Collectors.groupingBy(option -> option.getBigDecimal("optscore"), Collectors.counting())).values().stream().filter(size -> size > 1L).count();
                if(count > 0){
                    String message = String.format(ResManager.loadKDString("测评指标“%s”的所有选项分值不能相同。", "IndicatorCheckHelper_16", "hrmp-bes-business", new Object[0]),
                            dy.getString("indicatorname"));
                    msg.setPass(Boolean.FALSE);
                    // Note type 1 marks per-indicator failures, shared with the must-input and
                    // number rule checks.
                    msg.setNoteType(1);
                    msg.getMsgList().add(message);
                }
            }
        }
    }



    /**
     * @Title: checkScore
     * @Description: 基本信息测评总分
     * @param numberList
     * @param selectList
     * @param indicatorToOption
     * @param msg
     * @param entity
     */
    private static void checkScore(List<DynamicObject> numberList, List<DynamicObject> selectList, Map<Long, List<DynamicObject>> indicatorToOption, CheckValidateMsg msg, DynamicObject entity) {
        // A form score of 0 turns off the total comparison entirely.
        int score = entity.getInt("score");
        if (score == 0) {
            return;
        }

        // Only areacode "0" number and select indicators feed this sum. Overall rows are left out.
        BigDecimal sum = BigDecimal.ZERO;
        String method = entity.getString("calcmethod");
        if(numberList != null && numberList.size() > 0) {
            if(HRStringUtils.equals("2", method)){
                for (DynamicObject dy : numberList) {
                    BigDecimal maximum = dy.getBigDecimal("maximum");
                    sum = sum.add(maximum);
                }
            }else {
                for (DynamicObject dy : numberList) {
                    int weight = dy.getInt("weight");
                    BigDecimal maximum = dy.getBigDecimal("maximum");
                    // The weighted contribution is maximum × weight / 100, kept exact by
                    // movePointLeft. For example, maximum 10 and weight 60 give 600, then 6.00.
                    sum = sum.add(maximum.multiply(BigDecimal.valueOf(weight)).movePointLeft(2));
                }
            }

        }
        if (selectList != null && selectList.size() > 0 && indicatorToOption != null && indicatorToOption.size() > 0) {
            // With calcmethod "2", each select indicator adds its highest option score without
            // weighting.
            if(HRStringUtils.equals("2", method)){
                for (DynamicObject dy : selectList) {
                    List<DynamicObject> options = indicatorToOption.get(dy.getLong("id"));
                    //判空
                    if(options == null || options.size()<=0){
                    continue;
                    }

                    // The list is non-empty because of the continue above. On an empty stream,
                    // get() would throw. Each indicator contributes its highest option
                    // score.
                    BigDecimal optScore = options.stream().map(option -> option.getBigDecimal("optscore")).max(BigDecimal::compareTo).get();
                    sum = sum.add(optScore);
                }
            }else {
                for (DynamicObject dy : selectList) {
                    List<DynamicObject> options = indicatorToOption.get(dy.getLong("id"));
                    //判空
                    if(options == null || options.size()<=0){
                        continue;
                    }

                    BigDecimal optScore = options.stream().map(option -> option.getBigDecimal("optscore")).max(BigDecimal::compareTo).get();
                    int weight = dy.getInt("weight");
                    // Same weighting as for number rows. For example, a best option of 5 with
                    // weight 40 adds 2.00.
                    sum = sum.add(optScore.multiply(BigDecimal.valueOf(weight)).movePointLeft(2));
                }
            }

        }
        // A zero sum skips the comparison. This happens when there are no number rows and no
        // select rows with options, or when every contribution is zero.
        if(sum.signum() == 0){
            return;
        }
        // 舍入类型
        String carryType = entity.getString("carrytype");
        int total = 0;
        // carrytype "20" rounds up, "30" rounds down, and any other value rounds half-up. A sum of
        // 7.5 becomes 8, 7 and 8 respectively.
        if(HRStringUtils.equals("20", carryType)) {
            total = sum.setScale(0, RoundingMode.CEILING).intValue();
        } else if (HRStringUtils.equals("30", carryType)) {
            total = sum.setScale(0, RoundingMode.FLOOR).intValue();
        } else {
            total = sum.setScale(0, RoundingMode.HALF_UP).intValue();
        }
        LOG.info("checkScore score: {}, sum: {}", score, sum);
        // 总分不一致
        if (total > score) {
            msg.setPass(Boolean.FALSE);
            msg.setNoteType(2);
            String message = String.format(ResManager.loadKDString("当前总分%1$s, 超过了总分%2$s，是否确定？", "IndicatorCheckHelper_14", "hrmp-bes-business", new Object[0]), total, score);
            msg.getMsgList().add(message);
        } else if (total < score) {
            msg.setPass(Boolean.FALSE);
            msg.setNoteType(2);
            String message = String.format(ResManager.loadKDString("当前总分%1$s, 不满足总分%2$s，是否修改总分为%3$s？", "IndicatorCheckHelper_15", "hrmp-bes-business", new Object[0]), total, score, total);
            msg.getMsgList().add(message);
            // When the total falls short, the computed total goes into the callback parameters
            // under "score". For example, a sum of 8.00 against a score of 10 proposes 8.
            Map<String, Object> map = new HashMap<>(16);
            map.put("score",  total);
            msg.setCallBackFunParam(map);
            // The intersection cast makes the lambda implement Serializable as well as
            // KdBiFunction. The lambda reads the new score from the map it receives when called,
            // not from a captured variable.
            KdBiFunction<DynamicObject, Map<String, Object>, Object>  biFunction = (KdBiFunction<DynamicObject, Map<String, Object>, Object> & Serializable) (dynamicObject, callBackFunParam) -> {
                Object newScore = callBackFunParam.get("score");
                if (newScore != null) {
                    dynamicObject.set("score", callBackFunParam.get("score"));
                    // 设置整体指标的分值字段
                    setScoreIndicator(dynamicObject, callBackFunParam.get("score"));
                }
                return dynamicObject;
            };
            msg.setCallBackFun(biFunction);
        }
    }

    /**
     * @Title: setScoreIndicator
     * @Description: 设置整体指标的分值字段
     * @param dynamicObject 单据数据
     * @param score 分值
     */
    private static void setScoreIndicator(DynamicObject dynamicObject, Object score) {
        // The collection is used without a null check.
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("indicatorentryentity");
        // 整体指标
        Optional<DynamicObject> overAllScore = entryEntity.stream().filter(indicatorRow -> "2".equals(indicatorRow.getString("areacode")) && HRStringUtils.equals("C", indicatorRow.getString("indicatortype")) && HRStringUtils.equals("2", indicatorRow.getString("indicatorclassify"))).findFirst();
        // With no matching row, nothing besides the form's score field is changed.
        DynamicObject scoreIndicator = overAllScore.isPresent() ? getScoreDy(entryEntity, overAllScore) : null;
        if (Objects.nonNull(scoreIndicator)) {
            scoreIndicator.set("maximum", score);
        }
    }

    /**
     * Walks entryEntity and returns the element whose id equals the found row's id. The Optional
     * must be present, because get() throws on an empty one. If no id matches, a new DynamicObject
     * is returned instead of null.
     */
    public static DynamicObject getScoreDy(DynamicObjectCollection entryEntity, Optional<DynamicObject> overAllScore) {
        for (int i = 0; i < entryEntity.size(); i++) {
            Long rowId = entryEntity.get(i).getLong("id");
            // Long.equals compares values, so boxed ids with equal numbers match.
            if (rowId.equals(overAllScore.get().getLong("id"))) {
                return entryEntity.get(i);
            }
        }
        return  new DynamicObject();
    }

    /**
     * @Title: checkScoreWight
     * @Description: 基本信息指标权重之和等于100
     * @param scoreList
     * @param msg
     */
    private static void checkScoreWight(List<DynamicObject> scoreList, CheckValidateMsg msg) {
        if(scoreList == null || scoreList.size() == 0){
            return;
        }

        // Adds up the weight of every areacode "0" row, whatever its type. For example, 60 + 40 =
        // 100 passes, while 60 + 30 fails with a single message however many rows there are.
        int sum = scoreList.stream().mapToInt(dy -> dy.getInt("weight")).sum();
        LOG.info("checkScoreWight sum: {}", sum);
        if (sum != 100) {
            msg.setPass(Boolean.FALSE);
            // Note type 0 separates this form-level failure from the per-indicator type 1.
            msg.setNoteType(0);
            String message = ResManager.loadKDString("指标权重之和需要为100%。",
					"IndicatorCheckHelper_13", "hrmp-bes-business", new Object[0]);
            msg.getMsgList().add(message);
        }
    }

    /**
     * @Title: checkNumberIndicatorLegal
     * @Description: 数值型指标规则校验
     * @param numberList
     * @param msg
     * @param accuracy
     */
    private static void checkNumberIndicatorLegal(List<DynamicObject> numberList, CheckValidateMsg msg, int accuracy) {
        for (DynamicObject dy : numberList){
            // Gathers every violated rule for one indicator so it produces a single combined
            // message.
            List<String> contentList = new ArrayList<>(10);
            //1.最大值必须大于最小值，
            BigDecimal maximum = dy.getBigDecimal("maximum");
            BigDecimal minimum = dy.getBigDecimal("minimum");
            BigDecimal scoreBelow = dy.getBigDecimal("needresscorebelow");
            BigDecimal scoreHigh = dy.getBigDecimal("needresscorehigh");
            LOG.info("checkNumberIndicatorLegal max: {}, min: {}, below: {}, high: {}", maximum, minimum, scoreBelow, scoreHigh);
            // Equal maximum and minimum also fail. The maximum is non-null here because the
            // must-input phase already rejected missing values.
            boolean maxMinCheck = maximum.compareTo(minimum) <= 0;
            if(maxMinCheck){
                contentList.add(getFieldMaxMin());
            }
            // Compared only when both reason thresholds are set. The high threshold must be
            // strictly above the below threshold.
            boolean reasonScore = scoreBelow != null && scoreHigh != null && scoreHigh.compareTo(scoreBelow) <= 0;
            if(reasonScore){
                contentList.add(getFieldBelowHigh());
            }
            // The range checks run only when both of this indicator's orderings hold.
            if(!maxMinCheck && !reasonScore){
                //2.默认值需要在最小值或最大值内
                BigDecimal defaultMum = dy.getBigDecimal("defaultmum");
                //最大值和最小值之间
                if (defaultMum != null && (defaultMum.compareTo(maximum) > 0 || defaultMum.compareTo(minimum) < 0)) {
                    // The displayed bounds are rounded half-up to accuracy. For example, accuracy
                    // 2 shows a maximum of 10 as "10.00".
                    String defaultMessage = String.format(ResManager.loadKDString("“默认值”需要在[%1$s - %2$s]之间", "IndicatorCheckHelper_9", "hrmp-bes-business", new Object[0]), minimum.setScale(accuracy, RoundingMode.HALF_UP).toString(), maximum.setScale(accuracy, RoundingMode.HALF_UP).toString());
                    contentList.add(defaultMessage);
                }
                //3."需要原因（分值低于）"需要在(最小值或最大值)
                if (scoreBelow != null && (scoreBelow.compareTo(maximum) >= 0 || scoreBelow.compareTo(minimum) <= 0)) {
                    String defaultMessage = String.format(ResManager.loadKDString("“需要原因（分值低于）”需要在(%1$s - %2$s)之间", "IndicatorCheckHelper_10", "hrmp-bes-business", new Object[0]), minimum.setScale(accuracy, RoundingMode.HALF_UP).toString(), maximum.setScale(accuracy, RoundingMode.HALF_UP).toString());
                    contentList.add(defaultMessage);
                }
                // 4.“需要原因（分值高于）”需要在(最小值或最大值)
                if (scoreHigh != null && (scoreHigh.compareTo(maximum) >= 0 || scoreHigh.compareTo(minimum) <= 0)) {
                    String defaultMessage = String.format(ResManager.loadKDString("“需要原因（分值高于）”需要在(%1$s - %2$s)之间", "IndicatorCheckHelper_11", "hrmp-bes-business", new Object[0]), minimum.setScale(accuracy, RoundingMode.HALF_UP).toString(), maximum.setScale(accuracy, RoundingMode.HALF_UP).toString());
                    contentList.add(defaultMessage);
                }
            }
            if (contentList.size() > 0) {
                // All violations for this indicator are joined with "、" into one message.
                String message = String.format(getFieldLegal(), dy.getString("indicatorname"), String.join("、", contentList));
                msg.setPass(Boolean.FALSE);
                msg.setNoteType(1);
                msg.getMsgList().add(message);
                LOG.info("checkNumberIndicatorLegal msg: {}", msg);
            }
        }
    }

    /**
     * Select indicators need a nonzero weight unless calcmethod is "2", and every option needs a
     * score. An indicator with no options passes this check.
     */
    private static void checkSelectIndicatorMustInput(List<DynamicObject> selectList, CheckValidateMsg msg, Map<Long, List<DynamicObject>> indicatorToOption, String method) {
        for (DynamicObject dy : selectList) {
            List<String> contentList = new ArrayList<>(10);
            if(!HRStringUtils.equals("2", method)){
                int weight = dy.getInt("weight");
                if(weight == 0){
                    contentList.add(getFieldWeight());
                }
            }

            List<DynamicObject> options = indicatorToOption.get(dy.getLong("id"));
            if(options != null && options.size() > 0){
                for(DynamicObject option: options){
                    Object optScore = option.get("optscore");
                    // The loop breaks at the first option missing a score, so the score label
                    // appears only once per indicator.
                    if(optScore == null && !contentList.contains(getFieldScore())){
                        contentList.add(getFieldScore());
                        break;
                    }
                }
            }

            if (contentList.size() > 0) {
                String message = String.format(getFieldIndicator(), dy.getString("indicatorname"), String.join("、", contentList));
                msg.setPass(Boolean.FALSE);
                msg.setNoteType(1);
                msg.getMsgList().add(message);
                LOG.info("checkSelectIndicatorMustInput msg: {}", msg);
            }
        }
    }

    /**
     * @Title: checkNumberIndicatorMustInput
     * @Description: 数值型指标必填项
     * @param numberList
     * @param msg
     * @param method
     */
    private static void checkNumberIndicatorMustInput(List<DynamicObject> numberList, CheckValidateMsg msg, String method) {
        // Number indicators need a nonzero weight (skipped when calcmethod is "2"), a maximum and
        // a minimum. The minimum is only tested for null, through get.
        for (DynamicObject dy : numberList) {
            List<String> contentList = new ArrayList<>(10);
            if(!HRStringUtils.equals("2", method)){
                int weight = dy.getInt("weight");
                if(weight == 0){
                    contentList.add(getFieldWeight());
                }
            }

            BigDecimal maximum = dy.getBigDecimal("maximum");
            if(maximum == null){
                contentList.add(getFieldMax());
            }

            Object minimum = dy.get("minimum");
            if(minimum == null){
                contentList.add(getFieldMin());
            }

            if (contentList.size() > 0) {
                String message = String.format(getFieldIndicator(), dy.getString("indicatorname"), String.join("、", contentList));
                msg.setPass(Boolean.FALSE);
                msg.setNoteType(1);
                msg.getMsgList().add(message);
                LOG.info("checkNumberIndicatorMustInput msg: {}", msg);
            }
        }
    }
    /**
     * @Title: checkOverAllNumberIndicatorMustInput
     * @Description: 整体指标必填项
     * @param numberList
     * @param msg
     */
    private static void checkOverAllNumberIndicatorMustInput(List<DynamicObject> numberList, CheckValidateMsg msg) {
        // Same as the number check but without the weight, since overall rows are never weighted
        // or summed.
        for (DynamicObject dy : numberList) {
            List<String> contentList = new ArrayList<>(10);
            BigDecimal maximum = dy.getBigDecimal("maximum");
            if(maximum == null){
                contentList.add(getFieldMax());
            }

            Object minimum = dy.get("minimum");
            if(minimum == null){
                contentList.add(getFieldMin());
            }

            if (contentList.size() > 0) {
                // Reuses the missing-field template, so overall and basic indicators report the
                // same way.
                String message = String.format(getFieldIndicator(), dy.getString("indicatorname"), String.join("、", contentList));
                msg.setPass(Boolean.FALSE);
                msg.setNoteType(1);
                msg.getMsgList().add(message);
                LOG.info("checkNumberIndicatorMustInput msg: {}", msg);
            }
        }
    }

}
