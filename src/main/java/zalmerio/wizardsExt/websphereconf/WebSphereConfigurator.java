/*
 * Reads an XML configuration file and turns each log file it names into an entry in the inherited
 * list. parseConfiguration builds a DOM with external entities turned off and hands the root to
 * parseRoot, where useLog4J picks one of two paths. On the Log4J path, configuration, gbean and
 * attribute elements lead to a Log4J file, and a Log4J configurator parses it. On the other path,
 * services, stream-redirect and processDefinitions elements are read as a server.xml. On that path
 * each file path goes through replaceWithEnvVariable and gets a {string} file-name pattern;
 * insertLogInfoToList then keeps only the WebSphereInfo entries that pass isValid. The inherited
 * file, list, parentModuleInfo and wizardInfo are shared by all the methods, so they must be set
 * before parsing.
 */
package zalmerio.wizardsExt.websphereconf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.util.XMLUtil;
import zalmerio.wizardsExt.log4j.Log4jDomConfigurator;
import zalmerio.wizardsExt.log4j.Log4jInfo;
import zalmerio.wizardsExt.log4j.Log4jPropertyConfigurator;

/**
 * This class will parse a WebSphere server.xml file and extract log information.
 * This wizard also uses Log4J config files, it will let the Log4J configurators do the parsing. 
 *  
 */

public class WebSphereConfigurator extends WizardConfigurator {

    /**
     * Only parseConfiguration and parseAttributeElement write here; the format branches report to
     * the inherited log instead.
     */
    protected static Logger logger = Logger.getLogger(WebSphereConfigurator.class);

    static final String CONFIGURATION_TAG = "configuration";

    static final String GBEAN_TAG = "gbean";

    static final String ATTRIBUTE_TAG = "attribute";

    static final String NAME_ATTR = "name";

    static final String CONFIG_FILE_NAME_ATTR = "configFileName";

    /**
     * In Log4J mode, only configuration elements whose name attribute equals this exact string are
     * followed.
     */
    static final String CONFIGURATION_NAME = "geronimo/j2ee-system/1.0/car";

    /**
     * Fallback for missing attributes, an empty application directory, and the empty value given
     * to the Geronimo base-dir variable.
     */
    static final String DEFAULT_STRING = "";

    /**
     * A config file name ending in this, case-sensitive, goes to the DOM configurator; any other
     * name goes to the property configurator.
     */
    static final String XML_TYPE = ".xml";

    /**
     * Delegation to a Log4J configurator happens only when WizardManager returns wizard info for
     * this id.
     */
    static final String LOG4J_WIZARD_ID = "system_log4j";

    static final String LOG4J_DOM_CONFIGUTATOR =
        "zalmerio.wizardsExt.log4j.Log4jDomConfigurator";

    static final String LOG4J_CONFIGUTATOR =
        "zalmerio.wizardsExt.log4j.Log4jPropertyConfigurator";

    /**
     * Repository info id applied to every entry the Log4J configurator returns.
     */
    static final String GENERIC_LOG_REP_INFO_ID = "websphereGenericLog";

    static final String SERVICES_TAG = "services";

    static final String ERROR_STREAM_REDIRECT_TAG = "errorStreamRedirect";

    static final String OUTPUT_STREAM_REDIRECT_TAG = "outputStreamRedirect";

    static final String PROCESS_DEFINITIONS_TAG = "processDefinitions";

    /**
     * Read from each services element to pick its parser; the values are compared exactly, so a
     * type with different case matches nothing.
     */
    static final String TYPE_ATT = "xmi:type";

    /**
     * Together with the next two constants, these are the only service types that parseServerXml
     * dispatches; services elements of any other type are skipped.
     */
    static final String TRACE_SERVICE_TYPE = "traceservice:TraceService";

    static final String LOGGING_SERVICE_TYPE = "loggingservice.ras:RASLoggingService";

    static final String ACCESS_LOGGING_SERVICE_TYPE =
        "loggingservice.http:HTTPAccessLoggingService";

    /**
     * Whether the configuration refers to a Log4J configuration file
     * instead of being parsed as a server.xml file.
     */
    protected boolean useLog4J = true;

