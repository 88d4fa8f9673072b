package zalmerio.eye.reports.health.ui;

/**
 * Query for the tooltip of a server metrics column of the health view: the
 * object (id, name, type) and the result element whose metrics are shown.
 */
public class HealthViewServerMetricsColumnTooltipQuery 
{
	protected String id;
	protected String name;
	protected String type;
	protected HealthViewResultElement healthViewResultElement;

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

	public HealthViewResultElement getHealthViewResultElement() {
		return healthViewResultElement;
	}

	public void setHealthViewResultElement(HealthViewResultElement healthViewResultElement) {
		this.healthViewResultElement = healthViewResultElement;
	}
}
