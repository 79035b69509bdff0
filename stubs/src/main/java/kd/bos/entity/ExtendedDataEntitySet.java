/* Stand-in for the kd.bos platform: a conversion's target bills, by entity key. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, List.of()).toArray(new ExtendedDataEntity[0]);
    }

    /** Replaces the contents with these bills, under the type's name. */
    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        entities.clear();
        List<ExtendedDataEntity> list = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            list.add(new ExtendedDataEntity(dataEntity));
        }
        entities.put(type.getName(), list);
    }
}
