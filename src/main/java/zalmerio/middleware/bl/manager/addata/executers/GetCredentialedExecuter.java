/*
 * Backend executer whose process step always returns null and does nothing else.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public class GetCredentialedExecuter extends BEExecuter {

	@Override
	protected Object executeProcess() throws Exception {
		return null;
	}
	
}
