/*
 * Runs one queued forwarding pass for a single log through a collection adapter whose writers send
 * the data to the forwarder's outputs. execute reads the request stored under REQUEST_ATT. It may
 * run onlySaveMetaData first, which can turn the run into a metadata-only pass. It then builds the
 * adapter through createZalmerioCollectionAdapter, which picks data flow writers or plain protocol
 * writers depending on whether DataFlowManager is enabled. The adapter is kept in the ca field so
 * that stop can halt a running collection, and dispose, called from execute's finally block,
 * closes it and clears it.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import com.zalmerio.logcollection.admin.helpers.LogCollectionAdminHelper;
import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionPolicy;
import com.zalmerio.logcollection.data.writers.DataForwarderPacketWriter;
import com.zalmerio.logcollection.data.writers.dataflow.DataFlowPacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;
import com.zalmerio.plugins.common.interfaces.dataflow.BasicDataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.dataflow.builder.DataFlowBuilder;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.datafilters.DataFilterInfoWrapper;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.ExtendedForwarderState;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataWriter;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.logcollection.adapters.ZalmerioCollectionAdapter;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.ZalmerioUtil;

public class ExtendedDataForwarderJobExecuter extends ZalmeRioQueueJobExecuter
{
	/**
	 * Key under which the job details carry the ExtendedDataForwarderExecuterRequest;
	 * ZalmeRioExtendedLogDataForwardingJobBuilder stores the request with this key and execute
	 * reads it back.
	 */
	public static final String REQUEST_ATT = "request";
	/**
	 * Configuration key on a query filter whose presence with any non-null value makes execute
	 * turn on log record results.
	 */
	public static final String DATA_FORWARDER_ADVANCED_PROP = "advanced";
	/**
	 * Adapter of the current run. execute sets it, stop reads it, and dispose closes it and nulls
	 * it, so it is null between runs.
	 */
	protected ZalmerioCollectionAdapter ca = null;
	/**
	 * Read once per executer instance, defaulting to true. When it is true, execute first calls
	 * onlySaveMetaData, which can end the run without forwarding.
	 */
	protected boolean forwardNewDataOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.forwardNewDataOnly", true);

	/**
	 * Execute the log forwarding job.
	 */
	@SuppressWarnings("resource")
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception
	{
		// A detail of another type under REQUEST_ATT makes this cast throw ClassCastException
		// before any other work.
		ExtendedDataForwarderExecuterRequest request = (ExtendedDataForwarderExecuterRequest) getDetailsData(REQUEST_ATT);
		String lbmId = request.getLogId();
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		// Nothing is forwarded for an unknown log or for one whose data has not been committed.
		boolean doForwarding = (logInfo != null && logInfo.hasDataCommit());
		// Because of short-circuit evaluation, onlySaveMetaData and its side effects (writing a
		// meta file, deleting the delete marker) run only when forwardNewDataOnly is set; a true
		// result skips forwarding for this run.
		if (forwardNewDataOnly && onlySaveMetaData(request))
			doForwarding = false;

		// Requests built by ZalmeRioExtendedLogDataForwardingJobBuilder already carry protocols. A
		// null list is rebuilt from the forwarder's current outputs, and forwarding is skipped if
		// the forwarder id is missing or unknown.
		if (doForwarding && request.getProtocols() == null)
		{
			doForwarding = false;
			if (request.getMetaDirName() != null)
			{
				ExtendedDataForwarder extendedForwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(request.getMetaDirName());
				if (extendedForwarder != null)
				{
					List<DataForwarderWrapper> forwarderProtocols = new ArrayList<>();
					// Each output is cast to ExtendedDataForwarderOutputDataForwarderWrapper to
					// reach its wrapper. A forwarder with no outputs gives an empty list, and
					// forwarding still proceeds with no writers.
					if (extendedForwarder.getOutputs() != null)
						forwarderProtocols = extendedForwarder.getOutputs().stream().map(output -> ((ExtendedDataForwarderOutputDataForwarderWrapper) output).getDataForwarderWrapper()).collect(Collectors.toList());

					request.setProtocols(forwarderProtocols);
					doForwarding = true;
				}

			}
		}

		JobExecuterProcess executerProcess = null;
		if (doForwarding && logInfo != null)
		{
			String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
			LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			// The audit entry is written before any work, so it is recorded even when forwarding
			// later fails.
			AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CHANGE", "Data forwarding", "DATA_STORE_COLLECTION", "Forwarding data of " + logInfo.getLbmNameAndId() + " with data forwarding " + request.getMetaDirName());

			FileLocationInfo writerLocationInfo = LogCollectionAdminHelper.createArchivingFileLocationInfo(lbmId, logCollectionPolicy);
			try
			{
				// Set when an enabled output has a query filter that is advanced or yields a
				// non-empty search string for this log; it then switches on log record results in
				// the adapter.
				boolean shouldParseRecord = false;
				Collection<DataForwarderWrapper> dataForwarderWrappers = request.getProtocols();
				if (dataForwarderWrappers != null)
				{
					for (DataForwarderWrapper dataForwarderWrapper : dataForwarderWrappers)
					{
						if (dataForwarderWrapper.isEnabled())
						{
							DataForwarderPacketWriter writer = new DataForwarderPacketWriter();
							writer.setDataForwarderWrapper(dataForwarderWrapper);

							DataFilterInfoWrapper queryFilterInfoWrapper = dataForwarderWrapper.getDataFilterInfoWrapperByType("queryDataFilter");
							if (queryFilterInfoWrapper != null)
							{
								// Once shouldParseRecord is true it stays true, and the query
								// parse below is skipped for this output and for all later ones.
								Object advanced = queryFilterInfoWrapper.getConfigurationValue(DATA_FORWARDER_ADVANCED_PROP);
								if (advanced != null)
									shouldParseRecord = true;

								if (!shouldParseRecord)
								{
									Object filterQueryObj = queryFilterInfoWrapper.getConfigurationValue("dataFilterQuery");
									if (filterQueryObj instanceof String)
									{
										String filterQuery = (String) filterQueryObj;
										// A non-empty error message from the parse means this
										// output's query is ignored.
										SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(null, filterQuery);
										if (response.getErrorMessage() == null || response.getErrorMessage().length() == 0)
										{
											// When the query names sources, only the part mapped
											// to this log counts. For example, the map {L1: "x",
											// L2: "y"} with lbmId L2 gives "y", and a log missing
											// from the map gives null. Without a map the whole
											// query is used, falling back to the raw text when
											// getAllQuery is null.
											HashMap<String, String> sourcesToQueries = response.getSourcesToQueries();
											String logSearchString = null;

											if (sourcesToQueries != null)
												logSearchString = sourcesToQueries != null ? sourcesToQueries.get(lbmId) : null;
											else
											{
												logSearchString = response.getAllQuery();
												if (logSearchString == null)
													logSearchString = filterQuery;
											}

											// The first output with a usable search string settles
											// the flag, so the loop stops there.
											if (logSearchString != null && logSearchString.length() > 0)
											{
												shouldParseRecord = true;
												break;
											}
										}
									}
								}
							}

						}
					}
				}

				// Assigned to the field before init and collect so that stop can reach the adapter
				// while it runs.
				ca = createZalmerioCollectionAdapter(lbmId, logCollectionPolicy, writerLocationInfo, request);
				AdapterCollectionRequest r = new AdapterCollectionRequest();
				File directory = null;
				// Same directory choice as in onlySaveMetaData: the per-log directory when no
				// forwarder id is set, otherwise the per-log-and-forwarder directory. The adapter
				// therefore works where onlySaveMetaData keeps the meta files.
				if (request.getMetaDirName() == null)
					directory = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(lbmId);
				else
					directory = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(lbmId, request.getMetaDirName());

				r.setDirectory(directory.getAbsolutePath());
				r.setChId(lbmId);
				// This step can only switch the setting on; the data flow path in
				// createZalmerioCollectionAdapter may already have turned it on regardless of the
				// filters.
				if (shouldParseRecord)
					ca.setCreateLogRecordResults(true);
				ca.setId("0"); // Override id to 0
				executerProcess = new JobExecuterProcess("FORWARDERS JOB", "Execute data forwarding", "Execute data forwarding with log  " + logInfo.getLbmName() + " (" + lbmId + ") and with data forwarding " + request.getMetaDirName(), lbmId, logInfo.getLbmName(), "Log");
				// Registered just before collection and removed in finally, so the process entry
				// is gone whether collect returns or throws.
				executerProcess.addProcessInfo();
				// init receives the directory and log id set on r above, before collect runs.
				ca.init(r);
				ca.collect();
				return new ZalmeRioJobTaskResponse(1);
			}
			catch (Throwable e)
			{
				// Any Throwable, including Errors, is logged and not rethrown, and the method
				// falls through to the same response as on success.
				log.error("Failed to execute data forwarding job " + logInfo.getLbmName() + "(" + lbmId + ")", e);
			}
			finally
			{
				if (executerProcess != null)
					executerProcess.removeProcessInfo();
				// dispose closes and clears ca on every exit from the try, so a later stop does
				// nothing.
				dispose();
			}
		}

		return new ZalmeRioJobTaskResponse(1);
	}

	/**
	 * Decides whether this run should only record the current end of the log's data, and returns
	 * true when it does. A missing directory, or an existing one holding a "delete" marker, leads
	 * to writing metadata at the end. With the marker, old meta files are cleared first, unless
	 * the named forwarder is known and not ENABLED, in which case it returns true at once.
	 * Otherwise it returns false and normal forwarding runs.
	 */
	protected boolean onlySaveMetaData(ExtendedDataForwarderExecuterRequest request)
	{
		String lbmId = request.getLogId();
		File directory = null;
		if (request.getMetaDirName() == null)
			directory = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(lbmId);
		else
			directory = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(lbmId, request.getMetaDirName());

		// goToEnd means: write metadata describing the data's current end and report true.
		boolean goToEnd = !directory.exists();
		File delFile = null;
		if (!goToEnd)
		{
			delFile = new File(directory, "delete");
			if (delFile.exists())
			{
				if (request.getMetaDirName() != null)
				{
					ExtendedDataForwarder extendedForwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(request.getMetaDirName());
					if (extendedForwarder != null)
					{
						if (extendedForwarder.getState() == ExtendedForwarderState.ENABLED)
							goToEnd = true;
						else
						{
							// A known forwarder that is not ENABLED returns here and leaves both
							// the marker and the old meta files in place, so the reset happens on
							// a later run once it is enabled.
							return true;
						}
					}
					else
						goToEnd = true;
				}
				else
					goToEnd = true;

				// Old meta files are removed before the new end metadata is written; the result of
				// each single delete is ignored.
				File metaDataDir = new File(directory, "meta");
				if (metaDataDir.exists())
				{
					File[] files = metaDataDir.listFiles();
					if (files != null)
					{
						for (File file : files)
							file.delete();
					}
				}
			}
		}

		if (goToEnd)
		{
			// The log is opened offline through a LogBrowsingManager only to reach its stored data
			// source.
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
			lbmRequest.setLbmId(lbmId);
			SiteManagment siteMgmt = SiteManagment.getInstance();
			LogBrowsingManager lbm = null;
			try
			{
				lbm = siteMgmt.getLogBrowserManager(lbmId, lbmRequest);
				if (lbm != null)
				{
					DataSource ds = lbm.getLinearDataBuilder().getDataSource();
					// A multi-log source is unwrapped to its store source. A source that is not
					// linear writes no metadata, yet the method still removes the marker and
					// returns true.
					if (ds instanceof MultiLogDataSource)
						ds = ((MultiLogDataSource) ds).getStoreDataSource();
					if (ds instanceof LinearDataSource)
					{
						LinearDataSource lds = (LinearDataSource) ds;
						// Moving to the end first makes getRef and getSize describe the last
						// position, which the meta file then records.
						lds.goEnd();
						DataReference ref = lds.getRef();
						DataSourceMetaData dsMetaData = lds.getMetaData(null, ref, lds.getSize());
						File metaDataDir = new File(directory, "meta");
						MetaDataWriter mdWriter = new MetaDataWriter(dsMetaData, metaDataDir);
						String metaDataMs = String.valueOf(System.currentTimeMillis());
						// The name is the data source name passed through
						// ZalmerioUtil.replaceSpecialCharecters, plus the current millis; for
						// example, a name that comes back as app at millis 12345 gives
						// app_12345.meta.
						String fileName = ZalmerioUtil.replaceSpecialCharecters(dsMetaData.getDsName()) + "_" + metaDataMs + ".meta";
						mdWriter.writeMetaData(new File(metaDataDir, fileName));
					}
				}

				// The marker is deleted only after the metadata step finishes without an
				// exception; an exception leaves it for the next run.
				if (delFile != null)
					delFile.delete();
			}
			catch (Exception e)
			{
				log.error("Failed to get lbm from id " + lbmId, e);
				// A failure still returns true, so this run forwards nothing.
				return true;
			}
			finally
			{
				if (lbm != null)
					lbm.dispose();
			}

			return true;
		}

		return false;
	}

	/**
	 * Builds an adapter that reads the log by id, with writers chosen by whether data flow is
	 * enabled, and a policy that collects all data from the stored data source rather than the
	 * online one.
	 */
	protected ZalmerioCollectionAdapter createZalmerioCollectionAdapter(String lbmId, LogCollectionPolicy logCollectionPolicy, FileLocationInfo writerLocationInfo, ExtendedDataForwarderExecuterRequest request)
	{
		ZalmerioCollectionAdapter ca = new ZalmerioCollectionAdapter();
		ZalmerioLogLocationInfo zalmerioLogLocationInfo = new ZalmerioLogLocationInfo();
		zalmerioLogLocationInfo.setLbmId(lbmId);

		ca.setLocationInfo(zalmerioLogLocationInfo);

		if (DataFlowManager.isEnabled())
			updateCollectionAdapterDataFlow(ca, logCollectionPolicy, request);
		else
			updateCollectionAdapterProtcols(ca, logCollectionPolicy, request);

		CollectionPolicy collectionPolicy = new CollectionPolicy();
		collectionPolicy.setCollectAllData(true);
		ca.setPolicy(collectionPolicy);
		ca.setUseOnlineDataSource(false);
		ca.setCreateDataSourceResults(true);
		return ca;
	}

	/**
	 * Adds one writer per enabled protocol; as in the data flow path, disabled ones are skipped.
	 */
	protected void updateCollectionAdapterProtcols(ZalmerioCollectionAdapter ca, LogCollectionPolicy logCollectionPolicy, ExtendedDataForwarderExecuterRequest request)
	{
		// A null protocol list adds no writers.
		Collection<DataForwarderWrapper> dataForwardersWrappers = request.getProtocols();
		if (dataForwardersWrappers != null)
		{
			for (DataForwarderWrapper dataForwardersWrapper : dataForwardersWrappers)
			{
				if (!dataForwardersWrapper.isEnabled())
					continue;
				DataForwarderPacketWriter writer = new DataForwarderPacketWriter();
				writer.setDataForwarderWrapper(dataForwardersWrapper);
				ca.addWriter(writer);
			}
		}
	}

	/**
	 * Puts every enabled wrapper into one DataFlowPacketWriter driven by a builder for the
	 * forwarder id. Log record results are turned on even when the protocol list is null.
	 */
	protected void updateCollectionAdapterDataFlow(ZalmerioCollectionAdapter ca, LogCollectionPolicy logCollectionPolicy, ExtendedDataForwarderExecuterRequest request)
	{
		DataFlowBuilder dataFlowBuilder = DataFlowBuilder.builder().extendedForwarder(request.getMetaDirName());

		Collection<DataForwarderWrapper> dataForwardersWrappers = request.getProtocols();
		if (dataForwardersWrappers != null)
		{
			DataFlowPacketWriter dataFlowWriter = new DataFlowPacketWriter();
			List<DataForwarderWrapper> list = new ArrayList<>();
			for (DataForwarderWrapper dataForwardersWrapper : dataForwardersWrappers)
			{
				if (dataForwardersWrapper.isEnabled())
					list.add(dataForwardersWrapper);
			}
			dataFlowWriter.setDataFlowBuilder(dataFlowBuilder);
			dataFlowWriter.setDataForwarderWrappers(list);
			ca.addWriter(dataFlowWriter);
		}

		ca.setCreateLogRecordResults(true);
	}

	/**
	 * Like updateCollectionAdapterDataFlow, but builds the flow directly. Each wrapper's
	 * configuration becomes a tree component, and only wrappers whose component was created are
	 * passed to the writer. The wrappers' enabled flag is not checked here.
	 */
	protected void updateCollectionAdapterDataFlowOutputs(ZalmerioCollectionAdapter ca, LogCollectionPolicy logCollectionPolicy, ExtendedDataForwarderExecuterRequest request)
	{
		Collection<DataForwarderWrapper> dataForwardersWrappers = request.getProtocols();
		if (dataForwardersWrappers != null)
		{
			DataFlowPacketWriter dataFlowWriter = new DataFlowPacketWriter();
			BasicDataFlow flow = new BasicDataFlow();
			List<DataForwarderWrapper> list = new ArrayList<>();
			for (DataForwarderWrapper dataForwardersWrapper : dataForwardersWrappers)
			{
				JSONObject configuration = dataForwardersWrapper.getConfiguration();
				// A configuration without a name gets the wrapper type as its name before the
				// component is created.
				if (!configuration.containsKey("name"))
					configuration.put("name", dataForwardersWrapper.getType());
				JSONObject json = new JSONObject();
				json.put("component", configuration);
				DataFlowTreeComponent dataFlowComp = DataFlowManager.getInstance().createDataFlowTreeComponent(json);
				if (dataFlowComp != null)
				{
					flow.addFlowTreeComponent(dataFlowComp);
					list.add(dataForwardersWrapper);
				}
			}

			dataFlowWriter.setDataFlow(flow);
			dataFlowWriter.setDataForwarderWrappers(list);
			ca.addWriter(dataFlowWriter);
		}

		ca.setCreateLogRecordResults(true);
	}

	/**
	 * Stop the data forwarding job
	 */
	@Override
	public void stop() throws Exception
	{
		// Acts only while a run holds ca; between runs the field is null.
		if (ca != null)
			ca.stop();
	}

	/**
	 * Dispose the data forwarding job
	 */
	@Override
	public void dispose() throws Exception
	{
		// Clearing the field makes a repeated dispose do nothing.
		if (ca != null)
			ca.close();
		ca = null;
	}
}
