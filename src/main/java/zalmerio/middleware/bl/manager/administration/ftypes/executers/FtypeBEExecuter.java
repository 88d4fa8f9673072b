/*
 * Builds the ftype list for the caller by taking the set read from the column cache, adding the
 * entries from the JSON list into it, and returning that set.
 */
package zalmerio.middleware.bl.manager.administration.ftypes.executers;

import java.util.HashSet;
import java.util.Set;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.ftypes.FtypesHelper;
import zalmerio.middleware.bl.manager.administration.ftypes.pojo.Ftype;

public class FtypeBEExecuter extends BEExecuter {

	@Override
	protected Object executeProcess() throws Exception {
		FtypesHelper helper = new FtypesHelper();
		Set<Ftype> result = new HashSet<>();
		result = helper.getFtypeListFromCache();
		helper.getFtypeListFromJSON(result);
		return result; 
	}

}
