package zalmerio.eye.search.query.operation.predefined;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.query.OperationMergeDataRequest;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Adds merge operations to getMergeDataOperation
 */
public class ColumnFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation
{
	/**
	 * Read once when the class loads; later configuration changes are not seen.
	 */
	public static final String EXT_EXTRA_DATA_KEY_PREFIX;

	static
	{
		EXT_EXTRA_DATA_KEY_PREFIX = Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.extExtraDataKeyPrefix", "");
	}

	/*
	 * ************************* Merge functions *********************
	 */
	/**
	 * Returns getMergeDataType if has column use sum col as col
	 */
	@Override
	public String getMergeDataOperation(OperationMergeDataRequest operationMergeDataRequest)
	{
		// With no columns parsed, the parent's merge operation is used.
		if (ArrayUtils.isEmpty(operationColumns))
		{
			return super.getMergeDataOperation(operationMergeDataRequest);
		}
		String ret = getMergeDataType();
		if (StringUtil.isNotEmpty(operationColumns[0].getDisplayName()))
		{
			// get real name for display name
			String mergeDataType = (operationMergeDataRequest == null || operationMergeDataRequest.getRealNameToShowName() == null) ? null : operationMergeDataRequest.getRealNameToShowName().get(operationColumns[0].getDisplayName());
			if (mergeDataType != null)
			{
				mergeDataType = SearchUtil.updateColNameWithMergeRequest(operationMergeDataRequest, mergeDataType);
				ret += String.format(" %s as %s", mergeDataType, mergeDataType);
			} else
			{
				ret += SearchUtil.updateColNameWithMergeRequest(operationMergeDataRequest, operationColumns[0].getMergeColumnName());
			}
		} else
		{

			String mergeDataType = getMergeDataType();
			mergeDataType = SearchUtil.updateColNameWithMergeRequest(operationMergeDataRequest, mergeDataType);
			ret += String.format(" %s as %s", mergeDataType, mergeDataType);
		}
		return ret;
	}

	/**
	 * Returns sum columnEndName if has column use sum columnEndName as (enName)
	 */
	@Override
	public String getMergeResultDataOperation()
	{
		if (ArrayUtils.isEmpty(operationColumns))
		{
			return super.getMergeDataOperation();
		}
		String dataType = "sum";
		// With a display name this concatenates "sum" directly with the merge column name, so that
		// name must carry its own leading space.
		return dataType + (StringUtil.isNotEmpty(operationColumns[0].getDisplayName()) ? operationColumns[0].getMergeColumnName() : String.format(" %s as %s", getMergeDataType(), getMergeDataType()));
	}

	/**
	 * If the view columns are specified use the first otherwise return the
	 * operation type
	 */
	@Override
	protected String getActualColumnName(SearchComputationColumnInfo[] viewColumnsInfo)
	{
		String colName = getType();
		if (ArrayUtils.isNotEmpty(viewColumnsInfo))
		{
			SearchComputationColumnInfo col = viewColumnsInfo[0];
			if (StringUtil.isNotEmpty(col.getDisplayName()))
			{
				colName = col.getDisplayName();
			}
		}
		return colName;
	}

	/**
	 * Return the type of data type used in the merge request column list
	 */
	protected String getMergeDataType()
	{
		return getType();
	}

	/**
	 * parse columns "col1|col2 ..."
	 */
	@Override
	public void updateData() throws Exception
	{
		super.updateData();
		String opData = getColumnOperationData();
		if (opData == null || opData.length() == 0)
		{
			if (isAllowNoColumn())
			{
				return;
			}
			throw new Exception(getType() + " column was not supplied");
		}

		// markerPos tracks where each column starts in the original query so errors and highlights
		// land on the right characters.
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(opData);
		opData = opData.trim();
		if (opData.startsWith("\"") && opData.endsWith("\""))
		{
			opData = opData.substring(1, opData.length() - 1);
			// Removing the opening quote moves the content one character right in the original
			// text.
			markerPos++;
		}
		// The separator is a regex: the default "\\|" splits on a literal pipe.
		String[] names = opData.split(getMultiColumnSeparator());
		operationColumns = new SearchComputationColumnInfo[names.length];
		PositionsQueryMarkeOperation positionsMarker = getQueryMarker() == null ? null : new PositionsQueryMarkeOperation(markerPos, getQueryMarker());
		for (int i = 0; i < names.length; i++)
		{
			if (i > 0)
			{
				// Skips the one-character separator between names.
				markerPos++;
			}

			if (positionsMarker != null)
			{
				positionsMarker.setPosition(markerPos);
			}

			operationColumns[i] = new SearchComputationColumnInfo();
			operationColumns[i].parseColumnInfo(names[i], null, positionsMarker);

			markerPos += names[i].length();
		}
	}

	/**
	 * The column names separated used to split the operation data columns
	 */
	protected String getMultiColumnSeparator()
	{
		return "\\|";
	}

	/**
	 * Returns the string containing the columns information. This method is
	 * used to allow different position parsing for different cases
	 * 
	 * @throws Exception
	 */
	protected String getColumnOperationData() throws Exception
	{
		return operationData;
	}

	/**
	 * If true for this column empty column will be ignored
	 */
	protected boolean isAllowNoColumn()
	{
		return false;
	}
	
	/**************************************************************
	 * Query auto complete
	 **************************************************************/
	
	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo)
	{
		SearchComputationColumnInfo col = new SearchComputationColumnInfo();
		col.updateAutoSuggestions(suggestionsInfo);
	}
}
