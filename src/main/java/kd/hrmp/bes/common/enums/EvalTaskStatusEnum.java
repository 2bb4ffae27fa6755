/*
 * Maps task statuses to the one-letter codes stored in evaltaskstatus; the terminate operation
 * writes "F", which has no constant here.
 */
package kd.hrmp.bes.common.enums;

/**
 * 测评任务状态 (bes_evaltask.evaltaskstatus).
 */
public enum EvalTaskStatusEnum {
    IN_PROGRESS("C"),
    PAUSED("D"),
    COMPLETED("E");

    private final String code;

    EvalTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
