package zalmerio.eye.reports.anomaly.admin;

import java.io.Serializable;

/**
 * The identity of a set of anomaly results: the id, name and type of the report that produced
 * them, copied into new results.
 */
public class AnomalyResultsBasicInfo implements Serializable {

	private static final long serialVersionUID = 8129345713624208874L;

	protected String id;
	protected String name;
	protected String type;

	public AnomalyResultsBasicInfo() {
	}

	public AnomalyResultsBasicInfo(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
