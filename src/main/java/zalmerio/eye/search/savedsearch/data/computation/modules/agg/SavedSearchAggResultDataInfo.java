/*
 * Aggregation-specific result data info; it adds nothing to its parent except a fixed
 * serialVersionUID.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.agg;

import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultDataInfo;

public class SavedSearchAggResultDataInfo extends SavedSearchModuleExecuterResultDataInfo {

	private static final long serialVersionUID = -5831442202758085392L;
	
	
}
