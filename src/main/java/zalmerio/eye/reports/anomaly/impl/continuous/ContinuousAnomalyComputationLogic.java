/*
 * Computation logic that flags a time unit whose continuous mean has dropped to zero while the
 * base period had a positive mean and enough recorded data. thresholdExceeded makes that decision
 * from the two StatisticsContinuousResult objects. getAnomalyAlert then asks the alert definitions
 * registered under a key, in array order, for the first alert they produce. The minimum share of
 * base data is read from the minContinuousData attribute.
 */
package zalmerio.eye.reports.anomaly.impl.continuous;

import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlertDefinition;
import zalmerio.eye.reports.anomaly.impl.DefaultAnomalyTimeUnitResultLogic;
import zalmerio.eye.site.statistics.impl.continuous.StatisticsContinuousResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.XMLUtil;

public class ContinuousAnomalyComputationLogic extends DefaultAnomalyTimeUnitResultLogic{
	
	
	private static final long serialVersionUID = 8893469470378164477L;

	public static final String CONTINUOUS_ANOMALY_LOGIC="continuousAnomaly";
	
	public static final String MIN_CONTINUOUS_DATA_ATT="minContinuousData";
	
	
	/**
	 * Minimum percentage of the base period that must have data, compared against the computed p
	 * below.
	 */
	protected double minContinuousData=75;
	
	public ContinuousAnomalyComputationLogic(){
		
	}
	
	@Override
	public boolean thresholdExceeded(StatisticsTimeUnitResult tur,
			StatisticsTimeUnitResult base) {
		if (base != null && tur != null && (tur instanceof StatisticsContinuousResult) && (base instanceof StatisticsContinuousResult) ) {
			StatisticsContinuousResult continuousTur =(StatisticsContinuousResult) tur;
			StatisticsContinuousResult continuousBase =(StatisticsContinuousResult) base;
			double turMean=continuousTur.getMean();
			double baseMean=continuousBase.getMean();
			
			// A minimum of -1 or lower turns the check off, so the method returns false.
			if(minContinuousData>-1){
             double availbleData=continuousBase.getAvailableData();
             double missingData=continuousBase.getMissingData();
             // When both counts are zero no percentage can be formed and the result stays false,
             // which also avoids dividing by zero.
             if(availbleData+missingData>0){
            	 // percentage of the base period that had data
            	 double p=availbleData/(availbleData+missingData)*100;
            	 // Example: 80 available and 20 missing give p=80. With a minimum of 75, a tur
            	 // mean of 0 and a base mean of 3.2, this returns true. With a minimum of 90 it
            	 // returns false.
            	 if(p>=minContinuousData && turMean==0 && baseMean>0 ) return true;
             }
			}
		} 
		
		return false;
	}

	
	@Override
	public AnomalyAlert getAnomalyAlert(StatisticsTimeUnitResult tur,
			StatisticsTimeUnitResult base, String alertKey) {
		if (alertKey != null && base != null && tur != null) {
			AnomalyAlert alert = null;
			AnomalyAlertDefinition[] alertsDefs = getAnomalyAlertDefinitionsList(alertKey);
			if (alertsDefs == null)
				return null;
			for (int i = 0; i < alertsDefs.length; i++) {
				// The first non-null alert wins, so the order of the definitions matters. NaN is
				// passed as stdDev, which ContinuousAnomalyAlertDefinition does not read.
				alert = alertsDefs[i].getAnomalyAlert(tur.getMean(),
						base.getMean(), Double.NaN);
				if (alert != null)
					break;
			}
			return alert;
		} else
			return null;
	}


	

	@Override
	public String getKey() {
		return CONTINUOUS_ANOMALY_LOGIC;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);;
		// 90.0 is the default passed to XMLUtil.getAttribute, and once this runs it replaces the
		// field's initial 75.
		setMinContinuousData(XMLUtil.getAttribute(elem, MIN_CONTINUOUS_DATA_ATT,90.0));
		
	}


	public double getMinContinuousData() {
		return minContinuousData;
	}


	public void setMinContinuousData(double minContinuousData) {
		this.minContinuousData = minContinuousData;
	}
	
	
	
}
