/*
 * Turns a collection of value wrappers into a flow graph view in which each distinct value is one
 * node and edges follow the sorted order, and separately builds a merged histogram chart view for
 * the same wrappers. createCEPFlow expands the wrappers into single-time entries, sorts them, and
 * walks them to add nodes and edges. It then decorates each node with times, a count and a start,
 * middle or end type before handing the graph and a loading request to a chips graph
 * representation. extraData set through addExtraData before createCEPFlow reaches the node
 * properties and the loading request.
 */
package zalmerio.middleware.bl.search.executers.trix.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.pojos.GraphData;
import zalmerio.eye.graph.pojos.GraphEdgeData;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueMultiTimeWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimeWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimesLimitedWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimesWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentWrapperValueTimeBucketWrapper;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEdge;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.search.ui.cep.CEPEventChartUIDataModel;
import zalmerio.eye.search.ui.cep.drilldown.CEPEventUpdatersRunner;
import zalmerio.eye.search.ui.cep.drilldown.updaters.CepNodeDiagramUIDataUpdater;
import zalmerio.eye.search.ui.model.UISearchDataModelCEPEventWrapper;
import zalmerio.eye.util.Pair;
import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.graph.view.ChipsGraphViewRepresentation;
import zalmerio.middleware.bl.graph.view.GraphLoadingRequest;
import zalmerio.middleware.bl.graph.view.GraphViewRepresentation;
import zalmerio.middleware.bl.search.executers.trix.TrixUtil;
import zalmerio.middleware.bl.search.executers.trix.chart.CepChartCreator;
import zalmerio.middleware.bl.search.pojo.searchpanels.ChartPanel;

public class TrixFlowCreator {
	/**
	 * Graph template path placed on the loading request of each flow build.
	 */
	protected static final String CEP_FLOW_GRAPH_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/views/system/trix/cepFlow.json";

	/**
	 * Stored as the hasBackArrow edge property value; only the key is set and the list has no
	 * content.
	 */
	private static final List<String> HAS_BACK_ARROW_EMPTY_LIST = List.of();
	/**
	 * Shared empty view returned when wrappers are null or none survive expansion.
	 */
	private static final ZalmerioView NO_FLOW_VALUE = new DataView<>();
	
	protected Collection<EnrichmentAbstractValueWrapper<String>> wrappers;
	protected CEPFlowViewMode cepViewMode;
	protected Map<String, Object> extraData;
	/**
	 * Replaced by a fresh instance at the start of each flow build and disposed at its end, so
	 * node ids are only consistent within one build.
	 */
	protected IdHandler idHandler;

	
	public TrixFlowCreator(Collection<EnrichmentAbstractValueWrapper<String>> wrappers, CEPFlowViewMode cepViewMode) {
		this.wrappers = wrappers;
		this.cepViewMode = cepViewMode;
	}
	
	public ZalmerioView createCEPFlow() {
		return createCEPFlow0(wrappers);
	}
	
