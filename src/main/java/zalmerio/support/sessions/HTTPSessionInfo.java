/*
 * Carries the details of one HTTP session for support reports: user name, IP, host name, creation
 * time, id and status. init copies these from a SessionInfo. It stores the session id twice: as
 * the inherited id, which HTTPSessionInfoResultData uses as its map key, and as sessionId.
 * getAsXml adds one attribute per field to the element built by SupportInfo, and toString writes
 * the same fields as name=value pairs labelled with the attribute names.
 */
package zalmerio.support.sessions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.SessionInfo;
import zalmerio.support.SupportInfo;

public class HTTPSessionInfo  extends SupportInfo
{
	public static final String HTTP_SESSION_INFO_TAG = "HttpSession";
    public static final String ATT_USER_NAME = "userName";
    public static final String ATT_USER_IP = "userIp";
    public static final String ATT_USER_HOST_NAME = "userHostName";
    public static final String ATT_SESSION_CREATION_TIME = "sessionCreationTime";
    public static final String ATT_SESSION_ID = "sessionId";
    public static final String ATT_SESSION_STATUS = "sessionStatus";

	protected String userName;
	protected String userIp;
	protected String userHostName;
	protected long sessionCreationTime;
	protected String sessionId;
	protected int sessionStatus;
	private static final long serialVersionUID = -2493029181766786327L;
	
	public String getTagName() 
	{
		return HTTP_SESSION_INFO_TAG;
	}
	
    /**
     * sessionInfo must not be null, and every field is overwritten. Call this before adding the
     * object to HTTPSessionInfoResultData, because that class keys entries by the id set here.
     */
    public void init(SessionInfo sessionInfo)
    {
    	setId(sessionInfo.getSessionId());
        setUserName(sessionInfo.getUserName());
        setUserIp(sessionInfo.getUserIp());
        setUserHostName(sessionInfo.getHost());
        setSessionCreationTime(sessionInfo.getCreationTime());
        setSessionId(sessionInfo.getSessionId());
        setSessionStatus(sessionInfo.getStatus());
    }
    
	/**
	 * The element and its base attributes come from super.getAsXml. The numeric fields are written
	 * as decimal strings, for example status 2 becomes "2".
	 */
	public Element getAsXml(Document doc) 
	{
		Element elem = super.getAsXml(doc);
        elem.setAttribute(ATT_USER_NAME, getUserName());
        elem.setAttribute(ATT_USER_IP, getUserIp());
        elem.setAttribute(ATT_USER_HOST_NAME, getUserHostName());
        // The creation time is written as the raw long value with no date formatting, unlike the
        // time fields in ReportInfo and QueryCacheInfo.
        elem.setAttribute(ATT_SESSION_CREATION_TIME, String.valueOf(getSessionCreationTime()));
        elem.setAttribute(ATT_SESSION_ID, getSessionId());
        elem.setAttribute(ATT_SESSION_STATUS, String.valueOf(getSessionStatus()));
        return elem;
	}

	/**
	 * Null fields print as "null". For example, a fresh object gives userName=null, userIp=null,
	 * userHostName=null, sessionCreationTime=0, sessionId=null, sessionStatus=0.
	 */
	public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(HTTPSessionInfo.ATT_USER_NAME);
        buffer.append("=");
        buffer.append(getUserName());
        buffer.append(", ");
        buffer.append(HTTPSessionInfo.ATT_USER_IP);
        buffer.append("=");
        buffer.append(getUserIp());
        buffer.append(", ");
        buffer.append(HTTPSessionInfo.ATT_USER_HOST_NAME);
        buffer.append("=");
        buffer.append(getUserHostName());
        buffer.append(", ");
        buffer.append(HTTPSessionInfo.ATT_SESSION_CREATION_TIME);
        buffer.append("=");
        buffer.append(String.valueOf(getSessionCreationTime()));
        buffer.append(", ");
        buffer.append(HTTPSessionInfo.ATT_SESSION_ID);
        buffer.append("=");
        buffer.append(getSessionId());
        buffer.append(", ");
        buffer.append(HTTPSessionInfo.ATT_SESSION_STATUS);
        buffer.append("=");
        buffer.append(String.valueOf(getSessionStatus()));
        return buffer.toString();
    }
    
    /* **************************************************************************************
     * ********************************* Setters/getters ************************************
     */
    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getUserIp()
    {
        return userIp;
    }

    public void setUserIp(String userIp)
    {
        this.userIp = userIp;
    }

    public String getUserHostName()
    {
        return userHostName;
    }

    public void setUserHostName(String userHostName)
    {
        this.userHostName = userHostName;
    }

    public long getSessionCreationTime()
    {
        return sessionCreationTime;
    }

    public void setSessionCreationTime(long sessionCreationTime)
    {
        this.sessionCreationTime = sessionCreationTime;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public int getSessionStatus()
    {
        return sessionStatus;
    }

    public void setSessionStatus(int sessionStatus)
    {
        this.sessionStatus = sessionStatus;
    }
}
