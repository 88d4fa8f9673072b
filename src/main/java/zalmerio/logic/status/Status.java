package zalmerio.logic.status;

import java.io.Serializable;

/**
 * The status of a logic object (a transaction, routine or edge): a status code. Subclasses
 * compare statuses by their code.
 */
public class Status implements Serializable
{
    static final long serialVersionUID = 2740151813260493722L;

    protected int status;

    public Status()
    {
    }

    public Status( int status )
    {
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }

    public String toString()
    {
        return String.valueOf( status );
    }
}
