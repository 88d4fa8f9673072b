/*
 * statusChanged has an empty body, so routine status changes produce no alert.
 */
package zalmerio.logic.alert;

import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.status.StatusChangedListener;

public class RoutineStatusEventListener implements StatusChangedListener {
	
	@Override
	public void statusChanged(StatusChangedEvent evt) {
	}
	
}
