/*
 * Extends the common search model with the result of a complex function computation, so one model
 * carries both per-log records data and the computed result. Unlike the records and index summary
 * models it does not set hasIndexData, which stays false.
 */
package zalmerio.eye.search.shredder.models;

import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionResult;

/**
 * External search model with computation analysis.
 */
public class ExternalSearchComputationDataModel extends ExternalSearchDataModel {

    private static final long serialVersionUID = 5291161840161285679L;

    /**
     * Null until set.
     */
    protected ShredderDataComplexFunctionResult functionResult = null;

    public ShredderDataComplexFunctionResult getFunctionResult() {
        return functionResult;
    }

    public void setFunctionResult(ShredderDataComplexFunctionResult functionResult) {
        this.functionResult = functionResult;
    }
}
