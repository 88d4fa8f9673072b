/*
 * Holds a single gadget id string, which stays null until the setter is called.
 */
package zalmerio.middleware.bl.graph.pojo;

public class GrapResetRequest {
	
	private String gadgetId;

	public String getGadgetId() {
		return gadgetId;
	}

	public void setGadgetId(String gadgetId) {
		this.gadgetId = gadgetId;
	}

}
