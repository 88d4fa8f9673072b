/*
 * Turns flow configs, protocol wrappers and an extended forwarder into one nested JSON data-flow
 * configuration and passes it to DataFlowManager. Callers take an instance from builder(), chain
 * the fluent setters, then call build(). build() merges in the forwarder's flows and wrapped
 * outputs, turns each enabled protocol into a two-step flow (a sourceId filter, then the
 * protocol), and links all flows into one tree. Each flow is flattened into a single chain of
 * component nodes. It is then hung, breadth-first, under the tail of every flow whose id it names
 * as a source, starting from "allData" at the root.
 */
package zalmerio.eye.data.dataflow.builder;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.dataflow.exceptions.DataFlowConfigSyntaxException;
import zalmerio.eye.data.dataflow.exceptions.DataFlowRuntimeException;
import zalmerio.eye.data.dataflow.impl.filters.DataFlowSourceIdFilter;
import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.extended.DataFlowConfig;
import zalmerio.eye.data.forwarders.extended.DataFlowsConfig;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutput;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

@SuppressWarnings({ "serial", "unused" })
public class DataFlowBuilder {
	protected static final Logger log = Logger.getLogger(DataFlowBuilder.class);
	
	public static final String SELECTED_FLOWS_JSON_KEY = "selectedFlows";
	// Read once per builder and used when a protocol's selected flows yield no id. "allData" feeds
	// the protocol all data, and "none" maps it to the id notExistingSourceId. Any other value
	// leaves the id list empty.
	protected String emptySelectedFlowsForProtocol = Configuration.getInstance().getPropertiesManager().getProperty("dataflow.builder.emptySelectedFlowsForProtocol", "allData");
	// build() also appends forwarder flows and converted protocols to this list, so it must be
	// non-null before updateWithProtocols runs.
	protected List<DataFlowConfig> dataFlowConfigs;
	protected List<DataForwarderWrapper> protocols;
	protected ExtendedDataForwarder extendedDataForwarder;
	// build() creates this through DataFlowUtil unless setContext supplied one first.
	protected DataFlowContext context = null;

	//Private constructor
	private DataFlowBuilder() {
	}

	public static DataFlowBuilder builder() {
		return new DataFlowBuilder();
	}

	// Replaces, rather than appends to, any configs set earlier, including those added by
	// config(). A null holder or an empty list leaves the builder unchanged.
	public DataFlowBuilder configs(DataFlowsConfig dataFlowsConfig) {
		if (dataFlowsConfig == null) {
			return this;
		}
		List<DataFlowConfig> dataFlowConfigs = dataFlowsConfig.getDataFlowConfigs();
		if (CollectionUtils.isEmpty(dataFlowConfigs)) {
			return this;
		}
		this.dataFlowConfigs = dataFlowConfigs;

		return this;
	}

	// Appends one flow and creates the list on first use; null is ignored.
	public DataFlowBuilder config(DataFlowConfig dataFlowConfig) {
		if (dataFlowConfig == null) {
			return this;
		}
		if (dataFlowConfigs == null) {
			dataFlowConfigs = new ArrayList<DataFlowConfig>();
		}
		dataFlowConfigs.add(dataFlowConfig);

		return this;
	}
	
	// Appends to any protocols already added. Disabled ones are kept here but skipped when flows
	// are made.
	public DataFlowBuilder protocols(List<DataForwarderWrapper> protocols) {
		if (this.protocols == null) {
			this.protocols = new ArrayList<DataForwarderWrapper>();
		}
		this.protocols.addAll(protocols);
		return this;
	}
	
	public DataFlowBuilder protocol(DataForwarderWrapper protocol) {
		if (protocols == null) {
			protocols = new ArrayList<DataForwarderWrapper>();
		}
		protocols.add(protocol);
		return this;
	}

	public DataFlowBuilder extendedForwarder(String extendedDataForwarderId) {
		ExtendedDataForwarder extendedForwarderById = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(extendedDataForwarderId);
		return extendedForwarder(extendedForwarderById);
	}

	public DataFlowBuilder extendedForwarder(ExtendedDataForwarder extendedDataForwarder) {
		this.extendedDataForwarder = extendedDataForwarder;
		return this;
	}

