// Stand-in for the platform's MessageCenterServiceHelper: keeps sent messages in an outbox for the message-centre host (or a test) to read.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> OUTBOX = Collections.synchronizedList(new ArrayList<>());

    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        OUTBOX.addAll(messages);
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("count", messages.size());
        return result;
    }

    public static List<MessageInfo> getOutbox() {
        return OUTBOX;
    }
}
