// Stand-in for the platform's SerializationUtils: a small JSON writer/reader (maps, lists, texts, numbers, booleans; dates as epoch millis) and Base64 of Java serialization.
package kd.bos.dataentity.serialization;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SerializationUtils {

    public static String serializeToBase64(Object obj) {
        return Base64.getEncoder().encodeToString(org.apache.commons.lang3.SerializationUtils.serialize((Serializable) obj));
    }

    public static Object deSerializeFromBase64(String text) {
        return org.apache.commons.lang3.SerializationUtils.deserialize(Base64.getDecoder().decode(text));
    }

    public static String toJsonString(Object obj) {
        StringBuilder out = new StringBuilder();
        write(obj, out);
        return out.toString();
    }

    /**
     * Objects read as LinkedHashMap, arrays as ArrayList, whole numbers as Integer or Long, others as BigDecimal.
     */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        int[] pos = {0};
        Object value = read(json, pos);
        skipSpace(json, pos);
        if (pos[0] != json.length()) {
            throw new IllegalArgumentException("unexpected text at " + pos[0] + " in JSON: " + json);
        }
        return clazz.cast(value);
    }

    private static void write(Object obj, StringBuilder out) {
        if (obj == null || obj instanceof Number || obj instanceof Boolean) {
            out.append(obj);
        } else if (obj instanceof Date) {
            out.append(((Date) obj).getTime());
        } else if (obj instanceof Map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                out.append(sep);
                writeText(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
                sep = ",";
            }
            out.append('}');
        } else if (obj instanceof Iterable || obj.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (obj instanceof Iterable) {
                ((Iterable<?>) obj).forEach(items::add);
            } else {
                for (int i = 0; i < Array.getLength(obj); i++) {
                    items.add(Array.get(obj, i));
                }
            }
            out.append('[');
            for (int i = 0; i < items.size(); i++) {
                out.append(i == 0 ? "" : ",");
                write(items.get(i), out);
            }
            out.append(']');
        } else {
            writeText(obj instanceof Enum ? ((Enum<?>) obj).name() : obj.toString(), out);
        }
    }

    private static void writeText(String text, StringBuilder out) {
        out.append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }

    private static Object read(String json, int[] pos) {
        skipSpace(json, pos);
        char c = json.charAt(pos[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos[0]++;
            while (!next(json, pos, '}')) {
                skipSpace(json, pos);
                String key = readText(json, pos);
                expect(json, pos, ':');
                map.put(key, read(json, pos));
                next(json, pos, ',');
            }
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos[0]++;
            while (!next(json, pos, ']')) {
                list.add(read(json, pos));
                next(json, pos, ',');
            }
            return list;
        }
        if (c == '"') {
            return readText(json, pos);
        }
        int start = pos[0];
        while (pos[0] < json.length() && ",}] \t\r\n".indexOf(json.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        String word = json.substring(start, pos[0]);
        switch (word) {
            case "null":
                return null;
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            default:
                if (word.matches("-?\\d+")) {
                    long number = Long.parseLong(word);
                    return number == (int) number ? (Object) (int) number : (Object) number;
                }
                return new BigDecimal(word);
        }
    }

    private static String readText(String json, int[] pos) {
        expect(json, pos, '"');
        StringBuilder text = new StringBuilder();
        for (char c = json.charAt(pos[0]++); c != '"'; c = json.charAt(pos[0]++)) {
            if (c == '\\') {
                char e = json.charAt(pos[0]++);
                if (e == 'u') {
                    text.append((char) Integer.parseInt(json.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                } else {
                    text.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    private static boolean next(String json, int[] pos, char c) {
        skipSpace(json, pos);
        if (json.charAt(pos[0]) == c) {
            pos[0]++;
            return true;
        }
        return false;
    }

    private static void expect(String json, int[] pos, char c) {
        if (!next(json, pos, c)) {
            throw new IllegalArgumentException("'" + c + "' expected at " + pos[0] + " in JSON: " + json);
        }
    }

    private static void skipSpace(String json, int[] pos) {
        while (pos[0] < json.length() && Character.isWhitespace(json.charAt(pos[0]))) {
            pos[0]++;
        }
    }
}
