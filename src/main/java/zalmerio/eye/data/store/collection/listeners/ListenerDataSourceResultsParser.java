/*
 * Routes each listener record to a per-log child store collection adapter, creating adapters on
 * demand and keying them by a log key built from the record's log name, path or source key. init
 * reads the listener account and record mask to choose record handlers and column indexes.
 * nextWrapper resets the set of log keys touched in the current response, getLogRecordPersistency
 * persists a record through the base parser or pushes it into the child's own parser, and
 * updateWrapper drains those child parsers into the listener wrapper. The adapters map,
 * adapterInfos cache and that key set are shared across these calls, and close releases every
 * child adapter.
 */
package zalmerio.eye.data.store.collection.listeners;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBuilderCreatorInfo;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.collection.DataSourceResultsParser;
import zalmerio.eye.data.store.collection.DataSourceResultsParserRequest;
import zalmerio.eye.data.store.collection.DataSourceResultsParserResponse;
import zalmerio.eye.data.store.collection.LogRecordPersistenciesWrapper;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.StoreCollectionCommitLogExtraData;
import zalmerio.eye.data.store.collection.StoreCollectionWriter;
import zalmerio.eye.data.store.collection.StoreDataSourceReader;
import zalmerio.eye.data.store.collection.core.StoreCollectionAdapterExecutionWrapper;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.DynamicListenersRecordHandlerFactory;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandler;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.ListenersRecordHandlerFactory;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.PluginListenerRecordHandler;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.store.log.LogFileDataCommit;
import zalmerio.eye.data.store.log.LogRecordPersistency;
import zalmerio.eye.data.store.log.LogRecordPersistencyWrapper;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;
import zalmerio.eye.media.listeners.ListenerLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.media.listeners.ListenersUtil;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataHelper;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.LbmUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.VirtualHostWrapper;
import zalmerio.eye.util.naming.LogNameExtractor;
import zalmerio.eye.util.naming.LogNameWrapper;
import zalmerio.eye.util.naming.LogNamingQuery;

/**
 * One instance serves one listener log; its child logs each get their own adapter, held in the
 * adapters map under the log key computed in getLogRecordPersistency.
 */
public class ListenerDataSourceResultsParser extends DataSourceResultsParser
{
	/**
	 * Collapses each run of dots and whitespace into one underscore when building a log id, so "my
	 * app.log" becomes "my_app_log".
	 */
	public final static Pattern LOG_ID_REPLACE_PATTERN = Pattern.compile("[\\.\\s]+");
	
	/**
	 * Matches runs of non-word characters other than dots and whitespace, so "web/app:1.log"
	 * becomes "web_app_1.log" while dots and spaces are kept for the later id step.
	 */
	protected static Pattern LOG_NAME_REPLACE_PATTERN = Pattern.compile("[\\W&&[^\\.\\s]]+");
	
	/**
	 * When true, isWrapperEmpty uses its own rule and logs a warning each time it reports an empty
	 * wrapper.
	 */
	protected boolean CHECK_EMPTY_RESULTS = Configuration.getInstance().getPropertiesManager().
			getPropertyAsBoolean("listeners.parser.checkEmptyResults", false);
	
	/**
	 * Gates whether child adapters of web app, HTTP and SAP listeners may update their data
	 * pattern.
	 */
	public final static boolean isAllowDynamic = Configuration.getInstance().getPropertiesManager().
			getPropertyAsBoolean("pattern.json.allowDynamic", true);
			
	/**
	 * Stays null when init finds no listener account for the log, and init then fails.
	 */
	protected String listenerAccountInfoId;
	protected String listenerAccountInfoName;
	protected String listenerAccountInfoType;
	protected boolean isPlugin;
	/**
	 * Set only for plugin listener types and handed to the plugin record handler.
	 */
	protected PluginKey pluginKey;
	
	protected AdapterCollectionRequest adapterRequest;
	
	/**
	 * Resolves a log name from a record; set at the end of a successful init and also settable
	 * from outside.
	 */
	protected LogNameExtractor logNameExtractor;
	/**
	 * A single query object reused for every record by resetting its record rather than allocating
	 * a new one.
	 */
	protected LogNamingQuery logNamingQuery;
	
	/**
	 * Child adapter wrappers by log key; created lazily, and every entry is closed in close.
	 */
	protected HashMap<String, ListenerStoreCollectionAdapterWrapper> adapters;
	/**
	 * Per log key cache of canAddData outcomes, so data reference comparison and the unconditional
	 * accept are not redone for every record.
	 */
	protected HashMap<String, StoreCollectionAdapterInfo> adapterInfos;
	
	/**
	 * Log keys handled in the current response, including keys whose adapter failed to load, so
	 * loading is not retried before the next nextWrapper call.
	 */
	protected HashSet<String> currentResponseAdapters;
	
	/**
	 * Record handlers cached by application name, plus the plugin handler under the key
	 * "pluginRecordHandler".
	 */
	protected HashMap<String, ListenerRecordHandler> recordHandlers;
	
	/**
	 * Last raw app tag string applied to each child log id, so tags are re-saved only when the
	 * string changes.
	 */
	protected HashMap<String, String> lbmIdsAppTags;
	
	/**
	 * Created only when the load failure action is WRITE_BACKUP and init finds the account info;
	 * receives records whose adapter could not be loaded.
	 */
	protected ListenerBackupWriter backupWriter;
	
	/**
	 * Handler from the listener record handler factory; transformRecord tries it after the dynamic
	 * factory and before the column-based handlers.
	 */
	protected GeneralListenerRecordHandler customHandler = null;
	
	/**
	 * Kept only when its own init succeeds; otherwise left null so transformRecord skips it.
	 */
	protected DynamicListenersRecordHandlerFactory dynamicFactory = null;
	
	/**
	 * Column positions in the record mask, found by column name in init; -1 means the column was
	 * not found for this listener type.
	 */
	protected int applicationNameColumnIndex = -1;
	protected int messageColumnIndex = -1;
	protected int messageFormatColumnIndex = -1;
	protected int logNameColumnIndex = -1;
	protected int hostNameColumnIndex = -1;
	protected int logKeyColumnIndex = -1;
	
	/**
	 * -2 marks "not set": checkForMultiLineDataConsumed then falls back to the configured default
	 * wait time.
	 */
	protected long multiLineWaitingTime = -2;
	
	/**
	 * One of the three ADAPTER_LOAD_FAILURE_ACTION values below; getLogRecordPersistency picks its
	 * response to an adapter load failure from it.
	 */
	protected int actionByAdapterLoadFailure = Configuration.getInstance().getPropertiesManager().
			getPropertyAsInt("listeners.actionByAdapterLoadFailure", ADAPTER_LOAD_FAILURE_ACTION_IGNORE);
	
	/**
	 * Log name used when neither the record nor the listener account name gives one.
	 */
	public static final String DEFAULT_LOG_NAME_SUFFIX = "DEFAULT";
	
	/**
	 * CANCEL makes getLogRecordPersistency throw, IGNORE raises an alert and drops the record,
	 * WRITE_BACKUP raises an alert and writes the record to the backup writer.
	 */
	public final static int ADAPTER_LOAD_FAILURE_ACTION_CANCEL = 0;
	public final static int ADAPTER_LOAD_FAILURE_ACTION_IGNORE = 1;
	public final static int ADAPTER_LOAD_FAILURE_ACTION_WRITE_BACKUP = 2;

	/**
	 * isPlugin starts false so a parser whose init fails does not take the plugin branch.
	 */
	public ListenerDataSourceResultsParser()
	{
		isPlugin = false;
	}
	
