/*
 * Builds list entries from graph data for a log type, using the input key of the first configured
 * graph input. Configuration holds a logType attribute and a GraphUIInputs element whose
 * GraphUIInput children are parsed into inner GraphUIInput objects, each carrying a node type, a
 * property name and an input key. getConfiguration writes the same structure back, skipping the
 * container when there are no inputs. getListEntries0 asks GraphUtil for the values of that input
 * key under the log type and uses each value as both entry value and display value. Admin JSON
 * updates do nothing.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Input UI data. Represents a list of values retrieved from graph based on log type and input key.
 */
public class WidgetsViewUIInputDataListGraphBased extends WidgetsViewUIInputDataList {

	public static final String TYPE_LIST_GRAPH_BASED  = "listGraphBased";
	public static final String LOG_TYPE_ATT = "logType";

	private static final String GRAPH_NODE_TYPE_ATT = "graphNodeType";
	private static final String PROPERTY_NAME_IN_UI_ATT = "propertyNameInGraph";
	private static final String INPUT_KEY_ATT = "inputKey";
	private static final String GRAPH_UI_INPUTS_ATT = "GraphUIInputs";
	public static final String GRAPH_UI_INPUT_ATT = "GraphUIInput";

	/**
	 * Null until setUIInputs finds at least one GraphUIInput child; getListEntries0 uses only its
	 * first element.
	 */
	private List<GraphUIInput> graphUIInputs;
	private String logType;

	@Override
	public void setConfiguration(Element element, AppInitRequest initRequest) {
		super.setConfiguration(element, initRequest);
		// A missing logType attribute sets the field to null, which makes getListEntries0 return
		// an empty list.
		setLogType(XMLUtil.getAttribute(element, LOG_TYPE_ATT, null));
		// Returns early without touching graphUIInputs when the container or its children are
		// absent, so a list from an earlier call stays in place.
		setUIInputs(element);
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element element = super.getConfiguration(doc);
		element.setAttribute(LOG_TYPE_ATT, logType);
		// The GraphUIInputs container is written only when there is at least one input, matching
		// what setUIInputs requires to build the list.
		if(CollectionUtils.isNotEmpty(graphUIInputs)){
			Element graphUIInputsElement = doc.createElement(GRAPH_UI_INPUTS_ATT);
			if(graphUIInputsElement != null){
				for (GraphUIInput graphUIInput : graphUIInputs) {
					Element graphUiInputElement = graphUIInput.getConfiguration(doc);
					if(graphUiInputElement != null){
						graphUIInputsElement.appendChild(graphUiInputElement);
					}
				}
				element.appendChild(graphUIInputsElement);
			}
		}
		return element;
	}

	private void setUIInputs(Element element) {
		Element graphUIInputsElement = XMLUtil.getFirstElementByTagName(element,GRAPH_UI_INPUTS_ATT);
		if(graphUIInputsElement == null){
			return;
		}
		// The list is untyped; each item is cast to Element below.
		List graphUIInputsElementList = XMLUtil.getChildsElementsByTagName(graphUIInputsElement,GRAPH_UI_INPUT_ATT);
		if(CollectionUtils.isEmpty(graphUIInputsElementList)){
			return; 
		}
		graphUIInputs = new ArrayList<>();
		for (Object o: graphUIInputsElementList) {
			Element e = (Element) o;
			GraphUIInput graphUIInput = new GraphUIInput();
			graphUIInput.setConfiguration(e);
			graphUIInputs.add(graphUIInput);
		}
	}

	@Override
	public void updateAdminFromJsonObject(JSONObject jsonObject) {

	}

	@Override
	protected List<ListEntry> getListEntries0(HashMap<String, Object> extData) {
		// Starts as an empty list, so this type returns an empty list and never null when logType
		// or inputs are missing.
		List<ListEntry> listEntries = new ArrayList<>();
		if(logType != null && CollectionUtils.isNotEmpty(graphUIInputs)){
			// Only the input key of the first GraphUIInput is used; graphNodeType and
			// propertyNameInGraph take no part in building entries.
			GraphUIInput graphUIInput = graphUIInputs.get(0);
			List<String> valuesForOneInputKey = GraphUtil.getValuesForOneInputKey(logType, graphUIInput.getInputKey());
			// Each graph value becomes both value and display value, e.g. "web01" yields an entry
			// valued and shown as web01.
			listEntries = valuesForOneInputKey.stream().map(propertyValue -> new ListEntry(propertyValue, propertyValue)).collect(Collectors.toList());
		}
		return listEntries;
	}

	@Override
	public String getType() {
		return TYPE_LIST_GRAPH_BASED;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	/**
	 * Graph input definition: graph node type, property name in graph and input key.
	 */
	public class GraphUIInput implements Cloneable{

		/**
		 * Inner (non-static) class, so each instance belongs to an enclosing list object;
		 * setUIInputs creates one per GraphUIInput child.
		 */
		private String graphNodeType;
		private String propertyNameInGraph;
		private String inputKey;

		public void setConfiguration(Element element) {
			// Missing attributes leave the field null.
			graphNodeType = XMLUtil.getAttribute(element, GRAPH_NODE_TYPE_ATT,  null);
			propertyNameInGraph = XMLUtil.getAttribute(element, PROPERTY_NAME_IN_UI_ATT,  null);
			inputKey = XMLUtil.getAttribute(element, INPUT_KEY_ATT,  null);
		}


		public Element getConfiguration(Document doc) {
			Element element = doc.createElement(GRAPH_UI_INPUT_ATT);
			element.setAttribute(GRAPH_NODE_TYPE_ATT, graphNodeType);
			element.setAttribute(PROPERTY_NAME_IN_UI_ATT, propertyNameInGraph);
			element.setAttribute(INPUT_KEY_ATT, inputKey);
			return element;
		}


		public GraphUIInput() {
		}

		public GraphUIInput(String graphNodeType, String propertyNameInGraph, String inputKey) {
			this.graphNodeType = graphNodeType;
			this.propertyNameInGraph = propertyNameInGraph;
			this.inputKey = inputKey;
		}

		public String getGraphNodeType() {
			return graphNodeType;
		}

		public void setGraphNodeType(String graphNodeType) {
			this.graphNodeType = graphNodeType;
		}

		public String getPropertyNameInGraph() {
			return propertyNameInGraph;
		}

		public void setPropertyNameInGraph(String propertyNameInGraph) {
			this.propertyNameInGraph = propertyNameInGraph;
		}

		public String getInputKey() {
			return inputKey;
		}

		public void setInputKey(String inputKey) {
			this.inputKey = inputKey;
		}

		@Override
		protected Object clone() throws CloneNotSupportedException {
			GraphUIInput result = null;
			try{
				// Shallow copy; the three String fields are shared with the original.
				result = (GraphUIInput)super.clone();
			} catch( CloneNotSupportedException e ){}
			return result;
		}
	}
}
