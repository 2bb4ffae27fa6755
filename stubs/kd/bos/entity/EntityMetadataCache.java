// Stand-in for the platform's entity metadata: reads classpath entity/<name>.entity into a DynamicObjectType.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;

public final class EntityMetadataCache {
    private static final Set<String> KINDS = Set.of("text", "combo", "mltext", "int", "long", "decimal", "boolean",
            "date", "ref", "mulref", "entry");
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    public static DynamicObjectType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::read);
    }

    private static DynamicObjectType read(String entity) {
        String file = "entity/" + entity + ".entity";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader == null ? null : loader.getResourceAsStream(file);
        if (in == null) {
            in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file);
        }
        if (in == null) {
            throw new IllegalArgumentException("No entity metadata on the classpath: " + file);
        }
        DynamicObjectType root = new DynamicObjectType(entity, entity, false);
        root.addProperty("id", "long", null);
        // children of an entry are indented 2 more than the entry
        Deque<Level> stack = new ArrayDeque<>();
        stack.push(new Level(-1, root));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String text = line.trim();
                if (text.isEmpty() || text.startsWith("#")) {
                    continue;
                }
                int indent = line.indexOf(text.charAt(0));
                String[] tokens = text.split("\\s+");
                if (indent == 0 && "op".equals(tokens[0]) && tokens.length == 3) {
                    root.operations.put(tokens[1], tokens[2]);
                    continue;
                }
                if (tokens.length < 2 || !KINDS.contains(tokens[1])
                        || (tokens[1].endsWith("ref") != (tokens.length == 3))) {
                    throw new IllegalArgumentException("Bad line in " + file + ": " + line);
                }
                while (stack.peek().indent() >= indent) {
                    stack.pop();
                }
                Property property = stack.peek().type().addProperty(tokens[0], tokens[1], tokens.length == 3 ? tokens[2] : null);
                if ("entry".equals(tokens[1])) {
                    property.itemType = new DynamicObjectType(tokens[0], entity, false);
                    property.itemType.addProperty("id", "long", null);
                    property.itemType.addProperty("seq", "int", null);
                    stack.push(new Level(indent, property.itemType));
                } else if ("mulref".equals(tokens[1])) {
                    property.itemType = new DynamicObjectType(tokens[0], entity, false);
                    property.itemType.addProperty("fbasedataid", "ref", tokens[2]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return root;
    }

    private record Level(int indent, DynamicObjectType type) {
    }
}
