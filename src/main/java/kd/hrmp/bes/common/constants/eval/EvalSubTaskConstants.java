package kd.hrmp.bes.common.constants.eval;

import java.math.RoundingMode;

/**
 * 评价子任务常量
 */
public interface EvalSubTaskConstants {

    /** 结果计算的舍入方式 */
    RoundingMode DEFAULT_ROUND_MODE = RoundingMode.HALF_UP;
}
