/*
 * Holds one gadget action as three strings (a gadget id, a search id and a state), with plain
 * getters and setters and no checks on any value.
 */
package zalmerio.middleware.bl.applications.getData.pojo.input;

public class GadgetActions {
	protected String gadgetId;
	protected String searchId;
	protected String state;

	public String getGadgetId() {
		return gadgetId;
	}

	public void setGadgetId(String gadgetId) {
		this.gadgetId = gadgetId;
	}

	public String getSearchId() {
		return searchId;
	}

	public void setSearchId(String searchId) {
		this.searchId = searchId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

}