	/**
	 * Returns false when the base init fails or no listener account is mapped to this log; a
	 * missing account info object still returns true, with no handlers or columns set.
	 */
	@Override
	public boolean init()
	{
		boolean result = super.init();
		
		if (result)
		{
			ListenersManager listenersManager = ListenersManager.getInstance();

			// The listener account is found from this parser's own log id.
			ListenerAccountLogInfo listenerAccountLogInfo = listenersManager.getListenerAccountLogInfoFromLbmId(lbmId);
			listenerAccountInfoId = listenerAccountLogInfo != null ? listenerAccountLogInfo.getListenerAccountInfoId() : null;
			if (listenerAccountInfoId == null)
			{
				result = false;
			}
			else
			{
				ListenerAccountInfo listenerAccountInfo = listenersManager.getListenerAccountInfo(listenerAccountInfoId);
				if (listenerAccountInfo != null)
				{
					// The backup writer needs the account log info, so it is created here rather
					// than at construction.
					if (actionByAdapterLoadFailure == ADAPTER_LOAD_FAILURE_ACTION_WRITE_BACKUP)
					{
						backupWriter = new ListenerBackupWriter();
						backupWriter.init(listenerAccountLogInfo);
					}
					
					ListenerAccount listenerAccount = listenerAccountInfo.getListenerAccount();
					
					listenerAccountInfoName = listenerAccountInfo.getName();
					listenerAccountInfoType = listenerAccountInfo.getType();
					// Plugin type decides whether the plugin record handler is registered and
					// which mask columns are read below.
					isPlugin = ListenersManagerHelper.isPluginType(listenerAccountInfoType);
					pluginKey = listenerAccount.getPluginKey();
					
					// Account-level wait time used by checkForMultiLineDataConsumed when the
					// adapter wrapper has no own value.
					multiLineWaitingTime = ListenersUtil.getListenerMultLineWaitingTime(listenerAccount);
					
					RecordMask recordMask = lbm.getRecordMask();
					if (recordMask != null)
					{
						// Plugin records are handled by one shared handler instance, given the
						// mask, account id and plugin key.
						if (isPlugin)
						{
							ListenerRecordHandler recordHandler = null;
							
							if (recordHandlers == null)
							{
								recordHandlers = new HashMap<String, ListenerRecordHandler>();
							}
							
							recordHandler = ListenerRecordHandler.getRecordHandler("pluginRecordHandler");
							if (lbm != null)
							{
								PluginListenerRecordHandler pluginListenerRecordHandler = (PluginListenerRecordHandler)recordHandler;
								pluginListenerRecordHandler.setRecordMask(lbm.getRecordMask());
								pluginListenerRecordHandler.setListenerAccountInfoId(listenerAccountInfoId);
								pluginListenerRecordHandler.setPluginKey(pluginKey);
							}
							recordHandlers.put("pluginRecordHandler", recordHandler);
						}
						
						MaskColumn[] columns = recordMask.getMaskColumns();
						if (columns != null)
						{
							// The listener type decides which column names are looked for; e.g.
							// for syslog only "Application Name" and "Message" are indexed, so
							// logNameColumnIndex stays -1.
							for (int i = 0; i < columns.length; i++) 
							{
								// The checks compare against the type read above, so a null type
								// would fail here when the mask has columns.
								if (listenerAccountInfoType.equals("syslogTcpServer") ||
									listenerAccountInfoType.equals("syslogUdpServer"))
								{
									if (columns[i].getName().equals("Application Name"))
									{
										applicationNameColumnIndex = i;
									}
									else if (columns[i].getName().equals("Message"))
									{
										messageColumnIndex = i;
									}
								}
								else if (listenerAccountInfoType.equals("httpListener") ||
										 listenerAccountInfoType.equals("sapListener") ||
										 listenerAccountInfoType.equals("webappListener"))
								{
									switch (columns[i].getName())
									{
									case "Application Name":
										applicationNameColumnIndex = i;
										break;
									case "Message":
										messageColumnIndex = i;
										break;
									case "Format":
										messageFormatColumnIndex = i;
										break;
									case "Log Name":
										logNameColumnIndex = i;
										break;
									case "Remote Host":
										hostNameColumnIndex = i;
										break;
									}
								}
								else if (listenerAccountInfoType.equals("zalmerioListener"))
								{
									if (columns[i].getName().equals("Application Name"))
									{
										applicationNameColumnIndex = i;
									}
									else if (columns[i].getName().equals("Source Key"))
									{
										logKeyColumnIndex = i;
									}
								}
								else if (isPlugin)
								{
									if (columns[i].getName().equals("Application Name"))
									{
										applicationNameColumnIndex = i;
									}
								}
							}
						}
						
						// The factory's handler, when present, gets the same column indexes as the
						// built-in handlers.
						ListenersRecordHandlerFactory factory = ListenersRecordHandlerFactory.getInstance();
						if (factory != null)
						{
							GeneralListenerRecordHandler handler =
									factory.getGeneralListenerRecordHandler(listenerAccountInfo);
							if (handler != null)
							{
								handler.setRecordMask(recordMask);
								
								customHandler = handler;
								
								customHandler.setMessageColumnIndex(messageColumnIndex);
								customHandler.setLogNameColumnIndex(logNameColumnIndex);
								customHandler.setLogKeyColumnIndex(logKeyColumnIndex);
								customHandler.setHostNameColumnIndex(hostNameColumnIndex);
							}
						}
						
						// The dynamic factory is tried only when there is no custom handler, its
						// account id is empty, or it uses an external id.
						if (customHandler == null ||
							StringUtil.isEmpty(customHandler.getListenerAccountInfoId()) ||
							customHandler.isExternalId())
						{
							boolean forceUsingHandlerId = Configuration.getInstance().getPropertiesManager().
									getPropertyAsBoolean("listeners.parser.forceUseOfHandlerId", true);
							
							// With forceUseOfHandlerId on (the default), a dynamic factory is
							// skipped when the factory has a custom listener for this account id.
							if (!forceUsingHandlerId ||
								factory == null ||
								!factory.hasCustomListenerById(listenerAccountInfo.getListenerAccountId()))
							{
								dynamicFactory = new DynamicListenersRecordHandlerFactory(listenerAccountInfo);
								
								// A factory whose init fails is discarded so transformRecord does
								// not use it.
								if (!dynamicFactory.init(lbm))
								{
									dynamicFactory = null;
								}
							}
						}
					}
				}
			}
			
			// The log name extractor is only looked up when init is still succeeding.
			if (result)
			{
				LogNameExtractor logNameExtractor = LbmUtil.getLogNameExtractor(lbmId);	
				this.logNameExtractor = logNameExtractor;
			}
		}
		
		return result;
	}
	
	/**
	 * Starts a fresh log key set for each response before the base class runs, which is what lets
	 * a failed adapter load be retried on the next call.
	 */
	@Override
	public DataSourceResultsParserResponse nextWrapper(DataSourceResultsParserRequest parseRequest)
	{
		currentResponseAdapters = new HashSet<String>();
		
		return super.nextWrapper(parseRequest);
	}
	
	/**
	 * Gives the base class a listener-specific wrapper that can carry child adapters and their
	 * persistencies, filled later in updateWrapper.
	 */
	@Override
	protected LogRecordPersistenciesWrapper createLogRecordPersistenciesWrapper(String lbmId)
	{
		ListenerLogRecordPersistenciesWrapper wrapper = 
			new ListenerLogRecordPersistenciesWrapper(lbmId, listenerAccountInfoId);
		
		wrapper.setExecutionId(executionId);
		
		return wrapper;
	}

	@Override
	protected boolean isWrapperEmpty(LogRecordPersistenciesWrapper wrapper)
	{
		// With the flag on, a wrapper counts as empty only while not all data is consumed, so the
		// final wrapper after all data is consumed is not treated as empty even without records.
		if (CHECK_EMPTY_RESULTS)
		{
			// The warning shows the adapter and current key counts, printing -1 when the map or
			// set has not been created.
			boolean result = !allDataConsumed && wrapper.isEmpty();
			if (result)
			{
				log.warn("Found checking rmpty wrapper for source " + wrapper.getSourceId() + " , " +
						 (adapters != null ? adapters.size() : -1) + " , " +
						 (currentResponseAdapters != null ? currentResponseAdapters.size() : -1));
			}
			
			return result;
		}
		else
		{
			return super.isWrapperEmpty(wrapper);
		}
	}
	
	/**
	 * Adds a log name to the base persistency wrapper when an extractor exists, using the same
	 * fallback and cleanup as getLogRecordPersistency but without the "->" path split.
	 */
	@Override
	protected LogRecordPersistencyWrapper createLogRecordPersistencyWrapper(
			LogRecord record, String data, String timeZone) throws Exception
	{
		LogRecordPersistencyWrapper listenerLogRecordPersistencyWrapper =
				new LogRecordPersistencyWrapper(data, timeZone);
		
		// Without an extractor the wrapper gets no log name.
		if (logNameExtractor != null)
		{
			if (logNamingQuery == null)
			{
				logNamingQuery = new LogNamingQuery(record);
			}
			else
			{
				logNamingQuery.setRecord(record);
			}
			
			LogNameWrapper logNameWrapper = logNameExtractor.getLogName(logNamingQuery);
			
			String logName = (logNameWrapper != null) ? logNameWrapper.getLogName() : null;
			// Empty or missing names fall back to the listener account name, then to "DEFAULT".
			if (logName == null || logName.length() == 0)
			{
				logName =  (listenerAccountInfoName != null) ? 
						   listenerAccountInfoName : 
						   DEFAULT_LOG_NAME_SUFFIX;
			}
			logName = LOG_NAME_REPLACE_PATTERN.matcher(logName).replaceAll("_");
			
			listenerLogRecordPersistencyWrapper.setLogName(logName);
		}

		return listenerLogRecordPersistencyWrapper;
	}
	
