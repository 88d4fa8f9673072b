/*
 * Builds its operation through ZalmeRioFunctionManager's external object lookup instead of
 * ClassResourceManager, keeping the inherited matching and data decoding.
 */
package zalmerio.eye.search.query.parser;

import zalmerio.eye.data.util.functions.ZalmeRioFunctionManager;
import zalmerio.eye.search.query.operation.SearchComputationOperation;

public class ExternalComplexQueryOperationParser extends DefaultComplexQueryOperationParser{

	
	public ExternalComplexQueryOperationParser() {
	}

	public ExternalComplexQueryOperationParser(String operationConstant, String operationClassKey) {
		super(operationConstant, operationClassKey);

	}

	@Override
	protected SearchComputationOperation createObject(String classKey) {
		// The cast throws ClassCastException if the object is not a SearchComputationOperation.
		return (SearchComputationOperation) ZalmeRioFunctionManager.getInstance().getExternalObject( classKey);
	}
}
