/*
 * Parses countif text of the form [group columns] "query" [as name]. The alias is split off first.
 * When the text ends in a quote, the part before the first quote is taken as pipe-separated group
 * columns and the quoted part as the filter query. The columns the query refers to become the view
 * columns, or the data columns when group columns are given, in which case the group columns
 * become the view columns. createSearchDataComputationFunction passes the name, the columns and
 * the query to the countif function, and merging sums partial counts under the name.
 */
package zalmerio.eye.search.query.operation.predefined;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationCountIfFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.query.OperationMergeDataRequest;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Returns the count of lines for which the data query is true, optionally
 * grouped by columns. User must define the data query
 */
public class CountIfFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation
{

	private static final long serialVersionUID = 5866997415717638448L;
	/**
	 * The first group is greedy, so the split happens at the last whitespace-delimited "as": "x as
	 * y as z" gives "x as y" and "z".
	 */
	public static final Pattern asPattern = Pattern.compile("(.+)\\s+as\\s+(.+)");
	/**
	 * The filter text given to the function, without the group columns or the surrounding quotes.
	 */
	protected String dataQuery = "";
	/**
	 * Set only when group columns are present; it then holds the columns referenced by the query.
	 */
	protected SearchComputationColumnInfo[] dataColumnsInfo = null;
	protected SearchComputationColumnInfo[] viewColumnsInfo = null;
	/**
	 * The result column name; each successful updateData sets it to either the alias or "countif".
	 */
	protected String name=null;

	public SearchComputationColumnInfo[] getViewColumnsInfo()
	{
		return viewColumnsInfo;
	}

	public void setViewColumnsInfo(SearchComputationColumnInfo[] viewColumnsInfo)
	{
		this.viewColumnsInfo = viewColumnsInfo;
	}

	@Override
	public String getType()
	{
		return "countif";
	}

	/**
	 * Returns sum colName as colName
	 */
	@Override
	public String getMergeDataOperation(OperationMergeDataRequest operationMergeDataRequest)
	{
		// Uses the stored name rather than any columns. Example: "... as errors" gives "sum errors
		// as errors".
		String colName = getActualColumnName(null);
		colName = SearchUtil.updateColNameWithMergeRequest(operationMergeDataRequest, colName);
		return "sum " + colName + " as " + colName;
	}

	@Override
	protected String getActualColumnName(SearchComputationColumnInfo[] viewColumnsInfo)
	{
		return name==null?getType():name;
	}

	@Override
	public void updateData() throws Exception
	{
		// A countif without a query is rejected.
		if (StringUtil.isTrimmedEmpty(operationData))
		{
			throw new Exception("countif function missing query");
		}

		String opData = operationData;
		Matcher matcher = asPattern.matcher(opData);
		String newName = null;
		if (matcher.matches())
		{

			opData = matcher.group(1);
			newName = matcher.group(2);
			name = newName;
		}else{
			name=getType();
		}

		// Measured in the text after the alias is removed, and before trimming, so it points at
		// the first non-blank character.
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(opData);
		dataQuery = opData.trim();
		int firstQuoteIndex = dataQuery.indexOf("\"");
		int lastQuoteIndex = dataQuery.lastIndexOf("\"");
		String cols = "";
		// Example: host|app "status=500" gives cols "host|app" and the query status=500. Without a
		// closing quote, the whole trimmed text is treated as the query.
		if (dataQuery.endsWith("\"") && firstQuoteIndex >= 0 && lastQuoteIndex > firstQuoteIndex)
		{
			cols = dataQuery.substring(0, firstQuoteIndex).trim();
			dataQuery = dataQuery.substring(firstQuoteIndex + 1, lastQuoteIndex);
		}

		QueryFilterParser parser = new QueryFilterParser();
		String[] names = null;
		try
		{
			parser.parseQuery(dataQuery);
			names = parser.getColumnNamesArr();
		} catch (Exception e)
		{
			// When a query marker is present, the query span is marked with an error and parsing
			// stops, leaving the column arrays as they were before.
			if (getQueryMarker() != null)
			{
				markWithError(markerPos, markerPos + dataQuery.length(), dataQuery, "Failed to parse where query " + dataQuery);
				return;
			}

			log.error("Failed to parse where query " + dataQuery, e);
			throw new Exception("Failed to parse where query " + dataQuery, e);
		}
		// One view column for each column name the parser found in the query.
		viewColumnsInfo = new SearchComputationColumnInfo[names.length];

		// update all columns
		for (int i = 0; i < names.length; i++)
		{
			names[i] = names[i].trim();
			viewColumnsInfo[i] = new SearchComputationColumnInfo();
			viewColumnsInfo[i].parseColumnInfo(names[i], null);
			// With an alias, every query column is given the alias as its display name.
			if(newName !=null)
			{
				viewColumnsInfo[i].setDisplayName(newName);
			}
		}
		if (cols.length() > 0)
		{
			// The query columns become the data columns, and the group columns take their place as
			// the view columns.
			dataColumnsInfo = viewColumnsInfo;
			names = cols.split("\\|");
			viewColumnsInfo = new SearchComputationColumnInfo[names.length];
			// update all columns
			PositionsQueryMarkeOperation positionsMarker = getQueryMarker() == null ? null : new PositionsQueryMarkeOperation(markerPos, getQueryMarker());
			for (int i = 0; i < names.length; i++)
			{
				// Steps over the "|" separator. Example: in "a|bc", the columns start at offsets 0
				// and 2 from markerPos.
				if (i > 0)
				{
					markerPos++;
				}
				if (positionsMarker != null)
				{
					positionsMarker.setPosition(markerPos);
				}

				viewColumnsInfo[i] = new SearchComputationColumnInfo();
				viewColumnsInfo[i].parseColumnInfo(names[i], null, positionsMarker);
				markerPos += names[i].length();
			}
		}
	}

	/*
	 * **************** Execution functions
	 * ****************************************************
	 */

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		SearchComputationColumnInfo[] columns = getViewColumnsInfo();
		// An empty array is passed as null, so the function sees no view columns.
		if (columns != null && columns.length == 0)
		{
			columns = null;
		}

		SearchDataComputationCountIfFunction result = new SearchDataComputationCountIfFunction();
		if (name != null)
		{
			result.setName(name);
		}
		result.setColumnsInfo(columns);
		// Data columns are set only when group columns were parsed, so without them the function
		// receives just the view columns.
		if (dataColumnsInfo != null && dataColumnsInfo.length > 0)
		{
			result.setDataColumnsInfo(dataColumnsInfo);
		}
		result.setDataQuery(this.dataQuery);
		return result;
	}

	@Override
	public boolean isDistinct()
	{
		return true;
	}
}
