/*
 * Aggregates a set of member trend results, keyed by result key, into one composite trend whose
 * own fields hold a weighted mean gradient, a running sum of squared deviations (gradientQ), the
 * standard deviation, direction flags and a start/end time span. Members enter through addResult
 * or addToTrendsResult; the latter accepts a candidate only when its gradient sign matches the
 * current mean or differs within a percentage tolerance. Each addResult with updating on rebuilds
 * the aggregate from scratch by folding every member, in time-frame key order, through
 * addSingleTimeUnitResult and addSingleTrendsResult, then applying the outcome to this object.
 * setConfiguration and getConfiguration round-trip the aggregate fields as XML attributes and the
 * members as nested elements under a Results element.
 */
package zalmerio.eye.site.statistics.impl.trends;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.TimeFrameKeyCompartor;
import zalmerio.eye.site.statistics.admin.WeightFactorFunction;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * This is the concrete trends {@link StatisticsTimeUnitResult}.
 * 
 */
public class StatisticsTrendsResult extends StatisticsTimeUnitResult 
{
	/**
	 * Attribute and tag names shared by setConfiguration and getConfiguration, so renaming one
	 * changes the stored XML format for both reading and writing.
	 */
	public static final String MEAN_GRADIENT_ATT = "meanGradient";
	public static final String MEAN_GRADIENT_WEIGHT_ATT = "meanGradientWeight";
	public static final String GRADIENT_Q_ATT = "gradientQ";
	public static final String GRADIENT_STANDARD_DEVIATION_ATT = "gradientStandardDeviation";
	public static final String GRADIENT_TOLERANCE = "gradientTolerance";
	public static final String ASCENDING_ATT = "ascending";
	public static final String DESCENDING_ATT = "descending";
	public static final String START_DAY_TIME_ATT = "startDayTime";
	public static final String END_DAY_TIME_ATT = "endDayTime";
	public static final String RESULTS_TAG = "Results";
	
	/**
	 * Member results keyed by getResultKey(); adding a result whose key already exists replaces
	 * the old entry. The map is a raw type, so every read needs a cast.
	 */
	protected HashMap members = new HashMap();
	
	/**
	 * NaN means no gradient has been folded in yet: addSingleTrendsResult then starts Q at zero,
	 * addToTrendsResult accepts any candidate, and getConfiguration leaves the attribute out.
	 */
	protected double meanGradient = Double.NaN;
	protected double meanGradientWeight;
	protected double gradientQ = 0d;
	protected double gradientStandardDeviation= 0d;
	
	protected boolean ascending; 
	protected boolean descending;
	protected long startDayTime;
	protected long endDayTime;
	
	/**
	 * Stays NaN until it is set from configuration, from a merged result, or by the first
	 * addToTrendsResult call; it is written to XML only once set.
	 */
	protected double gradientCheckTolerance = Double.NaN; // percentage
	
	/**
	 * Constructor.
	 */
	public StatisticsTrendsResult() 
	{
		
	}
	
	/**
	 * Adds a new {@link StatisticsTimeUnitResult}.
	 */
	public void addResult(StatisticsTimeUnitResult result) {
		// Adds with a full statistics rebuild, so each call costs a pass over all members.
		addResult(result, true);
	}
	
	/**
	 * Adds a new single {@link StatisticsTimeUnitResult}.
	 */
	public void addResult(StatisticsTimeUnitResult result, boolean updateStatistics) 
	{
		if (result != null) {
			// A second result with the same key overwrites the first rather than being kept
			// alongside it.
			members.put(result.getResultKey(), result);
			
			if (updateStatistics) {
				// update the values:
				updateStatistics(null); 
			}
		}
	}
	
