/*
 * Turns an analytics query of the form "columns group by names" into three column lists and builds
 * the group-by analytics function from them. updateData must run before
 * createSearchDataComputationFunction: it fills operationColumns from the text before "group by",
 * groupByColumns from the text after it, and analyticsOutputColumns from configuration, and
 * reports each column's offset to the query marker when one is present. updateDataAutoSuggestions
 * narrows the suggestion context according to where the cursor sits relative to "group by ".
 */
package zalmerio.eye.search.query.operation.analytics;

import java.util.HashSet;
import java.util.Set;

import javax.naming.OperationNotSupportedException;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.analytics.SearchDataAnalyticsGroupByFunction;
import zalmerio.eye.search.query.operation.GroupBySearchComputationOperation;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class AnalyticsGroupBySearchComputationOperation extends GroupBySearchComputationOperation {
	
	@Override
	public SearchComputationOperation merge(SearchComputationOperation other) throws OperationNotSupportedException {
		return null;
	}


	private static final long serialVersionUID = 3871418451403230616L;


	/**
	 * Columns named after "group by"; replaced on every updateData call and empty until the first
	 * one.
	 */
	protected SearchComputationColumnInfo[] groupByColumns = new SearchComputationColumnInfo[0];
	/**
	 * Result columns added by the analytics function, read from configuration in updateData.
	 */
	protected SearchComputationColumnInfo[] analyticsOutputColumns = new SearchComputationColumnInfo[0];

	@Override
	public void updateData() throws Exception {
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
		String opData = operationData == null ? "" : operationData.trim();

		// A query wrapped in double quotes is unwrapped, and markerPos moves one place so reported
		// offsets still point past the opening quote.
		if ((opData.startsWith("\"")) && (opData.endsWith("\""))) {
			opData = opData.substring(1, opData.length() - 1);
			markerPos++;
		}
		
		String lowerData = opData.toLowerCase();
		// Matched on a lowercased copy so any letter case of the keyword is found; the index is
		// then used to cut the original opData.
		int index = lowerData.indexOf("group by");
		String groupByNames = "";
		int groupByPos = index, namesPos = markerPos;
		if (index >= 0) {
			String str = opData.substring(index+8);
			// The keyword's own highlight adds markerPos because index is relative to the unquoted
			// text.
			if (getQueryMarker() != null) markWithInfo(markerPos + index, markerPos + index + 8, "group by", AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
			// groupByPos becomes the offset of the first name: for "name group by host,ip" index
			// is 5, the single space adds 1 if the helper reports it so, and the keyword adds 8,
			// giving 14, where "host" starts. With nothing after the keyword it is -1, which turns
			// off marking of group-by names.
			groupByPos += ZalmerioUtil.getFirstNonEmptyPosition(str);
			str = str.trim();
			if (str.length() > 0) {
				groupByNames = str;
				groupByPos += "group by".length();
			} else { // no names
				groupByPos = -1;
			}
			// Only the text before the keyword remains as the analytics column list.
			opData = opData.substring(0, index);
			opData = opData.trim();
		}
		// With no text before "group by", namesPos -1 stops the second marker from being created
		// and no operation columns are parsed.
		if (opData.length() == 0) {
			opData = "";
			namesPos = -1;
		}
		int position =  groupByPos;
		PositionsQueryMarkeOperation positionsMarker = (getQueryMarker() != null && groupByPos != -1) ? new PositionsQueryMarkeOperation(position, getQueryMarker()) : null;

		String[] names = ZalmerioUtil.splitNotInEquals(groupByNames, ',', false, false);
		groupByColumns = new SearchComputationColumnInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			// Each name after the first skips one character for the comma it was split on, so for
			// "host,ip" the offsets are 14 and 19.
			if ((i > 0) && (positionsMarker != null)) {
				position++;
				if (positionsMarker != null) positionsMarker.setPosition(position);
			}
			groupByColumns[i] = new SearchComputationColumnInfo();
			groupByColumns[i].parseColumnInfo(names[i], null, positionsMarker);

			position += names[i].length();
		}
		
		// Section to parse operation data
		names = (opData.trim().length()) == 0 ? new String[0] : ZalmerioUtil.splitNotInEquals(opData, ',', false, false);

		// Analytics column offsets start from markerPos, the start of the unquoted text, not from
		// groupByPos.
		position = markerPos;
		positionsMarker = (getQueryMarker() != null && namesPos != -1) ? new PositionsQueryMarkeOperation(position, getQueryMarker()) : null;

		operationColumns = new SearchComputationColumnInfo[names.length ];
		for (int i = 0; i < names.length; i++) {
			if ((i > 0) && (positionsMarker != null)) position++;
			
			if (positionsMarker != null) positionsMarker.setPosition(position);
			operationColumns[i] = new SearchComputationColumnInfo();
			operationColumns[i].parseColumnInfo(names[i], null, positionsMarker);

			position += names[i].length();
		}
		
		
		// Output column names come from one property separated by "#_#", three names by default,
		// re-read on each updateData call.
		names = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.analytics.outputColumns", "Analytics Name#_#Analytics Type#_#Analytics Risk").split("#_#");
		analyticsOutputColumns = new SearchComputationColumnInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			analyticsOutputColumns[i] = new SearchComputationColumnInfo();
			analyticsOutputColumns[i].parseColumnInfo(names[i], null);
		}

	}


	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
		String query = suggestionsInfo.getCurrentQuery();
		int searchPosition = suggestionsInfo.getCurrentPosition();

		String groupBy = "group by ";

		// Case-sensitive and with the trailing space, so the keyword counts as present only once a
		// space follows it.
		int index = query.indexOf(groupBy);
		if ((index >= 0)&&(searchPosition >= index + groupBy.length())) {

			Set<String> origColumns = suggestionsInfo.getInputColumns();
			// The input columns are swapped for an empty set while column suggestions run, and the
			// finally block restores the caller's set even if updateColumnsAutoSuggestions throws;
			// the narrowed query and moved position are not restored.
			try {
				// Currently we are in group by
				// we should show all group columns, only if they are new
				HashSet<String> groupsSet = new HashSet<>();

				index += groupBy.length();
				suggestionsInfo.updateCurrentPosition(index);
				query = query.substring(index);

				suggestionsInfo.setCurrentQuery(query);
				suggestionsInfo.setInputColumns(groupsSet);
				updateColumnsAutoSuggestions(suggestionsInfo);

			} finally {
				suggestionsInfo.setInputColumns(origColumns);
			}
		} else if (index == -1) {
			if (searchPosition == query.length()) {

				String filter = null;
				// Tries prefixes of "group by " from seven characters ("group b") down to one
				// ("g"), longest first, so a query ending in "gro" offers "group by" filtered by
				// "gro".
				for (int i = groupBy.length() - 1; --i > 0;) {
					String substr = groupBy.substring(0, i);
					if (query.endsWith(substr)) {
						filter = substr;
						break;
					}
				}

				if (filter != null) {
					suggestionsInfo.updateSyntax(new String[] { "group by" }, filter);
				}
				// Columns are suggested against the whole query whether or not the keyword was
				// offered.
				suggestionsInfo.updateColumns(query);
				return;

			}
		} else {
			// Cursor before the keyword: columns are suggested only when whitespace alone
			// separates the cursor from it, using the text up to the cursor; a cursor inside the
			// keyword gets no suggestions.
			if (searchPosition < index) {
				// Part of query before group by - could select columns again, but that means they will
				// override current set of columns

				String str = query.substring(searchPosition, index);
				if (str.trim().length() == 0) { // all characters are whitespaces
					// we are going to show all columns - part of previous query
					String col = query.substring(0, searchPosition);
					// set current query and also current collection
					suggestionsInfo.setCurrentQuery(col);
					suggestionsInfo.updateColumns(col);
				}
			}

		}

	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataAnalyticsGroupByFunction result = new SearchDataAnalyticsGroupByFunction();
		SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
		result.setAnalyticsColumns(columnsGroup);
		result.setColumns(groupByColumns);
		result.setExtraColumns(analyticsOutputColumns);
		return result;
	}


}