	/**
	 * Finds or creates the child log for a record and builds its store collection adapter; returns
	 * null when the log cannot be created or the adapter fails to start, and throws when the child
	 * log has been modified.
	 */
	protected ListenerStoreCollectionAdapterWrapper loadAdapter(
		String logName, String logId, String logKey, String host, boolean isParsingLog, String zalmerioPath,
		LogRecord record, SimpleLogBuilderCreatorInfo info, String sourceKey, String appTags)
	throws Exception
	{
		ListenerStoreCollectionAdapterWrapper listenerAdapterWrapper = null;
		StoreCollectionAdapter listenerAdapter = null;
		ListenersManager listenersManager = ListenersManager.getInstance();
		
		// A known child log is found by account, log id, path and source key; its log id is
		// reused, otherwise a new log is created below.
		ListenerLogInfo listenerLogInfo = listenersManager.getListenerLogInfo(listenerAccountInfoId, logId, zalmerioPath, sourceKey);
		String lbmId = (listenerLogInfo != null) ? listenerLogInfo.getLogId() : null;
		
		String collectionSourceId = null;
		if (lbm != null)
		{
			collectionSourceId = lbm.getListenerLogSourceId();
		}
		
		// A reparsed record forces the child's own parser, and its own parser implies partial
		// patterns; e.g. isParsingLog true gives both flags true whatever the log info says.
		boolean useOwnParser = isParsingLog || ((listenerLogInfo != null) && listenerLogInfo.isUseOwnParser());
		boolean usePartialPattern = useOwnParser || ((listenerLogInfo != null) && listenerLogInfo.isUsePartialPattern());
		
		// This local shadows the lbm field, which was read above for the collection source id
		// before being hidden here.
		LogBrowsingManager lbm = null;
		
		boolean shouldAddHostToWrapper = false;
		// For an existing child log the host, app tags and collection source are brought up to
		// date before the adapter is built.
		if (lbmId != null)
		{
			lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
			// The host is added to the wrapper only if this call actually changed the log's host
			// list.
			shouldAddHostToWrapper = updateLogWithVirtualData(lbm, host);
			checkLbmAppTags(lbm, appTags);
			ListenersManagerHelper.checkLbmCollectionSource(lbm, collectionSourceId);
		}
		else
		{
			// May return null, in which case no adapter is built and the method returns null.
			lbm = ListenersManagerHelper.createListenerLbm(
				listenerAccountInfoId, logId, logName, host, zalmerioPath, record, info, sourceKey, appTags, collectionSourceId);
			
			// For a new log the host is added whenever virtual hosts are on and a host is given.
			shouldAddHostToWrapper = HostsManager.isVirtualHostEnabled() && StringUtil.isNotEmpty(host);
			
			if (lbm != null)
			{
				lbmId = lbm.getId();
			}
			
			// Rereads the log info after creation, since creating the log may have recorded its
			// own parser and partial pattern flags.
			if (!useOwnParser)
			{
				listenerLogInfo = listenersManager.getListenerLogInfo(listenerAccountInfoId, logId, zalmerioPath, sourceKey);
				if (listenerLogInfo != null)
				{
					useOwnParser = listenerLogInfo.isUseOwnParser();
					usePartialPattern = listenerLogInfo.isUsePartialPattern();
				}
			}
		}
		
		// The adapter is built only for a log that exists or was just created.
		if (lbm != null)
		{
			// Check that log file is not of a modified log browser manager
			if (lbmId != null)
			{
				// A file named after the log id under the data logs directory marks a modified
				// log, and collection stops by throwing, which propagates out of
				// getLogRecordPersistency.
				File logsBaseDir = 
					ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(lbmId);
				if (logsBaseDir != null)
				{
					String dataLbmFilePath = logsBaseDir.getAbsolutePath() + "/" + lbmId + ".xml";
					File lbmFile = new File(dataLbmFilePath);
					if (lbmFile.exists())
					{
						throw new Exception("Listener log " + lbm.getName() + " (" + lbm.getId() + ") " +
										    "has been modified. Canceling collection");
					}
				}
			}
			// End check
			
			String listenerLbmId = lbm.getId();
			
			// Same setup as initFromSourceExtraData: execution id, pattern update flag, no data
			// file deletion and the log's data filter query.
			StoreCollectionAdapterExecutionWrapper listenerCollectionAdapterExecutionWrapper =
				new StoreCollectionAdapterExecutionWrapper();
			
			listenerCollectionAdapterExecutionWrapper.setLbmId(listenerLbmId);
			listenerCollectionAdapterExecutionWrapper.setExecutionId(executionId);
			
			// Only web app, HTTP and SAP listeners with dynamic patterns allowed may update the
			// data pattern.
			if (listenerAccountInfoType != null && 
				(listenerAccountInfoType.equals("webappListener") || 
				listenerAccountInfoType.equals("httpListener") || 
				listenerAccountInfoType.equals("sapListener")) &&
				isAllowDynamic)
			{
				listenerCollectionAdapterExecutionWrapper.setAllowDataPatternUpdate(true);
			}
			
			listenerCollectionAdapterExecutionWrapper.setAllowDataLbmFileDeletion(false);
			
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(listenerLbmId);
			if (logInfo != null)
			{
				LbmPersistencyInfo lbmPersistencyInfo = logInfo.getLbmPersistencyInfo();
				if (lbmPersistencyInfo != null)
				{
					String dataFilterQuery = lbmPersistencyInfo.getDataFilterQuery();
					if (dataFilterQuery != null)
					{
						listenerCollectionAdapterExecutionWrapper.setDataFilterQuery(dataFilterQuery);
					}
				}
			}
			
			// Workers are started only after the wrapper init succeeds; either failure closes any
			// adapter already created so it is not left open.
			boolean wrapperInit = listenerCollectionAdapterExecutionWrapper.init();
			if (wrapperInit)
			{
				boolean workersInit = listenerCollectionAdapterExecutionWrapper.initWorkers();
				if (workersInit)
				{
					listenerAdapter = listenerCollectionAdapterExecutionWrapper.getStoreCollectionAdapter();
					if (listenerAdapter != null)                  
					{
						// The flags decide in getLogRecordPersistency and updateWrapper whether
						// records go through the child's parser.
						listenerAdapterWrapper = new ListenerStoreCollectionAdapterWrapper(listenerAdapter, useOwnParser);
						listenerAdapterWrapper.setUsePartialPattern(usePartialPattern);
						
						// These listener types carry JSON data, so the wrapper is configured from
						// the log's "json" settings.
						if (listenerAccountInfoType != null &&
								(listenerAccountInfoType.equals("webappListener") ||
								 listenerAccountInfoType.equals("httpListener") ||
								 listenerAccountInfoType.equals("sapListener")))
						{
							ListenerAccountInfo listenerAccountInfo = listenersManager.getListenerAccountInfo(listenerAccountInfoId);
							listenerAdapterWrapper.updateFromLbm(lbm, "json", listenerAccountInfo);
						}
						
						// Registering here also marks the key in the current response, so the
						// caller takes its already-loaded branch.
						addStoreCollectionAdapterWrapper(logKey, listenerAdapterWrapper);	
						
						// Host is added after registration so the wrapper's host list matches what
						// was written to the log.
						if (shouldAddHostToWrapper)
						{
							listenerAdapterWrapper.addHostName(host);
						}
					}
					else
					{
						log.error("Listener adapter of " + listenerLbmId + " is NULL", new Throwable());
					}
				}
				else
				{
					log.error("Failed to initialize workers of log " + listenerLbmId, new Throwable());
					if (listenerCollectionAdapterExecutionWrapper.getStoreCollectionAdapter() != null)
					{
						listenerCollectionAdapterExecutionWrapper.getStoreCollectionAdapter().close();
					}
				}
			}
			else
			{
				log.error("Failed to initialize listener collection adapter of " + listenerLbmId, new Throwable());
				if (listenerCollectionAdapterExecutionWrapper.getStoreCollectionAdapter() != null)
				{
					listenerCollectionAdapterExecutionWrapper.getStoreCollectionAdapter().close();
				}
			}
		}
		
		return listenerAdapterWrapper;
	}
	
