/*
 * Holds one alert raised when a value strays from its statistical baseline. It carries the
 * matching definition's key and combined key, the deviation in standard deviations, the alert text
 * kept by the parent class, and a risk weight. AnomalyAlertDefinition.createAlert builds these.
 */
package zalmerio.eye.reports.anomaly.admin;

import zalmerio.eye.alerts.XpoAlert;

public class AnomalyAlert extends XpoAlert{
	protected String key;
	protected String combinedKey;
	/**
	 * Absolute distance from the mean divided by the standard deviation, or Double.MAX_VALUE when
	 * the standard deviation was zero, as set by AnomalyAlertDefinition.getAnomalyAlert.
	 */
	protected double devFactor;
	protected double riskWeight;
	
	public AnomalyAlert(String key,String combinedKey,
			double devFactor,String alertText,double riskWeight){
		this.key = key;
		this.combinedKey = combinedKey;
		this.devFactor = devFactor;
		this.alertText = alertText;
		this.riskWeight = riskWeight;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCombinedKey() {
		return combinedKey;
	}

	public void setCombinedKey(String combinedKey) {
		this.combinedKey = combinedKey;
	}

	public double getDevFactor() {
		return devFactor;
	}

	public void setDevFactor(double devFactor) {
		this.devFactor = devFactor;
	}
	
	public double getRiskWeight() {
		return riskWeight;
	}

	public void setRiskWeight(double riskWeight) {
		this.riskWeight = riskWeight;
	}
	
}
