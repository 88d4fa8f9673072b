/*
 * Serves the full log type list: system types from the JSON file and pattern wizards plus user
 * types from tags, merged and then sorted.
 */
package zalmerio.middleware.bl.manager.administration.Logtypes.Executers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.Logtypes.LogTypesHelper;
import zalmerio.middleware.bl.manager.administration.Logtypes.pojo.LogType;

public class LogTypesBEExecuter extends BEExecuter {

	@Override
	protected Object executeProcess() throws Exception {
		    LogTypesHelper helper = new LogTypesHelper();
		
		    // A hash set merges the sources, so entries that LogType.equals matches, such as equal
		    // ids containing '#', appear once.
		    Set<LogType> set = new HashSet<>();
		    helper.addSystemTypes(set);
		    helper.addUserLogTypes(set);
		    
			List<LogType> result = new ArrayList<>(set);
			
			if (result.size()>1) {
				Collections.sort(result);
			}
			
		return result;
	}

}
