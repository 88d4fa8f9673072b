/*
 * Builds, configures and compares log browsing managers (lbms), and holds the helpers those steps
 * share. createLocalLbm takes an existing lbm, gets a builder of the matching family from
 * getBuilder, creates the target directory, copies mask, filter and indexing settings from the
 * original and registers the new lbm under a parent module. compareLbms decides whether two
 * versions of a log need recollection, record verification or a consumer rerun. It checks charset
 * and line reader, then matched files, data source identity and parser patterns, and can read back
 * up to the whole stored data through verifyData. The pattern helpers normalise pattern strings
 * with regular expressions so that only meaningful differences count, and the record-builder
 * transforms rewrite XML configuration for offline data sources.
 */
package zalmerio.eye.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.RemoteAdminHelper;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.inputs.io.line.LinearLineReaderConfig;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.db.OnlineDBRecordBuilder;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.log.winevent.WinEventRecordBuilder;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.transformers.TimestampDataTransformer;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.remote.RemoteLogDataSource;
import zalmerio.eye.site.run.LogActionsConfiguration;
import zalmerio.eye.site.startup.LogsDataGeneratorQuery;
import zalmerio.eye.util.naming.LogNameExtractor;

public class LbmUtil {

  /**
   * Separator placed between fields when online DB and Windows event patterns are rebuilt, and
   * also used by getLogNameExtractor to split lbm ids into tokens.
   */
  public static final String DEFAULT_DELIMITER = "*;*";
  /**
   * Prefix and suffix wrapped around online DB record patterns once their trailing
   * DEFAULT_DELIMITER has been removed.
   */
  public static final String PACKET_DELIMITER = "@XPLG@";

  /**
   * Regexes for pattern fields that updatePattern deletes before the final pattern comparison, so
   * a regexp or json field such as {regexp:Foo,abc} is not counted as a difference. The array is
   * public and mutable, and updatePattern reads it on every call.
   */
  public static String[] patternsToIgnore = {"\\{(regexp|json)[^\\}]*\\}"};

  /**
   * Status codes stored in LbmUtilResult.status; a new result starts at OK and updetDirectory
   * switches it to ERROR.
   */
  public static final int NONE = 0;
  public static final int OK = 1;
  public static final int ERROR = 2;
  
  /**
   * Threshold in milliseconds used by useIndexing, read once at class load from the property
   * ignoreIndexIfTimeFromLastExecutionExceeds, defaulting to 10 * 60 * 1000 = 600000 ms.
   */
  public static final long IGNORE_INDEX_IF_TIME_FROM_LAST_EXECUTION_EXCEEDS = 
          Configuration.getInstance().getPropertiesManager().getPropertyAsLong("ignoreIndexIfTimeFromLastExecutionExceeds", 
          10 * 60 * 1000);;
  
  
  
  protected static final Logger log = Logger.getLogger(LbmUtil.class);

  /**
   * Input to createLocalLbm: the directory and name patterns for the new lbm, the id of the module
   * to attach it to and whether to generate log data afterwards. The result field is filled lazily
   * by updetDirectory when directory setup fails.
   */
  public static class LbmUtilRequest {
    protected String path;
    protected String fileNamePattern;
    protected String zalmerioFileNamePattern;
    protected String parentModuleId;
    protected LbmUtilResult result;
    protected boolean generateLogData;
    
    public LbmUtilRequest() {
      super();
    }
    
    public LbmUtilRequest(String path, String fileNamePattern, String zalmerioFileNamePattern) {
      super();
      this.path = path;
      this.fileNamePattern = fileNamePattern;
      this.zalmerioFileNamePattern = zalmerioFileNamePattern;
    }
    public String getPath() {
      return path;
    }
    public void setPath(String path) {
      this.path = path;
    }
    public String getFileNamePattern() {
      return fileNamePattern;
    }
    public void setFileNamePattern(String fileMask) {
      this.fileNamePattern = fileMask;
    }
    public String getZalmerioFileNamePattern() {
      return zalmerioFileNamePattern;
    }
    public void setZalmerioFileNamePattern(String zalmerioFileMask) {
      this.zalmerioFileNamePattern = zalmerioFileMask;
    }
    public String getParentModuleId() {
      return parentModuleId;
    }
    public void setParentModuleId(String parentModuleId) {
      this.parentModuleId = parentModuleId;
    }
    public LbmUtilResult getResult() {
      return result;
    }
    public void setResult(LbmUtilResult result) {
      this.result = result;
    }

    public boolean isGenerateLogData() {
      return generateLogData;
    }

    public void setGenerateLogData(boolean generateLogData) {
      this.generateLogData = generateLogData;
    }

  }
  
  /**
   * Outcome holder whose status starts at OK, so a request with no problems never needs a result
   * object; messages keep insertion order.
   */
  public static class LbmUtilResult {
    protected int status = OK;
    protected List messages = new LinkedList();
    
    public boolean isOk() {
      return getStatus() == OK;
    }
    
    public boolean isError() {
      return getStatus() == ERROR;
    }
    
    public void addMessage(String msg) {
      messages.add(msg);
    }
    
    public void clearMessages() {
      messages.clear();
    }

    
    /**
     * Returns a new array on each call, so callers may not change the stored messages through it.
     */
    public String[] getMessages() {
      return (String[])messages.toArray(new String[messages.size()]);
    }
    public int getStatus() {
      return status;
    }
    public void setStatus(int status) {
      this.status = status;
    }
    
    
  }
  
  /**
   * Returns the builder even when later steps fail, so callers can still inspect it; it is null
   * only when lbm is null or getBuilder throws. Registration under the parent module happens only
   * if updateBuilder produced an lbm and the parent id resolves to a module; otherwise nothing is
   * added to the site.
   */
  public static SimpleLogBrowserBuilder createLocalLbm(LogBrowsingManager lbm, LbmUtilRequest request) {
    SimpleLogBrowserBuilder builder = null;
    if (lbm == null) {
      return builder;
    }
    
    LogBrowsingManager localLbm = null;
    
    try {
    
      // getBuilder unwraps proxy lbms and chooses between the simple and XML builder families
      // before any state is created.
      builder = getBuilder(lbm, request);
      
      // A failure here is logged but not rethrown, which leaves localLbm null; updateWithOrigLbm
      // then returns null and the registration block below is skipped.
      try {
        builder.updateBuilder();
        localLbm = builder.getLogBrowserManager();
      } catch (Exception e) {
        log.error("Cannot update simple log browser builder for " + lbm.getName(), e);
      }
        
      // Creates the collector directory from request.path; failures are reported through
      // request.getResult() with status ERROR rather than by an exception, and creation continues.
      updetDirectory(request);
      // Copies the record mask, filter manager, customization manager and, for simple logs, merge
      // indexing from the original lbm onto the newly built one.
      localLbm = updateWithOrigLbm(localLbm, lbm);

      zalmerio.eye.Module parentModule = null;
      if (request.getParentModuleId() != null) {
        parentModule = SiteManagment.getInstance().getModuleFromId(request.getParentModuleId());
      }
      if ((localLbm != null) && (parentModule != null)) {
        SiteAdministrator admin = SiteManagment.getAdminInstance();
        admin.addLogBrowser(localLbm, parentModule);
        localLbm.dispose();
        // Data generation is started by id after registration, with reports and dashboards turned
        // off and indexing taken from LogActionsConfiguration.
        if (request.isGenerateLogData()) {
          boolean runReports = false;
          boolean runDashboard = false;
          boolean runIndexing = LogActionsConfiguration.getInstance().isRunIndexing();
          LogsDataGeneratorQuery query = new LogsDataGeneratorQuery(runReports, runDashboard, runIndexing);
          admin.generateLogData(new String[] { localLbm.getId()}, query, null);          
        }        
      }

      
    } catch (Exception e) {
      log.error("Failed to create storage log browsing manager", e);
    }
    
    return builder;
  }
  
