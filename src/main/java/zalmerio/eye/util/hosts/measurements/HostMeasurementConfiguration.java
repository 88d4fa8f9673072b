/*
 * Holds the settings for one measurement type and converts them to and from a
 * HostMeasurementConfiguration XML element. Flat settings are attributes. The runner, computation
 * logic and log-location info are nested child elements, each handled by its own class's
 * getConfiguration or setConfiguration. setConfiguration reads the attributes first, so the
 * default flag is known before the runner is built. deepClone copies the nested objects so a copy
 * can be edited without touching the original, and isEnabled decides from the data type alone
 * whether the measurement is active.
 */
package zalmerio.eye.util.hosts.measurements;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;

public class HostMeasurementConfiguration implements Cloneable {
	protected static final Logger log = Logger.getLogger(HostMeasurementConfiguration.class);
	public static final String HOSTS_MEASUREMENT_CONFIGURATION_TAG = "HostMeasurementConfiguration";
	public static final String IS_DEFAULT_ATT = "isDefault";
	public static final String MEASUREMENT_TYPE_ATT = "measurementType";
	public static final String MEASUREMENT_DATA_TYPE_ATT = "measurementDataType";
	public static final String SAMPLING_INTERVAL_ATT = "samplingInterval";
	/**
	 * Values for measurementDataType; only "none" is tested here, by isEnabled.
	 */
	public static final String MEASUREMENT_DATA_TYPE_NONE = "none";
	public static final String MEASUREMENT_DATA_TYPE_INTERNAL = "internal";
	public static final String MEASUREMENT_DATA_TYPE_EXTERNAL = "external";

	protected boolean isDefault = false;
	protected String measurementType;
	protected String measurementDataType;
	protected String samplingInterval;
	protected HostsMeasurementRunner measurementRunner;
	protected HostMeasurementComputationLogic measurementComputationLogic;
	protected HostMeasurementLogLocationInfo measurementLocationInfo;

	public HostMeasurementConfiguration() {
	}

	/**
	 * isDefault is always written, even when false. The three string attributes appear only when
	 * non-null.
	 */
	public Element getConfiguration(Document doc) {
		Element hostMeasurementConfigurationElem = doc.createElement(HOSTS_MEASUREMENT_CONFIGURATION_TAG);
		hostMeasurementConfigurationElem.setAttribute(IS_DEFAULT_ATT, String.valueOf(isDefault));
		if (measurementType != null) {
			hostMeasurementConfigurationElem.setAttribute(MEASUREMENT_TYPE_ATT, measurementType);
		}
		if (measurementDataType != null) {
			hostMeasurementConfigurationElem.setAttribute(MEASUREMENT_DATA_TYPE_ATT, measurementDataType);
		}
		if (samplingInterval != null) {
			hostMeasurementConfigurationElem.setAttribute(SAMPLING_INTERVAL_ATT, samplingInterval);
		}
		// A runner with no scheduling operation is left out of the XML entirely, so reading the
		// element back yields no runner.
		if (measurementRunner != null && measurementRunner.getSchedOp() != null) {
			Element hostMeasurementRunnerElem = measurementRunner.getConfiguration(doc);
			if (hostMeasurementRunnerElem != null) {
				hostMeasurementConfigurationElem.appendChild(hostMeasurementRunnerElem);
			}
		}
		if (measurementComputationLogic != null) {
			Element hostMeasurementComputationLogicElem = measurementComputationLogic.getConfiguration(doc);
			if (hostMeasurementComputationLogicElem != null) {
				hostMeasurementConfigurationElem.appendChild(hostMeasurementComputationLogicElem);
			}
		}
		if (measurementLocationInfo != null) {
			Element hostMeasurementLocationInfoElem = measurementLocationInfo.getConfiguration(doc);
			if (hostMeasurementLocationInfoElem != null) {
				hostMeasurementConfigurationElem.appendChild(hostMeasurementLocationInfoElem);
			}
		}
		return(hostMeasurementConfigurationElem);
	}

