/* Stand-in for the kd.bos platform: a bill or basedata entity with its entries and, for a form, its plug-ins, operations and extra controls. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.DataEntityProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> entities = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        entities.put(name, this);
    }

    /** This entity under its own name, and each entry under its key. */
    public Map<String, EntityType> getAllEntities() {
        return entities;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getOperations() {
        return operations;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    /** The field of that name on the header or on any entry, or null. */
    public DataEntityProperty findAnyProperty(String name) {
        for (EntityType entity : entities.values()) {
            if (entity.findProperty(name) != null) {
                return entity.findProperty(name);
            }
        }
        return null;
    }
}
