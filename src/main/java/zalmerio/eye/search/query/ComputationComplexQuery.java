/*
 * Holds a pipeline of search computation operations, kept both as an ordered list and as a lookup
 * map from type names, plus a " | "-joined text form of their terms. Callers build it with
 * addSearchComputationOperation or setOperations, or combine two queries with merge, then ask it
 * for derived data. That data includes the chained computation function, output columns, cache
 * keys, merge queries and many yes/no traits. Most traits are found by scanning the list, often
 * only when a function operation is present. Several methods instead use the priority-sorted
 * order, which decides how functions chain and how cache keys are built.
 */
package zalmerio.eye.search.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.SearchComputationDataModel;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.operation.AsSearchComputationOperation;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.operation.GraphSearchComputationOperation;
import zalmerio.eye.search.query.operation.OverTimeSearchComputationOperation;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.parser.ComplexQueryFilterParseException;
import zalmerio.eye.util.StringUtil;

public class ComputationComplexQuery implements Serializable
{
	/**
	 * Error fields are JSON-ignored, but the class is Serializable, so Java serialization keeps
	 * them.
	 */
	private static final long							serialVersionUID		= -2919861260318235888L;
	private final static transient Logger				log						= Logger.getLogger(ComputationComplexQuery.class);
	/**
	 * Shared comparator instance; it holds no state, so every sort can use it.
	 */
	private static final OperationPriorityComparator	OPERATION_PRIORITY_COMPARATOR = new OperationPriorityComparator();

