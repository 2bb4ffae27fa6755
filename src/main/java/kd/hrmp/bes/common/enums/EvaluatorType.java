/*
 * Maps the internal or external evaluator kind to its stored code through getCode.
 */
package kd.hrmp.bes.common.enums;

/**
 * 评价者属性: internal ("1") or external ("2") evaluator.
 */
public enum EvaluatorType {
    SYSTEM_IN("1"),
    SYSTEM_OUT("2");

    private final String code;

    EvaluatorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
