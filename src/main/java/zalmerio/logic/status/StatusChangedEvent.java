/*
 * Event that carries the previous and new Status, a context object and a type string, in addition
 * to the EventObject source. StatusLogic fires it to each StatusChangedListener.
 */
package zalmerio.logic.status;

import java.util.EventObject;

public class StatusChangedEvent extends EventObject
{
    private static final long serialVersionUID = 8216387634958680348L;
    protected Object contextSource;
    protected Status oldStatus;
    protected Status newStatus;
    protected String statusType;

    /**
     * Leaves both statuses and the context source null; they can be set later through the setters.
     * statusType has no setter and stays fixed after construction.
     */
    public StatusChangedEvent( Object source, String statusType )
    {
        super(source);
        this.statusType = statusType;
    }

    public StatusChangedEvent(Object source, Status oldStatus, Status newStatus,
                              Object contextSource, String statusType)
    {
        super(source);
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.contextSource = contextSource;
        this.statusType = statusType;
    }

    public Status getNewStatus()
    {
        return newStatus;
    }

    public void setNewStatus(Status status)
    {
        this.newStatus = status;
    }

    public Status getOldStatus()
    {
        return oldStatus;
    }

    public void setOldStatus(Status oldStatus)
    {
        this.oldStatus = oldStatus;
    }

    public Object getContextSource()
    {
        return contextSource;
    }

    public void setContextSource(Object contextSource)
    {
        this.contextSource = contextSource;
    }

    public String getStatusType()
    {
        return statusType;
    }


}
