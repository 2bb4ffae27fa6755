/*
 * Holds one indicator's answer within an evaluation result, together with the indicator's id, type
 * and classification. The answer sits in one of several slots according to its form: single
 * choice, multiple choice, a number or a free-text evaluation, plus a reason. It has no logic;
 * every field starts null and stays null until set.
 */
package kd.hrmp.bes.common.dto;

import java.math.BigDecimal;

/**
 * 一个指标的评价结果
 */
public class ResultObjectDTO {

    private Long indicatorId;

    private String indicatorType;

    private String indicatorClassify;

    private String singleChoice;

    /**
     * A plain text; this class does not parse or split it.
     */
    private String multipleChoice;

    /**
     * BigDecimal keeps the entered score without binary rounding.
     */
    private BigDecimal numerical;

    private String evaluate;

    private String reason;

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatorType() {
        return indicatorType;
    }

    public void setIndicatorType(String indicatorType) {
        this.indicatorType = indicatorType;
    }

    public String getIndicatorClassify() {
        return indicatorClassify;
    }

    public void setIndicatorClassify(String indicatorClassify) {
        this.indicatorClassify = indicatorClassify;
    }

    public String getSingleChoice() {
        return singleChoice;
    }

    public void setSingleChoice(String singleChoice) {
        this.singleChoice = singleChoice;
    }

    public String getMultipleChoice() {
        return multipleChoice;
    }

    public void setMultipleChoice(String multipleChoice) {
        this.multipleChoice = multipleChoice;
    }

    public BigDecimal getNumerical() {
        return numerical;
    }

    public void setNumerical(BigDecimal numerical) {
        this.numerical = numerical;
    }

    public String getEvaluate() {
        return evaluate;
    }

    public void setEvaluate(String evaluate) {
        this.evaluate = evaluate;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
