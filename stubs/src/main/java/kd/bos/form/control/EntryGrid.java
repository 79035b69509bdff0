/* Stand-in for the kd.bos platform: the grid of an entry, with its selected rows and row-click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> listeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    /** What a user's click on a row does: selects it, or nothing for -1, and tells the listeners. */
    public void click(int row) {
        selectRows = row < 0 ? new int[0] : new int[]{row};
        RowClickEvent event = new RowClickEvent(this);
        listeners.forEach(l -> l.entryRowClick(event));
    }
}
