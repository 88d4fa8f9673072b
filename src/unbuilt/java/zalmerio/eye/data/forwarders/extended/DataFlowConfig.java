/*
 * Holds one data flow's id and its list of component configurations, each a JSON object. It
 * converts them to and from a DataFlowConfig element, whose Configuration child holds a JSON array
 * inside CDATA. clone copies each component through JSONUtil, so edits to a clone's components do
 * not reach the original.
 */
package zalmerio.eye.data.forwarders.extended;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.XMLUtil;

public class DataFlowConfig implements XmlCofingFile, Cloneable
{
	//region XML tags and attributes
	public static final String DATA_FLOW_CONFIG_TAG = "DataFlowConfig";
	public static final String ID_ATT = "id";
	public static final String CONFIGURATION_TAG = "Configuration";
	//endregion

	//region JSON keys
	public static final String ID_JSON_KEY = "id";
	//endregion


	protected String id;
	protected List<JSONObject> dataFlowComponentConfigs;
	/**
	 * Never read from or written to XML; it travels only through its getter and setter, and clone
	 * copies it by reference.
	 */
	protected String error;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<JSONObject> getDataFlowComponentConfigs()
	{
		return dataFlowComponentConfigs;
	}

	public void setDataFlowComponentConfigs(List<JSONObject> dataFlowComponentConfigs)
	{
		this.dataFlowComponentConfigs = dataFlowComponentConfigs;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));

		Element e = XMLUtil.getFirstElementByTagName(elem, CONFIGURATION_TAG);
		if(e != null) {
			String jsonInitStr = XMLUtil.getElementData(e);
			if(jsonInitStr != null) {
				JSONParser jsonParser = new JSONParser();
				try {
					Object obj = jsonParser.parse(jsonInitStr);
					// Only a top-level JSON array is used, copied into a new ArrayList; other JSON
					// values, and parse errors, which the empty catch discards, leave the previous
					// list in place.
					if(obj instanceof JSONArray) {
						dataFlowComponentConfigs = new ArrayList<>((JSONArray) obj);
					}
				} catch(Exception ex) {

				}
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(DATA_FLOW_CONFIG_TAG);

		if(id != null) {
			elem.setAttribute(ID_ATT, id);
		}
		// A null or empty list writes no Configuration child, so an empty list reads back as null.
		if(CollectionUtils.isNotEmpty(dataFlowComponentConfigs)) {
			Element configuration = doc.createElement(CONFIGURATION_TAG);

			String str = createStringRepresentationFromConfigArr(dataFlowComponentConfigs);
			configuration.appendChild(doc.createCDATASection(str));

			elem.appendChild(configuration);
		}

		return elem;
	}

	/**
	 * Copying the list into a JSONArray makes toString produce JSON array text, e.g. two component
	 * objects become one bracketed, comma-separated array.
	 */
	private String createStringRepresentationFromConfigArr(List<JSONObject> dataFlowComponentConfigs)
	{
		JSONArray arr = new JSONArray();
		arr.addAll(dataFlowComponentConfigs);

		return arr.toString();
	}

	@Override
	public DataFlowConfig clone() throws CloneNotSupportedException
	{
		DataFlowConfig clone = (DataFlowConfig) super.clone();

		// A null list stays null in the clone; otherwise a new list of copied components replaces
		// the reference that super.clone shared.
		if(dataFlowComponentConfigs != null) {
			List<JSONObject> dataFlowComponentConfigsNew = new ArrayList<>();
			for(JSONObject dataFlowComponentConfig : dataFlowComponentConfigs) {
				dataFlowComponentConfigsNew.add(JSONUtil.clone(dataFlowComponentConfig, JSONObject.class));
			}
			clone.dataFlowComponentConfigs = dataFlowComponentConfigsNew;
		}
		return clone;
	}

}
