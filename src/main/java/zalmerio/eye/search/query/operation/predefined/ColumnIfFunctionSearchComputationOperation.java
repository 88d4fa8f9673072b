/*
 * Parses an operation argument of the form columns "query" into two sets of column infos: the
 * columns named inside the quoted filter query, found by QueryFilterParser, and the pipe-separated
 * columns before the first quote. updateData fills dataQuery, dataColumnsInfo and
 * operationColumns, and subclasses then call updateColumnIfFunction to copy all three into the
 * function they create, so updateData must run first. When a query marker is set, parse errors are
 * marked at their text position instead of thrown.
 */
package zalmerio.eye.search.query.operation.predefined;

import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationColumnIfFunction;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class ColumnIfFunctionSearchComputationOperation extends ColumnFunctionSearchComputationOperation{

	private static final long serialVersionUID = 8354791024929987373L;
	
	/**
	 * Text between the first and last double quote of the argument; stays empty until updateData
	 * finds quotes.
	 */
	protected String dataQuery = "";
	protected SearchComputationColumnInfo[] dataColumnsInfo = null;
	
	@Override
	public void updateData() throws Exception {
		String opData = getColumnOperationData();
		// An empty argument is accepted only when the subclass allows no column; otherwise it is
		// an error.
		if (opData == null || opData.length() == 0) {
			if(isAllowNoColumn()){
				return;
			}
			throw new Exception(getType() + " column and query were not supplied");
		}
		// Offset of the first non-blank character, taken before trimming so that marker positions
		// line up with the user's text.
		int markerPos =   ZalmerioUtil.getFirstNonEmptyPosition(opData);
		
		opData = opData.trim();
		
		int firstQuoteIndex = opData.indexOf("\"");
		int lastQuoteIndex = opData.lastIndexOf("\"");
		// A quote at index 0 also fails, because a column list must come before the query; e.g.
		// col "x=1" passes with firstQuoteIndex 4.
		if (firstQuoteIndex <= 0 || lastQuoteIndex <= 0) {
			throw new Exception(getType() + " query was not supplied"); 
		}
		
		dataQuery = opData.substring(firstQuoteIndex + 1,lastQuoteIndex);
		
		QueryFilterParser parser = new QueryFilterParser();
		String[] names = null;
		try {
			parser.parseQuery(dataQuery);
			names = parser.getColumnNamesArr();
		} catch (Exception e) {
			// With a marker present the error is recorded and the method returns early, leaving
			// dataColumnsInfo and operationColumns as they were.
			if (getQueryMarker() != null) {			
				markWithError(markerPos, markerPos + dataQuery.length(), dataQuery,
						"Failed to parse where query " + dataQuery);
				return;
			}
			log.error("Failed to parse where query " + dataQuery, e);
			throw new Exception("Failed to parse where query "
					+ dataQuery,e);
		}
		
		dataColumnsInfo = new SearchComputationColumnInfo[names.length];
		

		// Each name the parser reports is trimmed and parsed into its own column info, without
		// position marking.
		for (int i = 0; i < names.length; i++) {
			names[i] = names[i].trim();	
			dataColumnsInfo[i] = new SearchComputationColumnInfo();					
			dataColumnsInfo[i].parseColumnInfo(names[i],null);
		}
				
		//get rest of columns		
		opData = opData.substring(0, firstQuoteIndex);
		opData = opData.trim();
		// The text before the query may itself be quoted; stripping the opening quote shifts the
		// marker one character right.
		if(opData.startsWith("\"") && opData.endsWith("\"")){
			opData = opData.substring(1,opData.length()-1);
			markerPos ++;
		}				
		String[] names1 = opData.split("\\|");
	
		operationColumns = new SearchComputationColumnInfo[names1.length];
		
		 PositionsQueryMarkeOperation positionsMarker = getQueryMarker() == null ? null : new PositionsQueryMarkeOperation(markerPos,getQueryMarker());
		for (int i = 0; i < names1.length;i++){
			
			// Each later name is preceded by one pipe character, so the marker skips it; e.g. a|bc
			// starting at 0 marks a at 0 and bc at 2.
			if(i > 0){
				markerPos ++;
			}		
			if(positionsMarker != null){
				positionsMarker.setPosition(markerPos);
			}
			
			operationColumns[i] = new SearchComputationColumnInfo();		
			operationColumns[i].parseColumnInfo(names1[i],null,positionsMarker);
			markerPos += names1[i].length();			
		}		
		
	}
	
	
	/**
	 * Copies the parsed query and both column sets into the given function, using the values from
	 * the last updateData.
	 */
	protected void updateColumnIfFunction(SearchDataComputationColumnIfFunction columnIfFunction){	
		columnIfFunction.setDataQuery(dataQuery);
		columnIfFunction.setDataColumnsInfo(dataColumnsInfo);
		columnIfFunction.setColumnsInfo(getOperationColumns());
	}
	

}
