package kd.hrmp.bes.common.utils;

/**
 * 编号
 */
public class NumUtil {

    /**
     * The number as digits, zero-padded to six places (1 gives "000001").
     */
    public static String formatNumber(int num) {
        return String.format("%06d", num);
    }
}
