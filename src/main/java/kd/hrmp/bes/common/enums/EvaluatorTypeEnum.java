package kd.hrmp.bes.common.enums;

/**
 * 评价主体类型 of a content; the code is what the evaluation page keeps in its cache.
 */
public enum EvaluatorTypeEnum {
    /** 实名, 不指定评价者 */
    REAL_NO_EVALUATOR("1"),
    /** 实名, 指定评价者, 有评价主体 */
    REAL_USER_MAIN_BODY("2"),
    /** 实名, 指定评价者, 无评价主体 */
    REAL_USER_NO_MAIN_BODY("3"),
    /** 匿名, 不指定评价者 */
    ANON_NO_EVALUATOR("4"),
    /** 匿名账号, 有评价主体 */
    ANON_ACCOUNT_MAIN_BODY("5"),
    /** 匿名账号, 无评价主体 */
    ANON_ACCOUNT_NO_MAIN_BODY("6"),
    /** 匿名无账号, 有评价主体 */
    ANON_MAIN_BODY("7"),
    /** 匿名无账号, 无评价主体 */
    ANON_NO_MAIN_BODY("8");

    private final String code;

    EvaluatorTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
