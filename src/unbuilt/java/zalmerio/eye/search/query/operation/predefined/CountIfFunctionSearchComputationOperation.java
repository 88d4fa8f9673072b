/*
 * Parses a countif argument of the form [columns] "query" [as name] and creates a
 * SearchDataComputationCountIfFunction from it. The as clause is removed first and saved as name;
 * a trailing quoted query is then separated from any pipe-separated columns before it, and
 * QueryFilterParser finds the query's own column names. Without leading columns the query columns
 * become the view columns; with them, the query columns move to dataColumnsInfo and the listed
 * columns become the view columns. createSearchDataComputationFunction reads all these fields, so
 * updateData must run first.
 */
package zalmerio.eye.search.query.operation.predefined;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationCountIfFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class CountIfFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {
	
	private static final long serialVersionUID = 5866997415717638448L;
	
	/**
	 * The greedy first group makes the last as word do the split, and matching is case-sensitive;
	 * e.g. a as b as c gives a as b and c.
	 */
	public static final Pattern asPattern = Pattern.compile("(.+)\\s+as\\s+(.+)");

	protected String dataQuery = "";
	protected SearchComputationColumnInfo[] dataColumnsInfo = null;
	protected SearchComputationColumnInfo[] viewColumnsInfo =null;
	/**
	 * Display name from the as clause; set only when the clause is present and never cleared
	 * afterwards.
	 */
	protected String name = null;
	
	public SearchComputationColumnInfo[] getViewColumnsInfo() {
		return viewColumnsInfo;
	}

	public void setViewColumnsInfo(SearchComputationColumnInfo[] viewColumnsInfo) {
		this.viewColumnsInfo = viewColumnsInfo;
	}

	@Override
	public String getType() {		
		return "countif";
	}
	
	@Override
	public void updateData() throws Exception {
		// A blank argument is an error here; there is no allow-empty case.
		if(StringUtil.isTrimmedEmpty(operationData)){
			throw new Exception("countif function missing query");
		}
		
		String opData = operationData;
		 Matcher matcher = asPattern.matcher(opData);
		 String newName = null;
		 if(matcher.matches()){
			 opData = matcher.group(1);
			 newName = matcher.group(2);
			 name = newName;
		 }
		 
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(opData);		
		
		dataQuery = opData.trim();
		
		int firstQuoteIndex = dataQuery.indexOf("\"");
		int lastQuoteIndex = dataQuery.lastIndexOf("\"");
		String cols = "";
		// Only text ending in a quote, with two distinct quotes, is split; e.g. host "status=1"
		// gives cols host and query status=1, while an unquoted argument is used whole as the
		// query.
		if(dataQuery.endsWith("\"") && firstQuoteIndex >= 0 && lastQuoteIndex > firstQuoteIndex){
			cols = dataQuery.substring(0,firstQuoteIndex).trim(); 
			dataQuery = dataQuery.substring(firstQuoteIndex + 1,lastQuoteIndex);
		}
		QueryFilterParser parser = new QueryFilterParser();
		String[] names = null;
		try {
			parser.parseQuery(dataQuery);
			names = parser.getColumnNamesArr();
		} catch (Exception e) {
			// With a marker the error is marked from the argument start and the method returns
			// before any column info is set.
			if (getQueryMarker() != null) {			
				markWithError(markerPos, markerPos + dataQuery.length(), dataQuery,
						"Failed to parse where query " + dataQuery);
				return;
			}
			log.error("Failed to parse where query " + dataQuery, e);
			throw new Exception("Failed to parse where query "
					+ dataQuery,e);
		}
		
		viewColumnsInfo = new SearchComputationColumnInfo[names.length];
		

		for (int i = 0; i < names.length; i++) {
			names[i] = names[i].trim();	
			viewColumnsInfo[i] = new SearchComputationColumnInfo();					
			viewColumnsInfo[i].parseColumnInfo(names[i],null);		
			// An as name becomes the display name of every query column.
			if(newName != null){
				viewColumnsInfo[i].setDisplayName(newName);
			}
		}
		
		// With leading columns, the query columns become the data columns and the listed names
		// become the view columns, each marked at its offset, with the offset skipping one pipe
		// per later name.
		if(cols.length() > 0){
			dataColumnsInfo = viewColumnsInfo;
			names = cols.split("\\|");
			viewColumnsInfo = new SearchComputationColumnInfo[names.length];
			 PositionsQueryMarkeOperation positionsMarker = getQueryMarker() == null ? null : new PositionsQueryMarkeOperation(markerPos,getQueryMarker());
			for (int i = 0; i < names.length;i++){				
				if(i > 0){
					markerPos ++;
				}		
				if(positionsMarker != null){
					positionsMarker.setPosition(markerPos);
				}
				
				viewColumnsInfo[i] = new SearchComputationColumnInfo();		
				viewColumnsInfo[i].parseColumnInfo(names[i],null,positionsMarker);
				markerPos += names[i].length();			
			}
			
		}
		
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {		
		SearchComputationColumnInfo[] columns = getViewColumnsInfo();
		// An empty array, e.g. from a query naming no columns, is turned into null before it
		// reaches the function.
		if(columns != null && columns.length == 0){
			columns = null; 
		}
		SearchDataComputationCountIfFunction result = new SearchDataComputationCountIfFunction();
		if(name != null){
			result.setName(name);
		}
		result.setColumnsInfo(columns);
		// Data columns are set only when leading columns split them off, and an empty array is not
		// passed on.
		if(dataColumnsInfo != null && dataColumnsInfo.length > 0){
			result.setDataColumnsInfo(dataColumnsInfo);
		}
		result.setDataQuery(dataQuery);
		return result;
	}
	
	
}
