/* Stand-in for the kd.bos platform: one field of an entity, typed as its metadata file says. */
package kd.bos.dataentity.metadata;

import java.math.BigDecimal;
import java.util.Set;

public class DataEntityProperty {
    private static final Set<String> SIMPLE = Set.of("text", "long", "int", "decimal", "date", "boolean");
    private final String name;
    private final String type;
    private final IDataEntityType owner;

    public DataEntityProperty(String name, String type, IDataEntityType owner) {
        this.name = name;
        this.type = type;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    /** A simple type, or the name of the entity a basedata field refers to. */
    public String getType() {
        return type;
    }

    public IDataEntityType getOwner() {
        return owner;
    }

    public boolean isBasedata() {
        return !SIMPLE.contains(type);
    }

    public Object initialValue() {
        return "decimal".equals(type) ? BigDecimal.ZERO : null;
    }

    /** Reads a value written as text in a data file. */
    public Object parse(String text) {
        if (text.isEmpty()) {
            return initialValue();
        }
        switch (type) {
            case "text": return text;
            case "int": return Integer.valueOf(text);
            case "decimal": return new BigDecimal(text);
            case "boolean": return Boolean.valueOf(text);
            default: return Long.valueOf(text);
        }
    }
}
