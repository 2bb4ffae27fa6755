// Stand-in for the platform's CollectionUtils: null-safe non-emptiness check, handed on to commons-collections4.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isNotEmpty(Collection<?> coll) {
        return org.apache.commons.collections4.CollectionUtils.isNotEmpty(coll);
    }
}
