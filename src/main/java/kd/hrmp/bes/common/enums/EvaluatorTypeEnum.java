package kd.hrmp.bes.common.enums;

/**
 * 评价主体类型 of a content (codes 1 to 8 in this order).
 */
public enum EvaluatorTypeEnum {
    /** 实名, 不指定评价者 */
    REAL_NO_EVALUATOR,
    /** 实名, 指定评价者, 有评价主体 */
    REAL_USER_MAIN_BODY,
    /** 实名, 指定评价者, 无评价主体 */
    REAL_USER_NO_MAIN_BODY,
    /** 匿名, 不指定评价者 */
    ANON_NO_EVALUATOR,
    /** 匿名账号, 有评价主体 */
    ANON_ACCOUNT_MAIN_BODY,
    /** 匿名账号, 无评价主体 */
    ANON_ACCOUNT_NO_MAIN_BODY,
    /** 匿名无账号, 有评价主体 */
    ANON_MAIN_BODY,
    /** 匿名无账号, 无评价主体 */
    ANON_NO_MAIN_BODY;
}
