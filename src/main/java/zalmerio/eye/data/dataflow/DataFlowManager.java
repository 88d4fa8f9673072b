/*
 * Builds data flows from JSON configuration, using a registry of component factories keyed by
 * name, and keeps the built flows in one map by id and another by name. getInstance creates the
 * single manager lazily and runs init only when the dataflow.enabled property is true. init fills
 * the registry first, from the config files and then from plugins, and only then loads flow files
 * from system/ and user/. The order matters because createDataFlowTreeComponent returns null while
 * the registry is empty. createDataFlow walks a "dataflow" array into tree components, recursing
 * for nested arrays; duplicate and loadFromFile rebuild JSON and feed it back into it, while
 * addDataFlow and saveNewDataFlow register and write the results.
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
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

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
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

public class DataFlowManager {

	protected static final Logger log = Logger.getLogger(DataFlowManager.class);
	
	/**
	 * These three helpers are created once per manager; the matching getters hand them out or
	 * build fresh ones depending on a property.
	 */
	protected DataFlowEventDataExtractor dataFlowEventDataExtractor = getDefaultDataFlowEventExtractor();
	protected DataFlowEventCloner dataFlowEventCloner = getDefaultDataFlowCloner();
	protected DataFlowLoggingContext dataFlowLoggingContext = getDefaultDataLoggingContext();
	
	/**
	 * volatile so the double-checked lock in getInstance publishes a manager whose maps are
	 * already filled by init.
	 */
	private static volatile DataFlowManager instance = null;
	
	/**
	 * One namespace for component and forwarder factories; a later put with the same name replaces
	 * the earlier entry, so plugin factories override those loaded from the config files.
	 */
	protected Map<String, DataFlowComponentFactory> nameToDataFlowComponentFactory = new HashMap<String, DataFlowComponentFactory>();
	/**
	 * Plain HashMaps with no locking; a flow with both an id and a name is held in both maps.
	 */
	protected Map<String, DataFlow> idToDataFlow = new HashMap<String, DataFlow>();
	protected Map<String, DataFlow> nameToDataFlow = new HashMap<String, DataFlow>();
	
	protected String pathToDataFlows = Configuration.ZALMERIO_ROOT_PATH + "conf/dataflows/";
	protected String pathToSystem = pathToDataFlows + "system/";
	protected String pathToUser = pathToDataFlows + "user/";
	
	private DataFlowManager() {
	}
	
	public static DataFlowManager getInstance() {
		if (instance == null) {
			synchronized (DataFlowManager.class) {
				if (instance == null) {
					// Building into a local and assigning the field only after init means the
					// unsynchronized first check never sees a half-loaded manager. When disabled,
					// the manager still exists but its maps stay empty.
					DataFlowManager tmp = new DataFlowManager();
					if (isEnabled()) {
						tmp.init();
					}
					instance = tmp;
				}
			}
		}
		return instance;
	}

	public static boolean isEnabled() {
		// Missing property counts as disabled.
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.enabled", false);
	}
	
	protected void init() {
		loadAllFactories();
		loadAllExistingDataFlows();
	}
	
	protected void loadAllFactories() {
		// Runs before the plugin loops so a plugin factory with the same name wins.
		loadFactoriesFromConfigFile();
		
		PluginManager pluginManager = PluginManager.getInstance();
		List<PluginSubpartMetadata> allDataFlowMetadatas = pluginManager.getAllDataFlowsMetadatas();
		// One try wraps the whole loop, so an exception from one plugin stops registration of the
		// remaining data flow plugins; the forwarder loop has its own try and still runs.
		try {
			if (allDataFlowMetadatas != null) {
				for (PluginSubpartMetadata dataFlowMetadata : allDataFlowMetadatas) {
					DataFlowComponentFactory dataFlowComponentFactory = pluginManager.getDataFlowComponentByKey(dataFlowMetadata.getPluginKey());
					
					if (dataFlowComponentFactory != null) {
						String name = dataFlowComponentFactory.getName();
						nameToDataFlowComponentFactory.put(name, dataFlowComponentFactory);
					}
				}
			}
		} catch (Exception e) {
			log.error("Could not load data flow metas", e);
		}
		
		List<PluginSubpartMetadata> allDataForwardersMetadatas = pluginManager.getAllDataForwardersMetadatas();
		try {
			if (allDataForwardersMetadatas != null) {
				for (PluginSubpartMetadata dataForwarderMetadata : allDataForwardersMetadatas) {
					DataForwarderFactory dataForwarderFactory = pluginManager.getDataForwarderByKey(dataForwarderMetadata.getPluginKey());
					
					if (dataForwarderFactory != null) {
						String name = dataForwarderFactory.getName();
						// Forwarders are wrapped so they can be looked up and built like any other
						// component by name.
						ZalmeRioDataForwarderDataFlowComponentFactory dataForwarderDataFlowComponentFactory = new ZalmeRioDataForwarderDataFlowComponentFactory(name, dataForwarderFactory);
						nameToDataFlowComponentFactory.put(name, dataForwarderDataFlowComponentFactory);
					}
				}
			}
		} catch (Exception e) {
			log.error("Could not load data forwarders metas", e);
		}
	}
	
	
	protected void loadFactoriesFromConfigFile() {
		String pathToConf = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/administration/dataFlow/configuration/componentsToLoad.json";
		FactoriesConfig factoriesConfig = JSONUtil.parseJSON(FactoriesConfig.class, pathToConf);
		// A null result or null factory list skips component factories only; the forwarders file
		// is still read below.
		if (factoriesConfig != null && factoriesConfig.getFactories() != null) {
			for (FactoryConfig factory : factoriesConfig.getFactories()) {
				try {
					addZalmerioDataFlowComponentFactory(factory.getName(), factory.getClassName());
				} catch (Throwable t) {
					log.error("Could not load factory: " + factory, t);
				}
			}
		}
		
		pathToConf = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/administration/dataFlow/configuration/forwardersToLoad.json";
		factoriesConfig = JSONUtil.parseJSON(FactoriesConfig.class, pathToConf);
		// Returning here just ends the method, since the forwarder section is its last step.
		if (factoriesConfig == null || factoriesConfig.getFactories() == null) {
			return;
		}
		
		for (FactoryConfig factory : factoriesConfig.getFactories()) {
			try {
				addZalmerioDataForwarderFactory(factory.getName(), factory.getClassName());
			} catch (Throwable t) {
				log.error("Could not load factory: " + factory, t);
			}
		}
	}
	
	protected DataFlowComponentFactory addZalmerioDataFlowComponentFactory(String name, String className) {
		// Returns the factory previously registered under that name, or null if there was none.
		return nameToDataFlowComponentFactory.put(name, new ZalmeRioDataFlowComponentFactory(name, className));
	}
	
	protected DataFlowComponentFactory addZalmerioDataForwarderFactory(String name, String className) {
		return nameToDataFlowComponentFactory.put(name, new ZalmeRioDataForwarderDataFlowComponentFactory(name, new ZalmeRioDataForwarderFactory(name, className)));
	}
	
	protected void loadAllExistingDataFlows() {
		// System flows load first, so a user flow with the same id or name replaces the system one
		// in the maps.
		loadDataFlows(pathToSystem);
		loadDataFlows(pathToUser);
	}
	
	protected void loadDataFlows(String pathToDir) {
		File dir = new File(pathToDir);
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		
		// listFiles may return null on an I/O error; ArrayUtils.isEmpty treats null and a
		// zero-length array alike.
		File[] dataFlowConfs = dir.listFiles(JSONUtil.JSON_FILE_FILTER);
		if (ArrayUtils.isEmpty(dataFlowConfs)) {
			return;
		}
		
		// A single parser is reused for every file in the directory.
		JSONParser parser = new JSONParser();
		
		for (File dataFlowFile : dataFlowConfs) {
			try (FileReader reader = new FileReader(dataFlowFile)) {
				JSONObject configuration = (JSONObject) parser.parse(reader);
				
				DataFlow dataFlow = createDataFlow(configuration);
				// shouldSave is false so loading never writes the files back.
				addDataFlow(dataFlow, false);
			} catch (Exception e) {
				log.error("Could not parse dataflow to json: " + dataFlowFile);
			}
		}
	}
	
	

	public DataFlow createDataFlow(JSONObject configuration) {
		// Builds with a null context, which is passed to every component's init.
		return createDataFlow(configuration, null);
	}
	
	public DataFlow createDataFlow(JSONObject configuration, DataFlowContext context) {
		if (configuration == null) {
			throw new DataFlowConfigSyntaxException("No configuration was provided");
		}
		
		Object flowObj = configuration.get("dataflow");
		if (flowObj == null) {
			if (log.isDebugEnabled()) {
				log.debug("No data flows were provided inside configuration: " + configuration.toJSONString());
			}
			
			throw new DataFlowConfigSyntaxException("No data flows were provided inside configuration");
		}
		
		BasicDataFlow flow = new BasicDataFlow();
		// A "dataflow" value that isn't an array yields a flow with no components that still goes
		// through init. Non-object entries are skipped, and components that come back null are
		// dropped, but a syntax exception from an unknown component name propagates.
		if (flowObj instanceof JSONArray) {
			JSONArray flowAsArr = (JSONArray) flowObj;
			for (Object flowTreeComponentObj : flowAsArr) {
				if (flowTreeComponentObj instanceof JSONObject) {
					JSONObject treeComponentConf = (JSONObject) flowTreeComponentObj;
					DataFlowTreeComponent component = createDataFlowTreeComponent(treeComponentConf, context);
					if (component != null) {
						flow.addFlowTreeComponent(component);
					}
				}
			}
		}
		
		Object name = configuration.get("name");
		// name and id are taken only when they are JSON strings, so a numeric id is ignored.
		if (name instanceof String) {
			flow.setName((String) name);
		}
		
		Object id = configuration.get("id");
		if (id instanceof String) {
			flow.setId((String) id);
		}
		
		// The flow is initialized with the whole configuration, not only the array, so failure
		// here rejects the entire flow.
		DataFlowComponentInitResponse initResponse = flow.init(new DataFlowComponentInitRequest(context, configuration));
		if (!initResponse.isOK()) {
			if (log.isDebugEnabled()) {
				log.debug("Could not initialize a data flow with configuration: " + configuration.toJSONString());
			}
			
			throw new DataFlowConfigSyntaxException("Could not initialize a data flow");
		}
		
		return flow;
	}
	
	
	public DataFlowTreeComponent createDataFlowTreeComponent(JSONObject treeComponentConf) {
		return createDataFlowTreeComponent(treeComponentConf, null);
	}
	
	private DataFlowTreeComponent createDataFlowTreeComponent(JSONObject treeComponentConf, DataFlowContext context) {
		// With no factories at all, every entry yields null and the flow ends up empty.
		if (MapUtils.isEmpty(nameToDataFlowComponentFactory)) {
			return null;
		}
		
		String name = null;
		try {
			// A missing or non-object "component" throws here and is caught below as a generic
			// error, returning null. A missing name becomes the text "null", which fails the
			// lookup and throws a syntax exception.
			JSONObject componentConf = (JSONObject) treeComponentConf.get("component");
			name = String.valueOf(componentConf.get("name"));
			DataFlowComponentFactory dataFlowComponentFactory = nameToDataFlowComponentFactory.get(name);
			if (dataFlowComponentFactory == null) {
				throw new DataFlowConfigSyntaxException("Component " + name + " does not exist");
			}
			
			DataFlowComponent dataFlowComponent = dataFlowComponentFactory.createDataFlowComponent(componentConf);
			DataFlowTreeComponent dataFlowTreeComponent = new DefaultDataFlowTreeComponent(dataFlowComponent);
			
			DataFlowComponentInitRequest initRequest = new DataFlowComponentInitRequest();
			initRequest.setConf(componentConf);
			initRequest.setContext(context);
			
			// A component whose init is not OK is dropped without being logged.
			DataFlowComponentInitResponse initResponse = dataFlowComponent.init(initRequest);
			if (!initResponse.isOK()) {
				return null;
			}
			
			// Nested flows are built as a separate data flow and attached as children
			Object childDataFlowArr = treeComponentConf.get("dataflow");
			// The nested array is wrapped as {"dataflow": [...]} so createDataFlow can be reused;
			// only the child flow's tree components are kept. The recursion depth follows the
			// nesting depth, and a failing child init throws out through this method.
			if (childDataFlowArr instanceof JSONArray) {
				JSONObject childDataFlowConf = new JSONObject();
				childDataFlowConf.put("dataflow", childDataFlowArr);
				DataFlow childDataFlow = createDataFlow(childDataFlowConf, context);
				if (childDataFlow != null) {
					dataFlowTreeComponent.setChildDataFlowTreeComponents(childDataFlow.getFlowTreeComponents());
				}
			}
			
			return dataFlowTreeComponent;
		} catch (DataFlowConfigSyntaxException e) {
			throw e;
		} catch (Exception e) {
			log.error("Could not load flow component " + name, e);
			return null;
		}
	}
	
	
	public DataFlow duplicate(String origDataFlowId, DataFlowDuplicateRequest duplicateRequest) {
		// An unknown id gives a null flow, so the result is null.
		return duplicate(getDataFlowById(origDataFlowId), duplicateRequest);
	}
	
	public DataFlow duplicate(DataFlow origDataFlow, DataFlowDuplicateRequest duplicateRequest) {
		if (origDataFlow == null) {
			return null;
		}
		
		DataFlowContext context = null;
		
		JSONObject jsonConf = origDataFlow.getJsonConf();
		if (duplicateRequest != null) {
			context = duplicateRequest.getContext();
			// Replacement works on the serialized JSON text rather than on the object tree.
			if (MapUtils.isNotEmpty(duplicateRequest.getReplaceMap())) {
				String confAsString = jsonConf.toJSONString();
				Map<String, String> replaceMap = duplicateRequest.getReplaceMap();
				
				for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
					String from = entry.getKey();
					String to = entry.getValue();
					
					// Plain substring replacement over the whole text, keys included, in the map's
					// iteration order, so later entries see earlier results. For example, {"id1"
					// -> "id2"} turns "id":"id1" into "id":"id2" but also turns "id10" into
					// "id20".
					confAsString = confAsString.replace(from, to);
				}
				
				try {
					jsonConf = (JSONObject) new JSONParser().parse(confAsString);
				} catch (ParseException e) {
					// On a parse failure jsonConf keeps the original configuration, so the
					// duplicate is built without the replacements.
					log.error("Could not parse json conf after replacing", e);
				}
			}
		}
		
		if (context == null) {
			// Unlike createDataFlow(configuration), a duplicate always gets a non-null context.
			context = DataFlowUtil.createDataFlowContext();
		}
		
		// The new flow is neither registered nor saved; callers use addDataFlow for that.
		return createDataFlow(jsonConf, context);
	}
	
	
	public DataFlow getDataFlowById(String flowId) {
		return idToDataFlow.get(flowId);
	}
	
	public DataFlow getDataFlowByName(String flowId) {
		return nameToDataFlow.get(flowId);
	}
	
	
	/**
	 * Returns true when the flow was stored under at least one key. A null flow, or one with
	 * neither an id nor a name, returns false and is not saved.
	 */
	public boolean addDataFlow(DataFlow dataFlow, boolean shouldSave) {
		boolean isOk = false;
		
		if (dataFlow == null) {
			return isOk;
		}
		
		if (StringUtil.isNotEmpty(dataFlow.getId())) {
			idToDataFlow.put(dataFlow.getId(), dataFlow);
			isOk = true;
		}
		
		if (StringUtil.isNotEmpty(dataFlow.getName())) {
			nameToDataFlow.put(dataFlow.getName(), dataFlow);
			isOk = true;
		}
		
		if (isOk && shouldSave) {
			// Registration happens before saving, so a failed save leaves the flow in the maps
			// while the method returns false.
			isOk = saveNewDataFlow(dataFlow);
		}
		
		return isOk;
	}
	
	public boolean saveNewDataFlow(DataFlow dataFlow) {
		return saveNewDataFlow(dataFlow, null);
	}
	
	/**
	 * A null path produces a json file under user/ named from the name (or else the id) plus the
	 * current millis. For example, name "web" at 1700000000000 gives user/web_1700000000000.json,
	 * and no name or id gives user/1700000000000.json.
	 */
	public boolean saveNewDataFlow(DataFlow dataFlow, String path) {
		// A given path is used exactly as passed, not resolved against pathToUser.
		if (path == null) {
			String suffix = "";
			String name = dataFlow.getName();
			String id = dataFlow.getId();
			
			if (StringUtil.isNotEmpty(name)) {
				suffix = name;
			} else if (StringUtil.isNotEmpty(id)) {
				suffix = id;
			}
			
			path = pathToUser + (StringUtil.isEmpty(suffix) ? "" : suffix + "_") + System.currentTimeMillis() + ".json";
		}
		
		boolean generateIds = true;
		if (generateIds) {
			// Runs on every save, so the written JSON carries any ids that generateIdsIfNeeded
			// adds.
			DataFlowUtil.generateIdsIfNeeded(dataFlow);
		}
		
		return JSONUtil.writeObjectToJsonFile(dataFlow.getJsonConf(), path, true, true);
	}
	

	
	public DataFlowEventDataExtractor getDataFlowEventDataExtractor() {
		// Each of these getters defaults to sharing the manager's single instance; setting its
		// property to false gives every caller a new default object instead.
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.reuseDataExtractor", true)) {
			return dataFlowEventDataExtractor;
		}
		
		return getDefaultDataFlowEventExtractor();
	}
	
	public DataFlowEventCloner getDataFlowEventCloner() {
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.reuseEventCloner", true)) {
			return dataFlowEventCloner;
		}
		
		return getDefaultDataFlowCloner();
	}
	
	public DataFlowLoggingContext getDataFlowLoggingContext() {
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.reuseLoggingContext", true)) {
			return dataFlowLoggingContext;
		}
		
		return getDefaultDataLoggingContext();
	}	
	
	
	private static DataFlowEventCloner getDefaultDataFlowCloner() {
		return new DefaultDataFlowEventCloner();
	}
	
	private static DataFlowLoggingContext getDefaultDataLoggingContext() {
		return new DefaultDataFlowLoggingContext();
	}
	
	private static DataFlowEventDataExtractor getDefaultDataFlowEventExtractor() {
		return new DefaultDataFlowEventExtractor();
	}



	public boolean hasComponentFactory(String name) {
		// Lets callers check whether a component name in a configuration will resolve before
		// building a flow.
		return nameToDataFlowComponentFactory != null && nameToDataFlowComponentFactory.containsKey(name);
	}


	public DataFlow loadFromFile(String path) throws IOException {
		String fileContent = FileUtil.getFileContent(path);
		JSONObject confFile = (JSONObject) JSONUtil.objectify(fileContent);
		
		JSONObject configuration = new JSONObject();
		// Only the "dataflow" key is copied, so any id or name in the file is dropped; a file
		// without that key makes createDataFlow throw a syntax exception.
		configuration.put("dataflow", confFile.get("dataflow"));

		return createDataFlow(configuration);
	}
	
	
	public static void main(String[] args) {
		// Returns null when flows are disabled or no flow has id "id1", and duplicate then returns
		// null as well.
		DataFlow dataFlow = DataFlowManager.getInstance().getDataFlowById("id1");
		
		
		DataFlowDuplicateRequest duplicateRequest = new DataFlowDuplicateRequest();
		// Every "id1" substring in the copied configuration becomes "id2"; the duplicate is
		// neither added to the maps nor saved.
		duplicateRequest.addToReplaceMap("id1", "id2");
		
		DataFlowManager.getInstance().duplicate(dataFlow, duplicateRequest);
		
		System.out.println("");
	}
}
