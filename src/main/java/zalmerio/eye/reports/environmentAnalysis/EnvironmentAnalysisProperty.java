/*
 * Models one user-defined environment attribute, with its type, key, name, value, required and
 * display-column flags, column width, filter type and sequence id, plus an optional list of
 * selectable options. It converts to and from an XML element that nests an
 * EnvironmentAnalysisPropertyOptions container of option elements, and it can be overlaid from
 * Properties. The sequence id drives the comparator's ordering, while the name, value and options
 * feed the helper's display string and toString.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class EnvironmentAnalysisProperty {

	public static final String ENVIRONMENT_ANALYSIS_PROPERTY_TAG = "EnvironmentAnalysisProperty";
	public static final String ENVIRONMENT_ANALYSIS_PROPERTY_OPTIONS_TAG = "EnvironmentAnalysisPropertyOptions";
	
	public static final String ATT_TYPE = "type";
	public static final String ATT_KEY = "key";
	public static final String ATT_NAME = "name";
	public static final String ATT_VALUE = "value";
	public static final String ATT_REQUIRED = "required";
	public static final String ATT_DISPLAY_COLUMN = "displayColumn";
	public static final String ATT_COLUMN_WIDTH = "columnWidth";
	public static final String ATT_COLUMN_FILTER_TYPE = "columnFilterType";
	public static final String ATT_SEQUENCE_ID = "sequenceId";

	/**
	 * Used both as the initial width and as the fallback when a width fails to parse.
	 */
	public static final int DEFAULT_COLUMN_WIDTH = -1;
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_SELECT = "select";
	public static final String TYPE_TIME = "time";

	protected String type;
	protected String key;
	protected String name;
	protected String value;
	/**
	 * Defaults to true, but setConfiguration sets it false unless the attribute is exactly "true".
	 */
	protected boolean required = true;
	protected boolean displayColumn = false;
	protected int columnWidth = DEFAULT_COLUMN_WIDTH;
	protected String columnFilterType;
	protected String sequenceId;
	
	/**
	 * Options are kept in insertion order and never sorted.
	 */
	protected List environmentAnalysisPropertyOptions = new ArrayList();
	
	/**
	 * Attribute values are written as they stand. The options container is appended only when
	 * getEnvironmentAnalysisPropertiesConfiguration returns one.
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(ENVIRONMENT_ANALYSIS_PROPERTY_TAG);
		elem.setAttribute(ATT_TYPE,getType());
		elem.setAttribute(ATT_KEY,getKey());
		elem.setAttribute(ATT_NAME,getName());
		elem.setAttribute(ATT_VALUE,getValue());
		elem.setAttribute(ATT_REQUIRED,String.valueOf(isRequired()));
		elem.setAttribute(ATT_DISPLAY_COLUMN,String.valueOf(isDisplayColumn()));
		elem.setAttribute(ATT_COLUMN_WIDTH,String.valueOf(getColumnWidth()));
		elem.setAttribute(ATT_COLUMN_FILTER_TYPE,getColumnFilterType());
		elem.setAttribute(ATT_SEQUENCE_ID,getSequenceId());
		
		Element environmentAnalysisPropertyOptionsElem = getEnvironmentAnalysisPropertiesConfiguration(doc);
		if(environmentAnalysisPropertyOptionsElem != null) {
			elem.appendChild(environmentAnalysisPropertyOptionsElem);
		}
		return elem;
	}
	
	protected Element getEnvironmentAnalysisPropertiesConfiguration(Document doc)
	{
		// Returning null for a null or empty option list keeps an empty options element out of the
		// output.
		if((this.environmentAnalysisPropertyOptions == null) || (this.environmentAnalysisPropertyOptions.size() == 0)) {
			return null;
		}
		Element elem = doc.createElement(ENVIRONMENT_ANALYSIS_PROPERTY_OPTIONS_TAG);
		EnvironmentAnalysisPropertyOption environmentAnalysisPropertyOption = null;
		Element environmentAnalysisPropertyOptionElem = null;
		for(int i=0;i<this.environmentAnalysisPropertyOptions.size();i++)
		{
			environmentAnalysisPropertyOption = (EnvironmentAnalysisPropertyOption)this.environmentAnalysisPropertyOptions.get(i);
			environmentAnalysisPropertyOptionElem = environmentAnalysisPropertyOption.getConfiguration(doc);
			if((environmentAnalysisPropertyOptionElem != null)) {
				elem.appendChild(environmentAnalysisPropertyOptionElem);
			}
		}
		return elem;
	}


	public void setConfiguration(Element elem)
	{
		if((elem == null)) {
			return;
		}
		// Absent attributes come back from DOM getAttribute as "", so missing type, key, name and
		// value become empty strings.
		setType(elem.getAttribute(ATT_TYPE));
		

		setKey(elem.getAttribute(ATT_KEY));
		setName(elem.getAttribute(ATT_NAME));
		setValue(elem.getAttribute(ATT_VALUE));

		String requiredStr = elem.getAttribute(ATT_REQUIRED);
		// Only exact "true" counts; any other text, or a missing attribute, gives false.
		setRequired((requiredStr != null) && (requiredStr.equals("true")));
		
		String displayColumnStr = elem.getAttribute(ATT_DISPLAY_COLUMN);
		setDisplayColumn((displayColumnStr != null) && (displayColumnStr.equals("true")));
		
		String columnWidthStr = elem.getAttribute(ATT_COLUMN_WIDTH);
		try
		{
			// "" or non-numeric text falls back to -1.
			setColumnWidth(Integer.parseInt(columnWidthStr));
		}
		catch (Exception e) {
			setColumnWidth(DEFAULT_COLUMN_WIDTH);
		}

		setColumnFilterType(elem.getAttribute(ATT_COLUMN_FILTER_TYPE));

		// A missing attribute stores "", which sorts before every non-empty id in the comparator.
		String sequenceIdStr = elem.getAttribute(ATT_SEQUENCE_ID);
		try
		{
			setSequenceId(sequenceIdStr);
		}
		catch (Exception e) {
			setSequenceId(getName());
		}
		
		// Options are added to the current list without clearing it, so reading the same element
		// twice duplicates them.
		setEnvironmentAnalysisPropertiesConfiguration(elem);
	}

	protected void setEnvironmentAnalysisPropertiesConfiguration(Element elem)
	{
		List l = XMLUtil.getChildsElementsByTagName(elem,ENVIRONMENT_ANALYSIS_PROPERTY_OPTIONS_TAG);
		if((l != null) && (l.size() > 0))
		{
			Element environmentAnalysisPropertyOptionsElem = (Element)l.get(0);
			// Only the first options container is read; its option children are matched by this
			// literal tag name.
			List list = XMLUtil.getChildsElementsByTagName(environmentAnalysisPropertyOptionsElem,"EnvironmentAnalysisPropertyOption");
			if((list != null) && (list.size() > 0))
			{
				Element environmentAnalysisPropertyOptionElem = null;
				EnvironmentAnalysisPropertyOption environmentAnalysisPropertyOption = null;
				for(int i=0;i<list.size();i++)
				{
					environmentAnalysisPropertyOptionElem = (Element)list.get(i);
					environmentAnalysisPropertyOption = new EnvironmentAnalysisPropertyOption();
					environmentAnalysisPropertyOption.setConfiguration(environmentAnalysisPropertyOptionElem);
					addEnvironmentAnalysisPropertyOption(environmentAnalysisPropertyOption);
				}
			}
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isDisplayColumn() {
		return displayColumn;
	}

	public void setDisplayColumn(boolean displayColumn) {
		this.displayColumn = displayColumn;
	}

	public int getColumnWidth() {
		return columnWidth;
	}

	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}

	public String getColumnFilterType() {
		return columnFilterType;
	}

	public void setColumnFilterType(String columnFilterType) {
		this.columnFilterType = columnFilterType;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public List getEnvironmentAnalysisPropertyOptions() {
		return environmentAnalysisPropertyOptions;
	}

	public void addEnvironmentAnalysisPropertyOption(EnvironmentAnalysisPropertyOption environmentAnalysisPropertyOption)
	{
		this.environmentAnalysisPropertyOptions.add(environmentAnalysisPropertyOption);
	}
	
	/**
	 * Stores the caller's list object itself.
	 */
	public void setEnvironmentAnalysisPropertyOptions(List environmentAnalysisPropertyOptions)
	{
		this.environmentAnalysisPropertyOptions = environmentAnalysisPropertyOptions;
	}

	public void updateFromProperties(Properties prop)
	{
		setType(prop.getProperty(ATT_TYPE,getType()));
		setKey(prop.getProperty(ATT_KEY,getKey()));
		setName(prop.getProperty(ATT_NAME,getName()));
		// Unlike the other keys, value has no fallback, so an absent key sets it to null; the
		// helper then shows nothing for this property.
		setValue(prop.getProperty(ATT_VALUE));
		String requiredStr = prop.getProperty(ATT_REQUIRED,String.valueOf(isRequired()));
		setRequired((requiredStr != null) && (requiredStr.equals("true")));
		String displayColumnStr = prop.getProperty(ATT_DISPLAY_COLUMN,String.valueOf(isDisplayColumn()));
		setDisplayColumn((displayColumnStr != null) && (displayColumnStr.equals("true")));
		String columnWidthStr = prop.getProperty(ATT_COLUMN_WIDTH,String.valueOf(getColumnWidth()));
		try
		{
			// Non-numeric text falls back to -1.
			setColumnWidth(Integer.parseInt(columnWidthStr));
		}
		catch (Exception e) {
			setColumnWidth(DEFAULT_COLUMN_WIDTH);
		}
		setColumnFilterType(prop.getProperty(ATT_COLUMN_FILTER_TYPE,getColumnFilterType()));

		// When the current id is null and the key is absent, String.valueOf yields the four-letter
		// text "null" as the new id.
		String sequenceIdStr = prop.getProperty(ATT_SEQUENCE_ID,String.valueOf(getSequenceId()));
		try
		{
			setSequenceId(sequenceIdStr);
		}
		catch (Exception e) {
			setSequenceId(getName());
		}

	}

	/**
	 * Renders "name=value", for example Region=eu.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(getName());
		buffer.append("=");
		buffer.append(getValue());
		return buffer.toString();
	}
	
}
