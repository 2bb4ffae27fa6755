// Stand-in for the platform's HRStringUtils: null-safe string checks, handed on to commons-lang3.
package kd.hr.hbp.common.util;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils {

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return StringUtils.isNotEmpty(text);
    }
}
