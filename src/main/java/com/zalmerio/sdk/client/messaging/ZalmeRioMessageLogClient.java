/*
 * Implements the log client over a message channel. Each operation puts its arguments, the log id
 * and a per-instance session id into a request handler, then sends that handler through a fresh
 * executer from the shared communication object. It then throws the handler's exception or returns
 * what the handler holds. connect registers the session and close unregisters it, and the four
 * paging calls differ only in the START, LAST, NEXT or PREV string they send. With no
 * communication object connect throws, while every other method skips the request and returns
 * null, false or nothing.
 */
package com.zalmerio.sdk.client.messaging;

import com.zalmerio.sdk.client.ZalmerioLogClient;
import com.zalmerio.sdk.client.log.LogClientQuery;
import com.zalmerio.sdk.client.log.LogClientResultSet;
import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.messaging.producers.data.log.SDKExportLogProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.log.SDKLogDataProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.log.SDKRegisterLogProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.log.SDKSaveLogProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.log.SDKUnRegisterLogProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.log.filter.SDKActivateFilterActionProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.log.filter.SDKAddFilterProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.log.filter.SDKGetFilterProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.log.filter.SDKGetFiltersProducerHandler;
import com.zalmerio.sdk.client.messaging.producers.data.log.filter.SDKRemoveFilterActionProducerHandler;

