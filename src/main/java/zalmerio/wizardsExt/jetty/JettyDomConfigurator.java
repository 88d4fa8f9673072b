/*
 * Reads a Jetty XML configuration file and turns each request-log declaration and output-stream
 * log-sink declaration it finds into a JettyInfo carrying a file directory, a file-name pattern
 * and a line pattern, which is appended to the inherited list. parseConfiguration opens the file
 * and hands it to doConfigure, which builds a DOM and runs the request-log search before the
 * log-sink search. Each search narrows step by step from an outer element to a New element of one
 * exact class. updateFilePath resolves every log path against getRootDirectory, which falls back
 * to two levels above the configuration file.
 */
package zalmerio.wizardsExt.jetty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.FactoryConfigurationError;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class JettyDomConfigurator extends WizardConfigurator {
	static Logger logger = Logger.getLogger(JettyDomConfigurator.class);

	/**
	 * Token that marks a date in a log file name; updateFilePath turns it into a date field of the
	 * file-name pattern.
	 */
	private static final String YYYY_MM_DD = "yyyy_mm_dd";

	protected static final String SET_ELE = "Set";

	protected static final String NEW_ELE = "New";

	protected static final String CALL_ELE = "Call";

	protected static final String ARG_ELE = "Arg";

	protected static final String NAME_ATT = "name";

	protected static final String CLASS_ATT = "class";

	/**
	 * Failures are logged, not thrown. FactoryConfigurationError is an Error, so it needs its own
	 * catch. When getInputStream yields null the list simply stays empty.
	 */
	public void parseConfiguration() {
		InputStream input = null;
		try {
			// The list is reset before parsing, so results of an earlier call are dropped and a
			// failed parse leaves it empty.
			list = new ArrayList();
			input = getInputStream(file);
			if (input != null) {
				InputSource inputSource = new InputSource(input);
				doConfigure(inputSource);
			}
		} catch (Exception e) {
			logger.error("Could not open [" + file + "].", e);
		} catch (FactoryConfigurationError fce) {
			logger.error("problem in parsing configuration ", fce);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				logger.error("Could not close [" + file + "].", e);
			}
		}

	}

	protected void doConfigure(InputSource inputSource) throws Exception {
		DocumentBuilder docBuilder = XMLUtil.createDocumentBuilder();
		Document doc = docBuilder.parse(inputSource);

		// This order decides the list order: request-log entries come before log-sink entries.
		parseRequestLog(doc);
		parseLog(doc);
	}

	protected void parseLog(Document doc) throws Exception {
		// getElementsByTagName returns every descendant in document order, so Call elements nested
		// at any depth are checked. A missing class attribute does not match.
		NodeList list = doc.getElementsByTagName(CALL_ELE);
		int num = list.getLength();
		for (int i = 0; i < num; i++) {
			Element elem = (Element) list.item(i);
			String name = elem.getAttribute(CLASS_ATT);
			if (name != null && name.equals("org.mortbay.util.Log")) {
				parseLog(elem);
			}
		}
	}

	protected void parseLog(Element element) throws Exception {
		// Searches all descendants of the matched Call at any depth, so the New element may sit
		// inside nested Call and Arg elements.
		NodeList list = element.getElementsByTagName(NEW_ELE);
		int num = list.getLength();
		for (int i = 0; i < num; i++) {
			Element elem = (Element) list.item(i);
			String name = elem.getAttribute(CLASS_ATT);
			if (name != null
					&& name.equals("org.mortbay.util.OutputStreamLogSink")) {
				parseOutputStreamLogSink(elem);
			}
		}

	}

	/**
	 * We are looking for
	 * 
	 * <Set name="RequestLog">
	 * 
	 * @param doc
	 * @throws Exception
	 */
	protected void parseRequestLog(Document doc) throws Exception {
		// Matches Set elements anywhere in the document whose name is exactly RequestLog; each one
		// is searched for an NCSA request log.
		NodeList list = doc.getElementsByTagName(SET_ELE);
		int num = list.getLength();
		for (int i = 0; i < num; i++) {
			Element elem = (Element) list.item(i);
			String name = elem.getAttribute(NAME_ATT);
			if (name != null && name.equals("RequestLog")) {
				parseRequestLog(elem);
			}
		}
	}

	/**
	 * We are looking for
	 * 
	 * <New class="org.mortbay.http.NCSARequestLog">
	 * 
	 * @param element
	 * @throws Exception
	 */
	protected void parseRequestLog(Element element) throws Exception {
		NodeList list = element.getElementsByTagName(NEW_ELE);
		int num = list.getLength();
		for (int i = 0; i < num; i++) {
			Element elem = (Element) list.item(i);
			String name = elem.getAttribute(CLASS_ATT);
			if (name != null && name.equals("org.mortbay.http.NCSARequestLog")) {
				parseNCSARequestLog(elem);
			}
		}
	}

	/**
	 * To parse;
	 * 
	 * <Call name="addLogAppender"> <Arg> <New
	 * class="org.mortbay.http.NCSARequestLog"> <Arg>/tmp/eye-
	 * ext/TestWebServerRequest_httpd.log</Arg> <Set
	 * name="RetainDays">90</Set><Set name="Append">true</Set> <Set
	 * name="ExtendedMode">true</Set><Set
	 * name="LogDateFormat">dd/MMM/yyyy:hh:mm:ss Z</Set> <Set
	 * name="LogTimeZone">GMT</Set> </New></Arg> </Call>
	 * 
	 * @param element
	 * @throws Exception
	 */
	protected void parseNCSARequestLog(Element element) throws Exception {
		JettyInfo info = new JettyInfo();
		boolean extended = false;
		// We are looking for Arg of new for fileName
		NodeList listElem = element.getElementsByTagName(ARG_ELE);
		int num = listElem.getLength();
		if (num > 0) {
			Element elem = (Element) listElem.item(0);
			updateFilePath(elem, info);
		}
		// also looking for set
		listElem = element.getElementsByTagName(SET_ELE);
		num = listElem.getLength();
		// Defaults for parsing and printing the date field. A logDateFormat Set replaces both with
		// the same value, so the output keeps the zone part. With the defaults the field reads
		// {date,dd/MMM/yyyy:hh:mm:ss Z;dd/MMM/yyyy:hh:mm:ss}.
		String dateFormat = "dd/MMM/yyyy:hh:mm:ss Z";
		String outputFormat = "dd/MMM/yyyy:hh:mm:ss";
		for (int i = 0; i < num; i++) {
			Element elem = (Element) listElem.item(i);
			String name = elem.getAttribute(NAME_ATT);
			if (name != null) {
				if (name.equals("filename")) {
					updateFilePath(elem, info);
				} else if (name.equalsIgnoreCase("extended")) {
					// An empty Set has no first child. The resulting exception ends the whole
					// parse and is logged by parseConfiguration.
					String extendedStr = elem.getFirstChild().getNodeValue();
					if (extendedStr != null && extendedStr.equals("true")) {
						extended = true;
					}
				} else if (name.equalsIgnoreCase("logDateFormat")) {
					dateFormat = elem.getFirstChild().getNodeValue();
					outputFormat = dateFormat;
				}
			}
		}

		// Fields follow the common request-log layout: client IP, user, bracketed date, quoted
		// method, URI and version, then status and length.
		String zalmerioPattern =
			"{string,IP} - {string,User} [{date," + dateFormat + ";"
				+ outputFormat + "}] \"{string,Method" + "} {string,URI} "
				+ "{string,Version}\" {string,Status"
				+ "} {string,Length} ";

		// Extended mode adds a quoted referer and a quoted user agent after the length.
		if (extended) {
			zalmerioPattern += "\"{string,Referer}\" \"{string,Agent}\"";
		}
		info.setPattern(zalmerioPattern);

		String name = "Request Log";
		info.setName(name);
		info.setDescription("");

		// isValid comes from the base class; only entries that pass it are kept.
		if (info.isValid()) {
			list.add(info);
		}
	}

	/**
	 * To parse;
	 * 
	 * <Call class="org.mortbay.util.Log"> <Call name="add">
	 * <Arg>org.mortbay.log.Slf4jLog</Arg> </Call> <Call name="instance">
	 * <Call name="add"> <Arg> <New class="org.mortbay.util.OutputStreamLogSink">
	 * <Set name="filename">/tmp/eye-ext/log_TestWebServer.log</Set> <Set
	 * name="options">stLT</Set> <Set
	 * name="logTimeStamps">true</Set><Set name="logLabels">true</Set>
	 * <!-- <Set name="logStackTrace">true</Set><Set name="logStackSize">true</Set> -->
	 * <Set name="logDateFormat">dd HH:mm:ss.SSS</Set> </New> </Arg> </Call>
	 * </Call>
	 * 
	 * @param element
	 * @throws Exception
	 */
	protected void parseOutputStreamLogSink(Element element) throws Exception {
		JettyInfo info = new JettyInfo();
		// We are looking for Arg of new for fileName
		NodeList listElem = element.getElementsByTagName(ARG_ELE);
		int num = listElem.getLength();
		if (num > 0) {
			Element elem = (Element) listElem.item(0);
			updateFilePath(elem, info);
		}
		// also looking for set
		listElem = element.getElementsByTagName(SET_ELE);
		num = listElem.getLength();
		// Default option letters, used when no options Set is present.
		String options = "stLT";
		String dateFormat = "hh:mm:ss.SSS";
		for (int i = 0; i < num; i++) {
			Element elem = (Element) listElem.item(i);
			String name = elem.getAttribute(NAME_ATT);
			if (name != null) {
				if (name.equals("filename")) {
					updateFilePath(elem, info);
				} else if (name.equals("options")) {
					options = elem.getFirstChild().getNodeValue();
				}
			}
		}
		// Each letter turns one field on, and case matters: t is the date and T the priority. For
		// stLT the date, priority, line info and stack size are on, while stack trace and one-line
		// are off.
		boolean isUsingDate = options.indexOf("t") >= 0;
		boolean isUsingPriority = options.indexOf("T") >= 0;
		boolean isUsingLineInfo = options.indexOf("L") >= 0;
		boolean isUsingStackSize = options.indexOf("s") >= 0;
		boolean isUsingStackTrace = options.indexOf("S") >= 0;
		boolean isUsingOneLine = options.indexOf("O") >= 0;

		// This second pass runs after all option letters are read, so explicit boolean Sets win no
		// matter where they appear. For example, options stLT together with logTimeStamps false
		// drops the date.
		for (int i = 0; i < num; i++) {
			Element elem = (Element) listElem.item(i);
			String name = elem.getAttribute(NAME_ATT);
			if (name != null) {
				if (name.equals("logDateFormat")) {
					dateFormat = elem.getFirstChild().getNodeValue();
				} else if (name.equals("logLabels")) {
					isUsingLineInfo =
						elem.getFirstChild().getNodeValue().equals("true");
				} else if (name.equals("logStackSize")) {
					isUsingStackSize =
						elem.getFirstChild().getNodeValue().equals("true");
				} else if (name.equals("logStackTrace")) {
					isUsingStackTrace =
						elem.getFirstChild().getNodeValue().equals("true");
				} else if (name.equals("logTags")) {
					isUsingPriority =
						elem.getFirstChild().getNodeValue().equals("true");
				} else if (name.equals("logOneLine")) {
					isUsingOneLine =
						elem.getFirstChild().getNodeValue().equals("true");
				} else if (name.equals("logTimeStamps")) {
					isUsingDate =
						elem.getFirstChild().getNodeValue().equals("true");
				}
			}
		}
		// Fields are joined in a fixed order. With the defaults the result is the date, then the
		// priority, then [{string,Thread}]{string,Method}({string,File}), then {number}>, then the
		// message.
		String zalmerioPattern = "";
		if (isUsingDate) {
			zalmerioPattern += "{date," + dateFormat + "} ";
		}
		if (isUsingPriority) {
			zalmerioPattern +=
				"{priority,DEBUG  ;EVENT  ;WARN!! ;ASSERT ;FAIL!! } ";
		}
		if (isUsingLineInfo) {
			zalmerioPattern += "[{string,Thread}]"
				+ "{string,Method}({string,File})";
		}
		if (isUsingStackSize) {
			zalmerioPattern += "{number}>";
		}
		zalmerioPattern += " {string,Message}";
		if (isUsingStackTrace) {
			zalmerioPattern += "{eol}{string,Stack}";
		}
		info.setPattern(zalmerioPattern);

		String name = "Output Stream Log";
		info.setName(name);
		info.setDescription("");

		if (info.isValid()) {
			list.add(info);
		}
	}

	protected boolean updateFilePath(Element elem, JettyInfo info) {
		String filepath = null;
		// When the element mixes text with child elements, such as a property lookup followed by a
		// relative path, the last text node wins.
		NodeList fileNameList = elem.getChildNodes();
		int numChilds = fileNameList.getLength();
		for (int j = 0; j < numChilds; j++) {
			Node child = fileNameList.item(j);
			if (child.getNodeType() == Node.TEXT_NODE) {
				filepath = child.getNodeValue();
			}
		}
		if (filepath != null && filepath.length() > 0) {

			File rootDir = getRootDirectory();
			File targetFile = null;
			if (rootDir != null) {
				// An absolute path standing alone is used as given; one that follows a property
				// (jetty.home) or a relative one is resolved against the root.
				targetFile = new File(filepath).isAbsolute() && elem.getElementsByTagName("*").getLength() == 0
						? new File(filepath) : new File(rootDir, filepath);
			}

			String dir = targetFile.getParent();
			if (dir != null) {
				info.setFileDir(dir);
			}
			String fileName = targetFile.getName();
			String filePattern = fileName;
			// For example, request_yyyy_mm_dd.log becomes request_{date,yyyy_mm_dd}.log{string},
			// so the trailing field matches any suffix.
			if (fileName.indexOf(YYYY_MM_DD) >= 0) {
				filePattern = ZalmerioUtil.replaceAll(fileName, YYYY_MM_DD,
						"{date," + YYYY_MM_DD + "}");
				filePattern += "{string}";
			}
			info.setFileNamePattern(filePattern);

			// True only when non-empty text was found; the callers in this class ignore the
			// result.
			return true;
		}
		return false;
	}

	@Override
	public File getRootDirectory() {
		// The fallback goes to the parent of the configuration file's folder. For example,
		// /opt/jetty/etc/jetty.xml gives /opt/jetty. Each step is taken only when a parent exists,
		// so a short path stops early.
		File rootDir = super.getRootDirectory();
		if (rootDir == null) {
			rootDir = new File(file);
			if (rootDir.getParentFile() != null) {
				rootDir = rootDir.getParentFile();
			}
			if (rootDir.getParentFile() != null) {
				rootDir = rootDir.getParentFile();
			}
		}

		return rootDir;
	}
}
