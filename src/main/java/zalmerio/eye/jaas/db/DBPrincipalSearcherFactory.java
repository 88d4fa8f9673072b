/*
 * Builds a database principal searcher, using DBPrincipalSearcher when no searcher class is
 * configured, and attaches the configuration loaded from the factory's configuration path. Returns
 * null if either the searcher or the configuration is missing.
 */
package zalmerio.eye.jaas.db;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.jaas.base.ZalmerioPrincipalSearcherFactory;
import zalmerio.eye.jaas.search.PrincipalSearcher;

public class DBPrincipalSearcherFactory extends ZalmerioPrincipalSearcherFactory {

	@Override
	public PrincipalSearcher createPrincipalSearcher(CallbackHandler callbackHandler) {
		
		DBPrincipalSearcher result = (DBPrincipalSearcher) createPrincipalSearcherInstance();
		
		DBPrincipalSearcherConfiguration conf = DBPrincipalSearcherConfiguration.createDBConf(getConfPath());
		if (result != null && conf != null) {
			result.setConf(conf);
		}
		else {
			return null;
		}
		
		return result;
	}
	
	@Override
	protected PrincipalSearcher createDefaultPrincipalSearcherIndtance() {
		return new DBPrincipalSearcher();
	}
}
