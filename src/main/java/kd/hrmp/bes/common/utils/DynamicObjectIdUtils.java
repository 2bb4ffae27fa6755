/*
 * Pulls ids or other property values out of business objects; the array overloads wrap their input
 * in lists and delegate to the list versions. getBaseDataId reads one property that may hold a
 * referenced object, a number or a text.
 */
package kd.hrmp.bes.common.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取业务对象的id与属性值
 */
public class DynamicObjectIdUtils {

    public static List<Long> getIds(List<DynamicObject> objs) {
        return getIds(objs, "id");
    }

    public static List<Long> getIds(DynamicObject[] objs) {
        return getIds(Arrays.asList(objs), "id");
    }

    public static List<Long> getIds(DynamicObject[] objs, String prop) {
        return getIds(Arrays.asList(objs), prop);
    }

    public static List<Long> getIds(List<DynamicObject> objs, String prop) {
        // The order and duplicates of the input are kept; getLong decides what an unset property
        // yields.
        return objs.stream().map(obj -> obj.getLong(prop)).collect(Collectors.toList());
    }

    public static List<String> getStrProp(List<DynamicObject> objs, String prop) {
        return objs.stream().map(obj -> obj.getString(prop)).collect(Collectors.toList());
    }

    /**
     * The id held by a property: the pk of a referenced object, a number, or a digit text; 0 when unset.
     */
    public static long getBaseDataId(DynamicObject obj, String prop) {
        Object value = obj.get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        // A text that is not a whole number, such as "12a", makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(value.toString().trim());
    }
}
