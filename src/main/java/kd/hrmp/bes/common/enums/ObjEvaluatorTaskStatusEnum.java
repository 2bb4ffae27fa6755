/*
 * Maps tracking-row evaluation states to one-letter codes; "C" means something different in each
 * status enum.
 */
package kd.hrmp.bes.common.enums;

/**
 * 跟踪表评价状态 (evalstatus of the tracking rows).
 */
public enum ObjEvaluatorTaskStatusEnum {
    IN_PROGRESS("A"),
    COMPLETED("C");

    private final String code;

    ObjEvaluatorTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
