// Stand-in for the platform's portal SerializationUtils: reads Base64 of Java serialization, the same format as the data-entity one.
package kd.bos.portal.util;

public class SerializationUtils {

    public static Object deSerializeFromBase64(String text) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }
}
