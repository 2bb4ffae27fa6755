/*
 * Loads the single parameter configuration record by a fixed id, and generates batches of
 * anonymous evaluator accounts with passwords from a request map. generateAnonAccount picks one of
 * two modes from evalmainbody and validates the requested size. It then calls getAccountAndPwd,
 * which checks the letter, digit and symbol settings and asks SetAnonEvaluatorHelper for matching
 * account and password lists. Every outcome is reported in one result map with success, message
 * and accountInfo keys. getAccountAndPwd writes its failures straight into that map and signals
 * them by returning null, so the caller only has to return the map.
 */
package kd.hrmp.bes.business.domain.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.setanonevaluator.SetAnonEvaluatorHelper;

/**
 * 测评参数配置信息Service
 */
public class EvalParamConfigService {

    /**
     * Helper bound to the bes_parameterconfig entity, shared by all static calls.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("bes_parameterconfig");

    /**
     * Primary key of the configuration record that getConfigDyn loads.
     */
    private static final Long CONFIG_ID = 1010L;

    private static final String SUCCESS = "success";
    //错误信息
    private static final String MESSAGE = "message";
    //账号信息
    private static final String ACCOUNT_INFO = "accountInfo";
    //评估主体信息
    private static final String EVAL_BODY_INFO = "evalbodyinfo";
    //账号数量
    private static final String ACCOUNT_SIZE = "accountsize";
    //账号
    private static final String ACCOUNT = "account";
    //账号密码
    private static final String ACCOUNT_WORD = "accountPwd";
    //评估主体名称
    private static final String EVAL_BODY_NAME = "evalbodyname";
    //评估主体权重
    private static final String EVAL_BODY_WEIGHT = "evalbodyweight";
    //评估对象名称
    private static final String EVAL_SUB_NAME = "evalSubName";
    //评估对象权重
    private static final String EVAL_SUB_WEIGHT = "evalSubWeight";

    /**
     * 获取测评参数配置dyn
     * @return
     */
    public static DynamicObject getConfigDyn(){
        return SERVICE_HELPER.loadDynamicObject(new QFilter("id", "=", CONFIG_ID));
    }

