/*
 * Subclass of SearchComputation that declares no members of its own.
 */
package zalmerio.eye.search.savedsearch.data.computation;

import zalmerio.eye.search.computation.SearchComputation;

public class SavedSearchComputation  extends SearchComputation {

}
