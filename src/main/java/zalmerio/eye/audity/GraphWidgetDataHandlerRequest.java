package zalmerio.eye.audity;

import java.io.Serializable;

/**
 * Request a graph widget handler builds for its graph data; handlers extend what it carries by
 * overriding createGraphWidgetDataHandlerRequest.
 */
public class GraphWidgetDataHandlerRequest implements Serializable {

	private static final long serialVersionUID = 6083172526466313410L;

	public GraphWidgetDataHandlerRequest() {
	}

}