	/**
	 * Retrieves all the member {@link StatisticsTrendsResult}s, sorted by time frame key.
	 */
	public StatisticsTrendsResult[] getAllResults() 
	{
		// Keys are sorted with TimeFrameKeyCompartor, so callers see members in time-frame order
		// rather than in HashMap order.
		List keysList = new LinkedList(members.keySet());
		Collections.sort(keysList, new TimeFrameKeyCompartor());
		List allResults = new LinkedList();
		for (int i = 0; i < keysList.size(); i++) {
			String key = (String) keysList.get(i);
			StatisticsTimeUnitResult r = (StatisticsTimeUnitResult) members.get(key);
			allResults.add(r);
		}
		// The array is typed StatisticsTrendsResult, so every member must be one; any other
		// StatisticsTimeUnitResult makes toArray throw ArrayStoreException.
		return (StatisticsTrendsResult[]) allResults.toArray(new StatisticsTrendsResult[allResults.size()]);
	}
	
	/**
	 * Gets the first {@link StatisticsTrendsResult}.
	 */
	public StatisticsTrendsResult getFirstResult() 
	{
		if (members.isEmpty()) return null;
		StatisticsTrendsResult[] allResults = getAllResults();
		// Returns the member with the smallest key under TimeFrameKeyCompartor.
		if (allResults != null && allResults.length > 0) return allResults[0];
		return null;
	}
	
	/**
	 * Gets the last {@link StatisticsTrendsResult}.
	 */
	public StatisticsTrendsResult getLastResult() 
	{
		if (members.isEmpty()) return null;
		StatisticsTrendsResult[] allResults = getAllResults();
		// Returns the last member in key order; addToTrendsResult uses it only to test whether any
		// member exists.
		if (allResults != null && allResults.length > 0) return allResults[allResults.length - 1];
		return null;	
	}
	
