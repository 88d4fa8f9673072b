/*
 * Wraps the time state chosen for a deployed app's time frame.
 */
package zalmerio.middleware.rest.messages;

public class TimeSelector {

	/**
	 * @uml.property  name="state"
	 */
	public TimeState state;
	
}
