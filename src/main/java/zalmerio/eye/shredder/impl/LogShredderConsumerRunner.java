/*
 * Runs the shredder query flows over batches of log records and stores what the handlers produce.
 * init looks up the flow tree for the consumer's log id and prepares a handler init request and
 * the repository. run wraps each batch in a data model and walks the flow tree depth first, and
 * each handler's output model becomes the input of its child flows. Handlers are created lazily,
 * cached by runtime key and reused across batches until postRun. postRun asks every cached handler
 * for final data, saves the repository, optionally aggregates and then disposes the runner;
 * optimize aggregates and disposes as well.
 */
package zalmerio.eye.shredder.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.consumers.DataConsumerRunner;
import zalmerio.eye.data.consumers.exceptions.DataConsumerException;
import zalmerio.eye.data.consumers.repository.DataConsumerRepository;
import zalmerio.eye.data.consumers.requests.DataConsumerInitRequest;
import zalmerio.eye.data.consumers.requests.DataConsumerOptimizeRequest;
import zalmerio.eye.data.consumers.requests.DataConsumerPostRunRequest;
import zalmerio.eye.data.consumers.requests.DataConsumerRunRequest;
import zalmerio.eye.data.consumers.responses.DataConsumerResponse;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.shredder.conf.ShredderConfigurationManager;
import zalmerio.eye.shredder.conf.common.ShredderConfgurationRepository;
import zalmerio.eye.shredder.conf.query.ShredderQueryFlowInfo;
import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.impl.agg.LogShredderAggregationRunner;
import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandler;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerExecuteRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerExecuteResponse;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFactory;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFinalRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFinalResponse;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataLogRecordsModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.repository.LogShredderRepository;
import zalmerio.eye.shredder.impl.repository.LogShredderRepositorySaveRequest;
import zalmerio.eye.util.StringUtil;

public class LogShredderConsumerRunner extends DataConsumerRunner
{
	/**
	 * Contains log flow query info for current log id
	 */
	protected ShredderQueryFlowInfo logFlowInfo = null;
	/**
	 * Request to init handlers
	 */
	protected ShredderQueryInfoHandlerInitRequest handlerInitRequest = null;
	protected ShredderQueryInfoHandlerExecuteRequest executeRequest;
	/**
	 * Map to hold all running handlers
	 */
	protected Map<String, ShredderQueryInfoHandler> handlersMap = new HashMap<String, ShredderQueryInfoHandler>();
	/**
	 * Repository to hold shredder data
	 */
	protected LogShredderRepository repository = new LogShredderRepository();
	
	/**
	 * Scratch map handed to every handler reached in one run call through the execute request; run
	 * clears it in a finally block, so no entry carries over from one batch to the next.
	 */
	protected Map<String, Object> sharedMap = new HashMap<String, Object>();

	public LogShredderConsumerRunner()
	{
		super();
	}
	
	/**
	 * Leaves handlersMap null, so executeHandler and postRun cannot work again until reinit
	 * assigns a fresh map; the repository and sharedMap are kept.
	 */
	public void dispose()
	{
		logFlowInfo = null;
		handlerInitRequest = null;
		handlersMap = null;
	}
	
	@Override
	public void init(DataConsumerInitRequest dataConsumerInitRequest) throws DataConsumerException
	{
		super.init(dataConsumerInitRequest);
		// logId is read only after super.init has run; if it is null, or no configuration
		// repository or flow info exists, logFlowInfo stays null and run does no shredding at all.
		if (logId != null)
		{
			ShredderConfigurationManager configurationManager = ShredderManager.getInstance().getConfigurationManager();
			ShredderConfgurationRepository confgurationRepository = configurationManager.getConfgurationRepository();
			if (confgurationRepository != null)
			{
				logFlowInfo = confgurationRepository.getLogFlowInfo(logId);
				if (logFlowInfo != null)
				{
					handlerInitRequest = new ShredderQueryInfoHandlerInitRequest();
					handlerInitRequest.setLbm(dataConsumerInitRequest.getLbm());
					handlerInitRequest.setLogId(logId);
					handlerInitRequest.setWrite(true);
					handlerInitRequest.setGlobalRepository(dataConsumerInitRequest.getRepository());
					DataConsumerRepository globalRepository = dataConsumerInitRequest.getRepository();
					// The repository path is only set when the init request carries a global
					// repository; otherwise the init request is used without one.
					if (globalRepository != null)
						handlerInitRequest.setRepositoryPath(globalRepository.getConsumerCurrentPath());
					// The shredder repository is initialised only when flow info was found, with
					// the same init request that every handler later receives.
					if (repository != null)
						repository.init(handlerInitRequest);
				}
			}
		}
	}
	
	/**
	 * Dispose old consumer runner data and recreate
	 */
	public void reinit(DataConsumerInitRequest dataConsumerInitRequest) throws DataConsumerException
	{
		// The fresh repository and empty handler map are assigned before super.reinit, so handlers
		// and data cached in the previous cycle are not reused.
		repository = new LogShredderRepository();
		handlersMap = new HashMap<String, ShredderQueryInfoHandler>();
		super.reinit(dataConsumerInitRequest);
	}
	
