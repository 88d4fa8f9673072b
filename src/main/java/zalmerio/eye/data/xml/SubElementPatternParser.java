/*
 * Matches XML elements by tag name and by required attribute values, reads a text value from a
 * chosen attribute or from the element's content, and parses it with a MessageFormat into field
 * values. formatElementPattern does the reverse: it formats values with the same pattern and
 * writes them into the matching element. toZalmeRioElement finds a match the same way but
 * overwrites its value with the fixed zalmerioPattern text. Settings are read from and written to
 * a SubElementPatternParser XML element. ElementPatternsParser holds several of these parsers and
 * uses getCurrentPatternFieldsCount to size and split its combined rows.
 */
package zalmerio.eye.data.xml;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.util.ZalmerioMessageFormat;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class SubElementPatternParser extends Configurator implements Cloneable {

    public final static String SUB_ELEMENT_PATTERN_TAG = "SubElementPatternParser";

    public final static String PATTERN_TAG = "Pattern";
    public final static String ZALMERIO_PATTERN_ATT = "zalmerioPattern";
    public final static String TAG_NAME_ATT = "tagName";
    public final static String KEY_PROP_ATT = "KeyProp";
    public final static String CONDITION_PROPERTY_TAG = "ConditionProperty";
    public final static String CONDITION_PROPERTY_KEY_ATT = "key";
    public final static String CONDITION_PROPERTY_VALUE_ATT = "value";
    public final static String INCLUDE_INNER_ELEMENTS_ATT = "includeInnerElements";

	/**
	 * Null until setPattern is called. While it is null, getCurrentPatternFieldsCount reports zero
	 * fields and getConfiguration writes no Pattern child.
	 */
	protected MessageFormat pattern;
    /**
     * Fixed text that toZalmeRioValue writes into a matched element in place of its value.
     */
    protected String zalmerioPattern;
    
    /**
     * Tag the matched element must have. It is looked for on the given element itself and then
     * among all its descendants.
     */
    protected String tagName;
    /**
     * When set, the value is read from and written to this attribute. When null, the element's
     * text content is used.
     */
    protected String keyProperty;
    
    /**
     * Pairs of attribute name and required value. A candidate element must carry every one of them
     * to count as a match.
     */
    protected Properties condParams;
    
    /**
     * Passed to XMLUtil.getElementData when reading element content. It has no effect when
     * keyProperty is set.
     */
    protected boolean includeInnerElements = false;
    
    
	public SubElementPatternParser() {
		super();

        condParams = new Properties();
	}

    //------------- Implements Configurator -------------------

    public String getTagName() {
        // Returns the fixed tag of this parser's own configuration element, not the configurable
        // tag it matches, which getElementTagName returns.
        return SUB_ELEMENT_PATTERN_TAG;
    }

    /***
     * Reading the setConfiguration to take the elements described in the setConfiguration and configure this element with it. 
     * 
     * @param elem The element that will be read and its values taken to configure this class objects.
     */
    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        // The text comes from the first child node of the Pattern child. An empty text keeps the
        // earlier pattern.
        Element patternElem = XMLUtil.getFirstElementByTagName(elem,PATTERN_TAG);
        if (patternElem != null)
        {
            String str = patternElem.getFirstChild().getNodeValue();
            if (str != null && str.length() > 0)
            {
                setPattern(str);
            }
        }
        // A missing or empty attribute leaves the earlier value of zalmerioPattern, tagName or
        // keyProperty in place, while includeInnerElements falls back to false.
        String str = elem.getAttribute(ZALMERIO_PATTERN_ATT);
        if (str != null && str.length() > 0)
        {
            setZalmerioPattern(str);
        }
        str = elem.getAttribute(TAG_NAME_ATT);
        if (str != null && str.length() > 0) 
        {
            setElementTagName(str);
        }
     
        str = elem.getAttribute(KEY_PROP_ATT);
        if (str != null && str.length() > 0) 
        {
            setKeyProperty(str);
        }

        setIncludeInnerElements(XMLUtil.getAttribute(elem,INCLUDE_INNER_ELEMENTS_ATT,false));

        // Each ConditionProperty child adds one required key and value; a repeated key keeps its
        // last value. The new set replaces any earlier conditions entirely.
        List list = XMLUtil.getChildsElementsByTagName(elem,CONDITION_PROPERTY_TAG);
        int count = list.size();
        Properties prop = new Properties();
        Element propElem = null;
        for (int i=0; i<count; i++) 
        {
            propElem = (Element) list.get(i);
            prop.setProperty(propElem.getAttribute(CONDITION_PROPERTY_KEY_ATT),propElem.getAttribute(CONDITION_PROPERTY_VALUE_ATT));
        }
        setConditionParameters(prop);
    }
    
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
        // The Pattern child and the KeyProp attribute are written only when set, matching how
        // setConfiguration treats their absence.
        if (getPattern() != null) {
            Element e = doc.createElement(PATTERN_TAG);
            e.appendChild(doc.createTextNode(getPatternStr()));
            elem.appendChild(e);
        }
        elem.setAttribute(ZALMERIO_PATTERN_ATT,getZalmerioPattern());
        elem.setAttribute(TAG_NAME_ATT,getElementTagName());
        if (getKeyProperty() != null) {
            elem.setAttribute(KEY_PROP_ATT,getKeyProperty());
        }
        elem.setAttribute(INCLUDE_INNER_ELEMENTS_ATT,String.valueOf(isIncludeInnerElements()));

        // One ConditionProperty child is written per condition, in the order the Properties keys
        // enumerate.
        if (condParams != null) {
            Enumeration enumeration = condParams.keys();
            String val, key;
            Element e;
            while (enumeration.hasMoreElements()) {
                key = enumeration.nextElement().toString();
                val = condParams.getProperty(key);
                e = doc.createElement(CONDITION_PROPERTY_TAG);
                e.setAttribute(CONDITION_PROPERTY_KEY_ATT,key);
                e.setAttribute(CONDITION_PROPERTY_VALUE_ATT,val);
                elem.appendChild(e);
            }
        }
		return elem;
	}

    protected MessageFormat createPattern(String pattern) {
        // setThrowExceptions(false) is applied to every pattern built here before it is stored.
        ZalmerioMessageFormat result = new ZalmerioMessageFormat(pattern);
        result.setThrowExceptions(false);
        return result;
    }

	public void setPattern(String pattern)
	{
		// This changes getCurrentPatternFieldsCount. An owning ElementPatternsParser keeps its old
		// total until its updateTotalFieldsCount runs again.
		this.pattern = createPattern(pattern);
	}
    
    public MessageFormat getPattern()
    {
        return pattern;
    }

    public String getPatternStr() {
        // Requires a pattern to be set. getConfiguration calls this only after checking that
        // getPattern() is non-null.
        return getPattern().toPattern();
    }
    
    public void setElementTagName(String tagName)
    {
        this.tagName = tagName;
    }

    public String getElementTagName() {
        return tagName;
    }

    public void setKeyProperty(String key)
    {
    	keyProperty = key;
    }

    public String getKeyProperty() {
        return keyProperty;
    }
    
    public void setConditionParameters(Properties params)
    {
        // The given object is kept as is, so later changes to it change matching. Null turns
        // condition checks off.
        condParams = params;
    }

    public boolean isIncludeInnerElements() {
        return includeInnerElements;
    }

    public void setIncludeInnerElements(boolean includeInnerElements) {
        this.includeInnerElements = includeInnerElements;
    }

    public Properties getConditionProperties()
    {
        return condParams;
    }
    
    public void setZalmerioPattern(String pattern)
    {
    	zalmerioPattern = pattern;
    }
    
    public String getZalmerioPattern()
    {
    	return zalmerioPattern;
    }
    