    /**
     * Parse the config file.
     */
    @Override
    public void parseConfiguration() {
        // Declared outside the try so the finally block can close it whatever happens inside.
        InputStream input = null;
        try {
            // Reset on every call so entries from an earlier parse do not carry over. If parsing
            // later fails, entries added before the failure stay in the list.
            list = new ArrayList<>();
            // A null stream means nothing is parsed and the list stays empty.
            input = this.getInputStream(file);
            if (input != null) {
                DocumentBuilderFactory docBuilderFactory =
                    DocumentBuilderFactory.newInstance();
                // keep external entities out of the configuration
                docBuilderFactory.setFeature(
                        "http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature(
                        "http://xml.org/sax/features/external-parameter-entities", false);
                // With expansion off, entity reference nodes stay in the tree instead of being
                // replaced by their text.
                docBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder =
                    docBuilderFactory.newDocumentBuilder();

                // Now parse the document
                Document doc = docBuilder.parse(input);

                // merge adjacent text nodes and remove empty ones
                doc.getDocumentElement().normalize();
                // From here the work goes down the Log4J path or the server.xml path, depending on
                // useLog4J.
                parseRoot(doc.getDocumentElement());
            }
        } catch (Exception e) {
            // Any failure in building the parser, reading, parsing or the branch methods is
            // logged, not rethrown; callers see only what is in list.
            logger.error("Failed to parse configuration of file " + file, e);
        } finally {
            // A failure to close is logged and does not affect the entries already collected.
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Could not close [" + file + "].", e);
                }
        }
    }

    /**
     * Parse the root node of the configuration file. 
     * It will determine whether we have to use Log4J configurators to parse or not. 
     *
     * @param rootElement
     */
    protected void parseRoot(Element rootElement) {
        // The flag is read at parse time, so setUseLog4J has to be called before
        // parseConfiguration.
        if (useLog4J) {
            // Every matching configuration element calls parseConfigurationElement. Each call that
            // reaches a Log4J configurator replaces list, so only the last such match's entries
            // survive.
            List configurationsList =
                XMLUtil.getElementsByTagName(rootElement, CONFIGURATION_TAG);
            String nameAtt = DEFAULT_STRING;
            Element currentElement = null;
            for (Iterator iter = configurationsList.iterator(); iter.hasNext();) {
                currentElement = (Element) iter.next();
                // An element without a name attribute yields the empty string, which never equals
                // CONFIGURATION_NAME, so it is skipped.
                nameAtt =
                    XMLUtil.getAttribute(currentElement, NAME_ATTR,
                            DEFAULT_STRING);
                if (nameAtt.equals(CONFIGURATION_NAME))
                    parseConfigurationElement(currentElement);
            }

        } else {
            parseServerXml(rootElement);
        }
    }

    /**
     * Each <configuration> field contains one <gbean> element.
     * Each <gbean> element contains one <attribute> element.
     *
     * @param configrationElement
     */
    protected void parseConfigurationElement(Element configrationElement) {
        // If either the gbean or its attribute element is missing, nothing is parsed and list is
        // left as it was.
        Element gbeanElement =
            XMLUtil.getElementByTagName(configrationElement, GBEAN_TAG);
        if (gbeanElement != null) {
            Element attributeElement =
                XMLUtil.getElementByTagName(gbeanElement, ATTRIBUTE_TAG);
            if (attributeElement != null)
                parseAttributeElement(attributeElement);
        }
    }

    /**
     * The <attribute> element contains something like "etc/log4j.xml",
     * we use that information to parse the log4j.xml file we have.
     *
     * @param attributeElement
     */
    protected void parseAttributeElement(Element attributeElement) {
        // The element's text is the Log4J file path, read relative to the root directory.
        String configFileName = XMLUtil.getElementData(attributeElement);
        File dir = getRootDirectory();
        // Example: root /opt/ws and text etc/log4j.xml give /opt/ws/etc/log4j.xml. With no root
        // directory, etc/log4j.xml is used as it stands.
        String appDir = dir == null ? DEFAULT_STRING : dir.getAbsolutePath();
        String configFile =
            appDir.length() == 0 ? configFileName : appDir + "/"
                    + configFileName;

        try {
            WizardManager wizardManager = new WizardManager();
            WizardInfo log4jWizardInfo =
                wizardManager.getWizardInfoById(LOG4J_WIZARD_ID);
            // When no wizard is registered under LOG4J_WIZARD_ID, this method does nothing.
            if (log4jWizardInfo != null) {
                WizardConfigurator wizardConfigurator = null;
                // Example: etc/log4j.xml picks the DOM configurator, while etc/log4j.properties or
                // etc/LOG4J.XML picks the property configurator.
                if (configFileName.endsWith(XML_TYPE))
                    wizardConfigurator = new Log4jDomConfigurator();
                else
                    wizardConfigurator = new Log4jPropertyConfigurator();

                if (wizardConfigurator != null) {
                    wizardConfigurator.setFile(configFile);
                    // The same root directory is handed on, so the delegate can work with the same
                    // base as this configurator.
                    wizardConfigurator.setRootDirectory(getRootDirectory());

                    // This sets a JVM-wide system property, not only one for this parse. The same
                    // name wrapped in ${} is also given to the delegate as a variable with an
                    // empty value.
                    System.setProperty("org.apache.geronimo.base.dir",
                            DEFAULT_STRING);
                    Properties props = new Properties();
                    props.setProperty("${org.apache.geronimo.base.dir}",
                            DEFAULT_STRING);
                    wizardConfigurator.setEnvVariables(props);

                    // Must come after setFile, setRootDirectory and setEnvVariables, which
                    // configure the delegate's parse.
                    wizardConfigurator.parseConfiguration();

                    // The casts assume an ArrayList of Log4jInfo; any other type throws
                    // ClassCastException, which is caught and logged below.
                    ArrayList logs =
                        (ArrayList) wizardConfigurator.getInfoList();

                    Log4jInfo info = null;
                    if (logs != null)
                        for (int i = 0; i < logs.size(); i++) {
                            info = (Log4jInfo) logs.get(i);
                            // Each Log4J entry is tagged with the generic WebSphere repository id
                            // before this configurator adopts the list.
                            updateRepositoryInfo(info, GENERIC_LOG_REP_INFO_ID);
                        }
                    // Replaces this configurator's list with the delegate's result, discarding
                    // whatever list held before.
                    list = (ArrayList) wizardConfigurator.getInfoList();
                }
            }

        } catch (Exception e) {
            // Failures from WizardManager or the delegate are logged, and list keeps whatever it
            // held at that point.
            logger.error("Failed to parse element", e);
        }

    }

    /**
     * Parse a WebSphere server.xml file.
     *
     * Sample structure:
     *
     * <xmi:XMI ...>
     *         <errorStreamRedirect xmi:id="ErrorStreamRedirect_1" fileName="logs/stderr.log"/>
     *         <outputStreamRedirect xmi:id="OutputStreamRedirect_1" fileName="logs/stdout.log"/>
     *         <root name="...">
     *             <processes xmi:id="ApplicationServer_1" processType="ManagedProcess">
     *                 <processDefinitions xmi:id="JavaProcessDef_1">
     *                     <ioRedirect xmi:id="IORedirect_1" stdoutFilename="logs/server1/stdout.log" stderrFilename="logs/server1/stderr.log" />
     *                     <services xmi:type="traceservice:TraceService" xmi:id="TraceService_1" enable="true" traceOutputType="SPECIFIED_FILE">
     *                         <traceLog xmi:id="TraceLog_1" fileName="logs/server1/trace.log"/>
     *                     </services>
     *                     <services xmi:type="loggingservice.http:HTTPAccessLoggingService" xmi:id="HTTPAccessLoggingService_1" enable="true" enableErrorLogging="true" enableAccessLogging="true" accessLogFormat="COMMON">
     *                         <errorLog xmi:id="ErrorLog_1" filePath="logs/server1/http_error.log"/>
     *                         <accessLog xmi:id="AccessLog_1" filePath="logs/server1/http_access.log"/>
     *                     </services>
     *                 </processDefinitions>
     *             </processes>
     *         </root>
     *     </xmi:XMI>
     *
     * @param rootElement
     */
    protected void parseServerXml(Element rootElement) {
        // Entries are appended in a fixed order: all matched services, then error stream
        // redirects, then output stream redirects, then processDefinitions.
        List services =
            XMLUtil.getElementsByTagName(rootElement, SERVICES_TAG);
        Element currentElement = null;
        String typeAttribute = null;

        // First get <Services> tag
        for (Iterator iter = services.iterator(); iter.hasNext();) {
            currentElement = (Element) iter.next();
            typeAttribute =
                XMLUtil.getAttribute(currentElement, TYPE_ATT, DEFAULT_STRING);
            if (typeAttribute.equals(TRACE_SERVICE_TYPE))
                parseTraceService(currentElement);
            else if (typeAttribute.equals(LOGGING_SERVICE_TYPE))
                parseLoggingService(currentElement);
            else if (typeAttribute.equals(ACCESS_LOGGING_SERVICE_TYPE))
                parseAccessLoggingService(currentElement);
        }

        // Next the <errorStreamRedirect> tag
        List errorStreams =
            XMLUtil.getElementsByTagName(rootElement, ERROR_STREAM_REDIRECT_TAG);
        for (Iterator iter = errorStreams.iterator(); iter.hasNext();) {
            currentElement = (Element) iter.next();
            parseErrorStreamRedirect(currentElement);
        }

        // Then the <outputStreamRedirect> tag
        List outputStreams =
            XMLUtil.getElementsByTagName(rootElement, OUTPUT_STREAM_REDIRECT_TAG);
        for (Iterator iter = outputStreams.iterator(); iter.hasNext();) {
            currentElement = (Element) iter.next();
            parseOutputStreamRedirect(currentElement);
        }

        // Finally the <processDefinitions> tag
        List processDefinitions =
            XMLUtil.getElementsByTagName(rootElement, PROCESS_DEFINITIONS_TAG);
        for (Iterator iter = processDefinitions.iterator(); iter.hasNext();) {
            currentElement = (Element) iter.next();
            parseProcessDefinitionsRedirect(currentElement);
        }
    }

    /**
     *  This will parse the trace <services> tag
     *
     *<services xmi:type="traceservice:TraceService" xmi:id="TraceService_1" enable="true" ...>
     *
     * The information we read:
     *
     *  -- enable: tracing is enabled (true) or disabled (false).
     *  -- traceOutputType: only SPECIFIED_FILE is handled.
     *  -- traceFormat.
     *  -- file path: when SPECIFIED_FILE is indicated, the fileName attribute of
     *                each <traceLog> child contains the name of the trace output file.
     *
     * @param traceServiceElement
     */
    protected void parseTraceService(Element traceServiceElement) {
        final String ENABLE_ATT = "enable";

        final String TRACE_OUTPUT_TYPE_ATT = "traceOutputType";

        final String TRACE_FORMAT_ATT = "traceFormat";

        final String TRACE_LOG_TAG = "traceLog";

        final String FILE_NAME_ATT = "fileName";

        final String TRACE_REP_INFO_ID = "trace";

        List traceLogElements = null;

        Element currentTraceLogTag = null;

        String enableStr = "";
        String traceOutputType = "";
        String traceFormat = "";
        String path = "";
        String fileName = "";
        String fileNamePattern = "";
        boolean enable = false;

        // DOM getAttribute returns an empty string, not null, when the attribute is absent.
        enableStr = traceServiceElement.getAttribute(ENABLE_ATT);
        enable = enableStr != null && enableStr.toLowerCase().equals("true");

        traceOutputType = traceServiceElement.getAttribute(TRACE_OUTPUT_TYPE_ATT);
        traceFormat = traceServiceElement.getAttribute(TRACE_FORMAT_ATT);

        // Only SPECIFIED_FILE, compared case-sensitively, yields trace files; any other output
        // type adds no entries.
        if (traceOutputType.equals("SPECIFIED_FILE")) {
            traceLogElements =
                XMLUtil.getElementsByTagName(traceServiceElement,
                        TRACE_LOG_TAG);
            if (traceLogElements != null) {
                for (Iterator iter = traceLogElements.iterator(); iter.hasNext();) {
                    currentTraceLogTag = (Element) iter.next();
                    fileName =
                        currentTraceLogTag.getAttribute(FILE_NAME_ATT);
                    // An absent fileName gives "", which still reaches insertLogInfoToList; there
                    // isValid decides whether the entry is kept.
                    if (fileName != null) {
                        // Variables in the configured path are replaced first, so the name,
                        // pattern and directory are all taken from the resolved path.
                        path = replaceWithEnvVariable(fileName);
                        // Example: logs/server1/trace.log gives name trace.log and pattern
                        // trace{string}.log.
                        fileNamePattern =
                            getFileNamePattern(getLogName(path), null);
                        insertLogInfoToList(path, fileNamePattern,
                                "{string}", TRACE_REP_INFO_ID);
                    }
                }
            }
        }
    }

    /**
     * <services xmi:type="loggingservice.ras:RASLoggingService" xmi:id="RASLoggingService_1" enable="true" maxLogFiles="10">
     *      <errorLog xmi:id="ErrorLog_2" filePath="logs/server1/SystemErr.log" maxLogFileSize="1000"/>
     *      <accessLog xmi:id="AccessLog_2" filePath="logs/server1/SystemOut.log" maxLogFileSize="1000"/>
     * </services>
     * @param loggingServiceElement
     */
    protected void parseLoggingService(Element loggingServiceElement) {

    }

    /**
  	 * <services xmi:type="loggingservice.http:HTTPAccessLoggingService" xmi:id="HTTPAccessLoggingService_1" enable="true" enableErrorLogging="true" enableAccessLogging="true" accessLogFormat="COMMON" maxLogFiles="10">
  	 *  <errorLog xmi:id="ErrorLog_1" filePath="logs/server1/http_error.log" maxLogFileSize="1000"/>
  	 *  <accessLog xmi:id="AccessLog_1" filePath="logs/server1/http_access.log" maxLogFileSize="1000"/>
  	 * </services>
     * @param accessLoggingServiceElement
     */
    protected void parseAccessLoggingService(Element accessLoggingServiceElement) {
        final String ENABLE_ATT = "enable";

        final String ENABLE_ERROR_LOGGING_ATT = "enableErrorLogging";

        final String ENABLE_ACCESS_LOGGING_ATT = "enableAccessLogging";

        final String ACCESS_LOG_FORMAT_ATT = "accessLogFormat";

        final String ACCESS_LOG_COMMON_FORMAT = "COMMON";
        final String ACCESS_LOG_COMBINED_FORMAT = "COMBINED";

        final String ERROR_LOG_TAG = "errorLog";
        final String ACCESS_LOG_TAG = "accessLog";
        final String FILE_PATH_ATT = "filePath";

        final String ERROR_LOG_REP_INFO_ID = "httpError";

        final String ACCESS_LOG_COMMON_FORMAT_REP_INFO_ID = "httpAccessCommon";

        final String ACCESS_LOG_COMBINED_FORMAT_REP_INFO_ID =
            "httpAccessCombined";

        List errorLogTags = null;

        List accessLogTags = null;

        Element currentErrorLogTag = null;

        Element currentAccessLogTag = null;

        String enableStr = "";
        String enableErrorLoggingStr = "";
        String enableAccessLoggingStr = "";

        String accessLogFormat = "";

        String path = "";
        String fileName = "";
        String fileNamePattern = "";

        boolean enable = false;
        boolean enableErrorLogging = false;
        boolean enableAccessLogging = false;

        // Get enable status
        enableStr = accessLoggingServiceElement.getAttribute(ENABLE_ATT);
        // The enable flags accept "true" in any letter case, so TRUE and True also count.
        enable = enableStr != null && enableStr.toLowerCase().equals("true");

        // Get enableErrorLogging status
        enableErrorLoggingStr =
            accessLoggingServiceElement.getAttribute(ENABLE_ERROR_LOGGING_ATT);
        enableErrorLogging =
            enableErrorLoggingStr != null
                    && enableErrorLoggingStr.toLowerCase().equals("true");
        // Get enableAccessLogging status
        enableAccessLoggingStr =
            accessLoggingServiceElement.getAttribute(ENABLE_ACCESS_LOGGING_ATT);
        enableAccessLogging =
            enableAccessLoggingStr != null
                    && enableAccessLoggingStr.toLowerCase().equals("true");
        // Get the log format
        accessLogFormat = accessLoggingServiceElement.getAttribute(ACCESS_LOG_FORMAT_ATT);

        // Get error log tag
        errorLogTags =
            XMLUtil.getElementsByTagName(accessLoggingServiceElement,
                    ERROR_LOG_TAG);
        // Every error log gets ERROR_LOG_REP_INFO_ID, whatever the access log format is.
        if (errorLogTags != null) {
            for (Iterator iter = errorLogTags.iterator(); iter.hasNext();) {
                currentErrorLogTag = (Element) iter.next();
                fileName = currentErrorLogTag.getAttribute(FILE_PATH_ATT);
                if (fileName != null) {
                    path = replaceWithEnvVariable(fileName);
                    fileNamePattern =
                        getFileNamePattern(getLogName(path), null);
                    insertLogInfoToList(path, fileNamePattern, "{string}",
                            ERROR_LOG_REP_INFO_ID);
                }
            }
        }

        // Access log entries are added after all of this service's error log entries.
        accessLogTags =
            XMLUtil.getElementsByTagName(accessLoggingServiceElement,
                    ACCESS_LOG_TAG);
        if (accessLogTags != null) {
            for (Iterator iter = accessLogTags.iterator(); iter.hasNext();) {
                currentAccessLogTag = (Element) iter.next();
                fileName =
                    currentAccessLogTag.getAttribute(FILE_PATH_ATT);
                if (fileName != null) {
                    path = replaceWithEnvVariable(fileName);
                    fileNamePattern =
                        getFileNamePattern(getLogName(path), null);
                    // A missing or empty format falls back to the common id. COMMON and COMBINED
                    // pick their own ids. Any other value, including lowercase combined, is logged
                    // and that file is not added.
                    if (accessLogFormat != null
                            && !accessLogFormat.equals("")) {
                        if (accessLogFormat.equals(ACCESS_LOG_COMMON_FORMAT))
                            insertLogInfoToList(path, fileNamePattern,
                                    "{string}",
                                    ACCESS_LOG_COMMON_FORMAT_REP_INFO_ID);
                        else if (accessLogFormat.equals(
                                ACCESS_LOG_COMBINED_FORMAT))
                            insertLogInfoToList(path, fileNamePattern,
                                    "{string}",
                                    ACCESS_LOG_COMBINED_FORMAT_REP_INFO_ID);
                        else
                            log.error(
                                "Unknown access log format "
                                        + accessLogFormat);
                    } else
                        insertLogInfoToList(path, fileNamePattern,
                                "{string}",
                                ACCESS_LOG_COMMON_FORMAT_REP_INFO_ID);
                }
            }
        }
    }

    /**
     * <errorStreamRedirect xmi:id="ErrorStreamRedirect_1" fileName="logs/stderr.log"/>
     * 
     * @param errorStreamRedirectElement
     */
    protected void parseErrorStreamRedirect(Element errorStreamRedirectElement) {

        final String FILE_NAME_ATT = "fileName";

        final String MESSAGE_FORMAT_KIND_ATT = "messageFormatKind";

        final String ERROR_STREAM_REDIRECT_REP_INFO_ID =
            "errorStreamRedirect";

        String path = "";
        String fileName = "";
        String fileNamePattern = "";
        String messageFormatKind = "";

        // Get file path attribute, remove any environment variables (if detected).
        fileName = errorStreamRedirectElement.getAttribute(FILE_NAME_ATT);
        messageFormatKind =
            errorStreamRedirectElement.getAttribute(MESSAGE_FORMAT_KIND_ATT);

        // Example: fileName logs/stderr.log gives name stderr.log, pattern stderr{string}.log, and
        // directory logs, under the errorStreamRedirect id.
        if (fileName != null) {
            path = replaceWithEnvVariable(fileName);
            fileNamePattern = getFileNamePattern(getLogName(path), null);
            insertLogInfoToList(path, fileNamePattern, "{string}",
                    ERROR_STREAM_REDIRECT_REP_INFO_ID);
        }
    }

    /**
     * <outputStreamRedirect xmi:id="OutputStreamRedirect_1" fileName="logs/stdout.log"/>
     *
     * @param outputStreamRedirectElement
     */
    protected void parseOutputStreamRedirect(Element outputStreamRedirectElement) {
        final String FILE_NAME_ATT = "fileName";

        final String MESSAGE_FORMAT_KIND_ATT = "messageFormatKind";

        final String OUTPUT_STREAM_REDIRECT_BASIC_FORMAT = "BASIC";
        final String OUTPUT_STREAM_REDIRECT_ADVANCED_FORMAT = "ADVANCED";

        final String OUTPUT_STREAM_REDIRECT_BASIC_FORMAT_REP_INFO_ID =
            "basicOutputStreamRedirect";

        final String OUTPUT_STREAM_REDIRECT_ADVANCED_FORMAT_REP_INFO_ID =
            "advancedOutputStreamRedirect";

        String path = "";
        String fileName = "";
        String fileNamePattern = "";
        String messageFormatKind = "";

        // Get file path attribute, remove any environment variables (if detected).
        fileName = outputStreamRedirectElement.getAttribute(FILE_NAME_ATT);
        messageFormatKind =
            outputStreamRedirectElement.getAttribute(MESSAGE_FORMAT_KIND_ATT);

        if (fileName != null) {
            path = replaceWithEnvVariable(fileName);
            fileNamePattern = getFileNamePattern(getLogName(path), null);
            // A missing or empty messageFormatKind falls back to the basic id. BASIC and ADVANCED
            // pick their own ids, compared exactly. Any other value is logged and no entry is
            // added.
            if (messageFormatKind != null
                    && !messageFormatKind.equals("")) {
                if (messageFormatKind.equals(OUTPUT_STREAM_REDIRECT_BASIC_FORMAT))
                    insertLogInfoToList(path, fileNamePattern, "{string}",
                            OUTPUT_STREAM_REDIRECT_BASIC_FORMAT_REP_INFO_ID);
                else if (messageFormatKind.equals(
                        OUTPUT_STREAM_REDIRECT_ADVANCED_FORMAT))
                    insertLogInfoToList(path, fileNamePattern, "{string}",
                            OUTPUT_STREAM_REDIRECT_ADVANCED_FORMAT_REP_INFO_ID);
                else
                    log.error(
                        "Unknown output stream redirect format "
                                + messageFormatKind);
            } else
                insertLogInfoToList(path, fileNamePattern, "{string}",
                        OUTPUT_STREAM_REDIRECT_BASIC_FORMAT_REP_INFO_ID);
        }
    }

    /**
     * <processDefinitions xmi:id="JavaProcessDef_1">
     *      <ioRedirect xmi:id="IORedirect_1" stdoutFilename="logs/server1/stdout.log" stderrFilename="logs/server1/stderr.log" />
     *      .......
     * </processDefinitions>
     *
     * @param processDefinitionsElement
     */
    protected void parseProcessDefinitionsRedirect(Element processDefinitionsElement) {
        final String IO_REDIRECT_TAG = "ioRedirect";

        final String STD_OUT_FILE_NAME_ATT = "stdoutFilename";
        final String STD_ERR_FILE_NAME_ATT = "stderrFilename";
        final String STD_OUT_REP_INFO_ID = "stdOut";
        final String STD_ERR_REP_INFO_ID = "stdErr";

        List ioRedirectTags = null;

        Element currentIoRedirectTag = null;

        String path = "";
        String stdoutFilename = "";
        String stdoutFilenamePattern = "";
        String stderrFilename = "";
        String stderrFilenamePattern = "";

        ioRedirectTags =
            XMLUtil.getElementsByTagName(processDefinitionsElement,
                    IO_REDIRECT_TAG);
        // Each ioRedirect element can yield two entries, stdout first and then stderr, each under
        // its own repository id.
        if (ioRedirectTags != null) {
            for (Iterator iter = ioRedirectTags.iterator(); iter.hasNext();) {
                currentIoRedirectTag = (Element) iter.next();
                stdoutFilename =
                    currentIoRedirectTag.getAttribute(STD_OUT_FILE_NAME_ATT);
                if (stdoutFilename != null) {
                    path = replaceWithEnvVariable(stdoutFilename);
                    stdoutFilenamePattern =
                        getFileNamePattern(getLogName(path), null);
                    insertLogInfoToList(path, stdoutFilenamePattern,
                            "{string}", STD_OUT_REP_INFO_ID);
                }
                stderrFilename =
                    currentIoRedirectTag.getAttribute(STD_ERR_FILE_NAME_ATT);
                if (stderrFilename != null) {
                    path = replaceWithEnvVariable(stderrFilename);
                    stderrFilenamePattern =
                        getFileNamePattern(getLogName(path), null);
                    insertLogInfoToList(path, stderrFilenamePattern,
                            "{string}", STD_ERR_REP_INFO_ID);
                }
            }
        }
    }

    /**
     * Turns one resolved path into a WebSphereInfo that carries its module, account and source
     * file, and adds it to list.
     */
    protected void insertLogInfoToList(String path, String fileNamePattern,
            String pattern, String repInfoId) {
        // The constructor cuts the name at its first dot. Example: logs/server1/http_access.log
        // gives name http_access, pattern http_access{string}.log and directory logs/server1.
        WebSphereInfo webSphereInfo =
            new WebSphereInfo(getLogName(path), fileNamePattern,
                    getLogDir(path), pattern);
        // Needs parentModuleInfo and wizardInfo to be set; if either is null, the
        // NullPointerException ends parsing in parseConfiguration's catch.
        webSphereInfo.setParentModuleName(parentModuleInfo.getName());
        webSphereInfo.setParentModuleId(parentModuleInfo.getId());
        webSphereInfo.setAccount(wizardInfo.getAccount());
        // Records the configuration file the entry came from, not the log file itself.
        webSphereInfo.setActualFilePath(getFile());
        webSphereInfo.setAllowLogPatternOverride(true);
        // Entries that fail isValid are dropped without logging, and only kept entries get their
        // repository info updated.
        if (webSphereInfo.isValid()) {
            updateRepositoryInfo(webSphereInfo, repInfoId);
            list.add(webSphereInfo);
        }

    }

    /**
     * Returns the last path component. Example: logs/server1/stdout.log gives stdout.log, and an
     * empty path gives an empty name.
     */
    protected String getLogName(String path) {
        File file = new File(path);
        return file.getName();
    }

    @Override
    protected String getLogDir(String path) {
        File logDir = null;
        String result = null;

        // With an SSH account the parent comes from MediaFile; otherwise it comes from
        // java.io.File.
        if (usingSshAccount())
            logDir = new MediaFile(path);
        else
            logDir = new File(path);

        // With java.io.File, a bare name such as stdout.log has no parent, so the result is null.
        result = logDir.getParent();
        return result;
    }

    /**
     * Inserts a placeholder before the last extension. Example: a.b.log gives a.b{string}.log.
     * Every call in this class passes a null patternFormat, so the placeholder is always {string}
     * here.
     */
    protected String getFileNamePattern(String logName, String patternFormat) {
        String fileNamePattern = logName;
        String prefix = null;
        String suffix = null;

        int index = logName.lastIndexOf(".");
        // The test is index > 0, so a name with no dot, or with only a leading dot such as .log,
        // comes back unchanged.
        if (index > 0) {
            prefix = logName.substring(0, index);
            suffix = logName.substring(index);
            if (patternFormat == null)
                fileNamePattern = prefix + "{string}" + suffix;
            else
                fileNamePattern = prefix + patternFormat + suffix;

        }
        return fileNamePattern;
    }

    public boolean isUseLog4J() {
        return this.useLog4J;
    }

    /**
     * Set this to false before parseConfiguration to parse the file as a server.xml; the default,
     * true, follows the Log4J path.
     */
    public void setUseLog4J(boolean useLog4J) {
        this.useLog4J = useLog4J;
    }

}
