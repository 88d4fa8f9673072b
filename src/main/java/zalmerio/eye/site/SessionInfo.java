package zalmerio.eye.site;

import jakarta.servlet.http.HttpSession;

/**
 * What ZalmerioSessionsManager keeps about one HTTP session: its id and creation time, the user,
 * the user's address and host, and its status. A session marked for destruction is invalidated
 * here and logged out on its next request.
 */
public class SessionInfo {

	public static final int STATUS_OK = 0;
	public static final int STATUS_INVALIDATED = 1;

	protected String sessionId = null;

	protected long creationTime = -1;

	protected String userName = null;

	protected String userIp = null;

	protected String host = null;

	protected int status = STATUS_OK;

	public SessionInfo(HttpSession session) {
		this.sessionId = session.getId();
		this.creationTime = session.getCreationTime();
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserIp() {
		return userIp;
	}

	public void setUserIp(String userIp) {
		this.userIp = userIp;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getStatus() {
		return status;
	}

	public boolean isOk() {
		return status == STATUS_OK;
	}

	public boolean isInvalidated() {
		return status == STATUS_INVALIDATED;
	}

	public void invalidate() {
		this.status = STATUS_INVALIDATED;
	}

	public String toString() {
		return "[sessionId=" + sessionId + ", user=" + userName + ", ip=" + userIp + ", host=" + host + ", status=" + status + "]";
	}
}
