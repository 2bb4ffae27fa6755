// Stand-in for the platform's HRProducerServiceHelper: keeps the published action messages for the action-bus host (or a test) to read.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HRProducerServiceHelper {

    private static final List<Map<String, Object>> PUBLISHED = Collections.synchronizedList(new ArrayList<>());

    public static void publishAction(Map<String, Object> message) {
        PUBLISHED.add(message);
    }

    public static List<Map<String, Object>> getPublished() {
        return PUBLISHED;
    }
}