//-----------------------To Zalmerio------------------------------
    
    protected boolean checkElement(Element e)
    {
        // An element matches only if each condition key names an attribute whose value equals the
        // required one. With no conditions, or null, every element matches. For example,
        // {type=date} accepts <f type="date"> but not <f type="Date">.
        boolean result = true;
        if (condParams != null) {
		    Enumeration enumeration = condParams.keys();
		    String val, key;
		    while (enumeration.hasMoreElements()) {
		        key = enumeration.nextElement().toString();
		        val = e.getAttribute(key);
		        if (val == null || !val.equals(condParams.getProperty(key))) {
		            result = false;
		        }
		    }
        }
        return result;
    }

    public boolean toZalmeRioElement(Element elem)
    {
        // Uses the same search as parseForElementPattern. The matched element's value is replaced
        // and true is returned; false means no candidate parsed and nothing was changed.
        Object[] result = null;
        NodeList list = elem.getElementsByTagName(getElementTagName());
        int count = list.getLength();
        Element e = null;
        //checks if the original element its a match for the patterns parser
        if (elem.getTagName().equals(getElementTagName()) && checkElement(elem)) {
            result = parseForCurrentElement(elem);
            e = elem;
        }
        
        // Stops at the first descendant that passes checkElement and parses, so later matches stay
        // untouched.
        for (int i=0; result == null && i<count; i++) {
            e = (Element) list.item(i);
            if (checkElement(e)) {
                result = parseForCurrentElement(e);
            }
        }
        //if it has a match for pattern
        if (result != null) {
        	// Replaces the matched value with zalmerioPattern, in the key attribute or in the first
        	// child node.
        	toZalmeRioValue(e);
        	return true;
        } else {
        	return false;
        }
    }
    
    protected void toZalmeRioValue(Element elem)
    {
    	// Writes into the keyProperty attribute when one is set, otherwise into the element's
    	// first child node.
    	if (keyProperty != null)
    	{
    		elem.setAttribute(keyProperty,getZalmerioPattern());
    	}
    	else
    	{
    		elem.getFirstChild().setNodeValue(getZalmerioPattern());
    	}
    }

