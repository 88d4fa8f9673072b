/*
 * Extends the common message with the caller's user context and environment so that server-side
 * handlers can see who sent it. Both fields are transient, so Java serialization skips them and
 * they are null on a deserialized copy.
 */
package zalmerio.eye.messaging.server;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

public class ZalmeRioServerMessage extends ZalmeRioMessage {
	
	private static final long serialVersionUID = 3813491596786892187L;
	 
	protected transient UserContext userContext = null; 
	protected transient UserEnvironment userEnvironment = null;  
	
	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public UserEnvironment getUserEnvironment() {
		return userEnvironment;
	}

	public void setUserEnvironment(UserEnvironment userEnvironment) {
		this.userEnvironment = userEnvironment;
	} 
}
