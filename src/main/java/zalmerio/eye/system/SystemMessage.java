package zalmerio.eye.system;

import java.io.Serializable;

/**
 * A system message shown to the users (alerts, info and tips) and published
 * as RSS feed items by {@link ZalmeRioSystemMessages}.
 */
public class SystemMessage implements Serializable, Cloneable {

    static final long serialVersionUID = 1L;

    /**
     * key of the message in the messages configuration
     */
    protected String key;

    /**
     * type of the message: alert, info or tip
     */
    protected String type;

    protected String title;

    protected String message;

    protected String linkURL;

    protected String groupId;

    protected String channel;

    protected String user;

    /**
     * time the message was created
     */
    protected long time;

    public SystemMessage()
    {

    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getLinkURL()
    {
        return linkURL;
    }

    public void setLinkURL(String linkURL)
    {
        this.linkURL = linkURL;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    public String getChannel()
    {
        return channel;
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    /**
     * Returns a copy of this message, or null if it cannot be copied.
     */
    protected Object clone()
    {
        try
        {
            return super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            return null;
        }
    }
}
