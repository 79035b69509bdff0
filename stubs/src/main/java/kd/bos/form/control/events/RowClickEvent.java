/* Stand-in for the kd.bos platform: a click on an entry row; the source is the grid. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    public RowClickEvent(Object source) {
        super(source);
    }
}
