/*
 * Holds transaction computation results that keep the result of the "all" filter apart from the
 * per-filter member results, and carry it through time slicing, merging and XML round trips.
 * Totals of a sliced result come from that all-result rather than from the members.
 * updateDateOverTime rebuilds the per-time breakdown by regrouping the time entries of the members
 * and of the all-result into one result per time slot.
 */
package zalmerio.logic.computation.impl;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class TransactionComputationResults extends MultiComputationResults {

	static final long serialVersionUID = 2021289689109015036L;
	public final static String ALL_COMP_RESULT_ELE = "AllCompResult";
	
	/**
	 * Result of the filter with id "all"; getConfiguration stores it under an AllCompResult
	 * element and setConfiguration restores it.
	 */
	protected ComputationResults allTotalResult;

	public TransactionComputationResults(){
		super();
		
	}
	
	public ComputationResults getAllTotalResult() {
		return allTotalResult;
	}

	public void setAllTotalResult(ComputationResults allTotalResult) {
		this.allTotalResult = allTotalResult;
	}

	/**
	 * Copies total and total problems from the all-result, or sets both to 0 when there is none.
	 */
	protected void updateTotal(){
		this.setTotal(allTotalResult!=null?allTotalResult.getTotal():0);	
		this.setTotalProblems(allTotalResult!=null?allTotalResult.getTotalProblems():0);	
	}
	
	/**
	 * Previous per-time results are cleared first; when there are no member results nothing is
	 * rebuilt, so the list stays empty.
	 */
	public void updateDateOverTime(){
		if(resultsOverTime!=null){
			resultsOverTime.clear();	
		}
		ComputationResults[] results = this.getMembersResults(); 
		ArrayList list = new ArrayList();
		if(results!=null){
			for(int i=0;i<results.length;i++){
				ComputationResults timeResults[] = results[i].getResultsOverTime();
				if(timeResults!=null){
					for(int j=0;j<timeResults.length;j++) list.add(timeResults[j]);
				}
			}
			if(allTotalResult!=null){
				ComputationResults timeResults[] = allTotalResult.getResultsOverTime();
				if(timeResults!=null){
					for(int j=0;j<timeResults.length;j++) list.add(timeResults[j]);
				}
			}
			
			
			ComputationResults timeResults[] = (ComputationResults[] )list.toArray(new ComputationResults[list.size()]);	
			if(timeResults.length>0){
				// Sorting puts the entries of one time slot next to each other, so a single pass
				// can group them: a new slot result starts whenever the comparator finds the
				// current entry differs from the previous one.
				Arrays.sort(timeResults,resultsTimeComp);
				
				TransactionComputationResults result = null; 
				ComputationResults lastResult = null;
				
				for(int i=0;i<timeResults.length;i++){
					if(lastResult!=null){
						if(this.resultsTimeComp.compare(lastResult, timeResults[i])!=0){
							result = null;
						}
					}
					if(result==null){
						result =new TransactionComputationResults(); 
						result.setType(this.getType());
						result.setId(this.getId());
						result.setSteps(this.getSteps());
						result.setName(this.getName());
						result.setStartTime(timeResults[i].getStartTime());
						result.setEndTime(timeResults[i].getEndTime());
						
						
						LogicDefData logicDef = new LogicDefData("global", "maxWeight");
						result.setLogicDef("global", logicDef);
						
						addComutationResultsOverTime(result);
					}
					// An entry with id "all", in any letter case, becomes the slot's all-result
					// instead of a member, the same split the whole object keeps.
					if(timeResults[i].getId().equalsIgnoreCase("all")){
						if(result!=null) result.setAllTotalResult(timeResults[i]);
					}else{
						result.addMemeberResult(timeResults[i]);
					}
					lastResult = timeResults[i];
					
				}
				
			}
		}
		
		results = this.getResultsOverTime();
		if(results!=null){
			for(int i=0;i<results.length;i++){
				results[i].updateData();
			}
		}
	}
	
	@Override
	public ComputationResults getResultsByTime(long startTime,long endTime){
		// The cast needs the superclass to build an instance of this class; the all-result is
		// sliced to the same range, and if slicing yields nothing the unsliced one is kept.
		TransactionComputationResults result = (TransactionComputationResults)super.getResultsByTime(startTime, endTime);
		if(allTotalResult!=null){
			ComputationResults r = allTotalResult.getResultsByTime(startTime, endTime);
			if(r!=null){
				result.setAllTotalResult(r);
			}
		}
		// Totals are then overwritten from the all-result.
		result.updateTotal();
		return result;
	}
	
	@Override
	public ComputationResults mergeResults(ComputationResults[] results,boolean aggregateTotals,boolean updateData){
		// Each element of results must be a TransactionComputationResults, or the cast in the loop
		// throws ClassCastException; a null array returns before any all-result is set.
		TransactionComputationResults result = (TransactionComputationResults)super.mergeResults(results, aggregateTotals, updateData);
		if(results==null){
			return result;
		}
		
		// This object's own "all" result is the merge start, and each merge returns the merged result. When
		// this object has none, a copy of the first member total found is taken instead.
		ComputationResults allR = allTotalResult;
		for(int i=0;i<results.length;i++){
			TransactionComputationResults logResults = (TransactionComputationResults)results[i];
			if(logResults.getAllTotalResult()!=null){
				if(allR==null){
					allR = copyResult(logResults.getAllTotalResult());	
				}else{
					allR = allR.mergeResults(new ComputationResults[] {logResults.getAllTotalResult()} , aggregateTotals, updateData);
				}
			}
		}
		result.setAllTotalResult(allR);
		return result;
	}

	/**
	 * Makes a separate object by writing r into a fresh DOM document and building a new instance
	 * from that element, so later merges work on the copy rather than on a member's own total.
	 * When the document can't be created or no instance comes back, r itself is returned.
	 */
	private static ComputationResults copyResult(ComputationResults r){
		try{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element e = r.getConfiguration(doc);
			ComputationResults copy = e!=null?(ComputationResults)Configurator.createInstance(e):null;
			if(copy!=null){
				copy.setConfiguration(e);
				return copy;
			}
		}catch(ParserConfigurationException ex){
		}
		return r;
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if(allTotalResult!=null){
			Element e = doc.createElement(ALL_COMP_RESULT_ELE);
			Element allElem = allTotalResult.getConfiguration(doc);
			if(allElem!=null){
				e.appendChild(allElem);
				elem.appendChild(e);
			}
		}
		
		return elem;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// Only the first AllCompResult element is read, and inside it only the first element named
		// ComputationResults, so the all-result's configuration must use that tag to survive a
		// round trip.
		Element e = XMLUtil.getFirstElementByTagName(elem, ALL_COMP_RESULT_ELE);
		if(e!=null){
			e = XMLUtil.getFirstElementByTagName(e, "ComputationResults");
			if(e!=null){
				ComputationResults result =(ComputationResults) Configurator.createInstance(e);
				if(result!=null){
					result.setConfiguration(e);
					this.setAllTotalResult(result);
				}
			}
		}
	}

	@Override
	public void updateData(){
		super.updateData();
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass());
		sb.append(" [total = ");
		sb.append(total);
		sb.append("]");
		return sb.toString();
	}
	
}
