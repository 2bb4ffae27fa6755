/*
 * Maps sub-task statuses to the one-letter codes stored in taskstatus.
 */
package kd.hrmp.bes.common.enums;

/**
 * 评价子任务状态 (bes_evalsubtask.taskstatus).
 */
public enum EvalSubTaskStatusEnum {
    UN_EVALUATE("B"),
    IS_EVALUATE("C"),
    ABSTAIN("D");

    private final String code;

    EvalSubTaskStatusEnum(String code) {
        this.code = code;
    }

    /**
     * Compare stored values against this code, not against the constant name.
     */
    public String getCode() {
        return code;
    }
}
