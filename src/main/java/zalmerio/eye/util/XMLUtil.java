package zalmerio.eye.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;

/**
 * All relate XML functionality 
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class XMLUtil
{
    // Elements names
    public static final String PROPERTIES_ELE = "Properties";
    public static final String PROPERTY_ELE = "Property";

    // Attributes names
    public static final String KEY_ATT = "key";
    public static final String VALUE_ATT = "value";

    public static DocumentBuilderFactory documentBuilderFactory = null;

    public static TransformerFactory transformerFactory = null;
    
    private static final Logger log = Logger.getLogger(XMLUtil.class);
    
    private static boolean initRetryOnFailParseXml = false;
    
    private static boolean retryOnFailParseXml = false;
    
    private static long retryOnFailParseXmlSleepInterval;

    /**
     * Get childs elements by specific tag name
     * @param elem The element 
     * @param tagName The tag name
     * @return List of elements
     */
    public static final List<Element> getChildsElementsByTagName(Element elem, String tagName)
    {
        // Only direct children are checked; text, comment and other non-element nodes are skipped.
        // An element with no matches gives an empty list.
        ArrayList<Element> result = new ArrayList<Element>();

        NodeList list = elem.getChildNodes();
        int size = list.getLength();

        for (int i = 0; i < size; i++) {
            Node n = list.item(i);

            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element e = (Element) n;

            if (e.getTagName().equals(tagName)) {
                result.add(e);
            }
        }

        return result;
    }
    
    public static final List<Element> getChildsElements(Element elem)
    {
        ArrayList<Element> result = new ArrayList<Element>();

        NodeList list = elem.getChildNodes();
        int size = list.getLength();

        for (int i = 0; i < size; i++) {
            Node n = list.item(i);

            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element e = (Element) n;

            result.add(e);
        }

        return result;
    }

    /**
     * Get First child element by specific tag name
     * @param elem The element
     * @param tagName The tag name
     * @return The element
     */
    public static final Element getFirstElementByTagName(Element elem, String tagName)
    {
        // A null element gives null; only direct children are checked, and the first match wins.
        if (elem == null) {
            return null;
        }

        NodeList list = elem.getChildNodes();
        int size = list.getLength();

        for (int i = 0; i < size; i++) {
            Node n = list.item(i);

            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element e = (Element) n;

            if (e.getTagName().equals(tagName)) {
                return e;
            }
        }

        return null;
    }
    
    /**
     * Get first element by specific tag name
     * @param elem The element
     * @param tagName The tag name
     * @return The element
     */
    public static final Element getElementByTagName(Element elem, String tagName)
    {
        if (elem == null) {
            return null;
        }
        
        // Unlike getFirstElementByTagName, this searches all descendants in document order, not
        // just direct children.
        NodeList list = elem.getElementsByTagName(tagName);
        int size = list.getLength();
        
        if (size > 0) {
            return (Element) list.item(0);
        }
        
        return null;
    }
    
    /**
     * Get list of element by specific tag name
     * @param elem The element
     * @param tagName The tag name
     * @return List of element
     */
    public static final List getElementsByTagName(Element elem, String tagName)
    {
        if (elem == null) {
            return null;
        }
        
        ArrayList arrList = new ArrayList();
        
        // Descendant search; the returned raw list holds Element nodes in document order. Returns
        // null, not an empty list, for a null element.
        NodeList list = elem.getElementsByTagName(tagName);
        int size = list.getLength();
        
        for (int i=0; i<size; i++) {
            arrList.add(list.item(i));
        }
        
        return arrList;
    }

    /**
     * Parse string to document element
     * @param elementStr The string representation of the element
     * @return The element
     */
    public static final Element parseString(String elementStr)
    {
        try {
            DocumentBuilder builder = createDocumentBuilder();

            // getBytes() uses the platform default charset; use the encoding overload when the
            // text carries non-ASCII characters.
            return builder.parse((InputStream) new ByteArrayInputStream(elementStr.getBytes())).getDocumentElement();
        } catch (Exception e) {
            log.error("Failed on create document ", e);
            return null;
        }
    }

    /**
     * Parse string to document element
     * @param elementStr The string representation of the element
     * @return The element
     */
    public static final Element parseString(String elementStr, String encoding)
    {
        try {
            DocumentBuilder builder = createDocumentBuilder();

            return builder.parse((InputStream) new ByteArrayInputStream(elementStr.getBytes(encoding))).getDocumentElement();
        } catch (Exception e) {
            log.error("Failed on create document ", e);
            return null;
        }
    }

    /**
     * Create DocumentBuilder
     * @return The DocumentBuilder
     * @throws ParserConfigurationException
     */
    public static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException
    {
        // Reads the static field without locking and falls back to the synchronized getter only
        // while it is still null; each call gets its own builder from the shared factory.
        DocumentBuilderFactory fact = documentBuilderFactory;

        if (fact == null) {
            fact = getDocumentBuilderFactory();
        }
        
        return fact.newDocumentBuilder();
    }

    public static synchronized DocumentBuilderFactory getDocumentBuilderFactory()
    {    
        // Fast path for repeat calls; the first caller builds the factory and every later call
        // returns that same instance.
        if (documentBuilderFactory != null) {
            return documentBuilderFactory;
        }
        
        // Runs under the class lock, so concurrent first calls create only one factory.
        documentBuilderFactory = createDocumentBuilderFactory();
        
        return documentBuilderFactory;
    }
    
    /**
     * Create the DocumentBuilderFactory
     * @return The DocumentBuilderFactory
     */
    public static synchronized DocumentBuilderFactory createDocumentBuilderFactory()
    {
        DocumentBuilderFactory factory = null;

        Class c = null;

        try {
            // Each candidate is only kept if it loads, instantiates and produces a builder; any
            // Throwable, including a missing class, moves on to the next choice.
            c = XMLUtil.class.getClassLoader().loadClass("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
            factory = (DocumentBuilderFactory) c.newInstance();
            factory.newDocumentBuilder();
        } catch (Throwable t) {
            c = null;
        }

        // The second candidate is tried only when the first failed and its class reference was
        // cleared.
        if (c == null) {
            try {
                c = XMLUtil.class.getClassLoader().loadClass("org.apache.crimson.jaxp.DocumentBuilderFactoryImpl");
                factory = (DocumentBuilderFactory) c.newInstance();
                factory.newDocumentBuilder();
            } catch (Throwable t) {
                c = null;
            }
        }

        // If both named implementations fail, the platform default lookup is used, so a factory is
        // always returned.
        if (factory == null) {
            factory = DocumentBuilderFactory.newInstance();
        }

        // Coalescing merges CDATA sections into the adjacent text nodes, so getElementData sees
        // one value instead of separate CDATA and text pieces.
        factory.setCoalescing( true );

        // Keep external entities and external DTDs out of parsed documents, where the parser supports it
        String[] disabledFeatures = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };

        // Each feature is set separately and errors are swallowed, so a parser that rejects one
        // feature still gets the others.
        for (int i = 0; i < disabledFeatures.length; i++) {
            try {
                factory.setFeature(disabledFeatures[i], false);
            } catch (Throwable t) {}
        }

        return factory;
    }

    /**
     * Get the TransformerFactory
     * @return The TransformerFactory
     */
    public static synchronized TransformerFactory getTransformerFactory()
    {
        // Lazily creates one shared TransformerFactory under the class lock; each caller still
        // gets its own Transformer from it.
        if (transformerFactory != null) {
            return transformerFactory;
        }
        
        transformerFactory = createTransformerFactory();
        
        return transformerFactory;
    }
    
    /**
     * Create the TransformerFactory
     * @return The TransformerFactory
     */
    public static TransformerFactory createTransformerFactory()
    {
        TransformerFactory factory = null;

        Class c = null;

        try {
            // The same fallback order as for the document builder: a candidate is used only if it
            // can create a Transformer, otherwise the next one, then the platform default.
            c = XMLUtil.class.getClassLoader().loadClass("org.apache.xalan.processor.TransformerFactoryImpl");
            factory = (TransformerFactory) c.newInstance();
            factory.newTransformer();
        } catch (Throwable t) {
            c = null;
        }

        if (c == null) {
            try {
                c = XMLUtil.class.getClassLoader().loadClass("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
                factory = (TransformerFactory) c.newInstance();
                factory.newTransformer();
            } catch (Throwable t) {
                c = null;
            }
        }

        if (factory == null) {
            factory = TransformerFactory.newInstance();
        }

        return factory;
    }

    /**
     * Create a xml document by specific file path
     * @param path The file path
     * @return the Document
     */
    public static Document parseXML(String path)
    {
        // The encryption flag is taken from the file itself, so callers don't have to know how it
        // is stored.
        boolean dec = ZalmerioUtil.isFileEncrypted(path);
        
        return parseXML(path, dec);
    }
    
    /**
     * Create a xml document by specific file path
     * @param path The file path
     * @return the Document
     */
    public static Document parseXML(String path, boolean dec)
    {
    	// Loads the retry setting before reading it; until the configuration is available it stays
    	// false.
    	checkForUpdateRetryOnFailParseXml();

    	return parseXML(path, dec, retryOnFailParseXml);
    }
    
    /**
     * Create a xml document by specific file path
     * @param path The file path
     * @return the Document
     */
    public static Document parseXML(String path, boolean dec, boolean retryOnFail)
    {
        // Returns null on any failure; the stream is closed in finally whether parsing succeeded
        // or not.
        InputStream fi = null;
        
        try {
            if (dec) {
                fi = ZalmerioUtil.getEncryptedInputStream(path, dec);
            } else {
                fi = new FileInputStream(path);
            }
            
            return parseXML(fi, retryOnFail, path);
            
        } catch (Exception e) {
            log.error("Failed to parse XML "+path, e);
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (Exception e) {}
        }
        
        return null;
    }
    
    /**
     * Create xml document by specific input stream
     * @param input The input stream
     * @return the Document
     */
    public static Document parseXML(InputStream input)
    {
		return parseXML(input, null);
    }
    
    /**
     * Create xml document by specific input stream
     * @param input The input stream
     * @param info Alternative information that will be added to the exception log, e.g the file name
     * @return the Document
     */
    public static Document parseXML(InputStream input, String info)
    {

    	checkForUpdateRetryOnFailParseXml();
    	return parseXML(input, retryOnFailParseXml, info);
    }
    
    /**
     * Create xml document by specific input stream
     * @param input The input stream
     * @param retryOnFail Whether to retry when fail
     * @return the Document
     */
    public static Document parseXML(InputStream input, boolean retryOnFail)
    {
    	return parseXML(input, retryOnFail, null);
    }
    
    public static Document parseXML(InputStream input, boolean retryOnFail, String info)
    {
        try {
            return parseXML0(input);
        } catch (Exception e) {
            
            // Only SAX parse errors are retried, after a configured sleep (default 50 ms), using
            // the same stream; the first attempt may already have consumed it. Other exceptions
            // are logged once.
            if (e instanceof SAXParseException && retryOnFail) {
            	
            	checkForUpdateRetryOnFailParseXml();
            	
            	try {
            		// An interrupt during the wait is swallowed and the retry proceeds
            		// immediately.
            		Thread.sleep(retryOnFailParseXmlSleepInterval);
            	} catch (InterruptedException e2) {
				}
            	
            	try {
                    return parseXML0(input);
            	} catch (Exception e2) {
                    log.error("Failed to parse XML after retry "+((info != null && info.length() != 0) ? "("+info+")" : ""), e2);
            	}
            	
            } else {
            	log.error("Failed to parse XML"+((info != null && info.length() != 0) ? " ("+info+")" : ""), e);
            }
        }
        
        return null;
    }
    
    private static void checkForUpdateRetryOnFailParseXml() {
    	// Double-checked lazy load of the retry settings; the flag is set only once a
    	// PropertyManager exists, so calls made before configuration is ready will try again.
    	if (!initRetryOnFailParseXml) {
    		synchronized (XMLUtil.class) {
				if (!initRetryOnFailParseXml) {
					
					PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
			    	if (propertiesManager != null) {
			    		// Defaults: retry enabled, 50 ms pause.
			    		retryOnFailParseXml = propertiesManager.getPropertyAsBoolean("util.xml.retryOnFailParseXml", true);
			    		retryOnFailParseXmlSleepInterval = propertiesManager.getPropertyAsLong("util.xml.retryOnFailParseXml.sleepInterval", 50);
			    		
			    		initRetryOnFailParseXml = true;
					}
				}
			}
    	}
	}

    private static Document parseXML0(InputStream input) throws Exception
    {
        DocumentBuilder builder = createDocumentBuilder();
        
        return builder.parse(input);
    }
    
    /**
     * Save xml document to file
     * @param doc The document
     * @param file The file
     * @throws Exception
     */
    public static void saveXml(Document doc, File file) throws Exception
    {
        TransformerFactory tFactory = getTransformerFactory();

        Transformer transformer = tFactory.newTransformer();
        DOMSource source = new DOMSource(doc);

        FileOutputStream fos = null;

        try {
            // Resolves to an absolute path first, so a bare file name still has a parent to check.
            File parent = file.getAbsoluteFile().getParentFile();

            // The target directory must exist, or be creatable through FileUtil.dirExists, before
            // the file is opened; otherwise the save is aborted.
            if ((parent != null) && (!FileUtil.dirExists(parent))) {
                throw new Exception("Failed to create parent directories for file " + file);
            }

            fos = new FileOutputStream(file);

            StreamResult result = new StreamResult(fos);

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
        } catch (Exception e) {
            // Logged here and rethrown, so callers still see the failure.
            log.error("Failed to save xml " + file, e);

            throw e;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Return the xml from specific node
     * 
     * @param node The node 
     * @param removeHeader If has to remove header information 
     * @return The xml
     */
    public static String getXml(Node node, boolean removeHeader)
    {
    	StringWriter fos = new StringWriter();

        try {
            TransformerFactory tFactory = getTransformerFactory();

            Transformer transformer = tFactory.newTransformer();
            DOMSource source = new DOMSource(node);

            StreamResult result = new StreamResult(fos);

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
            
            String r = fos.getBuffer().toString();
            
            if (removeHeader) {
            	// Strips everything through the first "?>" that follows position 0, which is the
            	// XML declaration produced by the transformer, and then trims the leading
            	// whitespace left behind.
            	int index = r.indexOf("?>");
            	
            	if (index > 0) {
            		r = r.substring(index+2);
					r = r.trim();
				}
            }
            
            return r;
        } catch (Exception e) {
            log.error("Failed to get xml ", e);

            // On failure an empty string is returned, never null.
            return "";
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Create xml document for building elements
     * 
     * @return The xml document
     * @throws Exception
     */
    public static Document buildXml() throws Exception
    {
        DocumentBuilder builder = createDocumentBuilder();

        return builder.newDocument();
    }
    
    /**
     * Create zalmerio element
     * 
     * @param doc The xml document
     * @throws Exception
     */
    public static Element createZalmerioElement(Document doc) throws Exception
    {
        Element elem = doc.createElement("Zalmerio");
        elem.setAttribute("version", Configuration.getVersion());

        return elem;
    }
    

    /**
     * Get Zalmerio element
     * 
     * @param doc The xml document
     */
    public static Element getZalmerioElement(Document doc)
    {
        NodeList list = doc.getElementsByTagName("Zalmerio");
        
        if (list.getLength() > 0) {
            return (Element) list.item(0);
        }
        
        return null;
    }
    
    /**
     *  Return the data of specific element
     * @param elem The element
     * @return the element data as string 
     */
    public static String getElementData(Element elem)
    {
    	return getElementData(elem, false);
    }
    
    /**
     *  Return the data of specific element
     * @param elem The element
     * @return the element data as string 
     */
    public static String getElementData(Element elem, boolean includeInnerElements)
    {
    	String value = "";

        if (elem == null) {
			return value;
		}
        
        if (elem.hasChildNodes()) {
        	
        	NodeList list = elem.getChildNodes();
        	
        	StringBuffer buffer = new StringBuffer();
        	
            int count = list.getLength();
            
            Node item = null;
            
            for (int i=0; i<count; i++) {
            	item = list.item(i);
            	
            	// Text and CDATA nodes have a node value and are appended as is; element children
            	// have none and are only serialized without their header when includeInnerElements
            	// is true. Otherwise they are dropped.
            	String nodeVal = item.getNodeValue();
            	
            	if (nodeVal != null) {
            		buffer.append(nodeVal);
            	} else if (includeInnerElements) {
            		
					nodeVal = getXml(item, true);
					
					if (nodeVal != null) {
						buffer.append(nodeVal);
					}
				}
            }
            
            value = buffer.toString();
        }

        return value;
    }

    /**
     * Set element value 
     * 
     * @param elem The element 
     * @param value The value
     */
    public static void setElementValue(Element elem, String value)
    {

        if (elem == null) {
			return;
		}

        Document doc = elem.getOwnerDocument();

        // Appends rather than replaces, so calling this twice concatenates both values.
        elem.appendChild(doc.createTextNode(value));
    }
    
    /**
     * Create xml element with specific value
     * 
     * @param doc The xml document
     * @param tagName The element name
     * @param value The element value
     * @return The xml element
     */
    public static Element createElementValue(Document doc, String tagName, String value)
    {
        Element elem = doc.createElement(tagName);
        setElementValue(elem, value);
        return elem;
    }
    
    /**
     * Create CDATA xml element with specific value
     * 
     * @param doc The xml document
     * @param tagName The element name
     * @param value The element value
     * @return The xml element
     */
    public static Element createCDataElementValue(Document doc, String tagName, String value)
    {
        Element elem = doc.createElement(tagName);
        elem.appendChild(doc.createCDATASection(value));
        return elem;
    }
    
    /**
     * Return the attribute as boolean 
     * @param elem The element 
     * @param attributeKey The attribute key
     * @param defaultValue The default value 
     * @return The attribute value
     */
    public static boolean getAttribute(Element elem, String attributeKey, boolean defaultValue)
    {
        if (elem == null) {
            return defaultValue;
        }
        
        String str = elem.getAttribute(attributeKey);

        if ((str != null) && (str.trim().length() > 0)) {
            // Any non-blank value other than exactly "true" (for example "TRUE" or " true") yields
            // false, not the default.
            return str.equals("true");
        }
        
        return defaultValue;
    }
    
    /**
     * Return the attribute as int
     * 
     * @param elem The element 
     * @param attributeKey The attribute key
     * @param defaultValue The default value 
     * @return The attribute value
     */
    public static int getAttribute(Element elem, String attributeKey, int defaultValue)
    {

        if (elem == null) {
            return defaultValue;
        }

        String str = elem.getAttribute(attributeKey);

        if ((str != null) && (str.trim().length() > 0)) {
            // The value is not trimmed, so " 5" fails to parse, and a malformed number falls back
            // to the default after printing the stack trace.
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return defaultValue;
    }
    
    /**
     * Return the attribute as float 
     * 
     * @param elem The element 
     * @param attributeKey The attribute key
     * @param defaultValue The default value 
     * @return The attribute value
     */
    public static float getAttribute(Element elem, String attributeKey, float defaultValue)
    {

        if (elem == null) {
            return defaultValue;
        }

        String str = elem.getAttribute(attributeKey);

        if ((str != null) && (str.trim().length() > 0)) {
            try {
                return Float.parseFloat(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return defaultValue;
    }
    
    /**
     * Return the attribute as double 
     * 
     * @param elem The element 
     * @param attributeKey The attribute key
     * @param defaultValue The default value 
     * @return The attribute value
     */
    public static double getAttribute(Element elem, String attributeKey, double defaultValue)
    {

        if (elem == null) {
            return defaultValue;
        }

        String str = elem.getAttribute(attributeKey);

        if ((str != null) && (str.trim().length() > 0)) {
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return defaultValue;
    }
    
    /**
     * Return the attribute as long
     * 
     * @param elem The element 
     * @param attributeKey The attribute key
     * @param defaultValue The default value 
     * @return The attribute value
     */
    public static long getAttribute(Element elem, String attributeKey, long defaultValue)
    {

        if (elem == null) {
            return defaultValue;
        }

        String str = elem.getAttribute(attributeKey);

        if ((str != null) && (str.trim().length() > 0)) {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return defaultValue;
    }
    
    /**
     * Return the attribute as String
     * 
     * @param elem The element 
     * @param attributeKey The attribute key
     * @param defaultValue The default value 
     * @return The attribute value
     */
    public static String getAttribute(Element elem, String attributeKey, String defaultValue)
    {
        return getAttribute(elem, attributeKey, defaultValue, false);
    }
    
    /**
     * Return the attribute as String
     * 
     * @param elem The element 
     * @param attributeKey The attribute key
     * @param defaultValue The default value 
     * @param includeEmpty Specifies whether it include empty value
     * @return The attribute value
     */
    public static String getAttribute(Element elem, String attributeKey, String defaultValue, boolean includeEmpty)
    {
        if (elem == null) {
            return defaultValue;
        }

        String str = elem.getAttribute(attributeKey);

        // DOM getAttribute returns an empty string for a missing attribute, so with includeEmpty
        // set a missing attribute returns "" rather than the default.
        if ((str != null) && (includeEmpty || (str.trim().length() > 0))) {
            return str;
        }

        return defaultValue;
    }
    
    /**
     * Get properties object from the element
     * 
     * @param elem The element
     * @return The properties
     */
    public static Properties getPropertiesFromElement(Element elem)
    {
        // Only a direct Properties child is used; a missing one gives an empty Properties object.
        Element e = getFirstElementByTagName(elem, PROPERTIES_ELE);
        return getPropertiesChildsFromElement(e);
    }

    /**
     * Get properties object from the element childs
     * 
     * @param elem The element
     * @return The properties
     */
    public static Properties getPropertiesChildsFromElement(Element elem)
    {
        Properties prop = new Properties();
        
        if (elem == null) {
            return prop;
        }
        
        List list = getChildsElementsByTagName(elem, PROPERTY_ELE);

        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);

            String key = getAttribute(e, KEY_ATT, null);
            String value = getAttribute(e, VALUE_ATT, null);

            // Property elements with a blank key or value are skipped; a repeated key keeps the
            // last value.
            if ((key != null) && (value != null)) {
                prop.setProperty(key, value);
            }
        }

        return prop;
    }

    /**
     * Get elements from properties
     * 
     * @param doc The xml document
     * @param prop The properties
     * @return Element The xml element
     */
    public static Element getElementFromProperties(Document doc, Properties prop)
    {
        Element elem = doc.createElement(PROPERTIES_ELE);

        // The iteration order follows the Properties hash table, so the output order of Property
        // elements is not fixed.
        Iterator iter = prop.keySet().iterator();

        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = prop.getProperty(key);

            Element e = doc.createElement(PROPERTY_ELE);
            e.setAttribute(KEY_ATT, key);
            e.setAttribute(VALUE_ATT, value);

            elem.appendChild(e);
        }

        return elem;
    }
    
    /**
     * Write the element as string
     * 
     * @param elem The xml element
     * @param tab The tab
     * @param lineSep The line separator
     * @return String representation of the element
     */
    public static String getElementAsString(Element elem, String tab, String lineSep)
    {
        if (tab == null) {
            tab = "    ";
        }

        if (lineSep == null) {
            lineSep = "\n";
        }

        if (elem == null) {
            return null;
        }
        
        StringBuffer buffer = new StringBuffer();
        
        getElementAsString(buffer, elem, tab, "", lineSep);
        
        return buffer.toString();
        
    }

    public static void getElementAsString(StringBuffer buffer, Element elem, String tab, String tabApp, String lineSep)
    {
        buffer.append(tabApp);

        String newTab = tabApp + tab;

        buffer.append("<").append(elem.getTagName());

        NamedNodeMap map = elem.getAttributes();
        // Each attribute is written as name="value", with the value escaped for attributes.
        for (int i = 0; i < map.getLength(); i++) {
            Node a = map.item(i);
            buffer.append(" ").append(a.getNodeName()).append("=\"").append(replaceXmlAttributeSpecialChar(a.getNodeValue())).append("\"");
        }

        NodeList list = elem.getChildNodes();

        int size = list.getLength();

        // An element with no child nodes is written as self-closing, for example "<a .../>"
        // followed by lineSep.
        if (size == 0) {
            buffer.append("/");
        }

        buffer.append(">");
        if (size > 0) {
            buffer.append(lineSep);
        }

        for (int i = 0; i < size; i++) {
            Node n = list.item(i);

            // Text and CDATA children are written as escaped text and comments as comments, other
            // non-element children through their toString, all trimmed; a blank one, such as
            // indentation whitespace, still adds a lineSep.
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                String nStr;

                if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                    nStr = replaceXmlSpecialChar(n.getNodeValue()).trim();
                } else if (n.getNodeType() == Node.COMMENT_NODE) {
                    nStr = "<!--" + n.getNodeValue() + "-->";
                } else {
                    nStr = n.toString().trim();
                }

                if (nStr.length() > 0) {
                    buffer.append(newTab);
                    buffer.append(nStr);
                }

                buffer.append(lineSep);

                continue;
            }

            Element e = (Element) n;

            getElementAsString(buffer, e, tab, newTab, lineSep);
        }

        if (size > 0) {
            buffer.append(tabApp);
            buffer.append("</").append(elem.getTagName()).append(">");
            buffer.append(lineSep);
        } else {
            buffer.append(lineSep);
        }
    }
    
    /**
     * Replace xml special characters with the their entity codes
     * @param xmlString The string to replace
     * @return the new replaced string
     */
    public static String replaceXmlSpecialChar(String xmlString) {
    	
    	if (xmlString == null) {
			return null;
		}
    	
    	// The ampersand must be replaced first, or the "&" in the entities added next would be
    	// escaped again.
    	xmlString = xmlString.replaceAll("\\&", "&amp;");
    	xmlString = xmlString.replaceAll("\\<", "&lt;");
    	xmlString = xmlString.replaceAll("\\>", "&gt;");
    	
    	return xmlString;
	}
    
    /**
     * Replace xml attribute special characters with the their entity codes
     * @param xmlString The string to replace
     * @return the new replaced string
     */
    public static String replaceXmlAttributeSpecialChar(String xmlString) {
    	
    	if (xmlString == null) {
			return null;
		}
    	
    	// The ampersand again comes first; quotes are also escaped so the result fits in either
    	// single- or double-quoted attributes.
    	xmlString = xmlString.replaceAll("\\&", "&amp;");
    	xmlString = xmlString.replaceAll("\\<", "&lt;");
    	xmlString = xmlString.replaceAll("\\>", "&gt;");
    	xmlString = xmlString.replaceAll("'", "&#39;");
    	xmlString = xmlString.replaceAll("\"", "&quot;");
    	
    	return xmlString;
	}

}
