/*
 * Describes one web app listener: its display name, token and JSON configuration. All three are
 * set in the constructor, and the listeners endpoint returns these messages in a list.
 */
package zalmerio.middleware.rest.messages;

import org.json.simple.JSONObject;

public class LogLoudListenerData {
	/**
	 * @uml.property  name="displayName"
	 */
	public String displayName;
	/**
	 * @uml.property  name="token"
	 */
	public String token;
	/**
	 * @uml.property  name="configuration"
	 */
	public JSONObject configuration;
	public LogLoudListenerData(final String aName, final String aToken, final JSONObject configuration) {
		displayName = aName;
		token = aToken;
		this.configuration = configuration;
	}
}
