/*
 * Builds a graph from search events for one search computation. Each accepted event becomes a path
 * that starts at a node for its five-minute time bucket and runs through one node per non-empty
 * string column value, in column order. Nodes and edges are keyed by id and reused across events,
 * so repeated values merge into shared nodes and edges. The required call order is init to create
 * the graph, setColumns before any event, processEvent once per event, and doFinal to publish the
 * graph as resultModel.
 */
package zalmerio.eye.search.computation.function.graph;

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

public class SearchDataComputationGraphFunction extends SearchDataComputationFunction {

	private static final long serialVersionUID = 8050874578453702835L;

	protected SearchResultGraph graph;
	/**
	 * Column definitions; data values are indexed in step with this array, so each value's display
	 * name comes from the column at the same index.
	 */
	protected transient SearchComputationColumnInfo[] columns = null;

	/**
	 * Meta-column array parallel to columns; setColumns rebuilds it, and setMetaCols replaces it
	 * as given.
	 */
	protected transient SearchDataMetaColumnInfo[] metaCols = null;

	/**
	 * Read once per instance from configuration (default -1) and passed unchanged to
	 * SearchComputationHelper.getColumnData.
	 */
	protected transient int MAX_KEY_CHARS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.groupby.maxKeyChars", -1);

	private String replacement = "^%";

	private static transient long FIVE_MIN = 5 * 60 * 1000;

	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		// The event must be a SearchDataModelRecordEvent whose data reference is a
		// StoreFileDataReference, otherwise the casts below throw ClassCastException.
		SearchDataModelEvent event = query.getEvent();
		event.getCurrentMetaColumns();
		long time = event.getTime();
		// bucket the event time into five-minute slots
		time = time - time % FIVE_MIN;
		final int eventId = ((StoreFileDataReference) ((SearchDataModelRecordEvent) event).getRecResult().getDataReference()).getEventId();
		// Rejects the whole event when any value is null, "?" or an empty string.
		Object[] data = SearchComputationHelper.getColumnData(query.getEvent(), columns, metaCols, MAX_KEY_CHARS);
		if (data == null) {
			log.error("could not retrieve data from event");
			return;
		}
		if (filterOut(data)) {
			return;
		}
		int dataLen = data.length;
		String name;
		int j;

		List<SearchResultGraphNode> nodes = new ArrayList();
		SearchResultGraphNode node = null;
		Object obj;
		// The time node id uses the "k_" prefix, while value node ids use "k" followed by a column
		// index, so the two kinds of id never collide. For example, a time of 1,000,000 ms gives
		// 1,000,000 % 300,000 = 100,000, which buckets to 900,000 and the id "k_900000".
		String id = "k_" + time;

		node = graph.getNode(id);
		if (node == null) {
			node = new SearchResultGraphNode(id, "time");
			node.getData().addProperty("time", String.valueOf(time));
			graph.addNode(id, node);
		}
		nodes.add(node);

		// Values that are not strings, or that are empty, are skipped without adding a node, so
		// the path joins the neighbours on either side of them directly.
		for (j = 0; j < dataLen; j++) {
			obj = data[j];
			name = null;
			if (obj instanceof String) {
				name = obj.toString();
				if (!StringUtil.isNotEmpty(name))
					continue;
			} else
				continue;
			String columnName = columns[j].getDisplayName();
			// The column index is part of the id, so the same text in two columns makes two
			// separate nodes. The same text in the same column on later events reuses one node,
			// for example "k2_alice".
			id = "k"+ j +  "_"+ name;
			node = graph.getNode(id);
			if (node == null) {
				node = new SearchResultGraphNode(id, columnName);
				node.getData().addProperty(columnName, name);
				graph.addNode(id, node);
			}
			nodes.add(node);
		}

		// chain consecutive nodes with edges, tagging each edge with the event id
		for (j = 0; j < nodes.size() - 1; j++) {
			SearchResultGraphNode source = nodes.get(j);
			if (source == null)
				continue;
			SearchResultGraphNode target = nodes.get(j + 1);
			if (target == null)
				continue;
			String edgeKey = GraphUtil.getEdgeKey(source.getId(), target.getId());
			SearchResultGraphEdge edge = graph.getEdge(edgeKey);
			if (edge == null) {
				edge = new SearchResultGraphEdge();
				edge.setSource(source);
				edge.setTarget(target);
				graph.addEdge(edgeKey, edge);
				source.addOutgoingNeighbor(edgeKey);
				target.addIncomingNeighbor(edgeKey);
			}
			edge.getData().addProperty("eventId", eventId);
		}
	}

	private String encrypt(String s) {
		if (StringUtil.isEmpty(s))
			return null;
		return s.replace(".", replacement);
	}

	private String decrypt(String s) {
		if (StringUtil.isEmpty(s))
			return s;
		return s.replace(replacement, ".");
	}

	protected boolean filterOut(Object[] data) {
		for (int i = 0; i < data.length; i++) {
			if (data[i] == null) {
				return true;
			}
			if (data[i].equals("?")) {
				return true;
			}
			if (data[i] instanceof String && StringUtil.isEmpty(((String) data[i]))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void doFinal(SearchDataDoFinalRequest request) {

		// Wraps the live graph instance in the model rather than a copy, so any later processEvent
		// calls would still change it.
		SearchResultGraphDataModel graphDataModel = new SearchResultGraphDataModel();

		graphDataModel.setDataGraph(graph);
		resultModel = graphDataModel;
	}

	@Override
	public void init() {
		super.init();
		// Discards any earlier graph, so calling init again starts a new empty result.
		graph = new SearchResultGraph();
	}

	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchComputationColumnInfo[] columns) {

		this.columns = columns;
		if (columns == null) {
			metaCols = null;
		} else {
			// Gives metaCols exactly one entry per column so index j lines up for getColumnData. A
			// null column array clears metaCols.
			metaCols = new SearchDataMetaColumnInfo[columns.length];
			for (int i = 0; i < columns.length; i++) {
				metaCols[i] = columns[i].createSearchMetaColumn();
			}
		}
	}

	public SearchDataMetaColumnInfo[] getMetaCols() {
		return metaCols;
	}

	public void setMetaCols(SearchDataMetaColumnInfo[] metaCols) {
		this.metaCols = metaCols;
	}

}
