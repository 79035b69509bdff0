/* Stand-in for the kd.bd.mpdm app's helper: loads a material's purchase record, which holds its masterid. */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class MaterialQueryHelper {

    public static DynamicObject getDataCacheByID(Object id) {
        return Store.find("bd_materialpurchaseinfo", id);
    }
}
