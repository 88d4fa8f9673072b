/*
 * Serializable result object with no state; BEExecuter exposes one shared instance as
 * EMPTY_RESULT.
 */
package zalmerio.middleware.bl.commons.core;

import java.io.Serializable;

public class EmptyResult implements Serializable {
	private static final long serialVersionUID = -4553004485947470759L;

	public EmptyResult() {
		
	}
}
