/*
 * Computation logic that detects a reversal of trend direction between a time unit and its base,
 * using two StatisticsTrendsResult objects. thresholdExceeded first requires the base trend to be
 * at least minTrendLength long. It then requires the gradients to have opposite signs and the
 * current gradient to be small relative to the base. getAnomalyAlert skips identical gradients and
 * asks the keyed alert definitions in order for the first alert, passing both mean gradients and
 * the base gradient's standard deviation.
 */
package zalmerio.eye.reports.anomaly.impl.trends;

import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlertDefinition;
import zalmerio.eye.reports.anomaly.impl.DefaultAnomalyTimeUnitResultLogic;
import zalmerio.eye.site.statistics.impl.trends.StatisticsTrendsResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.XMLUtil;

public class TrendsAnomalyComputationLogic extends
		DefaultAnomalyTimeUnitResultLogic {

	private static final long serialVersionUID = -1939514256277086183L;
	
	public static final String TRENDS_ANOMALY_LOGIC="trendsAnomaly";
	
	public static final String MIN_TREND_LENGTH_ATT="minTrendLength";
	
	/**
	 * 90*60*1000 equals 5,400,000, the same value used as the attribute default in
	 * setConfiguration.
	 */
	protected long minTrendLength=90*60*1000;

	public TrendsAnomalyComputationLogic() {

	}

	

	@Override
	public boolean thresholdExceeded(StatisticsTimeUnitResult tur,
			StatisticsTimeUnitResult base) {
		if (base != null && tur != null && (tur instanceof StatisticsTrendsResult) && (base instanceof StatisticsTrendsResult) ) {
			StatisticsTrendsResult trendsTur =(StatisticsTrendsResult) tur;
			StatisticsTrendsResult trendsBase =(StatisticsTrendsResult) base;
			long baseTrendLength=trendsBase.getTrendLength();
			// Base trends shorter than the minimum never count, whatever the gradients are.
			if(baseTrendLength<minTrendLength) return false;
			
			double turGradient=trendsTur.getMeanGradient();
			double baseGradient=trendsBase.getMeanGradient();
			double gradientCheckTolerance=trendsBase.getGradientCheckTolerance();
			boolean result=false;
			// the gradient changed direction
			if( (turGradient>=0 && baseGradient<0 ) || (turGradient<0 && baseGradient>=0 ))
				result= Math.abs(turGradient/baseGradient)*100<=gradientCheckTolerance;
			return result;
		} 
		return false;
	}

	@Override
	public AnomalyAlert getAnomalyAlert(StatisticsTimeUnitResult tur,
			StatisticsTimeUnitResult base, String alertKey) {
		if (alertKey != null && base != null && tur != null && (base instanceof StatisticsTrendsResult) && (tur instanceof StatisticsTrendsResult)) {
			StatisticsTrendsResult trendsBase=(StatisticsTrendsResult) base;
			StatisticsTrendsResult trendsTur=(StatisticsTrendsResult) tur;
			double tDiff=trendsTur.getMeanGradient()-trendsBase.getMeanGradient();
			// Equal gradients return null before any alert definition is consulted.
			if(tDiff==0) return null;
			
			
			AnomalyAlert alert = null;
			AnomalyAlertDefinition[] alertsDefs = getAnomalyAlertDefinitionsList(alertKey);
			if (alertsDefs == null)
				return null;
			for (int i = 0; i < alertsDefs.length; i++) {
				// Definitions are tried in array order and the loop stops at the first non-null
				// alert.
				alert = alertsDefs[i].getAnomalyAlert(trendsTur.getMeanGradient(),
						trendsBase.getMeanGradient(), trendsBase.getGradientStandardDeviation());
				if (alert != null)
					break;
			}
			return alert;
		} else
			return null;
	}

	@Override
	public String getKey() {
		return TRENDS_ANOMALY_LOGIC;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);;
		setMinTrendLength(XMLUtil.getAttribute(elem, MIN_TREND_LENGTH_ATT,90*60*1000l));
		
	}

	public long getMinTrendLength() {
		return minTrendLength;
	}



	public void setMinTrendLength(long minTrendLength) {
		this.minTrendLength = minTrendLength;
	}
	
	
	
}
