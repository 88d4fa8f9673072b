/*
 * Time unit anomaly result for a dimension that holds one AnomalyContextResult per context string.
 * Serialization nests each context element under the parent element, and setConfiguration rebuilds
 * the map from those children. merge combines this result with a base result that has the same
 * key, merging contexts present in both through the given AnomalyResultsLogic. Two factory methods
 * flatten the contexts, either into one result for the highest percent or into one result per
 * context.
 */
package zalmerio.eye.reports.anomaly.result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.util.XMLUtil;

public class AnomalyDimTimeUnitResult extends AnomalyTimeUnitResult{
	
	
	
	/**
	 * Keyed by each result's context, so adding a result with an existing context replaces the
	 * earlier one.
	 */
	protected HashMap contextResults=new HashMap();
	

	
	
	public AnomalyContextResult getResultByContext(String context) {
		return (AnomalyContextResult) contextResults.get(context);
	}
	
	public void addAnomalyContextResult(AnomalyContextResult contextResult){
		contextResults.put(contextResult.getContext(), contextResult);
	}
	
	
	

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// The map is cleared first, so only contexts present in this element remain after loading.
		contextResults.clear();
		List list=XMLUtil.getChildsElementsByTagName(elem,AnomalyContextResult.ANOMALY_CONTEXT_RESULT_TAG);
		for(int i=0;i<list.size();i++){
			Element e=(Element) list.get(i);
			AnomalyContextResult contextResult=new AnomalyContextResult();
			contextResult.setConfiguration(e);
			addAnomalyContextResult(contextResult);
		}
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem=super.getConfiguration(doc);
		AnomalyContextResult contextResult;
		
		Iterator it=contextResults.values().iterator();
		while(it.hasNext()){
			contextResult=(AnomalyContextResult)it.next();
			Element e=contextResult.getConfiguration(doc);
			elem.appendChild(e);
		}
		return elem;
	}
	
	@Override
	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey", AnomalyDimTimeUnitResult.class.getName());
		
	}
	
	
	public static final String ANOMALY_DIM_TIME_UNIT_RESULT_CLASS_KEY= "2";
	
	@Override
	public Object clone(){
		try {
			AnomalyDimTimeUnitResult result=(AnomalyDimTimeUnitResult) super.clone();
			// HashMap.clone is shallow. The copy gets its own map but shares the
			// AnomalyContextResult objects, so adding entries to the copy leaves this map
			// unchanged.
			result.contextResults=(HashMap) contextResults.clone();
			return result;
		} catch (Exception e) {
			return null;
		} 
	}
	
	@Override
	public AnomalyTimeUnitResult merge(AnomalyTimeUnitResult baseResult ,AnomalyResultsLogic logic) {
		
		// A null base, or one of another type, returns this result unmerged. A base whose result
		// key is null or differs returns null.
		if(baseResult==null || !(baseResult instanceof AnomalyDimTimeUnitResult)) return this;
		if(baseResult.getResultKey()==null || !baseResult.getResultKey().equals(getResultKey())) return null;
		// The work happens on a clone of the base, so the base's own map is not changed by the
		// additions below.
		AnomalyDimTimeUnitResult result=(AnomalyDimTimeUnitResult)baseResult.clone();
		Iterator it=contextResults.keySet().iterator();
		while(it.hasNext()){
			String key=(String) it.next();
			AnomalyContextResult contextResult=getResultByContext(key);
			AnomalyContextResult baseContextResult=result.getResultByContext(key);
			if(baseContextResult!=null){
				// Example: with contexts A and B here and B and C in the base, the result holds A
				// from this result, B merged by the logic, and C kept from the base.
				contextResult=(AnomalyContextResult)logic.mergeResults(contextResult, baseContextResult);
			}
			result.addAnomalyContextResult(contextResult);
		}
		return result;
	}

	public HashMap getContextResults() {
		return contextResults;
	}
	
	
	
	/**
	 * Builds a single result from the context result with the highest percent.
	 */
	public AnomalyTimeUnitResult createTimeUnitResultFromContexts(){
		if(contextResults==null || contextResults.isEmpty()) return null;
		AnomalyTimeUnitResult atur=new AnomalyTimeUnitResult();
		atur.setStartTime(getStartTime());
		atur.setEndTime(getEndTime());
		// maxP starts at 0, so only contexts with a positive percent are selected. If no context
		// has one, the result has zeros and over stays true.
		double maxD=0,maxP=0,maxT=0;
		boolean over=true;
		Iterator it=contextResults.keySet().iterator();
		while(it.hasNext()){
			String context=(String) it.next();
			AnomalyContextResult contextResult=(AnomalyContextResult)contextResults.get(context);
			if(contextResult==null) continue;
			double d=contextResult.getDelta();
			double p=contextResult.getPercent();
			double t=contextResult.getTotal();
			// The strict comparison keeps the first context seen on a tie, and HashMap iteration
			// order decides which one that is. Example: percents 4 and 9 take the delta, total and
			// over flag of the context with 9.
			if(p>maxP){
				maxP=p;
				maxD=d;
				maxT=t;
				over=contextResult.isOver();
			}
		}
		atur.setPercent(maxP);
		atur.setDelta(maxD);
		atur.setTotal(maxT);
		atur.setOver(over);
		return atur;
	}
	
	
	public AnomalyTimeUnitResult[] createTimeUnitResultsFromContexts(String dim){
		if(contextResults==null || contextResults.isEmpty()) return null;
		List list=new LinkedList();
		Iterator it=contextResults.keySet().iterator();
		while(it.hasNext()){
			String context=(String) it.next();
			AnomalyContextResult contextResult=(AnomalyContextResult)contextResults.get(context);
			if(contextResult==null) continue;
			AnomalyTimeUnitResult atur=new AnomalyTimeUnitResult();
			atur.setStartTime(getStartTime());
			atur.setEndTime(getEndTime());
			atur.setDim(dim);
			atur.setContext(context);
			atur.setPercent(contextResult.getPercent());
			atur.setDelta(contextResult.getDelta());
			// Unlike percent and delta, total and over come from this dimension result rather than
			// from the context.
			atur.setTotal(getTotal());
			atur.setOver(isOver());
			list.add(atur);
		}
		return (AnomalyTimeUnitResult[])list.toArray(new AnomalyTimeUnitResult[list.size()]);
	}

	
	@Override
	public String getClassKey() {
		return ANOMALY_DIM_TIME_UNIT_RESULT_CLASS_KEY;
	}

	
}
