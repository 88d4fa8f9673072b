/*
 * Holds a dashboard layout as two Jackson ObjectNode trees; the getters return the stored nodes
 * themselves, so changes made through them change this object.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.input;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class LayoutInputObject {

	protected ObjectNode widgets;
	
	protected ObjectNode structure;

	public ObjectNode getWidgets() {
		return widgets;
	}
	
	public void setWidgets(ObjectNode widgets) {
		this.widgets = widgets;
	}

	public ObjectNode getStructure() {
		return structure;
	}
	
	public void setStructure(ObjectNode structure) {
		this.structure = structure;
	}
	
	
}
