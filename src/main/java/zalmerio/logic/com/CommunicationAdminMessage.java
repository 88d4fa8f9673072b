package zalmerio.logic.com;

/**
 * An admin message that also carries a time stamp, for example the time of the last model sent
 * with "Finished" (0 when none was seen, -1 when not known).
 */
public class CommunicationAdminMessage extends CommunicationMessage
{
    static final long serialVersionUID = 4417903851665200532L;

    protected long timestamp;

    public CommunicationAdminMessage( long timestamp, int type, Object data )
    {
        super( type, data );
        this.timestamp = timestamp;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public String toString()
    {
        return super.toString() + ", timestamp=" + timestamp;
    }
}
