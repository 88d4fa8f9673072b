/*
 * Subclasses the table computation function without adding behavior, only fixing its serialization
 * identifier.
 */
package zalmerio.eye.search.computation.function.system;

import zalmerio.eye.search.computation.function.delegate.SearchDataComputationTableFunction;

public class SearchDataComputationDataInfoFunction extends SearchDataComputationTableFunction {

    private static final long serialVersionUID = 128965394852614812L;

}
