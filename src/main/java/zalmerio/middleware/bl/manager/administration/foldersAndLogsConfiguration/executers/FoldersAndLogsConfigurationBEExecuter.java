/*
 * Returns the folders-and-logs configuration for the stored query as the handler produces it,
 * passing the caller's user data and the query to a new FoldersAndLogsConfigurationHandler.
 */
package zalmerio.middleware.bl.manager.administration.foldersAndLogsConfiguration.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.foldersAndLogsConfiguration.FoldersAndLogsConfigurationHandler;

public class FoldersAndLogsConfigurationBEExecuter extends BEExecuter{	
	
	String query;
	public void setQuery(String query) {
		this.query = query;		
	}

	@Override
	protected Object executeProcess() throws Exception {		
		FoldersAndLogsConfigurationHandler handler = new FoldersAndLogsConfigurationHandler();		
		handler.setUserData(userData);
		handler.setQuery(query);				
		return handler.getData(query);
	}
}