	/**
	 * Example with sorted values A, B, A, C: A becomes the source, B is new so edge A to B is
	 * added and B becomes the source, A is a revisit so the edge into B gets hasBackArrow and the
	 * source stays B, then C is new and is linked from B; orderedNodeIds ends as A, B, C.
	 */
	private ZalmerioView createCEPFlow0(Collection<EnrichmentAbstractValueWrapper<String>> wrappers) {
		if (wrappers == null) {
			return NO_FLOW_VALUE;
		}
		
		// Returns null for an empty input, which isEmpty treats the same as an empty list.
		List<EnrichmentAbstractValueWrapper<String>> expandedWrappersByMinTime = convertWrappersToTimeWrappers(wrappers);
		if (CollectionUtils.isEmpty(expandedWrappersByMinTime)) {
			return NO_FLOW_VALUE;
		}
		
		idHandler = new IdHandler();
		
		SearchResultGraph graph = new SearchResultGraph();		
		
		EnrichmentAbstractValueWrapper<String> firstWrapper = expandedWrappersByMinTime.get(0);
		String firstWrapperId = idHandler.getId(firstWrapper.getValue());
		// Sentinel extremes make the first updateNodeInfos call replace both pairs; afterwards
		// they hold the ids of the nodes with the earliest and latest times.
		Pair<String, Long> maxPair = new Pair<String, Long>(firstWrapperId, Long.MIN_VALUE);
		Pair<String, Long> minPair = new Pair<String, Long>(firstWrapperId, Long.MAX_VALUE);		

		
		Map<String, NodeInfo> nodeIdToNodeInfo = new HashMap<>();
		List<String> orderedNodeIds = new ArrayList<String>();
		// Node that the next newly created node is linked from.
		SearchResultGraphNode<?> source = null;
		int othersCount = 0;
		Set<String> otherValues = null;
				
		for (EnrichmentAbstractValueWrapper<String> wrapper : expandedWrappersByMinTime) {
			// A multi-time wrapper stands for the grouped others entry, whose inner values are
			// collected below.
			boolean isOthers = wrapper instanceof EnrichmentValueMultiTimeWrapper;
			
			String nodeId = idHandler.getId(wrapper.getValue());			
			SearchResultGraphNode<?> node = graph.getNode(nodeId);
			boolean exists = node != null;
			if (!exists) {
				node = new SearchResultGraphNode<>(nodeId, cepViewMode.getValue());
				node.getData().addProperty("value", wrapper.getValue());
				if (extraData != null) {
					if (extraData.containsKey("actualCepViewMode")) {
						node.getData().addProperty("actualCepViewMode", extraData.get("actualCepViewMode").toString());
					}
				}				
				graph.addNode(node);

				// Records first-appearance order, which the loading request carries to the graph
				// builder.
				orderedNodeIds.add(nodeId);
			} 
			
			// If several multi-time wrappers appear, the values and count of the last one are
			// kept.
			if (isOthers) {
				EnrichmentValueMultiTimeWrapper<String> othersWrapper = (EnrichmentValueMultiTimeWrapper<String>) wrapper;
				otherValues = othersWrapper.getWrappers().stream().map(EnrichmentAbstractValueWrapper::getValue).collect(Collectors.toSet());
				othersCount = getOthersGroupsEventsCount(wrapper);
			}
						
			// Runs for revisits as well, so a node's times and count cover every occurrence of its
			// value.
			updateNodeInfos(nodeIdToNodeInfo, wrapper, minPair, maxPair);
			
			if (source == null) {
				source = node;				
			} else {
				if (exists) {
					// revisiting a known node: mark the edge leading into the current source as a back arrow
					if (source != node) {
						Set<String> incomingEdges = source.getIncomingEdges();
						if (CollectionUtils.isNotEmpty(incomingEdges)) {
							// Only the first incoming edge of the current source is marked.
							String edgeId = incomingEdges.iterator().next();
							SearchResultGraphEdge<?> edge = graph.getEdge(edgeId);
							if (edge != null) {
								@SuppressWarnings("unchecked")
								GraphEdgeData<Object> edgeData = (GraphEdgeData<Object>) edge.getData();
								edgeData.addProperty("hasBackArrow", HAS_BACK_ARROW_EMPTY_LIST);
							}
						}
					}
					// The source is not moved on a revisit, so the next new value is linked from
					// the last new node rather than from the revisited one.
					continue;
				}

				GraphUtil.addEdgeIfNeeded(source, node, "", graph);				
				source = node; 
			}
		}				
		
		// Built from the original, unexpanded wrappers, since only limited and bucket wrappers
		// supply a count here.
		Map<String, String> valuesToCount = getValuesToCount(wrappers);
		
		graph.getNodes().forEach((key, value) -> {			
			GraphData<String, ?> nodeData = value.getData();
			NodeInfo tmpNodeInfo = nodeIdToNodeInfo.get(key);
			if (tmpNodeInfo != null) {
				// When any limited or bucket wrapper exists, the count is looked up by the node's
				// value property; otherwise the NodeInfo count is used.
				String nodeInfoCount = getNodeCountInfo(tmpNodeInfo.getCount(), valuesToCount, nodeData);
				nodeData.addProperty("minTime", String.valueOf(tmpNodeInfo.getMinTime()));
				nodeData.addProperty("maxTime", String.valueOf(tmpNodeInfo.getMaxTime()));
				nodeData.addProperty("count", nodeInfoCount);
			} 
			
			String type = null;
			// End is tested before start, so a single-node flow, whose node is both earliest and
			// latest, is typed end.
			if (key.equals(maxPair.getKey())) {
				type = "end"; 			
			} else if (key.equals(minPair.getKey())) {
				type = "start"; 
			} else { 
				type = "middle"; 
			}
			nodeData.addProperty("nodeType", type);
		});
		
		if (CollectionUtils.isNotEmpty(otherValues)) {
			// Looks the node up through idHandler, so this must run before dispose below.
			SearchResultGraphNode<?> othersNode = graph.getNode(idHandler.getId(EnrichmentAbstractValueWrapper.OTHERS));
			othersNode.getData().addProperty("values", String.join(",", otherValues));
			String countStr;
			int count = otherValues.size();
			// For example, three grouped values give the displayed value "+3", while the count
			// property keeps the total of their events.
			countStr = "+" + count;
			
			othersNode.getData().addProperty("value", countStr);
			othersNode.getData().addProperty("count", String.valueOf(othersCount));
		}
		
		idHandler.dispose();
		
		GraphLoadingRequest graphLoadingRequest = new GraphLoadingRequest();
		graphLoadingRequest.setOrderedNodeIds(orderedNodeIds);
		graphLoadingRequest.setPathToGraphTemplate(CEP_FLOW_GRAPH_PATH);
		graphLoadingRequest.setExtraData(extraData);
		graphLoadingRequest.setNodeCreatorType("cep");
		graphLoadingRequest.setEdgeCreatorType("cep");
		

		return buildGraphView(graph, graphLoadingRequest);
	}

