/*
 * Describes where a measurement's values sit in a log: the lbmId and filterId, the column names
 * for host, value, type, timestamp and measurement id, and a type column value. setConfiguration
 * and getConfiguration map these nine string fields to and from attributes of one element. They
 * use the same attribute constants in both directions, so a round trip keeps every non-null field.
 * Instances are copied by clone and compared by identity.
 */
package zalmerio.eye.util.hosts.measurements;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class HostMeasurementLogLocationInfo implements Cloneable {
	protected static final Logger log = Logger.getLogger(HostMeasurementLogLocationInfo.class);
	/**
	 * HostMeasurementConfiguration also uses this tag to find this element among its children.
	 */
	public static final String HOST_MEASUREMENT_LOCATION_INFO_TAG = "HostMeasurementLocationInfo";
	public static final String MEASUREMENT_TYPE_ATT = "measurementType";
	public static final String LBM_ID_ATT = "lbmId";
	public static final String FILTER_ID_ATT = "filterId";
	public static final String HOST_COLUMN_NAME_ATT = "hostColumnName";
	public static final String MEASUREMENT_VALUE_COLUMN_NAME_ATT = "measurementValueColumnName";
	public static final String MEASUREMENT_TYPE_COLUMN_NAME_ATT = "measurementTypeColumnName";
	public static final String TIMESTAMP_COLUMN_NAME_ATT = "timestampColumnName";
	public static final String MEASUREMENT_ID_COLUMN_NAME_ATT = "measurementIdColumnName";
	/**
	 * These are attribute names; changing one alters the stored XML and stops elements written
	 * with the old name from being read.
	 */
	public static final String MEASUREMENT_TYPE_COLUMN_VALUE_ATT = "measurementTypeColumnValue";

	public HostMeasurementLogLocationInfo() {
	}

	/**
	 * Reads every attribute from XML; a missing attribute sets its field to null.
	 */
	public void setConfiguration(Element elem) {
		// A field that is already set is overwritten even when its attribute is absent, so this
		// call replaces the whole state rather than merging into it.
		setMeasurementType(XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_ATT, null));
		setLbmId(XMLUtil.getAttribute(elem, LBM_ID_ATT, null));
		setFilterId(XMLUtil.getAttribute(elem, FILTER_ID_ATT, null));
		setHostColumnName(XMLUtil.getAttribute(elem, HOST_COLUMN_NAME_ATT, null));
		setMeasurementValueColName(XMLUtil.getAttribute(elem, MEASUREMENT_VALUE_COLUMN_NAME_ATT, null));
		setMeasurementTypeColumnName(XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_COLUMN_NAME_ATT, null));
		setTimestampColumnName(XMLUtil.getAttribute(elem, TIMESTAMP_COLUMN_NAME_ATT, null));
		setMeasurementIdColumnName(XMLUtil.getAttribute(elem, MEASUREMENT_ID_COLUMN_NAME_ATT, null));
		setMeasurementTypeColumnValue(XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_COLUMN_VALUE_ATT, null));
	}

	/**
	 * Only non-null attributes are written.
	 */
	public Element getConfiguration(Document doc) {
		// The element is created on the given document but not attached; the caller must append
		// it.
		Element elem = doc.createElement(HOST_MEASUREMENT_LOCATION_INFO_TAG);
		if (measurementType != null) {
			elem.setAttribute(MEASUREMENT_TYPE_ATT, measurementType);
		}
		if (lbmId != null) {
			elem.setAttribute(LBM_ID_ATT, lbmId);
		}
		if (filterId != null) {
			elem.setAttribute(FILTER_ID_ATT, filterId);
		}
		if (hostColumnName != null) {
			elem.setAttribute(HOST_COLUMN_NAME_ATT, hostColumnName);
		}
		if (measurementValueColName != null) {
			elem.setAttribute(MEASUREMENT_VALUE_COLUMN_NAME_ATT, measurementValueColName);
		}
		if (measurementTypeColumnName != null) {
			elem.setAttribute(MEASUREMENT_TYPE_COLUMN_NAME_ATT, measurementTypeColumnName);
		}
		if (timestampColumnName != null) {
			elem.setAttribute(TIMESTAMP_COLUMN_NAME_ATT, timestampColumnName);
		}
		if (measurementIdColumnName != null) {
			elem.setAttribute(MEASUREMENT_ID_COLUMN_NAME_ATT, measurementIdColumnName);
		}
		if (measurementTypeColumnValue != null) {
			elem.setAttribute(MEASUREMENT_TYPE_COLUMN_VALUE_ATT, measurementTypeColumnValue);
		}
		return(elem);
	}

	/**
	 * All state lies in these nine strings, declared after the XML methods that read and write
	 * them. A new field needs its own constant, read, write and accessor pair.
	 */
	protected String measurementType;
	protected String lbmId;
	protected String filterId;
	protected String hostColumnName;
	protected String measurementValueColName;
	protected String measurementTypeColumnName;
	protected String timestampColumnName;
	protected String measurementIdColumnName;
	protected String measurementTypeColumnValue;

	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public String getHostColumnName() {
		return hostColumnName;
	}

	public void setHostColumnName(String hostColumnName) {
		this.hostColumnName = hostColumnName;
	}

	public String getMeasurementValueColName() {
		return measurementValueColName;
	}

	public void setMeasurementValueColName(String measurementValueColName) {
		this.measurementValueColName = measurementValueColName;
	}

	public String getMeasurementTypeColumnName() {
		return measurementTypeColumnName;
	}

	public void setMeasurementTypeColumnName(String measurementTypeColumnName) {
		this.measurementTypeColumnName = measurementTypeColumnName;
	}

	public String getTimestampColumnName() {
		return timestampColumnName;
	}

	public void setTimestampColumnName(String timestampColumnName) {
		this.timestampColumnName = timestampColumnName;
	}

	public String getMeasurementIdColumnName() {
		return measurementIdColumnName;
	}

	public void setMeasurementIdColumnName(String measurementIdColumnName) {
		this.measurementIdColumnName = measurementIdColumnName;
	}

	public String getMeasurementTypeColumnValue() {
		return measurementTypeColumnValue;
	}

	public void setMeasurementTypeColumnValue(String measurementTypeColumnValue) {
		this.measurementTypeColumnValue = measurementTypeColumnValue;
	}

	/**
	 * A shallow copy is enough because every field is an immutable String, so the clone changes
	 * independently of the original. A failure is logged and returns null.
	 */
	public Object clone() {
		HostMeasurementLogLocationInfo locationInfo = null;
		try {
			locationInfo = (HostMeasurementLogLocationInfo)super.clone();
		}
		catch (CloneNotSupportedException e) {
			log.error("Failed to clone HostMeasurementLogLocationInfo", e);
		}
		return(locationInfo);
	}

	/**
	 * Delegates to Object.equals, so two instances are equal only when they are the same object,
	 * even with identical attributes. hashCode is not overridden here either, so the two stay
	 * consistent.
	 */
	public boolean equals(Object o) {
		return(super.equals(o));
	}

}