    /**
     * 生成测评用户账号信息
     *
     * @param anonInfoMap
     * @return
     */
    public static Map<String, Object> generateAnonAccount(Map<String, Object> anonInfoMap) {
        // Result map returned on every path that returns; success, message and accountInfo are set
        // before each return.
        Map<String, Object> accountMap = new HashMap<>(3);
        if (anonInfoMap == null || anonInfoMap.size() == 0) {
            accountMap.put(SUCCESS, false);
            accountMap.put(MESSAGE, "anonInfoMap is null");
            accountMap.put(ACCOUNT_INFO, null);
            return accountMap;
        }
        //主体类型:10按评估主体信息生成账号,20按账号数量生成账号
        String mainBody = (String) anonInfoMap.get("evalmainbody");
        //账号数量
        int size;
        // Mode 10 creates one account per participant of each evaluation body, and each account
        // carries that body's name and weight.
        if (HRStringUtils.equals("10", mainBody)) {
            List<Map<String, Object>> bodyInfo = (List<Map<String, Object>>) anonInfoMap.get(EVAL_BODY_INFO);
            if (bodyInfo == null || bodyInfo.size() == 0) {
                accountMap.put(SUCCESS, false);
                accountMap.put(MESSAGE, "evalbodyinfo is wrong");
                accountMap.put(ACCOUNT_INFO, null);
                return accountMap;
            }
            // size is the total participant count, or 0 when any body is invalid. For example,
            // bodies with participantnumber 2 and 3 give 5 accounts. A total above 500 is
            // rejected.
            size = getBodyInfoSize(bodyInfo);
            if (size == 0 || size > 500) {
                accountMap.put(SUCCESS, false);
                accountMap.put(MESSAGE, "evalbodyinfo is wrong");
                accountMap.put(ACCOUNT_INFO, null);
                return accountMap;
            }
            // On failure getAccountAndPwd has already filled accountMap, so it is returned
            // unchanged.
            Map<String, List<String>> accountAndPwdMap = getAccountAndPwd(anonInfoMap, accountMap, size);
            if (accountAndPwdMap == null) {
                return accountMap;
            }
            List<Map<String, Object>> accountInfoList = new ArrayList<>(size);
            List<String> accountList = accountAndPwdMap.get(ACCOUNT);
            List<String> pwdList = accountAndPwdMap.get(ACCOUNT_WORD);

            // accountIndex runs across all bodies, so each generated account is used once. With 2
            // and 3 participants, indexes 0 and 1 go to the first body and 2 to 4 go to the
            // second.
            int accountIndex = 0;
            for (Map<String, Object> body : bodyInfo) {
                int number = (int) body.get("participantnumber");
                for (int index = 0; index < number; index++) {
                    // Stops before reading past the generated lists if the participant numbers
                    // yield more entries than size.
                    if (accountIndex >= size) {
                        accountMap.put(SUCCESS, false);
                        accountMap.put(MESSAGE, "account size is wrong");
                        accountMap.put(ACCOUNT_INFO, null);
                        return accountMap;
                    }
                    Map<String, Object> map = new HashMap<>(2);
                    map.put(ACCOUNT, accountList.get(accountIndex));
                    map.put(ACCOUNT_WORD, pwdList.get(accountIndex));
                    // The body's name and weight are stored under the evalSubName and
                    // evalSubWeight keys of each account entry.
                    map.put(EVAL_SUB_NAME, body.get(EVAL_BODY_NAME));
                    map.put(EVAL_SUB_WEIGHT, body.get(EVAL_BODY_WEIGHT));
                    accountInfoList.add(map);
                    accountIndex++;
                }
            }
            accountMap.put(SUCCESS, true);
            accountMap.put(MESSAGE, null);
            accountMap.put(ACCOUNT_INFO, accountInfoList);
        } else if (HRStringUtils.equals("20", mainBody)) {
            // Mode 20 takes the count directly from accountsize, which must lie between 1 and 500.
            // The cast unboxes the value, so it must be present as an Integer.
            size = (int) anonInfoMap.get(ACCOUNT_SIZE);
            if (size < 1 || size > 500) {
                accountMap.put(SUCCESS, false);
                accountMap.put(MESSAGE, "accountsize is wrong");
                accountMap.put(ACCOUNT_INFO, null);
                return accountMap;
            }
            Map<String, List<String>> accountAndPwdMap = getAccountAndPwd(anonInfoMap, accountMap, size);
            if (accountAndPwdMap == null) {
                return accountMap;
            }
            List<Map<String, Object>> accountInfoList = new ArrayList<>(size);
            List<String> accountList = accountAndPwdMap.get(ACCOUNT);
            List<String> pwdList = accountAndPwdMap.get(ACCOUNT_WORD);

            // Entries in this mode carry only the account and password, without a body name or
            // weight.
            for (int index = 0; index < size; index++) {
                Map<String, Object> map = new HashMap<>(2);
                map.put(ACCOUNT, accountList.get(index));
                map.put(ACCOUNT_WORD, pwdList.get(index));
                accountInfoList.add(map);
            }
            accountMap.put(SUCCESS, true);
            accountMap.put(MESSAGE, null);
            accountMap.put(ACCOUNT_INFO, accountInfoList);
        } else {
            // Any other evalmainbody value ends here with a failure result.
            accountMap.put(SUCCESS, false);
            accountMap.put(MESSAGE, "mainBody is wrong");
            accountMap.put(ACCOUNT_INFO, null);
        }
        return accountMap;
    }

