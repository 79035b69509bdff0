/* Stand-in for the kd.bos platform: listens to row clicks; a listener may leave them unhandled. */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
