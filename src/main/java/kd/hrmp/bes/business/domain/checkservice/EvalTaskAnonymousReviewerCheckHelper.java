/*
 * Validates the anonymous-evaluation settings of an evaluation task before save, and does so only
 * when realorcryptonym is "2". Each content entry runs a chain of checks: the required evaluator
 * cap, the EvaluatorValHelper outer-entry and scope checks, and then the account checks. Each
 * stage runs only if the earlier stages left no message, and the walk over entries stops at the
 * first entry that fails. Messages gather in one list, which is copied into the CheckValidateMsg.
 * The account stage checks that generated anonymous accounts exist and that their count matches
 * the cap. It also checks that the first account and password fit patterns built from the entry's
 * letter, symbol and digit settings.
 */
package kd.hrmp.bes.business.domain.checkservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 评估任务-匿名评价者保存时数据校验
 */
public class EvalTaskAnonymousReviewerCheckHelper {

    private static final Log LOG = LogFactory.getLog(EvalTaskAnonymousReviewerCheckHelper.class);

    /**
     * 匿名评价时保存校验，非匿名直接通过
     *
     * @param entity 业务实体
     * @return 校验结果
     */
    public static CheckValidateMsg setAnonymousReviewerSaveCheck(DynamicObject entity) {
        CheckValidateMsg msg = new CheckValidateMsg();
        String realAnonymous = entity.getString("realorcryptonym");
        if (!"2".equals(realAnonymous)) {
            return msg;
        }
        try {
            // 任务评估内容评价人
            checkEvalTaskContentAnonymousReviewer(entity, msg);
        } catch (Exception exception) {
            // An exception from any check, such as Pattern.compile rejecting a pattern built from
            // the entry's settings, marks the result failed without adding a message.
            LOG.error("scoreIndicatorSetSaveCheck error: ", exception);
            msg.setPass(Boolean.FALSE);
        }

        return msg;
    }

    /**
     * 任务评估内容评价人
     *
     * @param entity           业务实体
     * @param msg              返回消息对象
     */
    private static void checkEvalTaskContentAnonymousReviewer(DynamicObject entity, CheckValidateMsg msg) {
        // Nothing is checked when msg already reports failure.
        if (!msg.getPass()) {
            return;
        }

        DynamicObjectCollection contentEntity = entity.getDynamicObjectCollection("contententryentity");

        List<String> messageList = new ArrayList<>(10);
        // 校验任务评估内容评价人信息
        if (contentEntity != null && contentEntity.size() > 0) {
            // The loop stops at the first entry that fails, so the messages describe only that
            // entry.
            for (DynamicObject contentEntryObj : contentEntity) {
                boolean validateSuc = checkAnonymousReviewer(contentEntryObj, messageList);
                if (!validateSuc) {
                    break;
                }
            }
        }

        if (messageList.size() > 0) {
            msg.setPass(Boolean.FALSE);
            msg.getMsgList().addAll(messageList);
            // Note type is 1 when more than one message was collected, and 0 otherwise.
            msg.setNoteType(messageList.size() > 1 ? 1 : 0);
        }
    }


    /**
     * 校验评价人信息
     *
     * @param contentEntryObj 评价内容条目
     * @param messageList     返回异常信息集合
     */
    private static boolean checkAnonymousReviewer(DynamicObject contentEntryObj, List<String> messageList) {
        // 1. 校验必填
        validateFieldMustInput(contentEntryObj, messageList);

        // 2.外部条目关联范围比对
        if (messageList.size() == 0) {
            // Steps 2 to 4 each run only when every earlier step added no message, so at most the
            // first failing step contributes.
            EvaluatorValHelper.validOuterEntry(contentEntryObj, messageList);
        }

        // 3.评价者范围 与 子条目评价者数据 比对
        if (messageList.size() == 0) {
            EvaluatorValHelper.validEvaluatorScope(contentEntryObj, messageList);
        }

        // 4.校验账号信息
        if (messageList.size() == 0) {
            validateAccountInformation(contentEntryObj, messageList);
        }

        // Returning true lets the caller go on to the next content entry.
        return messageList.size() == 0;
    }

