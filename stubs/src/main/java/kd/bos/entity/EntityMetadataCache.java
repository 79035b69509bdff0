/*
 * Stand-in for the kd.bos platform: reads entity metadata from metadata/<entity>.properties on the
 * class path. Each line is field=type, entry fields as entry.field=type; plugins and operations
 * list a form's plug-in classes and operation keys; a type "label" names a label control. Every
 * entity and entry has a Long "id", unless the file types it otherwise.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.DataEntityProperty;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::read);
    }

    private static MainEntityType read(String name) {
        Properties lines = new Properties();
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".properties")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + name);
            }
            lines.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = new MainEntityType(name);
        type.getProperties().put("id", new DataEntityProperty("id", "long", type));
        for (String key : new TreeSet<>(lines.stringPropertyNames())) {
            String value = lines.getProperty(key).trim();
            int dot = key.indexOf('.');
            if ("plugins".equals(key) || "operations".equals(key)) {
                (key.equals("plugins") ? type.getPlugins() : type.getOperations()).addAll(Arrays.asList(value.split("\\s*,\\s*")));
            } else if ("label".equals(value)) {
                type.getControls().put(key, value);
            } else if (dot < 0) {
                type.getProperties().put(key, new DataEntityProperty(key, value, type));
            } else {
                EntityType entry = type.getAllEntities().computeIfAbsent(key.substring(0, dot), EntityType::new);
                entry.getProperties().putIfAbsent("id", new DataEntityProperty("id", "long", entry));
                String field = key.substring(dot + 1);
                entry.getProperties().put(field, new DataEntityProperty(field, value, entry));
            }
        }
        return type;
    }
}
