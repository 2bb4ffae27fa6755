/*
 * Validates the content rows of an evaluation task before it is saved, and collects localized
 * messages into one CheckValidateMsg. scoreIndicatorSetSaveCheck walks each content row.
 * checkIndicator splits that row's indicator sub-entries into number, select and overall-number
 * lists, then runs its stages in order: required fields, legality, weight sum and total score.
 * Each stage adds messages to the shared msg and clears its pass flag, later stages return early
 * once the flag is false, and the first failing row ends the walk. Totals above the cap go to a
 * separate list, which becomes a confirmation note once every row has been checked.
 */
package kd.hrmp.bes.business.domain.checkservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

/**
 * Every method is static. Apart from the logger, the only state is the CheckValidateMsg and the
 * message list that are passed from call to call.
 */
public class EvalTaskIndicatorCheckHelper {

    /**
     * Each label getter loads a localized string from the hrmp-bes-business resource bundle on
     * every call. The field labels go into the %2$s slot of the indicator message formats, joined
     * with "、".
     */
    private static String getFieldWeight() {
        return ResManager.loadKDString("“指标权重”", "TaskIndicatorCheckHelper_0",
            "hrmp-bes-business", new Object[0]);
    }

    private static String getFieldMax() {
        return ResManager.loadKDString("“最大值”", "TaskIndicatorCheckHelper_1",
            "hrmp-bes-business", new Object[0]);

    }

    private static String getFieldMin() {
        return ResManager.loadKDString("“最小值”", "TaskIndicatorCheckHelper_2",
            "hrmp-bes-business", new Object[0]);
    }

    private static String getFieldScore() {
        return ResManager.loadKDString("“选项分值”", "TaskIndicatorCheckHelper_3",
            "hrmp-bes-business", new Object[0]);
    }

    /**
     * Takes the indicator name as %1$s and the joined labels of the missing fields as %2$s. The
     * must-input checks use it, while the legality check uses the format from getFieldLegal.
     */
    private static String getFieldIndicator() {
        return ResManager.loadKDString("请按要求填写测评指标“%1$s”的%2$s。",
            "TaskIndicatorCheckHelper_4", "hrmp-bes-business", new Object[0]);
    }

    private static String getFieldLegal() {
        return ResManager.loadKDString("测评指标“%1$s”的%2$s。",
            "TaskIndicatorCheckHelper_6", "hrmp-bes-business", new Object[0]);
    }

    private static String getFieldMaxMin() {
        return ResManager.loadKDString("“最大值”必须大于“最小值”",
            "TaskIndicatorCheckHelper_7", "hrmp-bes-business", new Object[0]);
    }

    private static String getFieldBelowHigh() {
        return ResManager.loadKDString("“需要原因（分值高于）”必须大于“需要原因（分值低于）”",
            "TaskIndicatorCheckHelper_8", "hrmp-bes-business", new Object[0]);
    }

    /**
     * %s receives the row's contentname. When a row fails, this header is inserted at index 0 of
     * msg's list.
     */
    private static String getContentFailMessage() {
        return ResManager.loadKDString("测评内容“%s”保存失败：",
            "TaskIndicatorCheckHelper_17", "hrmp-bes-business", new Object[0]);
    }

    private static Log LOG = LogFactory.getLog(EvalTaskIndicatorCheckHelper.class);

    /**
     * 保存时校验
     */
    public static CheckValidateMsg scoreIndicatorSetSaveCheck(DynamicObject entity) {
        // checkEvalTaskContent and the methods it calls write their results into this object. They
        // never return values.
        CheckValidateMsg msg = new CheckValidateMsg();
        try {
            //校验测评内容
            checkEvalTaskContent(entity, msg);
            LOG.info("scoreIndicatorSetSaveCheck msg: {}", msg);
            return msg;
        } catch (Exception e) {
            // Any runtime failure in the checks becomes a failed result with one fixed message, so
            // the caller gets a msg back and not an exception.
            LOG.error("scoreIndicatorSetSaveCheck error: ", e);
            msg.setPass(Boolean.FALSE);
            msg.getMsgList().add("data error");
            return msg;
        }
    }

