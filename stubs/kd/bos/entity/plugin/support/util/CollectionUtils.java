// Stand-in for the platform's CollectionUtils (plug-in support): null-safe emptiness checks, handed on to commons-collections4.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> coll) {
        return org.apache.commons.collections4.CollectionUtils.isEmpty(coll);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return MapUtils.isEmpty(map);
    }
}