	/**
	 * Gets the number of {@link StatisticsTrendsResult}s.
	 */
	public int getNumberOfResults() 
	{
		// Counts distinct keys, not calls to addResult.
		return members.size();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setConfiguration(Element elem) 
	{
		super.setConfiguration(elem);
		
		// Each attribute falls back to the value its field starts with, so a missing mean gradient
		// or tolerance reads back as NaN, which matches what getConfiguration omits.
		setMeanGradient(XMLUtil.getAttribute(elem, 
				MEAN_GRADIENT_ATT, Double.NaN));
		setMeanGradientWeight(XMLUtil.getAttribute(elem, 
				MEAN_GRADIENT_WEIGHT_ATT, 0d));
		setGradientQ(XMLUtil.getAttribute(elem, 
				GRADIENT_Q_ATT, 0d));
		setGradientStandardDeviation(XMLUtil.getAttribute(elem, 
				GRADIENT_STANDARD_DEVIATION_ATT, 0d));
		setGradientCheckTolerance(
				XMLUtil.getAttribute(elem, 
						GRADIENT_TOLERANCE, 
						Double.NaN));
		
		setAscending(XMLUtil.getAttribute(elem, 
				ASCENDING_ATT, false));
		setDescending(XMLUtil.getAttribute(elem, 
				DESCENDING_ATT, false));
		
		setStartDayTime(XMLUtil.getAttribute(elem, 
				START_DAY_TIME_ATT, 0L));
		setEndDayTime(XMLUtil.getAttribute(elem, 
				END_DAY_TIME_ATT, 0L));
		
		Element resultsElem = 
			XMLUtil.getFirstElementByTagName(elem, RESULTS_TAG);
		if (resultsElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(
				resultsElem, "TimeUnitResult");
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element) list.get(i);
					// Only elements carrying classKey are instantiated, and only instances that
					// are StatisticsTimeUnitResult are kept.
					if (e.hasAttribute("classKey")) {
						Object o = Configurator.createInstance(e);
						if (o instanceof StatisticsTimeUnitResult) {
							StatisticsTimeUnitResult r = (StatisticsTimeUnitResult) o;
							r.setConfiguration(e);
							// The member is added without a rebuild because the aggregate fields
							// were already read from the attributes above; a rebuild would
							// overwrite them from the members.
							addResult(r, false);
						}
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Element getConfiguration(Document doc) 
	{
		Element elem = super.getConfiguration(doc);
		
		// NaN is left out, so on reading the attribute is absent and the NaN default comes back.
		if (!Double.isNaN(meanGradient)) {
			elem.setAttribute(MEAN_GRADIENT_ATT, String.valueOf(meanGradient));
		}
		
		elem.setAttribute(MEAN_GRADIENT_WEIGHT_ATT, String.valueOf(meanGradientWeight));
		elem.setAttribute(GRADIENT_STANDARD_DEVIATION_ATT, String.valueOf(gradientStandardDeviation));
		
		if (!Double.isNaN(gradientCheckTolerance)) {
			elem.setAttribute(GRADIENT_TOLERANCE, String.valueOf(gradientCheckTolerance));
		}
		
		elem.setAttribute(GRADIENT_Q_ATT, String.valueOf(gradientQ));
		
		elem.setAttribute(ASCENDING_ATT, String.valueOf(ascending));
		elem.setAttribute(DESCENDING_ATT, String.valueOf(descending));
		
		elem.setAttribute(START_DAY_TIME_ATT, String.valueOf(startDayTime));
		elem.setAttribute(END_DAY_TIME_ATT, String.valueOf(endDayTime));
		
		StatisticsTimeUnitResult[] results = getAllResults();
		if (results != null && results.length > 0) {
			Element resultsElem = doc.createElement(RESULTS_TAG);
			// The Results element is attached only if at least one member produced an element, so
			// no empty Results tag is written.
			boolean appendResultsElem = false;
			for (int i = 0; i < results.length; i++) {
				Element e = results[i].getConfiguration(doc);
				if (e != null) {
					resultsElem.appendChild(e);
					appendResultsElem = true;
				}
			}
			if (appendResultsElem) {
				elem.appendChild(resultsElem);
			}
		}
		
		return elem;
	}

	/**
	 * Checks whether a sub trends can be added to this trends analysis.
	 */
	public boolean addToTrendsResult(StatisticsTrendsResult result, 
										double gradientCheckTolerance) 
	{
		// Only the first tolerance given is stored on the field; the comparison below still uses
		// this call's parameter.
		if (Double.isNaN(this.gradientCheckTolerance)) {
			setGradientCheckTolerance(gradientCheckTolerance);
		}
		
		boolean added = false;
		
		StatisticsTimeUnitResult lastResult = getLastResult();
		// With no members, the first candidate is accepted.
		if (lastResult == null) {
			added = true;
		}
		else {
			double meanG = getMeanGradient();
			
			StatisticsTrendsResult r = 
				getMemberResultByKey(result.getResultKey());
			
			// A candidate whose key already exists is first merged with that member, and the
			// merged mean gradient is what gets tested.
			if (r != null) {
				result = (StatisticsTrendsResult) r.addTimeUnitResult(result, null);
			}
			double diff = result.getMeanGradient();
			
			// A NaN current mean means no gradient is known yet, so any candidate is accepted.
			if (Double.isNaN(meanG)) {
				added = true;
			}
			
			else if (diff >= 0 && meanG >= 0){
				// Same sign is accepted, with zero matching both signs; a zero meanG therefore
				// always lands in one of these two branches.
				added = true;
			}
			
			else if (diff <= 0 && meanG <= 0) {
				added = true;
			}
			
			// when the gradient signs differ, allow it within the tolerance:
			else {
				// Reached only with opposite signs, so meanG is non-zero. Example: meanG 2.0 and
				// diff -0.1 give 5%, which is accepted under a tolerance of 10. A NaN diff or NaN
				// tolerance makes the comparison false, so the candidate is rejected.
				double percentageChanging = Math.abs(diff / meanG) * 100;
				if (percentageChanging <= gradientCheckTolerance) {
					added = true;
				}
			}
		}
		if (added) {
			// Acceptance goes through addResult, which replaces any same-key member with the
			// merged candidate and rebuilds the aggregate.
			addResult(result);
		}
		return added;
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateBasicData(StatisticsTimeUnitResult result) 
	{
		// Besides the superclass data, copies the direction flags and the time span from another
		// trends result.
		super.updateBasicData(result);
		
		if (result != null && result instanceof StatisticsTrendsResult) {
			StatisticsTrendsResult trendsResult = (StatisticsTrendsResult) result;
			setAscending(trendsResult.isAscending());
			setDescending(trendsResult.isDescending());
			setStartDayTime(trendsResult.getStartDayTime());
			setEndDayTime(trendsResult.getEndDayTime());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void updateValues(StatisticsTimeUnitResult result) 
	{
		super.updateValues(result);
		
		if (result != null && result instanceof StatisticsTrendsResult) {
			StatisticsTrendsResult trendsResult = (StatisticsTrendsResult) result;
			// A NaN mean gradient or tolerance on the source leaves this object's value in place,
			// while weight, Q and standard deviation are copied unconditionally.
			if (!Double.isNaN(trendsResult.getMeanGradient())) {
				setMeanGradient(trendsResult.getMeanGradient());
			}
			setMeanGradientWeight(trendsResult.getMeanGradientWeight());
			setGradientQ(trendsResult.getGradientQ());
			setGradientStandardDeviation(trendsResult.getGradientStandardDeviation());
			if (!Double.isNaN(trendsResult.getGradientCheckTolerance())) {
				setGradientCheckTolerance(trendsResult.getGradientCheckTolerance());
			}
		}
	}

	/**
	 * Retrieves the first member result which matches the given key string.
	 */
	public StatisticsTrendsResult getMemberResultByKey(String key) 
	{
		// Linear scan over the sorted members; because the map is keyed by result key, at most one
		// member can match.
		StatisticsTrendsResult[] allResults = getAllResults();
		if (allResults != null) {
			for (int i = 0; i < allResults.length; i++) {
				if (allResults[i].getResultKey().equals(key)) return allResults[i];
			}
		}
		return null;
	}

	/**
	 * Adds a new single {@link StatisticsTimeUnitResult}.
	 */
	protected StatisticsTimeUnitResult addSingleTimeUnitResult(
				StatisticsTimeUnitResult tur, WeightFactorFunction func) 
	{
		// The superclass result is cast, so here it must be a StatisticsTrendsResult.
		StatisticsTrendsResult trendsResult = 
			(StatisticsTrendsResult) super.addSingleTimeUnitResult(tur, func);
		
		if (tur instanceof StatisticsTrendsResult) {
			StatisticsTrendsResult trendsTur = (StatisticsTrendsResult) tur;
			
			// A leaf trend without members is merged into the member with the same key. A
			// composite trend is instead broken down and each of its members is added recursively,
			// in turn, starting from this result.
			if (trendsTur.getNumberOfResults() == 0) {
				StatisticsTrendsResult memberResult = 
					trendsResult.getMemberResultByKey(trendsTur.getResultKey());
				
				// With members present, the leaf is stored as a member or merged into one; with
				// none, its gradient is folded straight into the aggregate statistics.
				if (getNumberOfResults() > 0) {
					if (memberResult == null) {
						trendsResult.addResult(trendsTur);
					}
					else { // add those for same key
						// Recursively merges two results that share a key; addResult then replaces
						// the old member and rebuilds the statistics of trendsResult.
						memberResult = (StatisticsTrendsResult) 
							memberResult.addSingleTimeUnitResult(trendsTur, func);
						trendsResult.addResult(memberResult);
					}
				}
				else {
					trendsResult = trendsResult.addSingleTrendsResult(
											trendsTur, func);
				}
			}
			else {
				StatisticsTrendsResult[] results = 
					trendsTur.getAllResults();
				// The superclass result computed above is discarded here; folding restarts from
				// this, and each member of the composite goes through the leaf path in key order.
				trendsResult = this;
				for (int i = 0; i < results.length; i++) { // add each result:
					trendsResult = (StatisticsTrendsResult) trendsResult.addSingleTimeUnitResult(results[i], func);
				}
			}
		}
		return trendsResult;
	}

	/**
	 * Update statistics.
	 */
	protected void updateStatistics(WeightFactorFunction func) 
	{
		// Rebuilds from an empty result so that repeated calls do not double-count; members are
		// folded in key order.
		StatisticsTrendsResult[] results = getAllResults();
		StatisticsTrendsResult result = new StatisticsTrendsResult();
		if (results != null) {
			for (int i = 0; i < results.length; i++) {
				result = (StatisticsTrendsResult) 
					result.addSingleTimeUnitResult(results[i], func);
				// The span is widened here per member, on top of the widening that
				// addSingleTrendsResult already does.
				if (results[i].getStartDayTime() < result.getStartDayTime()) {
					result.setStartDayTime(results[i].getStartDayTime());
				}
				if (results[i].getEndDayTime() > result.getEndDayTime()) {
					result.setEndDayTime(results[i].getEndDayTime());
				}
			}
		}
		if (result != null) {
			// The rebuilt result is applied to this object through the superclass copy method.
			copy(result);
		}
	}

	/**
	 * Adds a new single {@link StatisticsTrendsResult}.
	 */
	protected StatisticsTrendsResult addSingleTrendsResult(
					StatisticsTrendsResult trendsTur, WeightFactorFunction func)  
	{
		// Mean, Q, weight, deviation and span are written to the clone, not to this object; the
		// direction flags below are the exception.
		StatisticsTrendsResult trendsResult = (StatisticsTrendsResult) clone();
		
		// The optional weight function scales the weights used for the mean and Q, but the stored
		// total weight i below adds the raw weights.
		double w = (func != null) ? func.getFactoredWeight(meanGradientWeight) : meanGradientWeight; 
		double turW = (func != null) 
					? func.getFactoredWeight(trendsTur.getMeanGradientWeight())
					: trendsTur.getMeanGradientWeight();
		double xi = trendsTur.getMeanGradient();
		
		if (!Double.isNaN(xi)) {
			double qim1 = getGradientQ();
			
			double aim1 = Double.isNaN(meanGradient) ? 0d : meanGradient;
			
			// Weighted running update of the mean ai and the squared-deviation sum qi. Example
			// with no function: mean 2, weight 1, Q 0 plus mean 4, weight 1 gives qi = 0 +
			// 1·(4-2)²/2 = 2, ai = (2+4)/2 = 3, i = 2, sd = sqrt(2/2) = 1. When this mean is NaN,
			// Q starts at 0 and the old mean counts as 0; if both weights are 0, the mean becomes
			// 0/0, which is NaN.
			double qi = (Double.isNaN(meanGradient)) 
							?  0d
							: qim1 + w * Math.pow(xi - aim1, 2) / (w + turW);
			double ai = (aim1 * w + xi * turW) / (w + turW);
			
			double i = meanGradientWeight + 
							trendsTur.getMeanGradientWeight();
			
			trendsResult.setMeanGradient(ai);
			trendsResult.setGradientQ(qi);
			trendsResult.setMeanGradientWeight(i);
			
			double sd = Math.sqrt(qi / i);
			trendsResult.setGradientStandardDeviation(sd);
			
			// The direction flags are set on this object, not on the returned clone; a zero
			// gradient sets neither flag.
			if (xi > 0) {
				setAscending(true);
			}
			else if (xi < 0) {
				setDescending(true);
			}
		}
		// update the trends start/end days:
		if (trendsTur.getStartDayTime() < trendsResult.getStartDayTime()) {
			trendsResult.setStartDayTime(trendsTur.getStartDayTime());
		}
		if (trendsTur.getEndDayTime() > trendsResult.getEndDayTime()) {
			trendsResult.setEndDayTime(trendsTur.getEndDayTime());
		}
		
		return trendsResult;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String toString() 
	{
		String str = super.toString();
		str += ", meanGradient:" + this.meanGradient;
		// Times are divided by 60*60000 = 3,600,000 with integer truncation; for example,
		// 5,400,000 prints as 1.
		str += ", start time:" + (startDayTime/(60*60000));
		str += ", end time:" + (endDayTime/(60*60000));
		return str;
	}

	/**
	 * Search the {@link StatisticsTimeUnitResult} which could be 
	 * as a base for this trends.
	 */
	public StatisticsTimeUnitResult getBaseResult(
					HashMap baseTimeUnitResults) 
	{
		StatisticsTimeUnitResult baseResult = 
				super.getBaseResult(baseTimeUnitResults);
		
		if (baseResult != null) {
			// A superclass match that is not a trends result yields null rather than starting the
			// span search below.
			if (baseResult instanceof StatisticsTrendsResult) {
				
				return (StatisticsTrendsResult) baseResult;
			}
		}
		else {
			// Without a direct match, the first trends result in time-frame key order whose span
			// covers this one's start and end is used; equal bounds count as covering.
			List keysList = new LinkedList(baseTimeUnitResults.keySet());
			Collections.sort(keysList, new TimeFrameKeyCompartor());
			
			for (int i = 0; i < keysList.size(); i++) {
				String k = (String) keysList.get(i);
				baseResult = (StatisticsTimeUnitResult) baseTimeUnitResults.get(k);
				if (baseResult != null && baseResult instanceof StatisticsTrendsResult) {
					StatisticsTrendsResult baseTrendsResult = (StatisticsTrendsResult) baseResult;
					long baseResultDayStart = baseTrendsResult.getStartDayTime();
					long baseResultDayEnd = baseTrendsResult.getEndDayTime();
					if (baseResultDayStart <= getStartDayTime() &&
							baseResultDayEnd >= getEndDayTime()) {
						return baseTrendsResult;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets the length of the trend.
	 */
	public long getTrendLength() 
	{
		// Uses the same unit as the stored day times, and is negative when end precedes start.
		return getEndDayTime() - getStartDayTime();
	}
	
	//--------------------------------------------------------------------
	// getters/setters
	//--------------------------------------------------------------------
	
	public double getMeanGradient() {
		return meanGradient;
	}

	public void setMeanGradient(double meanGradient) {
		this.meanGradient = meanGradient;
	}

	public double getMeanGradientWeight() {
		return meanGradientWeight;
	}

	public void setMeanGradientWeight(double meanGradientWeight) {
		this.meanGradientWeight = meanGradientWeight;
	}

	public double getGradientQ() {
		return gradientQ;
	}

	public void setGradientQ(double gradientQ) {
		this.gradientQ = gradientQ;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public boolean isDescending() {
		return descending;
	}

	public void setDescending(boolean descending) {
		this.descending = descending;
	}

	public long getStartDayTime() {
		return startDayTime;
	}

	public void setStartDayTime(long startDayTime) {
		this.startDayTime = startDayTime;
	}

	public long getEndDayTime() {
		return endDayTime;
	}

	public void setEndDayTime(long endDayTime) {
		this.endDayTime = endDayTime;
	}

	public double getGradientStandardDeviation() {
		return gradientStandardDeviation;
	}

	public void setGradientStandardDeviation(double gradientStandardDeviation) {
		this.gradientStandardDeviation = gradientStandardDeviation;
	}

	public double getGradientCheckTolerance() {
		return gradientCheckTolerance;
	}

	public void setGradientCheckTolerance(double gradientCheckTolerance) {
		this.gradientCheckTolerance = gradientCheckTolerance;
	}
	
}