    /**
     * 校验账号信息
     *
     * @param contentEntryObj 任务评估内容
     * @param messageList     异常信息
     */
    private static void validateAccountInformation(DynamicObject contentEntryObj, List<String> messageList) {
        String specificEvaluator = contentEntryObj.getString("specificevaluator");
        String evalMainBody = contentEntryObj.getString("evalmainbody");
        String anonMode = contentEntryObj.getString("anonmode");
        // Account checks apply only to rows with specificevaluator "10"; other rows pass this step
        // untouched.
        if ("10".equals(specificEvaluator)) {
            DynamicObjectCollection evalAnonColl = contentEntryObj.getDynamicObjectCollection("evaluatoranonsubentry");
            // With anonMode "20" and evalmainbody "10", generated anonymous rows must exist.
            if ("20".equals(anonMode) && "10".equals(evalMainBody)) {
                if (CollectionUtils.isEmpty(evalAnonColl)) {
                    addEvalMainBodyMsg(messageList);
                }
            }

            // With anonMode "10" and evalmainbody "20", the account count must equal the cap: a
            // cap of 5 with 4 generated accounts adds the mismatch message.
            if ("10".equals(anonMode) && "20".equals(evalMainBody)) {
                if (CollectionUtils.isEmpty(evalAnonColl)) {
                    addAccountInfo(messageList);
                } else {
                    int evaluatorNumMax = contentEntryObj.getInt("evaluatornummax");
                    if (evaluatorNumMax != evalAnonColl.size()) {
                        messageList.add(ResManager.loadKDString("已生成的账号总数与评价者人数上限不一致，请重新生成账号或调整评价者人数上限。", "EvalTaskAnonymousReviewerCheckHelper_3", "hrmp-bes-business"));
                    }
                }
            }
            if ("10".equals(anonMode) && "10".equals(evalMainBody) && CollectionUtils.isEmpty(evalAnonColl)) {
                addEvalMainBodyMsg(messageList);
            }
            // This is called even after the checks above, but it returns at once if they added a
            // message.
            accountPasswordValidate(contentEntryObj, messageList, anonMode, evalAnonColl);


        }
    }

    /**
     * 账号密码校验
     *
     * @param contentEntryObj 任务评估详细内容
     * @param messageList     异常信息
     * @param anonMode        匿名规则
     * @param evalAnonColl    评价者匿名数据
     */
    private static void accountPasswordValidate(DynamicObject contentEntryObj, List<String> messageList, String anonMode, DynamicObjectCollection evalAnonColl) {
        if (messageList.size() != 0) {
            return;
        }
        // 匿名规则默认规则
        if ("10".equals(anonMode) && CollectionUtils.isNotEmpty(evalAnonColl)) {
            boolean accountMatch = validateAccount(contentEntryObj, evalAnonColl);
            boolean pwdMatch = validatePassword(contentEntryObj, evalAnonColl);
            // Both patterns are always evaluated, and a failure in either one produces a single
            // combined message.
            if (!accountMatch || !pwdMatch) {
                messageList.add(ResManager.loadKDString("已生成的账号(密码)与账号(密码)生成方式不一致，请重新生成账号或调整账号(密码)生成方式。", "EvalTaskAnonymousReviewerCheckHelper_6", "hrmp-bes-business"));
            }

        }
    }

    /**
     * 校验账号
     *
     * @param contentEntryObj 任务评估详细内容
     * @param evalAnonColl    评价者匿名账号等数据
     */
    private static boolean validateAccount(DynamicObject contentEntryObj, DynamicObjectCollection evalAnonColl) {
        // Only the first generated account is tested, on the assumption that all rows share one
        // format.
        DynamicObject dynamicObject = evalAnonColl.get(0);
        String accountAnon = dynamicObject.getString("accountanon");
        String accountLetter = contentEntryObj.getString("accountletter");
        int accountNumDigit = contentEntryObj.getInt("accountnumdigit");
        // With accountletter "ab" and accountnumdigit 3, the regex is ab\d{3}; it matches "ab123"
        // but not "ab12" or "ab1234". The prefix goes in unescaped, so any regex metacharacters in
        // it act as regex syntax.
        String regex = accountLetter + "\\d{" + accountNumDigit + "}"; // 字母前缀加指定位数数字
        return isMatch(accountAnon, regex);
    }

