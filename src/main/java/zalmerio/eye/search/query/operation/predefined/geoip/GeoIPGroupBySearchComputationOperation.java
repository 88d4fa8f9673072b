/*
 * Parses a GeoIP group-by expression of the form "locationCols group by groupCols" into two column
 * arrays and turns them into a SearchDataGeoIPGroupByFunction. updateData must run first: it fills
 * operationColumns with the location columns and groupByColumns with the grouping columns, which
 * createSearchDataComputationFunction later reads. While parsing, it marks the text positions of
 * the keyword and the column names for the query marker. updateDataAutoSuggestions separately
 * offers the "group by" keyword, the configured GeoIP group names, or column names, depending on
 * where the cursor sits.
 */
package zalmerio.eye.search.query.operation.predefined.geoip;

import java.util.HashSet;
import java.util.Set;

import javax.naming.OperationNotSupportedException;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.geoip.SearchDataGeoIPGroupByFunction;
import zalmerio.eye.search.query.operation.GroupBySearchComputationOperation;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class GeoIPGroupBySearchComputationOperation extends GroupBySearchComputationOperation{
	
	/**
	 * Read once when the class loads; a comma-separated list that becomes the suggestion set after
	 * "group by".
	 */
	protected static final String COMPLEX_SEARCH_FUNCTIONS_GROUP = 
			Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.autocomplete.parser.geoipGroups", "");
	
	/**
	 * Stays empty until updateData runs; afterwards it holds one entry per comma-separated name
	 * after "group by".
	 */
	protected SearchComputationColumnInfo[] groupByColumns = new SearchComputationColumnInfo[0];
	
	@Override
	public void updateData() throws Exception {
		// Quotes are stripped and markerPos moves by one, so marker positions still point into the
		// original operationData text.
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
		String opData = operationData == null ? "" : operationData.trim();
		if(opData.startsWith("\"") && opData.endsWith("\"")) {
			opData = opData.substring(1, opData.length() - 1);
			markerPos++;
		}
		String lowerData = opData.toLowerCase();
		// The search is done on lowercased text, so "GROUP BY" also matches, but substrings are
		// taken from opData to keep the original case.
		int index = lowerData.indexOf("group by");
		String groupByNames = "country,region,city";
		int groupByPos = index;
		int namesPos = markerPos;
		if(index >= 0) {
			String str = opData.substring(index  + "group by".length());
			if(getQueryMarker() != null){
				markWithInfo(markerPos + index, markerPos + index + "group by".length(), "group by", AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
			}
			// groupByPos becomes the offset of the first name within opData. For example, in
			// "ext.geoip group by  city", index is 10, the two spaces add 2 and the keyword adds
			// 8, giving 20.
			groupByPos += ZalmerioUtil.getFirstNonEmptyPosition(str);
			str = str.trim();
			if(str.length()>0) {
				groupByNames = str;
				groupByPos += "group by".length();
			}else{
				// When nothing follows the keyword, the default names are used and -1 turns off
				// marking for them.
				groupByPos = -1;
			}
			opData = opData.substring(0, index);
			opData = opData.trim();
		}
		
		if(opData.length() == 0) {
			// A missing location part falls back to "ext.geoip", and namesPos -1 stops markers
			// from pointing at text that is not in the query.
			opData = "ext.geoip";
			namesPos = -1;
		}
		int position = groupByPos;
		PositionsQueryMarkeOperation positionsMarker = getQueryMarker() != null && groupByPos != -1 ? new PositionsQueryMarkeOperation(position, getQueryMarker()): null;
		String[] names = ZalmerioUtil.splitNotInEquals(groupByNames, ',', false, false);
		groupByColumns = new SearchComputationColumnInfo[names.length];
		// position moves by each name's length plus one for each comma. For "country,city"
		// starting at 20, "country" is marked at 20 and "city" at 28.
		for(int i = 0; i < names.length; i++){
			if(i > 0 && positionsMarker != null){
				position++;
				if(positionsMarker != null) positionsMarker.setPosition(position);					
			}
			groupByColumns[i] = new SearchComputationColumnInfo();
			groupByColumns[i].parseColumnInfo(names[i], null, positionsMarker);
			position += names[i].length();
		}
		
		// Location columns are separated by "|", and each separator adds one to position the same
		// way commas do above.
		names = opData.split("\\|");
		position = markerPos;
		positionsMarker = getQueryMarker() != null && namesPos != -1 ? new PositionsQueryMarkeOperation(position, getQueryMarker()): null;
		operationColumns = new SearchComputationColumnInfo[names.length];
		for(int i = 0; i < names.length; i++){
			if(i > 0 && positionsMarker != null) position++;
			if(positionsMarker != null) positionsMarker.setPosition(position);
			operationColumns[i] = new SearchComputationColumnInfo();
			operationColumns[i].parseColumnInfo(names[i], null, positionsMarker);
			position += names[i].length();
		}
	}

	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
		
		String query = suggestionsInfo.getCurrentQuery();
		
		int searchPosition = suggestionsInfo.getCurrentPosition();
		
		String groupBy = "group by ";
		
		// This check is case-sensitive and needs the trailing space, unlike updateData's lowercase
		// search.
		int index = query.indexOf(groupBy);
		
		if(index >= 0 && searchPosition >= (index + groupBy.length())) {
			
			Set<String> origColumns = suggestionsInfo.getInputColumns();
			
			// The configured group names temporarily replace the input columns, and finally
			// restores the original set even if suggesting fails; the shifted query and position
			// are not restored.
			try{
				
				
				String[] groups = GeoIPGroupBySearchComputationOperation.COMPLEX_SEARCH_FUNCTIONS_GROUP.split(",");
				
				HashSet<String> groupsSet = new HashSet<>();
				
				for(int i = 0; i < groups.length; i++) {
					groupsSet.add(groups[i]);
				}
				index += groupBy.length();
				suggestionsInfo.updateCurrentPosition(index);
				query = query.substring(index);
				suggestionsInfo.setCurrentQuery(query);
				
				
				suggestionsInfo.setInputColumns(groupsSet);
				updateColumnsAutoSuggestions(suggestionsInfo);			
			}finally {
				suggestionsInfo.setInputColumns(origColumns);				
			}				
		} else if(index == -1) {
			
			if(searchPosition == query.length()) {
				String filter = null;
				// i starts at 7, so it tests the prefixes of "group by " from 7 characters down to
				// 1. For example, a query ending "ext.geoip gr" gives the filter "gr" and the
				// keyword is suggested.
				for(int i = groupBy.length() - 1; --i > 0;) {
					String substr = groupBy.substring(0, i);
					if(query.endsWith(substr)) {
						filter = substr;
						break;
					}
				}
				if(filter != null) {
					suggestionsInfo.updateSyntax(new String[] {"group by"}, filter);
				}
				suggestionsInfo.updateColumns(query);
			}						
		
		}else if(searchPosition < index) {
			String str = query.substring(searchPosition, index);
			if(str.trim().length() == 0) {
				String col = query.substring(0, searchPosition);
				suggestionsInfo.setCurrentQuery(col);
				suggestionsInfo.updateColumns(col);
			}
		}
						
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataGeoIPGroupByFunction result = null;
		SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
		
		// Returns null when no location columns are set; otherwise the location columns and group
		// columns go into the function.
		if(columnsGroup != null && columnsGroup.length > 0) {
			result = new SearchDataGeoIPGroupByFunction();
			result.setLocationColumns(columnsGroup);
			result.setColumns(groupByColumns);		
		}
		
		return result;
	}
	
	/**
	 * Never combines with another operation; it returns null for every argument.
	 */
	@Override
	public SearchComputationOperation merge(SearchComputationOperation other) throws OperationNotSupportedException {
		return null;
	}
}