//--------------------------Parse for Element----------------------------

    /***
     * 
     * @param elem An Element to be parsed to get the values
     * @return A list of objects that represents each field value <b>only</b> for this subParser pattern. 
     */
    public Object[] parseForElementPattern(Element elem)
    {
        // Returns null when no candidate's value parses. ElementPatternsParser skips null results,
        // so its default values stay in those slots.
        Object[] result = null;
        NodeList list = elem.getElementsByTagName(getElementTagName());
        int count = list.getLength();
        Element e = null;
        //checks if the original element its a match for the patterns parser
        if (elem.getTagName().equals(getElementTagName()) && checkElement(elem))
        {
            result = parseForCurrentElement(elem);
        }
        // Descendants are tried only if the element itself gave no result. getElementsByTagName
        // lists them in document order.
        for (int i=0; result == null && i<count; i++)
        {
            e = (Element) list.item(i);
            //checks if this elements childs are a match for the pattern parser
            if (checkElement(e))
            {
                result = parseForCurrentElement(e);
            }
        }
        return result;
    }
    
    /***
     * 
     * @param e An Element to be parsed to get the values
     * @return A list of objects that represents each field value <b>only</b> for this subParser pattern. 
     */
    private Object[] parseForCurrentElement(Element e)
    {
    	String value = null;
    	if (keyProperty != null)
    	{
            value = e.getAttribute(keyProperty);
    	}
    	else
    	{
            value = XMLUtil.getElementData(e,isIncludeInnerElements());
    	}
        // Newlines are turned into XMLElementDataSource.LINE_SEP before parsing, so patterns
        // written with that separator can match multi-line text.
        if (value != null)
        {
            value = value.replaceAll("\n",XMLElementDataSource.LINE_SEP);
            return parseForPattern(value);
        }
        return null;
    }
    
    /***
     * 
     * @param entry
     * @return An object that represents each field value <b>only</b> for this subParser pattern.
     */
    private Object[] parseForPattern(String entry)
    {
        return parseForPattern(entry,getPattern());
    }

    private Object[] parseForPattern(String entry, MessageFormat format)
    {
        // Any exception from parsing becomes null, which callers read as no match. This includes
        // text that does not fit the pattern and a pattern that was never set.
        try
        {
            return format.parse(entry);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public int getCurrentPatternFieldsCount()
    {
        // Counts the format elements in the pattern, which is the number of slots this parser
        // fills in a combined row. For example, "{0}-{1}" gives 2.
        return (getPattern()==null?0:getPattern().getFormats().length);
    }
    
    public int getCurrentPatternFieldsByIndexCount()
    {
        // Counts by argument index instead, so a pattern holding only "{2}" gives 3 here but 1
        // from getCurrentPatternFieldsCount.
        return (getPattern()==null?0:getPattern().getFormatsByArgumentIndex().length);
    }
    
    //---------------------------- Format ---------------------------------------
    public Object clone() throws CloneNotSupportedException {
        // The clone is shallow: it shares the pattern and the condition Properties with the
        // original, so a change to that Properties object affects both.
        SubElementPatternParser parser = (SubElementPatternParser) super.clone();
        return parser;
    }

    public void formatElementPattern(Element elem, Object[] objects) {
        // Writes into the first match only: the given element if it has the tag and passes the
        // conditions, otherwise the first passing descendant. Unlike parsing, a match here does
        // not require the current value to fit the pattern.
        NodeList list = elem.getElementsByTagName(getElementTagName());
        int count = list.getLength();
        Element e = null;
        //checks if the original element its a match for the patterns parser
        if (elem.getTagName().equals(getElementTagName())
            && checkElement(elem))
        {
            formatCurrentElement(elem,objects);
            return;
        }
        for (int i=0; i<count; i++) {
            e = (Element) list.item(i);
            //checks if this elements childs are a match for the pattern parser
            if (checkElement(e))
            {
                formatCurrentElement(e,objects);
                return;
            }
        }
    }

    private void formatCurrentElement(Element e, Object[] objects) {
        String value = formatPattern(objects);
        // If formatting failed, the element is left untouched.
        if (value != null) {
            if (keyProperty != null) {
                e.setAttribute(keyProperty,value);
            } else {
                XMLUtil.setElementValue(e,value);
            }
        }
    }

    private String formatPattern(Object[] objects) {
        return formatPattern(objects,getPattern());
    }
    
    private String formatPattern(Object[] objects, MessageFormat format) {
        // For example, pattern "{0}/{1}" with {"a","b"} gives "a/b". Any exception, such as one
        // from a missing pattern, yields null.
        try
        {
            return format.format(objects);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
