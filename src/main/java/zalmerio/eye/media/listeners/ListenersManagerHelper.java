/*
 * Static helpers around listener accounts: they pick display and default names, build persistency
 * paths, create cron schedules, create and register listener logs, prune old listener data files,
 * broadcast listener changes to the cluster and group listener logs by collection policy. Most
 * methods read state through the ListenersManager, SiteManagment and Configuration singletons
 * rather than holding their own. The only state kept here is the listenersSourceDataRemoval map,
 * which throttles file pruning per key. Listener log ids are built as "<base>_<millis>" in
 * createListenerLbm, and getListenerLogIdFromId strips that suffix again.
 */
package zalmerio.eye.media.listeners;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.quartz.CronTrigger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.ListenerLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBuilderCreatorInfo;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.listeners.ListenerDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.records.ColumnDataPatternExtractorInitRequest;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.httplistener.HttpJsonConfiguration;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.httplistener.HttpListenersManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.scheduler.ListenerJob;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.log.LogTemplate;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.eye.util.cluster.com.client.producers.data.ClusterConfigurationWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.UpdateClusterConfigurationProducerHandler;
import zalmerio.eye.util.naming.ColumnNamePattern;

public class ListenersManagerHelper {
	/**
	 * Sentinel processing-node value meaning "process on the node the listener is assigned to";
	 * getListenerLogsByCollectionPolicies swaps it for the account's assigned node.
	 */
	public final static String LISTENING_NODE = "listeningNode";
	
	protected final static Logger log = Logger
	.getLogger(ListenersManagerHelper.class);
	
	/**
	 * Last pruning time per key, where the key is an explicit data path or a listener account info
	 * id. Entries are added on the first removeOldListenerFiles call for a key and never removed
	 * here.
	 */
	protected final static HashMap<String, ListenerAccountInfoWrapper> listenersSourceDataRemoval = new HashMap<String, ListenerAccountInfoWrapper>();
	
	/**
	 * Read once when the class loads; removeOldListenerFiles reads the same property again on
	 * every call, so later property changes reach pruning but not this field.
	 */
	public final static long listenersSourceRemovalInterval = Configuration
			.getInstance().getPropertiesManager().getPropertyAsLong(
					"listeners.sourceRemovalInterval", 10 * 60 * 1000);
	
	/**
	 * Both flags are read once at class load and control whether the HTTP and SAP types are
	 * offered by getListenerDatas.
	 */
	public final static boolean httpListenersEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.httpListeners.enabled", false);
	public final static boolean sapListenersEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.sapListeners.enabled", false);

	/**
	 * True for ids such as "*internal...listener..." where "listener" may appear anywhere after
	 * the prefix; a null id throws NullPointerException.
	 */
	public static boolean isInternalListenerLbm(String lbmId) {
		return lbmId.startsWith("*internal") && lbmId.indexOf("listener") != -1;
	}
	
	/**
	 * Maps built-in type keys to their UI labels and falls back to the listener plugin metadata;
	 * null or an unknown type gives "".
	 */
	public static String getListenerDisplayName(String type) {
		if (type == null)
			return "";
		if (type.equals("syslogUdpServer"))
			return "Syslog UDP";
		if (type.equals("syslogTcpServer"))
			return "Syslog TCP";
		if (type.equals("httpListener"))
			return "HTTP Listener";
		if (type.equals("sapListener"))
			return "SAP Listener";
		if (type.equals("webappListener"))
			return "WebApp Listener";
		if (type.equals("zalmerioListener"))
			return "ZalmeRio Listener";
		if (type.equals("netflowServer"))
			return "NetFlow";
		if(isPluginType(type)) {
			return getPluginListenerDisplayName(type);
		}
		return "";
	}
	
	/**
	 * Returns the first plugin whose id equals the type, or "" when no plugin matches.
	 */
	private static String getPluginListenerDisplayName(String type) {
		String name = "";
		for (PluginSubpartMetadata metadata : PluginManager.getInstance()
				.getAvailablePluginsByType(PluginSubtypes.Listener)) {
			if (metadata.getId().equals(type)) {
				return metadata.getDisplayName();
			}
		}
		return name;
	}

	/**
	 * Built-in types get the same labels as getListenerDisplayName; only plugin types can differ,
	 * because they use the plugin's short display name.
	 */
	public static String getListenerShortDisplayName(String type) {
		if (type == null)
			return "";
		if (type.equals("syslogUdpServer"))
			return "Syslog UDP";
		if (type.equals("syslogTcpServer"))
			return "Syslog TCP";
		if (type.equals("httpListener"))
			return "HTTP Listener";
		if (type.equals("sapListener"))
			return "SAP Listener";
		if (type.equals("webappListener"))
			return "WebApp Listener";
		if (type.equals("zalmerioListener"))
			return "ZalmeRio Listener";
		if (type.equals("netflowServer"))
			return "NetFlow";
		if(isPluginType(type)) {
			return getPluginListenerShortDisplayName(type);
		}
		return "";
	}
	
	/**
	 * Same lookup as getPluginListenerDisplayName but returns the plugin's short display name.
	 */
	private static String getPluginListenerShortDisplayName(String type) {
		String name = "";
		for (PluginSubpartMetadata metadata : PluginManager.getInstance()
				.getAvailablePluginsByType(PluginSubtypes.Listener)) {
			if (metadata.getId().equals(type)) {
				return metadata.getShortDisplayName();
			}
		}
		return name;
	}

	/**
	 * Gives a base name per type, then passes it through validateListenerName so that a new
	 * listener does not take an existing name.
	 */
	public static String getDefaultListenerName(String type) {
		if (type == null)
			return "";
		if (type.equals("syslogUdpServer")) {
			String name = "Syslog UDP";
			return validateListenerName(name);
		}
		if (type.equals("syslogTcpServer")) {
			String name = "Syslog TCP";
			return validateListenerName(name);
		}
		if (type.equals("netflowServer")) {
			String name = "NetFlow";
			return validateListenerName(name);
		}
		if (type.equals("httpListener")) {
			String name = "HTTP Listener";
			return validateListenerName(name);
		}
		if (type.equals("sapListener")) {
			String name = "SAP Listener";
			return validateListenerName(name);
		}
		if (type.equals("webappListener")) {
			String name = "WebApp Listener";
			return validateListenerName(name);
		}
		if (type.equals("zalmerioListener")) {
			String name = "Zalmerio Listener";
			return validateListenerName(name);
		}
		if(isPluginType(type)) {
			String name = getPluginListenerDefaultName(type);
			return validateListenerName(name);
		}
		return "";
	}
	
	/**
	 * No early return, so if several plugins share the id, the last one in the list supplies the
	 * name.
	 */
	private static String getPluginListenerDefaultName(String type) {
		String name = "";
		for (PluginSubpartMetadata metadata : PluginManager.getInstance()
				.getAvailablePluginsByType(PluginSubtypes.Listener)) {
			if (metadata.getId().equals(type)) {
				name =  metadata.getDisplayName();
			}
		}
		return name;
	}

