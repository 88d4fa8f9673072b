/*
 * Alert rule for the continuous check that keeps the parent's configuration handling unchanged and
 * raises an alert only when a value falls to zero against a positive mean.
 */
package zalmerio.eye.reports.anomaly.impl.continuous;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlertDefinition;

public class ContinuousAnomalyAlertDefinition extends AnomalyAlertDefinition{
	
	
	public ContinuousAnomalyAlertDefinition(){
		
	}
	
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		return super.getConfiguration(doc);
	}
	


	@Override
	public AnomalyAlert getAnomalyAlert(double value, double mean, double stdDev) {
		// stdDev is ignored. Example: value 0 with mean 12.5 gives an alert created with
		// Double.MAX_VALUE, while value 0 with mean 0, or any nonzero value, gives null.
		if(value==0 && mean>0){
			return createAlert(Double.MAX_VALUE);
		}
		else return null;
	}
	
}