	// Works on the builder's own lists, so a second call on the same builder appends the
	// forwarder's flows and the protocol flows again.
	public DataFlow build() throws DataFlowRuntimeException {
		DataFlow dataFlow = null;
		// Rejects a builder with nothing set at all. A forwarder alone passes here and is checked
		// again after it has been expanded.
		if ((extendedDataForwarder == null) && CollectionUtils.isEmpty(dataFlowConfigs) && CollectionUtils.isEmpty(protocols)) {
			throw new DataFlowConfigSyntaxException("No data flows were provided. At least one component should be provided");
		}
		if (context == null) {
			context = DataFlowUtil.createDataFlowContext();
		}
		// Runs before the null check below so that the forwarder's flows and wrapped outputs count
		// as inputs.
		updateWithExtendedForwarder();
		if (dataFlowConfigs == null) {
			if(CollectionUtils.isEmpty(protocols)) {
				throw new DataFlowConfigSyntaxException("No data flows were provided. At least one component should be provided");
			}
			else {
				// Protocols alone are enough: an empty list lets updateWithProtocols add their
				// flows.
				dataFlowConfigs = new ArrayList<DataFlowConfig>();
			}
		}
		// Must follow the list creation above, because it appends to dataFlowConfigs.
		updateWithProtocols();
		if (dataFlowConfigs != null) {
			JSONObject configuration = createDataFlowConfiguration();
			dataFlow = DataFlowManager.getInstance().createDataFlow(configuration, context);
			return dataFlow;
		}
		throw new DataFlowConfigSyntaxException("No data flows were provided. At least one component should be provided");
	} 

	// Copies the forwarder's flow configs into dataFlowConfigs. For each output of the wrapper
	// output type it also adds its DataForwarderWrapper to protocols; other output types are
	// ignored.
	private void updateWithExtendedForwarder() {
		if (extendedDataForwarder == null) {
			return;
		}
		DataFlowsConfig dataFlowsConfig = extendedDataForwarder.getDataFlowsConfig();
		if (dataFlowsConfig != null) {
			List<DataFlowConfig> dataFlowConfigs = dataFlowsConfig.getDataFlowConfigs();
			if (CollectionUtils.isNotEmpty(dataFlowConfigs)) {
				if (this.dataFlowConfigs == null) {
					this.dataFlowConfigs = new ArrayList<DataFlowConfig>();
				}
				this.dataFlowConfigs.addAll(dataFlowConfigs);
			}
		}
		List<ExtendedDataForwarderOutput> outputs = extendedDataForwarder.getOutputs();
		if (CollectionUtils.isNotEmpty(outputs)) {
			if (this.protocols == null) {
				this.protocols = new ArrayList<>();
			}
			for (ExtendedDataForwarderOutput output : outputs) {
				if (output instanceof ExtendedDataForwarderOutputDataForwarderWrapper) {
					this.protocols.add(((ExtendedDataForwarderOutputDataForwarderWrapper)output).getDataForwarderWrapper());
				}
			}
		}
	}
	
	// Converts protocols in list order and appends each result at once, so getProtocolSourceIds
	// sees the flows of earlier protocols. With no other flows, the first protocol gets "allData"
	// while later ones read their selectedFlows.
	private void updateWithProtocols() {
		if(CollectionUtils.isEmpty(protocols)) {
			return;
		}
		
		for (DataForwarderWrapper protocol : protocols) {
			if (protocol.isEnabled()) {
				DataFlowConfig dataFlowConfig = convertProtocolToDataFlowConfig(protocol);
				dataFlowConfigs.add(dataFlowConfig);
			}
		}
	}

	// Writes the protocol's type and id into its own configuration object as "name" and "id". It
	// then builds a flow with that id whose components are the sourceId filter followed by that
	// configuration.
	private DataFlowConfig convertProtocolToDataFlowConfig(DataForwarderWrapper protocol) {
		JSONObject sourceFilterIdConf = getDummySourceFilterIdConf(protocol);
		JSONObject protocolConf = protocol.getConfiguration();
		protocolConf.put("name", protocol.getType());
		protocolConf.put("id", protocol.getId());
		
		DataFlowConfig dataFlowConfig = new DataFlowConfig();
		dataFlowConfig.setId(protocol.getId()); 
		dataFlowConfig.setDataFlowComponentConfigs(Arrays.asList(sourceFilterIdConf, protocolConf));
		return dataFlowConfig;
	}
	
