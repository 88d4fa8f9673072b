package zalmerio.eye.site.ui.charts.view.data.graph;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the graph chart nodes and edges: the key the chart knows it by, its type, the id of the
 * search result entity it stands for, and the ids of every node and edge on the paths that pass
 * through it.
 */
public class GraphChartEntity {

	protected String key = null;
	protected String type = null;
	protected String internalId = null;
	protected Set<String> pathInternalIds = new LinkedHashSet<>();

	public GraphChartEntity() {}

	public GraphChartEntity(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getInternalId() {
		return internalId;
	}

	public void setInternalId(String internalId) {
		this.internalId = internalId;
	}

	public Set<String> getPathInternalIds() {
		return pathInternalIds;
	}

	/**
	 * Adds the id of an entity on a path through this one; each id is kept once.
	 */
	public void addInternalId(String id) {
		pathInternalIds.add(id);
	}
}
