/*
 * Holds one alert rule for a host measurement type: optional lower and upper bounds, a duration, a
 * risk weight and alert text. setConfiguration reads the rule from the attributes of an XML
 * element, and getConfiguration writes those attributes back out. inRange tests a value against
 * the bounds, treating a NaN bound as open. alertDefComp sorts rules by their lower bound, and
 * clone makes field-by-field copies.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class HostMeasurementAlertDefinition implements Cloneable
{
	public static final String HOST_MEASUREMENT_ALERT_DEFINITION_TAG = "HostMeasurementAlertDefinition";
	public static final String MEASUREMENT_TYPE_ATT = "measurementType";
	public static final String ID_ATT = "id";
	public static final String ALERT_TEXT_ATT = "alertText";
	public static final String MIN_VALUE_ATT = "minValue";
	public static final String MAX_VALUE_ATT = "maxValue";
	public static final String DURATION_ATT = "duration";
	public static final String RISK_WEIGHT_ATT = "riskWeight";

	protected String measurementType;
	protected String id;
	protected String alertText;
	/**
	 * NaN leaves this side of the range unbounded, both here and in inRange.
	 */
	protected double minValue = Double.NaN;
	protected double maxValue = Double.NaN;
	/**
	 * -1 is what setConfiguration stores when the duration attribute is missing.
	 */
	protected long duration = -1;
	protected double riskWeight = -1;

	protected final static Logger log = Logger.getLogger(HostMeasurementAlertDefinition.class);
	public final static HostMeasurementAlertDefinitionComparator alertDefComp = new HostMeasurementAlertDefinitionComparator(); 

	public HostMeasurementAlertDefinition() 
	{
	}


	/**
	 * Each absent attribute falls back to null, NaN or -1. An element with only an id therefore
	 * gives a rule with no bounds that accepts every value.
	 */
	public void setConfiguration(Element elem)
	{
		setMeasurementType(XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_ATT, null));
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setAlertText(XMLUtil.getAttribute(elem, ALERT_TEXT_ATT, null));
		setMinValue(XMLUtil.getAttribute(elem, MIN_VALUE_ATT, Double.NaN));
		setMaxValue(XMLUtil.getAttribute(elem, MAX_VALUE_ATT, Double.NaN));
		setDuration(XMLUtil.getAttribute(elem, DURATION_ATT, -1L));
		setRiskWeight(XMLUtil.getAttribute(elem, RISK_WEIGHT_ATT, -1.0));
	}

	/**
	 * Null strings are left out, but every numeric field is always written. Defaults therefore
	 * appear as "NaN", "-1" or "-1.0".
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(HOST_MEASUREMENT_ALERT_DEFINITION_TAG);
		if(getMeasurementType() != null)
			elem.setAttribute(MEASUREMENT_TYPE_ATT, getMeasurementType());

		if(getId() != null)
			elem.setAttribute(ID_ATT, getId());

		if(getAlertText() != null)
			elem.setAttribute(ALERT_TEXT_ATT, getAlertText());

		elem.setAttribute(MIN_VALUE_ATT, String.valueOf(getMinValue()));
		elem.setAttribute(MAX_VALUE_ATT, String.valueOf(getMaxValue()));
		elem.setAttribute(DURATION_ATT, String.valueOf(getDuration()));
		elem.setAttribute(RISK_WEIGHT_ATT, String.valueOf(getRiskWeight()));

		return elem;
	}


	/**
	 * Both bounds are inclusive. With min 10 and max 20, both 10 and 20 pass, and with min NaN any
	 * value up to 20 passes.
	 */
	protected boolean inRange(double value)
	{
		return (Double.isNaN(getMinValue()) || getMinValue() <= value)
			&& (Double.isNaN(getMaxValue()) || getMaxValue() >= value);	
	}


	/**
	 * Nulls sort first. Whenever the first rule's minimum is NaN the result is -1; otherwise rules
	 * go in ascending order of minimum. Minimums NaN, 5 and 10 sort in that order.
	 */
	static class HostMeasurementAlertDefinitionComparator implements Comparator, Serializable
	{
		private static final long serialVersionUID = -1856291752552283822L;

		public int compare(Object o1, Object o2)
		{
			if(o1 == null)
				return -1;

			if(o2 == null)
				return 1;

			HostMeasurementAlertDefinition ma1 = (HostMeasurementAlertDefinition)o1;
			HostMeasurementAlertDefinition ma2 = (HostMeasurementAlertDefinition)o2;

			double min1 = ma1.getMinValue();
			double min2 = ma2.getMinValue();

			if(Double.isNaN(min1) || min1 < min2)
				return -1;
			else if(min1 > min2 || Double.isNaN(min2))
				return 1;

			return 0;
		}
	}


	/**
	 * super.clone copies every field, so both copies refer to the same String objects. If cloning
	 * fails, the error is logged and null is returned.
	 */
	public Object clone()
	{
		HostMeasurementAlertDefinition alertDef = null;

		try
		{
			alertDef = (HostMeasurementAlertDefinition)super.clone();
		}
		catch (CloneNotSupportedException exc)
		{	
			log.error("Failed to clone HostMeasurementAlertDefinition" + getId() , exc);
		}

		return alertDef;

	}


	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlertText() {
		return alertText;
	}

	public void setAlertText(String alertText) {
		this.alertText = alertText;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public double getRiskWeight() {
		return riskWeight;
	}

	public void setRiskWeight(double riskWeight) {
		this.riskWeight = riskWeight;
	}
}