	/**
	 * A time wrapper adds one and a times wrapper adds its size, so one time wrapper plus a times
	 * wrapper with four times gives 5; a null inner list gives 0.
	 */
	private int getOthersGroupsEventsCount(EnrichmentAbstractValueWrapper<String> wrapper) {
		int count = 0;
		List<EnrichmentAbstractValueWrapper<String>> enrichmentAbstractValueWrapperList = ((EnrichmentValueMultiTimeWrapper<String>)wrapper).getWrappers();
		if (enrichmentAbstractValueWrapperList != null) {
			for (EnrichmentAbstractValueWrapper enrichmentAbstractValueWrapper : enrichmentAbstractValueWrapperList) {
				if (enrichmentAbstractValueWrapper instanceof EnrichmentValueTimeWrapper) {
					count++;
				}
				if (enrichmentAbstractValueWrapper instanceof EnrichmentValueTimesWrapper<?> timesWrapper) {
					count += timesWrapper.size();
				}
			}
		}
		return count;
	}

	/**
	 * Other wrapper kinds are skipped; if two wrappers share a value, the later one overwrites the
	 * earlier one.
	 */
	private Map<String, String> getValuesToCount(Collection<EnrichmentAbstractValueWrapper<String>> wrappers) {
		Map<String, String> valuesToCount = new HashMap<>();
		for (EnrichmentAbstractValueWrapper<String> wrapper : wrappers) {
			if (wrapper instanceof EnrichmentValueTimesLimitedWrapper<String> limitedWrapper) {
				valuesToCount.put(wrapper.getValue(), String.valueOf(limitedWrapper.size()));
			} else if (wrapper instanceof EnrichmentWrapperValueTimeBucketWrapper<String> bucketWrapper) {
				valuesToCount.put(wrapper.getValue(), String.valueOf(bucketWrapper.size()));
			}
		}
		return valuesToCount;
	}

	private String getNodeCountInfo(int count, Map<String, String> valueToCountString, GraphData<String, ?> nodeData) {
		if (!valueToCountString.isEmpty()) {
			return valueToCountString.get(nodeData.getProperties().get("value"));
		}

		return String.valueOf(count);

	}

	/**
	 * Example: a times wrapper with value A and times 5 and 9 becomes two time wrappers, (A, 5)
	 * and (A, 9), which are sorted together with the other entries.
	 */
	private List<EnrichmentAbstractValueWrapper<String>> convertWrappersToTimeWrappers(Collection<EnrichmentAbstractValueWrapper<String>> wrappers) {
		if (CollectionUtils.isEmpty(wrappers)) {
			return null;
		}

		List<EnrichmentAbstractValueWrapper<String>> all = new ArrayList<EnrichmentAbstractValueWrapper<String>>();

		for (EnrichmentAbstractValueWrapper<String> w : wrappers) {
			convertWrappersToTimeWrappers(all, w);
		}

		Collections.sort(all, TrixUtil.wrapperComparator);

		return all;
	}


	/**
	 * Time and multi-time wrappers are kept as they are; any other wrapper kind is dropped from
	 * the flow.
	 */
	private static void convertWrappersToTimeWrappers(List<EnrichmentAbstractValueWrapper<String>> all, EnrichmentAbstractValueWrapper<String> w) {
		if (w instanceof EnrichmentValueTimesWrapper<String>) {
			EnrichmentValueTimesWrapper<String> timesWrapper = (EnrichmentValueTimesWrapper<String>) w;
			for (Long time : timesWrapper.getTimes()) {
				all.add(new EnrichmentValueTimeWrapper<String>(timesWrapper.getValue(), time.longValue()));
			}
		} else {
			if (w instanceof EnrichmentValueTimeWrapper) {
				all.add(w);
			} else if (w instanceof EnrichmentValueMultiTimeWrapper) {
				EnrichmentValueMultiTimeWrapper<String> multiWrapper = (EnrichmentValueMultiTimeWrapper<String>) w;				
				all.add(w);
			}
		}
	}

