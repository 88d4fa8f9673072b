/*
 * Builds, indexes and stores dataflows as one process-wide manager. On first access, and only if
 * the "dataflow.enabled" property is true, it registers component factories by name from two JSON
 * config files and from plugin metadata. It then parses every JSON file in the system and then the
 * user dataflow directory into a flow. A flow is a "dataflow" array of tree entries: each entry
 * names a registered factory under "component" and may nest its own "dataflow" array of children,
 * built recursively. Finished flows are kept by id and by name, and can be written back as JSON
 * files into the user directory.
 */
package zalmerio.eye.data.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.BasicDataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponentFactory;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowEventCloner;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DefaultDataFlowEventExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowLoggingContext;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DefaultDataFlowTreeComponent;
import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarderFactory;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.data.dataflow.exceptions.DataFlowConfigSyntaxException;
import zalmerio.eye.data.dataflow.factories.ZalmeRioDataFlowComponentFactory;
import zalmerio.eye.data.dataflow.factories.ZalmeRioDataForwarderDataFlowComponentFactory;
import zalmerio.eye.data.dataflow.factories.configuration.FactoriesConfig;
import zalmerio.eye.data.dataflow.factories.configuration.FactoryConfig;
import zalmerio.eye.data.dataflow.impl.clone.DefaultDataFlowEventCloner;
import zalmerio.eye.data.dataflow.impl.context.logging.DefaultDataFlowLoggingContext;
import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.forwarders.ZalmeRioDataForwarderFactory;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

public class DataFlowManager {
	protected static final Logger log = org.apache.log4j.Logger
			.getLogger(DataFlowManager.class);
	
	/**
	 * Created when the single instance is built; the getters below hand out these shared objects
	 * unless the matching reuse property is false.
	 */
	protected DataFlowEventDataExtractor dataFlowEventDataExtractor = getDefaultDataFlowEventExtractor(); 
	protected DataFlowEventCloner dataFlowEventCloner = getDefaultDataFlowCloner(); 
	protected DataFlowLoggingContext dataFlowLoggingContext = getDefaultDataLoggingContext(); 
	
	/**
	 * Volatile so that the double-checked locking in getInstance sees a fully initialized manager,
	 * never one still being built.
	 */
	private static volatile DataFlowManager instance = null;

	/**
	 * Factory registry keyed by factory name; a later put with the same name replaces the earlier
	 * factory, so plugin factories loaded after the config files win on a name clash.
	 */
	protected Map<String,DataFlowComponentFactory> nameToDataFlowComponentFactory = new HashMap<String, DataFlowComponentFactory>();
	
	/**
	 * A flow with both an id and a name is indexed in both maps; a duplicate key replaces the
	 * earlier flow, so user flows loaded after system flows override them.
	 */
	protected Map<String,DataFlow> idToDataFlow = new HashMap<String, DataFlow>();
	protected Map<String,DataFlow> nameToDataFlow = new HashMap<String, DataFlow>();
	
	protected String pathToDataFlows = Configuration.ZALMERIO_ROOT_PATH + "conf/dataflows/";
	/**
	 * System flows are loaded before user flows, and generated saves go to the user directory.
	 */
	protected String pathToSystem = pathToDataFlows + "system";
	protected String pathToUser = pathToDataFlows + "user";
	
	/**
	 * Private, so getInstance is the only way to obtain a manager.
	 */
	private DataFlowManager(){
		
	}
	

	/**
	 * Returns the single manager, creating it once. The "dataflow.enabled" property is read only
	 * at that first creation; changing it later has no effect on the existing instance.
	 */
	public static DataFlowManager getInstance() {
		
		
		// double-checked lazy initialization
		DataFlowManager tmp = instance;
		if (tmp == null) {
			synchronized (DataFlowManager.class) {
				tmp = instance;
				if (tmp == null) {
					tmp = new DataFlowManager();
					// When disabled, the manager still exists but all maps stay empty, so
					// createDataFlowTreeComponent returns null for every entry.
					if (DataFlowManager.isEnabled()){
						tmp.init();
					}
					// Assigned only after init finishes, so no other thread can get a half-loaded
					// manager; callers arriving meanwhile wait on the lock.
					instance = tmp;
				}
			}
		}
		
		return tmp;
	}


