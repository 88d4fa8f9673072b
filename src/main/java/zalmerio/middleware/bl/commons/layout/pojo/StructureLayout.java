/*
 * Layout subclass for the "structure" type that adds named widget JSON nodes and a structure JSON
 * node, and extends the base deep copy to both.
 */
package zalmerio.middleware.bl.commons.layout.pojo;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

public class StructureLayout extends Layout {

	protected Map<String, ObjectNode> widgets;
	protected ObjectNode structure;

	public Map<String, ObjectNode> getWidgets() {
		return widgets;
	}

	public void setWidgets(Map<String, ObjectNode> widgets) {
		this.widgets = widgets;
	}

	public ObjectNode getStructure() {
		return structure;
	}

	public void setStructure(ObjectNode structure) {
		this.structure = structure;
	}

	@Override
	public Layout clone() {
		StructureLayout clone = (StructureLayout) super.clone();
		// The clone always gets a fresh, non-null map. A null widgets field on the original
		// becomes an empty map, and each widget node is deep-copied under the same key.
		Map<String, ObjectNode> widgetsOther = new HashMap<>();
		if (widgets != null) {
			widgets.entrySet().forEach(stringObjectNodeEntry -> widgetsOther.put(stringObjectNodeEntry.getKey(), stringObjectNodeEntry.getValue().deepCopy()));
		}
		clone.setWidgets(widgetsOther);
		clone.setStructure(structure != null ? structure.deepCopy() : null);
		return clone;
	}
}
