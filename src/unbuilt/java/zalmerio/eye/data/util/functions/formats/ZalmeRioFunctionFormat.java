/*
 * Base class for formats that turn function results into displayable values. format(query) creates
 * a result tagged with this format's type and hands it to the subclass, whose protected overloads
 * choose formatting by the data's runtime type. Type, name, display name, the multi-line flag and
 * a comma-separated property string are read from and written to attributes of a FunctionFormat
 * XML element. The property string is kept in sync with a parsed Properties object, and the
 * initProp hook runs after each change. Equality, hashing and the shared comparator are based on
 * type, name and display name, and getDisplayString renders a table model as an escaped HTML
 * table.
 */
package zalmerio.eye.data.util.functions.formats;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class ZalmeRioFunctionFormat implements Cloneable{
	
	/**
	 * used when sorting two formats
	 */
	public static final Comparator FORMAT_COMPARATOR=new FormatComparator(); 
	
	public static final String LINE_GRAPH_TYPE="line";
	public static final String BAR_GRAPH_TYPE="bar";
	public static final String HEADER_NAMES_PROPERTY="headernames";
	public static final String SORT_BY_PROPERTY="sortby";
	public static final String SORT_ASCEND_PROPERTY="sortascend";
	
	/**
	 * Keeps at most two fraction digits and drops trailing zeros, so 3.14159 becomes "3.14" and
	 * 2.0 becomes "2".
	 */
	protected DecimalFormat decFormat=new DecimalFormat("#.##");
	
	public static final String FUNCTION_FORMAT_TAG = "FunctionFormat";
	public static final String TYPE_ATT = "type";
	public static final String NAME_ATT = "name";
	public static final String MULTI_LINE_ATT = "multiLine";
	public static final String PROP_ATT = "prop";
	public static final String DISPLAY_NAME_ATT = "displayName";
	
	public static final String TABLE_VIEW_HTML_TAG = "TableViewHtml";
	protected String type =null;
	protected String name =null;
	protected String displayName = null;
	protected boolean isMultiLine = false;
	/**
	 * Only change this through setPropertiesStr, which also rebuilds prop, so that the string and
	 * the parsed properties stay consistent.
	 */
	protected String propertiesStr = "";
	protected Properties prop = new Properties();
	protected String tableViewHTML=null;
	protected String graphType = LINE_GRAPH_TYPE;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * The result gets its type from createResult before the subclass fills in the value and its
	 * formatted text.
	 */
	public ZalmeRioFunctionFormatResult format(ZalmeRioFunctionFormatQuery query)
	{
		ZalmeRioFunctionFormatResult result = createResult();
		format(query,result);
		return result;
	}
	
	protected ZalmeRioFunctionFormatResult createResult()
	{
		ZalmeRioFunctionFormatResult result=new ZalmeRioFunctionFormatResult();
		result.setType(getType());
		return result;
	}
	
	
	protected abstract void format(ZalmeRioFunctionFormatQuery query,
			ZalmeRioFunctionFormatResult result);
	
	/**
	 * Type, name and display name use the current values as defaults when an attribute is absent,
	 * but multiLine falls back to false and prop to "", which resets the parsed properties.
	 */
	public void setConfiguration(Element elem) {
		setType(XMLUtil.getAttribute(elem,TYPE_ATT,getType()));
		setName(XMLUtil.getAttribute(elem,NAME_ATT,getName()));
		this.setMultiLine(XMLUtil.getAttribute(elem,MULTI_LINE_ATT,false));
		this.setDisplayName(XMLUtil.getAttribute(elem,DISPLAY_NAME_ATT,getDisplayName()));
		this.setPropertiesStr(XMLUtil.getAttribute(elem, PROP_ATT, ""));
	}

	/**
	 * Writes the inverse of setConfiguration, plus classKey holding the runtime class name. Null
	 * type, name and display name are left out, while multiLine is always written.
	 */
	public Element getConfiguration(Document doc) {
		Element elem=doc.createElement(FUNCTION_FORMAT_TAG);
		elem.setAttribute("classKey", this.getClass().getName());
		
		if (getType()!=null)
		{
			elem.setAttribute(TYPE_ATT,getType());
		}
		if (getName()!=null)
		{
			elem.setAttribute(NAME_ATT,getName());
		}
		elem.setAttribute(MULTI_LINE_ATT,String.valueOf(this.isMultiLine()));
		if (getDisplayName() != null) {
			elem.setAttribute(DISPLAY_NAME_ATT, getDisplayName());
		}
		if (propertiesStr != null) {
			elem.setAttribute(PROP_ATT, propertiesStr);
		}
		return elem;
	}
	
	/**
	 * formats the data according to its actual type
	 */
	protected void format(ZalmeRioFunctionFormatQuery query,ZalmeRioFunctionFormatResult result,Object data)
	{
		// Values that are neither Double nor String are stored as they are and shown with
		// toString, so Integer 5 becomes "5" without decimal formatting.
		if (data instanceof Double)
		{
			format(query,result,((Double)data).doubleValue());
		}
		else if (data instanceof String)
		{
			format(query,result,(String) data);
		}
		else
		{
			result.setResult(data);
			result.setResultFomat(data.toString());
		}
	}
	
	
	protected void format(ZalmeRioFunctionFormatQuery query,ZalmeRioFunctionFormatResult result,double data)
	{
		// The raw double is kept for calculation, and only the display text is rounded by
		// decFormat.
		result.setResult(data);
		result.setResultFomat(decFormat.format(data));
	}
	
	protected void format(ZalmeRioFunctionFormatQuery query,ZalmeRioFunctionFormatResult result,String data)
	{
		result.setResult(data);
		result.setResultFomat(data);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof ZalmeRioFunctionFormat )
		{
			return equals((ZalmeRioFunctionFormat) obj);
		}
		return false;
	}
	
	/**
	 * Types must match exactly, while names match ignoring case or when both are null; for
	 * example, ("sum","Total") equals ("sum","TOTAL").
	 */
	public boolean equals(ZalmeRioFunctionFormat format)
	{
		if (format == null){
		return false;
		}
		boolean result =format.getType().equals(getType());
		result = result && (format.getName()==null && getName() ==null || (format.getName()!= null && format.getName().equalsIgnoreCase(getName())) );
				
		return result;
	}
	public int hashCode()
	{
		
		// Builds a hash from type + "_" + name, so type "sum" with a null name hashes the string
		// "sum_".
		StringBuffer buffer = new StringBuffer();
		buffer.append(getType());
		buffer.append("_");
		if(getName()!=null)
		{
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
	 * Makes a shallow copy through Object.clone, so the copy shares the prop and decFormat objects
	 * with the original; if cloning fails, it returns null.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(Exception e){}
		
		return null;
	}
	
	
	static class FormatComparator implements Comparator
	{

		public int compare(Object o1, Object o2) {
			// The same reference compares as equal, and null sorts after any format. Otherwise the
			// display name, or the type when there is no display name, is compared
			// case-sensitively.
			if (o1==o2)return 0;
			if (o1==null) return 1;
			if (o2 == null) return -1;
			
			ZalmeRioFunctionFormat format1=(ZalmeRioFunctionFormat) o1;
			ZalmeRioFunctionFormat format2=(ZalmeRioFunctionFormat) o2;
			String name1=format1.getDisplayName()==null?format1.getType():format1.getDisplayName();
			String name2=format2.getDisplayName()==null?format2.getType():format2.getDisplayName();
			return name1.compareTo(name2);
			
		}
		
	}
	/**
	 * @return the isMultiLine
	 */
	public boolean isMultiLine() {
		return isMultiLine;
	}
	/**
	 * @param isMultiLine the isMultiLine to set
	 */
	public void setMultiLine(boolean isMultiLine) {
		this.isMultiLine = isMultiLine;
	}
	public Properties getProp() {
		return prop;
	}
	/**
	 * This hook runs after every setProp, so subclasses can read their settings from prop here.
	 */
	protected void initProp() {
	}
	public void setProp(Properties prop) {
		this.prop = prop;
		initProp();
	}
	
	/**
	 * @return the propertiesStr
	 */
	public String getPropertiesStr() {
		return propertiesStr;
	}
	/**
	 * @param propertiesStr the propertiesStr to set
	 */
	public void setPropertiesStr(String propertiesStr) {
		this.propertiesStr = propertiesStr;
		// A non-empty string is parsed with "," as the separator, while null or "" gives an empty
		// Properties object.
		if ((propertiesStr != null) && (propertiesStr.length() > 0))
		{
			this.setProp(ZalmerioUtil.getPropertiesFromString(propertiesStr, ",", true));
		}
		else
		{
			this.setProp(new Properties());
		}
		
	}
	/**
	 * we can decide in the sub classes if table view is supported
	 * null - default
	 * for option to not show it also ""
	 */
	public String getTableViewHTML() {
		return tableViewHTML;
	}
	public void setTableViewHTML(String tableViewHTML) {
		this.tableViewHTML = tableViewHTML;
	}
	/**
	 * @return the graphType
	 */
	public String getGraphType() {
		return graphType;
	}
	/**
	 * @param graphType the graphType to set
	 */
	public void setGraphType(String graphType) {
		this.graphType = graphType;
	}
	
	/**
	 * 
	 * @param query
	 * @return keys values to use for list format, if support such as key.value.format, null otherwise
	 */
	public String[] getTopKeysNames(ZalmeRioFunctionFormatQuery query,int max)
	{
		return null;
	}
	
	public Map getKeysValues(ZalmeRioFunctionFormatQuery query)
	{
		return null;
	}
	
	/**
	 * Writes one header row and then one row per data entry. Each row reads names.length cells, so
	 * every data row must have at least as many entries as there are header names.
	 */
	protected String getDisplayString(FunctionFormatTableModel model)
	{
		String[] names = model.getHeaderNames();
		String[][] data= model.getData();
		
		StringBuffer buffer=new StringBuffer();
		 buffer.append("<table width=\"100%\" border=\"0\"  cellspacing=\"0\" cellpadding=\"0\" height=\"100%\">");
		 buffer.append("<tr height=\"20\" bgcolor=\"#D7DAF9\">" );
		 for (int i=0; i < names.length; i++)
		 {
			 buffer.append("<td style=\"padding-left:10\"><span class=\"REPORT_TABLE_SUB_HEADER\">")
			 .append(escapeHtml(names[i]))
			 .append("</span></td>");
		 }
		 buffer.append("</tr>");
			for(int i=0; i < data.length; i++)
			{
				buffer.append("<tr>");
				for (int j=0; j < names.length; j++)
					{
						buffer.append("<td style=\"padding-left:10\"> <span class=\"REPORT_TABLE_TEXT\">")
						.append(escapeHtml(data[i][j]))
						.append("</span></td>");
					}
				buffer.append("</tr>");
			}
			buffer.append("</table>");
			return buffer.toString();
	}
	
	private static String escapeHtml(String s)
	{
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int k = 0; k < s.length(); k++)
		{
			char c = s.charAt(k);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
