package kd.hrmp.bes.common.enums;

/**
 * 未完成评价的处理方式 (bes_evaltask.processmode): waiver turns open sub-tasks into abstentions.
 */
public enum ProcessModeEnum {
    WAIVER("1");

    private final String code;

    ProcessModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
