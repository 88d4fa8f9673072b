/*
 * Carries a list of per-gadget actions, each a GadgetActions entry, as one dashboard state input.
 */
package zalmerio.middleware.bl.applications.getData.pojo.input;

import java.util.List;

public class DashboardStateInput {
	protected List<GadgetActions> actions;

	public List<GadgetActions> getActions() {
		return actions;
	}

	public void setActions(List<GadgetActions> actions) {
		this.actions = actions;
	}
}
