/*
 * Discovers plugin jars under the system and user plugin roots, loads each plugin into its own
 * class loader, and keeps one PluginInfo per plugin id together with the metadata read from that
 * plugin's metadata.json. One shared PluginManager is built lazily. Construction loads system
 * plugins, then user plugins, then builds the related-subpart map, and reload swaps in a fresh
 * instance. Callers ask for senders, listeners, data sources, functions, flow components,
 * forwarders and validators by PluginKey. A lookup cuts the key down to its plugin id to find the
 * PluginInfo, then calls the plugin's instance-creator method with the subpart id, and several
 * wrappers then initialize the subpart with configuration merged from a template, user data and an
 * optional security file. The class also encrypts and decrypts the user-data fields that a
 * plugin's account form marks as encrypted.
 */
package zalmerio.eye.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.InstanceCreator;
import com.zalmerio.plugins.common.interfaces.Listener;
import com.zalmerio.plugins.common.interfaces.Plugin;
import com.zalmerio.plugins.common.interfaces.PluginId;
import com.zalmerio.plugins.common.interfaces.PluginSubpart;
import com.zalmerio.plugins.common.interfaces.Sender;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponentFactory;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSource;
import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarderFactory;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyOperation;
import com.zalmerio.plugins.common.interfaces.functions.complex.ComplexFunctionOperation;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.jaas.plugins.PluginZalmerioValidator;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.listeners.ListenerInstance;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.converters.NotSupportedDataModelVersionException;
import zalmerio.eye.plugin.converters.PluginDataSourceConverterFactory;
import zalmerio.eye.plugin.converters.PluginMessagesConverter;
import zalmerio.eye.plugin.datasources.PluginDataSourceMetadata;
import zalmerio.eye.plugin.datasources.ZalmeRioPluginDataSource;
import zalmerio.eye.search.computation.function.plugin.SearchDataPluginAnomalyOperation;
import zalmerio.eye.search.query.operation.plugin.PluginSearchComputationOperation;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.crypto.CryptoUtil;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.forms.pojo.FormField;
import zalmerio.middleware.bl.commons.forms.pojo.FormSection;

public class PluginManager {
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(PluginManager.class);
	private static final String CLASS_SUFFIX = ".class";
	private static final String JAR_SUFFIX = ".jar";
	private static final String LIB_TAG = "lib";
	private static final String DEFAULT_CONF_DIR = "/templates";
	/**
	 * Both roots hold numeric version directories. loadPlugins reads only the highest-numbered
	 * one, and each plugin sits in its own subdirectory there.
	 */
	private static final String SYS_PLUGIN_JARS_LOCATION = Configuration.ZALMERIO_ROOT_PATH + "plugins/system";
	private static final String USR_PLUGIN_JARS_LOCATION = Configuration.ZALMERIO_ROOT_PATH + "plugins/user";
	private static final String PLUGIN_RESOURCE_PATH = "/resources/";
	private static final String ATT_CLASS_NAME = "className";
	private static final String RESOURCE_CLASS_FILE = "/resources.txt";
	private static final String METADATA_FILE_NAME = "/metadata.json";
	private static final String PLUGIN_ID_MD_KEY = "pluginId";
	protected static final String ATT_PLUGIN = "plugin";
	protected static final String ATT_SENDERS = "senders";
	protected static final String ATT_LISTENERS = "listeners";
	protected static final String ATT_DATA_SOURCES = "datasources";
	protected static final String ATT_DATA_COMPLEX_FUNCTIONS = "complexfunctions";
	protected static final String ATT_DATA_ANOMALY_FUNCTIONS = "anomalyfunctions";
	protected static final String ATT_SENDER = "sender";
	protected static final String ATT_LISTENER = "listener";
	protected static final String ATT_FLOW_COMPONENTS = "flowComponents";
	protected static final String ATT_DATA_FORWARDER_COMPONENTS = "dataForwarders";
	public static final String DEFAULT_CONF_FILE_EXT = ".json";
	public static final String TEMPLATE_PLUGIN_JARS_LOCATION = "/templates/";
	public static final String PLUGIN_CACHE_DIR_PATH = "platform/plugins/";
	public static final String EXT_CONFIGURATION_PLUGIN_PATH =  Configuration.ZALMERIO_ROOT_PATH + "conf/ext/plugins/";
	public static final String CLASS_LOADER_JSON_KEY = "classLoader";
	/**
	 * Lazily created shared instance. reload replaces it under the class lock, so callers that
	 * still hold the old reference keep working with the old maps.
	 */
	private static PluginManager instance;
	/**
	 * Keyed by a plugin-level key built from the metadata pluginId alone. That is why every lookup
	 * below rebuilds new PluginKey(key.getPluginId()) before calling get.
	 */
	private Map<PluginKey, PluginInfo> pluginsInfos = new HashMap<>();
	/**
	 * Maps a subpart key (plugin id plus subpart id) to the set of keys related to it, the key
	 * itself included. Filled once by setPluginsRelatives after all plugins are loaded.
	 */
	private Map<PluginKey, Set<PluginKey>> pluginsRelatives;
	
	
	public static PluginManager getInstance() {
		// The unlocked null check skips synchronization once the instance exists. The second check
		// under the lock stops two threads that both saw null from each building a manager, which
		// would load every plugin twice.
		if(instance == null){
			synchronized(PluginManager.class){
				
				if (instance == null) {
					PluginManager tmp = new PluginManager();
					instance = tmp;
				}
			}
		}

		return instance;
	}

	/**
	 * Loads the system and user plugins again into a new instance, which replaces the current one.
	 */
	public static void reload() {
		synchronized(PluginManager.class){
			// Builds the complete replacement, which means scanning the jars again, before
			// assigning it, while holding the same lock getInstance uses for its first creation.
			instance = new PluginManager();
		}
	}

	private PluginManager() {
		// System plugins load first and user plugins second. A user plugin whose metadata gives
		// the same plugin id is put under the same key and so replaces the system entry.
		loadPlugins(SYS_PLUGIN_JARS_LOCATION);
		loadPlugins(USR_PLUGIN_JARS_LOCATION);
		pluginsRelatives = new HashMap<>();
		// Must run after both loads, because it walks every entry in pluginsInfos to link subparts
		// through their relatedId.
		setPluginsRelatives();
	}