	// Returns a comma-joined list of the string ids in the selectedFlows array, e.g.
	// [{"id":"1"},{"id":"2"}] gives "1,2". Entries that are not objects or lack a non-empty string
	// id are dropped. If there are no flows yet, the protocol takes "allData" and its selection is
	// not read.
	private String getProtocolSourceIds(DataForwarderWrapper protocol) {
		String name = null;
		if (dataFlowConfigs.isEmpty()) {
			name = "allData";
		}
		else if(protocol.getConfiguration() != null) {
			Object selectedFlows = protocol.getConfiguration().get(SELECTED_FLOWS_JSON_KEY);
			if (selectedFlows instanceof JSONArray) {
				JSONArray selectedFlowsArr = (JSONArray)selectedFlows;
				List<String> nameArr = new ArrayList<String>();
				for (Object o : selectedFlowsArr) {
					if (o instanceof JSONObject) {
						Object id = ((JSONObject)o).get("id");
						if ((id instanceof String) && StringUtil.isNotEmpty((String)id)) {
							nameArr.add((String)id);
						} 
					}
				}
				name = String.join(",", nameArr);
			}
		}
		// Null (no configuration or no selectedFlows array) or empty falls back to the
		// emptySelectedFlowsForProtocol setting. A switch on a null setting throws; the catch
		// absorbs this and leaves name as it is.
		if (StringUtil.isEmpty(name)) {
			try {
				switch (emptySelectedFlowsForProtocol) {
				case "allData":
					name = "allData";
					break;
				case "none":
					name = "notExistingSourceId";
					break;
				}
			}
			catch (Exception e) {
			}
		}
		return name;
	}
	
	// Builds the filter component {"name":"sourceId","ids":...}. convertToOneFlatTreeComponent
	// later reads its ids and strips it from the chain.
	private JSONObject getDummySourceFilterIdConf(DataForwarderWrapper protocol) {
		String sourceIds = getProtocolSourceIds(protocol);
		JSONObject sourceFilterIdConf = new JSONObject();
		sourceFilterIdConf.put("name", "sourceId");
		sourceFilterIdConf.put("ids", sourceIds);
		return sourceFilterIdConf;
	}

