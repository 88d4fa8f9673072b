/*
 * Turns a search transaction event into a rendered graph image and an HTML image map for that
 * image. getJGraphImageDescriptor builds a directed graph from the event through getGraphWrapper.
 * It then walks the graph depth-first from its head with addGraphNodeTargetsToBuilder, mirroring
 * each outgoing edge as a routine node in a UITransactionParadigmBuilder, and asks the builder for
 * the image. getUIProperties attaches the UI properties to each node, reading colors from the map
 * that createNodeNamesColorsMap produces. createTransactionGraphMappingString later reads the
 * nodeName and nodeNameColor properties back from the rendered vertices to emit clickable AREA
 * tags and TransactionNode entries.
 */
package zalmerio.eye.search.ui.helper;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeMeta;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.eye.search.ui.transaction.SearchTransactionParadigmBuilder;
import zalmerio.eye.search.ui.transaction.SearchTransactionRequest;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.SimpleEdgeParadigm;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;
import zalmerio.logic.ui.graph.JGraphImage;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;
import zalmerio.middleware.bl.search.pojo.eventtable.TransactionDisplay;
import zalmerio.middleware.bl.search.pojo.eventtable.TransactionNode;

public class JGraphHelper {

	/**
	 * Written as the nodeType UI property; every call in this class passes this value.
	 */
	public static final int TRANSACTION_NODE = 0;

	/**
	 * The brightened gray's RGB int as a decimal string, used as nodeNameColor for any event that
	 * is not a routine event.
	 */
	public static final String EMPTY_TRANSACTION_NODE_COLOR = String.valueOf(Color.GRAY.brighter().getRGB());
	/**
	 * Appended to the node name in the viewTransactionEvents state argument and escaped together
	 * with it.
	 */
	public static final String TRANSACTIONS_EVENTS_STATE_DELIM = ";XPLG;";


	/**
	 * Lets getGraphWrapper return both the built graph and its head event from one builder run.
	 */
	public static class GraphWrapper {
		public LogicDirectedGraph graph;
		public SearchDataModelEvent head;
	}


	/**
	 * Same as the full overload with a null imagePath.
	 */
	public static JGraphImageDescriptor getJGraphImageDescriptor(SearchTransactionRequest searchTransactionRequest, boolean addUIProperties, 
			int width, int height, String bgColor, int maxVertexPerLine){
		return getJGraphImageDescriptor(searchTransactionRequest, addUIProperties, width, height, bgColor, maxVertexPerLine, null);
	}

	/**
	 * 
	 * @param searchTransactionRequest request.
	 * @param addUIProperties indicates whether to add ui properties to the graph 
	 * @param width of desired image.
	 * @param height of desired image.
	 * @param bgColor background color of the image.
	 * @param maxVertexPerLine number of node in line.
	 * @param imagePath image path (optional) 
	 * @return the image descriptor of the transaction graph
	 */
	public static JGraphImageDescriptor getJGraphImageDescriptor(SearchTransactionRequest searchTransactionRequest, boolean addUIProperties, 
			int width, int height, String bgColor, int maxVertexPerLine, String imagePath){
		JGraphImageDescriptor descriptor = null;

		LogicDirectedGraph graph = null;
		SearchDataModelEvent node = null;
		NodeModelParadigm graphNode = null;
		SearchDataModelTransactionEvent transactionEvent = searchTransactionRequest.getTransactionEvent();
		
		GraphWrapper wrapper = null;
		UITransactionParadigmBuilder builder = null;
		HashMap nodeNameColors = searchTransactionRequest.getNodeNameColors();

		builder = new UITransactionParadigmBuilder();
		builder.setEditTransaction(true);
		builder.createNewTransaction();
		
		// Heights under 50 pixels, such as 40, make the builder prepare a minimum transaction
		// layout.
		if(height < 50){
			builder.setPrepareForMinimumTransaction(true);
		}

		//create the search graph and build the search paradigm image
		wrapper = getGraphWrapper(transactionEvent);
		graph = wrapper.graph;
		node = wrapper.head;

		//Create the head node for the transaction paradigm image
		graphNode = builder.setDummyAs("newdummy1", "routine");

		// The recursive walk below sets UI properties on every node it visits whatever this flag
		// says, the head included.
		if(addUIProperties) {
			if(transactionEvent.getMeta() == null) {
				graphNode.setUIObject(getUIProperties(nodeNameColors, node, null, TRANSACTION_NODE));	
			} else {
				graphNode.setUIObject(getUIProperties(nodeNameColors, node, transactionEvent.getMeta(), TRANSACTION_NODE));
			}
		}

		// The head is labelled from the head event, using the same rules as every other node.
		graphNode.setName(getNodeName(node));

		//For the targeted nodes of the head, recursively get the model and add element
		//to the builder
		addGraphNodeTargetsToBuilder(nodeNameColors, transactionEvent, builder, graph, node, graphNode, addUIProperties);
		
		// The request decides whether the image is also written to a file, and it supplies the
		// name suffix; imagePath may be null.
		descriptor = builder.getImageForGraph(width, height, bgColor, maxVertexPerLine, searchTransactionRequest.isDoWriteImageToFile(), searchTransactionRequest.getImageNameSuffix(), imagePath);

		return descriptor;
	}