	/**
	 * Each attribute is overwritten, falling back to false or null when absent. The three nested
	 * objects, however, are replaced only when their child element is present, so an object set
	 * earlier stays in place when its element is missing.
	 */
	public void setConfiguration(Element elem) {
		setDefault(XMLUtil.getAttribute(elem, IS_DEFAULT_ATT, false));
		setMeasurementType(XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_ATT, null));
		setMeasurementDataType(XMLUtil.getAttribute(elem, MEASUREMENT_DATA_TYPE_ATT, null));
		setSamplingInterval(XMLUtil.getAttribute(elem, SAMPLING_INTERVAL_ATT, null));
		// These literal tag names must match the element names the runner and logic classes create
		// in getConfiguration, or the nested objects are silently skipped.
		Element hostMeasurementRunnerElem = XMLUtil.getElementByTagName(elem, "HostsMeasurementRunner");
		if (hostMeasurementRunnerElem != null) {
			measurementRunner = new HostsMeasurementRunner();
			// The flag is copied to the new runner before it parses its element, which relies on
			// setDefault having already run earlier in this method.
			measurementRunner.setDefault(isDefault());
			measurementRunner.setConfiguration(hostMeasurementRunnerElem);
		}
		Element hostMeasurementComputationLogicElem = XMLUtil.getElementByTagName(elem, "HostMeasurementComputationLogic");
		if (hostMeasurementComputationLogicElem != null) {
			measurementComputationLogic = new HostMeasurementComputationLogic();
			measurementComputationLogic.setConfiguration(hostMeasurementComputationLogicElem);
		}
		Element hostMeasurementLogLocationInfoElem = XMLUtil.getElementByTagName(elem, HostMeasurementLogLocationInfo.HOST_MEASUREMENT_LOCATION_INFO_TAG);
		if (hostMeasurementLogLocationInfoElem != null) {
			measurementLocationInfo = new HostMeasurementLogLocationInfo();
			measurementLocationInfo.setConfiguration(hostMeasurementLogLocationInfoElem);
		}
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public String getMeasurementDataType() {
		return measurementDataType;
	}

	public void setMeasurementDataType(String measurementDataType) {
		this.measurementDataType = measurementDataType;
	}

	public String getSamplingInterval() {
		return samplingInterval;
	}

	public void setSamplingInterval(String samplingInterval) {
		this.samplingInterval = samplingInterval;
	}

	public HostsMeasurementRunner getMeasurementRunner() {
		return measurementRunner;
	}

	public void setMeasurementRunner(HostsMeasurementRunner measurementRunner) {
		this.measurementRunner = measurementRunner;
	}

	public HostMeasurementComputationLogic getMeasurementComputationLogic() {
		return measurementComputationLogic;
	}

	public void setMeasurementComputationLogic(HostMeasurementComputationLogic measurementComputationLogic) {
		this.measurementComputationLogic = measurementComputationLogic;
	}

	public HostMeasurementLogLocationInfo getMeasurementLocationInfo() {
		return measurementLocationInfo;
	}

	public void setMeasurementLocationInfo(HostMeasurementLogLocationInfo measurementLocationInfo) {
		this.measurementLocationInfo = measurementLocationInfo;
	}

	/**
	 * super.clone gives a shallow copy. The strings are immutable and can be shared, but the
	 * runner, logic and location info are then replaced by their own clones. If a nested clone
	 * returns null, the copy keeps sharing that object with the original. Returns null only if
	 * cloning fails, which is logged.
	 */
	public Object deepClone() {
		HostMeasurementConfiguration configuration = null;
		try {
			configuration = (HostMeasurementConfiguration)super.clone();
			if (getMeasurementRunner() != null) {
				HostsMeasurementRunner measurementRunner = (HostsMeasurementRunner)getMeasurementRunner().clone();
				if (measurementRunner != null) {
					configuration.setMeasurementRunner(measurementRunner);
				}
			}
			if (getMeasurementComputationLogic() != null) {
				HostMeasurementComputationLogic measurementComputationLogic = (HostMeasurementComputationLogic)getMeasurementComputationLogic().clone();
				if (measurementComputationLogic != null) {
					configuration.setMeasurementComputationLogic(measurementComputationLogic);
				}
			}
			if (getMeasurementLocationInfo() != null) {
				HostMeasurementLogLocationInfo measurementLocationInfo = (HostMeasurementLogLocationInfo)getMeasurementLocationInfo().clone();
				if (measurementLocationInfo != null) {
					configuration.setMeasurementLocationInfo(measurementLocationInfo);
				}
			}
		}
		catch (CloneNotSupportedException e) {
			log.error("Failed to clone HostMeasurementConfiguration", e);
		}
		return(configuration);
	}

	/**
	 * False for a null data type or "none". Any other value, including "internal", "external" or
	 * an unknown string, counts as enabled.
	 */
	public boolean isEnabled() {
		String type = getMeasurementDataType();
		return(type != null && !type.equals(MEASUREMENT_DATA_TYPE_NONE));
	}

}
