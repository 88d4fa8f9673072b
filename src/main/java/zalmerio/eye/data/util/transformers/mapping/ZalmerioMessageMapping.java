package zalmerio.eye.data.util.transformers.mapping;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Zalmerio message mapper
 */
public interface ZalmerioMessageMapping {
	
	/**
	 * Zalmerio message mapping tag name
	 */
	public static final String MESSAGE_MAPPING_TAG = "MessageMapping";
	/**
	 * set message mapping using a configuration string format
	 * @param config the searialized configuration properties
	 */
	public void setConfiguration(String config);
	/**
	 * set the configuration properties format in the XML element
	 * @param e xml element that will provide the configuration
	 */
	public void setConfiguration(Element e);
	/**
	 * Create a XML configuration format with the defined properties map from a Zalmerio XML document 
	 * @param doc zalmerio XML document
	 * @return an XML element representing the message mapping configuration easily transformable to String format
	 */
	public Element getConfiguration(Document doc);
	/**
	 * reformat string message using his string array components and his initial format
	 * @param key string to match within the string mapping
	 * @param data data to fit in found mapping format
	 * @return the reformatted message with array data
	 */
	public String getMessage(String key,Object[] data);
	/**
	 * Verify if mapping is valid
	 * @return True if mapping is valid, False otherwise
	 * @throws Exception if verification fails
	 */
	public boolean verify()throws Exception;
	/**
	 * set true if key mapping sensitivity is supported 
	 * @param isCaseSensitive true if key mapping sensitivity is supported 
	 */
	public void setCaseSensitive(boolean isCaseSensitive);
}