	public DataConsumerResponse run(DataConsumerRunRequest dataConsumerRunRequest) throws DataConsumerException
	{
		DataConsumerResponse response = new DataConsumerResponse();
		List<LogRecord> records = dataConsumerRunRequest.getRecords();
		if (records != null)
		{
			// The event count is set even when no flow runs; null records leave it unset and pass
			// null into the data model below.
			response.setNumOfEvents(records.size());
		}
		
		// Create log records data model
		// Create execute request
		// execute all query flows
		if (logFlowInfo != null)
		{
			ShredderDataLogRecordsModel model = new ShredderDataLogRecordsModel();
			model.setRecords(records);
			// A new execute request is built for every batch; the sharedMap field is the only
			// state it shares with earlier batches.
			ShredderQueryInfoHandlerExecuteRequest executeRequest = new ShredderQueryInfoHandlerExecuteRequest();
			executeRequest.setDataModel(model);
			executeRequest.setSharedMap(sharedMap);
			try 
			{
				executeFlow(dataConsumerRunRequest, executeRequest, logFlowInfo);
			} 
			finally
			{
				sharedMap.clear();
			}
		}
		// Success is reported whatever boolean executeFlow returns; handler failures appear only
		// in the log.
		response.setSuccessful(true);
		return response;
	}
	