	/**
	 * Log names differ from listener names for the JSON-based types ("HTTP JSON", "SAP JSON");
	 * zalmerioListener has no entry here and gets "".
	 */
	public static String getDefaultListenerLogName(String type) {
		if (type == null)
			return "";
		if (type.equals("syslogUdpServer"))
			return "Syslog UDP";
		if (type.equals("syslogTcpServer"))
			return "Syslog TCP";
		if (type.equals("netflowServer"))
			return "NetFlow";
		if (type.equals("httpListener"))
			return "HTTP JSON";
		if (type.equals("sapListener"))
			return "SAP JSON";
		if (type.equals("webappListener"))
			return "WebApp Listener";
		if(isPluginType(type)) {
			return getPluginListenerDisplayName( type);
		}
		return "";
	}

	/**
	 * Returns the name unchanged unless a listener already has exactly that name, in which case it
	 * appends one more than the highest numeric suffix. Example with "Syslog UDP" and "Syslog UDP
	 * 2" existing: the first sets n to 0 and nameExists, the second sets n to 2, so the result is
	 * "Syslog UDP 3".
	 */
	public static String validateListenerName(String name) {
		final ListenersManager listenersManager = ListenersManager.getInstance();
		List<ListenerAccountInfo> infos = listenersManager.getAllListenerAccountInfos();
		if (infos != null) {
			boolean nameExists = false;
			int n = -1;
			Pattern p = Pattern.compile("\\d+");
			for (int i = 0; i < infos.size(); i++) {
				ListenerAccountInfo info = infos.get(i);
				String infoName = info.getName();
				// Prefix matching also catches names such as "Syslog UDPX"; a non-numeric
				// remainder only lifts n from -1 to 0.
				if(infoName.startsWith(name)) {
					String tmp = infoName.substring(name.length()).trim();
					Matcher m = p.matcher(tmp);
					if(m.matches()) {
						int v = Integer.parseInt(m.group());
						if(v > n) {
							n = v;
						}					
					} else {
						// A bare or non-numeric match counts as suffix 0, so a single existing
						// "NetFlow" yields "NetFlow 1".
						if(n==-1) {
							n = 0;
						}
					}
				} 
				if(infoName.equals(name)) {
					nameExists = true;
				}
			}
			// If only numbered names exist (for example "NetFlow 2" but no "NetFlow"), nameExists
			// stays false and the plain name is returned.
			if(nameExists && n >= 0) {
				return name + " " + (n+1);
			}
		}
		return name;
	}
	
	/**
	 * Every known type, plugins included, gets the same path with the ${zalmerio.root.path}
	 * placeholder unresolved; removeOldListenerFiles resolves such placeholders with
	 * replaceWithEnvVariables.
	 */
	public static String getDefaultListenerPersistencyPath(String type) {
		if (type == null)
			return "";
		if (type.equals("syslogUdpServer"))
			return "${zalmerio.root.path}data/internal";
		if (type.equals("syslogTcpServer"))
			return "${zalmerio.root.path}data/internal";
		if (type.equals("httpListener"))
			return "${zalmerio.root.path}data/internal";
		if (type.equals("sapListener"))
			return "${zalmerio.root.path}data/internal";
		if (type.equals("webappListener"))
			return "${zalmerio.root.path}data/internal";
		if (type.equals("zalmerioListener"))
			return "${zalmerio.root.path}data/internal";
		if (type.equals("netflowServer"))
			return "${zalmerio.root.path}data/internal";
		if(isPluginType(type)) {
			return "${zalmerio.root.path}data/internal";
		}

		return "";
	}

	/**
	 * Load splitting is off unless listeners.loadSplits.enabled is set. When it is, the result is
	 * BY_SERVER if the account defines a "Source Device" column pattern, or failing that a "Remote
	 * Host" one; otherwise it stays NONE.
	 */
	public static ListenersManager.LOAD_SPLIT_TYPE getListenerAccountInfoSplitType(ListenerAccountInfo listenerAccountInfo) {
		ListenersManager.LOAD_SPLIT_TYPE result = ListenersManager.LOAD_SPLIT_TYPE.NONE;
		boolean splitsEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.loadSplits.enabled", false);
		if(splitsEnabled) {
			if(listenerAccountInfo != null && listenerAccountInfo.getListenerAccount() != null) {
				ListenerAccount listenerAccount = listenerAccountInfo.getListenerAccount();
				ColumnNamePattern serverColumnNamePattern = listenerAccount.getColumnNamePattern("Source Device");
				if(serverColumnNamePattern == null) {
					serverColumnNamePattern = listenerAccount.getColumnNamePattern("Remote Host");
				}
				if(serverColumnNamePattern != null) {
					result = ListenersManager.LOAD_SPLIT_TYPE.BY_SERVER;
				}
			}
		}
		return result;
	}
	
	/**
	 * Gives the per-type subdirectory used under the persistency path: the syslog types share
	 * "syslog", the three HTTP-style types share "http", and a plugin type uses its own id. Any
	 * other type gives null, which makes getListenerAccountInfoPersistencyPathInfo return null.
	 */
	public static String getPersistencyDirectory(ListenerAccountInfo listenerAccountInfo) {
		if(listenerAccountInfo != null) {
			String type = listenerAccountInfo.getType();
			if(type != null) {
				if(type.equals("syslogUdpServer") || type.equals("syslogTcpServer")) {
					return "syslog";
				} else if(type.equals("httpListener") || type.equals("sapListener") || type.equals("webappListener")) {
					return "http";
				} else if(type.equals("zalmerioListener")) {
					return "zalmerio";
				} else if(type.equals("netflowServer")) {
					return "netflow";
				} else {
					if(isPluginType(type)) {
						return type;
					}
				}
			}
		}
		return null;

	}

	/**
	 * Returns only the directory part of the path info, or null when no path can be built.
	 */
	public static String getListenerAccountInfoPersistencyPath(ListenerAccountInfo listenerAccountInfo, ListenerAccount acc) {
		String[] info = getListenerAccountInfoPersistencyPathInfo(listenerAccountInfo, listenerAccountInfo.getListenerAccount());
		if(info != null && info.length == 2) {
			return info[0];
		}
		return null;
	}

	public static String getListenerAccountInfoPersistencyPath(ListenerAccountInfo listenerAccountInfo) {
		String[] pathInfo = getListenerAccountInfoPersistencyPathInfo(listenerAccountInfo, listenerAccountInfo.getListenerAccount());
		if(pathInfo != null && pathInfo.length == 2) {
			return pathInfo[0];
		}
		return null;
	}
	
	/**
	 * Convenience overload that uses the account attached to the info.
	 */
	public static String[] getListenerAccountInfoPersistencyPathInfo(ListenerAccountInfo listenerAccountInfo) {
		return getListenerAccountInfoPersistencyPathInfo(listenerAccountInfo, listenerAccountInfo.getListenerAccount());
	}

