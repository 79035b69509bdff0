/* Stand-in for the kd.bos platform: an entity or one of its entries, with its fields. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntityType implements IDataEntityType {
    private final String name;
    private final Map<String, DataEntityProperty> properties = new LinkedHashMap<>();

    public EntityType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Map<String, DataEntityProperty> getProperties() {
        return properties;
    }

    /** The field of that name, or null when the entity has none. */
    public DataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
