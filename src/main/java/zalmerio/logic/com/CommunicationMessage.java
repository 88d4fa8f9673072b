package zalmerio.logic.com;

import java.io.Serializable;

/**
 * A message passed between the logic engine parts through a publisher: its type (see
 * CommunicationMessageConstants: 1 data, 2 admin) and its data (a model for data messages, a
 * text such as "Finished" for admin messages).
 */
public class CommunicationMessage implements Serializable
{
    static final long serialVersionUID = -1952307719543820441L;

    protected int type;
    protected Object data;

    public CommunicationMessage( int type, Object data )
    {
        this.type = type;
        this.data = data;
    }

    public int getType()
    {
        return type;
    }

    public Object getData()
    {
        return data;
    }

    public String toString()
    {
        return "type=" + type + ", data=" + data;
    }
}