    /**
     * 校验测评内容
     */
    private static void checkEvalTaskContent(DynamicObject entity, CheckValidateMsg msg) {
        // The early return lets a msg that already failed pass through without being checked
        // again.
        if (!msg.getPass()) {
            return;
        }
        // Each content row holds its own indicator and option sub-entries. A null or empty
        // collection skips straight to the over-cap handling below.
        DynamicObjectCollection contentEntity = entity.getDynamicObjectCollection("contententryentity");
        //定义失败的信息收集集合
        List<String> messageList = new ArrayList<>(10);
        //测评内容分录有数据
        if (contentEntity != null && contentEntity.size() > 0) {
            //遍历测评内容分录
            for (DynamicObject content : contentEntity) {
                //校验测评指标
                checkIndicator(content, msg, messageList);
                //如果有一条数据验证失败就不在验证后续数据
                if (!msg.getPass()) {
                    // Returning here skips the over-cap note handling below, so only the blocking
                    // messages of the failing row reach msg.
                    return;
                }
            }
        }
        //表单校验失败处理
        //如果失败消息的集合有数据就处理
        if (messageList.size() > 0) {
            //设置校验结果为失败
            msg.setPass(Boolean.FALSE);
            //获取集合最后一条说明
            int size = messageList.size();
            // Only the last over-cap message gets the confirmation question, so the question
            // appears once, at the end. For example, rows A and B over the cap give [A, B +
            // question], with note type 2 and pass set to false.
            String message = messageList.get(size - 1);
            //移除最后一个元素
            messageList.remove(size - 1);
            //从资源包加载提示信息
            message += ResManager.loadKDString("是否确定允许总分超上限？","TaskIndicatorCheckHelper_18",
                    "hrmp-bes-business", new Object[0]);
            //集合中添加最后一条说明
            messageList.add(message);
            //添加全部提示信息
            msg.getMsgList().addAll(messageList);
            //设置说明类型为说明
            msg.setNoteType(2);
        }
    }

