/* Stand-in for the kd.bos platform: an operation that has run; the source is the operation. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.AbstractOperate;

public class AfterDoOperationEventArgs extends EventObject {

    public AfterDoOperationEventArgs(AbstractOperate source) {
        super(source);
    }

    public String getOperateKey() {
        return ((AbstractOperate) getSource()).getOperateKey();
    }
}