	/**
	 * Depth-first copy of the graph into the builder: each outgoing edge of node becomes a new
	 * routine edge from graphNode, the new target is named after the edge's target event, and the
	 * walk recurses from that pair. The walk keeps no visited set, so it expects no cycle
	 * reachable from node, and a target reached by two paths is added once per path.
	 */
	public static void addGraphNodeTargetsToBuilder(HashMap nodeNameColors, SearchDataModelTransactionEvent transactionEvent, 
			UITransactionParadigmBuilder builder, LogicDirectedGraph graph, SearchDataModelEvent node, 
			NodeModelParadigm graphNode, boolean addUIProperties) {

		List edges = null;
		SimpleEdgeParadigm edge = null;
		NodesEdgeParadigm newEdge = null;
		SearchDataModelEvent target = null;

		edges = graph.outgoingEdgesOf(node);
		if(edges.size() > 0) {
			// Each outgoing edge gets a new routine node in the builder, attached to the original
			// node, and the recursion continues from that new node.
			for(int i = 0; i < edges.size() ; i++) {
				edge = (SimpleEdgeParadigm) edges.get(i);
				target = (SearchDataModelEvent) edge.getTarget();
				newEdge = builder.addNewEdgeToRoutines(graphNode.getId(), "routine", "new", 
						"routine");
				// Nodes with outgoing edges get their properties here, once per edge; the else
				// branch covers nodes without edges.
				graphNode.setUIObject(getUIProperties(nodeNameColors, node, node.getMeta(), TRANSACTION_NODE));
				// A start time of -1 means unknown, so the duration is stored only when both ends
				// are known; for example, target 1500 and node 1200 store "300" under "time".
				if(target.getStartTime() != -1 && node.getStartTime() != -1) {
					long edgeDuration = target.getStartTime() - node.getStartTime();
					newEdge.putInUIData("time", Long.toString(edgeDuration));
				}

				//Set the new target as the holding graph node
				NodeModelParadigm targetNode = newEdge.getTargetParadigm();

				// The event names carry over to the builder nodes, so the image shows event labels
				// rather than builder ids.
				targetNode.setName(getNodeName(target));

				//Recursively add the targets of the target node
				addGraphNodeTargetsToBuilder(nodeNameColors, transactionEvent, builder, graph, target, targetNode, addUIProperties);
			} //Loop
		} else {
			graphNode.setUIObject(getUIProperties(nodeNameColors, node, node.getMeta(), TRANSACTION_NODE));
		}
	}


	/**
	 * Routine events give the meta node name plus " (count)" when the count is above zero, e.g.
	 * "Login (3)". Node events give the paradigm id plus " (0)", or "N/A" when it is null or
	 * empty. Any other type gives an empty string.
	 */
	private static String getNodeName(SearchDataModelEvent node) {
		StringBuffer nodeName = new StringBuffer();

		if(node instanceof SearchDataModelRoutineEvent) {
			SearchDataModelRoutineEvent routineNode = (SearchDataModelRoutineEvent) node;
			SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta) routineNode.getMeta();

			if(nodeMeta != null && nodeMeta.getNodeName() != null) {
				nodeName.append(nodeMeta.getNodeName());
			}

			String eventsCount = routineNode.getEventsCount() > 0 ?
					String.valueOf(routineNode.getEventsCount()) : "";

			if(eventsCount.length() > 0) {
				nodeName.append(" (");
				nodeName.append(eventsCount);
				nodeName.append(")");
			}
		} else if(node instanceof SearchDataModelNodeEvent) {
			SearchDataModelNodeEvent nodeEvent = (SearchDataModelNodeEvent) node;
			String paradigmId = nodeEvent.getParadigmId();

			if(paradigmId != null && paradigmId.length() > 0) {
				nodeName.append(paradigmId + " (0)");
			}
			else {
				nodeName.append("N/A");
			}
		}

