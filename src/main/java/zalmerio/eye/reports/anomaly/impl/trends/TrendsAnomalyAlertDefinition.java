/*
 * Alert rule for trends that raises an alert when the current gradient and the base gradient point
 * in opposite directions.
 */
package zalmerio.eye.reports.anomaly.impl.trends;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlertDefinition;

public class TrendsAnomalyAlertDefinition extends AnomalyAlertDefinition{

	
	
	public TrendsAnomalyAlertDefinition(){
		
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
		// Zero counts as non-negative. Example: value 0 with mean -0.4 alerts, and so does value
		// -1 with mean 0, while values 2 and 5 produce no alert.
		if((value>=0 && mean<0) || (value<0 && mean>=0 )){
			return createAlert(Double.MAX_VALUE);
		}
		else return null;
	}


	
	
	
	

}
