/* Stand-in for the kd.bos platform: saves bills to the in-memory store; a new bill gets status A (saved). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

public class SaveServiceHelper {

    public static OperationResult saveOperate(String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            if (bill.getDataEntityType().findProperty("billstatus") != null && bill.getString("billstatus") == null) {
                bill.set("billstatus", "A");
            }
            result.getSuccessPkIds().add(Store.save(bill));
        }
        return result;
    }
}
