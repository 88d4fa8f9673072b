package zalmerio.eye.system.alerts;

import java.util.List;

/**
 * A group of alerts raised together (for example by one rule group) and sent as one mail. The
 * alerts manager stores and tracks each member alert, never the group itself.
 */
public class MultiSystemAlert extends SystemAlert {

	private static final long serialVersionUID = -4513906221377385619L;

	protected List<SystemAlert> systemAlerts = null;

	public MultiSystemAlert() {
		super();
	}

	public List<SystemAlert> getSystemAlerts() {
		return systemAlerts;
	}

	public void setSystemAlerts(List<SystemAlert> systemAlerts) {
		this.systemAlerts = systemAlerts;
	}
}
