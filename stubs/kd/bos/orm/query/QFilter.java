// Stand-in for the platform's QFilter: a condition on a (dotted) property, combined left to right with and/or.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.MemoryStore;

public class QFilter implements Serializable {
    private static final Set<String> OPERATORS = Set.of("=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like",
            "is null", "is not null");
    private final String property;
    private final String cp;
    private final Object value;
    /** {"and"|"or", QFilter} in the order they were added. */
    private final List<Object[]> links = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
        if (!OPERATORS.contains(this.cp)) {
            throw new IllegalArgumentException("Unknown QFilter operator: " + cp);
        }
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        links.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        links.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Evaluates against the values each property path reaches (true when one of them matches). */
    public boolean test(Function<String, List<Object>> values) {
        // The platform's QFilter is turned by its ORM into a database query, while this stub
        // evaluates the filter in Java, so results here follow MemoryStore's comparisons rather
        // than the database's.
        boolean result = values.apply(property).stream().anyMatch(this::matches);
        for (Object[] link : links) {
            QFilter next = (QFilter) link[1];
            result = "and".equals(link[0]) ? result && next.test(values) : result || next.test(values);
        }
        return result;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return MemoryStore.same(v, value);
            case "!=":
            case "<>":
                return !MemoryStore.same(v, value);
            case "in":
                return items().stream().anyMatch(item -> MemoryStore.same(v, item));
            case "not in":
                return items().stream().noneMatch(item -> MemoryStore.same(v, item));
            case "is null":
                return MemoryStore.same(v, null);
            case "is not null":
                return !MemoryStore.same(v, null);
            case "like":
                // Here like treats % and _ as wildcards and matches case-sensitively through a
                // Java regex, whereas the platform leaves like to the database, where case
                // handling depends on that database.
                return v != null && Pattern.compile(("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                        Pattern.DOTALL).matcher(v.toString()).matches();
            default:
                if (v == null || value == null) {
                    return false;
                }
                int c = MemoryStore.compare(v, value);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private List<Object> items() {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value != null && value.getClass().isArray()
                ? items() : value));
        links.forEach(link -> text.insert(0, "(").append(") ").append(link[0]).append(" ").append(link[1]));
        return text.toString();
    }
}
