/*
 * Base for alerts that carry a life-cycle duration. The value is written to the alert's data under
 * lifeCycle as a decimal string, read back in initDataFromProperties, and exposed to formatters as
 * LIFECYCLE_TIME by getDataAsProperties.
 */
package zalmerio.logic.alert.types;

import java.util.Properties;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;

public abstract class LifeCycleAlert extends LogicAlert {

	public static final String LIFE_CYCLE_DATA = "lifeCycle";

	/**
	 * the life cycle time, -1 when not available
	 */
	protected long lifeCycle;
	
	public LifeCycleAlert(BrainSessionDataRepository _rep) {
		super(_rep);
	}

	public LifeCycleAlert() {
		super();
	}

	public long getLifeCycle() {
		return lifeCycle;
	}

	public void setLifeCycle(long lifeCycle) {
		this.lifeCycle = lifeCycle;
	}

	protected void addData(Properties prop) {
		super.addData(prop);
		addData(prop, LIFE_CYCLE_DATA, String.valueOf(getLifeCycle()));
	}

	protected void initDataFromProperties(Properties prop) {
		super.initDataFromProperties(prop);
		// now read the life cycle
		String str = getDataProperty(prop, LIFE_CYCLE_DATA, "0");

		// A missing key defaults to "0", so a reloaded alert gets 0 rather than -1; non-numeric
		// text throws NumberFormatException.
		setLifeCycle(Long.parseLong(str));
	}

	/********************************************************************************************************************************
	 * Adds the life cycle time to the alert properties
	 *******************************************************************************************************************************/
	public Properties getDataAsProperties() {
		// A value of -1 is shown as N/A, and any other value as its number, for example 1500 as
		// "1500".
		Properties prop = super.getDataAsProperties();

		// add life time
		prop.setProperty("[LIFECYCLE_TIME]", (getLifeCycle() == -1) ? "N/A" : String.valueOf(getLifeCycle()));
		return prop;
	}

}
