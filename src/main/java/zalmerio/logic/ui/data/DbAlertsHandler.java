/*
 * Gives the UI data layer an alerts database handler by passing the data session runtime straight
 * to AlertsDBHandler, with no behaviour of its own.
 */
package zalmerio.logic.ui.data;

import zalmerio.logic.brain.repository.db.AlertsDBHandler;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class DbAlertsHandler extends AlertsDBHandler {

	public DbAlertsHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}

}