	// Builds one nested "dataflow" tree: each flow is attached, breadth-first, to the tail of the flow whose id is one of its source ids
	private JSONObject createDataFlowConfiguration() {
		JSONObject configuration = new JSONObject();
		
		// Maps each source id to the flows that read it. A flow naming several sources is listed
		// under each, so it is attached once per parent.
		Map<String, Collection<FlatTreeFlowWrapper>> sourceIdsToFlatTreeWrapper = new HashMap<>();
		
		for (DataFlowConfig dataFlowConfig : dataFlowConfigs) {
			FlatTreeFlowWrapper flatTreeFlowWrapper = convertToOneFlatTreeComponent(dataFlowConfig);
			for (String sourceId : flatTreeFlowWrapper.getSourceIds()) {
				Collection<FlatTreeFlowWrapper> flatTreeFlowWrappers = sourceIdsToFlatTreeWrapper.get(sourceId);
				if (flatTreeFlowWrappers == null) {
					flatTreeFlowWrappers = new ArrayList<>();
					sourceIdsToFlatTreeWrapper.put(sourceId, flatTreeFlowWrappers);
				}
				//TODO check if there is a exiting flatTreeFlowWrapper with same id
				flatTreeFlowWrappers.add(flatTreeFlowWrapper);
			}
		}
		
		Queue<QueueItemWrapper> nextItemsToBeAttachedTo = new LinkedList<>();
		// Flow ids already on the path from the root to each queued item
		Map<QueueItemWrapper, Set<String>> pathFlowIds = new IdentityHashMap<>();
		// The root stands for all incoming data, so flows sourcing "allData" hang directly under
		// configuration.
		nextItemsToBeAttachedTo.offer(new QueueItemWrapper("allData", configuration));
		
		// Breadth-first. Each attached flow queues its own id with its tail, so flows that name it
		// as a source chain after its last component. A flow already on the path to an item is
		// not attached again below it, so flows that reference each other in a cycle end.
		while (nextItemsToBeAttachedTo.peek() != null) {
			QueueItemWrapper queueItemWrapper = nextItemsToBeAttachedTo.poll();
			// Removing the entry keeps the identity map limited to queued items. The root has no
			// entry, so it starts with an empty path.
			Set<String> pathIds = pathFlowIds.remove(queueItemWrapper);
			if (pathIds == null) {
				pathIds = new HashSet<>();
			}
			String nextSourceIdToBeAttachedTo = queueItemWrapper.getSourceId();
			JSONObject attachTo = queueItemWrapper.getAttachTo();
			Collection<FlatTreeFlowWrapper> flatTreeFlowWrappers = sourceIdsToFlatTreeWrapper.get(nextSourceIdToBeAttachedTo);
			
			if(CollectionUtils.isNotEmpty(flatTreeFlowWrappers)) {
				
				for (FlatTreeFlowWrapper flatTreeFlowWrapper : flatTreeFlowWrappers) {
					if (pathIds.contains(flatTreeFlowWrapper.getId())) {
						continue;
					}
					
					// A copy of the tree: each attachment gets its own nodes and nested "dataflow"
					// arrays; only the components stay shared between copies.
					JSONObject treeComponent = copyTree(flatTreeFlowWrapper.getTreeComponent());
					// Example: flow A has source allData and components regex then socket, and
					// flow B has source A. A's copy goes into the root's "dataflow" array and its
					// tail is the socket node. B's copy is later added to that node's own
					// "dataflow" array.
					JSONObject potentialTail = attachChild(attachTo, treeComponent);
					
					JSONObject tail = null; 
					// A flow with no components adds nothing, so flows sourcing it attach to the
					// same parent it would have had.
					if (potentialTail == attachTo) {
						// Nothing was added
						tail = potentialTail;
					}
					else {
						tail = getTail(treeComponent);
					}
					QueueItemWrapper nextItem = new QueueItemWrapper(flatTreeFlowWrapper.getId(), tail);
					Set<String> nextPathIds = new HashSet<>(pathIds);
					nextPathIds.add(flatTreeFlowWrapper.getId());
					pathFlowIds.put(nextItem, nextPathIds);
					nextItemsToBeAttachedTo.offer(nextItem);
				}
			}
		} 
 
		return configuration;
	}

	// Appends child to the parent's "dataflow" array, creating the array on first use, and returns
	// the child as the new attachment point. An empty child is not added and the parent is
	// returned instead; the identity check in createDataFlowConfiguration depends on this.
	private JSONObject attachChild(JSONObject parent, JSONObject child) {
		if (child.isEmpty()) {
			return parent;
		}
		//TODO check if all component are same - if so - do not add!!! Should not happen!!!

		JSONArray childs = (JSONArray) parent.get("dataflow");
		if (childs == null) {
			childs = new JSONArray();
			parent.put("dataflow", childs);
		}
		childs.add(child);
		return child;
	}
	
	// Wraps a raw component in a new tree node, makes it the parent's child, and returns that node
	// so the chain can be extended from it.
	private JSONObject addChild(JSONObject parent, JSONObject child /*The component itself not the tree component - e.g. {"name":"regex"*/) {
		JSONObject childComponent = new JSONObject();
		childComponent.put("component", child);
		//TODO check if all component are same - if so - do not add!!!
		return attachChild(parent, childComponent);
	}

	// Copies the tree nodes and their "dataflow" arrays; components are shared.
	private JSONObject copyTree(JSONObject node) {
		JSONObject copy = (JSONObject) node.clone();
		Object childs = node.get("dataflow");
		if (childs instanceof JSONArray) {
			JSONArray copyChilds = new JSONArray();
			for (Object child : (JSONArray) childs) {
				copyChilds.add(child instanceof JSONObject ? copyTree((JSONObject) child) : child);
			}
			copy.put("dataflow", copyChilds);
		}
		return copy;
	}