	/**
	 * Builds {directory, file name} as persistencyPath/typeDirectory/name. Example: name "My
	 * Listener-1" becomes "My_Listener_1", and with a path of "${zalmerio.root.path}data/internal"
	 * a syslog listener gets "${zalmerio.root.path}data/internal/syslog/My_Listener_1".
	 */
	public static String[] getListenerAccountInfoPersistencyPathInfo(ListenerAccountInfo listenerAccountInfo, ListenerAccount acc) {
		String name = listenerAccountInfo.getName();
		// Without a name the raw id is used as the last path segment and is not sanitized.
		if(name == null || name.length() == 0) {
			name = listenerAccountInfo.getId();
		} else {
			name = name.replaceAll("\\W+", "_");
		}
		// A null account argument falls back to the one held by the info.
		if(acc == null) {
			acc = listenerAccountInfo.getListenerAccount();
		}
		if(acc != null) {
			String persistencyPath = acc.getPersistencyPath();
			String typeDirectory = getPersistencyDirectory(listenerAccountInfo);
			// Returns null when the account has no persistency path or the type has no directory
			// mapping.
			if(persistencyPath != null && typeDirectory != null) {
				String path = persistencyPath + "/" + typeDirectory + "/" + name;
				String fileName = acc.getPersistencyFile();
				return new String[] {path, fileName};
			}
		}
		return null;
	}

	/**
	 * True when any available listener plugin has this id; the loop scans all plugins even after a
	 * match.
	 */
	public static boolean isPluginType(String type) {
		boolean found = false;
		for (PluginSubpartMetadata metadata : PluginManager.getInstance()
				.getAvailablePluginsByType(PluginSubtypes.Listener)) {
			if (metadata.getId().equals(type)) {
				found = true;
			}
		}
		return found;
	}

	public static List<ListenerData> getListenerDatas(UserContext userContext) {
		return getListenerDatas(userContext, false);
	}

	/**
	 * The logloud variant offers only the WebApp listener; otherwise the syslog and zalmerio types
	 * are always offered, and HTTP and SAP only when their flags are set. NetFlow and every plugin
	 * type are appended in both cases.
	 */
	public static List<ListenerData> getListenerDatas(UserContext userContext, boolean logloud) {
		List<String> types = new ArrayList<String>();
		if(logloud) {
			types.add("webappListener");
		} else {
			types.add("syslogUdpServer");
			types.add("syslogTcpServer");
			if (httpListenersEnabled) {
				types.add("httpListener");
			}
			types.add("zalmerioListener");
			if (sapListenersEnabled) {
				types.add("sapListener");
			}
		}

		if (Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("listeners.netflow.enable", false)) {
			types.add("netflowServer");
		}
		for (PluginSubpartMetadata metadata : PluginManager.getInstance()
				.getAvailablePluginsByType(PluginSubtypes.Listener)) {
			types.add(metadata.getId());
		}
		return getListenerDatas(userContext, types);
	}

	/**
	 * Builds one ListenerData per requested type, keeping the order of the type list.
	 */
	public static List<ListenerData> getListenerDatas(UserContext userContext, List<String> types) {
		List<ListenerData> listenerDatas = new ArrayList<ListenerData>();
		for (int i = 0; i < types.size(); i++) {
			String type = types.get(i);
			ListenerData listenerData = getListenerData(userContext, type);
			if(listenerData != null) {
				listenerDatas.add(listenerData);
			}
		}
		return listenerDatas;
	}

	/**
	 * Each entry combines the type's labels with the listener account infos that the user context
	 * can see for that type.
	 */
	public static ListenerData getListenerData(UserContext userContext, String type) {
		ListenerData data = new ListenerData();
		data.setType(type);
		data.setName(ListenersManagerHelper.getListenerDisplayName(type));
		data.setShortName(ListenersManagerHelper.getListenerShortDisplayName(type));

		List listenerAccountInfos = ListenersManager.getInstance().getListenerAccountInfos(userContext,	type);
		data.setListenerAccountInfos(listenerAccountInfos);
		return data;
	}

	/**
	 * Returns a two-element array: the cron expression and its display text.
	 */
	public static String[] getCronExpressionInfo(ListenerAccountInfo listenerAccountInfo) {
		XpoScheduledOperation schedOp = null;
		String currentCronExpression = "";
		String currentCronExpressionText = "None";
		if(schedOp == null) {
			currentCronExpression = "none";
		} else {
			CronTrigger trigger = (CronTrigger)schedOp.getTriggers().get(0);
			currentCronExpression = trigger.getCronExpression();
			// The listeners.<type>.refreshRates property is a ";"-separated list of
			// expression=text pairs, for example "0 0/5 * * * ?=Every 5 minutes"; the text of the
			// first pair whose expression equals the current one is used.
			String cronExpressionsLisrStr = Configuration.getInstance().getPropertiesManager().getProperty("listeners." + listenerAccountInfo.getType() + ".refreshRates");
			if(cronExpressionsLisrStr != null && cronExpressionsLisrStr.length() > 0) {
				String[] cronExpressionsList = cronExpressionsLisrStr.split(";");
				if(cronExpressionsList != null && cronExpressionsList.length > 0) {
					for (int i = 0; i < cronExpressionsList.length; i++) {
						String tmp[] = cronExpressionsList[i].split("=");
						if(tmp != null && tmp.length == 2 && tmp[0].equals(currentCronExpression)) {
							currentCronExpressionText = tmp[1];
							break;
						}
					}
				}
			}
		}
		return new String[] {currentCronExpression, currentCronExpressionText};
	}
	
	/**
	 * Builds a scheduled collection operation for a listener, using the id as trigger name, job
	 * name and job id. Returns null for an empty expression or one that the trigger rejects, so
	 * callers must handle null.
	 */
	public static XpoScheduledOperation createScheduler(String type, String id, String cronExpression) {
		if(cronExpression == null || cronExpression.equals("")) {
			return null;
		}
		XpoScheduledOperation schedOp = new XpoScheduledOperation();
		XpoCronTrigger trigger = new XpoCronTrigger();
		trigger.setName(id);
		trigger.setJobName(id);
		trigger.setMisfireInstruction(1);
		try {
			trigger.setCronExpression(cronExpression);
		} catch (Exception e) {
			log.error("Failed to set cron expression " + cronExpression + " when creating a scheduled operation", e);
			return null;
		}
		XpoJobDetails details = new XpoJobDetails();
		details.setId(id);
		details.setName(id);
		details.setPresName(id);
		details.setType("collection");
		// The job carries the listener type and id so that, when it fires, it can find the
		// listener account.
		ListenerJob job = new ListenerJob();
		job.setListenerAccountType(type);
		job.setListenerAccountId(id);
		details.setXpoJob(job);
		
		LinkedList triggers = new LinkedList();
		triggers.add(trigger);
		
		schedOp.setState(1);
		schedOp.setTriggers(triggers);
		schedOp.setDetails(details);
		schedOp.setExternal(true);
		return schedOp;
	}
		
