// Stand-in for the platform's DynamicObjectType: an entity, entry or flat-row type built from the metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectType implements Serializable {
    /** kind: text, combo, mltext, int, long, decimal, boolean, date, ref, mulref, entry; target: referenced entity. */
    public static final class Property implements IDataEntityProperty, Serializable {
        public final String name;
        public final String kind;
        public final String target;
        public DynamicObjectType itemType;

        Property(String name, String kind, String target) {
            this.name = name;
            this.kind = kind;
            this.target = target;
        }

        @Override
        public String getName() {
            return name;
        }

        public boolean isCollection() {
            return "entry".equals(kind) || "mulref".equals(kind);
        }

        public DynamicObjectType targetType() {
            return EntityMetadataCache.getDataEntityType(target);
        }
    }

    private final String name;
    /** The entity this type belongs to (its own name for a header). */
    public final String entityName;
    /** Flat rows of queryOriginal*: equal only to themselves. */
    public final boolean flat;
    public final Map<String, String> operations = new HashMap<>();
    private final Map<String, Property> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String entityName, boolean flat) {
        this.name = name;
        this.entityName = entityName;
        this.flat = flat;
    }

    public String getName() {
        return name;
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public Property getProperty(String name) {
        return properties.get(name);
    }

    public Property addProperty(String name, String kind, String target) {
        return properties.computeIfAbsent(name, n -> new Property(n, kind, target));
    }
}