import java.rmi.server.UID;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class ZalmeRioMessageLogClient extends ZalmerioLogClient {

	/**
	 * Built once in the constructor and sent with every request, so two clients opened on the same
	 * log id still send different session ids.
	 */
	protected String logSessId;
	protected ZalmeRioClientCommunication comm;
	
	public ZalmeRioMessageLogClient(String logId,ZalmeRioClientCommunication comm)
	{
		super(logId);
		this.comm=comm;
		// A UID is unique on the host that generates it, so the prefix plus its string form gives
		// each instance its own session id.
		logSessId="lbm_"+new UID().toString();
	}
	
	
	/**
	 * Runs the superclass connect first; unlike the other methods, a missing communication object
	 * is an error here rather than a silent no-op, and a registration error reported by the
	 * handler is rethrown to the caller.
	 */
	@Override
	public void connect() throws Exception {
		super.connect();
		if(comm==null)throw new Exception("No communication object");
		SDKRegisterLogProducerHandler handler=new SDKRegisterLogProducerHandler(logId,logSessId);
		ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		if(handler.hasError())
		{
			throw handler.createException();
		}
	}
	
	
	/**
	 * Sends the unregister request with the same log id and session id used in connect, but never
	 * asks the handler whether it failed, so an error here goes unreported to the caller.
	 */
	@Override
	public void close() {
		super.close();
		if(comm!=null)
		{
			SDKUnRegisterLogProducerHandler handler=new SDKUnRegisterLogProducerHandler(logId,logSessId);
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
		}
		
	}
	
	@Override
	public LogClientResultSet getFirstResultSet(LogClientQuery query)
			throws Exception {
		if(comm!=null)
		{
			// The row count is read from the query, so a null query fails here before anything is
			// sent; with no communication object the method returns null, which therefore means no
			// request was made.
			SDKLogDataProducerHandler handler=new SDKLogDataProducerHandler(logId,logSessId,"START",query.getNumberOfRows());
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			// The error check comes before reading the result, so a failed exchange throws instead
			// of returning whatever partial result the handler holds.
			if(handler.hasError())
			{
				throw handler.createException();
			}
			return handler.getResult();
		}
		return null;
	}

	@Override
	public LogClientResultSet getLastResultSet(LogClientQuery query)
			throws Exception {
		if(comm!=null)
		{
			// Same exchange as getFirstResultSet, with the LAST position string.
			SDKLogDataProducerHandler handler=new SDKLogDataProducerHandler(logId,logSessId,"LAST",query.getNumberOfRows());
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			if(handler.hasError())
			{
				throw handler.createException();
			}
			return handler.getResult();
		}
		return null;
	}

	@Override
	public LogClientResultSet getNextResultSet(LogClientQuery query)
			throws Exception {
		if(comm!=null)
		{
			// Same exchange as getFirstResultSet, with the NEXT position string.
			SDKLogDataProducerHandler handler=new SDKLogDataProducerHandler(logId,logSessId,"NEXT",query.getNumberOfRows());
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			if(handler.hasError())
			{
				throw handler.createException();
			}
			return handler.getResult();
		}
		return null;
	}

	@Override
	public LogClientResultSet getPrevResultSet(LogClientQuery query)
			throws Exception {
		if(comm!=null)
		{
			// Same exchange as getFirstResultSet, with the PREV position string.
			SDKLogDataProducerHandler handler=new SDKLogDataProducerHandler(logId,logSessId,"PREV",query.getNumberOfRows());
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			if(handler.hasError())
			{
				throw handler.createException();
			}
			return handler.getResult();
		}
		return null;
	}
	
	
	@Override
	public void addFilter(FilterCollectionClient filter) throws Exception {
		if(comm!=null)
		{
			// The whole filter collection object goes into the handler; success is signalled only
			// by the absence of an exception.
			SDKAddFilterProducerHandler handler=new SDKAddFilterProducerHandler(logId,logSessId,filter);
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			if(handler.hasError())
			{
				throw handler.createException();
			}
		}
		
	}

	@Override
	public void removeFilter(String filterId) throws Exception {
		if(comm!=null)
		{
			SDKRemoveFilterActionProducerHandler handler=new SDKRemoveFilterActionProducerHandler(logId,logSessId,filterId);
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			if(handler.hasError())
			{
				throw handler.createException();
			}
		}
		
	}

	@Override
	public void activateFilter(String filterId) throws Exception {
		if(comm!=null)
		{
			SDKActivateFilterActionProducerHandler handler=new SDKActivateFilterActionProducerHandler(logId,logSessId,filterId);
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			if(handler.hasError())
			{
				throw handler.createException();
			}
		}		
	}


	@Override
	public void deactivateFilter() throws Exception {
		if(comm!=null)
		{
			// Deactivation reuses the activate request type with an empty filter id instead of a
			// separate request.
			SDKActivateFilterActionProducerHandler handler=new SDKActivateFilterActionProducerHandler(logId,logSessId,"");
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			if(handler.hasError())
			{
				throw handler.createException();
			}
		}
	}

	@Override
	public FilterCollectionClient getFilter(String filterId) throws Exception {
		if(comm!=null)
		{
			SDKGetFilterProducerHandler handler=new SDKGetFilterProducerHandler(logId,logSessId,filterId);
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			if(handler.hasError())
			{
				throw handler.createException();
			}
			// Returns what the handler read from the reply; null can also mean no communication
			// object was set.
			return handler.getFilter();
		}
		return null;
	}

	@Override
	public FilterCollectionClient[] getFilters() throws Exception {
		if(comm!=null)
		{
			SDKGetFiltersProducerHandler handler=new SDKGetFiltersProducerHandler(logId,logSessId);
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			if(handler.hasError())
			{
				throw handler.createException();
			}
			return handler.getFilters();
		}
		return null;
	}
	
	
	@Override
	public boolean exportLog(String targetPath, boolean doOverride)
			throws Exception {
		if(comm!=null)
		{
			// isSuc gives the outcome from the handler, but false is also returned without sending
			// anything when there is no communication object.
			SDKExportLogProducerHandler handler=new SDKExportLogProducerHandler(logId,logSessId,targetPath,doOverride);
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			if(handler.hasError())
			{
				throw handler.createException();
			}
			return handler.isSuc();
		}
		return false;		
	}


	@Override
	public void save() throws Exception {
		if(comm!=null)
		{
			// Nothing comes back from a save, so a failure is visible only as the handler's
			// exception.
			SDKSaveLogProducerHandler handler=new SDKSaveLogProducerHandler(logId,logSessId);
			ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			if(handler.hasError())
			{
				throw handler.createException();
			}
		}
		
	}

}
