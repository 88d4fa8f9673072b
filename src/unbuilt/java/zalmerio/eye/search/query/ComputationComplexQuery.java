/*
 * Holds a parsed computation pipeline as a list of operations and derives from it the executable
 * function chain, output columns, validation, cache keys and merged queries.
 * addSearchComputationOperation is the only shown path that keeps three pieces of state in step:
 * the operations list, the type-to-operation map and the " | "-joined computationTerm. Most
 * queries scan the list in the order operations were added, while createCompleteFunction and
 * getCacheKey first sort a copy with OPERATION_PRIORITY_COMPARATOR. The statistics, time-frame,
 * anomaly, min-step, empty-log and optimized-cache checks only look at operations when the list
 * contains a FunctionSearchComputationOperation, and otherwise report false or -1.
 */
package zalmerio.eye.search.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public class ComputationComplexQuery implements Serializable {
	private static final long serialVersionUID = -2919861260318235888L;
	private static final transient Logger log = Logger.getLogger(ComputationComplexQuery.class);
	
	public static final OperationPriorityComparator OPERATION_PRIORITY_COMPARATOR = new OperationPriorityComparator();
	/**
	 * Read once when the class loads, defaulting to true; when false, getCacheKey never
	 * substitutes operation terms for missing cache keys.
	 */
	protected static final boolean USE_CACHE_KEY_VIEW_CHANGES_ONLY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.cacheKeyViewChangesOnly", true);

	/**
	 * Raw list of SearchComputationOperation in the order they were added; every cast in this
	 * class assumes that element type.
	 */
	protected ArrayList operations = new ArrayList();
	/**
	 * Maps each operation's type and each of its comma-separated external types to that operation;
	 * a later operation with the same key replaces the earlier entry.
	 */
	protected HashMap keysToOperation = new HashMap();
	/**
	 * Operation terms joined by " | " in add order, e.g. adding terms "a" then "b" gives "a | b".
	 */
	protected String computationTerm = "";
	protected String errorTitle = null;
	protected String errorMessage = null;
	protected String errorQuery = null;
	
	/**
	 * Null operations are ignored. External types are split on commas without trimming, and each
	 * piece becomes a key.
	 */
	public void addSearchComputationOperation(SearchComputationOperation operation){
		if(operation == null){
			return;
		}
		String key = operation.getType();
		operations.add(operation);
		if(key != null){
			keysToOperation.put(key, operation);
		}
		String externalTypes = operation.getExternalTypes();
		if(externalTypes != null && externalTypes.length() > 0){
			String[] types = externalTypes.split(",");
			for (int i = 0; i < types.length; i++) {
				keysToOperation.put(types[i], operation);
			}
		}
		if(computationTerm.length() > 0){
			computationTerm = computationTerm + " | ";
		}
		computationTerm = computationTerm + operation.getOperationTerm();
	}
	
	/**
	 * Returns null for an unregistered type; a stored List value yields its first element, and an
	 * empty List yields null.
	 */
	public SearchComputationOperation getOperationByType(String type){
		Object obj = keysToOperation.get(type);
		if(obj != null){
			if(obj instanceof SearchComputationOperation){
				return (SearchComputationOperation) obj;
			} else if(obj instanceof List){
				List l = (List) obj;
				if(l.size() > 0){
					return (SearchComputationOperation) l.get(0);
				}
			}
		}
		return null;
	}
	
	public SearchComputationOperation getFunctionOperation(){
		if(operations != null){
			for (int i = 0; i < operations.size(); i++) {
				SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
				if(op instanceof FunctionSearchComputationOperation){
					return op;
				}
			}
		}
		return null;
	}
	
	/**
	 * When any operation reports unknown output columns, validateQuery ignores validation errors
	 * and allows an empty output set.
	 */
	public boolean hasFuncWithUnknownOutput(){
		if(operations != null){
			return operations.stream().anyMatch(op -> ((SearchComputationOperation)op).isUnknownOutputColumns());
		}
		return false;
	}
	
	/**
	 * Looks up the operation registered under the "as" type and returns its name, or null when
	 * none is registered.
	 */
	public String getComputationResultName(){
		AsSearchComputationOperation asOperation = (AsSearchComputationOperation) getOperationByType("as");
		if(asOperation != null){
			return asOperation.getName();
		}
		return null;
	}
	
	/**
	 * Concatenates every operation's inner result names in add order, keeping duplicates; returns
	 * null rather than an empty array when there are none.
	 */
	public String[] getComputationInnerResultNames(){
		ArrayList list = new ArrayList();
		for (int i = 0; i < operations.size(); i++) {
			SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
			String[] names = op.getInnerResultNames();
			if(names != null && names.length > 0){
				for (int j = 0; j < names.length; j++) {
					list.add(names[j]);
				}
			}
		}
		return list.size() == 0 ? null : (String[]) list.toArray(new String[list.size()]);
	}
	
	public SearchComputationDataModel createComputationDataModel(){
		SearchComputationDataModel result = new SearchComputationDataModel();
		result.setComputationQuery(this);
		return result;
	}
	
	/**
	 * Only the first FunctionSearchComputationOperation in add order builds the input model; the
	 * result is null when the query has none.
	 */
	public SearchResultDataModel createInputDataModel(){
		SearchResultDataModel result = null;
		SearchComputationOperation operation = getFunctionOperation();
		if(operation != null){
			result = operation.createInputModel();
		}
		
		return result;
	}
	
	/**
	 * Collects the columns of every operation in add order, skipping operations whose columns are
	 * null; returns an empty array rather than null when there are none.
	 */
	public SearchComputationColumnInfo[] getAllQueryColumns(){
		ArrayList result = new ArrayList();
		for (int i = 0; i < operations.size(); i++) {
			SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
			SearchComputationColumnInfo[] columns = op.getOperationColumns();
			if(columns != null){
				for (int j = 0; j < columns.length; j++) {
					SearchComputationColumnInfo searchComputationColumnInfo = columns[j];
					result.add(searchComputationColumnInfo);
				}
			}
		}
		return (SearchComputationColumnInfo[]) result.toArray(new SearchComputationColumnInfo[result.size()]);
	}
	
	/**
	 * Same as getAllQueryColumns, but limited to operations that report isFunctionGroup.
	 */
	public SearchComputationColumnInfo[] getAllQueryFunctionGroupColumns(){
		ArrayList result = new ArrayList();
		for (int i = 0; i < operations.size(); i++) {
			SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
			if(op.isFunctionGroup()){
				SearchComputationColumnInfo[] columns = op.getOperationColumns();
				if(columns != null){
					for (int j = 0; j < columns.length; j++) {
						SearchComputationColumnInfo searchComputationColumnInfo = columns[j];
						result.add(searchComputationColumnInfo);
					}
				}
			}
		}
		return (SearchComputationColumnInfo[]) result.toArray(new SearchComputationColumnInfo[result.size()]);
	}
	
	/**
	 * Builds and initialises the full function chain just to read its meta, updating the result
	 * model's view data before getMeta is called. Returns an empty array when no function is built
	 * or it has no meta.
	 */
	public SearchDataMetaColumnInfo[] getOutputColumnsInfo(){
		SearchDataComputationFunction func = createCompleteFunction();
		ArrayList<SearchDataMetaColumnInfo> list = new ArrayList<SearchDataMetaColumnInfo>();
		if (func != null){
			func.init();
			if (func.getResultModel() != null) {
				func.getResultModel().updateViewData();
			}
			SearchDataModelMeta meta = func.getMeta();
			if(meta != null){
				SearchDataMetaColumnInfo[] cols = meta.getColumns();
				if(cols != null && cols.length > 0){
					for (int i = 0; i < cols.length; i++) {
						SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
						list.add(searchDataMetaColumnInfo);
					}
				}
			}
		}
		return list.toArray(new SearchDataMetaColumnInfo[list.size()]);
	}

	/**
	 * Operations are priority-sorted, then walked from the end so each created function gets the
	 * next created one as its delegate, and the head of the chain is returned. Operations that
	 * create no function are skipped and the chain links across them; e.g. sorted [A, B, C] with B
	 * returning null gives A delegating to C, and A is returned. Returns null when no operation
	 * creates a function.
	 */
	public SearchDataComputationFunction createCompleteFunction(){
		SearchDataComputationFunction function = null;
		SearchComputationOperation[] operations = getPrioritySortedOperations();
		if(operations != null){
			SearchDataComputationFunction lastFunc = null;
			int l = operations.length;
			// chain from the last operation backwards so each function delegates to the one after it
			while(--l >= 0){
				SearchComputationOperation op = operations[l];
				SearchDataComputationFunction func = op.createSearchDataComputationFunction();
				if(func != null){
					function = func;
					if(lastFunc != null){
						func.setDelegateFunction(lastFunc);
					}
					lastFunc = func;
				}
			}
		}
		return function;
	}
	
	/**
	 * Collects the distinct, non-empty result names referenced by the query's columns; the array
	 * is taken from the hash set, so its order is unspecified.
	 */
	public String[] getUsingResultsNames(){
		ArrayList list = new ArrayList();
		HashSet set = new HashSet();
		SearchComputationColumnInfo[] columns = getAllQueryColumns();
		if(columns != null){
			for (int i = 0; i < columns.length; i++) {
				SearchComputationColumnInfo searchComputationColumnInfo = columns[i];
				String resultName = searchComputationColumnInfo.getResultName();
				if(resultName != null && resultName.length() > 0 && !set.contains(resultName)){
					list.add(resultName);
					set.add(resultName);
				}
			}
		}
		return (String[]) set.toArray(new String[set.size()]);
	}
	
	/**
	 * Returns the live list, so changes made through it affect this query.
	 */
	public ArrayList getOperations() {
		return operations;
	}

	/**
	 * Replaces the list only; keysToOperation and computationTerm keep reflecting the operations
	 * added before.
	 */
	public void setOperations(ArrayList operations) {
		this.operations = operations;
	}
	
	/**
	 * Sorts a copy, so the add-order list stays unchanged.
	 */
	public SearchComputationOperation[] getPrioritySortedOperations(){
		SearchComputationOperation[] ops = (SearchComputationOperation[]) operations.toArray(new SearchComputationOperation[operations.size()]);
		if(ops.length > 1){
			Arrays.sort(ops, OPERATION_PRIORITY_COMPARATOR);
		}
		return ops;
	}
	
	/**
	 * Orders by ascending getOperationPositionPriority and, for equal priorities, by descending
	 * getPosition; e.g. two operations of equal priority at positions 2 and 5 compare as 1, so the
	 * one at 5 sorts first. The difference is reduced to -1, 0 or 1.
	 */
	static class OperationPriorityComparator implements Comparator{

		public OperationPriorityComparator() {
			super();
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			SearchComputationOperation op0 = (SearchComputationOperation)arg0;
			SearchComputationOperation op1 = (SearchComputationOperation)arg1;
			int diff = op0.getOperationPositionPriority() - op1.getOperationPositionPriority();
			if(diff == 0){
				diff =  op1.getPosition() - op0.getPosition();
			}
			return diff > 0 ? 1 : diff < 0 ? -1: 0;
		}
	}
	

	public String getErrorTitle() {
		return errorTitle;
	}

	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorQuery() {
		return errorQuery;
	}

	public void setErrorQuery(String errorQuery) {
		this.errorQuery = errorQuery;
	}

	public String getComputationTerm() {
		return computationTerm;
	}

	public void setComputationTerm(String computationTerm) {
		this.computationTerm = computationTerm;
	}

	/**
	 * Each operation checks itself against the known columns in add order and may add to
	 * outputColumnNames. When any operation has unknown output columns, each operation's exception
	 * is swallowed so that the remaining operations are still validated.
	 */
	public void validateQuery(Map globalResultsToColumnNames, Set inputColumnNames, Set outputColumnNames) throws Exception{
		if(operations != null){
			boolean isFunction = getFunctionOperation() != null;
			boolean hasFuncWithUnknownOutput = hasFuncWithUnknownOutput();
			for (int i = 0; i < operations.size(); i++) {
				SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
				if(hasFuncWithUnknownOutput){
					try {
						op.validateQueryOperarion(globalResultsToColumnNames, inputColumnNames, outputColumnNames);
					} catch (Exception e) {
						// output columns are not known in advance, so validation errors are ignored
					}
				} else {
					op.validateQueryOperarion(globalResultsToColumnNames, inputColumnNames, outputColumnNames);
				}
			}
			// Only the last operation in add order decides whether the query ends in a graph.
			boolean isGraphFunc = false;
			if(!operations.isEmpty()) {
				isGraphFunc = operations.get(operations.size()-1) instanceof GraphSearchComputationOperation;
			}
			// Without a function operation the input columns pass through to the output; with one,
			// an empty output set is an error unless the query ends in a graph or has unknown
			// output columns.
			if(!isFunction){
				outputColumnNames.addAll(inputColumnNames);
			} else if(outputColumnNames.isEmpty() && isFunction && !isGraphFunc 
				&& !hasFuncWithUnknownOutput)
			{
				throw new ComplexQueryFilterParseException("No output column found");
			}
		}
	}

	/**
	 * True only when a function operation exists and every operation is optimized-cached; an empty
	 * list gives false.
	 */
	public boolean isOptimizedCached() {
		if(operations != null){
			boolean isFunction = getFunctionOperation() != null;
			if(isFunction){
				for (int i = 0; i < operations.size(); i++) {
					SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
					if(!op.isOptimizedCached()){
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This and the similar checks below consult operations only when a function operation is
	 * present, and are true if any operation reports the flag.
	 */
	public boolean isStatisticsQuery() {
		if(operations != null){
			boolean isFunction = getFunctionOperation() != null;
			if(isFunction){
				for (int i = 0; i < operations.size(); i++) {
					SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
					if(op.isStatisticsQuery()){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean isTimesFramesQuery() {
		if(operations != null){
			boolean isFunction = getFunctionOperation() != null;
			if(isFunction){
				for (int i = 0; i < operations.size(); i++) {
					SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
					if(op.isTimesFramesQuery()){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean isSupportTimeFrames() {
		if(operations != null){
			boolean isFunction = getFunctionOperation() != null;
			if(isFunction){
				for (int i = 0; i < operations.size(); i++) {
					SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
					if(op.isSupportTimeFrames()){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean isAnomalyQuery() {
		if(operations != null){
			boolean isFunction = getFunctionOperation() != null;
			if(isFunction){
				for (int i = 0; i < operations.size(); i++) {
					SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
					if(op.isAnomalyQuery()){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the largest step reported by any operation; the result stays -1 when there is no
	 * function operation or no operation reports more than -1.
	 */
	public long getMinStep() {
		long result = -1;
		if(operations != null){
			boolean isFunction = getFunctionOperation() != null;
			if(isFunction){
				for (int i = 0; i < operations.size(); i++) {
					SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
					long opMinStep = op.getMinStep();
					if(opMinStep > result){
						result = opMinStep;
					}
				}
			}
		}
		return result;
	}
	
	public boolean isUsedEmptyLogs() {
		if(operations != null){
			boolean isFunction = getFunctionOperation() != null;
			if(isFunction){
				for (int i = 0; i < operations.size(); i++) {
					SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
					if(op.isUsedEmptyLogs()){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Unlike the checks above, this and the following scans do not require a function operation.
	 */
	public boolean isNeedOriginalData() {
		if(operations != null){
			for (int i = 0; i < operations.size(); i++) {
				SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
				if(op.isNeedOriginalData()){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Every operation must be changes-view-only; an empty list gives true and a null list false.
	 */
	public boolean isViewChangesOnly() {
		if(operations != null){
			for (int i = 0; i < operations.size(); i++) {
				SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
				if(!op.isChangesViewOnly()){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public boolean isLimitData() {
		if(operations != null){
			for (int i = 0; i < operations.size(); i++) {
				SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
				if(op.isLimitData()){
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isWorkingOnInputFunction() {
		if(operations != null){
			for (int i = 0; i < operations.size(); i++) {
				SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
				if(op.isWorkingOnInputFunction()){
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Returns the step of the operation registered under "overTime", or -1 when there is none.
	 */
	public long getOveTimeStep() {
		OverTimeSearchComputationOperation overTimeOp = (OverTimeSearchComputationOperation) getOperationByType("overTime");
		if(overTimeOp != null){
			return overTimeOp.getStep();
		}
		return -1;
	}

	/**
	 * Joins the non-null cache keys of the priority-sorted operations with ";", e.g. keys "a",
	 * null, "c" give "a;c". Returns null when there are no operations or no key is produced.
	 */
	public String getCacheKey() {
		StringBuffer sb = new StringBuffer();
		SearchComputationOperation[] operations = getPrioritySortedOperations();
		if(operations == null || operations.length == 0){
			return null;
		}
		// Only when the configuration flag is on and every operation is changes-view-only do
		// mandatory operations without a key contribute their cache operation term.
		boolean isViewOnly = USE_CACHE_KEY_VIEW_CHANGES_ONLY && isViewChangesOnly();
		for (int i = 0; i < operations.length; i++) {
			String key = operations[i].getCacheKey();
			if(isViewOnly && key == null && operations[i].isQueryMandatory()){
				key = operations[i].getCacheOperationTerm();
			}
			if(key != null){
				if(sb.length() > 0){
					sb.append(";");
				}
				sb.append(key);
			}
		}
		
		if(sb.length() > 0){
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Joins global cache keys in add order with " | ", falling back to the cache operation term
	 * for mandatory operations without a key. One operation that disallows global caching makes
	 * the whole result empty, as does a query where no operation contributes.
	 */
	public String getGlobalCacheQuery() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < operations.size(); i++) {
			SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
			if(!op.isAllowGlobalCache()){
				return "";
			}
			String query = op.getGlobalCacheKey();
			if(query == null && op.isQueryMandatory()){
				query = op.getCacheOperationTerm();
			}
			if(query != null){
				if(sb.length() > 0){
					sb.append(" | ");
				}
				sb.append(query);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Selects the same operations as getGlobalCacheQuery and adds those same instances to a new
	 * query; returns null if any operation disallows global caching or none contributes.
	 */
	public ComputationComplexQuery getGlobalCacheComplexQuery() {
		ComputationComplexQuery result = null;
		for (int i = 0; i < operations.size(); i++) {
			SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
			if(!op.isAllowGlobalCache()){
				return null;
			}
			String query = op.getGlobalCacheKey();
			if(query == null && op.isQueryMandatory()){
				query = op.getCacheOperationTerm();
			}
			if(query != null){
				if(result == null){
					result = new ComputationComplexQuery();
				}
				result.addSearchComputationOperation(op);
			}
		}
		return result;
	}

	/**
	 * Builds a new query from a copy of this query's list, so this query's own list is not
	 * changed. Each operation of other merges into the first operation with the same merge type
	 * whose merge returns non-null; if merge throws OperationNotSupportedException, the error is
	 * logged and other's operation is added on its own.
	 */
	public ComputationComplexQuery merge(ComputationComplexQuery other) {
		ComputationComplexQuery result = new ComputationComplexQuery();

		ArrayList<SearchComputationOperation> newOperations = new ArrayList<>();
		for (int i = 0; i < operations.size(); i++) {
			newOperations.add((SearchComputationOperation) operations.get(i));
		}
		List<SearchComputationOperation> operationsToAdd = null;
		List otherOperations = other.getOperations();
		for (int i = 0; i < otherOperations.size(); i++) {
			SearchComputationOperation otherOperation = (SearchComputationOperation) otherOperations.get(i);
			String otherOpType = otherOperation.getMergeOpType();
			boolean opTypeFound = false;
			for (int j = 0; j < newOperations.size(); j++) {
				SearchComputationOperation newOperation = newOperations.get(j);
				String opType = newOperation.getMergeOpType();
				if(otherOpType.equals(opType)){
					try {
						newOperation = newOperation.merge(otherOperation);
						if(newOperation != null){
							opTypeFound = true;
							newOperations.set(j, newOperation);
							break;
						}
					} catch (OperationNotSupportedException e) {
						log.error(e.getMessage(), e);
						break;
					}
				}
			}
			// Unmerged operations are inserted one by one before the first current operation with
			// a lower position priority, or appended if there is none; e.g. priorities [5, 3, 1]
			// plus 4 give [5, 4, 3, 1].
			if(!opTypeFound){
				if(operationsToAdd == null){
					operationsToAdd = new ArrayList<>();
				}
				operationsToAdd.add(otherOperation);
			}
		}
		
		if(operationsToAdd != null){
			for (int i = 0; i < operationsToAdd.size(); i++) {
				SearchComputationOperation otherOperation = operationsToAdd.get(i);
				boolean added = false;
				for (int j = 0; j < newOperations.size(); j++) {
					SearchComputationOperation newOperation = newOperations.get(j);
					if(otherOperation.getOperationPositionPriority() > newOperation.getOperationPositionPriority()){
						newOperations.add(j, otherOperation);
						added = true;
						break;
					}
				}
				if(!added){
					newOperations.add(otherOperation);
				}
			}
		}
		
		// Adding through addSearchComputationOperation rebuilds the type map and the computation
		// term for the result.
		for (int i = 0; i < newOperations.size(); i++) {
			result.addSearchComputationOperation(newOperations.get(i));
		}
		return result;
	}
	
	/**
	 * Every operation must support external use; an empty or null list gives true.
	 */
	public boolean isExternalUseSupported() {
		if(operations != null){
			for (int i = 0; i < operations.size(); i++) {
				SearchComputationOperation op = (SearchComputationOperation) operations.get(i);
				if(!op.isExternalUseSupported()){
					return false;
				}
			}
		}
		return true;
	}
}
