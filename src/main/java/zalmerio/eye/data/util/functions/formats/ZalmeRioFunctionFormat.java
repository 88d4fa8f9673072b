/*
 * Base for value formatters. A public format(query) creates a result stamped with the type and
 * hands it to the subclass's abstract format. Subclasses usually route the data through the Object
 * overload, which dispatches Double and String values to overridable overloads. Type, name,
 * multi-line flag, display name and a property string round-trip through an XML element. Setting
 * the property string re-parses it into the Properties read by subclasses and calls the initProp
 * hook. Identity and ordering rest on type, name and display name.
 */
package zalmerio.eye.data.util.functions.formats;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class ZalmeRioFunctionFormat implements Cloneable{

	public final static Comparator FORMAT_COMPARATOR = new FormatComparator();
	
	public final static String LINE_GRAPH_TYPE = "line";
	public final static String BAR_GRAPH_TYPE = "bar";
	
	public static final String HEADER_NAMES_PROPERTY = "headernames";
	public final static String SORT_BY_PROPERTY = "sortby";
	public final static String SORT_ASCEND_PROPERTY = "sortascend";
	
	/**
	 * Shows at most two decimals and drops trailing zeros, e.g. 1.234 gives "1.23" and 2.0 gives
	 * "2".
	 */
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	
	public static final String FUNCTION_FORMAT_TAG = "FunctionFormat" ;
	public final static String TYPE_ATT = "type";
	public final static String NAME_ATT = "name";
	public final static String MULTI_LINE_ATT = "multiLine";
	public final static String PROP_ATT = "prop";
	public final static String DISPLAY_NAME_ATT = "displayName";
	public final static String TABLE_VIEW_HTML_TAG = "TableViewHtml";
	
	protected String type = null;
	protected String name = null;
	protected String displayName = null;
	
	protected boolean isMultiLine = false;
	
	protected String propertiesStr = "";
	/**
	 * Kept in step with propertiesStr by setPropertiesStr; setting it directly through setProp
	 * leaves propertiesStr unchanged.
	 */
	protected Properties prop = new Properties();
	
	protected String tableViewHTML = null;
	
	protected String graphType = LINE_GRAPH_TYPE;
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * The result already carries this format's type before the subclass fills it.
	 */
	public ZalmeRioFunctionFormatResult format(ZalmeRioFunctionFormatQuery query){
		ZalmeRioFunctionFormatResult result = createResult();
		format(query, result);		
		return result;
	}
	
	protected ZalmeRioFunctionFormatResult createResult(){
		ZalmeRioFunctionFormatResult result = new ZalmeRioFunctionFormatResult();
		result.setType(getType());
		return result;
	}
	
	protected abstract void format(ZalmeRioFunctionFormatQuery query,ZalmeRioFunctionFormatResult result);
	
	/**
	 * Defaults are the current values, so a missing type, name or display name is kept. A missing
	 * multiLine resets the flag to false, and a missing prop resets the properties to empty.
	 */
	public void setConfiguration(Element elem){
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, getType()));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, getName()));
		setMultiLine(XMLUtil.getAttribute(elem, MULTI_LINE_ATT, false));
		setDisplayName(XMLUtil.getAttribute(elem, DISPLAY_NAME_ATT, getDisplayName()));
		setPropertiesStr(XMLUtil.getAttribute(elem,PROP_ATT,""));
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(FUNCTION_FORMAT_TAG);
		// Records the concrete class name, so the element identifies which subclass wrote it.
		elem.setAttribute("classKey", getClass().getName());
		if (getType()!=null){
			elem.setAttribute(TYPE_ATT, getType());
		}
		if (getName()!=null){
			elem.setAttribute(NAME_ATT, getName());
		}
		
		// Written on every call, unlike the other attributes, which are skipped when null.
		elem.setAttribute(MULTI_LINE_ATT, String.valueOf(isMultiLine()));
		
		if (getDisplayName()!=null){
			elem.setAttribute(DISPLAY_NAME_ATT, getDisplayName());
		}
		if (propertiesStr!=null){
			elem.setAttribute(PROP_ATT, propertiesStr);
		}
		
		return elem;
	}
	
	/**
	 * Only Double and String have their own handling; any other object, such as an Integer, is
	 * stored as is with its toString() as the text.
	 */
	protected void format(ZalmeRioFunctionFormatQuery query,ZalmeRioFunctionFormatResult result,Object data){
		if (data instanceof Double){
			format(query, result, ((Double)data).doubleValue());
		} else if (data instanceof String){
			format(query, result, (String)data);
		} else {
			result.setResult(data);
			result.setResultFomat(data.toString());
		}
	}

	
	protected void format(ZalmeRioFunctionFormatQuery query,ZalmeRioFunctionFormatResult result,double data){
		result.setResult(new Double(data));
		result.setResultFomat(decFormat.format(data));
	}
	
	protected void format(ZalmeRioFunctionFormatQuery query,ZalmeRioFunctionFormatResult result,String data){
		result.setResult(data);
		result.setResultFomat(data);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean equals(Object obj){
		if (obj instanceof ZalmeRioFunctionFormat){
			return equals((ZalmeRioFunctionFormat)obj);
		}
		return false;
	}
	
    public boolean equals(ZalmeRioFunctionFormat format){
    	if (format==null){
    		return false;
    	}
    	
    	// The type must match exactly, while names match ignoring case or when both are null.
    	boolean result = format.getType().equals(getType());
    	result = result && ((format.getName()==null && getName()==null) || (format.getName()!=null && format.getName().equalsIgnoreCase(getName())));
    	return result;
    }
    
    /**
     * Built from type, "_" and name, e.g. type "simple" and name "Simple" give "simple_Simple"; a
     * null name contributes nothing.
     */
    public int hashCode(){
    	StringBuffer buffer = new StringBuffer();
    	buffer.append(getType());
    	buffer.append("_");
    	if (getName()!=null){
    		buffer.append(getName());
    	}    	
    	return buffer.toString().hashCode();
    }

	public String getDisplayName() {		
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * Places nulls after non-null formats and orders the others by display name, falling back to
	 * type, using case-sensitive String.compareTo.
	 */
	static class FormatComparator implements Comparator {
        public int compare(Object o1, Object o2){
        	if (o1==o2){
        		return 0;
        	}
        	if (o1==null){
        		return 1;
        	}
        	if (o2==null){
        		return -1;
        	}
            
        	ZalmeRioFunctionFormat format1 = (ZalmeRioFunctionFormat)o1;
        	ZalmeRioFunctionFormat format2 = (ZalmeRioFunctionFormat)o2;
        		
        	String name1 = (format1.getDisplayName()==null)?format1.getType():format1.getDisplayName();
        	String name2 = (format2.getDisplayName()==null)?format2.getType():format2.getDisplayName();
            
        	return name1.compareTo(name2);
        }
    }

	public boolean isMultiLine() {
		return isMultiLine;
	}

	public void setMultiLine(boolean isMultiLine) {
		this.isMultiLine = isMultiLine;
	}

	/**
	 * Object.clone copies fields shallowly, so a clone shares the same Properties and
	 * DecimalFormat instances; on failure it returns null.
	 */
	public Object clone(){
		try
        {
            return super.clone();
        }
        catch (Exception e)
        {
            return null;
        }
	}
	
	public Properties getProp() {
		return prop;
	}

	/**
	 * Hook run after every properties change; subclasses can read prop here to update derived
	 * settings.
	 */
	protected void initProp(){
		
	}
	
	public void setProp(Properties prop) {
		this.prop = prop;
		initProp();
	}

	public String getPropertiesStr() {
		return propertiesStr;
	}

	/**
	 * A null or empty string installs a fresh empty Properties. Otherwise the string is parsed by
	 * ZalmerioUtil with "," as the separator.
	 */
	public void setPropertiesStr(String propertiesStr) {
		this.propertiesStr = propertiesStr;
		if (propertiesStr!=null && propertiesStr.length()>0){
			setProp(ZalmerioUtil.getPropertiesFromString(propertiesStr,",",true));
		} else {
			setProp(new Properties());
		}
	}

	public String getTableViewHTML() {
		return tableViewHTML;
	}

	public void setTableViewHTML(String tableViewHTML) {
		this.tableViewHTML = tableViewHTML;
	}

	public String getGraphType() {
		return graphType;
	}

	public void setGraphType(String graphType) {
		this.graphType = graphType;
	}
	
	/**
	 * Returns null here.
	 */
	public String[] getTopKeysNames(ZalmeRioFunctionFormatQuery query,int max){
		return null;
	}
	
	/**
	 * Returns null here.
	 */
	public Map getKeysValues(ZalmeRioFunctionFormatQuery query){
		return null;
	}

	/**
	 * Builds an HTML table from the model. Header names and cell text are HTML-encoded, and each
	 * row must have at least as many cells as there are header names.
	 */
	protected String getDisplayString(FunctionFormatTableModel model){
		String[] names = model.getHeaderNames();
		String[][] data = model.getData();
		StringBuffer buffer = new StringBuffer();
		buffer.append("<table width=\"100%\" border=\"0\"  cellspacing=\"0\" cellpadding=\"0\" height=\"100%\">");
		buffer.append("<tr height=\"20\" bgcolor=\"#D7DAF9\">");
		for (int i=0;i<names.length;i++){
			buffer.append("<td style=\"padding-left:10\"><span class=\"REPORT_TABLE_SUB_HEADER\">").append(WebUtil.doHTMLEncoding(names[i])).append("</span></td>");
		}
		buffer.append("</tr>");
		
		for (int i=0;i<data.length;i++){
			buffer.append("<tr>");
			// The header count fixes the column count, so cells past it in a row are not output.
			for (int j=0;j<names.length;j++){
				buffer.append("<td style=\"padding-left:10\"> <span class=\"REPORT_TABLE_TEXT\">").append(WebUtil.doHTMLEncoding(data[i][j])).append("</span></td>");
			}
			buffer.append("</tr>");
		}
		
		buffer.append("</table>");
		return buffer.toString();
	}
}
