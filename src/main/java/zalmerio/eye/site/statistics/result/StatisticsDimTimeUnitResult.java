/*
 * Holds, for one time unit, a StatisticsContextResult per context key and combines such units key
 * by key. addTimeUnitResult and merge both start from a clone of one side and put the per-key sums
 * into it. A key is summed through StatisticsContextResult.addTimeUnitResult with the given weight
 * function only when both sides have it. setConfiguration and getConfiguration save and restore
 * the map as StatisticsContextResult child elements of the superclass element.
 */
package zalmerio.eye.site.statistics.result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.WeightFactorFunction;
import zalmerio.eye.util.XMLUtil;

/**
 * Time unit result holding one statistics context result per context key
 *
 */
public class StatisticsDimTimeUnitResult extends StatisticsTimeUnitResult {
	
	public StatisticsDimTimeUnitResult () {
		
	}
	
	public StatisticsContextResult getResultByContext(String key) {
		return (StatisticsContextResult) contextResults.get(key);
	}
	
	/**
	 * Results are keyed by their own context key, so adding a second result with the same key
	 * replaces the first.
	 */
	public void addStatisticsContextResult (StatisticsContextResult contextResult) {
		contextResults.put(contextResult.getContextKey(), contextResult);
	}
	
	@Override
	public void setConfiguration ( Element elem ) {
		super.setConfiguration(elem);
		
		// The map is emptied before reading so a reused instance holds only the contexts of this
		// element; if two child elements share a context key, the later one wins.
		contextResults.clear();
		
		List list = XMLUtil.getChildsElementsByTagName(elem, "StatisticsContextResult");
		
		for ( int i = 0 ;i < list.size();i++ ) {
			Element e = (Element) list.get(i);
			StatisticsContextResult dimResult = new StatisticsContextResult();
			dimResult.setConfiguration(e);
			this.addStatisticsContextResult(dimResult);
		}
	}
	
	@Override
	public Element getConfiguration ( Document doc ) {
		Element elem = super.getConfiguration(doc);
		
		StatisticsContextResult dimResult;
		Element e;
		// Children are appended in HashMap iteration order, so their order in the XML is not
		// fixed.
		for (Iterator it = contextResults.values().iterator();it.hasNext();) {
			dimResult = (StatisticsContextResult) it.next();
			
			e = dimResult.getConfiguration(doc);
			
			elem.appendChild(e);
		}
		
		return elem;
	}
	
	@Override
	public StatisticsTimeUnitResult addTimeUnitResult ( StatisticsTimeUnitResult turToAdd,WeightFactorFunction func ) {
		if ( turToAdd == null ) {
			return this;
		}
		if ( turToAdd instanceof StatisticsDimTimeUnitResult ) {
			StatisticsDimTimeUnitResult result = (StatisticsDimTimeUnitResult) this.clone();
			
			// Going through every context key of dimResult
			StatisticsDimTimeUnitResult dimResultToAdd = (StatisticsDimTimeUnitResult) turToAdd;
			
			StatisticsContextResult contextResultToAdd;
			StatisticsContextResult contextResult;
			
			String[] contexts = dimResultToAdd.getContexts();
			
			if ( contexts != null ) {
				for (int i = 0;i < contexts.length;i++) {
					contextResultToAdd = dimResultToAdd.getResultByContext(contexts[i]);
					contextResult = this.getResultByContext(contexts[i]);
					
					// A multi context result is folded into a single result first
					if ( contextResultToAdd instanceof MultiStatisticsContextResult ) {
						MultiStatisticsContextResult multi = (MultiStatisticsContextResult) contextResultToAdd;
						StatisticsContextResult[] results = multi.getAllResults();
						StatisticsContextResult scr = null;
						// Each part is added to the parts before it; with no parts the value is
						// null.
						for (int j = 0;j < results.length;j++) {
							scr = (StatisticsContextResult) ((scr == null) ? results[j] : scr.addTimeUnitResult(results[j], func));
						}
						contextResultToAdd = scr;
					}
					
					
					if ( contextResult != null ) {
						// The result must be added
						contextResultToAdd = (StatisticsContextResult) contextResult.addTimeUnitResult(contextResultToAdd, func);
					}
					
					result.addStatisticsContextResult( contextResultToAdd );
				}
			}
			
			return result;
		}
		return null;
	}
	
	/**
	 * Merges the context results of this instance into a copy of baseResult
	 * @param baseResult StatisticsDimTimeUnitResult
	 * @param func WeightFactorFunction
	 * @return StatisticsTimeUnitResult
	 */
	public StatisticsTimeUnitResult merge ( StatisticsTimeUnitResult baseResult,WeightFactorFunction func ) {
		// A null or non-dimensional base returns this, and a base whose result key is null or
		// differs from this one returns null.
		if ( baseResult == null || !(baseResult instanceof StatisticsDimTimeUnitResult) )
			return this;
		
		if ( baseResult.getResultKey() == null ||
				!baseResult.getResultKey().equals(this.getResultKey()))
			return null;
		
		StatisticsDimTimeUnitResult result = (StatisticsDimTimeUnitResult) baseResult.clone();
		
		String key;
		StatisticsContextResult dimResult;
		StatisticsContextResult baseDimResult;
		// Base contexts absent from this instance stay as they are in the clone. For each context
		// of this instance, the base's result, when present, is added to this instance's result,
		// and the sum replaces the base entry in the clone.
		for (Iterator it = contextResults.keySet().iterator();it.hasNext();) {
			key = (String) it.next();
			
			dimResult = this.getResultByContext(key);
			baseDimResult = result.getResultByContext(key);
			
			if ( baseDimResult != null )
				dimResult = (StatisticsContextResult) dimResult.addTimeUnitResult(baseDimResult, func);
			
			result.addStatisticsContextResult(dimResult);
		}
		
		return result;
	}
	
	@Override
	public Object clone () {
		StatisticsDimTimeUnitResult result = null;
		try {
			result = (StatisticsDimTimeUnitResult) super.clone();
			
		} catch ( Exception e ) {
			log.error("Failed to clone StatisticsDimTimeUnitResult",e);
		}
		
		return result;
	}
	
	/**
	 * Returns a new array of the current context keys, empty when there are none; null only if the
	 * map field has been set to null.
	 */
	public String[] getContexts() {
		if ( this.contextResults != null )
			return (String[]) contextResults.keySet().toArray(new String[contextResults.size()]);
		
		return null;
	}
	
	/**
	 * maps context keys to context results
	 */
	protected HashMap contextResults = new HashMap();
}
