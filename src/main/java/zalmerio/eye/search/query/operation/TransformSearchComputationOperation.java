/*
 * Parses the transform operator's argument into a lower-cased component name, a TransformTo target
 * and optional init properties. createSearchDataComputationFunction builds a
 * SearchDataComputationTransformFunction from those three fields, so updateData has to run first.
 * The operator sits at function position priority and reports its output columns as unknown.
 */
package zalmerio.eye.search.query.operation;

import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.transform.SearchDataComputationTransformFunction;
import zalmerio.eye.search.computation.function.transform.TransformTo;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TransformSearchComputationOperation extends FunctionSearchComputationOperation {

	private static final long serialVersionUID = -8768874874567601470L;
	

	/**
	 * Both separators are read from configuration once, when the class loads, with "=" and ";" as
	 * defaults.
	 */
	public static final String KEY_VALUE_SEPARATOR = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.transform.keyValueSeparator", "=");
	public static final String VALUES_SEPARATOR = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.transform.valuesSeparator", ";");
	
	protected String componentName;
	protected TransformTo transformTo;
	protected Properties customInitProps;

	@Override
	public String getType() {

		return "transform";
	}
	
	@Override
	public void updateData() throws Exception {

		if (StringUtil.isTrimmedEmpty(operationData)) {
			
			throw new Exception(getOperationTerm() + " wrong function input");
		}
		
		operationData = operationData.trim();
		
		// The default target holds unless the data ends with a TransformTo value. The first such
		// value in declaration order wins and is cut off the end.
		transformTo = TransformTo.getDefault();
		
		for (TransformTo transform : TransformTo.values()) {
			
			if (operationData.endsWith(transform.getValue())) {
				
				transformTo = transform;
				// lastIndexOf finds the occurrence at the end, the same one endsWith matched, so
				// only that suffix is removed.
				operationData = operationData.substring(0, operationData.lastIndexOf(transform.getValue()));
				break;
			}
		}
		
		
		// The first word becomes the component name and the rest the parameter string. For "Foo
		// a=1;b=2" the name is "foo" and "a=1;b=2" is split into properties on ";" and "=".
		int indexOfSpace = operationData.indexOf(" ");
		
		if (indexOfSpace > -1) {
			
			componentName = operationData.substring(0, indexOfSpace).trim().toLowerCase();
			
			operationData = operationData.substring(indexOfSpace).trim();
			
		} else {
			
			// With no space, the whole trimmed data becomes the component name, with its case
			// kept.
			componentName = operationData.trim();
		}
		
		
		
		// When nothing remains, customInitProps is left unchanged, null on a fresh instance.
		if (!operationData.isEmpty()) {
			
			customInitProps = ZalmerioUtil.getPropertiesFromString(operationData, VALUES_SEPARATOR, KEY_VALUE_SEPARATOR);
		}
	}
	
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		
		SearchDataComputationTransformFunction result = null;
		
		result = new SearchDataComputationTransformFunction(componentName, transformTo, customInitProps);

		return result;
	}
	
	@Override
	public int getOperationPositionPriority() {

		return FUNCTION_POSITION_PROIRITY;
	}
	
	@Override
	public boolean isUnknownOutputColumns() {

		return true;
	}
}
