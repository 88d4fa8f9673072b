/*
 * Builds a pipe-separated text report of every log found in the folders-and-logs tree returned for
 * a query. executeProcess fetches the tree through FoldersAndLogsConfigurationHandler and writes a
 * header row. It then walks the tree depth-first with one shared LogConfigurationHandler,
 * appending one row for each node whose type is "Log". Other nodes add no row of their own and
 * only pass the walk on to their children.
 */
package zalmerio.middleware.bl.manager.administration.foldersAndLogsConfiguration.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.foldersAndLogsConfiguration.FoldersAndLogsConfigurationHandler;
import zalmerio.middleware.bl.manager.administration.foldersAndLogsConfiguration.pojo.FoldersAndLogsConfiguration;
import zalmerio.middleware.bl.manager.administration.logConfiguration.LogConfigurationHandler;
import zalmerio.middleware.bl.manager.administration.logConfiguration.pojo.LogConfiguration;

public class DetailedLogsConfigurationBEExecuter extends BEExecuter{	
	
	/**
	 * Must be set before executeProcess runs, because the same value goes to both setQuery and
	 * getData.
	 */
	String query;
	public void setQuery(String query) {
		this.query = query;		
	}

	@Override
	protected Object executeProcess() throws Exception {		
		FoldersAndLogsConfigurationHandler handler = new FoldersAndLogsConfigurationHandler();
		handler.setUserData(userData);
		handler.setQuery(query);						
		// The cast requires getData to return the root FoldersAndLogsConfiguration node; any other
		// type throws ClassCastException here.
		FoldersAndLogsConfiguration result = (FoldersAndLogsConfiguration)handler.getData(query);					
		
		StringBuilder builder = new StringBuilder();		
		builder.append("type | id | name | description | path | appTags | collection policy | patterns | files paths | "
				+ "account name | char set | time zone | data Filter Query\n\n");
		
		
		// One handler instance serves the whole recursion, and only its log id changes from node
		// to node.
		getLogsData(result, builder,new LogConfigurationHandler(null, null, null));
		
		return builder.toString();
		
	}
	
	private void getLogsData(FoldersAndLogsConfiguration currentItem, StringBuilder builder, LogConfigurationHandler handler) {
		
		// Only an exact, case-sensitive "Log" is treated as a leaf. A node whose type is null
		// throws NullPointerException here.
		if(currentItem.getType().equals("Log")) {		
			// Tree ids carry a "Log-" prefix that the log handler does not expect. For example,
			// "Log-42" becomes "42".
			handler.setLogId(currentItem.getId().replace("Log-", ""));
			LogConfiguration logConf = handler.getLogConfigurationData();
			
			builder.append(logConf.getType()+" | "+logConf.getId()+ " | "+ logConf.getName() + " | "+
					logConf.getDescription()+" | "+ logConf.getPath()+ " | "+logConf.getAppTags()+ " | "+ 
					logConf.getCollectionPolicy()+ " | "+ logConf.getPatterns()+ " | "+ logConf.getFilePaths()+ " | "+
					logConf.getAccountName()+ " | "+ logConf.getCharSet() +" | "+ logConf.getTimeZone()+" | "+ 
					logConf.getDataFilterQuery()+"\n");			
		}
		else {
			// Rows come out in the order the children are listed, depth-first.
			for(FoldersAndLogsConfiguration item : currentItem.getChildren()) {
				getLogsData(item, builder, handler);
			}
		}
		
	}

}
