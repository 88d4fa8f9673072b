/*
 * Holds one data flow's id and its component settings, read from and written back to XML. The
 * settings travel as a JSON array inside a Configuration element. setConfiguration parses that
 * text with json-simple, getConfiguration writes the list back as a CDATA section, and clone
 * copies each JSON object so the copy can be edited without touching the source.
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

public class DataFlowConfig implements XmlCofingFile, Cloneable {

    public static final String DATA_FLOW_CONFIG_TAG = "DataFlowConfig";
    public static final String ID_ATT = "id";
    public static final String CONFIGURATION_TAG = "Configuration";
    public static final String ID_JSON_KEY = "id";

    /**
     * Read from the id attribute with a null default, and written back only when non-null.
     */
    protected String id;
    /**
     * Null until a Configuration element yields a JSON array; each entry holds one component's
     * settings.
     */
    protected List<JSONObject> dataFlowComponentConfigs;
    protected String error;

    public DataFlowConfig() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<JSONObject> getDataFlowComponentConfigs() {
        return dataFlowComponentConfigs;
    }

    public void setDataFlowComponentConfigs(List<JSONObject> dataFlowComponentConfigs) {
        this.dataFlowComponentConfigs = dataFlowComponentConfigs;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public void setConfiguration(Element elem) {
        setId(XMLUtil.getAttribute(elem, ID_ATT, null));

        Element e = XMLUtil.getFirstElementByTagName(elem, CONFIGURATION_TAG);
        if (e != null){
            // Only the first Configuration element is read; a missing element or null text leaves
            // the list as it was.
            String jsonInitStr = XMLUtil.getElementData(e);

            if (jsonInitStr != null) {
                JSONParser jsonParser = new JSONParser();
                try {
                    Object obj = jsonParser.parse(jsonInitStr);
                    // A parse failure, or a top-level value that is not an array such as {"a":1},
                    // is ignored and the list keeps its earlier value.
                    if (obj instanceof JSONArray) {
                        dataFlowComponentConfigs = new ArrayList<>((JSONArray)obj);
                    }
                } catch (Exception ex) {
                }
            }

        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(DATA_FLOW_CONFIG_TAG);
        if (id != null) {
            elem.setAttribute(ID_ATT, id);
        }
        // An empty list writes no Configuration element, so reading the result back leaves the
        // list null rather than empty.
        if (CollectionUtils.isNotEmpty(dataFlowComponentConfigs)) {
            Element configuration = doc.createElement(CONFIGURATION_TAG);
            String str = createStringRepresentationFromConfigArr(dataFlowComponentConfigs);
            configuration.appendChild(doc.createCDATASection(str));
            elem.appendChild(configuration);
        }

        return elem;
    }

    private String createStringRepresentationFromConfigArr(List<JSONObject> dataFlowComponentConfigs) {
        JSONArray arr = new JSONArray();
        arr.addAll(dataFlowComponentConfigs);
        return arr.toString();
    }

    @Override
    public DataFlowConfig clone() throws CloneNotSupportedException {
        // super.clone shares id and error with the source, which is enough for immutable strings;
        // only the list needs new objects.
        DataFlowConfig clone = (DataFlowConfig) super.clone();

        if (dataFlowComponentConfigs != null) {
            List<JSONObject> dataFlowComponentConfigsNew = new ArrayList<>();
            for (JSONObject dataFlowComponentConfig : dataFlowComponentConfigs) {
                dataFlowComponentConfigsNew.add(JSONUtil.clone(dataFlowComponentConfig, JSONObject.class));
            }
            clone.dataFlowComponentConfigs = dataFlowComponentConfigsNew;
        }
        return clone;
    }
}