		return nodeName.toString();	
	}


	/**
	 * Create UI properties that mapped to the Search object.
	 * 
	 * @param nodeNameColors
	 * @param node
	 * @param meta
	 * @param nodeType
	 * @return
	 */
	public static UIProperties getUIProperties(HashMap nodeNameColors, SearchDataModelEvent node, SearchDataModelMeta meta, int nodeType) {
		// nodeType is always added. A routine event whose meta has a name adds nodeName, and adds
		// nodeNameColor only if the map holds that name. Every other event gets the gray color
		// instead. A routine event without a name gets only nodeType.
		UIProperties uiProperties = new UIProperties();
		UIProperty uiProperty = null;

		uiProperty = new UIProperty();
		uiProperty.setType("search");
		uiProperty.setKey("nodeType");
		uiProperty.setValue(Integer.toString(nodeType));
		uiProperties.addProperty(uiProperty); 

		if(node instanceof SearchDataModelRoutineEvent) {
			SearchDataModelRoutineEvent routineNode = (SearchDataModelRoutineEvent) node;
			SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta) routineNode.getMeta();

			if(nodeMeta != null && nodeMeta.getNodeName() != null) {

				String nodeName = nodeMeta.getNodeName();
				uiProperty = new UIProperty();
				uiProperty.setType("search");
				uiProperty.setKey("nodeName");
				uiProperty.setValue(nodeName);
				uiProperties.addProperty(uiProperty); 

				// nodeNameColors must be non-null here, and its values must be Strings, as
				// createNodeNamesColorsMap builds them.
				String nodeNameColor = (String) nodeNameColors.get(nodeName);

				if(nodeNameColor != null) {
					uiProperty = new UIProperty();
					uiProperty.setType("search");
					uiProperty.setKey("nodeNameColor");
					uiProperty.setValue(nodeNameColor);
					uiProperties.addProperty(uiProperty); 
				}
			}
		} else {
			uiProperty = new UIProperty();
			uiProperty.setType("search");
			uiProperty.setKey("nodeNameColor");
			uiProperty.setValue(EMPTY_TRANSACTION_NODE_COLOR);
			uiProperties.addProperty(uiProperty); 
		}

		return uiProperties;
	}


	/**
	 * Colors come from a comma-separated configuration value and are given out in node-meta list
	 * order, cycling when there are more nodes than colors: with 3 colors, index 4 gets colors[1].
	 * A null meta, a missing or empty property, or a null list gives an empty map. A duplicate
	 * name keeps the color of its last occurrence. Split values are not trimmed.
	 */
	public static HashMap createNodeNamesColorsMap(SearchDataModelTransactionsMeta meta) {
		HashMap nodeNamesColorsMap = new HashMap();

		if(meta != null) {
			final String colorsStr = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.transaction.nodeColors");

			if(colorsStr != null && colorsStr.length() > 0) {
				String[] colors = colorsStr.split(",");
				List nodesMetas = meta.getNodesMetaList();

				if(nodesMetas != null) {
					SearchDataModelNodeMeta nodeMeta = null;
					String nodeName = null;
					for(int i = 0 ; i < nodesMetas.size() ; i++) {
						nodeMeta = (SearchDataModelNodeMeta) nodesMetas.get(i);
						nodeName = nodeMeta.getNodeName();
						nodeNamesColorsMap.put(nodeName, colors[i % colors.length]);
					}
				}
			} 
		}

		return nodeNamesColorsMap;
	}


	/**
	 * Same as the full overload without a TransactionDisplay to fill.
	 */
	public static String createTransactionGraphMappingString(JGraphImage graphImg, String baseDirectory, boolean enableMouseActions, String rowId, int transactionIndex) {
		return createTransactionGraphMappingString(graphImg, baseDirectory, enableMouseActions, rowId, transactionIndex, null);
	}

	/**
	 * Creates an HTML image map for a transaction image
	 * 
	 * @param graphImg
	 * @param enableMouseActions
	 * @param rowId Index of the row that host the graph image
	 * @param transactionIndex Index of the transaction containing the image
	 * @param transactionDisplay transaction display object to populate with nodes 
	 * @return transaction image map as an HTML string
	 */
	public static String createTransactionGraphMappingString(JGraphImage graphImg, String baseDirectory, boolean enableMouseActions, String rowId, int transactionIndex, TransactionDisplay transactionDisplay) {
		StringBuffer imageMap = new StringBuffer();
		Rectangle rec = null;
		UIProperties uiProperties = null;
		UIProperty uiProperty = null;
		String nodeName = null;
		List<TransactionNode> transactionNodes = new ArrayList<TransactionNode>();

		//Work on a sorted copy of the edges, so matched edges can be removed without touching the graph
		List sortedEdges = new ArrayList(graphImg.getAllEdges());
		// Edges and vertices are sorted by id so that the output, and the order of the
		// TransactionNodes, stays the same between calls.
		Collections.sort(sortedEdges, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((InnerEdgeParadigm)o1).getId().compareTo(((InnerEdgeParadigm)o2).getId());
			}
		});
		Collection vertexes = graphImg.getAllVertexes();
		List sortedNodes = new ArrayList(vertexes);
		Collections.sort(sortedNodes, new java.util.Comparator() {
			public int compare(Object o1, Object o2) {
				return ((NodeModelParadigm)o1).getId().compareTo(((NodeModelParadigm)o2).getId());
			}
		});
		// For each vertex, the first remaining edge whose source is that vertex supplies its
		// edgeTime. That edge is then removed, so no later vertex can match it again.
		Iterator vertexIter = sortedNodes.iterator();
		while(vertexIter.hasNext()) {
			Object obj = vertexIter.next();
			if(!(obj instanceof NodeModelParadigm)) continue;

			nodeName = null;
			NodeModelParadigm node = (NodeModelParadigm) obj;
			TransactionNode transactionNode = new TransactionNode();
			
			Iterator edgeIter = sortedEdges.iterator();
			while(edgeIter.hasNext()) {
				Object nextEdge = edgeIter.next();
				if(!(nextEdge instanceof InnerEdgeParadigm)) continue;
				InnerEdgeParadigm edge = (InnerEdgeParadigm) nextEdge;
				if(node.equals(edge.getSourceParadigm())) {
					Object timeObj = edge.getFromUIData("time");
					Double time = null;
					// A missing time stays null. A non-String value, an unparsable value or a
					// negative value becomes -1.0. For example, "300" gives 300.0 and "-5" gives
					// -1.0.
					if(timeObj != null) {
						time = -1.0;
						if(timeObj instanceof String) {
							try {
								time = Double.parseDouble((String)timeObj);
							} catch (Exception e) {
								time = -1.0;
							}
						}
						if(time < 0) time = -1.0;
					}
					
					edgeIter.remove();
					transactionNode.setEdgeTime(time);
					break;
				}
			}

			transactionNode.setLabel(node.getName());
			// Every vertex must carry a UIProperties object here.
			uiProperties = (UIProperties) node.getUIObject();
			uiProperty = uiProperties.getProperty("search", "nodeName");
			if(uiProperty != null) nodeName = uiProperty.getValue(); 
			uiProperty = uiProperties.getProperty("search", "nodeNameColor");
			if(uiProperty != null) transactionNode.setColor(uiProperty.getValue());

			// Vertices without a nodeName property get neither an AREA nor a TransactionNode.
			// These are non-routine events and routine events without a name.
			if(nodeName == null || nodeName.length() == 0) {
				continue;
			}

			rec = graphImg.getRectangleForVertex(node);

			imageMap.append("<AREA SHAPE=\"RECT\"  COORDS=\"");
			imageMap.append((int)rec.getMinX());
			imageMap.append(",");
			imageMap.append((int)rec.getMinY());
			imageMap.append(",");
			imageMap.append((int)rec.getMaxX());
			imageMap.append(",");
			// The clickable area reaches 15 pixels below the vertex rectangle; a maxY of 80 is
			// written as 95.
			imageMap.append((int)rec.getMaxY() + 15);
			imageMap.append("\" ");
			// Each string argument is escaped so that it can sit inside single-quoted JavaScript
			// within a double-quoted HTML attribute; transactionIndex is written as a bare number.
			String href = "javascript:viewTransactionEvents('" + escapeJavaScriptString(baseDirectory) + "', '" +  escapeJavaScriptString(rowId)  + "', " + transactionIndex + ", '" + escapeJavaScriptString(nodeName 
					+ TRANSACTIONS_EVENTS_STATE_DELIM) + "')";
			imageMap.append("href=\"" + href + "\" ");
			imageMap.append("onMouseOver=\"javascript:showTooltip(searchTooltips['showTransactionStepEvents'])\" ");
			imageMap.append("onMouseOut=\"javascript:hideTooltip()\" ");
			imageMap.append(">");
			
			transactionNodes.add(transactionNode);
		}
		// The last listed node loses its edge time. A single node keeps whatever time it was
		// given.
		if(transactionNodes.size() > 1) {
			//Last node does not have edge duration
			transactionNodes.get(transactionNodes.size() - 1).setEdgeTime(null);
		}
		if(transactionDisplay != null) {
			transactionDisplay.setNodes(transactionNodes);
		}

		return imageMap.toString();
	}


	private static String escapeJavaScriptString(String value) {
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '.' || c == '-' || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}


	/**
	 * buildGraph must run before getGraph and getHead. The event's meta is cast to
	 * SearchDataModelTransactionsMeta.
	 */
	private static GraphWrapper getGraphWrapper(SearchDataModelTransactionEvent transactionEvent) {
		GraphWrapper wrapper = null;
		SearchTransactionParadigmBuilder builder = null;

		builder = new SearchTransactionParadigmBuilder(transactionEvent, (SearchDataModelTransactionsMeta)transactionEvent.getMeta());
		builder.buildGraph();

		wrapper = new GraphWrapper();
		wrapper.graph = builder.getGraph();
		wrapper.head = builder.getHead();

		return wrapper;
	}

}
