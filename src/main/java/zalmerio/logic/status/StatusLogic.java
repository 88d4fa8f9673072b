/*
 * Keeps a list of status listeners and notifies them in the order they registered; both helper
 * methods build an event with this object as its source and pass it to every listener.
 */
package zalmerio.logic.status;

import java.util.ArrayList;

import zalmerio.logic.rules.RuleEvent;

public class StatusLogic implements Cloneable
{
    /**
     * Result codes for a status change: no change, changed, or error.
     */
    public static final int STATUS_NO_CHANGE = 0;
    public static final int STATUS_CHANGE = 1;
    public static final int STATUS_CHANGE_ERROR = -1;


    protected ArrayList listenerList = new ArrayList();

    /**
     * Uses equals, so registering the same listener twice has no effect.
     */
    public void addStatusChangedListener(StatusChangedListener l)
    {
        if (!listenerList.contains(l))
        {
            listenerList.add(l);
        }
    }

    public void removeStatusChangedListener(StatusChangedListener l)
    {
        listenerList.remove(l);
    }

    protected void fireStatusChanged(StatusChangedEvent event)
    {
        // Listeners run on the caller's thread; if one throws, the listeners after it are not
        // called.
        for (int i = 0; i < listenerList.size(); i++)
        {
            StatusChangedListener l = (StatusChangedListener) listenerList.get(i);
            l.statusChanged(event);
        }
    }

    protected void fireStatusChanged(Status oldStatus, Status newStatus,
                                     Object contextSource, String statusType)
    {
        fireStatusChanged(new StatusChangedEvent(this, oldStatus, newStatus, contextSource, statusType));
    }
    
    protected void fireRuleStatusChanged( Status oldStatus, Status newStatus,
            Object contextSource, String statusType, RuleEvent cause )
    {
        fireStatusChanged( new RuleStatusChangedEvent( this, oldStatus, newStatus, contextSource, statusType, cause ) );
    }

    @Override
    public Object clone()
    {
        try {
            StatusLogic obj = (StatusLogic) super.clone();

            // The clone gets its own copy of the list, so adding or removing listeners on one
            // object does not affect the other. The listener objects themselves are shared,
            // because ArrayList.clone makes a shallow copy.
            obj.listenerList = (ArrayList) listenerList.clone();

            return obj;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

}
