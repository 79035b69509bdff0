/* Stand-in for the kd.bd.mpdm app's helper: a basedata value of a form's row. */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class DynamicObjDataUtil {

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int row) {
        return (DynamicObject) model.getValue(key, row);
    }
}
