/*
 * Response body that wraps the list of web app listener messages, stored as given.
 */
package zalmerio.middleware.rest.messages;

import java.util.List;

public class WepAppListenersResponse {
	/**
	 * @uml.property  name="listeners"
	 */
	public List<LogLoudListenerData> listeners;
	public WepAppListenersResponse(final List<LogLoudListenerData> aListeners) {
		listeners = aListeners;
	}
}
