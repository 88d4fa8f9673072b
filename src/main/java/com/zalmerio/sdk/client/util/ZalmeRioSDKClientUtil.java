/*
 * Static helpers for XML and file handling: building parsers and transformer factories, reading
 * and writing DOM documents, walking child elements, reading typed attributes with defaults,
 * loading classes by name and deleting files or directory trees with retries. The parser factory
 * turns off external entity resolution and merges CDATA into text. The transformer factory is
 * chosen once and cached in a public static field. The attribute readers return the caller's
 * default for a null element or a blank value, unless includeEmpty is set. The deleteFile
 * overloads all end in the six-argument form, filling in defaults such as three tries and 100 ms
 * pauses.
 */
package com.zalmerio.sdk.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZalmeRioSDKClientUtil {

	public static TransformerFactory transformerFactory = null;
	
	public static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory fact = createDocumentBuilderFactory();
		return fact.newDocumentBuilder();
	}

	/**
	 * The local factory starts as null, so every call builds a new factory. If a feature is not
	 * supported, the factory is still returned without it. Coalescing turns CDATA sections into
	 * ordinary text nodes.
	 */
	public static synchronized DocumentBuilderFactory createDocumentBuilderFactory() {
		DocumentBuilderFactory factory=null;
		if (factory == null) {
			factory = DocumentBuilderFactory.newInstance();
		}
		// Do not resolve external entities
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(ParserConfigurationException e) {}
		factory.setCoalescing(true);
		return factory;
	}
	
	/**
	 * Any failure, from a missing file to malformed XML, prints its stack trace and returns null;
	 * the stream is closed either way.
	 */
	public static Document parseXML(String path) {
		InputStream fi  = null;
		try {
			fi = new FileInputStream(path); 
			DocumentBuilder builder = ZalmeRioSDKClientUtil.createDocumentBuilder();
			return builder.parse(fi);
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if(fi != null) {
				try {
					fi.close();
				}
				catch(Exception ex) {}
			}
			
		}
	}
	
	/**
	 * Looks only at direct children, never deeper, and returns an empty list rather than null when
	 * nothing matches.
	 */
	public final static List getChildsElementsByTagName(Element elem,String tagName) {
		ArrayList result = new ArrayList();
		NodeList list = elem.getChildNodes();
		int size = list.getLength();
		for (int i=0; i<size; i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)n;
				if (e.getTagName().equals(tagName)) {
					result.add(e);
				}
			}
		}
		return result;
	}
	
	public final static List getChildsElements(Element elem) {
		ArrayList result = new ArrayList();
		NodeList list = elem.getChildNodes();
		int size = list.getLength();
		for (int i=0; i<size; i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)n;
				result.add(e);
			}
		}
		return result;
	}
	
	public final static Element getFirstElementByTagName(Element elem,String tagName) {
		if (elem ==null) return null;
		
		NodeList list = elem.getChildNodes();
		int size = list.getLength();
		for (int i=0; i<size; i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)n;
				if (e.getTagName().equals(tagName)) {
					return e;
				}
			}
		}
		return null;
	}	
	
	/**
	 * Unlike getFirstElementByTagName, this searches all descendants and returns the first in
	 * document order, so a matching grandchild inside an earlier child wins over a later direct
	 * child.
	 */
	public final static Element getElementByTagName(Element elem,String tagName) {
		if (elem ==null) return null;
		
		NodeList list = elem.getElementsByTagName(tagName);
		int size = list.getLength();
		if (size > 0) {
			return (Element)list.item(0);
		}
		return null;
	}		
		
	public final static List getElementsByTagName(Element elem,String tagName) {
		if (elem ==null) return null;
		
		ArrayList arrList = new ArrayList();
		NodeList list = elem.getElementsByTagName(tagName);
		int size = list.getLength();
		for (int i=0; i<size; i++) {
			arrList.add(list.item(i));
		}
		return arrList;
	}			
	
	/**
	 * Joins the node values of direct children only: text and CDATA contribute, while child
	 * elements have no node value and add nothing. For a element holding x, then b holding y, then
	 * z, the result is "xz". An element without children yields "".
	 */
	public static String getElementData(Element elem) {
		String value = "";
		if (elem ==null) return value;
		
		if (elem.hasChildNodes()) {
			NodeList list = elem.getChildNodes();
			StringBuffer buffer = new StringBuffer();
			int count = list.getLength();
			Node item = null;
			for ( int i = 0; i < count; i++ ) {
				item = list.item( i );
				String nodeVal = item.getNodeValue();
				if ( nodeVal != null ) {
					buffer.append( nodeVal );
				}
			}
			value = buffer.toString();		
		}
		return value;	
	}	
	
	//////////////////////////////////
	//
	// Attributes
	//
	//////////////////////////////////
	
	/**
	 * Gets the value of the attribute.  If the attribute does not exist or
	 * it is empty it returns the defaultValue.
	 */
	public static boolean getAttribute(Element elem,String attributeKey,boolean defaultValue) {
		// Blankness is judged after trimming, but any other value counts as true only when it is
		// exactly "true"; "TRUE" or "yes" give false, not the default.
		if (elem == null) return defaultValue;
		
	    String str = elem.getAttribute(attributeKey);
		if (str != null && str.trim().length() > 0) {
			return str.equals("true");
		}
		return defaultValue;
	}	
	
	/**
	 * Gets the value of the attribute.  If the attribute does not exist or
	 * it is empty it returns the defaultValue.
	 */
	public static int getAttribute(Element elem,String attributeKey,int defaultValue) {
		if (elem == null) return defaultValue;
		
	    String str = elem.getAttribute(attributeKey);
		// The blank test trims but Integer.parseInt does not, so " 5" throws, prints a trace and
		// yields the default.
		if (str != null && str.trim().length() > 0) {
			try {
				return Integer.parseInt(str);
			}
			catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}
	
	/**
	 * Gets the value of the attribute.  If the attribute does not exist or
	 * it is empty it returns the defaultValue.
	 */
	public static float getAttribute(Element elem,String attributeKey,float defaultValue) {
		if (elem == null) return defaultValue;
		
	    String str = elem.getAttribute(attributeKey);
		// Float.parseFloat accepts surrounding whitespace, so " 2.5" parses to 2.5; text such as
		// "abc" prints a trace and yields the default.
		if (str != null && str.trim().length() > 0) {
			try {
				return Float.parseFloat(str);
			}
			catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}		
	
	/**
	 * Gets the value of the attribute.  If the attribute does not exist or
	 * it is empty it returns the defaultValue.
	 */
	public static double getAttribute(Element elem,String attributeKey,double defaultValue) {
		if (elem == null) return defaultValue;
		
	    String str = elem.getAttribute(attributeKey);
		if (str != null && str.trim().length() > 0) {
			try {
				return Double.parseDouble(str);
			}
			catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}			
	
	/**
	 * Gets the value of the attribute.  If the attribute does not exist or
	 * it is empty it returns the defaultValue.
	 */
	public static long getAttribute(Element elem,String attributeKey,long defaultValue) {
		if (elem == null) return defaultValue;
		
	    String str = elem.getAttribute(attributeKey);
		if (str != null && str.trim().length() > 0) {
			try {
				return Long.parseLong(str);
			}
			catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}	
	
	/**
	 * Gets the value of the attribute.  If the attribute does not exist or
	 * it is empty it returns the defaultValue.
	 */
	public static String getAttribute(Element elem,String attributeKey,String defaultValue) {
		return getAttribute(elem,attributeKey,defaultValue,false);
	}
	
	/**
	 * Gets the value of the attribute.  If the attribute does not exist or
	 * it is empty it returns the defaultValue.  It if includeEmpty is set
	 * to true and the attribute is empty it will return "" instead of the defaultValue
	 */
	public static String getAttribute(Element elem, 
									  String attributeKey,
									  String defaultValue,
									  boolean includeEmpty) {
		if (elem == null) return defaultValue;
		
		String str = elem.getAttribute(attributeKey);
		// DOM getAttribute returns "" for a missing attribute, so with includeEmpty true an absent
		// attribute also yields "" rather than defaultValue. Returned values are not trimmed.
		if (str != null && (includeEmpty || str.trim().length() > 0)) {
			return str;
		}
		return defaultValue;
	}
	
	/**
	 * Public and lazily filled by getClassLoader; a caller can set it first to make createObject
	 * load classes through another loader.
	 */
	public static ClassLoader classLoader = null;
	
	public static ClassLoader getClassLoader() {
		if( classLoader == null ) {
			synchronized( ZalmeRioSDKClientUtil.class ) {
				if( classLoader == null ) {
					classLoader = ZalmeRioSDKClientUtil.class.getClassLoader();
				}
			}
		}
		return classLoader;
	}
	
	/**
	 * The named class needs an accessible no-argument constructor; failures to load or instantiate
	 * it propagate to the caller.
	 */
	public static Object createObject(String className) throws Exception {
		return ZalmeRioSDKClientUtil.getClassLoader().loadClass(className).newInstance();
	}
	
	/**
	 * Picks the factory on the first call and returns that same instance afterwards, so the
	 * fallback search in createTransformerFactory runs once per class loader.
	 */
	public static synchronized TransformerFactory getTransformerFactory() {
		if ( transformerFactory != null) return transformerFactory;
		
		transformerFactory = createTransformerFactory();
		return transformerFactory;
	}

	/**
	 * Tries the Xalan factory, then the JDK's internal XSLTC factory, then
	 * TransformerFactory.newInstance. Each named candidate is tested by building a transformer,
	 * and a throw moves the search on to the next option.
	 */
	public static TransformerFactory createTransformerFactory() {
		TransformerFactory factory = null;
		Class c = null;
		try {
			
			c = ZalmeRioSDKClientUtil.class.getClassLoader().loadClass("org.apache.xalan.processor.TransformerFactoryImpl");
			factory = (TransformerFactory)c.newInstance();
		
			factory.newTransformer(); // to test
		}
		catch(Throwable t) {
			c = null;
		}
		
		if (c==null) {
			try {
				c = ZalmeRioSDKClientUtil.class.getClassLoader().loadClass("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
				factory = (TransformerFactory)c.newInstance();
				factory.newTransformer(); // to test
			}
			catch(Throwable t) {
				c = null;
			}
			
		}

		if (factory == null) {
			factory = TransformerFactory.newInstance();
		}
		
		return factory;
	}
	
	public static void saveXml(Document doc, File file) throws Exception {
		TransformerFactory tFactory = getTransformerFactory();
		Transformer transformer = tFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		FileOutputStream fos = null;

		try {
			// The parent directory is checked, not created: a missing parent ends the call with an
			// exception before any file is opened.
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				throw new Exception("Failed to create parent directories for file "+file);
			}
			fos = new FileOutputStream(file);
			StreamResult result = new StreamResult(fos);
			// Indentation is requested, so the saved file is pretty-printed; how much whitespace
			// is added depends on the chosen factory.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(source, result);
		} 
		finally {
			if (fos!=null) {
				try { 
					fos.close();
					}
				catch(Exception ignored) {}
			}
		}
	}
	
	public static boolean deleteFile(File f) throws IOException {
		return deleteFile(f, true);
	}
	
	public static boolean deleteFile(File f,int numTries) throws IOException {
		return deleteFile(f, true,null, true, numTries,100);
	}
	
	public static boolean deleteFile(File f,boolean deleteSelf) throws IOException {
		return deleteFile(f, deleteSelf, null, true);
	}
	
	public static boolean deleteFile(File f,boolean deleteSelf,FilenameFilter filter) throws IOException {
		return deleteFile(f,deleteSelf,filter,true);
	}
	
	public static boolean deleteFile(File f,boolean deleteSelf,FilenameFilter filter,boolean recurse) throws IOException {
		return deleteFile(f,deleteSelf, filter,recurse,3, 100);
	}
	
	public static boolean deleteFile(File f,
									 boolean deleteSelf,
									 FilenameFilter filter,
									 boolean recurse,
									 int numTries,
									 int sleepInterval) throws IOException {
		if( f == null ) return false;
		
		boolean deleteOk = true;
		if( f.isDirectory() ) {
			// Delete all sub files and directories
			File[] files = filter != null ? f.listFiles(filter) : f.listFiles();
			if( files != null ) {
				for(int i=0; i<files.length; i++) {
					if (recurse || !files[i].isDirectory()) {
						// Children are deleted with the one-argument defaults, so each
						// subdirectory is emptied fully, with no filter and three tries, whatever
						// this call was given.
						boolean deleted = deleteFile(files[i]);
						if (!deleted) {
							deleteOk = false;
						}
					}
				}
			}
		}

		boolean exists = f.exists();
		if(deleteSelf) {
			int i = 0;
			// With numTries 3 and sleepInterval 100, up to three delete calls run, with a 100 ms
			// pause before the second and the third, so at most 200 ms of waiting. A path that no
			// longer exists skips the loop.
			while( exists && i < numTries ) {
				if( i > 0 ) {
					// Wait between attempts, that might prevent some file locks
					try { Thread.sleep(sleepInterval); } catch(Exception ex) {}
				}
				exists = !f.delete();
				i++;
			}
			if(exists) {
				System.out.println("Failed to delete file "+f);
			}
		}

		// True when every child was removed and, if deleteSelf is set, f is gone; with deleteSelf
		// false only the children count. A null file gives false, and a path that does not exist
		// gives true.
		return deleteOk && (!exists || !deleteSelf);
	}	
	
}
