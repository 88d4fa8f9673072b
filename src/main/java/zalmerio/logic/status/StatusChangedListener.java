/*
 * Callback that StatusLogic invokes with each status-change event.
 */
package zalmerio.logic.status;

public interface StatusChangedListener
{
    public void statusChanged(StatusChangedEvent event);
}
