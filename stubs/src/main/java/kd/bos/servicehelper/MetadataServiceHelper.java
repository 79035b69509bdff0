/* Stand-in for the kd.bos platform: entity metadata. */
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class MetadataServiceHelper {

    public static IDataEntityType getDataEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