    /**
     * 校验测评指标
     * @param entity 测评内容数据行
     * @param msg 返回校验结果
     * @param messageList 拒绝保存的消息集合
     */
    private static void checkIndicator(DynamicObject entity, CheckValidateMsg msg, List<String> messageList) {
        // msg is shared by all content rows, so a failure recorded earlier stops this row at once.
        if (!msg.getPass()) {
            return;
        }
        //获取测评指标分录
        DynamicObjectCollection indicatorEntryEntity = entity.getDynamicObjectCollection("indicatorsubentry");
        //判断测评指标分录数据
        if (indicatorEntryEntity != null && indicatorEntryEntity.size() > 0) {
            //埋点日志
            LOG.info("checkIndicator begin indicatorEntryEntity size: {}", indicatorEntryEntity.size());
            // 1.获取必录项,直接定义同类型综合评定指标的集合

            //获取综合评定指标的为数字的指标
            List<DynamicObject> overAllScoreList = indicatorEntryEntity.stream().filter(entry -> "2"
                    .equals(entry.getString("areacode"))
                    && HRStringUtils.equals("C", entry.getString("indicatortype")) && !HRStringUtils.equals("2", entry
                    .getString("indicatorclassify"))).collect(Collectors.toList());
            //获取区域编码为0的指标集合
            List<DynamicObject> scoreList = indicatorEntryEntity.stream().filter(entry -> "0"
                    .equals(entry.getString("areacode"))).collect(Collectors.toList());

            // area code "0" with type "C" gives the number indicators and type "A" gives the
            // select indicators. The overall list comes only from area "2" and excludes
            // indicatorclassify "2". The two sets never overlap, and only the area-0 lists feed
            // the weight and total checks.
            List<DynamicObject> numberList = scoreList.stream().filter(dy -> HRStringUtils.equals("C", dy
                    .getString("indicatortype"))).collect(Collectors.toList());

            List<DynamicObject> selectList = scoreList.stream().filter(dy -> HRStringUtils.equals("A", dy
                    .getString("indicatortype"))).collect(Collectors.toList());
            // Option rows belong to the content row, not to the indicator row. They are linked to
            // an indicator through their "indicator" id.
            DynamicObjectCollection optEntryEntity = entity.getDynamicObjectCollection("optsubentry");
            // Starts as an empty map, so the later get() calls return null instead of failing when
            // there are no option rows or no select indicators.
            Map<Long, List<DynamicObject>> indicatorToOption = new HashMap<>(16);
            // When calcmethod is "2", weights are neither required nor summed, and the totals add
            // raw maximum values.
            String method = entity.getString("calcmethod");
            //如果数字的指标集合有数据
            if (numberList.size() > 0) {
                LOG.info("checkIndicator numberList size: {}", numberList.size());
                //校验数字指标是否都录入
                checkNumberIndicatorMustInput(numberList, msg, method);
            }
            //选项指标集合有数据
            if (selectList.size() > 0) {
                //如果选项分录有数据
                if (optEntryEntity != null && optEntryEntity.size() > 0) {
                    // Groups option rows by indicator id. An indicator with no option rows has no
                    // key, and the checks that follow treat it as having no options.
                    indicatorToOption = optEntryEntity.stream()
                            .collect(Collectors.groupingBy(dy -> dy.getLong("indicator")));
                }
                LOG.info("checkIndicator selectList size: {}", selectList.size());
                //校验选择指标是否都录入
                checkSelectIndicatorMustInput(selectList, msg, indicatorToOption, method);
            }
            //如果综合评定数字指标集合有数据
            if (overAllScoreList.size() > 0) {
                //埋点日志
                LOG.info("checkIndicator numberList size: {}", overAllScoreList.size());
                //校验数字指标是否都录入
                checkOverAllNumberIndicatorMustInput(overAllScoreList, msg);
            }
            //若检查出异常，则校验不通过，
            if (!msg.getPass()) {
                // Each failing indicator added exactly one message, and earlier rows left no
                // messages in msg. So size counts this row's incomplete indicators; two of them
                // give [header, m1, m2, summary].
                int size = msg.getMsgList().size();
                String message = String.format(ResManager.loadKDString(
                        "当前有%s个测评指标的信息不完整，请先按要求填写相关信息。", "TaskIndicatorCheckHelper_5",
                        "hrmp-bes-business", new Object[0]), size);
                msg.getMsgList().add(message);
                String contentMessage = String.format(getContentFailMessage(), entity.getString("contentname"));
                msg.getMsgList().add(0, contentMessage);
                return;
            }
            // 3.校验指标合理性
            //校验选择指标选项是否重复
            checkSelectIndicatorLegal(selectList, indicatorToOption, msg);
            // This point is reached only if the must-input pass succeeded, so maximum and minimum
            // are set on every number and overall indicator compared below.
            if (numberList.size() > 0) {
                // The scale is used only to round the minimum and maximum shown in range messages.
                int accuracy = entity.getInt("scoreaccuracy");
                //校验数字指标是否合理
                checkNumberIndicatorLegal(numberList, msg, accuracy);
            }
            if (overAllScoreList.size() > 0) {
                int accuracy = entity.getInt("scoreaccuracy");
                //校验数字指标是否合理
                checkNumberIndicatorLegal(overAllScoreList, msg, accuracy);
            }
            //若检查出异常，则校验不通过
            if (!msg.getPass()) {
                // Each non-compliant indicator adds one message here as well, so size gives the
                // count shown in the summary.
                int size = msg.getMsgList().size();
                String message = String.format(ResManager.loadKDString(
                        "当前有%s个测评指标的信息填写不合规，请重新填写。", "TaskIndicatorCheckHelper_12",
                        "hrmp-bes-business", new Object[0]), size);
                msg.getMsgList().add(message);
                String contentMessage = String.format(getContentFailMessage(), entity.getString("contentname"));
                msg.getMsgList().add(0, contentMessage);
                return;
            }
            // 4.校验综合权重
            // 计算方法不是分值之和时才校验权重
            if (!HRStringUtils.equals("2", method)) {
                // Only area-0 indicators are weighted. The overall indicators do not count toward
                // the 100 percent sum.
                checkScoreWight(scoreList, msg, entity);
            }
            if (!msg.getPass()) {
                return;
            }

            // 5.校验总分
            checkScore(numberList, selectList, indicatorToOption, msg, entity,messageList);
        }
    }

