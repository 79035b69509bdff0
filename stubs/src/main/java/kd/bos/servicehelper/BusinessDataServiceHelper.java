/* Stand-in for the kd.bos platform: loads whole records, with their references, from the in-memory store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {

    /** The first record that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return Store.select(entity, filters).stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingleFromCache(entity, filters);
    }

    /** The records that pass the filters, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        Store.select(entity, filters).forEach(r -> records.put(r.getPkValue(), r));
        return records;
    }

    /** Replaces each basedata id held by the records, and by their entry rows, with the record it names. */
    public static void loadRefence(Object[] records, IDataEntityType type) {
        for (Object record : records) {
            for (EntityType entity : ((MainEntityType) type).getAllEntities().values()) {
                Iterable<DynamicObject> rows = entity == type ? List.of((DynamicObject) record)
                        : ((DynamicObject) record).getDynamicObjectCollection(entity.getName());
                for (DynamicObject row : rows) {
                    for (DataEntityProperty property : entity.getProperties().values()) {
                        if (property.isBasedata()) {
                            row.set(property.getName(), row.get(property.getName()));
                        }
                    }
                }
            }
        }
    }
}
