/*
 * Holds one analyzer's settings read from an XML element: a key, a class key and a set of string
 * properties. setConfiguration fills these from the element's attributes and from the
 * AnalyzerProperty children of the first AnalyzerProperties element found under it.
 * getConfiguration builds nothing and returns null. The properties object is handed out by
 * reference, so callers see and share later changes.
 */
package zalmerio.eye.analytics.conf;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class AnalyzerConfiguration implements XmlCofingFile {
	public static final String ANALYZER_KEY_ATT = "analyzerKey";
	public static final String ANALYZER_CLASS_KEY_ATT = "analyzerClassKey";
	public static final String ANALYZER_PROPERTIES_TAG = "AnalyzerProperties";
	public static final String ANALYZER_PROPERTY_TAG = "AnalyzerProperty";
	public static final String ANALYZER_PROPERTY_KEY_ATT = "key";
	public static final String ANALYZER_PROPERTY_VALUE_ATT = "value";

	private String analyzerKey;
	private String analyzerClassKey;
	/**
	 * Starts empty, so getAnalyzerProperty returns null for any key until properties are
	 * configured or replaced.
	 */
	private Properties analyzerProperties = new Properties();

	public String getAnalyzerKey() {
		return analyzerKey;
	}

	public void setAnalyzerKey(String analyzerKey) {
		this.analyzerKey = analyzerKey;
	}

	public String getAnalyzerClassKey() {
		return analyzerClassKey;
	}

	public void setAnalyzerClassKey(String analyzerClassKey) {
		this.analyzerClassKey = analyzerClassKey;
	}

	public Properties getAnalyzerProperties() {
		return analyzerProperties;
	}

	public String getAnalyzerProperty(final String key) {
		return analyzerProperties.getProperty(key);
	}

	public void setAnalyzerProperties(Properties analyzerProperties) {
		this.analyzerProperties = analyzerProperties;
	}

	@Override
	public Element getConfiguration(final Document doc) {
		return null;
	}

	@Override
	public void setConfiguration(final Element elem) {
		// A null element leaves every field as it was.
		if (elem == null) {
			return;
		}

		// DOM getAttribute returns an empty string, not null, when the attribute is absent.
		setAnalyzerKey(elem.getAttribute(ANALYZER_KEY_ATT));
		setAnalyzerClassKey(elem.getAttribute(ANALYZER_CLASS_KEY_ATT));

		// getElementsByTagName searches all descendants, not just direct children; only the first
		// match is read.
		NodeList nl = elem.getElementsByTagName(ANALYZER_PROPERTIES_TAG);
		if (nl == null || nl.getLength() <= 0) {
			return;
		}

		Element analyzerPropertiesElement = (Element)nl.item(0);
		if (analyzerPropertiesElement == null) {
			return;
		}

		List analyzerPropertyElements = XMLUtil.getElementsByTagName(analyzerPropertiesElement, ANALYZER_PROPERTY_TAG);
		if (analyzerPropertyElements == null || analyzerPropertyElements.size() <= 0) {
			return;
		}

		Element analyzerPropertyElement = null;
		String key = null, value = null;
		for (int i=0; i<analyzerPropertyElements.size(); i++) {
			analyzerPropertyElement = (Element)analyzerPropertyElements.get(i);
			key = analyzerPropertyElement.getAttribute(ANALYZER_PROPERTY_KEY_ATT);
			value = analyzerPropertyElement.getAttribute(ANALYZER_PROPERTY_VALUE_ATT);
			// Properties are added on top of existing ones without clearing; a repeated key keeps
			// the last value read.
			analyzerProperties.setProperty(key, value);
		}
	}
}
