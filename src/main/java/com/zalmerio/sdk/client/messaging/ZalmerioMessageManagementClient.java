/*
 * Implements the management operations as request and reply exchanges. Each method copies its
 * query's fields onto a new request handler and sends it through a fresh executer from the
 * communication object given at construction. On error it throws the handler's exception;
 * otherwise it builds its result from fields the handler holds after the exchange. Log clients
 * handed out here share that same communication object. No method here checks that object for
 * null, so it must be set before any request is made.
 */
package com.zalmerio.sdk.client.messaging;

import com.zalmerio.sdk.client.ZalmerioLogClient;
import com.zalmerio.sdk.client.ZalmerioManagementClient;
import com.zalmerio.sdk.client.admin.AddFolderClientQuery;
import com.zalmerio.sdk.client.admin.AddFolderClientResult;
import com.zalmerio.sdk.client.admin.ServerMetricsQuery;
import com.zalmerio.sdk.client.common.ModuleMemberClient;
import com.zalmerio.sdk.client.log.LogClientCreateQuery;
import com.zalmerio.sdk.client.log.LogClientCreateResult;
import com.zalmerio.sdk.client.log.LogCollectionClientCreateQuery;
import com.zalmerio.sdk.client.log.LogCollectionClientCreateResult;
import com.zalmerio.sdk.client.messaging.producers.admin.SDKAddCollectionProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.admin.SDKAddFolderProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.admin.SDKAddLogProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.admin.SDKServerMetricsProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.SDKGetModulesMembersProducerHandler;

import java.util.HashMap;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class ZalmerioMessageManagementClient extends ZalmerioManagementClient {

	protected ZalmeRioClientCommunication comm;
	protected HashMap logClients=new HashMap();
	
	public ZalmerioMessageManagementClient(ZalmeRioClientCommunication comm)
	{
		this.comm=comm;
	}
	

	@Override
	public ModuleMemberClient[] getModuleMembers() throws Exception
	{
		SDKGetModulesMembersProducerHandler handler=new SDKGetModulesMembersProducerHandler();
		ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		if(handler.hasError())
		{
			throw handler.createException();
		}
		return handler.getModulesMembers();
		
	}

	/**
	 * A new log client is built on each call and not kept, so every returned client has its own
	 * session id and must be connected separately.
	 */
	@Override
	public ZalmerioLogClient getZalmerioLogClient(String id) {
		return new ZalmeRioMessageLogClient(id,comm);
	}

	/**
	 * Called from the messaging client's close; it holds nothing to release here.
	 */
	public void dispose() {
	}

	@Override
	public LogClientCreateResult addLog(LogClientCreateQuery query)
			throws Exception {
		// Query fields are copied one by one, so a field added to the query must also be copied
		// here or the handler never gets it.
		SDKAddLogProducerHandler handler=new SDKAddLogProducerHandler();
		handler.setTemplateName(query.getTemplateName());
		handler.setLogName(query.getLogName());
		handler.setLogId(query.getLogId());
		handler.setLogPath(query.getLogPath());
		handler.setTemplateLogId(query.getTemplateLogId());
		handler.setHost(query.getHost());
		handler.setFilesPath(query.getFilesPath());
		handler.setAccountId(query.getAccountId());
		handler.setAccountName(query.getAccountName());
		handler.setOverwriteLog(query.isOverwriteLog());
		handler.setCollectionPolicy(query.getCollectionPolicy());
		handler.setDataFilterQuery(query.getDataFilterQuery());
		ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		if(handler.hasError())
		{
			throw handler.createException();
		}
		// The result's log id is read from the handler after the exchange rather than taken from
		// the query, together with the isNew flag the handler returned.
		LogClientCreateResult result=new LogClientCreateResult();
		result.setLogId(handler.getLogId());
		result.setNew(handler.isNew());
		return result;
	}

	@Override
	public LogCollectionClientCreateResult addLogCollection(
			LogCollectionClientCreateQuery query) throws Exception {
		// Same copy-send-check pattern as addLog, including the ignoreIfLogCollected flag taken
		// from the query.
		SDKAddCollectionProducerHandler handler=new SDKAddCollectionProducerHandler();
		handler.setLogName(query.getLogName());
		handler.setLogPath(query.getLogPath());
		handler.setLogId(query.getLogId());
		handler.setCollectionId(query.getCollectionId());
		handler.setCollectionName(query.getCollectionName());
		handler.setFilterId(query.getFilterId());
		handler.setCollectionPolicy(query.getCollectionPolicy());		
		handler.setIgnoreIfLogCollected(query.isIgnoreIfLogCollected());
		ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		if(handler.hasError())
		{
			throw handler.createException();
		}
		// Storage log id, isNew and collection id are all read back from the handler, not from the
		// query that was sent.
		LogCollectionClientCreateResult result=new LogCollectionClientCreateResult();
		result.setStorageLogId(handler.getStorageLogId());
		result.setNew(handler.isNew());
		result.setCollectionId(handler.getCollectionId());	
		return result;
	}


	@Override
	public AddFolderClientResult addFolder(AddFolderClientQuery query)
			throws Exception {
		// Folder fields, including the overwrite flag, are copied across the same way as for
		// addLog.
		SDKAddFolderProducerHandler handler=new SDKAddFolderProducerHandler();
		handler.setFolderName(query.getFolderName());
		handler.setFolderPath(query.getFolderPath());
		handler.setFolderId(query.getFolderId());
		handler.setAppId(query.getAppId());
		handler.setAppName(query.getAppName());
		handler.setOverwriteFolder(query.isOverwriteFolder());
		ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		if(handler.hasError())
		{
			throw handler.createException();
		}
		// Folder id and isNew come from the handler after a successful exchange.
		AddFolderClientResult result=new AddFolderClientResult();
		result.setNew(handler.isNew());
		result.setFolderId(handler.getFolderId());
		return result;
	}

	@Override
	public void setServerMetrics(ServerMetricsQuery query) throws Exception {
		// Only host and metrics are sent; nothing is returned, so an error shows up only as the
		// handler's exception.
		SDKServerMetricsProducerHandler handler=new SDKServerMetricsProducerHandler();
		handler.setHost(query.getHost());
		handler.setMetrics(query.getMetrics());
		ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		if(handler.hasError())
		{
			throw handler.createException();
		}
	}

	
}