	// Follows the first child at each level down to a node with none. On the linear chains built
	// by convertToOneFlatTreeComponent this is the last component, and the recursion depth equals
	// the chain length.
	private JSONObject getTail(JSONObject treeComponent) {
		//TODO check for loop
		JSONObject tail = treeComponent;
		Object childs = tail.get("dataflow");
		if (childs instanceof JSONArray) {
			JSONArray childsArr = (JSONArray)childs;
			if (!childsArr.isEmpty()) {
				Object child = childsArr.get(0);
				if (child instanceof JSONObject) {
					tail = getTail((JSONObject)child);
				}
			}
		}
		return tail;
	}

	// Strips sourceId components and takes the ids from the last one, or
	// DataFlowSourceIdFilter.DEFAULT_INPUT_SET when there is none. The rest are nested in order:
	// [sourceId, regex, socket] gives {"component":regex,"dataflow":[{"component":socket}]}. A
	// flow with only sourceId components leaves the tree empty.
	private FlatTreeFlowWrapper convertToOneFlatTreeComponent(DataFlowConfig dataFlowConfig) {
		String id = dataFlowConfig.getId();
		List<String> sourceIds = DataFlowSourceIdFilter.DEFAULT_INPUT_SET;
		JSONObject dataFlow = new JSONObject();
		JSONObject treeComponent = dataFlow;
		
		List<JSONObject> dataFlowComponentConfigs = dataFlowConfig.getDataFlowComponentConfigs();
		if (dataFlowComponentConfigs != null) {
			for (JSONObject dataFlowComponent : dataFlowComponentConfigs) {
				if ("sourceId".equals(dataFlowComponent.get("name"))) {
					sourceIds = DataFlowSourceIdFilter.getIdsFromComponent(dataFlowComponent);
					continue;
				}
				if (treeComponent.isEmpty()) {
					treeComponent.put("component", dataFlowComponent);
				}
				else {
					treeComponent = addChild(treeComponent, dataFlowComponent);
				}
			}
		}
		
		return new FlatTreeFlowWrapper(id, sourceIds, dataFlow);
	}

	//-------------------------------------------------------------------------------------------------------------------------------
	//Test
	//-------------------------------------------------------------------------------------------------------------------------------
	
	//TEMP Test
	private static DataForwarderWrapper createDataForwarderWrapper(String id) {
		// Builds an enabled socket protocol whose selectedFlows lists flow id "1". A parse failure
		// is printed and leaves the configuration unset.
		DataForwarderWrapper wrapper = new DataForwarderWrapper();
		wrapper.setType("socket");
		wrapper.setId(id);
		wrapper.setName("133soc");
		wrapper.setEnabled(true); 

		String conf = "{\"method\":\"POST\",\"url\":\"q\",\"selectedFlows\":[{\"name\":\"1\",\"id\":\"1\"}]}";
		JSONParser parser = new JSONParser();
		try {
			wrapper.setConfiguration((JSONObject) parser.parse(conf));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return wrapper;
	}
	//-------------------------------------------------------------------------------------------------------------------------------
	
	public DataFlowContext getContext() {
		return context;
	}

	// Takes effect only if called before build(), which creates a context only when this is null.
	public void setContext(DataFlowContext context) {
		this.context = context;
	}

	public ExtendedDataForwarder getExtendedDataForwarder() {
		return extendedDataForwarder;
	}

	// Reads a flows file from a fixed local path, adds one such protocol and builds, printing any
	// exception, then exits the process.
	public static void main(String[] args) {
		try {
			String path = "C:\\Worksapce\\GIT\\Main\\XpoLogCenter\\src\\test\\xpolog\\dataflow\\api\\data-flow-builder.json";
			DataFlowsConfig dataFlowsConfig = JSONUtil.parseJSONWithMapper(new DataFlowsConfig(), path);
			List<DataForwarderWrapper> protocols = Arrays.asList(createDataForwarderWrapper("socketID"));
			DataFlowBuilder.builder().configs(dataFlowsConfig).protocols(protocols).build();
			System.out.println();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0); 
	}
}