	/**
	 * Prefixes a folder name with the root module so that createPath creates it directly under the
	 * root, for example "rootModule->Syslog UDP".
	 */
	private static String concatRootPath(String path) {
		return "rootModule->" + path;
	}

	public static LogBrowsingManager createListenerLbm(String listenerAccountInfoId, String logId, String logName, String host, String zalmerioPath, LogRecord record, SimpleLogBuilderCreatorInfo info, String sourceKey, String appTags) throws Exception {
		return createListenerLbm(listenerAccountInfoId, logId, logName, host, zalmerioPath, record, info, sourceKey, appTags, null);
	}
	/**
	 * Creates a listener log for a new source, attaches it to a folder, tags it with metadata and
	 * registers it with the ListenersManager. If the listener has no account log info, nothing is
	 * created and null is returned. In a cluster, an existing listener log with the same base id
	 * in the target folder may be returned instead of the new one.
	 */
	public static LogBrowsingManager createListenerLbm(String listenerAccountInfoId, String logId, String logName, String host, String zalmerioPath, LogRecord record, SimpleLogBuilderCreatorInfo info, String sourceKey, String appTags, String collectionSourceId) throws Exception {
		LogBrowsingManager lbm = null;
		final ListenersManager listenersManager = ListenersManager.getInstance();	
		final ListenerAccountLogInfo listenerAccountLogInfo = listenersManager.getListenerAccountLogInfo(listenerAccountInfoId);
		if(listenerAccountLogInfo != null) {
			SiteManagment siteMgmt = SiteManagment.getInstance();
			String parentFolder = listenerAccountLogInfo.getParentFolder();
			ListenerLogBuilder builder = new ListenerLogBuilder();
			ListenerAccountInfo listenerAccountInfo = listenersManager.getListenerAccountInfo(listenerAccountInfoId);

			// if template mode
			String templateId = info == null ? null : info.getTemplateId();
			Template template = null;
			// The creator info names a template by name; the listener's own template reference,
			// tried next, is looked up by id.
			if(templateId != null && templateId.length() > 0) {
				template = SiteManagment.getInstance().getTemplateManager().getTemplateByName(templateId);
			}
			if(template == null) {				
				// set template mode for new log created by new listener instance
				// if listener was created with from template
				// if current loaded listener log has template id
				if(listenerAccountInfo != null && listenerAccountInfo.getTemplateId() != null && !listenerAccountInfo.getTemplateId().isEmpty()) {
					templateId = listenerAccountInfo.getTemplateId();
					if(templateId != null && templateId.length() > 0) {
						template = SiteManagment.getInstance().getTemplateManager().getTemplateById(templateId);
					}
				}
			}

			// A log template gives the builder its starting configuration and switches it to
			// template mode, which turns off dynamic pattern detection below.
			if(template != null && (template instanceof LogTemplate)) {
				LogBrowsingManager templatelbm = ((LogTemplate)template).createLogFromTemplate();
				if(templatelbm != null) {
					builder.setLogBrowserManager(templatelbm);
					builder.updateFromLogBrowserManager();
					builder.setTemplateMode(true);
					builder.initCustomizationManager(templatelbm, 0);
				}
			} 
			builder.setHost(host);
			builder.setName(logName);
			builder.setListenerAccountInfoId(listenerAccountInfoId);
			builder.setSourceKey(sourceKey);
			builder.setCollectionSourceId(collectionSourceId);
			final String[] applicationsIds = getApplicationsIds(appTags, listenerAccountLogInfo);

			if (info != null) {
				// A pattern is detected from the first record only when none was given and the raw
				// data is text; any failure is swallowed and leaves the pattern unset.
				if (!builder.isTemplateMode() && info.isBuildDynamicPattern() && info.getPattern() == null && record.getOriginalData() instanceof String) {
					try {
						String pattern = getRecordPattern((String) record.getOriginalData());
						if (pattern != null) {
							info.setPattern(pattern);
						}
					}catch(Throwable e) {
						
					}
				}
				builder.updateFromCreatorInfo(info);
			}
			// The 1 ms sleep keeps two back-to-back creations from getting the same millisecond
			// suffix; the id becomes "<logId>_<millis>", which getListenerLogIdFromId reverses.
			if(logId != null && logId.length() > 0) {
				try {
					Thread.sleep(1);
				} catch(Exception e) {
					
				}
				builder.setID(logId + "_" + System.currentTimeMillis());
			}
			builder.setLogCollectionPolicyId(listenerAccountLogInfo.getLogCollectionPolicyId());
			builder.updateBuilder();

			lbm = builder.getLogBrowserManager();
			if (lbm != null) {
				// Serializes folder creation, the duplicate checks and the registration, so that
				// concurrent sources do not create the same folder or log twice in this JVM.
				synchronized(ListenersManagerHelper.class) {
					//check if zalmerio path is set in listener (overrides folder path)
					if (zalmerioPath != null && zalmerioPath.length() > 0) {
						zalmerio.eye.Module parentModule = siteMgmt.getModuleFromId(parentFolder);
						String id = SiteManagment.getAdminInstance().createPath(
								null, zalmerioPath, parentModule);
						if (id != null) {
							parentFolder = id;
						}
					}
					// If the folder id does not resolve, a folder is created under the root, named
					// after parentFolder when that looks like a name (not starting with a digit)
					// or after the listener log info otherwise, and the new id is stored back on
					// the log info.
					zalmerio.eye.Module parentModule =  siteMgmt.getModuleFromId(parentFolder, true, true);
					String modId = null;
					if(parentModule == null) {
						if (parentFolder != null
								&& parentFolder.length() != 0
								&& !Character.isDigit(parentFolder.charAt(0))) {
							String accName = parentFolder;
							modId = SiteManagment.getAdminInstance().createPath(null, concatRootPath(accName));
						} else {
							String accName = listenerAccountLogInfo.getName();
							modId = SiteManagment.getAdminInstance().createPath(null, concatRootPath(accName));
						}
						if (modId != null) {
							parentModule = siteMgmt.getModuleFromId(modId, true, true);
							listenerAccountLogInfo.setParentFolder(modId);
						}
					}
					// Cluster duplicate check: a member matches when it starts with the base id
					// (the new id without its "_<millis>" suffix) and has no further "_" after it.
					// Example: base "Syslog_UDP" matches "Syslog_UDP_123" but not
					// "Syslog_UDP_x_123".
					if(parentModule != null && Configuration.getInstance().isCluster() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.createLog.checkForExisting", true)) {
						List moduleMembers = parentModule.getModuleMembers();
						if(moduleMembers != null && !moduleMembers.isEmpty()) {
							int index = lbm.getId().lastIndexOf("_");
							if(index > 0) {
								String checkId = lbm.getId().substring(0, index);
								if(checkId.length() > 0) {
									for (int i = 0; i < moduleMembers.size(); i++) {
										ModuleMember member = (ModuleMember)moduleMembers.get(i);
										String id = member.getId();
										if(id.startsWith(checkId)) {
											if(id.lastIndexOf("_") == checkId.length()) {
												LogBrowsingManager tmpLbm = SiteManagment.getInstance().getLogBrowserManager(member.getId());
												if(tmpLbm != null) {
													LogInfo logInfo = LogsManager.getInstance().getLogInfo(member.getId());
													boolean isListenerType = logInfo != null && logInfo.getLbmType() != null ? logInfo.getLbmType().equals("LISTENER_LOG_TYPE") : false;
													if(!isListenerType && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.createLog.verifyNoLogInfo", true)) {
														isListenerType = tmpLbm.getType() != null ? tmpLbm.getType().equals("LISTENER_LOG_TYPE") : false;														
													}													
													if(isListenerType) {
														ListenersManager.getInstance().addListenerLog(member.getId());
														// Returning here skips adding the new log and the
														// addListenerLog(sourceKey, ...) call at the end of
														// the method; only the existing log's id is
														// registered.
														return tmpLbm;
													}
												}
											}
										}
									}
								}
							}
						}						
					}

					String lbmId = SiteManagment.getAdminInstance().addLogBrowser(lbm, parentModule);
					if(lbmId != null) {
						// Optional second check after adding: only if the folder object was
						// reloaded by another change is it scanned again, excluding the log just
						// added. A matching listener log wins, and the new log is removed.
						if(parentModule != null && Configuration.getInstance().isCluster() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.createLog.recheckForExisting", false)) {
							zalmerio.eye.Module newParentModule = siteMgmt.getModuleFromId(parentModule.getId(), true, true);
							if(parentModule != newParentModule) {
								parentModule = newParentModule;
								List moduleMembers = parentModule.getModuleMembers();
								if(moduleMembers != null && !moduleMembers.isEmpty()) {
									int index = lbm.getId().lastIndexOf("_");
									if(index > 0) {
										String checkId = lbm.getId().substring(0, index);
										if(checkId.length() > 0) {
											for (int i = 0; i < moduleMembers.size(); i++) {
												ModuleMember member = (ModuleMember)moduleMembers.get(i);
												String id = member.getId();
												if(id.startsWith(checkId)) {
													if(id.lastIndexOf("_") == checkId.length() && !id.equals(lbmId)) {
														LogBrowsingManager tmpLbm = SiteManagment.getInstance().getLogBrowserManager(member.getId());
														if(tmpLbm != null) {
															LogInfo logInfo = LogsManager.getInstance().getLogInfo(member.getId());
															boolean isListenerType = logInfo != null && logInfo.getLbmType() != null ? logInfo.getLbmType().equals("LISTENER_LOG_TYPE") : false;
															if(!isListenerType) {
																isListenerType = tmpLbm.getType() != null ? tmpLbm.getType().equals("LISTENER_LOG_TYPE") : false;
															}
															if(isListenerType) {
																SiteManagment.getAdminInstance().removeLogBrowser(lbmId);
																ListenersManager.getInstance().addListenerLog(member.getId());
																return tmpLbm;
															}
														}
													}
												}
											}
										}
									}
								}						
							}
						}				
						MetaDataManager metaDataMgr = SiteManagment
						.getInstance().getMetaDataMgr();
						MetaData md = null;
						// Tags the log with every resolved application id; when none resolve (null
						// or an empty array), the listener account info's own metadata entry is
						// used instead if one exists.
						if(applicationsIds != null && applicationsIds.length > 0) {
							for (int i=0; i < applicationsIds.length; i++) {
								md = metaDataMgr.getMetaData(applicationsIds[i]);
								if(md != null) {
									metaDataMgr.addXplgObjMetaData("Log", lbmId, md.getId(), true, true, false, false);
								}
							}
						} else {
							md = metaDataMgr.getMetaData(listenerAccountInfoId);
							if (md != null) {
								metaDataMgr.addXplgObjMetaData("Log", lbmId, md.getId(), true, true, false, false);
							}
						}
					}
				}
			}
			// Registers the log under its source key even when building produced no log browsing
			// manager.
			listenersManager.addListenerLog(sourceKey, listenerAccountInfoId, lbm);			
		}
		return lbm;
	}
	