    /**
     * Fails an indicator when any score value is shared by two or more of its options, not only
     * when every option has the same score. An indicator without options passes.
     */
    private static void checkSelectIndicatorLegal(List<DynamicObject> selectList, Map<Long, List<DynamicObject>> indicatorToOption, CheckValidateMsg msg) {
        if(selectList != null && selectList.size() > 0) {
            for(DynamicObject dy : selectList) {
                List<DynamicObject> options = indicatorToOption.get(dy.getLong("id"));
                if (options != null && options.size() > 0) {
                    // Counts the score values that occur more than once. Scores 5, 5, 3 group into
                    // {5:2, 3:1}, which gives a count of 1 and a failure; scores 5, 3, 1 give 0.
                    long count = options.stream().collect(Collectors.groupingBy(option -> option.getBigDecimal("optscore"), Collectors.counting())).values().stream().filter(size -> size > 1).count();
                    if (count > 0){
                        String message = String.format(ResManager.loadKDString("测评指标“%s”的所有选项分值不能相同。", "TaskIndicatorCheckHelper_16",
                                "hrmp-bes-business", new Object[0]), dy.getString("indicatorname"));
                        msg.setPass(Boolean.FALSE);
                        // Note type 1 marks field-level errors, as in the must-input checks. Type
                        // 0 is used for weight and total errors, and type 2 for the confirmation
                        // note.
                        msg.setNoteType(1);
                        msg.getMsgList().add(message);
                    }
                }
            }
        }
    }

