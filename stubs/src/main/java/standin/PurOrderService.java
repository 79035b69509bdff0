/* Stand-in for the pm app's purchase-order service: fills what a new purchase order leaves blank. */
package standin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PurOrderService {

    /** Gives each bill status A (saved) and today's date where they are blank, and returns them. */
    public List<DynamicObject> batchSetPODefValue(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            if (bill.get("billstatus") == null) {
                bill.set("billstatus", "A");
            }
            if (bill.get("biztime") == null) {
                bill.set("biztime", new Date());
            }
        }
        return bills;
    }
}
