package zalmerio.wizardsExt.log4j;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a log4j XML configuration (log4j.xml). The appenders, loggers and the root logger of the
 * XML are turned into the properties the same configuration has in the properties format, which
 * are then parsed as a log4j.properties file is.
 */
public class Log4jDomConfigurator extends Log4jPropertyConfigurator {

	static final String APPENDER_TAG = "appender";
	static final String APPENDER_REF_TAG = "appender-ref";
	static final String LAYOUT_TAG = "layout";
	static final String PARAM_TAG = "param";
	static final String ROOT_TAG = "root";
	static final String LOGGER_TAG = "logger";
	static final String CATEGORY_TAG = "category";
	static final String LEVEL_TAG = "level";
	static final String PRIORITY_TAG = "priority";

	@Override
	public void parseConfiguration() {
		InputStream input = null;
		try {
			input = getInputStream(file);
			if (input != null) {
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				docBuilderFactory.setValidating(false);
				// log4j.xml names log4j.dtd, which is not at hand: it is not loaded
				docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = docBuilder.parse(input);
				doc.getDocumentElement().normalize();
				doConfigure(toProperties(doc.getDocumentElement()));
			}
		} catch (Exception e) {
			logger.error("Could not read configuration file [" + file + "].", e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					logger.error("Could not close [" + file + "].", e);
				}
			}
		}
	}

	/**
	 * For example an appender "A1" of class FileAppender with param File and a PatternLayout gives
	 * log4j.appender.A1, log4j.appender.A1.File, log4j.appender.A1.layout and
	 * log4j.appender.A1.layout.ConversionPattern; a root logger at level INFO with appender A1
	 * gives log4j.rootLogger=INFO, A1.
	 */
	protected Properties toProperties(Element root) {
		Properties props = new Properties();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element elem = (Element) node;
			String tag = localName(elem);
			if (APPENDER_TAG.equals(tag)) {
				addAppender(props, elem);
			} else if (ROOT_TAG.equals(tag)) {
				props.setProperty(ROOT_LOGGER_PREFIX, getLoggerValue(elem));
			} else if (LOGGER_TAG.equals(tag) || CATEGORY_TAG.equals(tag)) {
				String name = elem.getAttribute("name");
				if (name != null && name.length() > 0) {
					props.setProperty(LOGGER_PREFIX + name, getLoggerValue(elem));
				}
			}
		}
		return props;
	}

	protected void addAppender(Properties props, Element appender) {
		String name = appender.getAttribute("name");
		if (name == null || name.length() == 0) {
			return;
		}
		String prefix = APPENDER_PREFIX + name;
		props.setProperty(prefix, appender.getAttribute("class"));
		NodeList children = appender.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element elem = (Element) node;
			String tag = localName(elem);
			if (PARAM_TAG.equals(tag)) {
				addParam(props, prefix, elem);
			} else if (LAYOUT_TAG.equals(tag)) {
				String layoutPrefix = prefix + ".layout";
				props.setProperty(layoutPrefix, elem.getAttribute("class"));
				NodeList params = elem.getChildNodes();
				for (int j = 0; j < params.getLength(); j++) {
					Node param = params.item(j);
					if (param.getNodeType() == Node.ELEMENT_NODE && PARAM_TAG.equals(localName((Element) param))) {
						addParam(props, layoutPrefix, (Element) param);
					}
				}
			}
		}
	}

	protected void addParam(Properties props, String prefix, Element param) {
		String name = param.getAttribute("name");
		if (name != null && name.length() > 0) {
			props.setProperty(prefix + "." + name, param.getAttribute("value"));
		}
	}

	/**
	 * The level (empty when none) followed by the referred appenders, separated by commas.
	 */
	protected String getLoggerValue(Element logger) {
		String level = "";
		StringBuilder refs = new StringBuilder();
		NodeList children = logger.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element elem = (Element) node;
			String tag = localName(elem);
			if (LEVEL_TAG.equals(tag) || PRIORITY_TAG.equals(tag)) {
				level = elem.getAttribute("value");
			} else if (APPENDER_REF_TAG.equals(tag)) {
				String ref = elem.getAttribute("ref");
				if (ref != null && ref.length() > 0) {
					refs.append(", ").append(ref);
				}
			}
		}
		return level + refs.toString();
	}

	/**
	 * The tag name without its namespace prefix ("log4j:appender" gives "appender").
	 */
	protected static String localName(Element elem) {
		String tag = elem.getTagName();
		int index = tag.indexOf(':');
		return index >= 0 ? tag.substring(index + 1) : tag;
	}
}
