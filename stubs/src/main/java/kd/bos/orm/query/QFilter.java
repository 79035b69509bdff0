/* Stand-in for the kd.bos platform: a filter "property cp value" with "=" or "in", joined by and. Values are compared as text. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (!"=".equals(cp) && !"in".equals(cp)) {
            throw new IllegalArgumentException("unsupported compare " + cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        ands.add(new QFilter(property, cp, value));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Every property named by this filter and the filters joined to it. */
    public List<String> getProperties() {
        List<String> names = new ArrayList<>(List.of(property));
        ands.forEach(f -> names.add(f.property));
        return names;
    }

    /** Whether a record passes, given how to read a property of it. */
    public boolean test(Function<String, Object> reader) {
        String actual = text(reader.apply(property));
        Collection<?> wanted = "=".equals(cp) ? Collections.singleton(value) : value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
        return wanted.stream().anyMatch(w -> Objects.equals(actual, text(w))) && ands.stream().allMatch(f -> f.test(reader));
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