  /**
   * Maps the lbm type to a builder family: xmlLog, FtpXmlLog and HttpXmlLog get the xmlLog builder
   * and every other type gets the simple builder. Type-specific settings follow. Simple, SSH,
   * event viewer and listener types take the record pattern as it is; only type xmlLog gets the
   * XML tag and element parser; online DB and data store types get their pattern and then a single
   * default location under request.path. Common settings such as name, charset, host and source
   * types are applied last to every builder.
   */
  protected static SimpleLogBrowserBuilder getBuilder(LogBrowsingManager lbm, LbmUtilRequest request) {
    if (lbm == null) {
      return null;
    }
    
    // Proxy lbms are swapped for the remote lbm they stand for, so the type and configuration read
    // below come from the real log.
    if (lbm instanceof ProxyLogBrowser proxyLbm) {
      lbm = RemoteAdminHelper.getRemoteLbm(proxyLbm);
    }
    
    boolean isXML = false;
    
    if ((lbm.getType().equals("xmlLog"))
        || (lbm.getType().equals("FtpXmlLog"))
        || (lbm.getType().equals("HttpXmlLog"))) {
      isXML = true;
    }
    
    String type = null;
    
    if (isXML) {
      type = "xmlLog";
    } else {
      type = "simple";
    }
    
    
    if (type != null) {

      // The cast relies on the factory returning a SimpleLogBrowserBuilder subclass for both the
      // simple and xmlLog type keys.
      SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType(type);
      // Sets the name expressions from the lbm for every type first; the branches below may
      // overwrite them, for example updateDefaultLocation replaces them with one expression.
      builder.setNameExprList(LogAdminHelper.getLogNerxprList(lbm));
      
      if (lbm.getType().equals("SIMPLE_LOG_TYPE")
          || lbm.getType().equals("SSH_LOG_TYPE")
          || lbm.getType().equals("EVENT_VIEWER_TYPE")
          || lbm.getType().equals("LISTENER_LOG_TYPE")) {
        builder.setNameExprList(LogAdminHelper.getLogNerxprList(lbm));
        builder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbm));
      } else {
        if (lbm.getType().equals("xmlLog")) {
          // Only the exact type xmlLog reaches this cast; FtpXmlLog and HttpXmlLog use the xmlLog
          // builder but keep only the shared settings.
          XMLLogBrowserBuilder xmlBuilder = (XMLLogBrowserBuilder)builder;
          xmlBuilder.setTagName(XMLLogAdminHelper.getTagName(lbm));
          xmlBuilder.setElementPatternsParser(XMLLogAdminHelper.getElementPatternsParser(lbm, true));
          xmlBuilder.buildElementsPatternInfoFromParser();
          builder.setNameExprList(XMLLogAdminHelper.getLogNexprList(lbm));
        } else {
          if ((lbm.getType().equals("ONLINE_DB_LOG_TYPE"))
              || (lbm.getType().equals("ONLINE_DB_CACHE_LOG_TYPE"))) {
            String recordPattern = LogAdminHelper.getZalmerioPattern(lbm);
            // Online DB patterns have their (-DELIM-) marker replaced with DEFAULT_DELIMITER, any
            // trailing delimiter removed and the whole pattern wrapped in PACKET_DELIMITER. For
            // example, if the replacement yields {a}*;*{b}*;*, it becomes {a}*;*{b} and then
            // @XPLG@{a}*;*{b}@XPLG@.
            recordPattern = ZalmerioUtil.replaceAll(recordPattern, "(-DELIM-)", DEFAULT_DELIMITER);
            if (recordPattern.endsWith(DEFAULT_DELIMITER)) {
              int index = recordPattern.lastIndexOf(DEFAULT_DELIMITER);
              recordPattern = recordPattern.substring(0, index);
            }
            recordPattern = PACKET_DELIMITER + recordPattern + PACKET_DELIMITER;
            builder.setRecordPattern(recordPattern);
            // Points the builder at the request directory instead of the original source location,
            // matching any file name with {string}.
            updateDefaultLocation(builder, request); 
          } else {
            if (lbm.getType().equals("DATA_STORE_LOG_TYPE")) {
              builder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbm));
              updateDefaultLocation(builder, request);
            }
          }
        }
      }

      builder.setName(lbm.getName());
      builder.setLogDescription(lbm.getDescription());
      // The time zone is set to the fixed id default rather than copied from the original lbm.
      builder.setTimeZoneId("default");
      builder.setCharset(lbm.getCharset());
      builder.setLineReaderConfig(LogAdminHelper.getLineReaderConfig(lbm));
      
      // The account is cleared, so the builder does not carry the original lbm's authentication
      // account.
      builder.setAuthenticationAccount(null);
      
      // The builder is flagged to skip data source updates and to use indexing, whatever the
      // original lbm had.
      builder.setIgnoreDSUpdate(true);
      builder.setUseIndexing(true);
      
      builder.setHost(lbm.getHost());
      builder.setCustomHost(lbm.isCustomHost());
      builder.setScannerRoot(lbm.getScannerRoot());
      builder.setLogCollectionPolicyId(lbm.getLogCollectionPolicyId());
      builder.setSourceTypes(lbm.getSourceTypes());
      builder.setSourceTypesGroup(lbm.getSourceTypesGroup());
      builder.setSourceTypesIds(lbm.getSourceTypesIds());
      
      return builder;
    } else {
      return null;
    }
  }  
  
  /**
   * Expands environment variables in the path before checking it. An existing directory is
   * accepted without a write check. A missing one must be created and be writable, otherwise the
   * request result is set to ERROR with one message per failed check.
   */
  protected static void updetDirectory(LbmUtilRequest request) {
    String directory = request.getPath();
    
    File dir = new File(ZalmerioUtil.replaceWithEnvVariables(directory));
    if (!dir.exists()) {
      boolean mkDirsOk = dir.mkdirs();
      boolean canWrite = dir.canWrite();
      if (mkDirsOk && canWrite) {
        // proceed
      } else {
        LbmUtilResult result = request.getResult();
        // The result is created on demand so the caller finds it through request.getResult() after
        // createLocalLbm returns.
        if (result == null) {
          result = new LbmUtilResult();
          request.setResult(result);
        }
        result.setStatus(ERROR);
        if (!mkDirsOk) {
          result.addMessage("Failed to create collector directory " + directory);
        }
        if (!canWrite) {
          result.addMessage("Directory " + directory + " has no write permissions");
        }
      }
    } else {
      // proceed
    }    
  }
  
  /**
   * Replaces all name expressions with one that scans the absolute form of request.path with the
   * pattern {string}. A null path becomes an empty path, whose absolute form is the current
   * working directory.
   */
  protected static void updateDefaultLocation(SimpleLogBrowserBuilder builder, LbmUtilRequest request) {
    File dataDir = new File((request.getPath() == null) ? "" : request.getPath());
    
    ArrayList nameExprList = new ArrayList();
    
    NameExpression nameExpr = new NameExpression();
    nameExpr.setDirectory(dataDir.getAbsolutePath());
    nameExpr.setZalmerioNamePatternsStr("{string}");
    
    nameExprList.add(nameExpr);
    
    builder.setNameExprList(nameExprList);
  }
  
  /**
   * Does nothing and returns null when localLbm is null. Merge indexing is copied only when the
   * new lbm is SIMPLE_LOG_TYPE, while mask, filter and customization managers are always taken
   * from the original, after any proxy has been unwrapped. The same localLbm instance is returned
   * after changes.
   */
  public static LogBrowsingManager updateWithOrigLbm(LogBrowsingManager localLbm, LogBrowsingManager lbm) {
    if (localLbm != null) {
      
      if (lbm instanceof ProxyLogBrowser proxyLbm) {
        lbm = RemoteAdminHelper.getRemoteLbm(proxyLbm);
      }
      
      MergeIndexing indexing = LogAdminHelper.getMergeIndexing(lbm);
      RecordMask recordMask = lbm.getRecordMask();
      
      if (localLbm.getType().equals("SIMPLE_LOG_TYPE")) {
        LogAdminHelper.setMergeIndexing(localLbm, indexing);
      }
      
      localLbm.setRecordMask(recordMask);
      
      localLbm.setFilterManager(lbm.getFilterManager());
      localLbm.setCustomizationManager(lbm.getCustomizationManager());
      
      LogAdminHelper.setFileBehaviorStatus(localLbm, 2); 
    }
    
    return localLbm;
  }

  /**
   * Builds one display line, skipping fields that have no mask column. For columns Level and
   * Message with values INFO and started, the result is [Level:] INFO | [Message:] started. The
   * separator depends only on the index, so when column 0 has no mask column the string starts
   * with " | ".
   */
  public static String getFormatedRecord(zalmerio.eye.data.Record record, RecordMask mask) {
    MaskColumn col = null;
    String allRecordColumnsAsString = "";
    Object[] fields = record.getAllFields();
    for (int i=0;i < fields.length;i++) {
        col = mask.getMaskColumn(i);
        if (col != null) {
            if (i > 0) {
                allRecordColumnsAsString += " | ";
            }
            allRecordColumnsAsString += "[" + col.getName() + ":] " + col.format(record.getFieldAt(i));
        }
    }        
    return allRecordColumnsAsString;
  }  
  
  /**
   * Returns true once more than IGNORE_INDEX_IF_TIME_FROM_LAST_EXECUTION_EXCEEDS milliseconds have
   * passed since the last execution. With the 600000 ms default, a run 15 minutes ago gives 900000
   * > 600000 and returns true, and a run 5 minutes ago returns false. A lastExecution of 0 always
   * gives true.
   */
  public static boolean useIndexing(LbmUpdateRequest lbmUpdateRequest) {
    long lastExecution = lbmUpdateRequest.getLastExecution();
    long interval = IGNORE_INDEX_IF_TIME_FROM_LAST_EXECUTION_EXCEEDS;
    return (System.currentTimeMillis() - lastExecution > interval);
  }

  /**
   * Rewrites the record builder element only when the data store manager is enabled and the
   * request asks for an offline data source. Windows event and online DB builders are converted,
   * and any other classKey is returned unchanged. The online DB conversion can return null, and
   * that null is passed back to the caller.
   */
  public static Element updateRecordBuilderElement(Element recordBuilderElem, LbmRequest lbmRequest) {
      String builderClass = recordBuilderElem.getAttribute("classKey");
      
      if ((builderClass != null) && ZalmerioDataStoreManager.getInstance().isEnabled() &&
              (lbmRequest != null) && (lbmRequest.isUseOfflineDataSource())) {
          
          if (builderClass.equals(WinEventRecordBuilder.class.getName())) {
              recordBuilderElem = transformWinEventLogRecordBuilderElement(recordBuilderElem);
          } else 
              if (builderClass.equals(OnlineDBRecordBuilder.class.getName())) {
                  recordBuilderElem = transformOnlineDbLogRecordBuilderElement(recordBuilderElem);
              } 
      }
      return recordBuilderElem;
  }
  /**
   * Converts a Windows event builder element into a LogRecordBuilder element with one pattern
   * parser. Each {...} field of the source pattern is kept and joined by DEFAULT_DELIMITER, and
   * the text between fields is dropped. The parser's sub-pattern numbers the fields: for
   * {date:Time,x} - {text:Source}, zalmerioPattern becomes {date:Time,x}*;*{text:Source} and
   * Pattern becomes {0}*;*{1}. An empty or missing zalmerioPattern gives a bare RecordBuilder
   * element with no children.
   */
  public static Element transformWinEventLogRecordBuilderElement(Element elem) {
    Document doc = elem.getOwnerDocument();
    // The new element is created in the same owner document so it can replace the original in that
    // XML tree.
    Element result = doc.createElement("RecordBuilder");
    result.setAttribute("classKey", LogRecordBuilder.class.getName());
    
    String zalmerioPattern = elem.getAttribute("zalmerioPattern");
    if ((zalmerioPattern != null) && (zalmerioPattern.length() > 0)) {
      Element multiPatternsParserElement = doc.createElement("MultiPatternsParser");
      result.appendChild(multiPatternsParserElement);
      
      Element patternsParserElem = doc.createElement("PatternsParser");
      multiPatternsParserElement.appendChild(patternsParserElem);
      
      patternsParserElem.setAttribute("id", "pattern_0");
      
      Pattern p = Pattern.compile("\\{[^\\}]+\\}");
      StringBuffer sbZalmerioPattern = new StringBuffer();
      StringBuffer sbPattern = new StringBuffer();
      
      if (zalmerioPattern != null) {
        Matcher m = p.matcher(zalmerioPattern);
        int i = 0;
        while (m.find()) {
          if (sbZalmerioPattern.length() > 0) {
            sbZalmerioPattern.append(DEFAULT_DELIMITER);
          }
          sbZalmerioPattern.append(m.group());
          if (sbPattern.length() > 0) {
            sbPattern.append(DEFAULT_DELIMITER);
          }
          sbPattern.append("{" + i + "}");
          i++;
        }
      
        patternsParserElem.setAttribute("zalmerioPattern", sbZalmerioPattern.toString());
        
        Element subPatternParserElem = doc.createElement("SubPatternParser");
        patternsParserElem.appendChild(subPatternParserElem);
        
        subPatternParserElem.setAttribute("classKey", "subPatternParser");
        subPatternParserElem.setAttribute("isMultiEntries", "true");
        subPatternParserElem.setAttribute("isEmptiness", "false");
        
        Element patternElem = doc.createElement("Pattern");
        subPatternParserElem.appendChild(patternElem);
        patternElem.appendChild(doc.createTextNode(sbPattern.toString()));
        
        TimestampDataTransformer transformer = new TimestampDataTransformer();
        // A timestamp transformer is attached with date index 1 and serialised into the parser
        // element.
        transformer.setDateIndexes(new int[] {1});
        Element tsDataTransformerElem = transformer.getConfiguration(doc);
        patternsParserElem.appendChild(tsDataTransformerElem);
     }
    }
    
    return result;
  }
  
  /**
   * Builds a throwaway SimpleLogBrowserBuilder from the normalised online DB pattern and lets it
   * construct a real lbm. The returned element is that lbm's LinearRecordBuilder configuration,
   * written into the caller's document. It returns null when the builder fails with
   * ZalmerioBuilderException or when the lbm, records builder or record builder is missing.
   */
  public static Element transformOnlineDbLogRecordBuilderElement(Element elem) {
    
    //zalmerioPattern="@XPLG@{date:Date,yyyy-MM-dd HH:mm:ss}*;*{text:Customer}...*;*{text:Tag Name 6}@XPLG@"

    SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
    
    Document doc = elem.getOwnerDocument();
    Element result = doc.createElement("RecordBuilder");
    result.setAttribute("classKey", LogRecordBuilder.class.getName());
    
    String zalmerioPattern = elem.getAttribute("zalmerioPattern");
    // Same normalisation as in getBuilder: replace the delimiter marker, drop one trailing
    // DEFAULT_DELIMITER and wrap the pattern in PACKET_DELIMITER.
    zalmerioPattern = ZalmerioUtil.replaceAll(zalmerioPattern, "(-DELIM-)", DEFAULT_DELIMITER);
    if (zalmerioPattern.endsWith(DEFAULT_DELIMITER)) {
      int index = zalmerioPattern.lastIndexOf(DEFAULT_DELIMITER);
      zalmerioPattern = zalmerioPattern.substring(0, index);
    }
    zalmerioPattern = PACKET_DELIMITER + zalmerioPattern + PACKET_DELIMITER;
    
    builder.addRecordPattern(zalmerioPattern);
    
    try {
      builder.updateBuilder();
      LogBrowsingManager lbm = builder.getLogBrowserManager();
      if (lbm != null) {
        LinearRecordsBuilder linearRecordsBuilder = LogAdminHelper.getLinearRecordsBuilder(lbm);
        if (linearRecordsBuilder != null) {
          LinearRecordBuilder linearRecordBuilder = linearRecordsBuilder.getLinearRecordBuilder();
          if (linearRecordBuilder != null) {
            return linearRecordBuilder.getConfiguration(doc);
          }
        }
      }
      System.out.println(lbm);
    } catch (ZalmerioBuilderException e) {
      log.error("Failed to update builder", e);
    }
    
    return null;
  }  
  
  public static Element _transformOnlineDbLogRecordBuilderElement(Element elem) {
    Document doc = elem.getOwnerDocument();
    Element result = doc.createElement("RecordBuilder");
    result.setAttribute("classKey", LogRecordBuilder.class.getName());
    
    String zalmerioPattern = elem.getAttribute("zalmerioPattern");
    
    zalmerioPattern = ZalmerioUtil.replaceAll(zalmerioPattern, "(-DELIM-)", DEFAULT_DELIMITER);
    if (zalmerioPattern.endsWith(DEFAULT_DELIMITER)) {
      int index = zalmerioPattern.lastIndexOf(DEFAULT_DELIMITER);
      zalmerioPattern = zalmerioPattern.substring(0, index);
    }
    zalmerioPattern = PACKET_DELIMITER + zalmerioPattern + PACKET_DELIMITER;
    
    if ((zalmerioPattern != null) && (zalmerioPattern.length() > 0)) {
      Element multiPatternsParserElement = doc.createElement("MultiPatternsParser");
      result.appendChild(multiPatternsParserElement);
      
      Element patternsParserElem = doc.createElement("PatternsParser");
      multiPatternsParserElement.appendChild(patternsParserElem);
      
      patternsParserElem.setAttribute("id", "pattern_0");
      
      Pattern p = Pattern.compile("\\{[^\\}]+\\}");
      StringBuffer sbZalmerioPattern = new StringBuffer();
      StringBuffer sbPattern = new StringBuffer();
      
      if (zalmerioPattern != null) {
        Matcher m = p.matcher(zalmerioPattern);
        int end = 0;
        int i = 0;
        while (m.find()) {
          // end marks where the previous match stopped, so the substring from end to m.start() is
          // the literal text between two fields.
          if (m.start() > end) {
            sbZalmerioPattern.append(zalmerioPattern.substring(end, m.start()));
          }
          
          sbZalmerioPattern.append(m.group());
          if (m.start() > end) {
            sbPattern.append(zalmerioPattern.substring(end, m.start()));
          }
          
          sbPattern.append("{" + i + "}");
          i++;
          end = m.end();
        }
      
        patternsParserElem.setAttribute("zalmerioPattern", sbZalmerioPattern.toString());
        
        Element subPatternParserElem = doc.createElement("SubPatternParser");
        patternsParserElem.appendChild(subPatternParserElem);
        
        subPatternParserElem.setAttribute("classKey", "subPatternParser");
        subPatternParserElem.setAttribute("isMultiEntries", "true");
        subPatternParserElem.setAttribute("isEmptiness", "false");
        
        Element patternElem = doc.createElement("Pattern");
        subPatternParserElem.appendChild(patternElem);
        patternElem.appendChild(doc.createTextNode(sbPattern.toString()));
        
        TimestampDataTransformer transformer = new TimestampDataTransformer();
        transformer.setDateIndexes(new int[] {1});
        Element tsDataTransformerElem = transformer.getConfiguration(doc);
        patternsParserElem.appendChild(tsDataTransformerElem);
     }
    }
    
    return result;
  }
  
  /**
   * Returns null only for a null request; any other failure comes back as a result with an error
   * message. Checks run in order: types, data sources, charset, data-source-specific comparison,
   * SSH account, parser patterns and finally record verification. Each later step runs only while
   * earlier steps have not already asked for recollection.
   */
  public static LbmCompareResult compareLbms(LbmCompareRequest compareRequest) {
    LbmCompareResult result;
    
    if (compareRequest == null) {
      return null;
    }
    
    LogBrowsingManager oldLbm = compareRequest.getLbm1();
    LogBrowsingManager newLbm = compareRequest.getLbm2();
    
    result = new LbmCompareResult();
    
    if ((oldLbm == null) || (newLbm == null)) {
      result.setErrorMessage("Cannot compare NULL logs");
      return result;
    } 
        
    String oldType = oldLbm.getType();
    String newType = newLbm.getType();
    
    String oldDesc = oldLbm.getName() + " (" + oldLbm.getId() + ")";
    String newDesc = newLbm.getName() + " (" + newLbm.getId() + ")";
    
    if (compareRequest.isCompareLogTypes()) {
      // When type comparison is requested, proxy logs and mismatched or missing types are rejected
      // before any data source is touched.
      if ((oldType == null) || (newType == null) || !oldType.equals(newType) || (oldType.equals("PROXY_LOG_TYPE"))) {
        String typeForError1 = (oldType != null) ? oldType : "NA";
        String typeForError2 = (oldType != null) ? newType : "NA";
        result.setErrorMessage("Cannot compare log of different types (" + typeForError1 + ", " + typeForError2 + ")");
        return result;
      }
    }
    
    LinearDataSource lds1 = oldLbm.getLinearDataBuilder().getLinearDataSource();
    LinearDataSource lds2 = newLbm.getLinearDataBuilder().getLinearDataSource();
    
    
    if ((lds1 == null) || (lds2 == null)) {
      result.setErrorMessage("Cannot compare NULL data sources");
      return result;
    }
    
    String oldCharset = oldLbm.getCharset();
    String newCharset = newLbm.getCharset();
    
    if (compareRequest.isAllowReconstruct()) {
      // The reference check first treats two nulls, or the same string instance, as equal; only
      // then does the null-safe equals decide. A charset change needs recollection from the online
      // source and ends the comparison at once.
      if (oldCharset != newCharset) {
        if ((oldCharset == null) || (newCharset == null) || !oldCharset.equals(newCharset)) {
          result.setResultDescription("Chararcter sets differ (old char set = " + oldCharset + ", new char set = " + newCharset);
          result.setNeedToRecollect(true);
          result.setCollectFromOnline(true);
          return result;
        }      
      }
    }
    
    // Multi-log sources are replaced by their online part when they have one, so the type-specific
    // comparisons below see the live source rather than the wrapper.
    if (lds1 instanceof MultiLogDataSource) {
      MultiLogDataSource multi1 = (MultiLogDataSource)lds1;
      if (multi1.getOnlineDataSource() != null) {
        lds1 = multi1.getOnlineDataSource();
      }
    }

    if (lds2 instanceof MultiLogDataSource) {
      MultiLogDataSource multi2 = (MultiLogDataSource)lds2;
      if (multi2.getOnlineDataSource() != null) {
        lds2 = multi2.getOnlineDataSource();
      }
    }
    
    // These casts assume both lbms use DefaultLinearDataBuilder; the record builders found here
    // decide later whether pattern comparison applies.
    LinearRecordBuilder lrb1 = 
        ((DefaultLinearDataBuilder) oldLbm.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
    LinearRecordBuilder lrb2 = 
        ((DefaultLinearDataBuilder) newLbm.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();

    if (compareRequest.isAllowReconstruct()) {
    
      if ((lds1 instanceof MultiFilesDataSource) && (lds2 instanceof MultiFilesDataSource)) {
        
        if (compareRequest.isCompareNamePatterns()) { 
          try {
            // This replaces result with the file comparison's outcome; the line reader check below
            // can then add a recollection request to it.
            result = compareNamePatterns((MultiFilesDataSource)lds1, (MultiFilesDataSource)lds2);
          } catch (Exception e) {
            String errorMessage = "Failed to compare lbms " + oldDesc + " and " + newDesc;
            log.error(errorMessage, e);
            result.setErrorMessage(errorMessage);
            return result; 
          }
        }
        LinearLineReaderConfig config1 = ((MultiFilesDataSource)lds1).getLineReaderConfig();
        LinearLineReaderConfig config2 = ((MultiFilesDataSource)lds2).getLineReaderConfig();
        // Configs that are the same instance count as unchanged. Otherwise a change is found when
        // either config is null, the line reader class differs or the parameters differ, with the
        // same null-safe pattern used for each value.
        if (config1 != config2) {
          boolean lineReaderChanged = false;
          if ((config1 != null) && (config2 != null)) {
            if (!lineReaderChanged) {
              if (config1.getLineReaderClass() != config2.getLineReaderClass()) {
                if ((config1.getLineReaderClass() == null) || (config2.getLineReaderClass() == null) || (!config1.getLineReaderClass().equals(config2.getLineReaderClass()))) {
                  lineReaderChanged = true;
                }
              }            
            }
            
          if (!lineReaderChanged) {
            if (config1.getLineReaderParameters() != config2.getLineReaderParameters()) {
              if ((config1.getLineReaderParameters() == null) || (config2.getLineReaderParameters() == null) || (!config1.getLineReaderParameters().equals(config2.getLineReaderParameters()))) {
                lineReaderChanged = true;
              }
            }            
          }
          
          } else {
            lineReaderChanged = true;
          }
          
          if (lineReaderChanged) {
            result.setResultDescription("LinearLineReaderConfig differ (old line reader = " + config1 + ", new line reader = " + config2);
            result.setNeedToRecollect(true);
            result.setCollectFromOnline(true);
          }
        }
      } else {
    	  if ((lds1 instanceof WinEventDataSource) && (lds2 instanceof WinEventDataSource)) {
    		  try {
    			  // As with the file sources, the type-specific comparison replaces result; a
    			  // thrown exception turns into an error result and ends the comparison.
    			  result = compareWinEventDataSource((WinEventDataSource)lds1, (WinEventDataSource)lds2);
    		  } catch (Exception e) {
    			  String errorMessage = "Failed to compare lbms " + oldDesc + " and " + newDesc;
    			  log.error(errorMessage, e);
    			  result.setErrorMessage(errorMessage);
    			  return result; 
    		  }
    	  } else {
    		  if ((lds1 instanceof RemoteLogDataSource) && (lds2 instanceof RemoteLogDataSource)) {
    			  try {
    				  result = compareRemoteLogDataSource((RemoteLogDataSource)lds1, (RemoteLogDataSource)lds2);
    			  } catch (Exception e) {
    				  String errorMessage = "Failed to compare lbms " + oldDesc + " and " + newDesc;
    				  log.error(errorMessage, e);
    				  result.setErrorMessage(errorMessage);
    				  return result; 
    			  }
    		  } else {
    			  if ((lds1 instanceof StoreDataSource) && (lds2 instanceof StoreDataSource)) {
    				  try {
    					result = compareStoreDataSource((StoreDataSource)lds1, (StoreDataSource)lds2);
    			      } catch (Exception e) {
    			    	  String errorMessage = "Failed to compare lbms " + oldDesc + " and " + newDesc;
    			    	  log.error(errorMessage, e);
    			    	  result.setErrorMessage(errorMessage);
    			    	  return result; 
    			      }
    			  }
    		  }
    	  }
      }
      // Runs after the file branch above, since SSH sources also match MultiFilesDataSource. It is
      // skipped once recollection is already required, and a needToVerify flag set earlier is
      // carried into the new result unless the account comparison asks for recollection.
      if ((lds1 instanceof SshMediaMultiFilesDataSource) && (lds2 instanceof SshMediaMultiFilesDataSource)) {
        SshMediaMultiFilesDataSource sshDs1 = (SshMediaMultiFilesDataSource)lds1; 
        SshMediaMultiFilesDataSource sshDs2 = (SshMediaMultiFilesDataSource)lds2;
        if (!result.isNeedToRecollect()) {
            boolean orgNeedToVerify = result.isNeedToVerify();
            result = compareTelnetAccounts((TelnetAccount)sshDs1.getAccount(), (TelnetAccount)sshDs2.getAccount());
            if (!result.isNeedToRecollect()) {
                if (orgNeedToVerify) {
                    result.setNeedToVerify(true);
                }
            }
        }
      }
    }
    
    // Pattern and record checks apply only when both lbms use LogRecordBuilder, and they are
    // skipped once an earlier step asked for recollection or verification.
    if ((lrb1 instanceof LogRecordBuilder) && (lrb2 instanceof LogRecordBuilder)) {
    
      if (!result.isNeedToRecollect() && !result.isNeedToVerify()) {
          try {
            LbmCompareResult patternCompareResult = comparePatterns(compareRequest, oldLbm, newLbm);
            // The pattern result is applied only if reconstruction or a consumer rerun is allowed.
            // A recollection request becomes a consumer rerun when reconstruction is not allowed,
            // so the stronger action never goes beyond what the request permits.
            if (compareRequest.isAllowReconstruct() || compareRequest.isAllowConsumersRerun()) {
                if (patternCompareResult.isNeedToRecollect()) {
                  if (compareRequest.isAllowReconstruct()) {
                    result.setNeedToRecollect(true);
                  } else {
                    result.setNeedToRerunConsumers(true);
                  }
                }
                if (patternCompareResult.isNeedToVerify()) {
                  result.setNeedToVerify(true);
                }
                if (compareRequest.isAllowConsumersRerun() && patternCompareResult.isNeedToRerunConsumers()) {
                    result.setNeedToRerunConsumers(true);
                }
            }
          } catch (Exception e) {
            String errorMessage = "Failed to compare lbms " + oldDesc + " and " + newDesc;
            log.error(errorMessage, e);
            result.setErrorMessage(errorMessage);
            return result; 
          }
      }
    
      // Verification runs only when the patterns asked for it, recollection is not already
      // required and at least one corrective action is allowed. When verification is skipped, the
      // outcome falls back to recollection if reconstruction is allowed and to a consumer rerun
      // otherwise.
      if (compareRequest.isVerifyRecords() && 
          (compareRequest.isAllowReconstruct() || compareRequest.isAllowConsumersRerun()) && 
          !result.isNeedToRecollect() && result.isNeedToVerify()) {
        if (compareRequest.isSkipRecordsVerification()) {
          if (compareRequest.isAllowReconstruct()) {
            result.setResultDescription("Skipping records verification");
            result.setNeedToRecollect(true);
          } else {
            result.setNeedToRerunConsumers(true);
          }
        } else {
          try {
            // verifyData reads the new lbm's stored records; its recollection request is mapped to
            // recollection or a consumer rerun under the same rule as the pattern result.
            LbmCompareResult verificationResult = verifyData(newLbm);
            if (verificationResult.isNeedToRecollect()) {
                if (compareRequest.isAllowReconstruct()) {
                    result.setNeedToRecollect(true);
                } else {
                    result.setNeedToRerunConsumers(true);
                }
            }
          } catch (Exception e) {
            String errorMessage = "Failed to compare lbms " + oldDesc + " and " + newDesc;
            log.error(errorMessage, e);
            result.setErrorMessage(errorMessage);
            return result; 
          }
        }
      }
    }    
    
    
    return result;
  }
  
  /**
   * Returns an empty result when the name expressions match position by position and the sort
   * order and file filter configuration, compared only if the property
   * lbmUtil.compareFileFilterConfiguration is true, are equal. Otherwise it refreshes both sources
   * and requires the new file list to equal the tail of the old one. If the new version matches
   * more files, or any aligned file differs, it asks for recollection from the online source.
   */
  protected static LbmCompareResult compareNamePatterns(MultiFilesDataSource oldDs, MultiFilesDataSource newDs) 
    throws Exception {

    LbmCompareResult result = new LbmCompareResult();
    ArrayList oldNexpList = oldDs.getNameExpressionList();
    ArrayList newNexpList = newDs.getNameExpressionList();
    
    if ((oldNexpList != null) && (newNexpList != null) && (oldNexpList.size() == newNexpList.size())) {
      boolean dataDefinitionEqual = true;
      for (int i=0;i < newNexpList.size();i++) {
        NameExpression oldNexp = (NameExpression)oldNexpList.get(i);
        NameExpression newNexp = (NameExpression)newNexpList.get(i);
        // A pair where either expression is null is skipped rather than counted as a difference.
        if ((oldNexp != null) && (newNexp != null))
          if (!oldNexp.equalsTo(newNexp)) {
            dataDefinitionEqual = false;
            break;
          }
      }
      if (dataDefinitionEqual) {
    	  boolean compareFileFilterConfiguration = 
    		      Configuration.getInstance().getPropertiesManager()
    		          .getPropertyAsBoolean("lbmUtil.compareFileFilterConfiguration", true);
    	  if (compareFileFilterConfiguration) {
    		  try {
		    	  // Any exception while comparing sort and filter settings is logged and the value
		    	  // reached so far is kept, so a failure partway through can still count as equal.
		    	  dataDefinitionEqual = oldDs.isSortByLastUpdate() == newDs.isSortByLastUpdate();
		    	  if (dataDefinitionEqual) {
		    		  FileFilterConfiguration oldFileFilterConf = oldDs.getFileFilterConfiguration();
		    		  FileFilterConfiguration newFileFilterConf = newDs.getFileFilterConfiguration();
		    		  if ((oldFileFilterConf != newFileFilterConf) && 
		    			  ((oldFileFilterConf == null) || (newFileFilterConf == null) || !oldFileFilterConf.equalsTo(newFileFilterConf))) {
		    			  dataDefinitionEqual = false;
		    		  }
		    	  }
    		  } catch (Throwable t) {
    			  log.error("Failed to compare file filter configurations", t);
    		  }
    	  }
      }
      if (dataDefinitionEqual) {
        return result;
      }
    }
    // data definition changed --  compare matched files
    oldDs.update();
    // Both sources are refreshed so their data source managers list the files they currently match
    // before the counts and files are compared.
    newDs.update();
    LinearMultiDataSourceManager oldMdsm = oldDs.getDataSourceManager();
    LinearMultiDataSourceManager newMdsm = newDs.getDataSourceManager();
    
    int oldCount = oldMdsm.getDataSourceCount();
    int newCount = newMdsm.getDataSourceCount();
    if (oldCount < newCount) {
        result.setResultDescription("Number of files matched by current log version is smaller than that of previous version");
        result.setNeedToRecollect(true);
        result.setCollectFromOnline(true);
        return result;
    }
    
    List<File> oldFileList = new ArrayList<>();
    List<File> newFileList = new ArrayList<>();
    int newIndex = 0;
    // New files are aligned with the end of the old list: a comparison starts only when the old
    // files left (oldCount - i) fit into newCount. With oldCount 5 and newCount 3, indexes 0 and 1
    // are only recorded, then old[2], old[3] and old[4] are compared with new[0], new[1] and
    // new[2].
    for (int i=0;(i < oldCount) && (newIndex < newCount);i++) {
      FileDataSource oldFds = (FileDataSource)oldMdsm.getDataSourceAt(i);
      File oldFile = oldFds.getFile();
      oldFileList.add(oldFile);
      if ((oldCount - i) <= newCount) {
      
        FileDataSource newFds = (FileDataSource)newMdsm.getDataSourceAt(newIndex++);
        File newFile = newFds.getFile();
        newFileList.add(newFile);
        if (!oldFile.equals(newFile)) {
          result.setResultDescription("Matched files differ");
          // The file lists gathered so far, up to and including the first differing pair, are
          // attached so the caller can report where the match broke.
          result.setLbmFilesList1(oldFileList);
          result.setLbmFilesList2(newFileList);
          result.setNeedToRecollect(true);
          result.setCollectFromOnline(true);
          return result;
        }
      }
    }
    
    return result;
  }

  /**
   * Asks for recollection from the online source when the event log name or machine name differs.
   * Each value is compared null-safely: the same reference counts as equal, a single null counts
   * as different, and otherwise equals decides.
   */
  protected static LbmCompareResult compareWinEventDataSource(WinEventDataSource oldDs, WinEventDataSource newDs) 
  	    throws Exception {

	    LbmCompareResult result = new LbmCompareResult();
	    			  
	    String oldLogName = oldDs.getLogName();
	    String newLogName = newDs.getLogName();
		    
	    if (oldLogName != newLogName) {
	    	if ((oldLogName == null) || (newLogName == null)) {
		        result.setNeedToRecollect(true);
		        result.setCollectFromOnline(true);
		        return result;
			} 
        	if (!oldLogName.equals(newLogName)) {
	        	result.setNeedToRecollect(true);
	        	result.setCollectFromOnline(true);
	            return result;
        	}
        }
	    
	    String oldMachineName = oldDs.getMachineName();
	    String newMachineName = newDs.getMachineName();
      	if (oldMachineName != newMachineName) {
	    	if ((oldMachineName == null) || (newMachineName == null)) {
	        	result.setNeedToRecollect(true);
	        	result.setCollectFromOnline(true);
	            return result;
        	}
        	if (!oldMachineName.equals(newMachineName)) {
	        	result.setNeedToRecollect(true);
	        	result.setCollectFromOnline(true);
	            return result;
        	}
        }
	    
	    return result;
  }

  /**
   * Same null-safe check as the Windows event comparison, applied to the remote log id and then
   * the host; the first difference asks for recollection from the online source.
   */
  protected static LbmCompareResult compareRemoteLogDataSource(RemoteLogDataSource oldDs, RemoteLogDataSource newDs) 
	    throws Exception {

	    LbmCompareResult result = new LbmCompareResult();
	    			  
	    String oldLogId = oldDs.getRemoteLogId();
	    String newLogId = newDs.getRemoteLogId();
		    
	    if (oldLogId != newLogId) {
	    	if ((oldLogId == null) || (newLogId == null)) {
		        result.setNeedToRecollect(true);
		        result.setCollectFromOnline(true);
		        return result;
			} 
        	if (!oldLogId.equals(newLogId)) {
	        	result.setNeedToRecollect(true);
	        	result.setCollectFromOnline(true);
	            return result;
        	}
        }
	    
	    String oldHost = oldDs.getHost();
	    String newHost = newDs.getHost();
      	if (oldHost != newHost) {
	    	if ((oldHost == null) || (newHost == null)) {
	        	result.setNeedToRecollect(true);
	        	result.setCollectFromOnline(true);
	            return result;
        	}
        	if (!oldHost.equals(newHost)) {
	        	result.setNeedToRecollect(true);
	        	result.setCollectFromOnline(true);
	            return result;
        	}
        }
	    
	    return result;
}

  /**
   * Only the referenced lbm id is compared; a null-safe difference asks for recollection from the
   * online source.
   */
  protected static LbmCompareResult compareStoreDataSource(StoreDataSource oldDs, StoreDataSource newDs) 
	    throws Exception {

	    LbmCompareResult result = new LbmCompareResult();
	    			  
	    String oldLogId = oldDs.getLbmId();
	    String newLogId = newDs.getLbmId();
		    
	    if (oldLogId != newLogId) {
	    	if ((oldLogId == null) || (newLogId == null)) {
		        result.setNeedToRecollect(true);
		        result.setCollectFromOnline(true);
		        return result;
			} 
        	if (!oldLogId.equals(newLogId)) {
	        	result.setNeedToRecollect(true);
	        	result.setCollectFromOnline(true);
	            return result;
        	}
        }
	    
	    return result;
}

  /**
   * A single missing account asks for recollection without setting collectFromOnline, while a host
   * change sets both flags. When both accounts are null, or are the same instance, the result
   * stays empty.
   */
  protected static LbmCompareResult compareTelnetAccounts(TelnetAccount oldAccount, TelnetAccount newAccount) {
      LbmCompareResult result = new LbmCompareResult();
      
      if ((oldAccount != newAccount) && ((oldAccount == null) || (newAccount == null))) {
          result.setNeedToRecollect(true);
      } else if (oldAccount != null) {
          String oldHost = oldAccount.getHost();
          String newHost = newAccount.getHost();
          if (oldHost != newHost) {
              if ((oldHost == null) || (newHost == null) || !oldHost.equals(newHost)) {
                  result.setNeedToRecollect(true);
                  result.setCollectFromOnline(true);
              }
          }
      }
      return result;
  }
  
  /**
   * Compares parsers by index only when both lbms have the same parser count; a different count
   * only asks for verification. The first parser whose pattern differs once column names are
   * stripped decides the result. Differing date or function fields ask for recollection. Otherwise
   * a consumer rerun is always requested, plus verification if the patterns still differ after
   * ignored fields are removed.
   */
  protected static LbmCompareResult comparePatterns(LbmCompareRequest compareRequest, LogBrowsingManager oldLbm, LogBrowsingManager newLbm) throws Exception {
    LbmCompareResult result = new LbmCompareResult();
    
    LogRecordBuilder builder = 
        (LogRecordBuilder)((DefaultLinearDataBuilder) oldLbm.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
    MultiPatternsParser oldParsers = builder.getPatternsParser();
    
    builder = 
            (LogRecordBuilder)((DefaultLinearDataBuilder) newLbm.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
    MultiPatternsParser newParsers = builder.getPatternsParser();
    
    int oldParsersCount = oldParsers.getPatternsParsersCount();
    int newParsersCount = newParsers.getPatternsParsersCount();
    
    if (oldParsersCount == newParsersCount) {
      for (int i=0;i < oldParsersCount;i++) {
        PatternsParser oldPatternsParser = oldParsers.getPatternsParserAt(i);
        PatternsParser newPatternsParser = newParsers.getPatternsParserAt(i);
        
        String oldZalmerioPattern = oldPatternsParser.getZalmerioPattern();
        String newZalmerioPattern = newPatternsParser.getZalmerioPattern();

        String oldPattern = oldZalmerioPattern;
        String newPattern = newZalmerioPattern;
        
        oldZalmerioPattern = stripColumnNames(oldZalmerioPattern);
        newZalmerioPattern = stripColumnNames(newZalmerioPattern);
        
        if (!oldZalmerioPattern.equals(newZalmerioPattern)) {
          
          // extractDatePattrn returns its input unchanged when no date field exists, so equality
          // with the input means there is no date format and the value is set to null.
          String oldDatePattern = extractDatePattrn(oldZalmerioPattern);
          if (oldDatePattern.equals(oldZalmerioPattern)) {
            oldDatePattern = null;
          }
          String newDatePattern = extractDatePattrn(newZalmerioPattern);
          if (newDatePattern.equals(newZalmerioPattern)) {
            newDatePattern = null;
          }
        
          if ((oldDatePattern != newDatePattern) && ((oldDatePattern == null) || (newDatePattern == null) || (!oldDatePattern.equals(newDatePattern)))) {
            result.setResultDescription("Date patterns differ (previous pattern = " + oldPattern + ", current pattern = " + newPattern);
            result.setNeedToRecollect(true);
            return result;
          }        
          
          // Function fields are compared as the concatenation of their expressions in order; a
          // pattern without any gives an empty string.
          String oldFunctionsPatterns = extractFunctionsPatterns(oldZalmerioPattern);
          String newFunctionsPatterns = extractFunctionsPatterns(newZalmerioPattern);
          
          if ((oldFunctionsPatterns != newFunctionsPatterns) && 
              ((oldFunctionsPatterns == null) || (newFunctionsPatterns == null) || (!oldFunctionsPatterns.equals(newFunctionsPatterns)))) {
            result.setResultDescription("Functions patterns differ (previous pattern = " + oldPattern + ", current pattern = " + newPattern);
            result.setNeedToRecollect(true);
            return result;
          }
          
          // Ignored field types such as regexp and json are deleted so that changes in them alone
          // lead only to a consumer rerun.
          oldZalmerioPattern = updatePattern(oldZalmerioPattern);
          newZalmerioPattern = updatePattern(newZalmerioPattern);
          if (!oldZalmerioPattern.equals(newZalmerioPattern)) {
            result.setResultDescription("Patterns differ (previous pattern = " + oldPattern + ", current pattern = " + newPattern);
            result.setNeedToVerify(true);
          }
          
          result.setNeedToRerunConsumers(true);
          
          return result;
        }
      }
    } else {
      result.setNeedToVerify(true);
    }
    
    return result;
  }
  
  /**
   * Asks for recollection when no store data source is reachable or when stored records are
   * inconsistent. It pages through the reloaded lbm 500 records at a time and checks three things.
   * Each record's date column must equal its record date, no two successive records may share a
   * data reference key, and successive store references must be sequential according to the store
   * source. The first failure stops paging; a clean pass returns an empty result.
   */
  protected static LbmCompareResult verifyData(LogBrowsingManager lbm) throws Exception {
    LbmCompareResult result = new LbmCompareResult();
    
    // Reloads the lbm from its XML configuration in pattern validation mode, so the records come
    // from the offline store rather than the online source.
    lbm = updateStoreDataSource(lbm);
    LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
    StoreDataSource sds = null;
    
    if (lds instanceof StoreDataSource) {
      sds = (StoreDataSource)lds;
    } else {
      if (lds instanceof MultiLogDataSource) {
        MultiLogDataSource multiLogDs = (MultiLogDataSource)lds;
        if (multiLogDs.isUseStoreDataSource()) {
          sds = multiLogDs.getStoreDataSource();
        }
      }         
    }
    
    if (sds == null) {
      result.setNeedToRecollect(true);
      return result;
    }
    
    RecordsMaskTableModel model = lbm.getFirstEntries(500);
    boolean fetchNextEntries = true;
    DataReference dataRef = null;
    DataReference lastRef = null;
    // A date column index of -1 means the mask has no date column, and then the date check is
    // skipped.
    int dateColumnIndex = lbm.getRecordMask().getDateColumnIndex();
    LogRecord record = null;
    
    long recordDate = -1;
    
    while (model.getRowCount() > 0) {
      for (int i=0;i < model.getRowCount();i++) {
        record = (LogRecord)model.getRecordAt(i);
        if (record != null) {
          dataRef = record.getDataReference();
          recordDate = record.getRecordDate();
          if (dateColumnIndex != -1) {
            Date d = (Date)record.getFieldAt(dateColumnIndex);
            if ((d != null) && (d.getTime() != recordDate)) {
              result.setResultDescription("Record date has changed");
              result.setNeedToRecollect(true);
              fetchNextEntries = false;
              break;
            }          
          }
        
          // lastRef carries over between pages, so the first record of a page is still compared
          // with the last record of the previous page.
          if (lastRef != null) {
            if (lastRef.getKey().equals(dataRef.getKey())) {
              result.setResultDescription("Data reference of successive records are equal");
              result.setNeedToRecollect(true);
              fetchNextEntries = false;
              break;
            } 
            
            // These casts assume that records served by the store source carry
            // StoreFileDataReference objects.
            StoreFileDataReference storeDataRef = (StoreFileDataReference)dataRef;
            StoreFileDataReference lastStoreDataRef = (StoreFileDataReference)lastRef;
            
            if (!sds.dataRefsSequential(lastStoreDataRef, storeDataRef)) {
              result.setResultDescription("Data reference of successive records not successive");
              result.setNeedToRecollect(true);
              fetchNextEntries = false;
              break;
            }
           }
          lastRef = dataRef;
        }
      }
      if (!fetchNextEntries) {
        break;
      } else {
        model = lbm.getNextEntries(500); 
      }
      
    }
    
    return result;
  }  
  
  // Removes column names and ftype attributes from the fields of an zalmerio pattern
  public static String stripColumnNames(String pattern) {
    // Four passes: drop the :name part of each field, remove one ftype=...; attribute, collapse a
    // field left with only commas to {type} and merge a doubled comma after the type. {text:User}
    // becomes {text}, {date:Date,yyyy-MM-dd HH:mm:ss} becomes {date,yyyy-MM-dd HH:mm:ss}, and
    // {text:ServerIp,ftype=aaa,bbb;,ccc} becomes {text,,ccc} and then {text,ccc}.
    pattern = pattern.replaceAll("(\\{\\w+\\s*)(:[\\s\\w]+)*((,\\s)*[^\\}]*\\})", "$1$3");
    pattern = pattern.replaceAll("(\\{\\w+\\s*,[^\\}]*)(ftype=[^;\\}]*;?)", "$1");
    pattern = pattern.replaceAll("(\\{\\w+\\s*),[,\\s]*\\}", "$1}");
    pattern = pattern.replaceAll("(\\{\\w+\\s*,),", "$1");
    
    return pattern;
  }
  
  /**
   * Returns the format part of the first {date...} field, for example yyyy-MM-dd HH:mm:ss from
   * {date,yyyy-MM-dd HH:mm:ss}. The input is returned unchanged when no date field with a comma is
   * found.
   */
  public static String extractDatePattrn(String pattern) {
    Pattern p = Pattern.compile("(\\{date\\s*)(:[\\s\\w]+)*,\\s*([^\\}]*)\\}");
    Matcher m = p.matcher(pattern);
    
    if (m.find()) {  
      pattern = m.group(3);
    }    
    
    return pattern;    
  }
  
  /**
   * Rebuilds every {expression...} field without its name and joins them, so {expression:Sum,a+b}
   * x {expression:Avg,c} gives {expression,a+b}{expression,c}. The result is empty when there are
   * none, never null.
   */
  public static String extractFunctionsPatterns(String pattern) {
    Pattern p = Pattern.compile("(\\{expression\\s*)(:[\\s\\w]+)*,\\s*([^\\}]*)\\}");
    Matcher m = p.matcher(pattern);
    StringBuffer sb = new StringBuffer();
    
    while (m.find()) {  
      pattern = m.group(3);
      sb.append("{expression," + pattern + "}");
    }
    
    return sb.toString();    
  }

  /**
   * Deletes every field matched by patternsToIgnore, then applies the same name-stripping
   * expression as the first pass of stripColumnNames.
   */
  protected static String updatePattern(String pattern) {
    for (int i=0;i < patternsToIgnore.length;i++) {
      pattern = pattern.replaceAll(patternsToIgnore[i], "");
    }
    pattern = pattern.replaceAll("(\\{\\w+\\s*)(:[\\s\\w]+)*((,\\s)*[^\\}]*\\})", "$1$3");

    
    return pattern;
  }
  
  /**
   * Serialises the lbm to XML and rebuilds it through the site manager with an offline load
   * request set to pattern validation mode and to the same lbm id. The caller continues with the
   * rebuilt instance, not the original.
   */
  protected static LogBrowsingManager updateStoreDataSource(LogBrowsingManager lbm) throws Exception {
    Document lbmDoc = XMLUtil.buildXml();
    Element lbmElem = lbm.getConfiguration(lbmDoc);
    
    LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
    lbmRequest.setPatternValidationMode(true);
    lbmRequest.setLbmId(lbm.getId());
    
    lbm = (LogBrowsingManager)SiteManagment.getInstance().getDataBrowserFromElement(lbmElem, lbmRequest);
    return lbm;
  }
  
  /**
   * Returns an extractor only for listener lbm ids whose first two tokens, split on
   * DEFAULT_DELIMITER, are *internal and listener. For *internal*;*listener*;*x the tokens are
   * *internal, listener and x, and the whole id is passed to ListenersManager. Any other id gives
   * null.
   */
  public static LogNameExtractor getLogNameExtractor(String lbmId) {
      String[] idTokens = ZalmerioUtil.split(lbmId, DEFAULT_DELIMITER);
      if ((idTokens == null) || (idTokens.length < 2)) {
          return null;
      }
      if ((idTokens[0] == null) || !idTokens[0].equals("*internal")) {
          return null;
      }
      if ((idTokens[1] == null) || !idTokens[1].equals("listener")) {
          return null;
      }
      return ListenersManager.getInstance().getLogNameExtractor(lbmId);
  }
  
  /**
   * Prints stripColumnNames applied to a sample pattern and exits. For instance
   * [{text:ServerIp,ftype=aaa,bbb;,ccc}] is printed as [{text,ccc}] and {string:Message} as
   * {string}.
   */
  public static void main(String[] args) throws Exception {
    System.out.println("start");
    
    String pattern = "[{date:Date,yyyy-MM-dd HH:mm:ss,SSS}] "
        + "[{text:ServerIp,ftype=aaa,bbb;,ccc}] [{text:User}] [{choice:Action Type,LOGIN;VIEW;CHANGE;START PROCESS;END PROCESS;IN PROCESS}] "
        + "[{text:Action Description}] [{choice:Context,LOGS;FOLDERS;VERIFIERS;CONFIGURATION;SECURITY;REPROTS;TASKS;JOBS;NODES;SEARCH_ENGINE}] "
        + "[{text:Thread}] [{text:Object Type}] [{text:Object Id}] [{text:Object Name}] [{text:Host}] [{number:Process Time (ms)}] [{text:Extra Data}] {string:Message}";
    
    System.out.println(stripColumnNames(pattern));
    
    System.out.println("end");
    System.exit(0);
  }  
}
