/*
 * Supplies the shared behaviour of function operations: the "function" type, the function position
 * priority, the function-group flag and a cache key equal to the operation term. Its merge method
 * folds this operation and another into a single MultiFunctionSearchComputationOperation. A
 * multi-function operation on either side is unpacked into its member functions, and the other
 * side's entries whose operation term is already present are dropped.
 */
package zalmerio.eye.search.query.operation;

import java.util.ArrayList;
import java.util.HashSet;

import javax.naming.OperationNotSupportedException;

import zalmerio.eye.search.query.operation.predefined.MultiFunctionSearchComputationOperation;

/**
 * <p>
 * Base class for all function operations.
 * </p>
 */
public class FunctionSearchComputationOperation extends SearchComputationOperation {

	private static final long serialVersionUID = 8696408183477439787L;

	/**
	 * Returns "function".
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#getType()
	 */
	public String getType() {
		return "function";
	}
	
	/**
	 * Returns 100 -- last.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#getOperationPositionPriority()
	 */
	public int getOperationPositionPriority(){
		return FUNCTION_POSITION_PROIRITY;
	}
	
	/**
	 * Indicates this operation is predefined functions group.
	 * 
	 * @return always return true.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#isFunctionGroup()
	 */
	public boolean isFunctionGroup(){
		return true;
	}
	
	/**
	 * Returns term as cache key.
	 * 
	 * @return operation term.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#getCacheKey()
	 */
	public String getCacheKey(){
		// Two function operations with the same operation term therefore produce the same cache
		// key.
		return getOperationTerm();
	}

	/**
	 * Merges current operator of the same type to one sequence operator.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#merge(SearchComputationOperation)
	 */
	public SearchComputationOperation merge(SearchComputationOperation other) throws OperationNotSupportedException{
		//Gets all operations
		ArrayList<SearchComputationOperation> mergedOperations = new ArrayList<SearchComputationOperation>();
		// Holds the operation terms taken from this operation so the other side can be checked
		// against them. Entries from this side are all kept, even when two of them share a term.
		HashSet<String> mergedTypes = new HashSet<String>();
		SearchComputationOperation functions[] = null;
		if (this instanceof MultiFunctionSearchComputationOperation){
			functions = ((MultiFunctionSearchComputationOperation)this).getFunctions();
			for (int i = 0; i < functions.length;i++){
				mergedOperations.add(functions[i]);
				mergedTypes.add(functions[i].getOperationTerm());
			}
		} else {
			mergedOperations.add(this);
			mergedTypes.add(getOperationTerm());
		}
		
		// Only the other side is filtered. For example, if this is "count" and other is a
		// multi-function operation holding "count" and "max", the result holds this "count" and
		// the other's "max".
		if (other instanceof MultiFunctionSearchComputationOperation){
			functions = ((MultiFunctionSearchComputationOperation)other).getFunctions();
			for (int i = 0; i < functions.length;i++){
				if (!mergedTypes.contains(functions[i].getOperationTerm())){
					mergedOperations.add(functions[i]);
				}
			}
		} else {
			if (!mergedTypes.contains(other.getOperationTerm())){
				mergedOperations.add(other);
			}
		}
		
		// Joins the kept terms with ", " in list order, this side first. In the example above this
		// gives "count, max", which becomes both the merged term and the merged data.
		StringBuffer operationTerm = new StringBuffer("");		
		SearchComputationOperation mergedOperationsArr[] = 
			mergedOperations.toArray(new SearchComputationOperation[mergedOperations.size()]);
		for (int i = 0; i < mergedOperationsArr.length;i++){
			if (operationTerm.length() > 0){
				operationTerm.append(", ");
			}
			operationTerm.append(mergedOperationsArr[i].getOperationTerm());
		}
		MultiFunctionSearchComputationOperation result = new MultiFunctionSearchComputationOperation(mergedOperationsArr);
		// The merged result takes its user context from this operation only, not from other.
		result.setUserConxtet(this.getUserConxtet());
		result.setOperationTerm(operationTerm.toString());
		result.setOperationData(operationTerm.toString());
		return result;
	}

	/**
	 * Returns merge function operations identification key.
	 * 
	 * @return "function".
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#getMergeOpType()
	 */
	public String getMergeOpType(){
		return "function";
	}	
}
