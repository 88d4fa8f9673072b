package zalmerio.eye.search.query.operation;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchDataComputationDistFunction;
import zalmerio.eye.util.DateUtil;

/**
 * <p>
 * DIST list computation operation.<br>
 * Gets time and count per value interval data.
 * </p>
 */
public class DistSearchComputationOperation extends ListSearchComputationOperation{
	
	private static final long serialVersionUID = 1509331666780066079L;

	/**
	 * Adds the disttime field.
	 * 
	 * @see zalmerio.eye.search.query.operation.ListSearchComputationOperation#updateData()
	 */
	public void updateData() throws Exception {
		super.updateData();
		
		// Inserts disttime to columns list
		SearchComputationColumnInfo[] cols = new SearchComputationColumnInfo[operationColumns.length + 1];
		// The parsed columns move up one slot so the time column can sit at index 0; with three
		// columns the new array has four and the time column comes first.
		System.arraycopy(operationColumns, 0, cols, 1, operationColumns.length);
		cols[0] = new SearchComputationColumnInfo();
		String format = "date format";
		// The millisecond date format is used unless the property is set to false.
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.dist.showMillisecondsFormat", true)){
			format = "date format (\"" + DateUtil.dateFormatMS + "\")";
		}		
		// The null second argument matches the other column info parses in these files.
		cols[0].parseColumnInfo("ext.disttime as time in " + format,null);
		
		operationColumns = cols;
	}
	
	/**
	 * Creates dist function.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#createSearchDataComputationFunction()
	 */
	 public SearchDataComputationFunction createSearchDataComputationFunction(){
	    	SearchDataComputationDistFunction result = null;
	    	SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
	    	// With no columns there is no dist function and null is returned.
	    	if (columnsGroup != null && columnsGroup.length > 0){
	    		result = new SearchDataComputationDistFunction();
	    		result.setColumns(columnsGroup);
	    	}
	    	return result;
	 }
	 
	 /**
	 * Creates new dist instance.
	 * 
	 * @return new dist instance.
	 */
	protected ListSearchComputationOperation createListOperation(){
		 return new DistSearchComputationOperation();
	 }

	/**
	 * Return dist directive.
	 * 
	 * @see zalmerio.eye.search.query.operation.ListSearchComputationOperation#getType()
	 */
	public String getType() {
		return "distribution";
	}
}