    /**
     * 校验总分
     * @param numberList 数字指标集合
     * @param selectList 选择指标集合
     * @param indicatorToOption 指标选项集合
     * @param msg 返回校验结果
     * @param entity 表单数据
     * @param messageList 拒绝保存的消息集合
     */
    private static void checkScore(List<DynamicObject> numberList, List<DynamicObject> selectList, Map<Long, List<DynamicObject>> indicatorToOption, CheckValidateMsg msg, DynamicObject entity,List<String> messageList) {
        // score is the total the row is configured to reach. A value of 0 turns the total check
        // off.
        int score = entity.getInt("score");
        //如果总分就是0，说明不需要校验总分了,直接返回
        if(score == 0) {
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        String method = entity.getString("calcmethod");
        //指标值总分=sum（指标权重*指标最大值/100）,如果数字指标集合有数据
        if(numberList != null && numberList.size() > 0) {
            //如果测评标准中，计算方法是分值之和
            if(HRStringUtils.equals("2", method)) {
                for(DynamicObject dy : numberList) {
                    BigDecimal maximum = dy.getBigDecimal("maximum");
                    sum = sum.add(maximum);
                }
            } else {
                for(DynamicObject dy : numberList) {
                    int weight = dy.getInt("weight");
                    BigDecimal maximum = dy.getBigDecimal("maximum");
                    // movePointLeft(2) divides by 100, because weights are whole percentages. A
                    // maximum of 10 with weight 30 gives 300, then 3.00.
                    sum = sum.add(maximum.multiply(BigDecimal.valueOf(weight)).movePointLeft(2));
                }
            }
        }
        //指标选项分值总分=sum（指标权重*max（全部选项）/100）,如果选择指标集合有数据
        if(selectList != null && selectList.size() > 0 && indicatorToOption != null && indicatorToOption.size() > 0) {
            //如果测评标准中，计算方法是分值之和
            if(HRStringUtils.equals("2", method)) {
                // Each select indicator adds its highest option score. Options 2, 5 and 4 add 5.
                for(DynamicObject dy : selectList) {
                    List<DynamicObject> options = indicatorToOption.get(dy.getLong("id"));
                    if(options != null && options.size() > 0) {
                        // get() is reached only with a non-empty option list, and the scores
                        // are non-null because of the must-input pass.
                        BigDecimal optScore = options.stream().map(option -> option.getBigDecimal("optscore")).max(BigDecimal::compareTo).get();
                        sum = sum.add(optScore);
                    }
                }
            } else {
                for(DynamicObject dy : selectList) {
                    List<DynamicObject> options = indicatorToOption.get(dy.getLong("id"));
                    if(options != null && options.size() > 0) {
                        BigDecimal optScore = options.stream().map(option -> option.getBigDecimal("optscore")).max(BigDecimal::compareTo).get();
                        int weight = dy.getInt("weight");
                        // Same as the number branch. A best option of 5 at weight 40 adds 2.00.
                        sum = sum.add(optScore.multiply(BigDecimal.valueOf(weight)).movePointLeft(2));
                    }
                }
            }
        }
        // A zero sum, for example select indicators without options and no number indicators,
        // skips the total comparison.
        if (sum.signum() == 0) {
            return;
        }
        //根据进位制度校验计算后的最大分值和总分不一样时的处理
        String carryType = entity.getString("carrytype");
        // carrytype "20" rounds up, "30" rounds down, and any other value, null included, rounds
        // half-up. A sum of 99.5 gives 100, 99 or 100.
        int total = 0;
        //进位制度为向上取整
        if(HRStringUtils.equals("20", carryType)) {
            total = sum.setScale(0, RoundingMode.CEILING).intValue();
        //进位制度为向下取整
        } else if (HRStringUtils.equals("30", carryType)) {
            total = sum.setScale(0, RoundingMode.FLOOR).intValue();
        //进位制度为四舍五入
        } else {
            total = sum.setScale(0, RoundingMode.HALF_UP).intValue();
        }
        //埋点日志
        LOG.info("checkScore score: {}, sum: {}", score, sum);
        //计算结果大于总分，需要用户确认
        if(total > score) {
            // Over the cap is not blocking here. The message goes to messageList, which later rows
            // also append to, and checkEvalTaskContent turns it into a confirmation note after all
            // rows pass.
            msg.setPass(Boolean.TRUE);
            msg.setNoteType(2);
            String message = String.format(ResManager.loadKDString("“%1$s”：当前总分%2$s, 超过了总分%3$s。", "TaskIndicatorCheckHelper_14",
                    "hrmp-bes-business", new Object[0]), entity.getString("contentname"), total, score);
            messageList.add(message);
        //乘积最大值小于总分
        } else if(total < score) {
            // Falling short of the target blocks the save. With score 100 and a half-up total of
            // 95, the message asks for the maxima or weighted maxima to sum to 100.
            msg.setPass(Boolean.FALSE);
            msg.setNoteType(0);
            //如果测评标准中，计算方法是分值之和
            if (HRStringUtils.equals("2", method)) {
                //提示信息
                String message = String.format(ResManager.loadKDString("“%1$s”：当前总分%2$s, 不满足总分%3$s，请设置所有指标最大分值之和为%4$s。", "TaskIndicatorCheckHelper_15",
                        "hrmp-bes-business", new Object[0]), entity.getString("contentname"), total, score, score);
                msg.getMsgList().add(message);
            } else {
                //提示信息
                String message = String.format(ResManager.loadKDString("“%1$s”：当前总分%2$s, 不满足总分%3$s，请设置所有指标最大分值*权重之和为%4$s。", "TaskIndicatorCheckHelper_19",
                        "hrmp-bes-business", new Object[0]), entity.getString("contentname"), total, score, score);
                msg.getMsgList().add(message);
            }
        }
    }

    /**
     * 校验综合权重
     * @param scoreList 区域编码为0的指标集合
     * @param msg 返回校验结果
     * @param entity 表单数据
     */
    private static void checkScoreWight(List<DynamicObject> scoreList, CheckValidateMsg msg, DynamicObject entity) {
        // An empty list has no weights, so no weight message is produced.
        if(scoreList == null || scoreList.size() == 0) {
            return;
        }
        //计算权重和
        int sum = scoreList.stream().mapToInt(dy -> dy.getInt("weight")).sum();
        // Weights are read as ints, so 40, 30 and 20 sum to 90 and fail. Only an exact sum of 100
        // passes.
        LOG.info("checkScoreWight sum: {}", sum);
        //如果权重之和不是100
        if (sum != 100) {
            //设置返回值为不通过
            msg.setPass(Boolean.FALSE);
            msg.setNoteType(0);
            String weightMessage = String.format(ResManager.loadKDString("“%s”：指标权重之和需要为100%%。", "TaskIndicatorCheckHelper_13",
                    "hrmp-bes-business", new Object[0]), entity.getString("contentname"));
            msg.getMsgList().add(weightMessage);
        }
    }

    /**
     * 校验数据指标合理性
     * @param numberList 数字指标集合
     * @param msg 返回校验结果
     * @param accuracy 精度
     */
    private static void checkNumberIndicatorLegal(List<DynamicObject> numberList, CheckValidateMsg msg, int accuracy) {
        // Each indicator collects its own problems and produces at most one message, with all its
        // problems joined.
        for(DynamicObject dy : numberList) {
            List<String> contentList = new ArrayList<>(10);
            BigDecimal maximum = dy.getBigDecimal("maximum");
            BigDecimal minimum = dy.getBigDecimal("minimum");
            BigDecimal scoreBelow = dy.getBigDecimal("needresscorebelow");
            BigDecimal scoreHigh = dy.getBigDecimal("needresscorehigh");
            LOG.info("checkNumberIndicatorLegal max: {}, min: {}, below: {}, high: {}", maximum, minimum, scoreBelow, scoreHigh);
            //最大值 需要大于 最小值
            boolean maxMinCheck = maximum.compareTo(minimum) <=0;
            // Equal values fail too, so the maximum must be strictly greater than the minimum.
            if(maxMinCheck){
                contentList.add(getFieldMaxMin());
            }
            //需要原因 （分值高于） 需要大于 需要原因 （分值低于）
            boolean reasonScore = scoreBelow != null && scoreHigh != null && scoreHigh.compareTo(scoreBelow) <=0;
            // Compared only when both reason thresholds are set. Equal thresholds fail.
            if(reasonScore){
                contentList.add(getFieldBelowHigh());
            }
            // Range checks run only when both of this indicator's orderings hold.
            if(!maxMinCheck && !reasonScore){
                // The default may sit on the bounds, a closed range, while both thresholds must
                // lie strictly inside them. With min 0 and max 10, a default of 10 passes but a
                // threshold of 10 or 0 fails.
                BigDecimal defaultMum = dy.getBigDecimal("defaultmum");
                //默认值 需要在{最小值,最大值}区间
                if(defaultMum != null && (defaultMum.compareTo(maximum) > 0 || defaultMum.compareTo(minimum) < 0)) {
                    // The bounds are shown rounded half-up to the row's accuracy. With accuracy 1,
                    // a minimum of 0 shows as "0.0".
                    String defaultMessage = String.format(ResManager.loadKDString("“默认值”需要在[%1$s - %2$s]之间",
                            "TaskIndicatorCheckHelper_9", "hrmp-bes-business", new Object[0]), minimum.setScale(accuracy, RoundingMode.HALF_UP).toString(), maximum.setScale(accuracy, RoundingMode.HALF_UP).toString());
                    contentList.add(defaultMessage);
                }
                //需要原因（分值低于）需要在{最小值,最大值}区间
                if(scoreBelow != null && (scoreBelow.compareTo(maximum) >= 0 || scoreBelow.compareTo(minimum) <= 0)) {
                    String defaultMessage = String.format(ResManager.loadKDString("“需要原因（分值低于）”需要在(%1$s - %2$s)之间",
                            "TaskIndicatorCheckHelper_10", "hrmp-bes-business", new Object[0]), minimum.setScale(accuracy, RoundingMode.HALF_UP).toString(), maximum.setScale(accuracy, RoundingMode.HALF_UP).toString());
                    contentList.add(defaultMessage);
                }
                //需要原因（分值高于）需要在{最小值,最大值}区间
                if(scoreHigh != null && (scoreHigh.compareTo(maximum) >= 0 || scoreHigh.compareTo(minimum) <= 0)) {
                    String defaultMessage = String.format(ResManager.loadKDString("“需要原因（分值高于）”需要在(%1$s - %2$s)之间",
                            "TaskIndicatorCheckHelper_11", "hrmp-bes-business", new Object[0]), minimum.setScale(accuracy, RoundingMode.HALF_UP).toString(), maximum.setScale(accuracy, RoundingMode.HALF_UP).toString());
                    contentList.add(defaultMessage);
                }
            }
            //指标信息不合规
            if (contentList.size() > 0) {
                // All problems of this indicator go into one message through getFieldLegal's
                // format.
                String message = String.format(getFieldLegal(),
                        dy.getString("indicatorname"), String.join("、", contentList));
                msg.setPass(Boolean.FALSE);
                msg.setNoteType(1);
                msg.getMsgList().add(message);
                LOG.info("checkNumberIndicatorLegal msg: {}", msg);
            }
        }
    }

    /**
     * 校验选择指标是否都录入
     * @param selectList 选择指标集合
     * @param msg 返回校验结果
     * @param indicatorToOption 指标选项集合
     * @param method 计算方法
     */
    private static void checkSelectIndicatorMustInput(List<DynamicObject> selectList, CheckValidateMsg msg, Map<Long,
        List<DynamicObject>> indicatorToOption, String method) {
        // Weight is required only when calcmethod is not "2", matching the number must-input
        // check.
        for (DynamicObject dy : selectList) {
            List<String> contentList = new ArrayList<>(10);
            //计算方法不是分值之和时，指标权重不能为0
            if (!HRStringUtils.equals("2", method)) {
                //指标权重
                int weight = dy.getInt("weight");
                //如果为0，表示必录项有问题，设置信息
                if (weight == 0) {
                    contentList.add(getFieldWeight());
                }
            }
            // An indicator with no option rows passes this check. It adds nothing to the total in
            // checkScore.
            List<DynamicObject> options = indicatorToOption.get(dy.getLong("id"));
            //指标选项在指标选项集合中
            if (options != null && options.size() > 0) {
                //遍历指标选项集合
                for (DynamicObject option : options) {
                    //选项分值
                    Object optScore = option.get("optscore");
                    if (optScore == null) {
                        contentList.add(getFieldScore());
                        // The break adds the score label once per indicator, however many of its
                        // options lack a score.
                        break;
                    }
                }
            }
            //必录项有缺失
            if (contentList.size() > 0) {
                // One message per incomplete indicator keeps the count in checkIndicator's summary
                // equal to the number of such indicators.
                String message = String.format(getFieldIndicator(),
                        dy.getString("indicatorname"), String.join("、", contentList));
                msg.setPass(Boolean.FALSE);
                msg.setNoteType(1);
                msg.getMsgList().add(message);
                LOG.info("checkSelectIndicatorMustInput msg: {}", msg);
            }
        }
    }

    /**
     * 校验数字指标是否都录入
     * @param numberList 数字指标集合
     * @param msg 返回校验结果
     * @param method 计算方法
     */
    private static void checkNumberIndicatorMustInput(List<DynamicObject> numberList, CheckValidateMsg msg, String method) {
        for (DynamicObject dy : numberList) {
            List<String> contentList = new ArrayList<>(10);
            // Weights are skipped when scores are summed directly, so a zero weight is accepted
            // there.
            if (!HRStringUtils.equals("2", method)) {
                //指标权重
                int weight = dy.getInt("weight");
                //如果为0，表示必录项有问题，设置信息
                if (weight == 0) {
                    contentList.add(getFieldWeight());
                }
            }
            //如果最大值不存在，表示必录项有错
            BigDecimal maximum = dy.getBigDecimal("maximum");
            if (maximum == null) {
                contentList.add(getFieldMax());
            }
            //如果最小值不存在，表示必录项有错
            Object minimum = dy.get("minimum");
            // Read as a raw value. A null here adds the minimum label, and both labels can appear
            // in one message.
            if (minimum == null) {
                contentList.add(getFieldMin());
            }
            //必录项有缺失
            if (contentList.size() > 0) {
                String message = String.format(getFieldIndicator(),
                        dy.getString("indicatorname"), String.join("、", contentList));
                msg.setPass(Boolean.FALSE);
                msg.setNoteType(1);
                msg.getMsgList().add(message);
                LOG.info("checkNumberIndicatorMustInput msg: {}", msg);
            }
        }
    }

    /**
     * 校验综合评定数字指标是否都录入（非标准指标-综合评定指标）
     */
    private static void checkOverAllNumberIndicatorMustInput(List<DynamicObject> numberList, CheckValidateMsg msg) {
        // Same as the number check, but weight is never required, since overall indicators are
        // left out of the weight sum and the score total.
        for (DynamicObject dy : numberList) {
            List<String> contentList = new ArrayList<>(10);
            //如果最大值不存在，表示必录项有错
            BigDecimal maximum = dy.getBigDecimal("maximum");
            if (maximum == null) {
                contentList.add(getFieldMax());
            }
            //如果最小值不存在，表示必录项有错
            Object minimum = dy.get("minimum");
            if (minimum == null) {
                contentList.add(getFieldMin());
            }
            //必录项有缺失
            if (contentList.size() > 0) {
                // Adds one message per incomplete indicator, so these count toward the same
                // summary in checkIndicator.
                String message = String.format(getFieldIndicator(),
                        dy.getString("indicatorname"), String.join("、", contentList));
                msg.setPass(Boolean.FALSE);
                msg.setNoteType(1);
                msg.getMsgList().add(message);
                LOG.info("checkNumberIndicatorMustInput msg: {}", msg);
            }
        }
    }

}