    /**
     * 主体信息大小
     *
     * @param bodyInfo
     * @return
     */
    private static int getBodyInfoSize(List<Map<String, Object>> bodyInfo) {
        // Sums participantnumber over all bodies. It returns 0 as soon as one body has an empty
        // name, a weight outside 1 to 100, or fewer than one participant, and the caller treats 0
        // as invalid input.
        int size = 0;
        for (Map<String, Object> body : bodyInfo) {
            String evalBodyName = (String) body.get(EVAL_BODY_NAME);
            // Weight and participant number are cast to int, so both must be present as Integer
            // values.
            int weight = (int) body.get(EVAL_BODY_WEIGHT);
            int number = (int) body.get("participantnumber");
            if (HRStringUtils.isEmpty(evalBodyName) || weight < 1 || weight > 100 || number < 1) {
                return 0;
            }
            size += number;
        }
        return size;
    }

    /**
     * 生成账号及密码列表
     *
     * @param anonInfoMap
     * @param accountMap
     * @param size
     * @return
     */
    private static Map<String, List<String>> getAccountAndPwd(Map<String, Object> anonInfoMap, Map<String, Object> accountMap, int size) {
        //账号字母范围
        String accountLetter = (String) anonInfoMap.get("accountletter");
        //账号数字位数
        int accountNumDigit = (int) anonInfoMap.get("accountnumdigit");
        // The checks run in order: account letters, account digits, password letters, special
        // symbols, then password digits. The first failing check sets its own message.
        if (!SetAnonEvaluatorHelper.isMatchLetter(accountLetter)) {
            accountMap.put(SUCCESS, false);
            accountMap.put(MESSAGE, "accountLetter is wrong");
            accountMap.put(ACCOUNT_INFO, null);
            return null;
        }
        // The numeric part of both accounts and passwords is limited to 3 through 8 digits.
        if (accountNumDigit < 3 || accountNumDigit > 8) {
            accountMap.put(SUCCESS, false);
            accountMap.put(MESSAGE, "accountNumDigit must in [3,8]");
            accountMap.put(ACCOUNT_INFO, null);
            return null;
        }
        //密码字母范围
        String pwdLetter = (String) anonInfoMap.get("pwdletter");
        //密码特殊符号
        String symbol = (String) anonInfoMap.get("pwdspecialsymbol");
        //密码数字位数
        int pwdNumDigit = (int) anonInfoMap.get("pwdnumdigit");
        if (!SetAnonEvaluatorHelper.isMatchLetter(pwdLetter)) {
            accountMap.put(SUCCESS, false);
            accountMap.put(MESSAGE, "pwdLetter is wrong");
            accountMap.put(ACCOUNT_INFO, null);
            return null;
        }
        if (!SetAnonEvaluatorHelper.isSpecialSymbol(symbol)) {
            accountMap.put(SUCCESS, false);
            accountMap.put(MESSAGE, "pwdSpecialSymbol is wrong");
            accountMap.put(ACCOUNT_INFO, null);
            return null;
        }
        if (pwdNumDigit < 3 || pwdNumDigit > 8) {
            accountMap.put(SUCCESS, false);
            accountMap.put(MESSAGE, "pwdNumDigit must in [3,8]");
            accountMap.put(ACCOUNT_INFO, null);
            return null;
        }
        // Both lists are generated for the same size, so index i pairs account i with password i.
        List<String> accountList = SetAnonEvaluatorHelper.getAccountList(accountLetter, accountNumDigit, size);
        List<String> passWordList = SetAnonEvaluatorHelper.getPassWordList(pwdLetter, symbol, pwdNumDigit, size);
        // If the generator returns a different number of entries than requested, the request fails
        // rather than pairing lists of unequal length.
        if (accountList.size() != size || passWordList.size() != size) {
            accountMap.put(SUCCESS, false);
            accountMap.put(MESSAGE, "account or pwd size is wrong");
            accountMap.put(ACCOUNT_INFO, null);
            return null;
        }
        // The lists are returned under the same ACCOUNT and ACCOUNT_WORD keys that the caller
        // reads back.
        Map<String, List<String>> map = new HashMap<>(2);
        map.put(ACCOUNT, accountList);
        map.put(ACCOUNT_WORD, passWordList);
        return map;
    }
}
