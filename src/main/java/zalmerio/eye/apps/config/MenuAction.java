/*
 * Represents a single menu entry with an id, a label and an action string, read from and written
 * to XML and turned into JSON. setAction splits an action shaped like name(args) into a function
 * name and a parameter string. toJsonObject then parses that parameter string as JSON. In XML, id
 * and label are attributes and the action is CDATA text.
 */
package zalmerio.eye.apps.config;

import org.jfree.util.Log;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class MenuAction {

    public static final String MENU_ACTION_TAG = "MenuAction";

    public static final String ID_ATT = "id";
    public static final String LABEL_ATT = "label";
    public static final String ACTION_ATT = "action";

    protected String id = null;
    protected String label = null;
    protected String action = null;
    protected String function = null;
    protected String parameters = null;

    public void setConfiguration(Element elem) {
        setId(XMLUtil.getAttribute(elem, ID_ATT, null));
        setLabel(XMLUtil.getAttribute(elem, LABEL_ATT, null));
        // Trimmed so whitespace around the CDATA text does not hide a trailing ")" from the check
        // in setAction.
        String action = XMLUtil.getElementData(elem);
        if (action != null) {
            action = action.trim();
        }
        setAction(action);
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(MENU_ACTION_TAG);

        if (getId() != null) {
            elem.setAttribute(ID_ATT, getId());
        }
        if (getLabel() != null) {
            elem.setAttribute(LABEL_ATT, getLabel());
        }

        if (getAction() != null) {
            elem.appendChild(doc.createCDATASection(getAction()));
        }
        return elem;
    }

    /**
     * Missing id, label, action or function are sent as empty strings so clients always find those
     * keys. The parameters key appears only when the string is non-empty and parses; a parse
     * failure is logged and otherwise ignored.
     */
    @SuppressWarnings("unchecked")
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", (getId() != null ? getId() : ""));
        jsonObject.put("label", (getLabel() != null ? getLabel() : ""));
        jsonObject.put("action", (getAction() != null ? getAction() : ""));
        jsonObject.put("function", (getFunction() != null ? getFunction() : ""));

        Object paramsObj = "";
        String paramters = getParameters();

        // Example: action openDashboard({"id":"a"}) has parameters {"id":"a"}, which parses to a
        // JSON object nested under "parameters".
        if (paramters != null && paramters.length() > 0) {
            JSONParser jsonParser = new JSONParser();

            try {
                paramsObj = jsonParser.parse(paramters);
                jsonObject.put("parameters", paramsObj);
            } catch (ParseException e) {
                Log.error("Failed to parser json parameter string " + paramters, e);
            }

        }

        return jsonObject;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAction() {
        return action;
    }

    /**
     * The split happens only when the action ends with ")". The first "(" divides it, so
     * "open(1,2)" gives function "open" and parameters "1,2", and "f(g(x))" gives "f" and "g(x)".
     * Otherwise, function and parameters keep their previous values.
     */
    public void setAction(String action) {
        this.action = action;
        if (action != null && action.endsWith(")")) {
            int index = action.indexOf("(");
            if (index != -1) {
                this.setFunction(action.substring(0, index));
                this.setParameters(action.substring(index + 1, action.length() - 1));
            }
        }
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

}
