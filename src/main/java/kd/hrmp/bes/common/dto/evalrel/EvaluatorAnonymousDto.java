/*
 * Holds the settings of one anonymous evaluation body and its account: the account name and
 * password, the body's name, description and weight, and how many evaluators it has. It is a plain
 * holder with no checks.
 */
package kd.hrmp.bes.common.dto.evalrel;

/**
 * 匿名评价主体/账号
 */
public class EvaluatorAnonymousDto {

    private String accountanon;

    /**
     * Held as plain text in memory and returned as is by its getter.
     */
    private String passwordanon;

    private String evalSubDescribe;

    private String evalSubName;

    /**
     * Boxed Integer that is null until set; no lower bound is checked.
     */
    private Integer evaluatorNum;

    private Integer evalSubWeight;

    public String getAccountanon() {
        return accountanon;
    }

    public void setAccountanon(String accountanon) {
        this.accountanon = accountanon;
    }

    public String getPasswordanon() {
        return passwordanon;
    }

    public void setPasswordanon(String passwordanon) {
        this.passwordanon = passwordanon;
    }

    public String getEvalSubDescribe() {
        return evalSubDescribe;
    }

    public void setEvalSubDescribe(String evalSubDescribe) {
        this.evalSubDescribe = evalSubDescribe;
    }

    public String getEvalSubName() {
        return evalSubName;
    }

    public void setEvalSubName(String evalSubName) {
        this.evalSubName = evalSubName;
    }

    public Integer getEvaluatorNum() {
        return evaluatorNum;
    }

    public void setEvaluatorNum(Integer evaluatorNum) {
        this.evaluatorNum = evaluatorNum;
    }

    public Integer getEvalSubWeight() {
        return evalSubWeight;
    }

    public void setEvalSubWeight(Integer evalSubWeight) {
        this.evalSubWeight = evalSubWeight;
    }
}