	/**
	 * Read once at class load. When true, a view-changes-only query puts the cache term of each
	 * mandatory operation that has no cache key into its cache key.
	 */
	protected static final boolean USE_CACHE_KEY_VIEW_CHANGES_ONLY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"complexQuery.computation.search.cacheKeyViewChangesOnly", true);
	/**
	 * Read from configuration when each instance is built. It is the default for
	 * getMergeDataQuery() when no flag is passed.
	 */
	private final boolean mergeDataQueryShouldReplaceNames = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"complexQuery.computation.search.mergeDataQueryShouldReplaceNames", true);
	/**
	 * Decides whether validation errors are rethrown when an operation's output columns cannot be
	 * known in advance; defaults to true.
	 */
	protected static final boolean THROW_EXCEPTION_WITH_UNKNOWN_OUTPUT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.hasFuncWithUnknownOutput.throwException", true);

	@JsonProperty("functions")
	protected ArrayList<SearchComputationOperation>	operations = new ArrayList<SearchComputationOperation>();
	@JsonIgnore
	protected HashMap<String, SearchComputationOperation>	keysToOperation = new HashMap<>();

	/**
	 * Starts empty so the first append adds no leading separator.
	 */
	protected String computationTerm = "";
	@JsonIgnore
	protected String errorTitle = null;
	@JsonIgnore
	protected String errorMessage = null;
	@JsonIgnore
	protected String errorQuery = null;

	public ComputationComplexQuery()
	{
	}

	/**
	 * Appends the operation, registers its keys and extends computationTerm. Terms "T1" then "T2"
	 * give "T1 | T2". A null operation is ignored.
	 */
	public void addSearchComputationOperation(SearchComputationOperation operation)
	{
		if (operation == null)
			return;

		String key = operation.getType();
		operations.add(operation);
		if (key != null) keysToOperation.put(key, operation);

		String externalTypes = operation.getExternalTypes();
		if (externalTypes != null && externalTypes.length() > 0)
		{
			// External types are split on commas with no trimming, so each piece becomes its own
			// lookup key.
			String[] types = externalTypes.split(",");
			for (int i = 0; i < types.length; i++)
			{
				keysToOperation.put(types[i], operation);
			}
		}

		if (this.computationTerm.length() > 0) this.computationTerm += " | ";

		this.computationTerm += operation.getOperationTerm();
	}

	/**
	 * Looks up by exact key, with case kept, covering both primary and external types.
	 */
	public SearchComputationOperation getOperationByType(String type)
	{
		return keysToOperation.get(type);
	}
	
	@JsonIgnore
	public SearchComputationOperation getFunctionOperation()
	{
		if (operations != null)
		{
			for (int i = 0; i < operations.size(); i++)
			{
				SearchComputationOperation op = operations.get(i);
				if (op instanceof FunctionSearchComputationOperation)
				{
					return op;
				}
			}
		}
		return null;
	}
	
	/**
	 * True if any operation reports output columns that cannot be known ahead. Validation then
	 * treats errors more leniently.
	 */
	public boolean hasFuncWithUnknownOutput() {
		if (operations != null) {
			return operations.stream().anyMatch(SearchComputationOperation::isUnknownOutputColumns);
		}
		
		return false;
	}

	/**
	 * Returns the name given by the operation registered under "as", or null when no such
	 * operation exists.
	 */
	public String getComputationResultName()
	{
		AsSearchComputationOperation asOperation = (AsSearchComputationOperation) getOperationByType("as");
		if (asOperation != null)
		{
			return asOperation.getName();
		}

		return null;
	}

	/**
	 * Collects inner result names from all operations in list order. It returns null, not an empty
	 * array, when no operation has any.
	 */
	public String[] getComputationInnerResultNames()
	{
		ArrayList list = new ArrayList<>();

		for (int i = 0; i < operations.size(); i++)
		{
			SearchComputationOperation op = operations.get(i);
			String[] names = op.getInnerResultNames();
			if (names != null && names.length > 0)
			{
				for (int j = 0; j < names.length; j++)
				{
					list.add(names[j]);
				}
			}
		}

		return list.size() == 0 ? null : (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * The new model keeps a reference back to this query rather than a copy of its operations.
	 */
	public SearchComputationDataModel createComputationDataModel()
	{
		SearchComputationDataModel result = new SearchComputationDataModel();
		result.setComputationQuery(this);

		return result;
	}

	/**
	 * Only a function operation can supply the input model; without one the result is null.
	 */
	public SearchResultDataModel createInputDataModel()
	{
		SearchResultDataModel result = null;

		SearchComputationOperation operation = getFunctionOperation();
		if (operation != null)
		{
			result = operation.createInputModel();
		}

		return result;
	}


	@JsonIgnore
	public SearchComputationColumnInfo[] getAllQueryColumns()
	{
		ArrayList<SearchComputationColumnInfo> result = new ArrayList<SearchComputationColumnInfo>();
		for (SearchComputationOperation op : operations)
		{
			SearchComputationColumnInfo[] columns = op.getOperationColumns();
			if (columns != null)
			{
				Collections.addAll(result, columns);
			}
		}

		return result.toArray(new SearchComputationColumnInfo[0]);
	}
	
	@JsonIgnore
	public SearchComputationColumnInfo[] getAllQueryFunctionGroupColumns()
	{
		ArrayList<SearchComputationColumnInfo> result = new ArrayList<SearchComputationColumnInfo>();
		for (SearchComputationOperation op : operations)
		{
			if (!op.isFunctionGroup())
				continue;
			
			SearchComputationColumnInfo[] columns = op.getOperationColumns();
			if (columns != null)
			{
				Collections.addAll(result, columns);
			}
		}

		return result.toArray(new SearchComputationColumnInfo[0]);
	}

	/**
	 * The JSON form includes the additional meta columns; the plain getter below leaves them out.
	 */
	@JsonProperty("outputColumns")
	public SearchDataMetaColumnInfo[] getOutputColumns()
	{
		return getOutputColumnsInfo(true);
	}

	@JsonIgnore
	public SearchDataMetaColumnInfo[] getOutputColumnsInfo()
	{
		return getOutputColumnsInfo(false);
	}
	
	/**
	 * Builds the full delegate chain, initialises it and refreshes the result model's view data
	 * before reading meta. The columns are therefore computed, not stored. Returns an empty array
	 * when no operation yields a function or the meta is null.
	 */
	public SearchDataMetaColumnInfo[] getOutputColumnsInfo(boolean includeExtraMeta)
	{
		SearchDataComputationFunction func = createCompleteFunction(); // create function and set delegates
		ArrayList<SearchDataMetaColumnInfo> list = new ArrayList();
		if (func != null)
		{
			func.init();
			if (func.getResultModel() != null)
			{
				func.getResultModel().updateViewData();
			}

			SearchDataModelMeta meta = func.getMeta();
			if (meta != null)
			{
				SearchDataMetaColumnInfo[] cols = meta.getColumns();
				if (cols != null && cols.length > 0)
				{
					for (int i = 0; i < cols.length; i++)
					{
						SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
						list.add(searchDataMetaColumnInfo);
					}
				}
				
				// Additional columns come after the regular ones, so callers can rely on the
				// regular columns coming first.
				if (includeExtraMeta && meta.hasAdditionalColumns())
				{
					cols = meta.getAdditionalColumns();
					if (cols != null && cols.length > 0)
					{
						for (int i = 0; i < cols.length; i++)
						{
							SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
							list.add(searchDataMetaColumnInfo);
						}
					}
				}
			}
		}
		return list.toArray(new SearchDataMetaColumnInfo[list.size()]);
	}

	@JsonIgnore
	public SearchComputationColumnInfo[] getAllQueryCheckDistinctColumns()
	{
		ArrayList result = new ArrayList<>();
		for (int i = 0; i < operations.size(); i++)
		{
			SearchComputationOperation op = operations.get(i);
			SearchComputationColumnInfo[] columns = op.getCheckDistinctColumns();
			if (columns != null)
			{
				for (int j = 0; j < columns.length; j++)
				{
					SearchComputationColumnInfo searchComputationColumnInfo = columns[j];
					result.add(searchComputationColumnInfo);
				}
			}
		}
		return (SearchComputationColumnInfo[]) result.toArray(new SearchComputationColumnInfo[result.size()]);
	}

	/**
	 * True when some distinct-check column is not covered by a group column, compared without case
	 * by name or display name. With group columns {host}, the checks {Host, user} give true
	 * because "user" is missing. Without any group columns, any query column at all makes it true.
	 * No distinct-check columns means false.
	 */
	public boolean hasDistinctColumns()
	{
		SearchComputationColumnInfo[] allQueryCheckDistinctColumns = getAllQueryCheckDistinctColumns();
		if (allQueryCheckDistinctColumns != null && allQueryCheckDistinctColumns.length > 0)
		{
			SearchComputationColumnInfo[] allQueryFunctionGroupColumns = getAllQueryFunctionGroupColumns();
			if (allQueryFunctionGroupColumns != null && allQueryFunctionGroupColumns.length > 0)
			{
				// Both the real and the display name go into the set, so a check column matches
				// either form.
				Set<String> set = new HashSet<String>();
				for (int i = 0; i < allQueryFunctionGroupColumns.length; i++)
				{
					String columnName = allQueryFunctionGroupColumns[i].getColumnName();
					if (StringUtil.isNotEmpty(columnName))
					{
						set.add(columnName.toLowerCase());
					}
					
					String displayName = allQueryFunctionGroupColumns[i].getDisplayName();
					if (StringUtil.isNotEmpty(displayName))
					{
						set.add(displayName.toLowerCase());
					}
				}
				
				for (int i = 0; i < allQueryCheckDistinctColumns.length; i++)
				{
					if (!set.contains(allQueryCheckDistinctColumns[i].getColumnName().toLowerCase()))
						return true;
				}
			}
			else
			{
				SearchComputationColumnInfo[] allQueryColumns = getAllQueryColumns();
				if (allQueryColumns != null && allQueryColumns.length > 0)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Walks the priority-sorted operations from last to first. Each new function gets the
	 * previously built one as its delegate. For sorted [A, B, C], C is built first, then B
	 * delegates to C and A delegates to B, and A is returned as the head. Operations that yield no
	 * function are skipped, and the chain links across them. Returns null when none yields one.
	 */
	public SearchDataComputationFunction createCompleteFunction()
	{
		SearchDataComputationFunction function = null;
		SearchDataComputationFunction lastFunc = null;

		SearchComputationOperation[] operations = getPrioritySortedOperations();
		if (operations != null)
		{
			for (int i = operations.length; --i >= 0;)
			{
				SearchComputationOperation op = operations[i];
				SearchDataComputationFunction func = op.createSearchDataComputationFunction();

				if (func != null)
				{
					function = func;
					if (lastFunc != null) func.setDelegateFunction(lastFunc);
					lastFunc = func;
				}
			}
		}

		return function;
	}

	/**
	 * Returns each non-empty result name referenced by the query columns once. The array comes
	 * from a HashSet, so its order is not defined.
	 */
	public String[] getUsingResultsNames()
	{
		ArrayList list = new ArrayList<>();
		HashSet set = new HashSet<>();
		SearchComputationColumnInfo[] columns = getAllQueryColumns();
		if (columns != null)
		{
			for (int i = 0; i < columns.length; i++)
			{
				SearchComputationColumnInfo searchComputationColumnInfo = columns[i];
				String resultName = searchComputationColumnInfo.getResultName();
				if (resultName != null && resultName.length() > 0)
				if (!set.contains(resultName))
				{
					list.add(resultName);
					set.add(resultName);
				}
			}
		}
	
		return (String[]) set.toArray(new String[set.size()]);
	}

	public ArrayList<SearchComputationOperation> getOperations()
	{
		return operations;
	}

	/**
	 * Replaces the list and rebuilds the lookup map the same way addSearchComputationOperation
	 * does, skipping null entries. computationTerm is not rebuilt here; it keeps its previous
	 * value.
	 */
	public void setOperations(ArrayList<SearchComputationOperation> operations)
	{
		this.operations = operations;
		this.keysToOperation = new HashMap<>();
		if (operations == null)
			return;

		for (SearchComputationOperation operation : operations)
		{
			if (operation == null)
				continue;

			String key = operation.getType();
			if (key != null) keysToOperation.put(key, operation);

			String externalTypes = operation.getExternalTypes();
			if (externalTypes != null && externalTypes.length() > 0)
			{
				String[] types = externalTypes.split(",");
				for (int i = 0; i < types.length; i++)
				{
					keysToOperation.put(types[i], operation);
				}
			}
		}
	}
	
	@JsonIgnore
	public SearchComputationOperation[] getPrioritySortedOperations() {

		SearchComputationOperation[] ops = operations.toArray(new SearchComputationOperation[operations.size()]);
		if (ops.length > 1)
			Arrays.sort(ops, OPERATION_PRIORITY_COMPARATOR);
		return ops;
	}
	
	static class OperationPriorityComparator implements Comparator<SearchComputationOperation>
	{

		public OperationPriorityComparator()
		{
		}

		public int compare(SearchComputationOperation o1, SearchComputationOperation o2)
		{
			// Only the sign of diff is returned, so callers see -1, 0 or 1.
			int diff = o1.getOperationPositionPriority() - o2.getOperationPositionPriority();
			if (diff == 0) {
				// with the same priority, the operation at the later position comes first
				diff = o2.getPosition() - o1.getPosition();
			}
			
			return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
		}
	}

	public String getErrorTitle()
	{
		return errorTitle;
	}

	public void setErrorTitle(String errorTitle)
	{
		this.errorTitle = errorTitle;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getErrorQuery()
	{
		return errorQuery;
	}

	public void setErrorQuery(String errorQuery)
	{
		this.errorQuery = errorQuery;
	}

	/**
	 * Holds the joined terms built by addSearchComputationOperation, unless setComputationTerm
	 * replaced it.
	 */
	public String getComputationTerm()
	{
		return computationTerm;
	}

	public void setComputationTerm(String computationTerm)
	{
		this.computationTerm = computationTerm;
	}
	
	/**
	 * Validates every operation against the column sets, and outputColumnNames is changed in
	 * place. When an operation has unknown output, its errors are swallowed unless
	 * THROW_EXCEPTION_WITH_UNKNOWN_OUTPUT is set. Without a function operation, all input columns
	 * pass through to the output.
	 */
	public void validateQuery(Set<String> inputColumnNames, Set<String> outputColumnNames) throws Exception
	{
		if (operations != null)
		{
			boolean isFunction = getFunctionOperation() != null;
			boolean hasFuncWithUnknownOutput = hasFuncWithUnknownOutput();
			for (int i = 0; i < operations.size(); i++)
			{
				SearchComputationOperation op = operations.get(i);
				
				if (hasFuncWithUnknownOutput) {
					try {
						op.validateQueryOperarion(inputColumnNames, outputColumnNames);
					} catch (Exception e) {
						if (THROW_EXCEPTION_WITH_UNKNOWN_OUTPUT) {
							throw e;
						}
					}
				} else {
					op.validateQueryOperarion(inputColumnNames, outputColumnNames);
				}
			}
			
			// The last operation in insertion order, not in priority order, decides whether a
			// graph step ends the pipeline.
			boolean isGraphFunc = false;
			if (!operations.isEmpty()) {
				isGraphFunc = operations.get(operations.size() - 1) instanceof GraphSearchComputationOperation;
			}
			
			if (!isFunction)
			{
				outputColumnNames.addAll(inputColumnNames);
			}
			else if (outputColumnNames.isEmpty() &&
					 isFunction && !isGraphFunc &&
					 !hasFuncWithUnknownOutput)
			{
				throw new ComplexQueryFilterParseException("No output column found");
			}
		}
	}
	
	@JsonIgnore
	public boolean isOptimizedCached()
	{
		if (operations != null)
		{
			boolean isFunction = getFunctionOperation() != null;
			if (isFunction)
			{
				for (int i = 0; i < operations.size(); i++)
				{
					SearchComputationOperation op = operations.get(i);
					if (!op.isOptimizedCached()) return false;
				}
				
				return true;
			}
		}
			
		return false;
	}
	
	/**
	 * This and the next three checks share one shape: false without a function operation,
	 * otherwise true if any operation has the trait.
	 */
	public boolean isStatisticsQuery()
	{
		if (operations != null)
		{
			boolean isFunction = getFunctionOperation() != null;
			if (isFunction)
			{
				for (int i = 0; i < operations.size(); i++)
				{
					SearchComputationOperation op = operations.get(i);
					if (op.isStatisticsQuery()) return true;
				}
			}
		}
			
		return false;
	}
	
	public boolean isTimesFramesQuery()
	{
		if (operations != null)
		{
			boolean isFunction = getFunctionOperation() != null;
			if (isFunction)
			{
				for (int i = 0; i < operations.size(); i++)
				{
					SearchComputationOperation op = operations.get(i);
					if (op.isTimesFramesQuery()) return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean isSupportTimeFrames()
	{
		if (operations != null)
		{
			boolean isFunction = getFunctionOperation() != null;
			if (isFunction)
			{
				for (int i = 0; i < operations.size(); i++)
				{
					SearchComputationOperation op = operations.get(i);
					if (op.isSupportTimeFrames()) return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean isAnomalyQuery()
	{
		if (operations != null)
		{
			boolean isFunction = getFunctionOperation() != null;
			if (isFunction)
			{
				for (int i = 0; i < operations.size(); i++)
				{
					SearchComputationOperation op = operations.get(i);
					if (op.isAnomalyQuery()) return true;
				}
			}
		}
		
		return false;
	}
	
	@JsonIgnore
	public long getMinStep()
	{
		long result = -1;
		if (operations != null)
		{
			boolean isFunction = getFunctionOperation() != null;
			if (isFunction)
			{
				for (int i = 0; i < operations.size(); i++)
				{
					SearchComputationOperation op = operations.get(i);
					long opMinStep = op.getMinStep();
					if (opMinStep > result) {
						result = opMinStep;
					}
				}
			}
		}
		
		return result;
	}
	
	@JsonIgnore
	public boolean isUsedEmptyLogs()
	{
		if (operations != null)
		{
			boolean isFunction = getFunctionOperation() != null;
			if (isFunction)
			{
				for (int i = 0; i < operations.size(); i++)
				{
					SearchComputationOperation op = operations.get(i);
					if (op.isUsedEmptyLogs()) return true;
				}
			}
		}
		
		return false;
	}
	
	@JsonIgnore
	public boolean isNeedOriginalData()
	{
		if (operations != null)
		{
			for (int i = 0; i < operations.size(); i++)
			{
				SearchComputationOperation op = operations.get(i);
				if (op.isNeedOriginalData()) return true;
			}
		}
		
		return false;
	}
	
	@JsonIgnore
	public int getIndexOfShowView()
	{
		if (operations != null)
		{
			for (int i = 0; i < operations.size(); i++)
			{
				SearchComputationOperation op = operations.get(i);
				if (op.isShowView()) return i;
			}
		}
		
		return -1;
	}
	
	public boolean hasShowView()
	{
		return getIndexOfShowView() >= 0;
	}
	
	/**
	 * True only if every operation changes just the view. An empty list gives true, while a null
	 * list gives false.
	 */
	public boolean isViewChangesOnly()
	{
		if (operations != null)
		{
			for (int i = 0; i < operations.size(); i++)
			{
				SearchComputationOperation op = operations.get(i);
				if (!op.isChangesViewOnly()) return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Any model-changing operation makes this true; null or empty lists give false.
	 */
	@JsonIgnore
	public boolean isChangingModel()
	{
		if (operations != null)
		{
			for (int i = 0; i < operations.size(); i++)
			{
				SearchComputationOperation op = operations.get(i);
				if (op.isChangingModel()) return true;
			}
			
			return false;
		}
		
		return false;
	}
	
	public boolean isLimitData()
	{
		if (operations != null)
		{
			for (int i = 0; i < operations.size(); i++)
			{
				SearchComputationOperation op = operations.get(i);
				if (op.isLimitData()) return true;
			}
		}
		
		return false;
	}
	
	@JsonIgnore
	public boolean isDistinct()
	{
		if (operations != null)
		{
			for (int i = 0; i < operations.size(); i++)
			{
				SearchComputationOperation op = operations.get(i);
				if (op.isDistinct()) return true;
			}
		}
		
		return false;
	}
	
	@JsonIgnore
	public boolean isUniteMultiEventsOnMerge()
	{
		if (operations != null)
		{
			for (int i = 0; i < operations.size(); i++)
			{
				SearchComputationOperation op = operations.get(i);
				if (op.isUniteMultiEventsOnMerge()) return true;
			}
		}
		
		return false;
	}
	
	public boolean isWorkingOnInputFunction()
	{
		if (operations != null)
		{
			for (int i = 0; i < operations.size(); i++)
			{
				SearchComputationOperation op = operations.get(i);
				if (op.isWorkingOnInputFunction()) return true;
			}
		}
		
		return false;
	}
	
	@JsonIgnore
	public long getOveTimeStep()
	{
		OverTimeSearchComputationOperation overTimeOp = (OverTimeSearchComputationOperation) getOperationByType("overTime");
		if (overTimeOp != null)
		{
			return overTimeOp.getStep();
		}
		
		return -1;
	}
	
	@JsonIgnore
	public String getCacheKey() {
		StringBuffer sb = new StringBuffer();

		SearchComputationOperation[] operations = getPrioritySortedOperations();
		if (operations != null && operations.length != 0)
		{
			boolean isViewOnly = USE_CACHE_KEY_VIEW_CHANGES_ONLY && isViewChangesOnly();
			for (int i = 0; i < operations.length; i++)
			{
				String key = operations[i].getCacheKey();
				if (isViewOnly && key == null && operations[i].isQueryMandatory()) {
					key = operations[i].getCacheOperationTerm();
				}
				if (key != null) {
					if (sb.length() > 0) sb.append(";");
					sb.append(key);
				}
			}
			
			if (sb.length() > 0) return sb.toString();
		} else return null;
		
		return null;
	}
	
	@JsonIgnore
	public String getMergeDataQuery() {
		return getMergeDataQuery(mergeDataQueryShouldReplaceNames);
	}

	/**
	 * When replaceNames is set and a show-view operation exists, its columns give a
	 * real-name-to-show-name map that is passed to every other operation. The show-view operation
	 * itself is then left out of the joined " | " output.
	 */
	public String getMergeDataQuery(boolean replaceNames) {
		StringBuilder sb = new StringBuilder();
		OperationMergeDataRequest operationMergeDataRequest = null;

		int indexOfShowView = -1;
		if (replaceNames) {
			indexOfShowView= getIndexOfShowView();
			if (indexOfShowView > -1) {
				SearchComputationOperation showOp = operations.get(indexOfShowView);
				SearchComputationColumnInfo[] operationColumns = showOp.getOperationColumns();
				if (operationColumns!= null) {
					try {
						// Collectors.toMap throws on duplicate column names and on null show
						// names. The catch then leaves the request null, which turns replacement
						// off below.
						Map<String, String> realNameToShowName = Arrays.stream(operationColumns).collect(Collectors.toMap(SearchComputationColumnInfo::getColumnName, SearchComputationColumnInfo::getShowName));
						operationMergeDataRequest = new OperationMergeDataRequest();
						operationMergeDataRequest.setRealNameToShowName(realNameToShowName);
					} catch (Exception e) {
					}
				}
			}
			// From here replaceNames means "a mapping was actually built", so the skip below
			// happens only when a request exists.
			replaceNames = operationMergeDataRequest != null;
		}

		for (int i = 0; i < operations.size(); i++)
		{
			if (replaceNames && i == indexOfShowView) continue;

			SearchComputationOperation operation = operations.get(i);
			// Without replacement the request stays null for every operation.
			String query = operation.getMergeDataOperation(operationMergeDataRequest);
			if (query != null) {
				if (sb.length() > 0) sb.append(" | ");
				sb.append(query);
			}
		}
		return sb.toString();		
	}
	
	@JsonIgnore
	public String getMergeResultDataQuery() {
		StringBuilder sb = new StringBuilder();
		for (SearchComputationOperation operation : operations)
		{
			String query = operation.getMergeResultDataOperation();
			if (query != null) {
				if (sb.length() > 0) sb.append(" | ");
				sb.append(query);
			}
		}
		return sb.toString();		
	}
	
	@JsonIgnore
	public String getGlobalCacheQuery() {
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < operations.size(); i++)
		{
			SearchComputationOperation op = operations.get(i);
			if (!op.isAllowGlobalCache()) return "";
			
			String query = op.getGlobalCacheKey();
			if (query == null && op.isQueryMandatory()) {
				query = op.getCacheOperationTerm();
			}
			if (query != null) {
				if (sb.length() > 0) sb.append(" | ");
				sb.append(query);
			}
		}
		return sb.toString();
	}
	
	@JsonIgnore
	public ComputationComplexQuery getGlobalCacheComplexQuery() {
		ComputationComplexQuery result = null;
		
		for (int i = 0; i < operations.size(); i++)
		{
			SearchComputationOperation op = operations.get(i);
			if (!op.isAllowGlobalCache()) return null;
			
			String query = op.getGlobalCacheKey();
			if (query == null && op.isQueryMandatory()) {
				query = op.getCacheOperationTerm();
			}
			if (query != null) {
				if (result == null) result = new ComputationComplexQuery();
				result.addSearchComputationOperation(op);
			}
		}
		return result;
	}

	/**
	 * Builds a new query and leaves both inputs unchanged, though operation instances may be
	 * shared or replaced by merged ones. Each of other's operations is merged into the first of
	 * ours with the same merge type whose merge returns non-null. The rest are inserted by
	 * priority.
	 */
	public ComputationComplexQuery merge(ComputationComplexQuery other)
	{
		ComputationComplexQuery result = new ComputationComplexQuery();
		ArrayList<SearchComputationOperation> newOperations = new ArrayList();
		
		for (int i = 0; i < operations.size(); i++)
		{
			newOperations.add(operations.get(i));
		}
		
		List<SearchComputationOperation> operationsToAdd = null;
		
		List<SearchComputationOperation> otherOperations = other.getOperations();
		for (int i = 0; i < otherOperations.size(); i++)
		{
			SearchComputationOperation otherOperation = otherOperations.get(i);
			String otherOpType = otherOperation.getMergeOpType();
			
			boolean opTypeFound = false;
			for (int j = 0; j < newOperations.size(); j++)
			{
				SearchComputationOperation newOperation = newOperations.get(j);
				String opType = newOperation.getMergeOpType();
				
				if (otherOpType.equals(opType))
				{
					try
					{
						newOperation = newOperation.merge(otherOperation);
						// A null merge result is not a match, so the search goes on to later
						// operations of the same type.
						if (newOperation != null)
						{
							opTypeFound = true;
							newOperations.set(j, newOperation);
							break;
						}
					}
					catch (OperationNotSupportedException e)
					{
						log.error(e.getMessage(), e);
						// An unsupported merge stops the search, and the operation is then added
						// as a separate one.
						break;
					}
				}
			}
			if (!opTypeFound) {
				if (operationsToAdd == null) operationsToAdd = new ArrayList<SearchComputationOperation>();
				operationsToAdd.add(otherOperation);
			}
		}
		
		if (operationsToAdd != null) {
			for (int i = 0; i < operationsToAdd.size(); i++)
			{
				SearchComputationOperation otherOperation = operationsToAdd.get(i);
				boolean added = false;
				for (int j = 0; j < newOperations.size(); j++)
				{
					SearchComputationOperation newOperation = newOperations.get(j);
					// Inserts before the first operation with strictly lower priority. With
					// priorities [5, 3, 1], a new 4 gives [5, 4, 3, 1], and a new 3 goes after the
					// existing 3.
					if (otherOperation.getOperationPositionPriority() > newOperation.getOperationPositionPriority()) {
						newOperations.add(j, otherOperation);
						added = true;
						break;
					}
				}
				
				if (!added) newOperations.add(otherOperation);
			}
		}
		
		// Re-adding through addSearchComputationOperation rebuilds the lookup map and
		// computationTerm from the merged list.
		for (int i = 0; i < newOperations.size(); i++)
		{
			result.addSearchComputationOperation(newOperations.get(i));
		}
		return result;
	}
	
	@JsonIgnore
	public boolean isExternalUseSupported()
	{
		if (operations != null)
		{
			for (int i = 0; i < operations.size(); i++)
			{
				SearchComputationOperation op = operations.get(i);
				if (!op.isExternalUseSupported()) return false;
			}
		}
		
		return true;
	}
	
	@JsonIgnore
	public boolean isNeedTimeInterval()
	{
		boolean result = getOperationByType("overTime") != null;
		if (!result) result = isTimesFramesQuery(); 
		
		return result;
	}
	 
	@JsonIgnore
	public String geNonDistinctColumnsDataQuery()
	{
		StringBuilder sb = new StringBuilder();
		for (SearchComputationOperation operation : operations)
		{
			SearchComputationColumnInfo[] checkDistinctColumns = operation.getCheckDistinctColumns();
			if (checkDistinctColumns != null && checkDistinctColumns.length != 0) continue;
			
			String query = operation.getOperationTerm();
			if (query != null) {
				if (sb.length() > 0) sb.append(" | ");
				sb.append(query);
			}
		}
		return sb.toString();
	}

	/**
	 * Drops operations whose primary type equals the given type, ignoring case. External types are
	 * not checked. An empty type returns the stored computationTerm unchanged.
	 */
	public String excludeDataQueryByType(String type) {

		if (StringUtil.isEmpty(type)) return getComputationTerm();

		StringBuilder sb = new StringBuilder();
		for (SearchComputationOperation operation : operations) {
			String opType = operation.getType();
			if (type.equalsIgnoreCase(opType)) continue;

			String query = operation.getOperationTerm();
			if (query != null) {
				if (sb.length() > 0) sb.append(" | ");
				sb.append(query);
			}
		}
		return sb.toString();
	}

}
