package zalmerio.eye.data.util.transformers.mapping;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Default Zalmerio message mapper
 * <p>Transform message format using a regular java Properties object. This mapping map data from hashmap
 * @see java.util.Properties
 * @see java.util.HashMap 
 */
public class DefaultMessageMapping extends Configurator implements ZalmerioMessageMapping {
	/**
	 * Property tag name to set
	 */
	public static final String PROPERTY_TAG = "Property";
	/**
	 * Property key tag name attribute to set
	 */
	public static final String KEY_ATT      = "key";
	/**
	 * Property value tag name attribute to set
	 */
	public static final String VALUE_ATT    = "value";
	
	protected Properties prop;
	protected HashMap formats = new HashMap();	
	protected boolean isCaseSensitive = true;

	/**
	 * Construct a DefaultMessageMapping
	 */
	public DefaultMessageMapping() {
		
	}
	/**
	 * Construct a DefaultMessageMapping with a given properties message mapping
	 * @param prop message mapping
	 */
	public DefaultMessageMapping(Properties prop) {
		setProperties(prop);
	}
	/**
	 * @see zalmerio.eye.util.Configurator#getTagName()
	 */
	public String getTagName() {
		return MESSAGE_MAPPING_TAG;
	}
	/**
	 * set the searialized configuration properties name-value pairs 
	 * end with a ; (semi colon) to string config 
	 * For this example : <code>' status=RUNNING '</code> return will
	 * return a string messages that match the key status
	 * @param config the searialized configuration properties
	 */
	public void setConfiguration(String config) {
		// When case-insensitive, keys are lowercased on load (the third argument is the negation),
		// matching how getProperty lowercases the lookup key. Call setCaseSensitive before this,
		// or keys and lookups disagree.
		prop = ZalmerioUtil.getPropertiesFromString(config,";",!isCaseSensitive());
	}
	/**
	 * set the configuration properties format in the XML element
	 * @param elem xml element that will provide the configuration properties
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// The base settings are applied first, then the Property children replace the whole map.
		setPropertiesConfiguration(elem);
	}
	/**
	 * Set the properties map configuration in the XML element 
	 * @param elem xml element that will provide the configuration
	 */
	protected void setPropertiesConfiguration(Element elem) {
		
		List list = XMLUtil.getChildsElementsByTagName(elem, PROPERTY_TAG);
		Properties map = new Properties();
		for(int i=0;i<list.size();i++){
			Element e = (Element)list.get(i);
			// Duplicate keys keep the last value. A missing attribute yields whatever getAttribute
			// returns for it, and the key is lowercased when the mapping is case-insensitive.
			String key = e.getAttribute(KEY_ATT);
			map.setProperty(isCaseSensitive() ? key : key.toLowerCase(), e.getAttribute(VALUE_ATT));
		}		
		setProperties(map);
	}
	/**
	 * Create a XML configuration format with the defined properties map from a Zalmerio XML document 
	 * @param doc zalmerio XML document
	 * @return an XML element representing the message configuration easily transformable to String format
	 */
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		appendPropertiesConfiguration(doc, e);
		return e;
	}
	/**
	 * append to a ml element the configured properties in mapping
	 * @param doc zalmerio XML document
	 * @param e the xml element to append properties
	 */
	protected void appendPropertiesConfiguration(Document doc,Element e) {
		Properties map = getProperties();
		String key;
		String value;
		Element propertyElem;
		// Iteration follows the hash order of Properties, so the written Property order need not
		// match the order read in.
		for(Iterator iter=map.keySet().iterator();iter.hasNext();){
			key     = (String)iter.next();
			value   = map.getProperty(key);
			
			propertyElem = doc.createElement(PROPERTY_TAG);
			propertyElem.setAttribute(KEY_ATT, key);
			propertyElem.setAttribute(VALUE_ATT, value);
			e.appendChild(propertyElem);
		}
	}
	/**
	 * reformat string message using his string array components and his initial format
	 * Here, the key is a string to match in the mapping format and the array data represent matches if needed.
	 * @param key string to match within the string mapping
	 * @param data data to fit in found mapping format
	 * @return the reformatted message with array data
	 */
	public String getMessage(String key, Object[] data) {
		String message = null;
		// With no arguments the mapped value is returned raw, so quotes and braces in it are not
		// run through MessageFormat. With arguments, a pattern like "{0} stopped" and data
		// {"srv1"} gives "srv1 stopped". Returns null when the key is unmapped.
		if(data==null || data.length <= 0){
			message = getProperty(key);
		}else{
			String pattern = getMessageFormat(key);		
			if(pattern!=null){
				message = MessageFormat.format(pattern, data);
			}
		}
		return message;
	}
	/**
	 * Return the mapped value by given key.
	 * @param key key string to match with
	 * @return the mapped value by given key
	 */
	protected String getProperty(String key) {
		
		// Only the lookup key is lowercased; stored keys must already be lowercase for a
		// case-insensitive mapping to find them. A null key is passed straight to Properties.
		if(key!=null && !isCaseSensitive){
			key = key.toLowerCase();
		}
		// Returns null when no properties were ever set, rather than failing.
		return prop==null ? null : prop.getProperty(key);
	}
	/**
	 * get mapped message
	 * @param key string to match with
	 * @return the matched message by key
	 */
	protected String getMessageFormat(String key) {
		return getProperty(key);
	}
	
	/**
	 * get properties configuration mapping
	 * @return properties configuration mapping
	 */
	public Properties getProperties ( ){
		return prop;
	}
	/**
	 * set properties configuration mapping
	 * @param prop properties configuration mapping
	 */
	public void setProperties(Properties prop) {
		this.prop = prop;
	}
	
	
	
	/**
	 * verify properties configuration
	 * @return true if configuration is ok
	 * @throws Exception throws exception if verification fails
	 */
	public boolean verify() throws Exception {
		// The plain mapping has nothing to check, so it always passes.
		return true;
	}
	
	/**
	 * @return Returns true if key sensitive mode is enable
	 */
	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}
	/**
	 * @param isCaseSensitive true if key sensitive mode is enable
	 */
	public void setCaseSensitive(boolean isCaseSensitive) {
		this.isCaseSensitive = isCaseSensitive;
	}
}
