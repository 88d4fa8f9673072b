/*
 * Holds one expression template: its identity, display names, description, grouping, sort
 * priority, expression text and an optional output format. setConfiguration fills it from a
 * template XML element, and getConfiguration writes an element back. The format is kept either as
 * a reference to a shared named format or as a nested FunctionFormat element, depending on
 * useFormatType.
 */
package zalmerio.eye.data.util.functions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormat;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class DataExpressionTemplate {

	public static final String DATA_EXP_TEMPLATE_TAG = "DataExpTemplate";
	public static final String ID_ATT = "id";
	public static final String CLASS_KEY_ATT = "classKey";
	public static final String NAME_ATT = "name";
	public static final String SHORT_NAME_ATT = "shortName";
	public static final String DESC_ATT = "desc";
	public static final String FORMAT_TYPE_ATT = "formatType";
	public static final String GROUP_ATT = "group";
	public static final String PRIORITY_INDEX_ATT = "priorityIndex";
	
	
	protected String id = "";
	protected String name = "";
	protected String shortName = "";
	protected String desc = "";
	protected String expression = "";
	/**
	 * The default "simple" lasts only until setConfiguration runs, which replaces it with an empty
	 * string when the classKey attribute is absent.
	 */
	protected String classKey = "simple";
	/**
	 * True when the format was looked up by its formatType name, so that it is saved as that name
	 * instead of as a nested element.
	 */
	protected boolean useFormatType = false;
	protected ZalmeRioFunctionFormat format;
	protected String group = "";
	/**
	 * A negative value means no priority; the manager's comparator places such templates before
	 * prioritized ones.
	 */
	protected int priorityIndex = -1;
	
	public DataExpressionTemplate() {
	}
	
	/**
	 * The name must be set before shortName, because shortName falls back to the name just read
	 * when its own attribute is missing. The expression is the element's own text data. A
	 * non-empty formatType attribute wins over any nested FunctionFormat element; a nested element
	 * is instantiated through Configurator and then given its own configuration.
	 */
	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		setShortName(XMLUtil.getAttribute(elem, SHORT_NAME_ATT, getName()));
		setDesc(XMLUtil.getAttribute(elem, DESC_ATT, ""));
		setClassKey(XMLUtil.getAttribute(elem, CLASS_KEY_ATT, ""));
		setGroup(XMLUtil.getAttribute(elem, GROUP_ATT, ""));
		setPriorityIndex(XMLUtil.getAttribute(elem, PRIORITY_INDEX_ATT, -1));
		
		setExpression(XMLUtil.getElementData(elem, false));
		
		String formatType = XMLUtil.getAttribute(elem, FORMAT_TYPE_ATT, null);
		if (formatType!=null && formatType.length()>0){
			setFormat( ZalmeRioFunctionManager.getInstance().getFormat(formatType) );
			useFormatType = true;
		}else{
			useFormatType = false;
			Element e = XMLUtil.getFirstElementByTagName(elem, "FunctionFormat");
			if (e!=null){
				ZalmeRioFunctionFormat format = (ZalmeRioFunctionFormat)Configurator.createInstance(e);
				if (format != null){
					format.setConfiguration(e);
					setFormat(format);
				}
			}
		}
	}

    /**
     * Mirrors setConfiguration so a saved element reads back the same way. The expression goes
     * into a CDATA section, and a format is written only when set, either as a formatType
     * attribute or as a nested element.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(DATA_EXP_TEMPLATE_TAG);
        elem.setAttribute(ID_ATT, getId());
        elem.setAttribute(NAME_ATT, getName());
        elem.setAttribute(DESC_ATT,getDesc());
        elem.setAttribute(CLASS_KEY_ATT, getClassKey());
        elem.setAttribute(GROUP_ATT, getGroup());
        elem.setAttribute(SHORT_NAME_ATT, getShortName());
        elem.setAttribute(PRIORITY_INDEX_ATT, String.valueOf(getPriorityIndex()));
        elem.appendChild(doc.createCDATASection(getExpression()));
        if (format != null) {
        	if (useFormatType) {
        		elem.setAttribute(FORMAT_TYPE_ATT, format.getType());
        	} else {
	        	Element e = format.getConfiguration(doc);
	        	if (e != null) {
	        		elem.appendChild(e);
	        	}
        	}
        }
        return elem;
    }
    
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getClassKey() {
		return classKey;
	}
	public void setClassKey(String classKey) {
		this.classKey = classKey;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getExpression() {
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public ZalmeRioFunctionFormat getFormat() {
		return format;
	}

	public void setFormat(ZalmeRioFunctionFormat format) {
		this.format = format;
	}

	public boolean isUseFormatType() {
		return useFormatType;
	}

	public void setUseFormatType(boolean useFormatType) {
		this.useFormatType = useFormatType;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public int getPriorityIndex() {
		return priorityIndex;
	}

	public void setPriorityIndex(int priorityIndex) {
		this.priorityIndex = priorityIndex;
	}
	
	
	
	
}