	/**
	 * Every plugin may have related plugins.
	 * This method load related plugins into a map which could load related plugins by their PluginKey (pluginId + subpartId)
	 */
	private void setPluginsRelatives() {
		// Relations stay inside one plugin: both keys are built with the owning plugin's id.
		// Example for plugin P, where subpart A has relatedId B: (P,A) maps to {(P,A),(P,B)}, and
		// (P,B) also gets {(P,A),(P,B)} merged into whatever set it already had.
		if(pluginsInfos!= null){
			for(Map.Entry<PluginKey, PluginInfo> entry : pluginsInfos.entrySet()){
				PluginKey pluginKeyEmpty = entry.getKey();
				PluginInfo pluginInfo = entry.getValue();
				PluginMetadata pluginMetadata = pluginInfo.getPluginMetadata();
				if(pluginMetadata!= null){
					List<PluginSubpartMetadata> pluginSubparts = pluginMetadata.getSupportedTypesMetadata();
					for(PluginSubpartMetadata metadata : pluginSubparts){
						String relatedId = metadata.getRelatedId();
						if(StringUtil.isNotEmpty(relatedId)){
							String subPartId = metadata.getId();
							if(subPartId != null){
								PluginKey pluginKey = new PluginKey(pluginKeyEmpty.getPluginId(), subPartId);
								Set<PluginKey> relatedSubPartKeys =  pluginsRelatives.get(pluginKey);
								// A set already stored for this subpart is extended in place. A
								// new set starts with the subpart's own key, so every set contains
								// its owner.
								if(relatedSubPartKeys == null){
									relatedSubPartKeys = new HashSet<>();
									relatedSubPartKeys.add(pluginKey);
								}
								
								PluginKey relatedPluginKey = new PluginKey(pluginKeyEmpty.getPluginId(), relatedId);
								relatedSubPartKeys.add(relatedPluginKey);
								pluginsRelatives.put(pluginKey, relatedSubPartKeys);
								
								// Copies the whole group into each other member's set. A link
								// declared on one side can then be found from either side.
								for(PluginKey relativeKey : relatedSubPartKeys) {
									if (!relativeKey.equals(pluginKey)) {
										Set<PluginKey> relativeRelatedKeys = pluginsRelatives.get(relativeKey);
										if (relativeRelatedKeys == null) {
											relativeRelatedKeys = new HashSet<>();
										}
										
										relativeRelatedKeys.addAll(relatedSubPartKeys);
										pluginsRelatives.put(relativeKey, relativeRelatedKeys);
									}
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns null, not an empty set, for a null key or for a key that has no related subparts.
	 */
	public Set<PluginKey> getRelatedPlugins(PluginKey pluginKey){
		Set<PluginKey> result = null;
		try{
			 if(pluginKey!= null)
			 result = pluginsRelatives.get(pluginKey);
			}catch (ClassCastException | NullPointerException e) {}
		return result;
	}
	
	public Map<PluginKey, PluginInfo> getPluginsInfos(){
		return pluginsInfos;
	}
	
	/**
	 * Creates and initializes a fresh ZalmerioPlugin on every call through getPluginByKey, using
	 * the default INITIALIZE_ONLY configuration, and then forwards the request. A plugin that
	 * cannot be found surfaces as PluginNotFoundException.
	 */
	public static DataRequestResponse sendPluginDataRequest(PluginKey pluginKey,DataRequest dataRequest,PluginAccount pluginAccount ) throws Exception
	{
		PluginManager mngr = PluginManager.getInstance();
		ZalmerioPlugin zalmerioPlugin = mngr.getPluginByKey(pluginKey);	
		return zalmerioPlugin.sendPluginDataRequest(dataRequest);
	}
	
	public boolean initializePlugin(PluginSubpart subtype,PluginKey key,ConfigurationDetails confFile) throws PluginInitializeFailedException{
		boolean ans = false;
		
		if(key != null)
		{
		// The class loader is stored per plugin, not per subpart, so the subpart id is dropped for
		// this lookup.
		PluginKey pluginKey = new PluginKey(key.getPluginId());
		XplgPluginClassLoader xplgPluginClassLoader = pluginsInfos.get(pluginKey).getXplgPluginClassLoader();
		
		
		// The thread's context class loader is switched to the plugin's own loader while
		// initialize runs, so code inside the plugin that resolves classes through the context
		// loader finds them in its jars. The previous loader is then put back.
		ClassLoader temp = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(xplgPluginClassLoader);
		ans = subtype.initialize(confFile, new	PluginsServiceManagerImpl());
		Thread.currentThread().setContextClassLoader(temp);
		
		if(!ans)
		{
			XplgResponse res = subtype.getLastErrorMessage();
			
			if(res != null) {
				// The message is chosen in this order: the response's own non-empty message; else
				// the wrapped error's message; else, when there is no error, the response's
				// toString.
				throw new PluginInitializeFailedException(
						StringUtil.isNotEmpty(res.getMessage()) ? res.getMessage() :
							res.getError() == null ? res.toString() : res.getError().getMessage(),
									res.getError());
			}
			
			throw new PluginInitializeFailedException("Failed to initialize Plugin: " + pluginKey.toString());
										
		}
		
		}
		
		
		return ans;
	}

	/**
	 * The plugin id must be loaded and its metadata must also list the subpart named in the key. A
	 * known plugin with an unknown subpart id therefore gives false.
	 */
	public boolean isPluginLoaded(PluginKey key) {
		if (key == null)
			return false;
		
		PluginInfo pluginInfo = pluginsInfos.get(new PluginKey(key.getPluginId()));
		if (pluginInfo != null)
			return pluginInfo.getPluginMetadata().isContainSubpart(key);
		else
			return false;
	}
	
	/**
	 * Collects the subparts of one type from every loaded plugin. The order follows HashMap
	 * iteration and is not stable between runs.
	 */
	private List<PluginSubpartMetadata> getAllMetadataByType(PluginSubtypes pluginSubtype){
		List<PluginSubpartMetadata> result = new ArrayList<>();
		if(pluginsInfos != null){
			for(PluginInfo pluginInfo:pluginsInfos.values()){
				result.addAll(pluginInfo.getPluginMetadata().getSubpartMetadatas(pluginSubtype));
			}
		}
		
		return result;
	}
	
	public List<PluginSubpartMetadata> getAllSendersMetadatas(){
		return getAllMetadataByType(PluginSubtypes.Sender);
	}
	
	public List<PluginSubpartMetadata> getAllDataSourcesMetadatas(){
		return getAllMetadataByType(PluginSubtypes.DataSource);
	}
	
	public List<PluginSubpartMetadata> getAllComplexFunctionsMetadatas(){
		return getAllMetadataByType(PluginSubtypes.ComplexFunction);
	}
	
	public List<PluginSubpartMetadata> getAllAnomalyFunctionsMetadatas(){
		return getAllMetadataByType(PluginSubtypes.AnomalyFunction);
	}

	public List<PluginSubpartMetadata> getAllDataFlowsMetadatas() {
		return getAllMetadataByType(PluginSubtypes.FlowComponent);
	}
	
	public List<PluginSubpartMetadata> getAllDataForwardersMetadatas() {
		return getAllMetadataByType(PluginSubtypes.DataForwarder);
	}

	public List<PluginSubpartMetadata> getAllValidatorsMetadatas() {
		return getAllMetadataByType(PluginSubtypes.Validator);
	}
	
	
	public List<PluginMetadata> getAllPluginsMetadata(){
		List<PluginMetadata> result = new ArrayList<>();
		Iterator<Entry<PluginKey, PluginInfo>> iterator = pluginsInfos.entrySet().iterator();
	    while (iterator.hasNext()) {
	        Entry<PluginKey, PluginInfo> pair = iterator.next();
	        result.add(pair.getValue().getPluginMetadata());
	    }
	    
		return result;
	}
	
	/**
	 * The subpart comes from the plugin's instance-creator method. The message converter is chosen
	 * from the version data in the matching data source metadata entry.
	 */
	public  ZalmeRioPluginDataSource createPluginDataSourceInstance(PluginKey pluginKey) throws PluginNotFoundException{
		DataSource dataSource = (DataSource) getSubPartByKey(pluginKey);
		if(dataSource == null)
			throw new PluginNotFoundException("Could not load DataSource plugin ("+pluginKey + ")");
		
		PluginKey subKey = new PluginKey(pluginKey.getPluginId());
		PluginInfo pluginInfo = pluginsInfos.get(subKey);
		PluginMetadata pluginMetadata = pluginInfo.getPluginMetadata();

		PluginMessagesConverter pluginMessagesConverter = null;
		if(pluginMetadata!= null)
		{
			for(PluginSubpartMetadata subpartMetadata : pluginMetadata.getSubpartMetadatas(PluginSubtypes.DataSource))
			{
				if(subpartMetadata.getId().equals(pluginKey.getSubpartId()))
				{
					// This cast holds because loadPluginMetadata builds every DataSource entry
					// through loadDatasourceSubpartMetadata, which creates
					// PluginDataSourceMetadata objects.
					PluginDataSourceMetadata  pluginDataSourceMetadata = (PluginDataSourceMetadata)subpartMetadata;
					try {
						pluginMessagesConverter =  PluginDataSourceConverterFactory.createPluginMessagesConverterByVersion(pluginDataSourceMetadata);
					} catch (NotSupportedDataModelVersionException e) {
						// An unsupported data model version is only logged. The data source is
						// still returned, with a null converter.
						log.error(e);
					}
				}
				
			}
			
			
		}
		
		return new ZalmeRioPluginDataSource(pluginKey, dataSource, pluginMessagesConverter);
	}
	/**
	 * Returns the listener wrapped but not initialized. initializeListener does that later with
	 * the account's configuration. Gives null when no subpart is created.
	 */
	public ZalmerioListener getListenerByKey(PluginKey key) throws PluginNotFoundException {
		ZalmerioListener zalmerioListener = null;
		Listener listener  = (Listener) getSubPartByKey(key);
		if(listener != null){
			zalmerioListener = new ZalmerioListener(listener, key);
		}
		
		return zalmerioListener;
	}
	
	/**
	 * The configuration content is the subpart's template JSON merged with the account's user
	 * data, which first gets the listener metadata's charset and timezone, plus any security file.
	 * When the property is unset it defaults to true, and then environment-variable placeholders
	 * in the content are replaced.
	 */
	public boolean initializeListener(ZalmerioListener instance, PluginAccount pluginAccount, String listenersCachePath) {
		String dirPath = getDefaultConfFilePath(pluginAccount.getPluginKey());
		JSONObject userData = pluginAccount.getUserData();
		userData = combineWithMetadata(userData, pluginAccount);
		String content = getInstance().mergeConfiguration(userData, pluginAccount.getPluginKey(), null);
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("plugins.manager.replaceConfWithEnvVariables", true)) {
			content = ZalmerioUtil.replaceWithEnvVariables(content, true);
		}
		ConfigurationDetails conf = new ConfigurationDetails(dirPath,content,ConfigurationFileType.JSON, listenersCachePath);
		try {
			instance.initialize(conf);
		} catch (Exception e) {
			// Exceptions from initialize are logged and not rethrown. The caller learns of failure
			// only through the isInitialized result.
			log.error("Could not initialize plugin listener " + instance.getId(), e);
		}

		return instance.isInitialized();
	}

	private JSONObject combineWithMetadata(JSONObject userData, PluginAccount pluginAccount) {
		// Looks the listener up by subpart id only, across all plugins. The first listener
		// metadata with that id in map order supplies charset and timezone-id.
		PluginSubpartMetadata pluginSubpartMetadata = getInstance().getSubpartMetadataByKey(pluginAccount.getPluginKey(), PluginSubtypes.Listener);
		userData.put("charset", pluginSubpartMetadata.getCharset());
		userData.put("timezone-id", pluginSubpartMetadata.getTimezoneId());
		return userData;
	}


	/**
	 * Like getListenerByKey, this only wraps the subpart. createSenderInstance is the path that
	 * also initializes it.
	 */
	public ZalmerioSender getSenderByKey(PluginKey key) throws PluginNotFoundException {
		ZalmerioSender zalmerioSender = null;
		Sender sender =  (Sender) getSubPartByKey(key);	
		if(sender != null){
			zalmerioSender = new ZalmerioSender(sender, key);
		}
		
		return zalmerioSender;
	}

	public PluginSearchComputationOperation getComplexFunctionByKey(PluginKey key) throws PluginNotFoundException {
		PluginSearchComputationOperation result = null;
		ComplexFunctionOperation op =  (ComplexFunctionOperation) getSubPartByKey(key);
		if(op != null){
			// Functions, flow components, forwarders, validators and anomaly functions are
			// initialized here with a configuration that has no user content. A failed
			// initialization is logged, but the wrapper is still returned.
			ConfigurationDetails confFile = PluginManagerHelper.createConfigurationFile(key, null,ConfigurationFileType.JSON,ZalmeRioModuleType.INITIALIZE_ONLY);
			
			try {
				getInstance().initializePlugin(op,key, confFile);
			} catch (PluginInitializeFailedException e) {
				log.error("Failed to create plugin function "+key, e);
			}

			result = new PluginSearchComputationOperation(key, op);
		}
		
		return result;
	}

	public DataFlowComponentFactory getDataFlowComponentByKey(PluginKey key) throws PluginNotFoundException {
		DataFlowComponentFactory result = null;
		PluginSubpart dataFlowComponentFactory =  getSubPartByKey(key);	
		if(dataFlowComponentFactory != null){
			ConfigurationDetails confFile = PluginManagerHelper.createConfigurationFile(key, null,ConfigurationFileType.JSON,ZalmeRioModuleType.INITIALIZE_ONLY);
			
			try {
				getInstance().initializePlugin(dataFlowComponentFactory,key, confFile);
			} catch (PluginInitializeFailedException e) {
				log.error("Failed to create plugin data flow "+key, e);
			}
			
			
			// The subpart is cast only after initialization. A plugin whose creator returns
			// another type for this id throws ClassCastException at this point.
			result = (DataFlowComponentFactory)dataFlowComponentFactory;
		}
		
		return result;
	}
	
	public DataForwarderFactory getDataForwarderByKey(PluginKey key) throws PluginNotFoundException {
		DataForwarderFactory result = null;
		PluginSubpart dataForwarderFactory =  getSubPartByKey(key);	
		if(dataForwarderFactory != null){
			ConfigurationDetails confFile = PluginManagerHelper.createConfigurationFile(key, null,ConfigurationFileType.JSON,ZalmeRioModuleType.INITIALIZE_ONLY);
			
			try {
				getInstance().initializePlugin(dataForwarderFactory,key, confFile);
			} catch (PluginInitializeFailedException e) {
				log.error("Failed to create plugin data forwarder "+key, e);
			}
			
			
			result = (DataForwarderFactory)dataForwarderFactory;
		}
		
		return result;
	}

	public PluginZalmerioValidator getValidatorByKey(PluginKey key) throws PluginNotFoundException {
		PluginZalmerioValidator result = null;
		XPLGValidator validator = (XPLGValidator) getSubPartByKey(key);
		if(validator != null){
			ConfigurationDetails confFile = PluginManagerHelper.createConfigurationFile(key, null,ConfigurationFileType.JSON,ZalmeRioModuleType.INITIALIZE_ONLY);
			
			try {
				getInstance().initializePlugin(validator,key, confFile);
			} catch (PluginInitializeFailedException e) {
				log.error("Failed to create plugin validator "+key, e);
			}
			result = new PluginZalmerioValidator(key, validator);
		}
		
		return result;
	}

	public SearchDataPluginAnomalyOperation getAnomalyFunctionByKey(PluginKey key) throws PluginNotFoundException {
		SearchDataPluginAnomalyOperation result = null;
		ZalmeRioAnomalyOperation op =  (ZalmeRioAnomalyOperation) getSubPartByKey(key);
		if(op != null){
			ConfigurationDetails confFile = PluginManagerHelper.createConfigurationFile(key, null,ConfigurationFileType.JSON,ZalmeRioModuleType.INITIALIZE_ONLY);
			
			try {
				getInstance().initializePlugin(op,key, confFile);
			} catch (PluginInitializeFailedException e) {
				log.error("Failed to create anomaly plugin function "+key, e);
			}
			result = new SearchDataPluginAnomalyOperation(key, op);
		}
		
		return result;
	}
	
	
	/**
	 * Get PluginSubpart by key, using the plugin's instance creator method
	 */
	private PluginSubpart getSubPartByKey(PluginKey key) {
		PluginSubpart subpart = null;
		if(key != null)
		{
			PluginKey pluginKey = new PluginKey(key.getPluginId());
			try {
				PluginInfo pluginInfo = pluginsInfos.get(pluginKey);
				if(pluginInfo!= null)
				{
					Method method = pluginInfo.getInstanceCreatorMethod();
					
					if(method != null)
						subpart = (PluginSubpart) method.invoke(pluginsInfos.get(pluginKey).getPlugin(), key.getSubpartId());
				}
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				log.error("Excecption accour while trying to invoke method to get Sender (id: " + key.getSubpartId() + ")", e);
			} catch(Throwable t){
				log.error(t);
			}
		}

		return subpart;
	}

	/**
	 * Uses the same default INITIALIZE_ONLY configuration as the function getters, then delegates
	 * to the two-argument overload.
	 */
	public ZalmerioPlugin getPluginByKey(PluginKey pluginKey) throws Exception{
		ConfigurationDetails configurationFile = PluginManagerHelper.createConfigurationFile(pluginKey, null,ConfigurationFileType.JSON,ZalmeRioModuleType.INITIALIZE_ONLY);
		return getPluginByKey(pluginKey, configurationFile);
	}
	
	private ConfigurationDetails getDefaults(PluginKey pluginKey){
		ConfigurationDetails configurationFile = new ConfigurationDetails(ConfigurationFileType.JSON);
		
		String defaultConfPath = getDefaultConfFilePath(pluginKey);
		configurationFile.setCachePath(defaultConfPath + "/cache");
		configurationFile.setConfigurationDir(defaultConfPath);
		String defaultConf = getPluginDefaultConfFile(pluginKey);
		configurationFile.setContent(defaultConf);
		return configurationFile;
	}
	
	
	/**
	 * Unlike the other getters, a missing subpart raises PluginNotFoundException here, and
	 * initialization errors from ZalmerioPlugin propagate to the caller.
	 */
	public ZalmerioPlugin getPluginByKey(PluginKey pluginKey, ConfigurationDetails configurationFile) throws Exception {

		PluginSubpart pluginSubpart =  getSubPartByKey(pluginKey);
		if( pluginSubpart == null)
			throw new PluginNotFoundException(pluginKey.toString());

		ZalmerioPlugin zalmerioPlugin = new ZalmerioPlugin(pluginSubpart, pluginKey);
		zalmerioPlugin.initialize(configurationFile);
		return zalmerioPlugin;
	}

	public List<PluginSubpartMetadata> getAvailablePluginsByType(PluginSubtypes type) {
		List<PluginSubpartMetadata> metas = new ArrayList<>();

		for(PluginInfo pluginInfo : pluginsInfos.values()){
			metas.addAll(pluginInfo.getPluginMetadata().getSubpartMetadatas(type));
		}

		return metas;
	}
	
	/**
	 * Matches on subpart id only and ignores the plugin id in the key. The first match in HashMap
	 * order wins if two plugins share a subpart id for this type.
	 */
	public PluginSubpartMetadata getSubpartMetadataByKey(PluginKey key, PluginSubtypes type ) {
		if( key != null){
			for(PluginInfo pluginInfo : pluginsInfos.values()){
				for(PluginSubpartMetadata metadata : pluginInfo.getPluginMetadata().getSubpartMetadatas(type)){
					if(metadata.getId().equals(key.getSubpartId()))
						return metadata;	
				}
			}
		}
		
		return null;
		
	}

	/**
	 * Compares full keys and tries the types in a fixed order: Sender, Listener, DataSource,
	 * ComplexFunction, AnomalyFunction, FlowComponent, DataForwarder. Validator metadata is not
	 * searched. Within one type the loop does not break, so the last match wins. Across plugins
	 * the first plugin with any match returns.
	 */
	public PluginSubpartMetadata getSubpartMetadataByKey(PluginKey key) {
		PluginSubpartMetadata result = null;
		if( key != null){
			for(PluginInfo pluginInfo : pluginsInfos.values()){
				if(result == null)
				{
					for(PluginSubpartMetadata metadata : pluginInfo.getPluginMetadata().getSubpartMetadatas(PluginSubtypes.Sender)){
						if(metadata.getPluginKey().equals(key)){
							result = metadata;
						}
					}
				}
				
				
				if(result == null)
				{
					for(PluginSubpartMetadata metadata : pluginInfo.getPluginMetadata().getSubpartMetadatas(PluginSubtypes.Listener)){
						if(metadata.getPluginKey().equals(key)){
							result = metadata;
						}
					}	
				}
				
				
				if(result == null)
				{
					for(PluginSubpartMetadata metadata : pluginInfo.getPluginMetadata().getSubpartMetadatas(PluginSubtypes.DataSource)){
						if(metadata.getPluginKey().equals(key)){
							result = metadata;
						}
					}
				}
				
				
				if(result == null)
				{
					for(PluginSubpartMetadata metadata : pluginInfo.getPluginMetadata().getSubpartMetadatas(PluginSubtypes.ComplexFunction)){
						if(metadata.getPluginKey().equals(key)){
							result = metadata;
						}
					}
				}
				
				
				if(result == null)
				{
					for(PluginSubpartMetadata metadata : pluginInfo.getPluginMetadata().getSubpartMetadatas(PluginSubtypes.AnomalyFunction)){
						if(metadata.getPluginKey().equals(key)){
							result = metadata;
						}
					}
				}
				
				if(result == null)
				{
					for(PluginSubpartMetadata metadata : pluginInfo.getPluginMetadata().getSubpartMetadatas(PluginSubtypes.FlowComponent)){
						if(metadata.getPluginKey().equals(key)){
							result = metadata;
						}
					}
				}
				
				if(result == null)
				{
					for(PluginSubpartMetadata metadata : pluginInfo.getPluginMetadata().getSubpartMetadatas(PluginSubtypes.DataForwarder)){
						if(metadata.getPluginKey().equals(key)){
							result = metadata;
						}
					}
				}
				
				if(result != null)
					return result;
			}
		}
		
		return result;
	}

	/**
	 * Resolves a path under the plugin's resources directory. The prefix is the plugin's
	 * configuration path, which loadPlugin sets to the plugin directory followed by a slash.
	 */
	public String getPluginResource(PluginKey pluginKey, String path) {
		String result = getDefaultConfFilePath(pluginKey);
		result = result + PLUGIN_RESOURCE_PATH + path;
		return result;
	}

	/**
	 * Throws NullPointerException for a key whose plugin id is not loaded, because the map result
	 * is dereferenced without a check. A null key gives null.
	 */
	public String getDefaultConfFilePath(PluginKey key) {
		if( key != null){
			PluginKey pKey = new PluginKey(key.getPluginId());
			return pluginsInfos.get(pKey).getConfigurationPath();
		}
		
		return null;
	}


	private void loadPlugins(String pluginLocation) {
		// Jars whose file names contain any entry of this set are skipped when plugin jars are
		// collected below.
		Set<String> oldPluginsToIgnore = new HashSet<String>(Arrays.asList("xplg-plugin-aws-cloud-trail", "xplg-plugin-azure-ad"));
		String plginJarPath = null;
		List<URL> pluginJarsPathes = new ArrayList<>();

		File pluginsDir = new File(pluginLocation);
		if (pluginsDir.exists()) {
			File dirToLoadsPluginsFrom = pluginsDir;
			// Only names made entirely of digits count as version directories. An empty directory
			// or a non-directory file name is not numeric.
			File[] numericVersionDirs = pluginsDir.listFiles((dir, name) -> StringUtils.isNumeric(name));

			if(numericVersionDirs == null || numericVersionDirs.length  == 0) {
				log.info("Could not load plugins from " + pluginLocation + ", " + "there are no numeric dirs");
			}
			else {
				try {
					// The comparison is numeric, not textual. For directories "3", "7" and "12"
					// this picks "12", where string order would pick "7". A name too long for an
					// int makes parseInt throw, and the catch falls back to the root itself.
					Optional<File> maxNumericDir = Arrays.stream(numericVersionDirs).max(Comparator.comparingInt(nvd -> Integer.parseInt(nvd.getName())));
					dirToLoadsPluginsFrom = maxNumericDir.get();

				} catch (Exception e) {
					log.error("Could not load plugins from numeric dir", e);
					dirToLoadsPluginsFrom = pluginsDir;
				}
			}

			try {
				if(dirToLoadsPluginsFrom != null) {
					log.error("Loading plugins from " + dirToLoadsPluginsFrom.getAbsolutePath());
				}

				// Each subdirectory is one plugin. Jars in its lib folder and its top-level jars
				// all go onto that plugin's class-loader URLs, but only the last top-level jar
				// found is scanned for plugin classes.
				for (File file : dirToLoadsPluginsFrom.listFiles()) {
					// Reset for every plugin directory. When no qualifying top-level jar exists,
					// the path stays empty, opening it in loadPlugin fails, and that failure is
					// logged there.
					plginJarPath = "";
					if (file.isDirectory()) {
						for (File plgnDir : file.listFiles()) {
							final String fileName = plgnDir.getName();
							if (plgnDir.isDirectory() && fileName.equals(LIB_TAG)) {
								for (File libJar : plgnDir.listFiles()) {
									if (libJar.getName().endsWith(JAR_SUFFIX)) {
										pluginJarsPathes.add(libJar.toURI().toURL());
									}
								}
							}
							else if (fileName.endsWith(JAR_SUFFIX)
									&& !oldPluginsToIgnore.stream().anyMatch(oldPluginJarNameToIgnore -> fileName.contains(oldPluginJarNameToIgnore))) {
								plginJarPath = plgnDir.getPath();
								pluginJarsPathes.add(plgnDir.toURI().toURL());
							}
						}

						loadPlugin(plginJarPath, pluginJarsPathes.toArray(new URL[0]), file.getPath());
						// The URL list is reused between directories, so it must be cleared.
						// Otherwise the next plugin's loader would also get this plugin's jars.
						pluginJarsPathes.clear();
					}
				}
			} catch (Throwable t) {
				log.error("Unable to create URL instance from jar file path", t);
			}

			// Runs even when no numeric directories exist. A null array then reaches the Throwable
			// catch in deleteOldPlugins and is only logged.
			deleteOldPlugins(numericVersionDirs, dirToLoadsPluginsFrom);
		}
	}

	/**
	 * Keeps the newest maxNumOfPlugins versions, 5 by default. With directories 1 to 8 and the
	 * default, descending order is 8,7,6,5,4,3,2,1, so 3, 2 and 1 are deleted. The directory
	 * loaded this run is never deleted, even when its position falls past the limit.
	 */
	private void deleteOldPlugins(File[] numericVersionDirs, File dirToLoadsPluginsFrom) {
		try {
			int maxNumOfPlugins  = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("plugins.maxNumOfOldVersions", 5);
			if (numericVersionDirs.length > maxNumOfPlugins) {
				Arrays.sort(numericVersionDirs, (a, b) -> {
					return Integer.compare(Integer.parseInt(b.getName()),  Integer.parseInt(a.getName()));
				});

				for (int i = maxNumOfPlugins; i < numericVersionDirs.length; i++) {
					if (!numericVersionDirs[i].equals(dirToLoadsPluginsFrom)) {
						FileUtil.deleteFile(numericVersionDirs[i]);
					}
				}
			}
		} catch (Throwable t) {
			log.error("Could not complete deleting old plugin dirs");
		}
	}

	/**
	 * Declared after log, so static initialization has set log before the static block below can
	 * use it.
	 */
	private static Map<String, Constructor<?>> classloaderTypes = new HashMap<>();;

	static {
		try {
			// Registers the parent-last loader's (URL[], ClassLoader) constructor under the
			// metadata name "parentLast". That string is the only class-loader name that the shown
			// code registers.
			Constructor<?> declaredConstructor = getConstructor(PluginManager.class.getClassLoader(), XplgPluginClassLoaderParentLast.class.getName());;
			classloaderTypes.put("parentLast", declaredConstructor);
		}
		catch (Throwable t) {
			log.error("Could not load constructor", t);
		}
	}

	private static Constructor<?> getConstructor(ClassLoader classLoader, String name) throws ClassNotFoundException, NoSuchMethodException {
		 Class<?> clazz = classLoader.loadClass(name);
		 return clazz.getDeclaredConstructor(URL[].class, ClassLoader.class);
	}

	/**
	 * Falls back to the default loader when the name is not registered, when construction throws,
	 * or when the created object is not an XplgPluginClassLoader.
	 */
	private XplgPluginClassLoader createClassloaderForName(String name, URL[] urls, ClassLoader parent) {
		try {
			Constructor<?> constructor = classloaderTypes.get(name);
			if (constructor != null) {
				Object xplgClassLoader = constructor.newInstance(new Object[] { urls, parent });

				if (xplgClassLoader instanceof XplgPluginClassLoader) {
					return (XplgPluginClassLoader) xplgClassLoader;
				}
			}
		}
		catch (Throwable t) {
			log.error("Could not load a class loader for " + name, t);
		}

		return getDefaultXplgPluginClassLoader(urls, parent);
	}
	
	
	
	private XplgPluginClassLoader getDefaultXplgPluginClassLoader(URL[] urls, ClassLoader parent) {
		return new XplgPluginClassLoader(urls, parent);
	}

	/**
	 * Picks a class loader, then reads the plugin jar as a zip and loads each class entry through
	 * that loader. Every class carrying the PluginId annotation is instantiated and stored with
	 * its metadata. Any failure is logged, and no exception leaves this method.
	 */
	private void loadPlugin(String pluginJarPath, URL[] pluginJars, String dirPath)  {
		if (log.isInfoEnabled()) {
			log.info("Plugin loading [" + pluginJarPath + ", " + dirPath + "]");
		}

		ZipInputStream zip = null;
		PluginId pluginId = null;
		JSONParser parser = new JSONParser();
		// Reads a class name from resources.txt in the plugin directory. A zip entry whose name
		// equals it is loaded even when it is not a plain .class file entry.
		String classToLoad = loadClassNameFromResourceFile(dirPath +  RESOURCE_CLASS_FILE);
		
		try {
			JSONObject metadataJson = null;

			XplgPluginClassLoader loader = null;

			String pathToMetaDataJson  = dirPath + METADATA_FILE_NAME;
			if(new File(pathToMetaDataJson).exists()){
				metadataJson = (JSONObject) parser.parse(new InputStreamReader(new FileInputStream(pathToMetaDataJson)));
				if (metadataJson != null) {
					Object classLoaderObj = metadataJson.get(CLASS_LOADER_JSON_KEY);
					// String.valueOf turns a missing classLoader key into the text "null". No
					// constructor is registered under that name, so the default loader is used.
					// The parent is always the system class loader.
					loader = createClassloaderForName(String.valueOf(classLoaderObj), pluginJars, ClassLoader.getSystemClassLoader());
				}
			}

			if (loader == null) {
				loader = getDefaultXplgPluginClassLoader(pluginJars, ClassLoader.getSystemClassLoader());
			}
			

			zip = new ZipInputStream(new FileInputStream(pluginJarPath));
			for(ZipEntry entry = zip.getNextEntry(); entry!=null; entry = zip.getNextEntry()){

				// Evaluated as (not a directory AND ends with .class) OR (equals classToLoad),
				// because && binds tighter than ||.
				if(!entry.isDirectory() && entry.getName().endsWith(CLASS_SUFFIX) || (classToLoad != null && entry.getName().equals(classToLoad))){
					// Passing false loads the class without running its static initializers. Only
					// annotated classes are then instantiated.
					Class jrClass = Class.forName(getClassName(entry.getName()), false, loader);
					if(jrClass.getAnnotation(PluginId.class)!= null ){
						Plugin pluginInstnc =  (Plugin) jrClass.newInstance();
						// The plugin instance is told where its templates directory is inside its
						// own plugin directory.
						pluginInstnc.setTemplateConfPath(dirPath + DEFAULT_CONF_DIR);
						// Get new PluginKey 
						if(metadataJson == null)
							metadataJson = (JSONObject) parser.parse(new InputStreamReader(new FileInputStream(pathToMetaDataJson)));
						// The stored key comes from the metadata pluginId, not from the annotation
						// or the jar name. Several annotated classes in one jar all map to the
						// same key, and the last one loaded stays.
						PluginKey pluginKey = loadPluginKeyFromMetadata(metadataJson);
						
						PluginInfo pluginInfo = new PluginInfo();
						pluginInfo.setXplgPluginClassLoader(loader);
						pluginInfo.setConfigurationPath(dirPath + "/");
						pluginInfo.setPlugin(pluginInstnc);
						loadInstanceCreatorMethod(jrClass.getMethods(), pluginInfo);
						PluginMetadata metaData = new PluginMetadata(pluginKey);
						loadPluginMetadata(metadataJson, metaData);
						pluginInfo.setPluginMetadata(metaData);
						// Must run after setPluginMetadata, because it reads the subpart metadata
						// and the configuration path from pluginInfo.
						updateSecureFieldNames(pluginInfo);
						pluginsInfos.put(pluginKey, pluginInfo);
					}
				}
			}

		} catch (FileNotFoundException e) {
			log.error("Jars files not found at path: " + pluginJarPath, e);
		} catch (IOException e) {
			log.error("Error reading jar file", e);
		} catch (ClassNotFoundException e) {
			log.error("Exception occurred while trying to get class with Reflection", e);
		} catch (InstantiationException | IllegalAccessException e) {
			log.error("Exception occurred while trying to create Plugin instance from class", e);
		} catch (ParseException e) {
			log.error("Exception occurred while trying to read metadata file of plugin: "+pluginId + " ",e);
		} catch(Throwable t){
			log.error("Error while load plugin: "+pluginJarPath, t);
		}finally{
			try {
				if(zip != null)
					zip.close();
			} catch (Throwable t) {
				log.error("Failed to close InputStream to Jar file", t);
			}
		}
	}

	/**
	 * Takes the DataSource subpart of this plugin, the last one if there are several, and reads
	 * its ACCOUNT form. The encrypt-flagged field names from that form are stored. A plugin with
	 * no DataSource subpart keeps no secure field list.
	 */
	private void updateSecureFieldNames(PluginInfo pluginInfo) {
		PluginKey pluginKey = pluginInfo.getPluginMetadata().getPluginKey();
		try {
			PluginSubpartMetadata subpartMd = null;
			for(PluginSubpartMetadata metadata : pluginInfo.getPluginMetadata().getSubpartMetadatas(PluginSubtypes.DataSource)){
				if(metadata.getPluginKey().getPluginId().equals(pluginKey.getPluginId())){
					subpartMd = metadata;
				}
			}

			if (subpartMd == null) {
				return;
			}

			Map<ZalmeRioModuleType, String> formsMap = subpartMd.getFormsMap();
			String configurationPath = pluginInfo.getConfigurationPath();

			// Example: configuration path "/x/p/" and form file "acc.json" give
			// "/x/p//forms/acc.json".
			String formPath = configurationPath + "/forms/" + formsMap.get(ZalmeRioModuleType.ACCOUNT);
			Collection<String> secureFieldNames = null;
			secureFieldNames = getAllSecureFieldsFromForm(formPath);
			pluginInfo.setSecureFieldNames(secureFieldNames);
		}
		catch (Throwable t) {
			log.error("Could not load secure fields for pluginKey = " + pluginKey, t);
		}
	}

	/**
	 * Returns null when there is no metadata. A missing pluginId key yields a PluginKey built from
	 * null.
	 */
	private PluginKey loadPluginKeyFromMetadata(JSONObject metadataJson) {
		PluginKey result = null;
		if(metadataJson!= null){
			String keyStr = (String) metadataJson.get(PLUGIN_ID_MD_KEY);
			result =  new PluginKey(keyStr);
		}
		
		return result;
	}

	/**
	 * Looks the subpart up by its full key and returns the form file for the requested module
	 * type. It throws when the subpart has no form for that type.
	 */
	public String getPluginFormPath(ZalmeRioModuleType moduleType, PluginKey pluginKey) throws Exception {
		PluginSubpartMetadata subpartMd = getSubpartMetadataByKey(pluginKey);
		String confPath = getDefaultConfFilePath(pluginKey);

		Map<ZalmeRioModuleType, String> formsMap = subpartMd.getFormsMap();
		if(formsMap != null && StringUtil.isNotEmpty(formsMap.get(moduleType)))
			return confPath + "/forms/" + formsMap.get(moduleType);

		throw new Exception("plugin ("+pluginKey+") form could not found");
	}

	/**
	 * Each section of metadata.json is optional. DataSource, ComplexFunction and AnomalyFunction
	 * entries are built as PluginDataSourceMetadata, and the other types are built as plain
	 * PluginSubpartMetadata.
	 */
	private void loadPluginMetadata(JSONObject metadataJson, PluginMetadata pluginMetadata) throws FileNotFoundException, IOException, ParseException {
		JSONArray sendersArr = null;
		if( (sendersArr = (JSONArray) metadataJson.get(ATT_SENDERS)) != null)
			pluginMetadata.addSubparts(loadSubpartMetadata(sendersArr, PluginSubtypes.Sender,pluginMetadata.getPluginKey().getPluginId()));
		
		
		JSONArray listenersArr = null;
		if( (listenersArr = (JSONArray) metadataJson.get(ATT_LISTENERS)) != null)
			pluginMetadata.addSubparts(loadSubpartMetadata(listenersArr, PluginSubtypes.Listener,pluginMetadata.getPluginKey().getPluginId()));
		
		
		JSONArray dataSourcesArr = null;
		if( (dataSourcesArr = (JSONArray) metadataJson.get(ATT_DATA_SOURCES)) != null)
			pluginMetadata.addSubparts(loadDatasourceSubpartMetadata(dataSourcesArr, PluginSubtypes.DataSource,pluginMetadata.getPluginKey().getPluginId()));
		
		if( (dataSourcesArr = (JSONArray) metadataJson.get(ATT_DATA_COMPLEX_FUNCTIONS)) != null)
			pluginMetadata.addSubparts(loadDatasourceSubpartMetadata(dataSourcesArr, PluginSubtypes.ComplexFunction,pluginMetadata.getPluginKey().getPluginId()));
		
		if( (dataSourcesArr = (JSONArray) metadataJson.get(ATT_DATA_ANOMALY_FUNCTIONS)) != null)
			pluginMetadata.addSubparts(loadDatasourceSubpartMetadata(dataSourcesArr, PluginSubtypes.AnomalyFunction,pluginMetadata.getPluginKey().getPluginId()));
		
		if( (dataSourcesArr = (JSONArray) metadataJson.get(ATT_FLOW_COMPONENTS)) != null)
			pluginMetadata.addSubparts(loadSubpartMetadata(dataSourcesArr, PluginSubtypes.FlowComponent,pluginMetadata.getPluginKey().getPluginId()));
		
		if( (dataSourcesArr = (JSONArray) metadataJson.get(ATT_DATA_FORWARDER_COMPONENTS)) != null)
			pluginMetadata.addSubparts(loadSubpartMetadata(dataSourcesArr, PluginSubtypes.DataForwarder,pluginMetadata.getPluginKey().getPluginId()));
		
	}

	private List<PluginSubpartMetadata> loadDatasourceSubpartMetadata(JSONArray jsonArray, PluginSubtypes type, String pluginId){
		List<PluginSubpartMetadata> metaDatas = new ArrayList<PluginSubpartMetadata>();
		for(int i= 0 ; i < jsonArray.size(); i++){
			PluginSubpartMetadata pluginSubpartMetadata = new PluginDataSourceMetadata();

			pluginSubpartMetadata.loadMetadataFromJson((JSONObject)jsonArray.get(i), type, pluginId);
			metaDatas.add(pluginSubpartMetadata);
		}
		
		return metaDatas;
	}
	
	private List<PluginSubpartMetadata> loadSubpartMetadata(JSONArray jsonArray, PluginSubtypes type, String pluginId){
		List<PluginSubpartMetadata> metaDatas = new ArrayList<PluginSubpartMetadata>();
		for(int i= 0 ; i < jsonArray.size(); i++){
			PluginSubpartMetadata pluginSubpartMetadata = new PluginSubpartMetadata();
			
			pluginSubpartMetadata.loadMetadataFromJson((JSONObject)jsonArray.get(i), type, pluginId);
			metaDatas.add(pluginSubpartMetadata);
		}
		
		return metaDatas;
	}
	
	private List<PluginDataSourceMetadata> loadDatasourcesMetadata(JSONArray jsonArray, PluginSubtypes type, String pluginId){
		List<PluginDataSourceMetadata> metaDatas = new ArrayList<>();
		for(int i= 0 ; i < jsonArray.size(); i++){
			PluginDataSourceMetadata pluginSubpartMetadata = new PluginDataSourceMetadata();

			pluginSubpartMetadata.loadMetadataFromJson((JSONObject)jsonArray.get(i), type, pluginId);
			metaDatas.add(pluginSubpartMetadata);
		}
		return metaDatas;
	}
	
	/**
	 * When several public methods carry InstanceCreator, the last one returned by getMethods is
	 * kept. Java does not fix the order of that array.
	 */
	private void loadInstanceCreatorMethod(Method[] methods, PluginInfo pluginInfo) {
		for(Method method : methods){
			if(method.getAnnotation(InstanceCreator.class) != null){
				pluginInfo.setInstanceCreatorMethod(method);	
			}
		}
	}

	private boolean isImplementing(Class[] interfaces, Class interfaceTolookFor) {
		for(Class intrfces : interfaces){
			if(intrfces.equals(interfaceTolookFor)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: "bin/a/b/Foo.class" becomes "bin.a.b.Foo", then "a.b.Foo". The text is cut at the
	 * first ".class", and a leading "bin." prefix is removed.
	 */
	private String getClassName(String classPath) {
		String str = classPath.replace("/", ".");
		str = str.substring(0, str.indexOf(CLASS_SUFFIX));
		if(str.startsWith("bin")){
			str = str.substring("bin.".length());
		}
		return str;
	}


	/**
	 * Builds a sender for an account. Stored user data for the account id is merged into the
	 * parsed request JSON, that result is merged with the template, and the sender is then
	 * initialized with the given module type before the service manager is attached.
	 */
	public ZalmerioSender createSenderInstance(String userDataJSON, PluginKey pluginKey, String accountId,ZalmeRioModuleType zalmeRioModuleType) throws Exception {
		JSONObject userDataJSONObj = new JSONObject();
		// The parsed object replaces the empty one created on the line above. Input that is not a
		// JSON object throws ClassCastException or ParseException to the caller.
		userDataJSONObj = (JSONObject) new JSONParser().parse(userDataJSON);
		
		if (accountId!=null)
		{
			
			JSONObject accUserData = AddressBook.getInstance().getPluginUserDataByAccountId(accountId);
			
			if (accUserData !=null)
			{
				ZalmerioUtil.mergeJson(userDataJSONObj,accUserData);
			}
			
			
		}
		
		
		String confFileStr = mergeConfiguration(userDataJSONObj, pluginKey, accountId);
		ZalmerioSender sender = getInstance().getSenderByKey(pluginKey);
		ConfigurationDetails confFile = PluginManagerHelper.createConfigurationFile(pluginKey, confFileStr,ConfigurationFileType.JSON,zalmeRioModuleType);
		sender.initialize(confFile); 
		sender.setServiceManager(new PluginsServiceManagerImpl());
		return sender;
	}
	
	/**
	 * Reads <plugin directory>/templates/<subpartId>.json. A missing, unreadable or unparsable
	 * file is logged and gives "{}", so callers always receive parsable JSON text.
	 */
	private String getPluginDefaultConfFile(PluginKey pluginKey) {
		String defFile = getInstance().getDefaultConfFilePath(pluginKey);
		defFile = defFile + TEMPLATE_PLUGIN_JARS_LOCATION + pluginKey.getSubpartId() + DEFAULT_CONF_FILE_EXT;
		JSONObject jsonDef = null;
		JSONParser parser = new JSONParser();
	FileReader reader = null;
		try {
			reader = new FileReader(defFile);
			jsonDef = (JSONObject) parser.parse(reader);
		} catch (FileNotFoundException e) {
			log.error("Template configuration file not found of plugin ("+pluginKey+")", e);
		}catch (IOException e) {
			log.error("Failed to load template configuration file of plugin ("+pluginKey+")", e);
		}catch (ParseException e) {
			log.error("Failed to load user data of plugin ("+pluginKey+")", e);
			e.printStackTrace();
		}
		finally{
			if (reader != null ){
				try { reader.close(); } catch(IOException ex) { /* ignore */ }
			}
		}

		return jsonDef == null ? "{}" : jsonDef.toJSONString();
	}

	/**
	 * The template becomes the base object. The user data is nested under "formData" before it is
	 * passed to mergeJson together with the template, and the security file for the subpart is
	 * added last.
	 */
	public String mergeConfiguration(JSONObject userData,PluginKey key, String accountId){
		String defaultConfStr = getPluginDefaultConfFile(key);
		JSONObject jsonDef = null;
		try {
			jsonDef = (JSONObject) new JSONParser().parse(defaultConfStr);
		} catch (ParseException e) {
			log.error("Failed to load user data of plugin ("+key+")", e);
			e.printStackTrace();
		}
		JSONObject userDataSeparated = new JSONObject();
		// A logType given as a JSON array is reduced to its first element. For example,
		// ["syslog","other"] becomes "syslog". An empty array throws IndexOutOfBoundsException.
		if(userData.get("logType") != null && ("org.json.simple.JSONArray").equals(userData.get("logType").getClass().getName())){
			String logTypeFromArray = ((JSONArray)userData.get("logType")).get(0).toString();
			userData.put("logType", logTypeFromArray);
		}
		userDataSeparated.put("formData", userData);
		ZalmerioUtil.mergeJson(jsonDef, userDataSeparated);
		
		if (jsonDef != null) {
			addSecurityData(jsonDef,key);
		}
		
		return jsonDef.toJSONString();
	}

	private void addSecurityData(JSONObject jsonDef,PluginKey key) {

		// Optional per-subpart file under conf/ext/plugins named <subpartId>.json. When it exists,
		// it is merged into the configuration after the user data.
		String securityDataPath = EXT_CONFIGURATION_PLUGIN_PATH + key.getSubpartId() + ".json";

		File secFile = new File(securityDataPath);
		if (secFile.exists()) {
			JSONParser parser = new JSONParser();
			try {
				JSONObject secJson = (JSONObject) parser.parse(new FileReader(securityDataPath));
				ZalmerioUtil.mergeJson(jsonDef, secJson);
			} catch (ParseException e) {
				log.error("Failed to load security data of plugin (" + key + ")", e);
			}catch (FileNotFoundException e) {
				log.error("Security data file not found of plugin ("+key+")", e);
			}catch (IOException e) {
				log.error("Failed to load scurity data file of plugin ("+key+")", e);
			}
		}
		
	}
	/**
	 * The file is read in java.util.Properties format. Returns null when the file or its className
	 * entry is absent, or when reading fails.
	 */
	private String loadClassNameFromResourceFile(String path){
		File rsrcFile = new File(path);
		String className = null;
		if(rsrcFile.exists()){
			Properties props = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(rsrcFile);
				props.load(fis);
				
				if(props.containsKey(ATT_CLASS_NAME))
					className = props.getProperty(ATT_CLASS_NAME);
				
			} catch (IOException e) {
				log.error(e);
			}finally{
				if(fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						log.error(e);
					}
				}
			}
		}
		return className;
	}
	
	/**
	 * Builds a consumer group id for a new listener of this account type from the ids already used
	 * by its listener instances. Example: with "xplg" and "xplg_2" in use, the largest matched
	 * number is 2, so "xplg_3" is returned.
	 */
	public String generateNextConsumerGroupForKafka(String type) {
		String initialName = "xplg";
		String separator = "_";

		List<ListenerInstance> listenerMap = ListenersManager.getInstance().getPluginListenerInstancesByAccountType(type);
		
		List<String> existingNames = listenerMap.stream()
				.map(listenerInstance -> (String)listenerInstance.getListenerAccount().getUserData().get("kafkaConsumerGroupId"))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());

		// The bare base name is handed out first. Numbered names are used only after "xplg" itself
		// is taken.
		if (existingNames.isEmpty() ||  !existingNames.contains(initialName)) {
			return initialName;
		}

		Pattern pattern = Pattern.compile(String.format("%s%s(\\d+)", initialName, separator));
		// Ids that do not match xplg_<digits> count as 0. When only "xplg" exists, this gives
		// "xplg_1".
		Integer largestExisting = existingNames.stream().map(name -> {
			int number = 0;
			try {
				Matcher matcher = pattern.matcher(name);
				if (matcher.matches()) {
					number = Integer.parseInt(matcher.group(1));
				}
			} catch (Exception e) {
				number = 0;
			}
			return number;
		}).max(Integer::compare).orElse(0);

		return initialName + separator + (largestExisting + 1);
	}

	private Collection<String> getAllSecureFieldsFromForm(String formPath) throws Exception {
		FormBEExecuter executer = new FormBEExecuter();
		executer.setPath(formPath);
		executer.setResourcePath(true);
		Form form = executer.getForm();
		// Gathers encrypt-flagged field names from every section of the form. Collecting into a
		// set collapses names that repeat across sections.
		return Arrays.stream(form.getSections())
				.map(FormSection::getFields)
				.flatMap(Arrays::stream)
				.filter(FormField::isEncryptField)
				.map(FormField::getFieldName)
				.collect(Collectors.toSet());
	}

	/**
	 * An unknown plugin id gives an empty set. A known plugin returns whatever
	 * updateSecureFieldNames stored for it, which may be nothing.
	 */
	public Collection<String> getAllSecureFields(PluginKey pluginKey) {
		PluginInfo pluginInfo = getPluginsInfos().get(new PluginKey(pluginKey.getPluginId()));
		if (pluginInfo == null) {
			return new HashSet<>();
		}

		return pluginInfo.getSecureFieldNames();
	}

	public String encryptFields(PluginKey pluginKey, JSONObject userData) {
		try {
			Collection<String> allSecureFieldsFromForm = getInstance().getAllSecureFields(pluginKey);
			// Each secure field that is present is replaced by "<name>Encrypted__Field__Suffix"
			// holding hex ciphertext. For example, "password" becomes
			// "passwordEncrypted__Field__Suffix". Absent fields are skipped, and a failure on one
			// field does not stop the others.
			allSecureFieldsFromForm.forEach(secureFieldName -> {
				Object secureFieldValue = userData.get(secureFieldName);
				if (secureFieldValue != null) {
					try {
						// The cast requires a string value. A non-string value throws and is
						// logged for that field only.
						userData.put(secureFieldName + "Encrypted__Field__Suffix", CryptoUtil.encryptToHex((String) secureFieldValue));
						userData.remove(secureFieldName);
					} catch (Exception e) {
						log.error("Could not encrypt field = " + secureFieldName, e);
					}
				}
			});

		} catch (Exception e) {
			log.error("Could not encrypt fields", e);
		}

		return userData.toString();
	}

	public String convertFromJsonAndEncrypt(PluginKey pluginKey, JsonNode userData) throws Exception {
		ObjectNode userDataNode = (ObjectNode) userData;
		Collection<String> allSecureFieldsFromForm = getInstance().getAllSecureFields(pluginKey);
		// Same renaming as encryptFields, applied to a Jackson object node. Any non-null node is
		// encrypted from its text form.
		allSecureFieldsFromForm.forEach(secureFieldName -> {
			JsonNode fieldValue = userData.get(secureFieldName);
			if (fieldValue != null) {
				try {
					userDataNode.put(secureFieldName + "Encrypted__Field__Suffix", CryptoUtil.encryptToHex(fieldValue.asText()));
					userDataNode.remove(secureFieldName);
				} catch (Exception e) {
					log.error("Could not encrypt field = " + secureFieldName, e);
				}
			}
		});

		// userData and userDataNode are the same object, so the string includes the renamed
		// fields.
		return userData.toString();
	}

	/**
	 * Reverses the encryption suffix. Each key containing it is removed and re-added under its
	 * base name with the decrypted value. Empty input gives null, and input that is not a JSON
	 * object throws ClassCastException.
	 */
	public JsonNode convertToJsonAndDecrypt(String userDataString) throws Exception {
		if (StringUtil.isEmpty(userDataString)) {
			return null;
		}

		Map<String, String> tempMap = new HashMap<>();
		ObjectNode userData = (ObjectNode) new ObjectMapper().readTree(userDataString);
		Iterator<Entry<String, JsonNode>> iterator = userData.fields();
		while (iterator.hasNext()) {
			Entry<String, JsonNode> field = iterator.next();
			String key  = field.getKey();
			String valueEncrypted = field.getValue().asText();

			if (key.contains("Encrypted__Field__Suffix")) {
				// Decrypted values are held in tempMap and added only after iteration ends, so the
				// node is changed during iteration only through iterator.remove.
				iterator.remove();
				String updatedKey = StringUtils.removeEnd(key, "Encrypted__Field__Suffix");
				String decryptedValue = CryptoUtil.decryptFromHex(valueEncrypted);
				tempMap.put(updatedKey, decryptedValue);
			}
		}

		tempMap.forEach(userData::put);
		return userData;
	}

	/**
	 * Like convertToJsonAndDecrypt, but the suffixed keys stay in the result next to the added
	 * plain keys. Parse or decrypt failures are logged. The result is null if parsing fails, and
	 * otherwise the object is decrypted only up to the failing field.
	 */
	public JSONObject loadUserDataAndDecrypt(String userDataStr) {
		JSONParser parser = new JSONParser();
		JSONObject userData = null;

		try {
			userData = (JSONObject) parser.parse(userDataStr);

			List<String> encryptedKeys = new ArrayList<>();
			for (Object keyObj : userData.keySet()) {
				String key = String.valueOf(keyObj);
				if (key.contains("Encrypted__Field__Suffix")) {
					encryptedKeys.add(key);
				}
			}

			// Keys are collected first and changed in a second loop, because putting into the map
			// while iterating its keySet could throw ConcurrentModificationException.
			for (String encryptedKey : encryptedKeys) {
				String encryptedValue = (String) userData.get(encryptedKey);
				String key = StringUtils.removeEnd(encryptedKey, "Encrypted__Field__Suffix");
				userData.put(key, CryptoUtil.decryptFromHex(encryptedValue));
			}

		} catch (ParseException e) {
			log.error("Failed to load PluginAccount's user-data from file", e);
		} catch (Exception e) {
			log.error("Failed to decrypt password", e);
		}

		return userData;
	}

	public String getPluginDisplayName(PluginKey pluginKey) {
		PluginSubpartMetadata subpartMetadataByKey = PluginManager.getInstance().getSubpartMetadataByKey(pluginKey);
		// Falls back to the plugin id when no metadata matches the full key, which includes
		// validator subparts, since the lookup does not search them.
		return subpartMetadataByKey == null ? pluginKey.getPluginId() : subpartMetadataByKey.getDisplayName();
	}

	public String getPluginDisplayName(String pluginId, String subpartId) {
		PluginKey pluginKey = new PluginKey(pluginId, subpartId);

		return getPluginDisplayName(pluginKey);
	}
}