    /**
     * 校验密码
     *
     * @param contentEntryObj 任务评估详细内容
     * @param evalAnonColl    评价者匿名账号等数据
     */
    private static boolean validatePassword(DynamicObject contentEntryObj, DynamicObjectCollection evalAnonColl) {
        DynamicObject dynamicObject = evalAnonColl.get(0);
        String passwordAnon = dynamicObject.getString("passwordanon");
        String pwdLetter = contentEntryObj.getString("pwdletter");
        String pwdSpecialSymbol = contentEntryObj.getString("pwdspecialsymbol");
        if (StringUtils.isNotBlank(pwdSpecialSymbol)) {
            // The backslash makes a punctuation symbol such as # or . match literally. Only the
            // first character of a multi-character value is escaped.
            pwdSpecialSymbol = "\\" + pwdSpecialSymbol;
        }
        int pwdNumDigit = contentEntryObj.getInt("pwdnumdigit");
        // With pwdletter "Pw", symbol "#" and pwdnumdigit 4, the regex is Pw\#\d{4}, which matches
        // "Pw#1234".
        String regex = pwdLetter + pwdSpecialSymbol + "\\d{" + pwdNumDigit + "}"; // 字母、特殊字符加指定位数数字
        return isMatch(passwordAnon, regex);
    }

    /**
     * 判断是否匹配规则
     *
     * @param matchVal 匹配值
     * @param regex    规则
     * @return true：通过 false：不通过
     */
    private static boolean isMatch(String matchVal, String regex) {
        // 匹配字符串是否符合正则表达式定义的匹配规则
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(matchVal);
        // matches() requires the whole value to fit the pattern, not just a substring.
        return matcher.matches();
    }

    private static void addEvalMainBodyMsg(List<String> messageList) {
        messageList.add(ResManager.loadKDString("请设置评价主体。", "EvalTaskAnonymousReviewerCheckHelper_1", "hrmp-bes-business"));
    }

    private static void addAccountInfo(List<String> messageList) {
        messageList.add(ResManager.loadKDString("请生成账号信息。", "EvalTaskAnonymousReviewerCheckHelper_2", "hrmp-bes-business"));
    }

    /**
     * 必填项校验
     *
     * @param contentEntryObj 评估内容
     * @param messageList     异常信息
     */
    private static void validateFieldMustInput(DynamicObject contentEntryObj, List<String> messageList) {
        List<String> fields = Lists.newArrayList();
        String specificEval = contentEntryObj.getString("specificevaluator");
        String evalMainBody = contentEntryObj.getString("evalmainbody");
        // The evaluator cap is required only when specificevaluator is "10" and evalmainbody is
        // "20", and a value of zero counts as missing.
        if ("10".equals(specificEval) && "20".equals(evalMainBody)) {
            int evaluatorNumMax = contentEntryObj.getInt("evaluatornummax");
            if (evaluatorNumMax == 0) {
                fields.add(ResManager.loadKDString("评价者人数上限", "EvalTaskAnonymousReviewerCheckHelper_5", "hrmp-bes-business"));
            }
        }
        if (CollectionUtils.isNotEmpty(fields)) {
            String res = getSplicingResults(fields);
            // The names of the missing fields are quoted, joined, and placed into the localized
            // "please fill in" template.
            messageList.add(String.format(ResManager.loadKDString("请按要求填写%s。", "EvalTaskAnonymousReviewerCheckHelper_0", "hrmp-bes-business"), res));
        }
    }


    /**
     * Same quoting and joining as the helper in AdjustEvalRelationCheckHelper, but public here:
     * each string is wrapped in full-width quotes and joined with 、.
     */
    public static String getSplicingResults(List<String> strList) {
        return strList.stream().map(str -> "“" + str + "”")
                .collect(Collectors.joining("、"));
    }


}
