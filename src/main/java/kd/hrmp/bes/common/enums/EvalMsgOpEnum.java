package kd.hrmp.bes.common.enums;

/**
 * 测评消息操作: the action word put into the notice titles ("测评%s通知").
 */
public enum EvalMsgOpEnum {
    BEGIN("开始"),
    SUSPEND("暂停");

    private final String name;

    EvalMsgOpEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
