// Stand-in for the platform's DynamicObject: a header, entry row or flat row whose properties follow its type's metadata.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;

public class DynamicObject implements Serializable {
    final DynamicObjectType type;
    final Map<String, Object> values = new HashMap<>();
    /** The properties a partial select loaded (others may not be read or written); null when all are held. */
    Set<String> held;

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return type == null ? values.get("id") : type.getProperty("id") == null ? null : get("id");
    }

    public boolean containsProperty(String name) {
        Property p = type == null ? null : property(name);
        return type == null ? values.containsKey(name) : p != null && (held == null || held.contains(p.name));
    }

    public Object get(String name) {
        if (type == null) {
            return values.get(name);
        }
        Property p = property(name);
        if (p == null) {
            DynamicObject head = head(name);
            return head == null ? null : head.get(name.substring(name.indexOf('.') + 1));
        }
        checkHeld(p);
        Object v = values.get(p.name);
        if (!p.name.equals(name)) {
            return v == null ? null : ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            switch (p.kind) {
                case "text":
                    return "";
                case "int":
                    return 0;
                case "long":
                    return 0L;
                case "boolean":
                    return false;
                case "entry":
                case "mulref":
                    v = new DynamicObjectCollection(p.itemType);
                    values.put(p.name, v);
                    break;
                default:
                    break;
            }
        }
        return v;
    }

    public void set(String name, Object value) {
        if (type == null) {
            values.put(name, value);
            return;
        }
        Property p = property(name);
        if (p == null) {
            DynamicObject head = head(name);
            if (head == null) {
                throw new IllegalArgumentException("Cannot set " + name + " on " + type.getName() + ": the reference is empty");
            }
            head.set(name.substring(name.indexOf('.') + 1), value);
            return;
        }
        checkHeld(p);
        values.put(p.name, convert(p, value));
    }

    public String getString(String name) {
        Object v = get(name);
        Property p = type == null ? null : property(name);
        return v == null && p != null && "mltext".equals(p.kind) ? "" : text(v);
    }

    public long getLong(String name) {
        return number(get(name)).longValue();
    }

    public int getInt(String name) {
        return number(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        return bool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : number(v);
    }

    public Date getDate(String name) {
        return date(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        if (type == null) {
            return (DynamicObjectCollection) values.computeIfAbsent(name, n -> new DynamicObjectCollection());
        }
        return (DynamicObjectCollection) get(name);
    }

    /** Loaded base data and rows are equal when they are the same entity row (same type and pk). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicObject) || type == null || type.flat || ((DynamicObject) o).type == null) {
            return false;
        }
        DynamicObject other = (DynamicObject) o;
        Object pk = getPkValue();
        return pk instanceof Long && (Long) pk != 0L && pk.equals(other.getPkValue())
                && type.getName().equals(other.type.getName()) && type.entityName.equals(other.type.entityName);
    }

    @Override
    public int hashCode() {
        Object pk = type == null || type.flat ? null : getPkValue();
        return pk instanceof Long && (Long) pk != 0L ? Objects.hash(type.entityName, type.getName(), pk) : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return type == null || type.flat ? String.valueOf(values) : type.getName() + "[" + getPkValue() + "]";
    }

    private Property property(String name) {
        Property p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = type.getProperty(name.substring(0, name.length() - 3));
            return p != null && "ref".equals(p.kind) ? p : null;
        }
        return p;
    }

    /** The referenced object a dotted path starts with ("evaltemp" of "evaltemp.id"), or null when it is empty. */
    private DynamicObject head(String name) {
        int dot = name.indexOf('.');
        Property p = dot > 0 ? type.getProperty(name.substring(0, dot)) : null;
        if (p == null || !"ref".equals(p.kind)) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property '" + name + "'");
        }
        return (DynamicObject) get(p.name);
    }

    private void checkHeld(Property p) {
        if (held != null && !held.contains(p.name)) {
            throw new IllegalStateException("Property '" + p.name + "' of " + type.getName()
                    + " was not in the select list of the query that loaded it");
        }
    }

    static Object convert(Property p, Object v) {
        switch (p.kind) {
            case "text":
            case "combo":
                return text(v);
            case "mltext":
                if (v instanceof Map) {
                    v = ((Map<?, ?>) v).values().stream().filter(Objects::nonNull).findFirst().orElse(null);
                }
                return v == null || v instanceof LocaleString ? v : new LocaleString(text(v));
            case "int":
                return number(v).intValue();
            case "long":
                return number(v).longValue();
            case "decimal":
                return v == null ? null : number(v);
            case "boolean":
                return bool(v);
            case "date":
                return date(v);
            case "ref":
                if (v instanceof DynamicObject) {
                    return v;
                }
                long id = number(v).longValue();
                return id == 0L ? null : MemoryStore.loadRef(p.target, id);
            default:
                DynamicObjectCollection rows = new DynamicObjectCollection(p.itemType);
                for (Object item : v == null ? List.of() : v instanceof Iterable ? (Iterable<?>) v : List.of(v)) {
                    if (item instanceof DynamicObject && (((DynamicObject) item).type == p.itemType || "entry".equals(p.kind))) {
                        rows.add((DynamicObject) item);
                    } else if ("mulref".equals(p.kind)) {
                        rows.addNew().set("fbasedataid", item);
                    } else {
                        throw new IllegalArgumentException("Entry " + p.name + " takes rows, not " + item);
                    }
                }
                return rows;
        }
    }

    static String text(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v instanceof DynamicObject ? text(((DynamicObject) v).getPkValue()) : v.toString();
    }

    static BigDecimal number(Object v) {
        if (v == null || (v instanceof String && ((String) v).isBlank())) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v instanceof DynamicObject ? number(((DynamicObject) v).getPkValue()) : new BigDecimal(v.toString().trim());
    }

    static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(text(v)) || "true".equalsIgnoreCase(text(v));
    }

    static Date date(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }
}