	/**
	 * Null wrappers and null values are filtered out, duplicate values are kept, and an empty or
	 * null collection gives null.
	 */
	public List<String> getWrappersValuesByMinTime() {
		if (CollectionUtils.isNotEmpty(wrappers)) {
			return wrappers.stream().filter(w -> w != null && w.getValue() != null).sorted(TrixUtil.wrapperComparator).map(EnrichmentAbstractValueWrapper::getValue).collect(Collectors.toList());
		}
		return null;
	}

	private ZalmerioView buildGraphView(SearchResultGraph graph, GraphLoadingRequest graphLoadingRequest) {
		GraphViewRepresentation graphViewRepresentation = new ChipsGraphViewRepresentation();
		LoadingQuery loadingQuery = new LoadingQuery();
		loadingQuery.setRequest(graphLoadingRequest);
		return graphViewRepresentation.buildViewFromModel(graph, loadingQuery);
	}

	/**
	 * The strict comparisons mean that on a time tie the node recorded first keeps the start or
	 * end role.
	 */
	private void updateNodeInfos(Map<String, NodeInfo> nodeIdToNodeInfo, EnrichmentAbstractValueWrapper<String> wrapper, Pair<String, Long> minPair, Pair<String, Long> maxPair) {
		String nodeId = idHandler.getId(wrapper.getValue());
		NodeInfo nodeInfo = nodeIdToNodeInfo.get(nodeId);
		if (nodeInfo == null) {
			nodeInfo = new NodeInfo(null);
			nodeIdToNodeInfo.put(nodeId, nodeInfo);
		}
		nodeInfo.update(wrapper);
		if (minPair.getValue().longValue() > nodeInfo.getMinTime()) {
			minPair.set(nodeId, nodeInfo.getMinTime());
		}
		if (maxPair.getValue().longValue() < nodeInfo.getMaxTime()) {
			maxPair.set(nodeId, nodeInfo.getMaxTime());
		}		
	}

	/**
	 * The map is created lazily; entries must be added before createCEPFlow for them to reach
	 * nodes and the loading request.
	 */
	public void addExtraData(String key, Object value) {
		if (extraData == null) {
			extraData = new HashMap<>(); 
		}
		extraData.put(key, value);
	}
	
	/**
	 * Builds a data result from the event, feeds every wrapper to a diagram updater limited to
	 * this view mode, asks it for only the all-flows chart, and returns that single bar chart
	 * keyed by ALL inside a DataView.
	 */
	public ZalmerioView createCepHistograms(UISearchDataModelCEPEventWrapper dataTransactionEventWrapper, int maxNumOfNodes) {		
		SearchDataResult dataResult = CEPEventUpdatersRunner.buildDataResultFromComplexEvent((SearchDataModelComplexEvent) dataTransactionEventWrapper.getEvent());
		 
		CepNodeDiagramUIDataUpdater diagramUpdater = new CepNodeDiagramUIDataUpdater(List.of(cepViewMode), dataResult, maxNumOfNodes);
		diagramUpdater.init(null, null);
		 
		for (EnrichmentAbstractValueWrapper<String> wrapper : wrappers) {
			diagramUpdater.includeInModel(cepViewMode.getType(), wrapper);
		}
		
		diagramUpdater.setBuildOnlyAllChartForAll(true);
		
		TypeWrappersAndModelForChart modelForChart = new TypeWrappersAndModelForChart(cepViewMode, wrappers);
		modelForChart.setAverageDuration(dataTransactionEventWrapper.getAverageDuration());
		modelForChart.setMaxDuration(dataTransactionEventWrapper.getMaxDuration());
		
		// The chart model is read from modelForChart afterwards, so this call must have filled its
		// histogram data.
		diagramUpdater.buildHistogramsForFlows(Map.of(cepViewMode, modelForChart));
		
		CEPEventChartUIDataModel cepEventChartUIDataModel = modelForChart.getDataModelForHistograms().getNameToChartDataModel().get(DataModelForHistogram.ALL);
		ChartPanel barChart = CepChartCreator.createCEPMergedBarChart(cepEventChartUIDataModel);
		
		Map<String, ChartPanel> nameToChart = new HashMap<>();
		nameToChart.put(DataModelForHistogram.ALL, barChart);
		return new DataView<Map<String, ChartPanel>>(nameToChart);		
	}
}
