/*
 * Publishes a message action through HRProducerServiceHelper. It joins the caller's message
 * number, publish number, title and action id with the current user as sender and the current
 * time. The evaluator id is wrapped in a one-entry map and sent as a Base64 string under "params".
 */
package kd.hrmp.bes.business.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

public class MsgPublisherUtil {
    private static final Log LOGGER = LogFactory.getLog(MsgPublisherUtil.class);

    public static void publishAction(String msgPubNo, String msgNumber, String msgTitle, Long actionId, Long evaluatorId) {
        Map<String, Object> messageParams = new HashMap<>(8);
        messageParams.put("msgNumber", msgNumber);
        messageParams.put("msgPubNo", msgPubNo);
        messageParams.put("msgTitle", msgTitle);
        messageParams.put("actionId", actionId);
        // The sender is the user of the current request, not an argument.
        messageParams.put("senderId", RequestContext.get().getCurrUserId());
        messageParams.put("sendTime", new Date());
        Map<String, Object> paramsMap = new HashMap<>(1);
        // The evaluator id is stored under the key "recordId" in the nested map.
        paramsMap.put("recordId", evaluatorId);
        // The nested map is serialized to a Base64 string, so "params" holds one string value.
        messageParams.put("params", SerializationUtils.serializeToBase64(paramsMap));
        LOGGER.info("publishAction messageParams: {}", messageParams);
        HRProducerServiceHelper.publishAction(messageParams);
    }
}
