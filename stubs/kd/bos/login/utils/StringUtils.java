// Stand-in for the platform's login StringUtils: null-safe emptiness test.
package kd.bos.login.utils;

public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