	/**
	 * Fills in the collection source id of a log that has none. The stored LogInfo is updated when
	 * it has no source id, or when it has a different one and verifySameSource is on. The
	 * quick-save path only updates the stored id; otherwise the log is rebuilt and saved again,
	 * and the rebuilt manager is returned.
	 */
	public static LogBrowsingManager checkLbmCollectionSource(LogBrowsingManager lbm, String collectionSourceId) {
		if(StringUtil.isNotEmpty(collectionSourceId) && lbm != null) {
			if(lbm.getListenerLogSourceId() == null) {
				if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.checkLbmCollectionSource.enabled", true)) {
					LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbm.getId());
					if(logInfo != null) {
						boolean doUpdate = (logInfo.getListenerLogSourceId() == null);
						if(!doUpdate) {
							if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.checkLbmCollectionSource.verifySameSource", false)) {
								if(!logInfo.getListenerLogSourceId().equals(collectionSourceId)) {
									doUpdate = true;
								}
							}
						}
						if(doUpdate) {
							if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.checkLbmCollectionSource.useQuickSave", true)) {
								SiteManagment.getAdminInstance().updateListenerCollectionSourceId(lbm.getId(), collectionSourceId);
							} else {
								ListenerLogBuilder builder = new ListenerLogBuilder();
								builder.setLogBrowserManager(lbm);
								builder.updateFromLogBrowserManager();
								builder.setCollectionSourceId(collectionSourceId);
								lbm = builder.getLogBrowserManager();
								try {
									SiteManagment.getAdminInstance().addLogBrowser(lbm);
								} catch(Exception e) {
									log.error("Failed to update collection source id for log " + lbm.getId() + " with colllection source id " + collectionSourceId,e);
								}
							}
						}
					}
				}
			}
		}
		return lbm;
	}

	/**
	 * Runs automatic log-format detection on a single event and returns the first pattern found in
	 * any result set, or the catch-all "{string}" when detection finds nothing.
	 */
	protected static String getRecordPattern(String msg) {
		final String[] events = {msg} ;
		LogAdminRequest dataPattAdminReq = new LogAdminRequest();
		dataPattAdminReq.setKnowledgeTypes(new String[] {"logAdmin"});
		dataPattAdminReq.setDoAutomaticDetection(true);
		dataPattAdminReq.setDoTemplatesDetection(false);
		dataPattAdminReq.setEvents(events);
		KnowledgeLogAdminProcessing process = new KnowledgeLogAdminProcessing();
		KnowledgeResponse res = process.processRequest(dataPattAdminReq, new JobStatus());
		KnowledgeResponseData[] data = res.getAllResultsData();
		if (data != null && data.length > 0) {
			for (int i = 0; i < data.length; i++) {				
				List list = data[i].getAllResponseResults();
				if (list != null && list.size() > 0) {
					for (int j = 0; j < list.size(); j++) {
						LogAdminResult logAdminResult = (LogAdminResult) list
								.get(j);
						if (logAdminResult != null
								&& logAdminResult.getZalmerioPattern() != null) {
							return logAdminResult.getZalmerioPattern();
						}
					}
				}
			}
		}
		return "{string}";
	}

	/**
	 * appTags is a ","-separated list of application names. Each name is resolved to a metadata
	 * id, and an unknown name is created as system metadata and audited. Without appTags, the log
	 * info's ";"-separated stored ids are returned as they are, and null when neither exists.
	 */
	protected static String[] getApplicationsIds(String appTags, ListenerAccountLogInfo listenerAccountLogInfo) {
		final MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		if(appTags != null && appTags.length() > 0) {
			List<String> appIds = new ArrayList<String>();
			String appsArr[] = appTags.split(",");
			for (int i=0; i<appsArr.length; i++) {
				String appName = appsArr[i];
				appName = appName.trim();
				if(appName == null || appName.length() == 0)
					continue;
				MetaData meta = metaDataMgr.getMetaDataByName(appName);
				if(meta == null) {
					meta = new MetaData();
					try {
						// The sleep keeps ids that are based on milliseconds distinct when several
						// new tags are created in one loop.
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
					meta.setId(String.valueOf(System.currentTimeMillis()));
					meta.setInternalId(meta.getId());
					meta.setSystemMetaData(true);
					if (appName != null && appName.length() > 0) {
						meta.setName(appName);
					}
					SiteManagment.getInstance().getMetaDataMgr().saveMetaData(meta, null);

					AuditManager.getInstance().write(
							AuditConstants.BASIC_AUDIT_LEVEL, null,
							"CHANGE",
							"edit/save apptag",
							"CONFIGURATION",
							"create apptag " + appName + " (" + meta.getId() + ") for listener");	
				}
				if(meta != null) {
					appIds.add(meta.getId());
				}
			}
			return appIds.toArray(new String[appIds.size()]);
		} else {
			if(listenerAccountLogInfo != null) {
				String appTagsStr = listenerAccountLogInfo.getAppTags();
				if(appTagsStr != null) {
					return appTagsStr.split(";");
				}
			}
		}
		return null;
	}

	public static void removeOldListenerFiles(String listenerAccountInfoId, String currentListenerDataFileName) {
		removeOldListenerFiles(listenerAccountInfoId, currentListenerDataFileName, null, true);
	}

	public static void removeOldListenerFiles(String listenerAccountInfoId, String currentListenerDataFileName, String sourceKey, boolean updateLastRemovalTime) {
		removeOldListenerFiles(listenerAccountInfoId, currentListenerDataFileName, sourceKey, updateLastRemovalTime, false, null);	
	}
	
	/**
	 * Deletes old data files of a listener, at most once per removal interval per key, where the
	 * key is the explicit path or the listener id. Files whose names start with the prefix are
	 * sorted oldest first, and all but the newest two are removed. With a "BACKUP" source key none
	 * are kept, and the scan stops early at the current data file.
	 */
	public static void removeOldListenerFiles(String listenerAccountInfoId, String currentListenerDataFileName, String sourceKey, boolean updateLastRemovalTime, boolean clearOldFiles, String path) {
		ListenersManager listenersManager = ListenersManager.getInstance();

		String key = (path != null && path.length() > 0) ? path : listenerAccountInfoId;
		ListenerAccountInfoWrapper listenerAccountInfoWrapper = ListenersManagerHelper.listenersSourceDataRemoval.get(key);
		boolean firstTime = false;
		if(listenerAccountInfoWrapper == null) {
			firstTime = true;
			listenerAccountInfoWrapper = new ListenerAccountInfoWrapper();
			ListenersManagerHelper.listenersSourceDataRemoval.put(key, listenerAccountInfoWrapper);
		}
		long curr = System.currentTimeMillis();
		long removeInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("listeners.sourceRemovalInterval", 10 * 60 * 1000);
		// The default is 864,000,000 ms (ten days); the value is used both as the age limit for
		// recent files and for deleting an empty directory.
		long oldFilesPeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("listeners.oldFilesRemovingPeriod", 10 * 24 * 60 * 60 * 1000);
		// The first call for a key always runs; later calls run only once removeInterval has
		// passed since the last recorded removal.
		if(firstTime || ((curr - listenerAccountInfoWrapper.getLastListenerSourceRemoval()) >= removeInterval)) {
			ListenerAccountInfo listenerAccountInfo = listenersManager.getListenerAccountInfo(listenerAccountInfoId);
			if(listenerAccountInfo != null) {
				String[] persistencyPathInfo =  getListenerAccountInfoPersistencyPathInfo(listenerAccountInfo);
				if(persistencyPathInfo != null && persistencyPathInfo.length == 2) {
					String persistencyPath = (path != null && path.length() != 0) ? path : persistencyPathInfo[0];
					String filePrefix = (sourceKey != null && sourceKey.length() > 0) ? (sourceKey + "_" + persistencyPathInfo[1]) : persistencyPathInfo[1];
					if(persistencyPath != null && filePrefix != null) {
						persistencyPath = ZalmerioUtil.replaceWithEnvVariables(persistencyPath);
						File dir = new File(persistencyPath);
						if(dir.exists()) {
							File[] dataFiles = dir.listFiles(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String name) {
									return name.startsWith(filePrefix);
								}
							});
							int len = 2;
							if(sourceKey != null && sourceKey.length() > 0 && sourceKey.equals("BACKUP")) {
								len = 0;
							}
							int origLen = len;	
							// clearOldFiles lowers the kept count to 0, but the newest origLen
							// files are still skipped below unless they are older than
							// oldFilesPeriod.
							if(clearOldFiles && oldFilesPeriod > 0) {
								len = 0;
							}
							// Example with 5 files and len 2: indexes 0 to 2 (the three oldest)
							// are deleted, unless one of them is the current file, which ends the
							// loop and keeps it and everything newer.
							if(dataFiles != null && dataFiles.length > len) {
								Arrays.sort(dataFiles, comp);
								for(int i = 0; i < dataFiles.length - len; i++) {
									if(len > 0 && dataFiles[i].getName().equals(currentListenerDataFileName)) { // don't delete current file
										break;
									}
									if(clearOldFiles && len < origLen) {
										if(i >= dataFiles.length - origLen) {
											long timestamp = dataFiles[i].lastModified();
											// Protected files are kept when their timestamp is
											// unknown (0) or when they are younger than the
											// period.
											if(timestamp <= 0 || (timestamp > 0 && oldFilesPeriod > 0 && System.currentTimeMillis() - timestamp <= oldFilesPeriod)) {
												continue;
											}
										}
									}
									try	{
										FileUtil.deleteFile(dataFiles[i]);
									} catch(IOException e) {
										log.error("Failed to delete listener data file " + dataFiles[i], e);
									}
								}
							} else {
								// Only with an explicit path and no matching files: the directory
								// is deleted once it has been unmodified for longer than the
								// period and is fully empty.
								if(dataFiles != null && dataFiles.length == 0 && path != null && path.length() > 0) {
									long lastDirTime = dir.lastModified();
									if(lastDirTime > 0 && (System.currentTimeMillis() - lastDirTime) > oldFilesPeriod) {
										dataFiles = dir.listFiles();
										if((dataFiles == null || dataFiles.length == 0) && !dir.delete()) {
											log.error("Failed to delete listener data directory " + dir);								
										}
									}
								}
							}
						}
					}
				}
			}
			// Callers can run a pass without moving the throttle forward, so the next call is not
			// delayed by this one.
			if(updateLastRemovalTime) {
				listenerAccountInfoWrapper.setLastListenerSourceRemoval(curr);
			}
		}
	}
	
	protected final static ListenerFilesComparator comp = new ListenerFilesComparator();
	
	/**
	 * Orders files by last-modified time, oldest first, with nulls before any file; equal times
	 * compare as 0.
	 */
	protected static class ListenerFilesComparator implements Comparator<File> {

		@Override
		public int compare(File o1, File o2) {
			if(o1 == o2) {
				return 0;
			}
			if(o1 == null) {
				return -1;
			}
			if(o2 == null) {
				return 1;
			}
			long l1 = o1.lastModified();
			long l2 = o2.lastModified();
			if(l1 == l2) {
				return 0;
			}
			return (l1 > l2 ? 1 : -1);
		}
		
	}

	/**
	 * Strips the last "_" segment: "Syslog_UDP_123" gives "Syslog_UDP"; an id without "_" is
	 * returned unchanged.
	 */
	public static String getListenerLogIdFromId(String logId) {
		int index = logId.lastIndexOf("_");
		if(index != -1) {
			return logId.substring(0, index);
		}
		return logId;
	}
	
	/**
	 * Collapses each run of non-word characters into "_", so "HTTP JSON" becomes "HTTP_JSON".
	 */
	public static String getListenerLogIdFromName(String logName) {
		if(logName != null) {
			return logName.replaceAll("\\W+", "_");			
		}
		return null;
	}
	
	/**
	 * A multi-log source is unwrapped to its online part before the check; logs that are not fed
	 * by a listener data source give null.
	 */
	public static String getInternalListenerLbmIdFromListenerLog(LogBrowsingManager lbm) {
		LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
		if(lds instanceof MultiLogDataSource) {
			MultiLogDataSource multiLogDs = (MultiLogDataSource) lds;
			lds = multiLogDs.getOnlineDataSource();
		}
		if(lds instanceof ListenerDataSource) {
			ListenerDataSource listenerDs = (ListenerDataSource) lds;
			String listenerAccountId = listenerDs.getListenerAccountInfoId();
			if(listenerAccountId != null) {
				ListenersManager listenersManager = ListenersManager.getInstance();
				ListenerAccountInfo listenerAccountInfo = listenersManager.getListenerAccountInfo(listenerAccountId);
				return listenersManager.getInternalListenerLbmId(listenerAccountInfo);
			}
		}
		return null;
	}

	/**
	 * Broadcasts a generic "Listeners" configuration update to the cluster, if the handler
	 * produces a message.
	 */
	public static void publishListenerAccountInfo(String listenerAccountInfoId) {
		ClusterConfigurationWrapper clusterConfigurationWrapper = new ClusterConfigurationWrapper("Listeners");
		UpdateClusterConfigurationProducerHandler handler = new UpdateClusterConfigurationProducerHandler(clusterConfigurationWrapper);
		ZalmeRioMessage message = handler.getMessageRequest();
		if(message != null) {
			ClusterMessagingManager.getInstance().sendMessage(message);
		}
	}
	
	/**
	 * Sends the instance status and its description as properties of an
	 * "updateListenerInstanceStatus" operation; a null instance sends nothing.
	 */
	public static void publishListenerInstanceStatus(String listenerAccountInfoId, ListenerInstance listenerInstance) {
		if(listenerInstance != null) {
			ClusterConfigurationWrapper clusterConfigurationWrapper = new ClusterConfigurationWrapper("Listeners");
			clusterConfigurationWrapper.setProperty("operation", "updateListenerInstanceStatus");
			clusterConfigurationWrapper.setProperty("listenerAccountInfoId", listenerAccountInfoId);
			clusterConfigurationWrapper.setProperty("listenerInstanceStatus", String.valueOf(listenerInstance.getStatus()));
			clusterConfigurationWrapper.setProperty("listenerInstanceStatusDesc", listenerInstance.getStatusDesc());
			UpdateClusterConfigurationProducerHandler handler = new UpdateClusterConfigurationProducerHandler(clusterConfigurationWrapper);
			ZalmeRioMessage message = handler.getMessageRequest();
			if(message != null) {
				ClusterMessagingManager.getInstance().sendMessage(message);
			}
		}
	}
	
	public static HashMap<String, List<String>> getListenerLogsByCollectionPolicies() {		
		return getListenerLogsByCollectionPolicies(false, null);
	}
	
	/**
	 * Groups listener log ids by key "<accountInfoId>*;*<policyId>", limited to listeners this
	 * node should process and optionally to the given policies. Returns an empty map when assigned
	 * jobs are disabled.
	 */
	public static HashMap<String, List<String>> getListenerLogsByCollectionPolicies(
			boolean addSource, Set<String> collectionPoliciesFilter) {
		final ListenersManager listenersManager = ListenersManager
				.getInstance();
		List<ListenerAccountInfo> listenerAccountInfos = listenersManager
				.getAllListenerAccountInfos();
		final LogsManager logsManager = LogsManager.getInstance();
		HashMap<String, List<String>> map = new HashMap<String, List<String>>();
		if (listenerAccountInfos != null
				&& Configuration.getInstance().isAllowAssignedJob()) {
			HashMap<String, Object> extraData = new HashMap<String, Object>();
			extraData.put("ASSIGNED_NODE_ONLY", "true");
			
			// -1 disables the host split; when addSource is set, the configured divider (100 by
			// default) only turns on the extra key segment below.
			int splitByHostsDivider = addSource ? Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.maintenance.logs.splitHosts.divider", 100) : -1;
			
			for (int i = 0; i < listenerAccountInfos.size(); i++) {
				final ListenerAccountInfo listenerAccountInfo = listenerAccountInfos
						.get(i);
				final ListenerAccount listenerAccount = listenerAccountInfo
						.getListenerAccount();
				if (listenerAccount != null) {
					String assignedNode = listenerAccount.getProcessingNode();
					// The "listeningNode" sentinel redirects to the account's assigned node before
					// the node check.
					if (assignedNode != null
							&& assignedNode.equals(ListenersManagerHelper.LISTENING_NODE)) {
						assignedNode = listenerAccount.getAssignedNode();
					}
					// A listener is handled here when it has no node, a blank node, the system is
					// not a cluster, or the assigned-node check accepts this node.
					if (assignedNode == null
							|| ((assignedNode.trim().length() <= 0 || !Configuration
									.getInstance().isCluster()) || (Configuration
									.shouldRunTaskByAssignedNode(assignedNode,
											-1L, extraData)))) {
						final String listenerAccountInfoId = listenerAccountInfo
								.getId();
						final HashMap<String, ListenerLogInfo> listenerLogs = listenersManager
								.getListenerLogs(listenerAccountInfoId);
						if (listenerLogs != null) {
							final Iterator<ListenerLogInfo> it = listenerLogs
									.values().iterator();
							while (it.hasNext()) {
								final ListenerLogInfo listenerLOgInfo = it
										.next();
								final String listenerLogId = listenerLOgInfo
										.getLogId();
								final LogInfo logInfo = logsManager
										.getLogInfo(listenerLogId);
								if (logInfo != null) {
									String logCollectionPolicyId = logInfo
											.getLogCollectionPolicyId();
									if (logCollectionPolicyId != null
											&& (collectionPoliciesFilter == null || collectionPoliciesFilter
													.contains(logCollectionPolicyId))) {
										logCollectionPolicyId = listenerAccountInfoId
												+ "*;*"
												+ logCollectionPolicyId;
										if (splitByHostsDivider != -1) {
											//additional split by host case
											String logSourceId = logInfo.getListenerLogSourceId();
											// For host-based account ids (containing "hosts/") the
											// key gets "*;<accountInfoId>" appended, for example
											// "hosts/a*;*p1*;hosts/a".
											if (StringUtil.isNotEmpty(listenerAccountInfoId) && listenerAccountInfoId.contains("hosts/")) {
												logCollectionPolicyId = logCollectionPolicyId
														+ "*;"
														+ listenerAccountInfoId;
											}
										}
										
										List<String> policyLogs = map
												.get(logCollectionPolicyId);
										if (policyLogs == null) {
											policyLogs = new ArrayList<String>();
											map.put(logCollectionPolicyId,
													policyLogs);
										}
										policyLogs.add(listenerLogId);
									}
								}
							}
						}
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * Finds the listener that owns the given internal log and returns the ids of all its listener
	 * logs, or null when the listener or its log map is not found.
	 */
	public static String[] getListenerLogs(String internalListenerLbmId) {
		final ListenersManager listenersManager = ListenersManager.getInstance();
		final ListenerAccountLogInfo listenerAccountLogInfo = listenersManager.getListenerAccountLogInfoFromLbmId(internalListenerLbmId);
		if(listenerAccountLogInfo != null) {
			final String listenerAccountInfoId = listenerAccountLogInfo.getListenerAccountInfoId();
			if(listenerAccountInfoId != null) {
				final HashMap<String, ListenerLogInfo > listenerLogs = listenersManager.getListenerLogs(listenerAccountInfoId);
				if(listenerLogs != null) {
					final List<String> listenerLogsList = new ArrayList<String>();
					final Iterator<ListenerLogInfo> it = listenerLogs.values().iterator();
					while(it.hasNext()) {
						final ListenerLogInfo listenerLOgInfo = it.next();
						final String listenerLbmId = listenerLOgInfo.getLogId();
						listenerLogsList.add(listenerLbmId);
					}
					return listenerLogsList.toArray(new String[listenerLogsList.size()]);
				}
			}
		}
		return null;
	}
	
	/**
	 * Random UUID string, for example in the form "123e4567-e89b-12d3-a456-426614174000".
	 */
	public static String generateToken() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * A user-supplied initialization file takes precedence over the default file. Returns null
	 * when neither file exists, when parsing fails (the error is logged), or when the top level is
	 * not a JSON object.
	 */
	public static JSONObject loadDefaultLogloudInitalizationJson() {
		File userFile = new File(HttpListenersManager.USER_LOGLOUD_JSON_INTIALIZATION_FILE);
		File f = userFile.exists() ? userFile : new File(HttpListenersManager.DEFAULT_LOGLOUD_JSON_INTIALIZATION_FILE);
		if (f.exists()) {
			JSONParser parser = new JSONParser();
			Object obj = null;
			try (FileReader reader = new FileReader(f)) {
				obj = parser.parse(reader);
			} catch (Exception e) {
				log.error("Failed to parse json from file " + f, e);
			}
			if (obj != null && (obj instanceof JSONObject)) {
				return (JSONObject)obj;
			}
		}
		return null;
	}
	
	/**
	 * For HTTP and SAP listeners, passes the account's JSON parsing depth to the column extractor
	 * as MAX_JSON_TREE_DEPTH; other types leave the request unchanged.
	 */
	public static void updateColumnDataPatternExtractorInitRequest(ListenerAccountInfo listenerAccountInfo, ColumnDataPatternExtractorInitRequest initRequest) {
		if(listenerAccountInfo != null) {
			String type = listenerAccountInfo.getType();
			if(type != null && (type.equals("httpListener") || type.equals("sapListener"))) {
				final Account account = AddressBook.getInstance().getAccountById(listenerAccountInfo.getListenerAccountId());
				if(account != null && (account instanceof HttpListenerAccount)) {
					final HttpListenerAccount httpListenerAccount = (HttpListenerAccount) account;
					int maxParsingLevel = httpListenerAccount.getJsonParsingLevel();	
					initRequest.addExtraData("MAX_JSON_TREE_DEPTH", String.valueOf(maxParsingLevel));
				}
			}
		}
	}
	
	public static String getDefaultHttpJsonLogPattern() {
		final HttpJsonConfiguration httpJsonConfiguration = HttpListenersManager.getInstance().getHttpJsonConfiguration();
		if(httpJsonConfiguration != null) {
			return httpJsonConfiguration.getHttpJsonLogDataPattern();
		}
		return null;
	}
	
	/**
	 * Migrates an outdated listener account to the current version and saves it back to the
	 * address book only when the migration reports a change.
	 */
	public static void updateListenerAccountInfo(ListenerAccountInfo listenerAccountInfo) {
		if(listenerAccountInfo != null) {
			final Account account = AddressBook.getInstance().getAccountById(listenerAccountInfo.getListenerAccountId());
			if(account instanceof ListenerAccount) {
				ListenerAccount listenerAccount = (ListenerAccount) account;
				if(listenerAccount.needToUpdate()) {
					boolean updated = listenerAccount.updateToCurrentVersion();
					if(updated) {
						AddressBook.getInstance().addAccount(listenerAccount);
					}
				}
			}
		}
	}
}
