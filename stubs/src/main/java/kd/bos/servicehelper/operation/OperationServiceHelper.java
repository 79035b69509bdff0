/* Stand-in for the kd.bos platform: runs submit (status A to B) and audit (B to C) on stored bills. */
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

public class OperationServiceHelper {
    /**
     * Only submit and audit exist here, each just a status change. The platform also runs the
     * operation's validations and plug-ins, and this stub does neither.
     */
    private static final Map<String, String[]> STATUS_CHANGES = Map.of("submit", new String[]{"A", "B"}, "audit", new String[]{"B", "C"});

    public static OperationResult executeOperate(String operation, String entity, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        String[] change = STATUS_CHANGES.get(operation);
        for (Object id : ids) {
            DynamicObject bill = Store.find(entity, id);
            if (change == null || bill == null || !change[0].equals(bill.getString("billstatus"))) {
                result.getAllErrorInfo().add(new OperateErrorInfo(entity + " " + id + ": " + operation + " is not possible"
                        + (bill == null ? "" : " in status " + bill.getString("billstatus"))));
            } else {
                bill.set("billstatus", change[1]);
                result.getSuccessPkIds().add(id);
            }
        }
        return result;
    }
}
