/*
 * Parses an argument of the form first N or last N and creates an events function capped at N,
 * with the sign carrying the direction: positive for first, negative for last. updateData must run
 * before createSearchDataComputationFunction; with a blank argument the defaults first and 10
 * apply.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.events.SearchDataComputationEventsFunction;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class EventsFunctionSearchComputationOperation extends  PredefinedFunctionSearchComputationOperation  {

	private static final long serialVersionUID = -5757690665992683479L;
	/**
	 * Number of events to keep; stays 10 until a number is parsed.
	 */
	protected int numberOfEvents = 10;
	protected boolean isFirst = true;
	
	@Override
	public String getType() {	
		return "events";
	}

	@Override
	protected boolean shouldIgnoreEmptyColumns() {			
		return true;
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {				
		SearchDataComputationEventsFunction result = new SearchDataComputationEventsFunction();
		// E.g. last 5 gives setMaxEvents(-5), while first 5 gives 5.
		result.setMaxEvents(isFirst ? numberOfEvents : 0- numberOfEvents);
		return result;
	}
	
	@Override
	public void updateData() throws Exception {
		super.updateData();
	
		
		String opData = operationData;
		if(StringUtil.isTrimmedEmpty(opData)){
			return;
		}		
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(this.operationData);
		this.operationData = this.operationData.trim();						
		// The first space splits the keyword from the count; with no space the count text is empty
		// and is rejected after the keyword check.
		int numberOfEventsIndex = this.operationData.indexOf(" ");
		String numberOfEventsStr =  numberOfEventsIndex == -1 ? "" : this.operationData.substring(numberOfEventsIndex);
		int markerPosNUmberOfEvents = ZalmerioUtil.getFirstNonEmptyPosition(numberOfEventsStr);
		numberOfEventsStr = numberOfEventsStr.trim();
		// operationData itself is rewritten to hold only the keyword, so after this line it no
		// longer contains the count.
		this.operationData = numberOfEventsIndex == -1 ? this.operationData : this.operationData.substring(0,numberOfEventsIndex);
		this.operationData = this.operationData.trim();
		// Keyword matching ignores case, so First and LAST are both accepted.
		if(this.operationData.equalsIgnoreCase("first")){
			this.isFirst = true;
		} else if(this.operationData.equalsIgnoreCase("last")){
			this.isFirst = false;
		} else {
			// With a marker the bad keyword is marked and parsing stops, keeping the previous
			// isFirst and numberOfEvents.
			if(isUsingMarker()){
				markWithError(markerPos,markerPos + this.operationData.length(),this.operationData, "first operator argument should be first/last");
				return;
			}
			
				throw new Exception("first operator argument should be first/last");
			
		}
		
		// A missing count is thrown even when a marker is in use.
		if(numberOfEventsStr == null || numberOfEventsStr.length() == 0){
			throw new Exception("last operator missing events number");
		}
		
		try{
			numberOfEvents = Integer.parseInt(numberOfEventsStr);
		} catch(Exception e){
			// Without a marker a non-numeric count is thrown; with one it is marked and
			// numberOfEvents keeps its old value.
			if(!isUsingMarker()){
				throw new Exception("last operator argument should be a number");
			}
			markWithError(markerPosNUmberOfEvents,markerPosNUmberOfEvents + numberOfEventsStr.length(),numberOfEventsStr,"last operator argument should be a number");
		}
		
			
	}
	
}
