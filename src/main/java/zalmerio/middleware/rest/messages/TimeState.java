/*
 * Holds the key of a selected time state.
 */
package zalmerio.middleware.rest.messages;

public class TimeState {
	/**
	 * @uml.property  name="key"
	 */
	public String key;
}
