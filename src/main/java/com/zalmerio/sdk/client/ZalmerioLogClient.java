/*
 * Base client for one log identified by logId, with paged result reads, named filter collections,
 * export and save left to subclasses. Connect and close do nothing by default.
 */
package com.zalmerio.sdk.client;

import com.zalmerio.sdk.client.log.LogClientQuery;
import com.zalmerio.sdk.client.log.LogClientResultSet;
import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;

public abstract class  ZalmerioLogClient   {

	protected String logId;
	
	public ZalmerioLogClient(String logId){
		this.logId = logId;
	}
	
	public void connect()throws Exception{
		
	}
	
	public void close(){
		
	}
	
	public abstract LogClientResultSet getFirstResultSet(LogClientQuery query) throws Exception;
	public abstract LogClientResultSet getLastResultSet(LogClientQuery query) throws Exception;
	public abstract LogClientResultSet getNextResultSet(LogClientQuery query) throws Exception;	
	public abstract LogClientResultSet getPrevResultSet(LogClientQuery query) throws Exception;
	public abstract void addFilter(FilterCollectionClient filter)throws Exception;
	public abstract void removeFilter(String id) throws Exception;
	/**
	 * In the example, a collection is first passed to addFilter and then activated by its id
	 * before results are read.
	 */
	public abstract void activateFilter(String id) throws Exception;	
	public abstract void deactivateFilter() throws Exception;
	public abstract FilterCollectionClient getFilter(String id)throws Exception;	
	public abstract FilterCollectionClient[] getFilters()throws Exception;	
	public abstract boolean exportLog(String type, boolean original)throws Exception;	
	public abstract void save() throws Exception;
	
}
