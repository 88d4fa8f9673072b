/*
 * Builds a graph from record events, with one chain of nodes per event. Each chain starts at a
 * node for the event's five-minute time bucket and goes on through one node for each non-empty
 * string column value, and edges link consecutive nodes. Nodes and edges are looked up by key in
 * the shared graph, so values repeated across events reuse them and edges collect event ids. init
 * creates the graph and must run before processEvent, setColumns supplies the columns and their
 * meta columns, and doFinal wraps the graph as the result model.
 */
package zalmerio.eye.search.computation.function.audit;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.search.computation.SearchComputationHelper;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphDataModel;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEdge;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.util.StringUtil;

public class SearchDataComputationAuditFunction extends SearchDataComputationFunction {

	private static final long serialVersionUID = -7534313566283030593L;
	protected SearchResultGraph graph;
	protected transient SearchComputationColumnInfo[] columns = null;
	protected transient SearchDataMetaColumnInfo[] metaCols = null;
	/**
	 * Read from configuration with a default of -1 and passed unchanged to
	 * SearchComputationHelper.getColumnData.
	 */
	protected transient int MAX_KEY_CHARS = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("complexQuery.computation.groupby.maxKeyChars", -1);
	private static transient boolean useRedis = false;
	private String replacement = "^%";
	private static transient long FIVE_MIN = 5 * 60 * 1000;

	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		SearchDataModelEvent event = query.getEvent();
		event.getCurrentMetaColumns();
		long time = event.getTime();
		// Truncates to the start of the five-minute bucket, e.g. 1234567 minus 1234567 % 300000
		// (34567) gives 1200000.
		time = time - time % FIVE_MIN;
		// The casts require a record event whose data reference is a store-file reference; any
		// other type throws ClassCastException.
		StoreFileDataReference ref = (StoreFileDataReference) ((SearchDataModelRecordEvent) event).getRecResult()
				.getDataReference();
		int eventId = ref.getEventId();
		Object[] data = SearchComputationHelper.getColumnData(query.getEvent(), columns, metaCols, MAX_KEY_CHARS);

		if (data == null) {
			log.error("could not retrieve data from event");
			return;
		}
		// A single null, "?" or empty value drops the whole event, so it adds no nodes or edges.
		if (filterOut(data)) {
			return;
		}
		int dataLen = data.length;
		Object obj;
		String columnName;

		List<SearchResultGraphNode<?>> nodes = new ArrayList<SearchResultGraphNode<?>>(columns.length + 1);
		SearchResultGraphNode<?> node = null;
		SearchResultGraphEdge edge;
		String edgeKey;
		// Time node ids are "k_" plus the bucket start, so all events in one bucket share one time
		// node.
		String id = "k_" + time;
		node = graph.getNode(id);
		if (node == null) {
			node = new SearchResultGraphNode<Object>(id, "time");
			node.getData().addProperty("time", String.valueOf(time));
			graph.addNode(id, node);
		}
		nodes.add(node);

		for (int j = 0; j < dataLen; j++) {
			obj = data[j];
			String name = null;
			if (obj instanceof String) {
				name = obj.toString();
				if (StringUtil.isNotEmpty(name)) {
					columnName = columns[j].getDisplayName();
					// Value node ids include the column index, so the same value in two columns
					// gives two nodes, e.g. "k0_x" and "k1_x". The index j is used on columns as
					// well, so data must not be longer than columns.
					id = "k" + j + "_" + name;
					node = graph.getNode(id);
					if (node == null) {
						node = new SearchResultGraphNode<Object>(id, columnName);
						node.getData().addProperty(columnName, name);
						graph.addNode(id, node);
					}

					nodes.add(node);
				}
			}
		}

		// Link nodes by edge
		SearchResultGraphNode<?> source, target;
		// Each node is joined to the next one in the chain, so the time node links to the first
		// value node, that one links to the next, and so on. The edge key comes from both node
		// ids, so an existing edge is reused.
		for (int j = 0; j < nodes.size() - 1; j++) {
			source = nodes.get(j);
			if (source == null) {
				continue;
			}
			target = nodes.get(j + 1);
			if (target == null) {
				continue;
			}
			edgeKey = GraphUtil.getEdgeKey(source.getId(), target.getId());
			edge = graph.getEdge(edgeKey);
			if (edge == null) {
				edge = new SearchResultGraphEdge<Object>();
				edge.setSource(source);
				edge.setTarget(target);
				graph.addEdge(edgeKey, edge);
				source.addOutgoingNeighbor(edgeKey);
				target.addIncomingNeighbor(edgeKey);
			}
			// The event id is added on every pass, for new and reused edges alike.
			edge.getData().addProperty("eventId", eventId);
		}

	}

	private String encrypt(String s) {
		if (StringUtil.isEmpty(s)) {
			return null;
		}
		return s.replace(".", replacement);
	}

	private String decrypt(String s) {
		if (StringUtil.isEmpty(s)) {
			return s;
		}
		return s.replace(replacement, ".");
	}

	/**
	 * Returns true at the first null, "?" or empty string entry; an empty array returns false.
	 */
	protected boolean filterOut(Object[] data) {
		for (Object datum : data) {
			if (datum == null || datum.equals("?")) {
				return true;
			}
			if (datum instanceof String && StringUtil.isEmpty((String) datum)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		SearchResultGraphDataModel graphDataModel = new SearchResultGraphDataModel();
		graphDataModel.setDataGraph(graph);
		resultModel = graphDataModel;
	}

	@Override
	public void init() {
		super.init();
		// A new graph on each init, so nodes and edges from an earlier run are not kept.
		graph = new SearchResultGraph();
	}

	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	/**
	 * Derives one meta column per computation column in the same order, so indexes into columns
	 * and metaCols match; null clears both.
	 */
	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
		if (columns == null) {
			metaCols = null;
		} else {
			metaCols = new SearchDataMetaColumnInfo[columns.length];
			for (int i = 0; i < columns.length; i++) {
				metaCols[i] = columns[i].createSearchMetaColumn();
			}
		}
	}

	public SearchDataMetaColumnInfo[] getMetaCols() {
		return metaCols;
	}

	/**
	 * Replaces the meta columns derived by setColumns, so it has effect only when called after
	 * setColumns.
	 */
	public void setMetaCols(SearchDataMetaColumnInfo[] metaCols) {
		this.metaCols = metaCols;
	}
}
