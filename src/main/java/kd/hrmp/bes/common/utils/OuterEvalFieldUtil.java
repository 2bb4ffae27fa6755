package kd.hrmp.bes.common.utils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 外部评价者字段
 */
public class OuterEvalFieldUtil {

    /**
     * The outsider ids joined with commas ("" for none), as kept in outevaluator_tag.
     */
    public static String handleOuterIdString(List<Long> outerIds) {
        return outerIds.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