	public static boolean isEnabled() {
		// Treated as false when the property is absent.
		return (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.enabled", false));
	}
	
	/**
	 * Factories must be registered first, because building a flow looks each component up by
	 * factory name and yields nothing when the registry is empty.
	 */
	protected void init(){
		loadAllFactories();
		loadAllExistingDataFlows();
	}
	
	/**
	 * Registers factories in three passes: config files, plugin dataflow components, then plugin
	 * forwarders.
	 */
	protected void loadAllFactories(){
		
		loadFactoriesFromConfigFile();
		
		PluginManager pluginManager = PluginManager.getInstance();
		
		List<PluginSubpartMetadata> allDataFlowMetadatas 
			= pluginManager.getAllDataFlowsMetadatas();
		
		// The try wraps the whole loop, so one failing plugin entry stops the rest of this loop,
		// though the forwarder pass below still runs.
		try {
			if (allDataFlowMetadatas != null){
				for (PluginSubpartMetadata dataFlowMetadata : allDataFlowMetadatas) {
					DataFlowComponentFactory dataFlowComponentFactory = pluginManager.getDataFlowComponentByKey(dataFlowMetadata.getPluginKey());
					if (dataFlowComponentFactory != null){
						String name= dataFlowComponentFactory.getName();
						nameToDataFlowComponentFactory.put(name, dataFlowComponentFactory);
					}
				} 
			}
		} catch( Exception e){
			log.error("Could not load data flow metas", e);
		}
		
		List<PluginSubpartMetadata> allDataForwardersMetadatas 
		= pluginManager.getAllDataForwardersMetadatas();
		
		try {
			if (allDataForwardersMetadatas != null){
				for (PluginSubpartMetadata dataForwarderMetadata : allDataForwardersMetadatas) {
					DataForwarderFactory dataForwarderFactory = pluginManager.getDataForwarderByKey(dataForwarderMetadata.getPluginKey());
					if (dataForwarderFactory != null){
						String name = dataForwarderFactory.getName();
						// Forwarders are wrapped so they can be used as ordinary dataflow
						// components under their own name.
						ZalmeRioDataForwarderDataFlowComponentFactory dataFlowForwarderFactory =  new ZalmeRioDataForwarderDataFlowComponentFactory(name,dataForwarderFactory);
						nameToDataFlowComponentFactory.put(name, dataFlowForwarderFactory);
					}
				} 
			}
		} catch( Exception e){
			log.error("Could not load data forwarders metas", e);
		}
	}
	
	/**
	 * Each entry is caught separately, with Throwable, so a bad class name skips only that entry.
	 * When the components file yields null or no factory list, the forwarders file is still read.
	 */
	protected void loadFactoriesFromConfigFile(){
		String pathToConf = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/administration/dataFlow/configuration/componentsToLoad.json";
		FactoriesConfig factoriesConfig = JSONUtil.parseJSONWithMapper(new FactoriesConfig(),pathToConf);
		if ((factoriesConfig != null) && (factoriesConfig.getFactories() != null)){
			for(FactoryConfig factory : factoriesConfig.getFactories()){
				try {
					addZalmerioDataFlowComponentFactory(factory.getName(),factory.getClassName());
				}catch (Throwable t ){
					log.error("Could not load factory: " + factory, t);
				}
			}
		}
		
		
		pathToConf = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/administration/dataFlow/configuration/forwardersToLoad.json";
		factoriesConfig = JSONUtil.parseJSONWithMapper(new FactoriesConfig(),pathToConf);
		if ((factoriesConfig == null) || (factoriesConfig.getFactories() == null)){
			return;
		}
		
		for(FactoryConfig factory : factoriesConfig.getFactories()){
			try {
				addZalmerioDataForwarderFactory(factory.getName(),factory.getClassName());
			}catch (Throwable t ){
				log.error("Could not load factory: " + factory, t);
			}
		}
	}
	
	protected DataFlowComponentFactory addZalmerioDataFlowComponentFactory(String name, String className){
		// Returns the factory previously registered under this name, or null if there was none.
		return nameToDataFlowComponentFactory.put(name, new ZalmeRioDataFlowComponentFactory(name,className));
	}
	
	protected DataFlowComponentFactory addZalmerioDataForwarderFactory(String name, String className) {
		return nameToDataFlowComponentFactory.put(name, new ZalmeRioDataForwarderDataFlowComponentFactory(name, new ZalmeRioDataForwarderFactory(name,className)));
	}
	
	protected void loadAllExistingDataFlows(){
		// User flows come second, so they replace system flows that share an id or name.
		loadDataFlows(pathToSystem);
		loadDataFlows(pathToUser);
	}
	
	/**
	 * A missing directory or one with no JSON files loads nothing. Each file is handled on its
	 * own: a file that fails to parse or build is logged, without the exception, and skipped.
	 */
	protected void loadDataFlows(String pathToDir){
		File dir = new File(pathToDir);
		if(!dir.exists() || !dir.isDirectory()){
			return;
		}
		
		File[] dataFlowConfs = dir.listFiles(JSONUtil.JSON_FILE_FILTER);
		
		if(ArrayUtils.isEmpty(dataFlowConfs)){
			return;
		}
		
		JSONParser parser = new JSONParser();
		JSONObject configuration;
		
		for (File dataFlowFile : dataFlowConfs) {
			try {
				// A top-level value that is not an object fails this cast and is caught below like
				// any parse error.
				configuration = (JSONObject) parser.parse(new FileReader(dataFlowFile));
				DataFlow dataFlow = createDataFlow(configuration); 
				// Passing false keeps loaded flows from being written back as new files.
				addDataFlow(dataFlow,false);
			}catch (Exception e) {
				log.error("Could not parse dataflow to json: " + dataFlowFile);
				continue;
			}
		}
	}
	
	
	public DataFlow createDataFlow(JSONObject configuration){
		return createDataFlow(configuration,null);
	}
	
	/**
	 * Throws DataFlowConfigSyntaxException on a null configuration, a missing "dataflow" key or a
	 * failed flow init; otherwise returns the flow. For
	 * {"id":"f1","dataflow":[{"component":{"name":"x"}}]} it builds one tree component from
	 * factory "x" and sets id "f1".
	 */
	public DataFlow createDataFlow(JSONObject configuration, DataFlowContext context){

		if (configuration == null){
			throw new DataFlowConfigSyntaxException("No configuration was provided");
		}
		
		
		Object flowObj = configuration.get("dataflow");
		if (flowObj == null){
			if (log.isDebugEnabled()) {
				log.debug("No data flows were provided inside configuration: " + configuration.toJSONString());
			}
			throw new DataFlowConfigSyntaxException("No data flows were provided inside configuration");// does throw
		}
			
		
		DataFlow flow = new BasicDataFlow();
		
		// A "dataflow" value that is not an array gives a flow with no components, which is still
		// initialized.
		if (flowObj instanceof JSONArray ){
			
			JSONArray flowAsArr = (JSONArray) flowObj;
			for (Object flowTreeComponentObj : flowAsArr) {
				// Entries that are not objects, and entries whose component could not be built,
				// are left out instead of failing the flow.
				if (flowTreeComponentObj instanceof JSONObject) {
					JSONObject treeComponentConf = (JSONObject) flowTreeComponentObj;
					DataFlowTreeComponent component=createDataFlowTreeComponent(treeComponentConf,context);
					if (component != null){
						flow.addFlowTreeComponent(component);
					}
				}
			} 
		}
		
		Object name = configuration.get("name");
		// Name and id are taken only when they are strings; a numeric id, for example, is ignored.
		if (name instanceof String){
			flow.setName((String) name);
		}

		Object id = configuration.get("id");
		if (id instanceof String){
			flow.setId((String) id);
		}
		
		// The flow gets the whole configuration, including the nested arrays.
		DataFlowComponentInitResponse initResponse = flow.init(new DataFlowComponentInitRequest(context,configuration));
		if (! initResponse.isOK()){
			if (log.isDebugEnabled()){
				log.debug("Could not initialize a data flow with configuration: " + configuration.toJSONString());
			}
			throw new DataFlowConfigSyntaxException("Could not initialize a data flow");// does throw
		}
		return flow;
	}
	

	public DataFlowTreeComponent createDataFlowTreeComponent(JSONObject treeComponentConf){
		
		
		return createDataFlowTreeComponent(treeComponentConf,null);
	}
	
	/**
	 * Returns null when no factories are registered, when the component's init reports failure, or
	 * on an unexpected exception such as a missing "component" object. An unknown factory name, or
	 * a syntax error in nested children, is thrown to the caller instead.
	 */
	public DataFlowTreeComponent createDataFlowTreeComponent(JSONObject treeComponentConf, DataFlowContext context){
		

		if (MapUtils.isEmpty(nameToDataFlowComponentFactory)){
			return null;
		}
		
		String name=null;
		try {
			JSONObject  componentConf = (JSONObject)treeComponentConf.get("component");
			// A missing "name" becomes the string "null" through String.valueOf, which then fails
			// the lookup below.
			name= String.valueOf(componentConf.get("name"));
			DataFlowComponentFactory dataFlowComponentFactory = nameToDataFlowComponentFactory.get(name);
			if (dataFlowComponentFactory == null){
				throw new DataFlowConfigSyntaxException("Component " + name + " does not exist") ;
			}
			
			DataFlowComponent dataFlowComponent = dataFlowComponentFactory.createDataFlowComponent(componentConf);
			DataFlowTreeComponent dataFlowTreeComponent = new DefaultDataFlowTreeComponent(dataFlowComponent);
			DataFlowComponentInitRequest initRequest = new DataFlowComponentInitRequest();
			initRequest.setConf(componentConf);
			initRequest.setContext(context);
			
			// The component is initialized with its own "component" object, not with the
			// surrounding tree entry.
			DataFlowComponentInitResponse initResponse = dataFlowComponent.init(initRequest);
			if (! initResponse.isOK() ){
				return null;
			}
			
			Object childDataFlowArr = treeComponentConf.get("dataflow");
			if(childDataFlowArr instanceof JSONArray){
				// The child array is wrapped in a new object so createDataFlow can be reused
				// recursively; only the child flow's tree components are kept, while its name and
				// id are dropped.
				JSONObject childDataFlowConf = new JSONObject();
				childDataFlowConf.put("dataflow", childDataFlowArr);
				DataFlow childDataFlow = createDataFlow(childDataFlowConf,context);
				if (childDataFlow != null){
					dataFlowTreeComponent.setChildDataFlowTreeComponents(childDataFlow.getFlowTreeComponents());
				}
			}
			
			return dataFlowTreeComponent;
		} catch( DataFlowConfigSyntaxException e ) {
			throw e;//the syntax problem needs to be thrown up. There is nothing we can do here
		}
		catch( Exception e){
			log.error("Could not load flow component " + name, e);
			return null;
		}
	}
	
	
	public DataFlow getDataFlowById(String flowId){
		return idToDataFlow.get(flowId);
	}
	/**
	 * Despite the parameter name, the lookup is by flow name.
	 */
	public DataFlow getDataFlowByName(String flowId){
		return nameToDataFlow.get(flowId);
	}
	
	/**
	 * Indexes the flow if it has a non-empty id or name and returns false if it has neither. When
	 * saving is asked for, the save result becomes the return value, although the flow stays
	 * indexed even if the save fails.
	 */
	public boolean addDataFlow(DataFlow dataFlow, boolean shouldSave ){
		boolean isOk = false;
		
		if(dataFlow == null){
			return isOk;
		}
		
		if ((StringUtil.isNotEmpty(dataFlow.getId()))){
			idToDataFlow.put(dataFlow.getId(),dataFlow);
			isOk = true;
		}
		if ((StringUtil.isNotEmpty(dataFlow.getName()))){
			nameToDataFlow.put(dataFlow.getName(),dataFlow);
			isOk = true;
		}
		
		if (isOk && shouldSave){

			isOk = saveNewDataFlow(dataFlow);
		}
		
		return isOk;
	}
	
	public boolean saveNewDataFlow(DataFlow dataFlow){
		return saveNewDataFlow(dataFlow,null);
	}
	/**
	 * With a null path a file name is generated in the user directory; ids are filled in where
	 * needed before the flow is written as JSON.
	 */
	public boolean saveNewDataFlow(DataFlow dataFlow, String path){
		
		if (path == null){
			String suffix = "";
			String name = dataFlow.getName();
			String id   = dataFlow.getId();
			
			if (StringUtil.isNotEmpty(name)){
				suffix = name;
			} else if (StringUtil.isNotEmpty(id)){
				suffix = id;
			}
			// The name is preferred over the id, and the millisecond timestamp keeps names apart.
			// For example, name "orders" at 1700000000000 gives pathToUser +
			// "/_orders_1700000000000.json"; with neither name nor id it gives pathToUser +
			// "/_1700000000000.json".
			path= pathToUser + "/_" +(StringUtil.isEmpty(suffix)?"":(suffix + "_"))+ System.currentTimeMillis() + ".json";
		}
		
		boolean generateIds = true;
		if (generateIds){
			DataFlowUtil.generateIdsIfNeeded(dataFlow);
		}
		boolean isSaveOk = JSONUtil.writeObjectToJsonFile((Object)dataFlow, path, true, true  );
		
		return isSaveOk;
	}
	
	public DataFlowEventDataExtractor getDataFlowEventDataExtractor()
	{
		// The property is read on every call; with reuse off, each call builds a new default
		// extractor. Reuse is the default.
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.reuseDataExtractor", true)){
			return dataFlowEventDataExtractor;
		} else {
			return getDefaultDataFlowEventExtractor();
		}
	}


