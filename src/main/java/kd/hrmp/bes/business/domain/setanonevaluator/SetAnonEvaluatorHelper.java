/*
 * Generates lists of distinct random account names and passwords, and checks the prefixes used for
 * them. Each value is a run of random decimal digits drawn from a SecureRandom. An optional letter
 * string comes first, and passwords may also carry a symbol between the letters and the digits.
 * Uniqueness holds only within one returned list: each new candidate is redrawn while that list
 * already contains it. isMatchLetter and isSpecialSymbol check the letter prefix and the password
 * symbol.
 */
package kd.hrmp.bes.business.domain.setanonevaluator;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description: 设置匿名评价人领域栈助手
 */
public class SetAnonEvaluatorHelper {

    private static final String SYMBOLS = "0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Log LOG = LogFactory.getLog(SetAnonEvaluatorHelper.class);

    /**
     * Returns exactly number accounts. With letter "ab" and accountNumDigit 3, each value is "ab"
     * plus three digits, such as "ab042".
     */
    public static List<String> getAccountList(String accountLetter, int accountNumDigit, int number) {
        List<String> accountList = new ArrayList<>(number);
        for (int index = 0; index < number; index++) {
            accountList.add(getUniqueAccount(accountList, accountNumDigit, accountLetter));
        }
        return accountList;
    }

    /**
     * Redraws recursively until the candidate is not in list. The caller must pass the list being
     * filled, or duplicates go undetected.
     */
    private static String getUniqueAccount(List<String> list, int length, String letter) {
        String account = getNumDigit(length, letter);
        if (list.contains(account)) {
            account = getUniqueAccount(list, length, letter);
        }
        return account;
    }

    private static String getNumDigit(int length, String letter) {
        char[] numDigit = new char[length];
        for (int index = 0; index < length; index++) {
            numDigit[index] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
        }

        if (HRStringUtils.isEmpty(letter)) {
            return new String(numDigit);
        }

        return letter + new String(numDigit);
    }

    public static List<String> getPassWordList(String pwdLetter, String symbol, int pwdNumDigit, int number) {
        List<String> pwdList = new ArrayList<>(number);
        for (int index = 0; index < number; index++) {
            pwdList.add(getUniquePwd(pwdList, pwdNumDigit, pwdLetter, symbol));
        }
        return pwdList;
    }

    private static String getUniquePwd(List<String> list, int length, String letter, String symbol) {
        String passWord = getNumDigit(length, letter, symbol);
        if (list.contains(passWord)) {
            passWord = getUniquePwd(list, length, letter, symbol);
        }
        return passWord;
    }

    /**
     * Builds letter + symbol + digits, leaving out either prefix when it is empty. For example,
     * letter "X", symbol "#" and length 4 can give "X#0193".
     */
    private static String getNumDigit(int length, String letter, String symbol) {
        char[] numDigit = new char[length];
        for (int index = 0; index < length; index++) {
            numDigit[index] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
        }
        String word = new String(numDigit);
        if (HRStringUtils.isNotEmpty(symbol)) {
            word = symbol + word;
        }
        if (HRStringUtils.isNotEmpty(letter)) {
            word = letter + word;
        }
        return word;
    }


    /**
     * 校验匿名评价用户名前缀
     *
     * @param letter
     * @return
     */
    public static boolean isMatchLetter(String letter) {
        // An empty prefix passes, because generation then emits digits only. Otherwise one to four
        // ASCII letters pass: "abc" is true, while "ab1" and "abcde" are false.
        if (HRStringUtils.isEmpty(letter)) {
            return true;
        }
        if (letter.length() > 4) {
            return false;
        }

        return letter.matches("[a-zA-Z]+");
    }

    /**
     * 校验匿名评价密码特殊符合
     *
     * @param symbol
     * @return
     */
    public static boolean isSpecialSymbol(String symbol) {
        // Accepts an empty symbol or exactly one character from the listed set. For example, "#"
        // passes, while "##" and "_" fail.
        if (HRStringUtils.isEmpty(symbol)) {
            return true;
        }
        if (symbol.length() != 1) {
            return false;
        }
        String symbolField = "~!@#$%^&*-+=?";
        return symbolField.contains(symbol);
    }
}
