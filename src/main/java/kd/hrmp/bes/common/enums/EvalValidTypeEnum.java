package kd.hrmp.bes.common.enums;

/**
 * 在线评价校验类型: the key of a failed check in the online evaluation checks.
 */
public enum EvalValidTypeEnum {
    EVAL_TASK_STATUS_ENUM("1"),
    EVALUATOR_DEL_ENUM("2"),
    OBJ_DEL_ENUM("3"),
    SUBTASK_FINISH_ENUM("4"),
    OVER_EVALUATOR_NUM_ENUM("5");

    private final String code;

    EvalValidTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