	public DataFlowEventCloner getDataFlowEventCloner() {
		// As with the extractor: reuse is the default, otherwise each call gets a new default
		// cloner.
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.reuseEventCloner", true)){
			return dataFlowEventCloner;
		} else {
			return getDefaultDataFlowCloner();
		}
	}


	public DataFlowLoggingContext getDataFlowLoggingContext() {
		// As with the extractor: reuse is the default, otherwise each call gets a new default
		// logging context.
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.reuseLoggingContext", true)){
			return dataFlowLoggingContext;
		} else {
			return getDefaultDataLoggingContext();
		}
	}

	
	/**
	 * Static so the field initializers can call it while the instance is being built.
	 */
	private static DataFlowEventCloner getDefaultDataFlowCloner(){
		return new DefaultDataFlowEventCloner();
	}
	
	private static DataFlowLoggingContext getDefaultDataLoggingContext(){
		return new DefaultDataFlowLoggingContext();
	}
	
	private static DataFlowEventDataExtractor getDefaultDataFlowEventExtractor(){
		return new DefaultDataFlowEventExtractor();
	}

	public boolean hasComponentFactory(String name) {
		
		// Answers true only for names registered by the factory loading above or by the add
		// methods.
		return ((nameToDataFlowComponentFactory!=null) && (nameToDataFlowComponentFactory.containsKey(name)));
		
	}

}