	/**
	 * Resolves comma-separated tag names to metadata ids, creating missing ones, and attaches them
	 * to the log when they differ from what is stored or last applied; null or empty tags do
	 * nothing.
	 */
	protected void checkLbmAppTags(LogBrowsingManager lbm, String appTags)
	{
		if (lbm != null && appTags != null && appTags.length() > 0)
		{
			HashSet<String> appTagsIds = new HashSet<String>();
			
			String lbmId = lbm.getId();
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			HashSet<String> lbmAppTags = new HashSet<String>();
			// Split only on commas with no trimming, so "web, prod" gives the names "web" and "
			// prod".
			String[] appTagsArr = appTags.split(",");
			for (int i = 0; i < appTagsArr.length; i++)
			{
				String appTagName = appTagsArr[i];
				
				// Tags not found by name are created as system metadata whose id is the current
				// time in milliseconds.
				MetaData md = metaDataMgr.getMetaDataByName(appTagName);
				if (md == null)
				{
					try
					{
						// The 10 ms pause makes tags created back to back in this loop get
						// different millisecond ids.
						Thread.sleep(10);
						
						String appId = String.valueOf(System.currentTimeMillis());
						
						md = new MetaData();
						md.setId(appId);
						md.setInternalId(appId);
						md.setName(appTagName);
						md.setSystemMetaData(true);
						
						metaDataMgr.saveMetaData(md, null);
						
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null,
								"CHANGE", "edit/save apptag", "CONFIGURATION", "create apptag " + appTagName + " for listener");
						
						lbmAppTags.add(md.getId());
						appTagsIds.add(md.getId());
					}
					catch (Exception e)
					{
						log.error("Failed to save apptag " + appTagName, e);
					}
				}
				
				// Ids are collected into sets, so adding an id again after creation has no effect.
				if (md != null)
				{
					lbmAppTags.add(md.getId());
					appTagsIds.add(md.getId());
				}
			}
			
			boolean needToUpdateAppTags = false;
			
			// The cache stores the raw tag string per log id, so later calls compare strings
			// instead of reading metadata.
			String currentLbmAppTags = null;
			if (lbmIdsAppTags == null)
			{
				lbmIdsAppTags = new HashMap<String, String>();
			}
			else
			{
				currentLbmAppTags = lbmIdsAppTags.get(lbmId);
			}
			
			// On the first call for a log, the stored metadata ids are compared as a set with the
			// resolved ids; e.g. stored {a,b} and resolved {b,a} need no update.
			if (currentLbmAppTags == null)
			{
				String[] metaDatasIdsArr = 
						metaDataMgr.getMetaDataIdsByXplgObjectAndType("Log", lbmId, false);
				
				HashSet<String> metaDatasIds = null;
				
				if (metaDatasIdsArr != null)
				{
					metaDatasIds = new HashSet<String>();
					for (int i = 0; i < metaDatasIdsArr.length; i++)
					{
						metaDatasIds.add(metaDatasIdsArr[i]);
					}
				}
				
				// No stored ids at all counts as a difference and triggers an update.
				if (metaDatasIds == null || !metaDatasIds.equals(lbmAppTags))
				{
					needToUpdateAppTags = true;
				}
				
				lbmIdsAppTags.put(lbmId, appTags);
			}
			else
			{
				// Later calls update only when the raw string changes; "a,b" and "b,a" count as
				// different here.
				if (!currentLbmAppTags.equals(appTags))
				{
					needToUpdateAppTags = true;
					lbmIdsAppTags.put(lbmId, appTags);
				}
			}
			
			if (needToUpdateAppTags)
			{
				String[] appTagsIdsArr = appTagsIds.toArray(new String[appTagsIds.size()]);
				MetaDataHelper.addMetaData(appTagsIdsArr, "Log", lbmId, null);
			}
		}
	}
	
	/**
	 * Decides per record which child log it belongs to, loads that log's adapter if needed, and
	 * returns a persistency for the base path or null when the record was pushed to the child's
	 * parser, backed up or dropped.
	 */
	@Override
	public LogRecordPersistencyWrapper getLogRecordPersistency(LogRecord record, DataReference sourceReference,
			DataSourceMetaData sourceMetaData) throws Exception
	{
		String host = null;
		String logName = null;
		String fullLogName = null;
		String logId = null;
		String logKey = null;
		String sourceKey = null;
		String appTags = null;
		
		ListenerLogRecordWrapper logRecordWrapper = null;
		
		// The untransformed record is kept for the backup writer, since record is replaced below
		// when a handler transforms it.
		LogRecord origRecord = record;
		
		// A transform failure is logged and the record falls back to name extraction as if no
		// handler matched.
		try
		{
			logRecordWrapper = transformRecord(record);
		}
		catch (Exception e)
		{
			log.error("Failed to transformRecord for record " + record, e);
		}
		
		// This local shadows the field; when no handler transforms the record the adapter wrapper
		// gets -1, which turns off the multi-line hold in checkForMultiLineDataConsumed.
		long multiLineWaitingTime = -1;
		
		boolean reparse = false;
		String zalmerioPath = null;
		// A transformed record is rebuilt from the handler's data and source id and marked for
		// reparsing by the child's own parser.
		if (logRecordWrapper != null)
		{
			LogRecord r = new LogRecord();		
			r.setOriginalData(logRecordWrapper.getData());
			r.setDataReference(record.getDataReference());
			r.setSourceID(logRecordWrapper.getSourceId());
			
			logName = logRecordWrapper.getLogName();
			sourceKey = logRecordWrapper.getLogKey();
			host = logRecordWrapper.getHost();
			appTags = logRecordWrapper.getAppTags();
			multiLineWaitingTime = logRecordWrapper.getMultiLineWaitingTime();
			if (logName != null)
			{
				// The last "->" splits a path from the name; "folderA->folderB->web" gives path
				// "folderA->folderB" and name "web".
				int index = logName.lastIndexOf("->");
				if (index != -1)
				{
					zalmerioPath = logName.substring(0, index);
					logName = logName.substring(index + 2);
				}
			}
			
			// Without a "->" in the name, the path comes from the handler's builder creator info,
			// if any.
			if (zalmerioPath == null)
			{
				zalmerioPath = logRecordWrapper.getBuilderCreatorInfo() == null ? null :
					logRecordWrapper.getBuilderCreatorInfo().getZalmerioPath();
			}
			
			record = r;
			reparse = true;
		}
		else
		{
			// Untransformed records get their log name and possibly a host from the log name
			// extractor.
			if (logNamingQuery == null)
			{
				logNamingQuery = new LogNamingQuery(record);
			}
			else
			{
				logNamingQuery.setRecord(record);
			}
			
			if (logNameExtractor != null)
			{
				LogNameWrapper logNameWrapper = logNameExtractor.getLogName(logNamingQuery);
				if (logNameWrapper != null)
				{
					logName = logNameWrapper.getLogName();
					String wrapperHost = logNameWrapper.getHostName();
					
					if (wrapperHost != null && wrapperHost.length() > 0)
					{
						host = wrapperHost;
					}
				}
			}
		}
		
		if (logName == null || logName.length() == 0)
		{
			logName =  (listenerAccountInfoName != null) ? 
					   listenerAccountInfoName : 
					   DEFAULT_LOG_NAME_SUFFIX;
		}
		// The display name keeps the original characters and is what a newly created log is named
		// with.
		String logDisplayName = logName;
		logName = LOG_NAME_REPLACE_PATTERN.matcher(logName).replaceAll("_");
		fullLogName = logName;
		
		// Without a source key the log key is the cleaned name, prefixed by the path; e.g. path
		// "folderA" and name "web" give key and full name "folderA->web".
		if (sourceKey == null)
		{
			logKey = logName;
			if (zalmerioPath != null && zalmerioPath.length() > 0)
			{
				logKey = zalmerioPath + "->" + logKey;
				
				fullLogName = zalmerioPath + "->" + fullLogName;
			}
		}
		else
		{
			logKey = sourceKey;
		}
		
		// Read on each record, so a changed limit takes effect without a restart.
		int maxNameLength = Configuration.getInstance().getPropertiesManager().
				getPropertyAsInt("listeners.logName.maxNameLength", 200);
		
		// The id comes from the name alone without the path; e.g. "my app.log" gives "my_app_log".
		logId = LOG_ID_REPLACE_PATTERN.matcher(logName).replaceAll("_");
		if (logId.length() > maxNameLength)
		{
			// Over-long ids keep the first maxNameLength characters plus "_" and the full id's
			// hash code, which may be negative; e.g. a 250-character id with the default 200 keeps
			// 200 characters then "_" and the hash.
			logId = logId.substring(0, maxNameLength) + "_" + logId.hashCode();
		}
				
		// Marks a load in this call, so the virtual host update below is not repeated for a fresh
		// adapter.
		boolean isAdapterLoadedNow = false;
		
		// Check whether this adapter has already been loaded, to prevent multiple
		// invocations of loadAdapter during the same nextWrapper execution.
		ListenerStoreCollectionAdapterWrapper listenerAdapterWrapper = getStoreCollectionAdapterWrapper(logKey);
		// A key in the current set with no adapter means a load already failed in this response
		// and is not retried.
		if (listenerAdapterWrapper == null && 
			(currentResponseAdapters == null || !currentResponseAdapters.contains(logKey)))
		{
			SimpleLogBuilderCreatorInfo info = 
					(logRecordWrapper == null) ? null : logRecordWrapper.getBuilderCreatorInfo();
			listenerAdapterWrapper = loadAdapter(logDisplayName, logId, logKey, host, reparse, zalmerioPath, record, info, sourceKey, appTags);
			isAdapterLoadedNow = true;
			
			if (listenerAdapterWrapper != null)
			{
				// The per-record wait time replaces any value the wrapper had, including -1 for
				// untransformed records.
				listenerAdapterWrapper.setMultiLineWaitingTime(multiLineWaitingTime);
			}
			
			// A failed key is remembered so later records for the same log in this response skip
			// loadAdapter.
			if (logKey != null && listenerAdapterWrapper == null)
			{
				addResponseAdapter(logKey);
			}
		}
		
		if (listenerAdapterWrapper == null)
		{
			// A backup writer exists only for the WRITE_BACKUP action, so this branch backs up the
			// original record; with WRITE_BACKUP but no writer created, the final branch throws
			// instead.
			if (backupWriter != null)
			{
				sendListenerAdapterLoadErrorAlert(fullLogName);
				
				backupWriter.writeToBackup(origRecord);
				
				return null;
			}
			else if (actionByAdapterLoadFailure == ADAPTER_LOAD_FAILURE_ACTION_IGNORE)
			{
				// The record is dropped after the alert and nothing is persisted for it.
				sendListenerAdapterLoadErrorAlert(fullLogName);

				return null;
			}
			else
			{
				// CANCEL fails the whole parse call for this record.
				throw new Exception("Failed to load adapter for log name " + fullLogName);
			}
		}
		else
		{
			// A key already in this response may need its host recorded; a key from an earlier
			// response is put back into the current set instead.
			if (currentResponseAdapters != null && currentResponseAdapters.contains(logKey))
			{
				// Adds a new virtual host to an already loaded log the first time that host is
				// seen on the wrapper.
				if (!isAdapterLoadedNow && HostsManager.isVirtualHostEnabled() &&
					listenerAdapterWrapper.getStoreCollectionAdapter() != null &&
					StringUtil.isNotEmpty(listenerAdapterWrapper.getStoreCollectionAdapter().getLbmId()) &&
					StringUtil.isNotEmpty(host) &&
					(listenerAdapterWrapper.getHostNames() == null ||
					 !listenerAdapterWrapper.getHostNames().contains(host)))
				{
					LogBrowsingManager lbm = 
							SiteManagment.getInstance().getLogBrowserManager(listenerAdapterWrapper.getStoreCollectionAdapter().getLbmId());
					updateLogWithVirtualData(lbm, host);
					listenerAdapterWrapper.addHostName(host);
				}
			}
			else
			{
				// Re-adding an adapter from an earlier response puts its key in the current set so
				// updateWrapper collects it.
				addStoreCollectionAdapterWrapper(logKey, listenerAdapterWrapper);
			}
		}
		
		DataSourceResultsParser listenerParser = null;
		StoreCollectionAdapter listenerCollectionAdapter = listenerAdapterWrapper.getStoreCollectionAdapter();
		if (listenerCollectionAdapter != null)
		{
			listenerParser = listenerCollectionAdapter.getParser();
		}
		
		LbmPersistencyInfo listenerLbmPersistencyInfo = 
				(listenerParser == null) ? null : listenerParser.getLbmPersistencyInfo();
		
		// Records that need no reparse and a log without its own parser are persisted by the base
		// class, tagged with the child's persistency info.
		if (!listenerAdapterWrapper.isUseOwnParser() && !reparse)
		{
			LogRecordPersistencyWrapper logRecordPersistency =
				super.getLogRecordPersistency(record, sourceReference, sourceMetaData);
			
			logRecordPersistency.setLbmPersistencyInfo(listenerLbmPersistencyInfo);
			
			return logRecordPersistency;
		}
		else
		{
			// Otherwise the record goes into the child's parser and null is returned, so it
			// reaches the listener wrapper only when updateWrapper drains that parser.
			if (listenerParser != null)
			{
				// Data the child has already committed past is skipped by canAddData, and null is
				// returned either way.
				if (canAddData(listenerAdapterWrapper.storeCollectionAdapter, 
					sourceReference, sourceMetaData, logKey, null))
	            {
					DataSourceResultDataPacket dataPacket = createDataPacket(record, sourceReference, sourceMetaData);
					
					LogDataSourceResult result = dataPacket.getDataSourceResult();									
					String sourceId = result.getID();
					listenerParser.pushDataPacket(dataPacket, sourceId, this.readerStatus);
	            }
				
				return null;
			}
			else
			{
				// Using the child's parser requires one; without it the record fails with an
				// exception.
				throw new Exception("Parser is empty for log " + fullLogName);
			}
		}
	}
	
	/**
	 * @return true if there was an update on the lbm
	 */
	private boolean updateLogWithVirtualData(LogBrowsingManager lbm, String newHost)
	{
		// Adds newHost to the log's comma-separated host list unless virtual hosts are off, the
		// host is empty, the log is null or the host is already listed, returning true only when
		// the update is saved.
		if (!HostsManager.isVirtualHostEnabled())
		{
			return false;
		}
		if (StringUtil.isEmpty(newHost))
		{
			return false;
		}
		if (lbm != null)
		{
			// An empty host list skips the membership check and the new host becomes the whole
			// list.
			String lbmHost = lbm.getHost();
			if (StringUtil.isNotEmpty(lbmHost))
			{
				// A cached virtual host set for the log is used when present, otherwise the stored
				// host string is split on commas.
				VirtualHostWrapper virtualHostWrapper = HostsManager.getInstance().getCachedHostsForLog(lbm.getId());
				if (virtualHostWrapper == null)
				{
					// default case
					String[] hosts = lbmHost.split(",");
					// Exact string match; with hosts "h1,h2", newHost "h2" returns false and "h3"
					// goes on to the update.
					for (String host : hosts)
					{
						if (host.equals(newHost))
						{
							return false;
						}
					}
				}
				else
				{
					if (virtualHostWrapper.contains(newHost))
					{
						return false;
					}
				}
			}
			try
			{
				// Appends to the list; "h1,h2" plus "h3" gives "h1,h2,h3".
				String updatedHost = StringUtil.isEmpty(lbmHost) ? newHost : lbmHost + "," + newHost;
				// In a cluster with useUpdateLogsHost on, the host is changed through the admin
				// bulk update; otherwise the log object is changed and saved again.
				if (Configuration.getInstance().isCluster() &&
					Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("virtualhost.useUpdateLogsHost", false))
				{
					SiteManagment.getAdminInstance().updateLogsHost(Collections.singletonList(lbm.getId()), updatedHost, null);
				}
				else
				{
					lbm.setHost(updatedHost);
					SiteManagment.getAdminInstance().addLogBrowser(lbm);
				}
				// A failed save is logged and reported as false, so callers do not add the host to
				// the wrapper.
				return true;
			}
			catch (Exception e)
			{
				log.error("Could not update log with virtual data. lbmId = " + lbm.getId() + ", newHost = " + newHost +
						  ", lbmHost = " + lbmHost, e);
			}
		}
		return false;
	}
	
	/**
	 * Raises a data collection alert for a child log whose adapter could not be loaded, naming the
	 * listener and the log.
	 */
	protected void sendListenerAdapterLoadErrorAlert(String fullLogName)
	{
		// The key includes the full log name, so each failing child log has its own alert key.
		String key = "dataStore_failedToLoadListenerAdapter_" + fullLogName;
		String policyId = "monitor_jobs_policy";
		
		String subject = "Critical data collection failure of " + listenerAccountInfoType + " " + 
				 "listener " + listenerAccountInfoName + " (" + listenerAccountInfoId + ")";
		String message = "Failed to collect listener log " + fullLogName;
		SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.JOBS, key, policyId, 
				"DefaultSystemAlertsTemplate", 2, "DATA_STORE_COLLECTION", message);
		HashMap<String, Object> extraData = new HashMap<String, Object>();
		extraData.put("ALERT_SUBJECT", subject);
		extraData.put("ALERT_CONTENT", message);
		alert.setExtraData(extraData);
		
		SystemAlertsManager.getInstance().addAlert(alert);
	}
	
	/**
	 * Gives a packet with references unset and no data source result.
	 */
	protected DataSourceResultDataPacket createEmptyDataPacket()
	{
		return createDataPacket(null, null, null);
	}
	
	/**
	 * Wraps a record and its source references into a packet for a child parser; with a null
	 * record the packet has no data source result, so callers calling getDataSourceResult need a
	 * record.
	 */
	protected DataSourceResultDataPacket createDataPacket(
			LogRecord record, DataReference sourceReference, DataSourceMetaData sourceMetaData)
	{
		DataSourceResultDataPacket dataPacket = new DataSourceResultDataPacket();
		
		dataPacket.setDsRef(sourceReference);
		dataPacket.setDsMetaData(sourceMetaData);
		
		LogDataSourceResult result = new LogDataSourceResult();
		if (record != null)
		{
			result.setDataReference(record.getDataReference());
			result.setValue(record.getOriginalData());
			result.setID(record.getSourceID());
			
			dataPacket.setDataSourceResult(result);
		}
		
		return dataPacket;
	}
	
	/**
	 * Copies the last packet references into the listener wrapper and merges in output from each
	 * child log touched in this response, or from all child logs once all data is consumed.
	 */
	@Override
	protected void updateWrapper(LogRecordPersistenciesWrapper wrapper)
	{
		if (wrapper instanceof ListenerLogRecordPersistenciesWrapper)
		{
			ListenerLogRecordPersistenciesWrapper listenerPersistenciesWrapper =
				(ListenerLogRecordPersistenciesWrapper)wrapper;
			// Last packet and multi-packet references are copied so the wrapper carries the
			// parser's position.
			listenerPersistenciesWrapper.setLastPacketDataRef(lastPacketDataRef);
			listenerPersistenciesWrapper.setLastPacketMetaData(lastPacketMetaData);
			listenerPersistenciesWrapper.setLastMultiDataRef(lastMultiDataRef);
			listenerPersistenciesWrapper.setLastMultiMetaData(lastMultiMetaData);
			
			if (this.currentResponseAdapters != null)
			{
				// After all input is consumed every known child is visited, so children with no
				// new records this response can still flush and mark their last persistency.
				if (this.allDataConsumed && this.adapters != null)
				{
					this.currentResponseAdapters.addAll(this.adapters.keySet());
				}
				
				ListenerStoreCollectionAdapterWrapper listenerCollectionWrapper = null;
				String logKey = null;
				
				for (Iterator<String> it = this.currentResponseAdapters.iterator(); it.hasNext() ;)
				{
					logKey = it.next();
					// A key whose load failed has no wrapper and is skipped.
					listenerCollectionWrapper = getStoreCollectionAdapterWrapper(logKey);
					if (listenerCollectionWrapper == null)
					{
						continue;
					}
					
					StoreCollectionAdapter listenerAdapter = listenerCollectionWrapper.getStoreCollectionAdapter();
					// Removed adapters are still added to the wrapper, but their parsers are not
					// run.
					listenerPersistenciesWrapper.addAdapter(logKey, listenerAdapter);
					
					if (listenerAdapter.isRemoved())
					{
						continue;
					}
					
					if (listenerCollectionWrapper != null)
					{
						// Children with their own parser are drained here; the others only have
						// their writer updated.
						if (listenerCollectionWrapper.isUseOwnParser())
						{
							DataSourceResultsParserRequest parserRequest = new DataSourceResultsParserRequest();
							DataSourceResultsParserResponse parserResponse = null;
							
							DataSourceResultsParser listenerParser = listenerAdapter.getParser();
							
							// A null packet with status -1 is pushed to tell the child parser
							// input has ended when the listener has consumed everything.
							if (allDataConsumed && !listenerParser.isAllDataConsumed())
							{
								listenerParser.pushDataPacket(null, null, -1);
							}
							
							// A fresh empty request is passed to the child parser.
							parserResponse = 
								listenerParser.nextWrapper(parserRequest);
							if (parserResponse != null)
							{
								List<LogRecordPersistenciesWrapper> wrappers = 
									parserResponse.getLogRecordPersistenciesWrappers();
								if (wrappers != null && wrappers.size() > 0)
								{
									LogRecordPersistenciesWrapper w = null;
									
									// Multiple wrappers are merged into the first; a failed merge
									// is logged and that wrapper's records are lost while the rest
									// continue.
									for (int i = 0; i < wrappers.size(); i++)
									{
										LogRecordPersistenciesWrapper tmp = wrappers.get(i);
										if (w == null)
										{
											w = tmp;
										}
										else
										{
											try
											{
												w.add(tmp);
											}
											catch (Exception e)
											{
												log.error("Failed to add wrapper for log " + logKey, e);
											}
										}
										
										// The data pattern is updated from the merged wrapper
										// after each merge step, when the child parser allows it.
										if (listenerParser.isAllowDataPatternUpdate())
										{
											listenerCollectionWrapper.updateLogDataPattern(w);
										}
										
										// Marking the current final persistency on each step
										// leaves the overall last one marked once the loop ends.
										if (allDataConsumed && (w != null) && (w.getSize() >= 1))
										{
											LogRecordPersistency lastPersistency = w.getLogRecordPersistency(w.getSize() - 1);
											lastPersistency.setLast(true);
										}
									}
									
									// Runs before the wrapper is added, so a held-back last record
									// does not reach the listener wrapper.
									checkForMultiLineDataConsumed(logKey,
										listenerCollectionWrapper, listenerAdapter, w);
									
									listenerPersistenciesWrapper.addLogRecordPersistenciesWrapper(logKey, w);
								}
							}
						}
						else
						{
							// For base-parsed children the writer is told to update its last
							// persistable item once all data is consumed.
							StoreCollectionWriter listenerWriter =
								listenerAdapter.getWriter();
							if ((listenerWriter != null) && this.allDataConsumed)
							{
								listenerWriter.updateLastPersistable();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Holds back the last record of a child wrapper that may still be waiting for more lines, by
	 * moving it into writer extra data, when multi-line support is on and the child uses partial
	 * patterns.
	 */
	protected void checkForMultiLineDataConsumed(String logKey,
		ListenerStoreCollectionAdapterWrapper listenerCollectionWrapper,
		StoreCollectionAdapter listenerAdapter, LogRecordPersistenciesWrapper w)
	{
		if (this.allDataConsumed && w != null && w.isHasNewData() &&
			Configuration.getInstance().getPropertiesManager().
			getPropertyAsBoolean("listeners.parser.multiline.enabled", false) &&
            listenerCollectionWrapper.isUsePartialPattern())
		{
			try
			{
				StoreCollectionWriter writer = listenerAdapter.getWriter();
				if (writer != null)
				{
					LogRecordPersistency lastLogRecordPersistency = w.getLastLogRecordPersistency();
					if (lastLogRecordPersistency instanceof LogRecordPersistencyWrapper)
					{
						LogRecordPersistencyWrapper lastLogRecordPersistencyWrapper =
								(LogRecordPersistencyWrapper)lastLogRecordPersistency;
						// The age of the last record decides the hold; e.g. created 10000 ms ago
						// with a 35000 ms wait means it is held.
						long readTime = lastLogRecordPersistencyWrapper.getCreatedTime();
						long diff = System.currentTimeMillis() - readTime;
						
						// The wrapper's own value wins when it is -1 or more; -2 on both falls
						// back to the configured default of 5000 ms.
						long wrapperWaitingTime = multiLineWaitingTime;
						if (listenerCollectionWrapper.getMultiLineWaitingTime() >= -1)
						{
							wrapperWaitingTime = listenerCollectionWrapper.getMultiLineWaitingTime();
						}
						
						long waitTime = (wrapperWaitingTime == -2) ? 
							Configuration.getInstance().getPropertiesManager().
								getPropertyAsLong("listeners.parser.multiline.waitTime", 5000) :
							wrapperWaitingTime;
						
						// A record read for the first time gets the configured extra time, by
						// default 30000 ms; 5000 becomes 35000. Reloaded records get only the base
						// wait.
						if (waitTime > 0 && !lastLogRecordPersistencyWrapper.isReload())
						{
							waitTime += Configuration.getInstance().getPropertiesManager().
									getPropertyAsLong("listeners.parser.multiline.waitTime.firstExtraTime", 30000);
						}
						
						// A wait of 0 or -1 disables holding; a negative age from clock changes
						// also skips it.
						if (waitTime > 0 && diff >= 0 && diff < waitTime)
						{
							LogRecordPersistency logRecordPersistency = w.removeLastLogRecordPersistency();
							if (logRecordPersistency != null)
							{
								// The held record is kept with its log id, key and current time
								// and flagged to force another collection, so
								// initFromSourceExtraData can push it back later.
								StoreCollectionCommitListenerExtraData extraData =
									new StoreCollectionCommitListenerExtraData(listenerAdapter.getLbmId(), logKey,
										logRecordPersistency, System.currentTimeMillis());
								extraData.setForceCollectionNeeded(true);
								
								writer.setSourceExtraData(extraData);
							}
						}
					}
				}
			}
			catch (Exception e)
			{}
		}
	}
	
	/**
	 * Returns null when no adapters have been registered yet.
	 */
	public ListenerStoreCollectionAdapterWrapper getStoreCollectionAdapterWrapper(String logKey)
	{
		if (adapters != null)
		{
			return adapters.get(logKey);
		}
		
		return null;
	}

	/**
	 * Registering also marks the key as part of the current response.
	 */
	public void addStoreCollectionAdapterWrapper(String logKey,
			ListenerStoreCollectionAdapterWrapper adapterWrapper)
	{
		if (adapters == null)
		{
			adapters = new HashMap<String, ListenerStoreCollectionAdapterWrapper>();
		}
		adapters.put(logKey, adapterWrapper);
		
		addResponseAdapter(logKey);
	}
	
	/**
	 * Creates the set if needed, since adapters can be registered before the first nextWrapper
	 * call.
	 */
	protected void addResponseAdapter(String logKey)
	{
		if (this.currentResponseAdapters == null)
		{
			this.currentResponseAdapters = new HashSet<String>();
		}
		
		this.currentResponseAdapters.add(logKey);
	}
	
	/**
	 * Returns null when no info has been cached yet.
	 */
	public StoreCollectionAdapterInfo getStoreCollectionAdapterInfo(String logKey)
	{
		if (adapterInfos != null)
		{
			return adapterInfos.get(logKey);
		}
		
		return null;
	}

	public void addStoreCollectionAdapterInfo(String logKey,
			StoreCollectionAdapterInfo adapterInfo)
	{
		if (adapterInfos == null)
		{
			adapterInfos = new HashMap<String, StoreCollectionAdapterInfo>();
		}
		adapterInfos.put(logKey, adapterInfo);
	}
	
	/**
	 * Takes the source references from the persistency and checks them with canAddData, passing
	 * logName as the cache key.
	 */
	public boolean canAddLogRecordPersistency(StoreCollectionAdapter listenerAdapter,
			LogRecordPersistency logRecordPersistency, String logName, LogRecord record)
	{
		DataReference logRecordPersistencySourceRef =
			logRecordPersistency.getSourceDataReference();
		DataSourceMetaData logRecordPersistencySourceMetaData =
			logRecordPersistency.getSourceMetaData();
		
		return canAddData(listenerAdapter, logRecordPersistencySourceRef,
				logRecordPersistencySourceMetaData, logName, record);
	}
	
	/**
	 * Returns true when the data can go to the child adapter: cached approval, no references, no
	 * committed position, or a reference at or after the reader's commit; false when a filter
	 * rejects the record or the reference is before the commit.
	 */
	public boolean canAddData(StoreCollectionAdapter listenerAdapter,
			DataReference dataRef, DataSourceMetaData metaData, String logKey,
			LogRecord record)
	{
		StoreCollectionAdapterInfo listenerAdapterInfo = getStoreCollectionAdapterInfo(logKey);
		
		if (listenerAdapterInfo != null && listenerAdapterInfo.canAddLogRecordPersistency)
		{
			return true;
		}
		
		// References are compared until one comparison for this key has passed.
		boolean shouldCompareDataRefs =
			listenerAdapterInfo == null || !listenerAdapterInfo.dataRefsOk;
		
		if (metaData != null && dataRef != null)
		{
			boolean useFilterCollection = false;
			
			// The filter runs only when a record is passed; getLogRecordPersistency passes null,
			// so only references are checked there.
			if (record != null)
			{
				DataSourceResultsParser listenerParser = listenerAdapter.getParser();
				if (listenerParser != null)
				{
					FilterCollection filterCollection = listenerParser.getFilterCollection();
					useFilterCollection = (filterCollection != null);
					if (filterCollection != null)
					{
						if (!filterCollection.isRecordAccepted(record))
						{
							return false; // If record not accepted, data refs are not compared
						}
					}
				}
			}
			
			if (shouldCompareDataRefs)
			{
				StoreDataSourceReader listenerReader = listenerAdapter.getReader();
				if (listenerReader != null)
				{
					LogFileDataCommit readerDataCommit = listenerReader.getDataCommit();
					// A reader with no commit has read nothing yet, so any data is accepted and
					// the key is cached as checked.
					if (readerDataCommit == null)
					{
						if (listenerAdapterInfo == null)
						{
							listenerAdapterInfo = new StoreCollectionAdapterInfo();
							addStoreCollectionAdapterInfo(logKey, listenerAdapterInfo);
						}
						listenerAdapterInfo.dataRefsOk = true;
						// With a filter, full approval is not cached, so later records still run
						// through the filter.
						if (!useFilterCollection)
						{
							listenerAdapterInfo.canAddLogRecordPersistency = true;
						}
						
						return true;
					}
					else
					{
						DataReference listenerSourceRef = 
									readerDataCommit.getSourceDataRef();
						DataSourceMetaData listenerSourceMetaData = readerDataCommit.getSourceMetaData();
						// Only file references are compared; other kinds fall through and are
						// accepted.
						if (dataRef instanceof FileDataReference &&
								metaData instanceof FileDataSourceMetaData &&
								listenerSourceRef instanceof FileDataReference &&
								listenerSourceMetaData instanceof FileDataSourceMetaData)
						{
							FileDataReference sourceDataRef =
								(FileDataReference)dataRef;
							FileDataSourceMetaData sourceMetaData =
								(FileDataSourceMetaData)metaData;
							FileDataReference listenerDataRef =
								(FileDataReference)listenerSourceRef;
							FileDataSourceMetaData listenerMetaData =
								(FileDataSourceMetaData)listenerSourceMetaData;
							
							int compare = ListenersUtil.compareListenerDataRefs(
								sourceDataRef, sourceMetaData, listenerDataRef, listenerMetaData);
							// A result of zero or more accepts the data; below zero means the
							// reader has already committed past it.
							if (compare >= 0)
							{
								if (listenerAdapterInfo == null)
								{
									listenerAdapterInfo = new StoreCollectionAdapterInfo();
									addStoreCollectionAdapterInfo(logKey, listenerAdapterInfo);
								}
								
								listenerAdapterInfo.dataRefsOk = true;
								if (!useFilterCollection)
								{
									listenerAdapterInfo.canAddLogRecordPersistency = true;
								}
								
								return true;
							}
							else
							{
								return false;
							}
						}
					}
				}
			}
			
			if (listenerAdapterInfo != null && !listenerAdapterInfo.canAddLogRecordPersistency)
			{
			}
			
			// Accepted when the reader is missing, the references are not file-based, or
			// references were already checked.
			return true;
		}
		else
		{
			// Without both a reference and metadata, nothing can be checked and the data is
			// accepted.
			return true;
		}
	}
	
	/**
	 * Turns a raw record into a wrapper holding its data, log name, key, host and tags, trying the
	 * dynamic factory, then the custom handler, then built-in handlers by application name or the
	 * plugin handler; null means no handler applied.
	 */
	protected ListenerLogRecordWrapper transformRecord(LogRecord record)
	throws Exception
	{
		// Each stage is used only if it returns a result; a null lets the next stage try.
		if (dynamicFactory != null)
		{
			GeneralListenerRecordHandler handler = 
				dynamicFactory.getGeneralListenerRecordHandlerPerRecord(record, logNameExtractor);
			if (handler != null)
			{
				ListenerLogRecordWrapper result = handler.transformRecord(record, logNameExtractor);
				if (result != null)
				{
					return result;
				}
			}
		}
		
		if (isCustomHandler())
		{
			ListenerLogRecordWrapper result = customHandler.transformRecord(record, logNameExtractor);
			if (result != null)
			{
				return result;
			}
		}
		
		// Built-in handlers need the application name column plus a message, log name or log key
		// column.
		if ((applicationNameColumnIndex != -1) &&
			((messageColumnIndex != -1) || (logNameColumnIndex != -1) || (logKeyColumnIndex != -1)))
		{
			Object obj = record.getFieldAt(applicationNameColumnIndex);
			// Only application names starting with "zalmerio" pick a built-in handler; other
			// values return null.
			if ((obj instanceof String) && ((String)obj).startsWith("zalmerio"))
			{
				String appName = (String)obj;
				
				ListenerRecordHandler recordHandler = null;
				
				if (recordHandlers == null)
				{
					recordHandlers = new HashMap<>();
				}
				else
				{
					recordHandler = recordHandlers.get(appName);
				}
				
				// The handler for an application name is created once, given the column indexes
				// and cached.
				if (recordHandler == null)
				{
					recordHandler = ListenerRecordHandler.getRecordHandler(appName);
					if (recordHandler != null)
					{
						recordHandler.setMessageColumnIndex(messageColumnIndex);
						recordHandler.setLogNameColumnIndex(logNameColumnIndex);
						recordHandler.setLogKeyColumnIndex(logKeyColumnIndex);
						recordHandler.setHostNameColumnIndex(hostNameColumnIndex);
						recordHandlers.put(appName, recordHandler);
					}
				}
				
				if (recordHandler != null)
				{
					return recordHandler.transformRecord(record, logNameExtractor);
				}
			}
		}
		else if (isPlugin)
		{
			// The plugin handler is found in the map filled by init.
			ListenerRecordHandler pluginRecordHandler = recordHandlers.get("pluginRecordHandler");
			if (pluginRecordHandler != null)
			{
				return pluginRecordHandler.transformRecord(record, logNameExtractor);
			}
		}
		
		return null;
	}

	/**
	 * Per log key results of canAddData: dataRefsOk means a reference check passed,
	 * canAddLogRecordPersistency means later data is accepted without checks.
	 */
	public static class StoreCollectionAdapterInfo
	{
		public boolean dataRefsOk = false;
		public boolean canAddLogRecordPersistency = false;
		
		public StoreCollectionAdapterInfo()
		{}
	}
	
	public AdapterCollectionRequest getAdapterRequest()
	{
		return adapterRequest;
	}

	public void setAdapterRequest(AdapterCollectionRequest adapterRequest)
	{
		this.adapterRequest = adapterRequest;
	}
	
	public LogNameExtractor getLogNameExtractor()
	{
		return logNameExtractor;
	}

	public void setLogNameExtractor(LogNameExtractor logNameExtractor)
	{
		this.logNameExtractor = logNameExtractor;
	}
	
	/**
	 * Closes the backup writer and every child adapter before the base close.
	 */
	@Override
	public boolean close()
	{
		if (backupWriter != null)
		{
			backupWriter.close();
		}
		
		if (adapters != null)
		{
			Iterator<ListenerStoreCollectionAdapterWrapper> it = adapters.values().iterator();
			while (it.hasNext())
			{
				ListenerStoreCollectionAdapterWrapper listenerWrapper = it.next();
				if (listenerWrapper != null)
				{
					StoreCollectionAdapter adapter = listenerWrapper.getStoreCollectionAdapter();
					if (adapter != null)
					{
						adapter.close();
					}
				}
			}
		}
		
		return super.close();
	}
	
	public GeneralListenerRecordHandler getCustomHandler()
	{
		return customHandler;
	}

	public void setCustomHandler(GeneralListenerRecordHandler customHandler)
	{
		this.customHandler = customHandler;
	}
	
	protected boolean isCustomHandler()
	{
		return (customHandler != null);
	}
	
	/**
	 * Rebuilds child adapters from extra data saved at the last commit, one per child log entry in
	 * the multi-listener map; other extra data types are ignored.
	 */
	@Override
	protected void updateSourceExtraData(Serializable sourceExtraData)
	{
		if (sourceExtraData instanceof StoreCollectionCommitMultiListenersExtraData)
		{
			StoreCollectionCommitMultiListenersExtraData extraData =
				(StoreCollectionCommitMultiListenersExtraData)sourceExtraData;
			Map<String, StoreCollectionCommitListenerExtraData> listenersLogsExtraDataMap =
				extraData.getListenersLogsExtraDataMap();
			if (listenersLogsExtraDataMap != null && !listenersLogsExtraDataMap.isEmpty())
			{
				ListenersManager listenersManager = ListenersManager.getInstance();
				
				for (Iterator<StoreCollectionCommitListenerExtraData> it =
					listenersLogsExtraDataMap.values().iterator(); it.hasNext();)
				{
					StoreCollectionCommitListenerExtraData value = it.next();
					initFromSourceExtraData(listenersManager, value);
				}
			}
		}
	}
	
	/**
	 * Builds the adapter for one child log from its saved extra data and pushes any held record
	 * back into its parser; returns false only when the adapter wrapper cannot be initialized.
	 */
	protected boolean initFromSourceExtraData(ListenersManager listenersManager,
		StoreCollectionCommitListenerExtraData extraData)
	{
		StoreCollectionAdapter listenerAdapter = null;
		
		// The saved log id names the child log, and the saved source key becomes the adapter's log
		// key.
		String listenerLbmId = extraData.getLogId();
		StoreCollectionAdapterExecutionWrapper listenerCollectionAdapterExecutionWrapper =
			new StoreCollectionAdapterExecutionWrapper();
		
		listenerCollectionAdapterExecutionWrapper.setLbmId(listenerLbmId);
		listenerCollectionAdapterExecutionWrapper.setExecutionId(executionId);
		
		if (listenerAccountInfoType != null && 
			(listenerAccountInfoType.equals("webappListener") || 
			listenerAccountInfoType.equals("httpListener") || 
			listenerAccountInfoType.equals("sapListener")) &&
			isAllowDynamic)
		{
			listenerCollectionAdapterExecutionWrapper.setAllowDataPatternUpdate(true);
		}
		
		listenerCollectionAdapterExecutionWrapper.setAllowDataLbmFileDeletion(false);
		
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(listenerLbmId);
		if (logInfo != null)
		{
			LbmPersistencyInfo lbmPersistencyInfo = logInfo.getLbmPersistencyInfo();
			if (lbmPersistencyInfo != null)
			{
				String dataFilterQuery = lbmPersistencyInfo.getDataFilterQuery();
				if (dataFilterQuery != null)
				{
					listenerCollectionAdapterExecutionWrapper.setDataFilterQuery(dataFilterQuery);
				}
			}
		}
		
		boolean wrapperInit = listenerCollectionAdapterExecutionWrapper.init();
		if (wrapperInit)
		{
			boolean workersInit = listenerCollectionAdapterExecutionWrapper.initWorkers();
			if (workersInit)
			{
				listenerAdapter = listenerCollectionAdapterExecutionWrapper.getStoreCollectionAdapter();
				if (listenerAdapter != null)                  
				{
					// Restored adapters use their own parser and partial patterns, since only such
					// adapters hold records back.
					ListenerStoreCollectionAdapterWrapper listenerAdapterWrapper =
						new ListenerStoreCollectionAdapterWrapper(listenerAdapter, true);
					listenerAdapterWrapper.setUsePartialPattern(true);
					
					if (listenerAccountInfoType != null &&
						(listenerAccountInfoType.equals("webappListener") ||
						 listenerAccountInfoType.equals("httpListener") ||
						 listenerAccountInfoType.equals("sapListener")))
					{
						ListenerAccountInfo listenerAccountInfo = listenersManager.getListenerAccountInfo(listenerAccountInfoId);
						LogBrowsingManager childLbm = null;
						try
						{
							childLbm = SiteManagment.getInstance().getLogBrowserManager(listenerLbmId);
						}
						catch (Exception e)
						{
							log.error("initFromSourceExtraData Failed to get log " + listenerLbmId, e);
						}
						if (childLbm != null)
						{
							listenerAdapterWrapper.updateFromLbm(childLbm, "json", listenerAccountInfo);
						}
					}
					
					// Registering puts the key in the current response set, so the next
					// updateWrapper drains this child.
					addStoreCollectionAdapterWrapper(extraData.getSourceKey(), listenerAdapterWrapper);	
					
					StoreCollectionCommitLogExtraData lastCommitExtraData =
						listenerAdapter.getParser().getLastCommitExtraData();
					// Existing commit data in the child parser takes priority; the saved extra
					// data is used only when it has none.
					if (lastCommitExtraData == null)
					{
						lastCommitExtraData = extraData;
						listenerAdapter.getParser().setLastCommitExtraData(lastCommitExtraData);
					}
					
					if (lastCommitExtraData != null)
					{
						LogRecordPersistency persistency =
							lastCommitExtraData.getLogRecordPersistency();
						// Only a full persistency wrapper carries the original record, so only
						// then is a packet rebuilt.
						if (persistency instanceof LogRecordPersistencyWrapper)
						{
							LogRecordPersistencyWrapper logRecordPersistency =
								(LogRecordPersistencyWrapper)persistency;
							
							DataSourceResultDataPacket dataPacket = 
								createDataPacket(logRecordPersistency.getRecord(),
										 		 logRecordPersistency.getSourceDataReference(),
										 		 logRecordPersistency.getSourceMetaData());
							
							LogDataSourceResult result = dataPacket.getDataSourceResult();									
							String sourceId = result.getID();
							// The held record is pushed back so the child parser can join it with
							// the lines that follow.
							listenerAdapter.getParser().pushDataPacket(dataPacket, sourceId, this.readerStatus);
						}
					}
				}
				else
				{
					log.error("initFromSourceExtraData Listener adapter of " + listenerLbmId + " is NULL", new Throwable());
				}
			}
			else
			{
				log.error("initFromSourceExtraData Failed to initialize workers of log " + listenerLbmId, new Throwable());
				if (listenerCollectionAdapterExecutionWrapper.getStoreCollectionAdapter() != null)
				{
					listenerCollectionAdapterExecutionWrapper.getStoreCollectionAdapter().close();
				}
			}
		}
		else
		{
			log.error("initFromSourceExtraData Failed to initialize listener collection adapter of " + listenerLbmId, new Throwable());
			// A missing or unreadable log counts as not existing.
			boolean logExists = false;
			try
			{
				LogBrowsingManager logBrowserManager = SiteManagment.getInstance().getLogBrowserManager(listenerLbmId);
				logExists = logBrowserManager != null;
			}
			catch (Exception e) 
			{
				// nothing to do here
			}
			// For a deleted child log the adapter is kept but marked removed, so updateWrapper
			// lists it without parsing; for an existing log it is closed.
			if (!logExists)
			{
				listenerAdapter = listenerCollectionAdapterExecutionWrapper.getStoreCollectionAdapter();
				if (listenerAdapter != null)
				{
					ListenerStoreCollectionAdapterWrapper listenerAdapterWrapper =
							new ListenerStoreCollectionAdapterWrapper(listenerAdapter, true);
					
					listenerAdapter.setRemoved();
					
					addStoreCollectionAdapterWrapper(extraData.getSourceKey(), listenerAdapterWrapper);
				}
			}
			else
			{
				if (listenerCollectionAdapterExecutionWrapper.getStoreCollectionAdapter() != null)
				{
					listenerCollectionAdapterExecutionWrapper.getStoreCollectionAdapter().close();
				}
			}
			
			// Init failure returns false whatever was done with the adapter.
			return false;
		}
		
		return true;
	}
}
