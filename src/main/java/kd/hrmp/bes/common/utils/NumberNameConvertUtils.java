package kd.hrmp.bes.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评价者显示名
 */
public class NumberNameConvertUtils {

    /**
     * Row id to "name(number)" of an employee evaluator (evaluatorsource "1"), "name(telephone)" of an
     * outsider; only the name when there is neither.
     */
    public static Map<Long, String> getNumberNameMap(DynamicObject[] rows) {
        Map<Long, String> result = new HashMap<>(rows.length);
        for (DynamicObject row : rows) {
            String name = row.getString("evaloroutname");
            String code = "1".equals(row.getString("evaluatorsource")) ? row.getString("evaloroutnumber") : row.getString("evalorouttel");
            result.put(row.getLong("id"), code == null || code.isEmpty() ? name : name + "(" + code + ")");
        }
        return result;
    }
}
