// Stand-in for the platform's database: one in-memory table per entity for the JVM; loads give copies, filters are QFilters.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.commons.lang3.ObjectUtils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Stored rows are DynamicObjects of the full type whose references hold the referenced id (a Long);
 * loads copy them out with references resolved from the store.
 */
public final class MemoryStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

    /** Typed objects; with a select list, partial objects holding the pk and the selected properties. */
    public static synchronized DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> rows = match(entity, filters);
        sort(rows, orderBy, (row, path) -> first(values(row, path, Map.of())));
        Map<String, Object> tree = select == null ? null : selectTree(type, select);
        Map<String, DynamicObject> refs = new HashMap<>();
        DynamicObject[] out = new DynamicObject[rows.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = copyOut(rows.get(i), new DynamicObject(type), refs);
            if (tree != null) {
                trim(out[i], tree);
            }
        }
        return out;
    }

    /** Flat rows named by the select text or its alias, one per combination of the selected entry rows. */
    public static synchronized DynamicObjectCollection queryFlat(String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObjectType flat = new DynamicObjectType(entity, entity, true);
        List<String[]> columns = new ArrayList<>();
        List<String> collections = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            List<String> segs = canon(type, words[0]);
            String name = words[words.length - 1];
            flat.addProperty(name, flatKind(type, segs, collections), null);
            columns.add(new String[]{String.join(".", segs), name});
        }
        collections.sort(Comparator.comparingInt(path -> path.split("\\.").length));
        List<Found> found = new ArrayList<>();
        for (DynamicObject root : table(entity).values()) {
            for (Map<String, DynamicObject> bound : expand(root, collections)) {
                if (matches(root, filters, bound)) {
                    DynamicObject row = new DynamicObject(flat);
                    for (String[] column : columns) {
                        row.values.put(column[1], first(values(root, column[0], bound)));
                    }
                    found.add(new Found(row, root, bound));
                }
            }
        }
        sort(found, orderBy, (f, path) -> flat.getProperty(path) != null ? f.row().get(path) : first(values(f.root(), path, f.bound())));
        DynamicObjectCollection out = new DynamicObjectCollection(flat);
        found.forEach(f -> out.add(f.row()));
        return out;
    }

    /** A flat row with the stored row and entry rows it came from (to order by fields not selected). */
    private record Found(DynamicObject row, DynamicObject root, Map<String, DynamicObject> bound) {
    }

    public static synchronized DynamicObject loadById(String entity, Object pk) {
        DynamicObject row = table(entity).get(toPk(pk));
        return row == null ? null : copyOut(row, new DynamicObject(row.type), new HashMap<>());
    }

    /** The referenced row for a reference set by id; an unknown id gives an object holding just that id. */
    static synchronized DynamicObject loadRef(String entity, long id) {
        DynamicObject row = loadById(entity, id);
        return row != null ? row : stub(entity, id);
    }

    public static synchronized int count(String entity, QFilter[] filters) {
        return match(entity, filters).size();
    }

    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.type.entityName;
        Long pk = (Long) obj.values.get("id");
        Map<Long, DynamicObject> table = table(entity);
        DynamicObject old = table.get(pk);
        table.put(pk, old == null || obj.held == null ? copyIn(obj) : merge(old, obj));
        TX.recordUndo(() -> restore(entity, pk, old));
    }

    public static synchronized boolean deleteById(String entity, Object pk) {
        Long id = toPk(pk);
        DynamicObject old = table(entity).remove(id);
        if (old != null) {
            TX.recordUndo(() -> restore(entity, id, old));
        }
        return old != null;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : match(entity, filters)) {
            n += deleteById(entity, row.values.get("id")) ? 1 : 0;
        }
        return n;
    }

    /** A pk as Long: numbers, digit strings and objects (their pk); null for anything else. */
    public static Long toPk(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        try {
            return pk == null ? null : DynamicObject.number(pk).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Equality by meaning: Long 5, Integer 5 and "5" are equal, a reference equals its id, null equals "". */
    public static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        boolean emptyA = ObjectUtils.isEmpty(a);
        boolean emptyB = ObjectUtils.isEmpty(b);
        return emptyA || emptyB ? emptyA && emptyB : compare(a, b) == 0;
    }

    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            // Null sorts before every value, so it comes first ascending and last with desc; SQL
            // databases differ on where they place nulls.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return DynamicObject.number(a).compareTo(DynamicObject.number(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        // Text compares with String.compareTo, by UTF-16 code units and case-sensitively, so text
        // "10" sorts before "9" and "B" before "a"; a database orders text by its collation.
        return a.toString().compareTo(b.toString());
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return DynamicObject.number(v);
        }
        return v == null || v instanceof Date ? v : DynamicObject.text(v);
    }

    private static Map<Long, DynamicObject> table(String entity) {
        EntityMetadataCache.getDataEntityType(entity);
        // Each table is a LinkedHashMap, so rows matched without an order-by come out in insertion
        // order. An updated row keeps its place, and a row put back after a delete goes to the
        // end. A SQL database promises no row order without ORDER BY.
        return TABLES.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    private static synchronized void restore(String entity, Long pk, DynamicObject old) {
        if (old == null) {
            table(entity).remove(pk);
        } else {
            table(entity).put(pk, old);
        }
    }

    private static DynamicObject stub(String entity, long id) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.values.put("id", id);
        return obj;
    }

    private static List<DynamicObject> match(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (matches(row, filters, Map.of())) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bound) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(path -> values(row, path, bound))) {
                return false;
            }
        }
        return true;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static <T> void sort(List<T> list, String orderBy, BiFunction<T, String, Object> key) {
        Comparator<T> order = null;
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                Comparator<T> c = (x, y) -> compare(key.apply(x, words[0]), key.apply(y, words[0]));
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
        }
        // List.sort is stable, so rows equal on every order-by key keep insertion order, whereas a
        // database leaves the order of such ties unspecified.
        if (order != null) {
            list.sort(order);
        }
    }

    /** Path segments with bare sub-entry or entry field names completed ("indicatorsubentry.x" -> "contententryentity.indicatorsubentry.x"). */
    private static List<String> canon(DynamicObjectType type, String path) {
        List<String> segs = new ArrayList<>();
        DynamicObjectType cur = type;
        for (String seg : path.trim().split("\\.")) {
            Property p = cur == null ? null : cur.getProperty(seg);
            if (p == null && cur != null && seg.endsWith("_id") && isRef(cur.getProperty(seg.substring(0, seg.length() - 3)))) {
                segs.add(seg);
                cur = null;
                continue;
            }
            if (p == null && cur != null) {
                List<String> chain = findInEntries(cur, seg);
                for (String entry : chain == null ? List.<String>of() : chain) {
                    segs.add(entry);
                    cur = cur.getProperty(entry).itemType;
                }
                p = cur.getProperty(seg);
            }
            if (p == null) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property '" + path + "'");
            }
            segs.add(seg);
            cur = p.isCollection() ? p.itemType : isRef(p) ? p.targetType() : null;
        }
        return segs;
    }

    private static List<String> findInEntries(DynamicObjectType type, String name) {
        for (var p : type.getProperties()) {
            Property entry = (Property) p;
            if ("entry".equals(entry.kind)) {
                List<String> chain = entry.itemType.getProperty(name) != null ? new ArrayList<>() : findInEntries(entry.itemType, name);
                if (chain != null) {
                    chain.add(0, entry.name);
                    return chain;
                }
            }
        }
        return null;
    }

    private static boolean isRef(Property p) {
        return p != null && "ref".equals(p.kind);
    }

    /** Kind of a flat column; collects the entry/multi-select paths (not behind a reference) the column runs through. */
    private static String flatKind(DynamicObjectType type, List<String> segs, List<String> collections) {
        DynamicObjectType cur = type;
        Property p = null;
        String path = "";
        boolean viaRef = false;
        for (String seg : segs) {
            p = cur == null ? null : cur.getProperty(seg);
            if (p == null) {
                return "long";
            }
            path = path.isEmpty() ? seg : path + "." + seg;
            if (p.isCollection() && !viaRef && !collections.contains(path)) {
                collections.add(path);
            }
            viaRef |= isRef(p);
            cur = p.isCollection() ? p.itemType : isRef(p) ? p.targetType() : null;
        }
        return p.isCollection() || isRef(p) ? "long" : "mltext".equals(p.kind) ? "text" : p.kind;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject root, List<String> collections) {
        List<Map<String, DynamicObject>> all = new ArrayList<>();
        all.add(new HashMap<>());
        for (String path : collections) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> bound : all) {
                int dot = path.lastIndexOf('.');
                DynamicObject owner = dot < 0 ? root : bound.get(path.substring(0, dot));
                List<DynamicObject> rows = owner == null ? null : (DynamicObjectCollection) owner.values.get(path.substring(dot + 1));
                // an empty entry gives one combination, bound to no row
                for (DynamicObject row : rows == null || rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                    Map<String, DynamicObject> m = new HashMap<>(bound);
                    m.put(path, row);
                    next.add(m);
                }
            }
            all = next;
        }
        return all;
    }

    /** The values a path reaches in a stored row: every row of an entry unless the entry is bound to one row. */
    private static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(row, canon(row.type, path), 0, "", bound, out);
        return out;
    }

    private static void walk(DynamicObject row, List<String> segs, int i, String prefix, Map<String, DynamicObject> bound, List<Object> out) {
        String seg = segs.get(i);
        boolean last = i == segs.size() - 1;
        Property p = row.type.getProperty(seg);
        if (p == null) {
            out.add(row.values.get(seg.substring(0, seg.length() - 3)));
            return;
        }
        Object v = row.values.get(seg);
        String path = prefix.isEmpty() ? seg : prefix + "." + seg;
        if (p.isCollection()) {
            Collection<?> rows = bound.containsKey(path) ? (bound.get(path) == null ? List.of() : List.of(bound.get(path)))
                    : v == null ? List.of() : (Collection<?>) v;
            for (Object r : rows) {
                DynamicObject child = (DynamicObject) r;
                if (last) {
                    out.add(child.values.get("entry".equals(p.kind) ? "id" : "fbasedataid"));
                } else {
                    walk(child, segs, i + 1, path, bound, out);
                }
            }
        } else if (isRef(p) && !last) {
            DynamicObject target = v == null ? null : table(p.target).get(v);
            if (target != null) {
                walk(target, segs, i + 1, path, bound, out);
            } else {
                out.add(v != null && i + 2 == segs.size() && "id".equals(segs.get(i + 1)) ? v : null);
            }
        } else if (v == null) {
            out.add("text".equals(p.kind) || "combo".equals(p.kind) || "mltext".equals(p.kind) ? ""
                    : "int".equals(p.kind) || "long".equals(p.kind) ? (Object) 0L : "boolean".equals(p.kind) ? (Object) false : null);
        } else {
            out.add(v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
        }
    }

    /** Select list as a tree: property -> Boolean.TRUE, or for an entry the tree of its rows ("*": whole rows). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> selectTree(DynamicObjectType type, String select) {
        Map<String, Object> root = new HashMap<>();
        for (String item : select.split(",")) {
            String path = item.trim().split("\\s+")[0];
            if (path.isEmpty()) {
                continue;
            }
            Map<String, Object> node = root;
            DynamicObjectType cur = type;
            List<String> segs = canon(type, path);
            for (int i = 0; i < segs.size(); i++) {
                Property p = cur.getProperty(segs.get(i));
                if (p == null || !"entry".equals(p.kind)) {
                    node.putIfAbsent(p == null ? segs.get(i).substring(0, segs.get(i).length() - 3) : p.name, Boolean.TRUE);
                    break;
                }
                node = (Map<String, Object>) node.compute(p.name, (k, old) -> old instanceof Map ? old : new HashMap<>());
                if (i == segs.size() - 1) {
                    node.put("*", Boolean.TRUE);
                }
                cur = p.itemType;
            }
        }
        return root;
    }

    @SuppressWarnings("unchecked")
    private static void trim(DynamicObject obj, Map<String, Object> tree) {
        if (tree.containsKey("*")) {
            return;
        }
        Set<String> held = new HashSet<>(tree.keySet());
        held.add("id");
        if (obj.type.getProperty("seq") != null) {
            held.add("seq");
        }
        obj.values.keySet().retainAll(held);
        obj.held = held;
        tree.forEach((name, sub) -> {
            if (sub instanceof Map) {
                obj.getDynamicObjectCollection(name).forEach(row -> trim(row, (Map<String, Object>) sub));
            }
        });
    }

    private static DynamicObject copyOut(DynamicObject stored, DynamicObject obj, Map<String, DynamicObject> refs) {
        stored.values.forEach((name, v) -> {
            Property p = stored.type.getProperty(name);
            if (v != null && isRef(p)) {
                String key = p.target + "#" + v;
                DynamicObject ref = refs.get(key);
                if (ref == null) {
                    DynamicObject row = table(p.target).get(v);
                    ref = row == null ? stub(p.target, (Long) v) : new DynamicObject(row.type);
                    refs.put(key, ref);
                    if (row != null) {
                        copyOut(row, ref, refs);
                    }
                }
                v = ref;
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(p.itemType);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(copyOut(r, new DynamicObject(r.type), refs));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            obj.values.put(name, v);
        });
        return obj;
    }

    private static DynamicObject copyIn(DynamicObject obj) {
        DynamicObject stored = new DynamicObject(obj.type);
        obj.values.forEach((name, v) -> stored.values.put(name, in(obj.type.getProperty(name), v)));
        return stored;
    }

    private static Object in(Property p, Object v) {
        if (v instanceof DynamicObject && isRef(p)) {
            Long id = toPk(v);
            return id == null || id == 0L ? null : id;
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(p.itemType);
            ((DynamicObjectCollection) v).forEach(r -> rows.add(copyIn(r)));
            return rows;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    /** A partially loaded object writes only what it holds; its entry rows are matched to the stored ones by id. */
    private static DynamicObject merge(DynamicObject stored, DynamicObject obj) {
        DynamicObject out = new DynamicObject(stored.type);
        out.values.putAll(stored.values);
        for (String name : obj.held) {
            Property p = obj.type.getProperty(name);
            Object v = obj.values.get(name);
            if ("entry".equals(p.kind) && v != null) {
                Map<Object, DynamicObject> old = new HashMap<>();
                Object storedRows = stored.values.get(name);
                if (storedRows != null) {
                    ((DynamicObjectCollection) storedRows).forEach(r -> old.put(r.values.get("id"), r));
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(p.itemType);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    DynamicObject o = old.get(r.values.get("id"));
                    rows.add(o != null && r.held != null ? merge(o, r) : copyIn(r));
                }
                out.values.put(name, rows);
            } else {
                out.values.put(name, in(p, v));
            }
        }
        return out;
    }

    private static void assignIds(DynamicObject obj) {
        Long id = toPk(obj.values.get("id"));
        if (obj.type.getProperty("id") != null && (id == null || id == 0L)) {
            obj.values.put("id", ID.genLongId());
        }
        obj.values.forEach((name, v) -> {
            if (v != null && "entry".equals(obj.type.getProperty(name).kind)) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (DynamicObject.number(row.values.get("seq")).intValue() == 0) {
                        row.values.put("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        });
    }
}
