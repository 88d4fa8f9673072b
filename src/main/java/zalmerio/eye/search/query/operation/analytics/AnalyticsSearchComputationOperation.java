/*
 * Parses an analytics query without a group-by part into analytics columns and builds the plain
 * analytics function from them. updateData splits the whole unquoted text on commas into
 * operationColumns, reporting offsets to the query marker when present, and reads the output
 * column names from configuration; createSearchDataComputationFunction then passes both lists to a
 * new SearchDataAnalyticsFunction.
 */
package zalmerio.eye.search.query.operation.analytics;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.analytics.SearchDataAnalyticsFunction;
import zalmerio.eye.search.query.operation.predefined.PredefinedFunctionSearchComputationOperation;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class AnalyticsSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {
	
	@Override
	public String getType() {
		return "analytics";
	}


	private static final long serialVersionUID = 3871418451403230616L;
	protected SearchComputationColumnInfo[] analyticsOutputColumns = new SearchComputationColumnInfo[0];

	@Override
	public void updateData() throws Exception {
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
		String opData = operationData == null ? "" : operationData.trim();

		// Surrounding double quotes are dropped and markerPos shifted one place so offsets still
		// match the original text.
		if ((opData.startsWith("\"")) && (opData.endsWith("\""))) {
			opData = opData.substring(1, opData.length() - 1);
			markerPos++;
		}
		
		String lowerData = opData.toLowerCase();
		// The keyword is located but not removed, so any "group by" text stays part of the
		// comma-separated column list parsed below.
		int index = lowerData.indexOf("group by");
		int groupByPos = index, namesPos = markerPos;
		if (opData.length() == 0) {
			opData = "";
			namesPos = -1;
		}
		int position =  groupByPos;
		PositionsQueryMarkeOperation positionsMarker = (getQueryMarker() != null && groupByPos != -1) ? new PositionsQueryMarkeOperation(position, getQueryMarker()) : null;

		// Section to parse operation data
		String[] names = (opData.trim().length()) == 0 ? new String[0] : ZalmerioUtil.splitNotInEquals(opData, ',', false, false);

		position = markerPos;
		positionsMarker = (getQueryMarker() != null && namesPos != -1) ? new PositionsQueryMarkeOperation(position, getQueryMarker()) : null;

		operationColumns = new SearchComputationColumnInfo[names.length ];
		for (int i = 0; i < names.length; i++) {
			// Each column after the first moves one place past its comma: "name,type" gives
			// offsets markerPos and markerPos+5.
			if ((i > 0) && (positionsMarker != null)) position++;
			
			if (positionsMarker != null) positionsMarker.setPosition(position);
			operationColumns[i] = new SearchComputationColumnInfo();
			operationColumns[i].parseColumnInfo(names[i], null, positionsMarker);

			position += names[i].length();
		}
		
		
		// Reads the same property key as the group-by analytics operation but with five default
		// names, so a configured value applies to both.
		names = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.analytics.outputColumns", "Analytics Name#_#Analytics Type#_#Analytics Risk#_#Analytics Confidence#_#Count").split("#_#");
		analyticsOutputColumns = new SearchComputationColumnInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			analyticsOutputColumns[i] = new SearchComputationColumnInfo();
			analyticsOutputColumns[i].parseColumnInfo(names[i], null);
		}

	}

	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
		suggestionsInfo.getCurrentQuery();
		suggestionsInfo.getCurrentPosition();
	}

	
	/**
	 * Returns the raw operationData, quotes and surrounding whitespace included.
	 */
	protected String getColumnOperationData() throws Exception {
		return operationData;
	}


	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataAnalyticsFunction result = new SearchDataAnalyticsFunction();
		SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
		result.setAnalyticsColumns(columnsGroup);
		result.setOutputColumns(analyticsOutputColumns);
		return result;
	}
	
	@Override
	public String getExternalTypes() {
		return "groupBy";
	}

}
