package zalmerio.middleware.rest.messages;

/**
 * The component entry of the navigation header as the older components resource names it; the
 * same model as the business layer's ComponentsResponse.
 */
public class ComponentsResponse extends zalmerio.middleware.bl.manager.components.pojo.ComponentsResponse {

	public ComponentsResponse() {
		super();
	}

	public ComponentsResponse(String label, String name) {
		super(label, name);
	}
}
