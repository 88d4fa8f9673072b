/*
 * Describes one band of deviation, measured in multiples of the standard deviation, that turns a
 * value into an AnomalyAlert. setConfiguration and getConfiguration read and write the settings as
 * attributes of an AnomalyAlertDefinition XML element. getAnomalyAlert tests a value against a
 * mean and standard deviation and calls createAlert when the value falls in the band.
 * getCombinedKey gives the identity string that the alert carries: the configured id if there is
 * one, otherwise a string built from the bounds and the sign.
 */
package zalmerio.eye.reports.anomaly.admin;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class AnomalyAlertDefinition implements Cloneable{
	public static final String ANOMALY_ALERT_DEFINITION_TAG = "AnomalyAlertDefinition";
	
	public static final String KEY_ATT = "alertKey";
	public static final String GROUP_ATT = "group";
	public static final String FROM_DEV_FACTOR_ATT = "fromDevFactor";
	public static final String TO_DEV_FACTOR_ATT = "toDevFactor";
	public static final String ALERT_TEXT_ATT = "alertText";
	public static final String ID_ATT = "id";
	public static final String NEGATIVE_ATT = "negative";
	public static final String RISK_WEIGHT_ATT = "risk";

	protected String key;
	protected String group;
	protected double fromDevFactor = -1;
	/**
	 * A value of -1 means the band has no upper bound; getAnomalyAlert checks for exactly -1.
	 */
	protected double toDevFactor = -1;
	protected String id;
	protected String alertText;
	/**
	 * When true, values below the mean are compared by their absolute difference, so the band also
	 * catches low values. When false, a value below the mean gives a negative difference, which
	 * cannot reach a non-negative lower bound.
	 */
	protected boolean negative;
	protected double riskWeight;
	protected static final Logger log = Logger.getLogger(AnomalyAlertDefinition.class);
	
	public AnomalyAlertDefinition(){
		
	}
	
	/**
	 * Missing attributes fall back to null strings, bounds of -1, false and a risk weight of 0.
	 */
	public void setConfiguration(Element elem){
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, null));
		setGroup(XMLUtil.getAttribute(elem, GROUP_ATT, null));
		setFromDevFactor(XMLUtil.getAttribute(elem, FROM_DEV_FACTOR_ATT, -1.0));
		setToDevFactor(XMLUtil.getAttribute(elem, TO_DEV_FACTOR_ATT, -1.0));
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setAlertText(XMLUtil.getAttribute(elem, ALERT_TEXT_ATT, null));
		setNegative(XMLUtil.getAttribute(elem, NEGATIVE_ATT, false));
		setRiskWeight(XMLUtil.getAttribute(elem, RISK_WEIGHT_ATT, 0.0));
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(ANOMALY_ALERT_DEFINITION_TAG);
		//used for instantiation of classes based on class key.
		elem.setAttribute("classKey", getClass().getName());
		
		if(key != null)
			elem.setAttribute(KEY_ATT,key);
		if(group != null)
			elem.setAttribute(GROUP_ATT,group);
		// Bounds, sign and risk are always written, so a reloaded definition keeps the -1 defaults
		// unchanged.
		elem.setAttribute(FROM_DEV_FACTOR_ATT,String.valueOf(fromDevFactor));
		elem.setAttribute(TO_DEV_FACTOR_ATT,String.valueOf(toDevFactor));
		if(id != null)
			elem.setAttribute(ID_ATT,id);	
		if(alertText != null)
			elem.setAttribute(ALERT_TEXT_ATT,alertText);
		elem.setAttribute(NEGATIVE_ATT,String.valueOf(negative));
		elem.setAttribute(RISK_WEIGHT_ATT,String.valueOf(riskWeight));
		
		return elem;
	}
	
	/**
	 * Returns an alert when the compared difference lies in [stdDev*fromDevFactor,
	 * stdDev*toDevFactor), and null otherwise.
	 */
	public AnomalyAlert getAnomalyAlert(double value,double mean,double stdDev){
		double diff = value - mean;
		double diffAbs = Math.abs(diff);
		// Example: value 4, mean 10, stdDev 2, from 2, to 4, negative true. The diff of -6 is
		// compared as 6, which is at least 4 and below 8, so an alert with devFactor 3 is built.
		// With negative false, -6 fails the lower bound.
		double diffToCompare = (diff < 0 && isNegative()) ? diffAbs : diff;
		//check from factor;
		if(diffToCompare >= stdDev * fromDevFactor){
			//check to factor;
			if((toDevFactor == -1 || diffToCompare < stdDev * toDevFactor)){
				// The reported factor always uses the absolute difference. A zero stdDev would
				// divide by zero, so it is reported as Double.MAX_VALUE instead.
				double devFactor = stdDev != 0 ? diffAbs / stdDev : Double.MAX_VALUE;
				return createAlert(devFactor);
			}		
		}
		return null;
	}
	
	public AnomalyAlert createAlert(double devFactor){
		// The alert's combined key is built without the group.
		return new AnomalyAlert(getKey(),getCombinedKey(false),devFactor,getAlertText(),getRiskWeight());
	}
	
	/**
	 * A non-empty id takes priority. Otherwise the result is the group (or "-") when addGroup is
	 * set, then from:to:sign, e.g. "default:2.0:4.0:n", or "2.0:4.0:n" without the group.
	 */
	public String getCombinedKey(boolean addGroup){
		if(this.getId() != null && this.getId().length() > 0)
			return this.getId();
		
		StringBuffer sb = new StringBuffer();
		if(addGroup){
			if(this.group != null)
				sb.append(this.group);
			else
				sb.append("-");
			sb.append(":");
		}
		sb.append(this.getFromDevFactor());
		sb.append(":");
		sb.append(this.getToDevFactor());
		sb.append(":");
		sb.append(negative ? "n" : "p");
		return sb.toString();
	}
	
	/**
	 * Field-by-field copy from Object.clone; every field is a string, number or boolean. If
	 * cloning fails, it logs the error and returns null.
	 */
	public Object clone(){
		AnomalyAlertDefinition alertDef = null;
		try{
			alertDef = (AnomalyAlertDefinition)super.clone();
		}catch (CloneNotSupportedException e) {
			log.error("Failed to clone anomaly alert definition " + this.getCombinedKey(true),e);
		}
		return alertDef;
	}
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public double getFromDevFactor() {
		return fromDevFactor;
	}
	public void setFromDevFactor(double fromDevFactor) {
		this.fromDevFactor = fromDevFactor;
	}
	public double getToDevFactor() {
		return toDevFactor;
	}
	public void setToDevFactor(double toDevFactor) {
		this.toDevFactor = toDevFactor;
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
	public boolean isNegative() {
		return negative;
	}
	public void setNegative(boolean negative) {
		this.negative = negative;
	}

	public double getRiskWeight() {
		return riskWeight;
	}

	public void setRiskWeight(double riskWeight) {
		this.riskWeight = riskWeight;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
}