	/**
	 * Execute single flow query
	 */
	protected boolean executeFlow(DataConsumerRunRequest dataConsumerRunRequest, ShredderQueryInfoHandlerExecuteRequest executeRequest,
			ShredderQueryFlowInfo flowInfo) throws DataConsumerException
	{
		// Result starts true, so a flow with no current query info counts as successful and, since
		// proceed stays false, never reaches its children.
		boolean result = true;
		ShredderQueryInfo currentQueryInfo = flowInfo.getCurrentQueryInfo();
		ShredderQueryInfoHandlerExecuteResponse response = null;
		boolean proceed = false;
		// get this flow query
		if (currentQueryInfo != null)
		{
			response = executeHandler(dataConsumerRunRequest, executeRequest, flowInfo, currentQueryInfo);
			if (response != null)
			{
				// Example: ERROR gives result false and no children; SUCCESS gives true but stops
				// here; SUCCESS_AND_PROCEED gives true and runs the children. A null response,
				// from a missing handler or a thrown exception, also gives false.
				result = response.getType() != ShredderHandlerResponseType.ERROR ? true : false;
				proceed = response.getType() == ShredderHandlerResponseType.SUCCESS_AND_PROCEED ? true : false;
			}
			else
				result = false;
		}
		// if all ok -> then continue
		if (proceed && response != null)
		{
			ShredderQueryInfoHandlerExecuteRequest childsExecuteRequest = null;
			try
			{
				// Children get their own request so that setting their data model does not replace
				// the model held by the parent's request; on CloneNotSupportedException the
				// fallback carries only the data model set below.
				childsExecuteRequest = executeRequest.clone();
			} 
			catch (CloneNotSupportedException e) 
			{
				childsExecuteRequest = new ShredderQueryInfoHandlerExecuteRequest();
			}
			childsExecuteRequest.setDataModel(response.getDataModel());
			List<ShredderQueryFlowInfo> nextQueryFlowInfoList = flowInfo.getNextQueryFlowInfoList();
			if (nextQueryFlowInfoList != null)
			{
				for (ShredderQueryFlowInfo shredderQueryFlowInfo : nextQueryFlowInfoList)
				{
					// executeFlow is evaluated before the && so every sibling still runs after an
					// earlier failure; example: siblings returning true, false, true leave result
					// false.
					result = executeFlow(dataConsumerRunRequest, childsExecuteRequest, shredderQueryFlowInfo) && result;
				}
			}
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	protected ShredderQueryInfoHandlerExecuteResponse executeHandler(DataConsumerRunRequest dataConsumerRunRequest, ShredderQueryInfoHandlerExecuteRequest executeRequest,
			ShredderQueryFlowInfo flowInfo, ShredderQueryInfo currentQueryInfo) throws DataConsumerException
	{
		// create shredder handler if not created yet
		String runtimeKey = currentQueryInfo.getRuntimeKey();
		// One handler exists per runtime key for the life of the handler map, so handlers can
		// accumulate state over several run calls until postRun asks for final data.
		ShredderQueryInfoHandler shredderQueryInfoHandler = handlersMap.get(runtimeKey);
		if (shredderQueryInfoHandler == null)
		{
			shredderQueryInfoHandler = ShredderQueryInfoHandlerFactory.createShredderQueryInfoHandler(currentQueryInfo);
			// A key the factory cannot build returns null, which executeFlow treats as a failure;
			// nothing is cached, so the factory is asked again on the next batch.
			if (shredderQueryInfoHandler == null)
				return null;
			else
			{
				// The handler is initialised before it is cached, so every cached handler has
				// received handlerInitRequest.
				shredderQueryInfoHandler.init(handlerInitRequest);
				handlersMap.put(runtimeKey, shredderQueryInfoHandler);
			}
		}
			
		// send request to specific shredder handler
		try 
		{
			// Any exception from the handler is logged and turned into a null response rather than
			// thrown.
			return shredderQueryInfoHandler.handle(executeRequest);
		} 
		catch (Exception e) 
		{
			log.error("Failed to get reponse for log " + logId + " , with query info " + currentQueryInfo.getKey(), e);
		}
		return null;
	}
	
	public DataConsumerResponse postRun(DataConsumerPostRunRequest dataConsumerPostRunRequest) throws DataConsumerException
	{
		DataConsumerResponse response = new DataConsumerResponse();
		response.setSuccessful(true);
		// iterate over handlers, ask for final data, and if produced, save it in repository
		if (repository != null)
		{
			// The wrapped ref goes to the save request, while the final request below receives the
			// raw consumer ref.
			LogShredderDataConsumerRef ref = new LogShredderDataConsumerRef(dataConsumerPostRunRequest.getConsumerRef());
			ShredderQueryInfoHandlerFinalRequest finalRequest = new ShredderQueryInfoHandlerFinalRequest();
			finalRequest.setConsumerRef(dataConsumerPostRunRequest.getConsumerRef());
			
			// doFinal catches handler exceptions, so one failing handler does not stop the others
			// from contributing data before the save.
			for (ShredderQueryInfoHandler handler : handlersMap.values())
			{
				doFinal(dataConsumerPostRunRequest, finalRequest, handler);
			}
			
			try
			{
				// save data
				LogShredderRepositorySaveRequest req = new LogShredderRepositorySaveRequest(ref);
				req.setDoMaintenance(dataConsumerPostRunRequest.isDoMaintenance());
				req.setMainetenanceFirstRef(dataConsumerPostRunRequest.getMainetenanceFirstRef());
				// Saving happens after every handler's final data has been added, and only a
				// failed save marks the response unsuccessful.
				repository.saveData(req);
			} 
			catch (Exception e) 
			{
				log.error("Failed to save data in repository for log " + logId, e);
				response.setSuccessful(false);
				response.setErrorMessage(e.getMessage());
			}
		}
		
		// try to do local optimize
		localOptimize();
		
		// postRun always ends by disposing the runner, so a later cycle needs reinit.
		dispose();
		return response;
	}
	
	protected ShredderQueryInfoHandlerFinalResponse doFinal(DataConsumerPostRunRequest dataConsumerPostRunRequest, ShredderQueryInfoHandlerFinalRequest finalRequest,
			ShredderQueryInfoHandler handler) throws DataConsumerException
	{
		if (handler != null)
		{
			try
			{
				ShredderQueryInfoHandlerFinalResponse response = handler.doFinal(finalRequest);
				// A null response throws on getType and is caught below, yielding null; only
				// SUCCESS results are stored, and only when both a data model and a non-empty
				// repository key are present.
				if (response.getType() == ShredderHandlerResponseType.SUCCESS)
				{
					ShredderDataModel dataModel = response.getDataModel();
					String repositoryKey = response.getRepositoryKey();
					if (dataModel != null && StringUtil.isNotEmpty(repositoryKey))
					{
						// save in repository
						repository.addShredderDataModel(repositoryKey, response.getRepositoryType(), dataModel);
					}
				}
				return response;
			} 
			catch (Exception e) 
			{
				log.error("failed to do final request for handler " + handler + " with info " + (handler.getQueryInfo() == null ? "" : handler.getQueryInfo().getKey()), e);
			}
		}
		return null;
	}
	
	protected void localOptimize()
	{
		// Off unless the property is set to true, since the default is false.
		if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("shredder.aggregation.write.postRun.enabled", false))
			return;
		
		try
		{
			DataConsumerOptimizeRequest req = new DataConsumerOptimizeRequest();
			optimizeShredder(req);
		} 
		catch (Exception e) 
		{
			log.error("Failed to run local optimize for log id " + getLogId(), e);
		}
	}
	
	public DataConsumerResponse optimize(DataConsumerOptimizeRequest dataConsumerOptimizeRequest) throws DataConsumerException
	{
		// On failure the empty response created here is returned and no exception is thrown.
		DataConsumerResponse response = new DataConsumerResponse();
		
		try
		{
			response = optimizeShredder(dataConsumerOptimizeRequest);
		} 
		catch (Exception e) 
		{
			log.error("Failed to run local optimize for log id " + getLogId(), e);
		}
		dispose();
		return response;
	}

	/**
	 * Do core optimize on repository
	 */
	protected DataConsumerResponse optimizeShredder(DataConsumerOptimizeRequest dataConsumerOptimizeRequest) throws Exception
	{
		// The aggregation works on the same repository, flow info and init request, so it must run
		// before dispose clears them.
		LogShredderAggregationRunner aggRunner = new LogShredderAggregationRunner();
		aggRunner.setRepository(repository);
		aggRunner.setLogFlowInfo(logFlowInfo);
		aggRunner.setHandlerInitRequest(handlerInitRequest);
		return aggRunner.aggregate();
	}

	public LogShredderRepository getRepository()
	{
		return repository;
	}

	public void setRepository(LogShredderRepository repository)
	{
		this.repository = repository;
	}
	
	
}
