/*
 * Abstract management operations for a module: listing members, opening a log client by id, and
 * creating logs, log collections and folders. getZalmerioLogClient declares no exception, and
 * callers such as the example check its result for null.
 */
package com.zalmerio.sdk.client;

import com.zalmerio.sdk.client.admin.AddFolderClientQuery;
import com.zalmerio.sdk.client.admin.AddFolderClientResult;
import com.zalmerio.sdk.client.admin.ServerMetricsQuery;
import com.zalmerio.sdk.client.common.ModuleMemberClient;
import com.zalmerio.sdk.client.log.LogClientCreateQuery;
import com.zalmerio.sdk.client.log.LogClientCreateResult;
import com.zalmerio.sdk.client.log.LogCollectionClientCreateQuery;
import com.zalmerio.sdk.client.log.LogCollectionClientCreateResult;

/**
 * ZalmeRio module management client
 *
 */
public abstract class ZalmerioManagementClient  {

	public abstract ModuleMemberClient[] getModuleMembers()throws Exception;
	public abstract ZalmerioLogClient getZalmerioLogClient(String logId);	
	public abstract LogClientCreateResult addLog(LogClientCreateQuery query)throws Exception;
	public abstract LogCollectionClientCreateResult addLogCollection(LogCollectionClientCreateQuery query)throws Exception;	
	public abstract AddFolderClientResult addFolder(AddFolderClientQuery query) throws Exception;	
	public abstract void setServerMetrics(ServerMetricsQuery query)throws Exception;
	
}
