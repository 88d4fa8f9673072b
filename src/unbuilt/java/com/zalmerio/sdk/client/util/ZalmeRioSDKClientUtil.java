/*
 * Static helpers for reading and writing XML with the JAXP DOM and transform APIs, loading classes
 * by name, and deleting file trees. Parsing runs parseXML, then createDocumentBuilder, then
 * createDocumentBuilderFactory, and the element and attribute readers walk the result, falling
 * back to defaults instead of throwing. Two public static fields are shared by all callers:
 * classLoader, filled by getClassLoader for createObject, and transformerFactory, built once for
 * saveXml. Every deleteFile overload ends in the six-argument form.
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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZalmeRioSDKClientUtil {

	public static DocumentBuilder createDocumentBuilder()
			throws ParserConfigurationException {

		DocumentBuilderFactory factory = createDocumentBuilderFactory();
		DocumentBuilder builder = factory.newDocumentBuilder();

		return builder;
	}

	/**
	 * A new factory is made on every call; the method lock only serializes its creation and
	 * configuration.
	 */
	public static synchronized DocumentBuilderFactory createDocumentBuilderFactory() {
		DocumentBuilderFactory factory = null;

		if (factory == null) {
			factory = DocumentBuilderFactory.newInstance();
		}
		factory.setCoalescing(true);

		// do not resolve external entities or external DTDs while parsing
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser implementation
		}

		return factory;
	}

	/**
	 * Returns null on any failure, including a missing file or malformed XML, after printing the
	 * stack trace, so callers must check for null.
	 */
	public static Document parseXML(String path) {

		InputStream input = null;
		try {
			input = new FileInputStream(path);

			DocumentBuilder builder = createDocumentBuilder();
			Document doc = builder.parse(input);
			return doc;
		} catch (Exception e) {

			e.printStackTrace();
			
			return null;
		} finally {
			// When the FileInputStream constructor throws, input is still null, and the exception
			// from close is caught and ignored below.
			try {
				input.close();
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Only direct children are checked, by exact tag name including any prefix; elem must not be
	 * null, and an empty list means no match.
	 */
	public static final List getChildsElementsByTagName(Element elem,
			String tagName) {

		List result = new ArrayList();

		NodeList list = elem.getChildNodes();
		int size = list.getLength();

		for (int i = 0; i < size; i++) {

			Node node = list.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				if (e.getTagName().equals(tagName)) {

					result.add(e);
				}
			}
		}

		return result;
	}
	
	public static final List getChildsElements(Element elem) {

		List result = new ArrayList();

		NodeList list = elem.getChildNodes();
		int size = list.getLength();

		for (int i = 0; i < size; i++) {

			Node node = list.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				
					result.add(e);
				
			}
		}

		return result;
	}

	/**
	 * Searches only direct children and returns the first match, or null when elem is null or
	 * nothing matches.
	 */
	public static final Element getFirstElementByTagName(Element elem,
			String tagName) {
		if (elem == null) {

			return null;
		}

		NodeList list = elem.getChildNodes();
		int size = list.getLength();

		for (int i = 0; i < size; i++) {

			Node node = list.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				if (e.getTagName().equals(tagName)) {

					return e;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike getFirstElementByTagName, this uses the DOM descendant search, so the first match in
	 * document order at any depth is returned, and "*" matches every element.
	 */
	public static final Element getElementByTagName(Element elem, String tagName) {

		if (elem == null) {

			return null;
		}

		NodeList list = elem.getElementsByTagName(tagName);
		int size = list.getLength();

		if (size > 0) {
			return (Element) list.item(0);
		}

		return null;
	}

	/**
	 * Returns null only for a null elem; with no matches the list is empty, and matches come from
	 * all depths in document order.
	 */
	public static final List getElementsByTagName(Element elem, String tagName) {

		if (elem == null) {
			return null;
		}

		ArrayList arrList = new ArrayList();

		NodeList list = elem.getElementsByTagName(tagName);
		int size = list.getLength();

		for (int i = 0; i < size; i++) {

			arrList.add(list.item(i));
		}

		return arrList;
	}
	
	/**
	 * Joins the node values of direct children only: text, CDATA and comment text are appended,
	 * while child elements have a null value and are skipped. For <a>x<b>y</b>z</a> the result is
	 * "xz".
	 */
	public static String getElementData(Element elem) {

		String value = "";

		if (elem == null) {

			return value;
		}

		if (elem.hasChildNodes()) {
			NodeList list = elem.getChildNodes();
			StringBuffer buffer = new StringBuffer();

			int count = list.getLength();

			Node item = null;
			for (int i = 0; i < count; i++) {
				item = list.item(i);

				String nodeVal = item.getNodeValue();
				if (nodeVal != null) {

					buffer.append(nodeVal);
				}

			}

			value = buffer.toString();
		}

		return value;
	}
	
	/**
	 * DOM returns "" for a missing attribute, so blank or absent values give defaultValue. Only
	 * the exact string "true" yields true; "TRUE", "yes" or " true" yield false.
	 */
	public static boolean getAttribute(Element elem, String attributeKey,
			boolean defaultValue) {
		if (elem == null) {

			return defaultValue;
		}

		String str = elem.getAttribute(attributeKey);
		if (str != null && str.trim().length() > 0) {

			return str.equals("true") ? true : false;
		}
		return defaultValue;
	}

	/**
	 * The value is parsed untrimmed, so "5" gives 5 but " 5" or "5.0" prints a stack trace and
	 * returns defaultValue.
	 */
	public static int getAttribute(Element elem, String attributeKey,
			int defaultValue) {
		if (elem == null) {

			return defaultValue;
		}

		String str = elem.getAttribute(attributeKey);
		if (str != null && str.trim().length() > 0) {

			try {
				int i = Integer.parseInt(str);

				return i;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}
	
	/**
	 * Float.parseFloat accepts surrounding whitespace and forms like "1e3"; other text falls back
	 * to defaultValue.
	 */
	public static float getAttribute(Element elem, String attributeKey,
			float defaultValue) {
		if (elem == null) {

			return defaultValue;
		}

		String str = elem.getAttribute(attributeKey);
		if (str != null && str.trim().length() > 0) {

			try {
				float i = Float.parseFloat(str);

				return i;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}
	
	public static double getAttribute(Element elem, String attributeKey,
			double defaultValue) {
		if (elem == null) {

			return defaultValue;
		}

		String str = elem.getAttribute(attributeKey);
		if (str != null && str.trim().length() > 0) {

			try {
				double i = Double.parseDouble(str);

				return i;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}
	
	public static long getAttribute(Element elem, String attributeKey,
			long defaultValue) {
		if (elem == null) {

			return defaultValue;
		}

		String str = elem.getAttribute(attributeKey);
		if (str != null && str.trim().length() > 0) {

			try {
				long i = Long.parseLong(str);

				return i;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}
	
	public static String getAttribute(Element elem, String attributeKey,
			String defaultValue) {

		return getAttribute(elem, attributeKey, defaultValue, false);
	}

	/**
	 * With includeEmpty true, an absent attribute returns "" because DOM yields "" for it, so
	 * defaultValue is used only for a null elem.
	 */
	public static String getAttribute(Element elem, String attributeKey,
			String defaultValue, boolean includeEmpty) {

		if (elem == null) {

			return defaultValue;
		}

		String str = elem.getAttribute(attributeKey);
		if (str != null && (includeEmpty || str.trim().length() > 0)) {

			return str;
		}
		return defaultValue;
	}
	
	public static ClassLoader classLoader = null;

	/**
	 * Double-checked locking fills the field once with this class's own loader, unless a loader
	 * was assigned to it beforehand.
	 */
	public static ClassLoader getClassLoader() {

		if (classLoader == null) {

			synchronized (ZalmeRioSDKClientUtil.class) {

				if (classLoader == null) {

					classLoader = ZalmeRioSDKClientUtil.class.getClassLoader();
				}
			}
		}

		return classLoader;
	}

	/**
	 * The class needs an accessible no-argument constructor; load, access and constructor
	 * exceptions pass to the caller.
	 */
	public static Object createObject(String className) throws Exception {
		Object obj = getClassLoader().loadClass(className)
				.getDeclaredConstructor().newInstance();

		return obj;
	}
	
	public static TransformerFactory transformerFactory = null;

	public static synchronized TransformerFactory getTransformerFactory() {
		if (transformerFactory != null) {

			return transformerFactory;
		}

		transformerFactory = createTransformerFactory();

		return transformerFactory;
	}

	/**
	 * Tries the Xalan implementation, then the JDK's internal XSLTC one, and finally the JAXP
	 * default lookup; any Throwable, such as a missing class, moves on to the next choice.
	 */
	public static TransformerFactory createTransformerFactory() {
		TransformerFactory factory = null;
		Class clazz = null;

		try {

			clazz = ZalmeRioSDKClientUtil.class.getClassLoader().loadClass(
					"org.apache.xalan.processor.TransformerFactoryImpl");

			factory = (TransformerFactory) clazz.getDeclaredConstructor().newInstance();
			factory.newTransformer(); // just check for its validity
		} catch (Throwable t) {

			clazz = null;
		}

		if (clazz == null) {

			try {

				clazz = ZalmeRioSDKClientUtil.class
						.getClassLoader()
						.loadClass(
								"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");

				factory = (TransformerFactory) clazz.getDeclaredConstructor().newInstance();
				factory.newTransformer(); // just check for its validity
			} catch (Throwable t) {

				clazz = null;
			}
		}

		if (factory == null) {

			factory = TransformerFactory.newInstance();
		}

		return factory;
	}
	
	/**
	 * The transformer is built before the file is touched, so configuration errors leave no file
	 * behind. Missing parent directories are created, output is indented, and the stream is closed
	 * even when transform fails.
	 */
	public static void saveXml(Document doc, File file) throws Exception {

		TransformerFactory tFactory = ZalmeRioSDKClientUtil.getTransformerFactory();
		Transformer transformer = tFactory.newTransformer();

		DOMSource source = new DOMSource(doc);
		FileOutputStream fos = null;
		try {

			File parent = file.getAbsoluteFile().getParentFile();

			if (parent != null && !parent.exists() && !parent.mkdirs()) {

				throw new Exception("Failed to create parent directories for file " + file);
			}

			fos = new FileOutputStream(file);

			StreamResult result = new StreamResult(fos);

			transformer.setOutputProperty(
					javax.xml.transform.OutputKeys.INDENT, "yes");

			transformer.transform(source, result);
		} finally {
			if (fos != null) {
				try {
					fos.close();

				} catch (Exception e) {

				}
			}
		}
	}
	
	/**
	 * delete a file and any files contained under it. will only delete
	 * sub-directories if recurse is true.
	 * 
	 * @param f
	 *            the File or directory to delete
	 * @return true if the file was successfully deleted
	 */
	public static boolean deleteFile(File f) throws IOException {
		// Deletes f itself, recursing with no filter and up to 3 attempts 100 ms apart.
		return deleteFile(f, true);
	}

	public static boolean deleteFile(File f, int numTries) throws IOException {
		return deleteFile(f, true, null, true, numTries, 100);
	}

	/**
	 * delete a file and any files contained under it. will only delete
	 * sub-directories if recurse is true.
	 * 
	 * @param f
	 *            the File or directory to delete
	 * @param deleteSelf
	 *            true if need to delete this file.
	 * @return true if the file was successfully deleted
	 */
	public static boolean deleteFile(File f, boolean deleteSelf)
			throws IOException {
		return deleteFile(f, deleteSelf, null, true);
	}

	public static boolean deleteFile(File f, boolean deleteSelf,
			FilenameFilter filter) throws IOException {
		return deleteFile(f, deleteSelf, filter, true);
	}

	public static boolean deleteFile(File f, boolean deleteSelf,
			FilenameFilter filter, boolean recurse) throws IOException {
		return deleteFile(f, deleteSelf, filter, recurse, 3, 100);
	}

	/**
	 * Each listed child is removed with deleteFile(File), which recurses and retries 3 times.
	 * Filter and recurse only choose which of f's entries are visited; numTries and sleepInterval
	 * apply only to f.
	 */
	public static boolean deleteFile(File f, boolean deleteSelf,
			FilenameFilter filter, boolean recurse, int numTries,
			int sleepInterval) throws IOException {
		if (f == null) {
			return false;
		}
		boolean deleteOk = true;
		if (f.isDirectory()) {
			File[] files = filter != null ? f.listFiles(filter) : f
					.listFiles();
			// listFiles returns null on an I/O error, which is treated as having no children.
			if (files != null) {

				for (int i = 0; i < files.length; i++) {
					if (recurse) {
						boolean deleted = deleteFile(files[i]);
						if (!deleted) {
							deleteOk = false;
						}
					} else {
						// Without recursion, subdirectories are left in place, so deleting f
						// itself then fails because it is not empty.
						if (!files[i].isDirectory()) {
							boolean deleted = deleteFile(files[i]);
							if (!deleted) {
								deleteOk = false;
							}
						}
					}
				}
			}
		}

		boolean exists = f.exists();
		if (deleteSelf) {
			// The first attempt runs at once and each later one waits sleepInterval ms: 3 tries at
			// 100 ms means up to 200 ms of waiting. A missing f skips the loop, while numTries 0
			// reports an existing f as failed.
			for (int i = 0; exists && i < numTries; i++) {
				if (i > 0) {

					try {
						Thread.sleep(sleepInterval);
					} catch (Exception e) {

					}
				}
				exists = !f.delete();
			}

			if (exists) {
				System.out.println("Failed to delete file " + f);
			}
		}

		// Fails if any child failed, or if f was meant to be deleted but still exists; && binds
		// before ||.
		if (!deleteOk || exists && deleteSelf) {
			return false;
		}
		return true;
	}
}
