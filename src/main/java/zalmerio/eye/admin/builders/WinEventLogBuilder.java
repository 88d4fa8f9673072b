/*
 * Configures browsing of Windows event logs: it builds default record patterns, creates a
 * WinEventDataSource from the machine, log name and log type, restores those settings from a
 * stored log browser, and saves one log per machine and log. createEventDataSource() turns a UNC
 * connection into a full .evtx path on the machine's admin share. updateFromLogBrowserManager()
 * recognises such a path and switches back to UNC with a plain log name. saveLogs() walks
 * machinesNames, logsNames and filePath, changing the builder's own name, log and folder state for
 * each save and restoring the parent folder afterwards.
 */
package zalmerio.eye.admin.builders;

import java.io.File;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.log.winevent.WinEventRecordBuilder;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class WinEventLogBuilder extends SimpleLogBrowserBuilder {
  public static final String EVENT_VIEWER_TYPE = "EVENT_VIEWER_TYPE";
  /**
   * Read from the winevent.defaultConnectionType setting in the constructor; only UNC changes how
   * createEventDataSource() builds the log path.
   */
  public enum WinConnectionType {
    SIMPLE, UNC, WMI
  }

  // priority, timestamp, source, category, event, user, computer,
  // description
  protected String columnNames[] = new String[] { "Type", "Date", "Source", "Category", "Event", "User", "Computer",
      "Description" };
  /**
   * Machines and log names for a multi save; the single machineName and logName fields are
   * overwritten with each entry in turn.
   */
  protected String[] machinesNames;
  protected String[] logsNames;

  /**
   * A file-based log saved after the named logs; filled from the log name and type when a stored
   * browser has a log type.
   */
  protected String filePath;
  protected String fileType;

  protected WinConnectionType connectionType = WinConnectionType.SIMPLE;

  protected String machineName;
  protected String logName;
  protected String logType;

  /**
   * The first three placeholders below are substituted in per-log pattern templates by
   * createDefaultPattern(timestamp, delim, logName).
   */
  public static final String PRIORITIES_PATTERN_LIST_PLACEHOLDER = "[PRIORITIES_PATTERN_LIST]";
  public static final String XPLG_DELIM_PLACEHOLDER = "[XPLG_DELIM]";
  public static final String XPLG_TIMESTAMP = "[XPLG_TIMESTAMP]";
  public static final String XPLG_HOST = "[HOST]";

  public WinEventLogBuilder() {
    super();
    setRecordPattern(createDefaultPattern());
    setType(EVENT_VIEWER_TYPE);
    // The value is upper-cased before Enum.valueOf, so simple, unc or wmi are accepted; any other
    // non-empty value makes valueOf throw IllegalArgumentException out of the constructor.
    String type = Configuration.getInstance().getPropertiesManager().getProperty("winevent.defaultConnectionType",
        WinConnectionType.SIMPLE.toString());
    if(type != null && type.length() > 0) {
      connectionType = Enum.valueOf(WinConnectionType.class, type.toUpperCase());
    }
  }

  protected LinearRecordBuilder _createLinearRecordBuilder(ZalmerioConverter[] heads, MergeIndexing indexing)
      throws Exception {
    // The heads and indexing arguments are not used; the record builder reads a fresh event data
    // source with only the first pattern.
    WinEventRecordBuilder builder = new WinEventRecordBuilder();
    builder.setDataSource(createEventDataSource());
    builder.setZalmerioPattern(patterns[0]);
    return builder;
  }

  protected LogDataSource createLogDataSource() throws Exception {
    return createEventDataSource();
  }

  protected WinEventDataSource createEventDataSource() throws Exception {
    WinEventDataSource result = new WinEventDataSource();
    result.setDataViewMode(1);
    result.setAuthAcc( (AuthenticationAccount)getAuthenticationAccount());
    // A UTF-16LE charset, matched case-insensitively, switches the source to Unicode and WMI
    // reading.
    if(getCharset() != null && getCharset().equalsIgnoreCase("UTF-16LE")) {
      // to convert to UTF-16LE
      result.setUnicode(true);
      result.setUseWMI(true);
    }

    String machineName = getMachineName();
    // Mapped to an empty name, so a local log path is never rewritten to an admin share below.
    if(machineName != null && machineName.equalsIgnoreCase("localhost")) {
      machineName = "";
    }
    String logName = getLogName();
    String logType = getLogType();

    // For UNC the original log name becomes the type and the path is built from the default
    // folder, e.g. System gives log type System and log name
    // C:\Windows\System32\winevt\Logs\System.evtx.
    if(connectionType == WinConnectionType.UNC) {
      logType = logName;
      String path = getDefaultUncPath();
      if(StringUtil.isNotEmpty(path)) {
        logName = path + logName + ".evtx";
      }
    }

    // A drive-letter path on a named machine is rewritten to its admin share, e.g. machine srv1
    // with C:\Logs\a.evtx gives \\srv1\C$\Logs\a.evtx; paths starting with \ or $ and names of two
    // characters or fewer stay as they are.
    if(StringUtil.isNotEmpty(logType) && logName.length() > 2) {
      if(!logName.startsWith("\\") && !logName.startsWith("$")) {
        if(machineName != null && machineName.length() > 0) {
          if(logName.charAt(1) == ':') {
            logName = "\\\\" + machineName + "\\" + logName.charAt(0) + "$" + logName.substring(2);
          }
        }
      }
    }
    result.setInputSource(machineName, logName, logType);
    result.setDataFilterQuery(dataFilterQuery);
    result.setTransformDataToString(true);
    return (result);
  }

  protected String getDefaultUncPath() {
    // A non-empty configured folder gets a trailing backslash so a log name can be appended
    // directly; an empty setting skips the UNC path in createEventDataSource().
    String path = Configuration.getInstance().getPropertiesManager().getProperty("winevent.unc.defaultPath",
        "C:\\Windows\\System32\\winevt\\Logs\\");
    if(path != null && path.length() > 0) {
      if(!path.endsWith("\\")) {
        path += "\\";
      }
    }
    return path;
  }

  public String getLogName() {
    return logName;
  }

  public void setLogName(String logName) {
    this.logName = logName;
  }

  public String getLogType() {
    return logType;
  }

  public void setLogType(String logType) {
    this.logType = logType;
  }

  public String getMachineName() {
    return machineName;
  }

  public void setMachineName(String machineName) {
    this.machineName = machineName;
  }

  /**
   * Every createDefaultPattern overload ends in the three-argument form, defaulting the timestamp
   * to MM/dd/yyyy HH:mm:ss and the delimiter to *;*; only this one passes a log name for a per-log
   * template.
   */
  public static String createDefaultPatternByLogName(String logName) {
    return createDefaultPattern("MM/dd/yyyy HH:mm:ss", "*;*", logName);
  }

  public static String createDefaultPattern() {
    return createDefaultPattern("MM/dd/yyyy HH:mm:ss");
  }

  public static String createDefaultPattern(String timestamp) {
    return createDefaultPattern(timestamp, "*;*");
  }

  public static String createDefaultPattern(String timestamp, String delim) {
    return createDefaultPattern(timestamp, delim, null);
  }

  public static String createDefaultPattern(String timestamp, String delim, String logName) {
    // A per-log template from the helper is used when present, with its priority list, delimiter
    // and timestamp placeholders replaced; otherwise the generic eight-field pattern is built.
    String result = WinEventAdminHelper.getDataPattern(logName);

    if(result != null && result.length() > 0) {
      result = ZalmerioUtil.replaceAll(result, PRIORITIES_PATTERN_LIST_PLACEHOLDER, getPrioritiesPatternList());
      result = ZalmerioUtil.replaceAll(result, XPLG_DELIM_PLACEHOLDER, delim);
      result = ZalmerioUtil.replaceAll(result, XPLG_TIMESTAMP, timestamp);
    } else {
      result = createDefaultPattern0(timestamp, delim);
    }

    return result;
  }

  public static String createDefaultPattern0(String timestamp, String delim) {
    // Fields follow the columnNames order, e.g. with delim *;* the pattern runs
    // {priority:Type,...}*;*{timestamp:Date,...}*;*{text:Source} and so on up to
    // {string:Description}.
    return "{priority:Type," + getPrioritiesPatternList() + "}" + delim + "{timestamp:Date," + timestamp
        + "}" + delim + "{text:Source}" + delim + "{text:Category}" + delim + "{number:Event}" + delim + "{text:User}"
        + delim + "{text:Computer}" + delim + "{string:Description}";
  }

  public void updateDefaultLogTypes(String logName) {
    // Source types are replaced only when the helper knows types for this log, and group ids only
    // together with them, so an unknown log leaves the current settings.
    String logTypes = WinEventAdminHelper.getLogTypes(logName);
    String logTypesGroup = WinEventAdminHelper.getLogTypesGroup(logName);

    if(logTypes != null && logTypes.length() > 0) {
      setSourceTypes(logTypes);
      if(logTypesGroup != null && logTypesGroup.length() > 0) {
        setSourceTypesIds(logTypesGroup);
      }
    }
  }

  /**
   * Joins the type names returned for the codes 1, 2, 4, 0, 16 and 8, in that order, with
   * semicolons.
   */
  private static String getPrioritiesPatternList() {
    String sep = ";";
    StringBuffer result = new StringBuffer();

    result.append(WinEventRecordBuilder.getType(1));
    result.append(sep);
    result.append(WinEventRecordBuilder.getType(2));
    result.append(sep);
    result.append(WinEventRecordBuilder.getType(4));
    result.append(sep);
    result.append(WinEventRecordBuilder.getType(0));
    result.append(sep);
    result.append(WinEventRecordBuilder.getType(16));
    result.append(sep);
    result.append(WinEventRecordBuilder.getType(8));

    return result.toString();
  }

  protected void _initRecordMask(RecordMask recordMask) {
    // Names are applied only when the mask has exactly as many columns as columnNames.
    if(recordMask.getCulomnsNumber() == columnNames.length) {
      for(int i = 0; i < columnNames.length; i++) {
        recordMask.getMaskColumn(i).setName(columnNames[i]);
      }
    }
    super.initRecordMask(recordMask);
  }

  public void updateFromLogBrowserManager() {
    if(logBrowser != null) {
      super.updateFromLogBrowserManager();
      setMachineName(WinEventAdminHelper.getMachineName(logBrowser));
      setLogName(WinEventAdminHelper.getLogName(logBrowser));
      setLogType(WinEventAdminHelper.getLogType(logBrowser));
      // A stored pattern is loaded only when the builder has none yet.
      if(getPatternCount() == 0) {
        setRecordPattern(WinEventAdminHelper.getZalmerioPattern(logBrowser));
      }

      setAuthenticationAccount(WinEventAdminHelper.getAuthAccount(logBrowser));
      if(getMachineName() != null && getMachineName().length() > 0) {
        machinesNames = new String[] { getMachineName() };
      }
      
      // The connection defaults to SIMPLE and becomes UNC only when the log name is a known log
      // under the default folder, reversing createEventDataSource().
      setConnectionType(WinConnectionType.SIMPLE);
      if(StringUtil.isNotEmpty(getLogType())) {
          String path = getDefaultUncPath();
          if(path != null && path.length() > 2 && path.length() <= getLogName().length()) {
              // The folder is searched case-insensitively, first as configured and then with c:
              // replaced by c$ for admin-share paths; e.g.
              // \\srv1\C$\Windows\System32\winevt\Logs\System.evtx matches the default folder at
              // index 7.
              int index = getLogName().toLowerCase().indexOf(path.toLowerCase());
              if(index == -1) {
                  index = getLogName().toLowerCase().indexOf(path.toLowerCase().replace("c:", "c$"));
              }
              if(index >= 0) {
                  String type = getLogName().length() > index + path.length() ?  getLogName().substring(index + path.length()) : null;
                  // The last five characters, the length of .evtx, are cut off: System.evtx leaves
                  // System, a known log, so the builder switches to UNC with log name System and
                  // an empty log type.
                  if (type != null && type.length() > 5) {
                      type = type.substring(0, type.length() - 5);
                      String name = null;
                      String[] arr = new String[]{"Application" , "System", "Security"};
                      for (String t : arr) {
                          if(type.equalsIgnoreCase(t)) {
                              name = t;
                              break;
                          }
                      }
                      if(name != null) {
                          setConnectionType(WinConnectionType.UNC);
                          setLogName(name);
                          setLogType("");
                      }
                  }
              }
          }
      }
      
      // A log without a type becomes the single log name unless a list was already set; a log with
      // a type is kept as the file path and file type instead.
      if(logsNames == null && StringUtil.isEmpty(getLogType())) {
        logsNames = new String[] { getLogName() };
      }

      if(StringUtil.isNotEmpty(getLogType())) {
        setFilePath(getLogName());
        setFileType(getLogType());
      }
    }
  }

  public boolean isDisplaySuggestions() {
    return false;
  }

  protected String getDefaultPattern() {
    String logType = getLogType();
    if(StringUtil.isNotEmpty(logType)) {
      return createDefaultPatternByLogName(logType);
    }
    return createDefaultPatternByLogName(getLogName());
  }

  public boolean hasDefaultPattern() {
    return true;
  }

  public String[] getMachinesNames() {
    return machinesNames;
  }

  public void setMachinesNames(String[] machinesNames) {
    this.machinesNames = machinesNames;
  }

  public String[] getLogsNames() {
    return logsNames;
  }

  public void setLogsNames(String[] logsNames) {
    this.logsNames = logsNames;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public String getFileType() {
    return fileType;
  }

  public void setFileType(String fileType) {
    this.fileType = fileType;
  }

  protected SaveBuilderResponse saveLogs() throws Exception {
    SaveBuilderResponse result = new SaveBuilderResponse();

    boolean defaultPattern = false;
    // A default pattern is applied per log when more than one log will be saved for a machine:
    // several log names, or one log name plus a file path.
    if(getLogsNames() != null) {
      defaultPattern = getLogsNames().length > 1
          || (getLogsNames().length == 1 && getFilePath() != null && getFilePath().length() > 0);
    }

    // Without machine names the logs are saved once, with the current machine name left as it is.
    if(getMachinesNames() != null && getMachinesNames().length > 0) {
      for(String machineName : getMachinesNames()) {
        saveLogForMulti(result, defaultPattern, machineName);
      }
    } else {
      saveLogForMulti(result, defaultPattern, null);
    }
    return result;
  }

  private void saveLogForMulti(SaveBuilderResponse result, boolean defaultPattern, String machineName)
      throws Exception {
    // The parent folder is changed per machine below and restored at the end, so each machine's
    // logs go into its own folder.
    String origParentFolderId = getParentFolderId();

    zalmerio.eye.Module parentModule = null;
    if(machineName != null) {
      setMachineName(machineName);
      
      String parentFolderId = getParentFolderId();
      
      zalmerio.eye.Module parentModuleTmp = SiteManagment.getInstance().getModuleFromId(parentFolderId);
      // The first module under the parent named after the machine is reused as folder; otherwise a
      // new module with that name is added. If the parent id does not resolve, the folder stays
      // unchanged.
      if(parentModuleTmp != null) {
        
      List<ModuleMember>  members = parentModuleTmp.getAllMembersByNameAndType(machineName ,
          "Module", true);
      if(members != null && !members.isEmpty()) {
          zalmerio.eye.Module m = SiteManagment.getInstance().getModuleFromId(members.get(0).getId());
        if(m != null) {
          parentModule = m;
          setParentFolderId(members.get(0).getId());
        }
      }
      if(parentModule == null) {
        zalmerio.eye.Module m = new zalmerio.eye.Module();

        m.setName(machineName);
        String id = SiteManagment.getAdminInstance().addModule(m, parentModuleTmp);
        if(id != null) {
          setParentFolderId(id);
        }
      }
      }
    }

    String[] logsNames = getLogsNames();
    if(logsNames != null) {
      for(String logName : logsNames) {
        // Each named log is saved with an empty log type, so its name, default pattern and merge
        // key come from the log name alone.
        setLogType("");
        setLogName(logName);
        createDefaultLogName();
        if(defaultPattern) {
          updateWithDefaultPattern();
        }
        saveLogForMulti(result);

      }
    }
    String filePath = getFilePath();
    if(StringUtil.isNotEmpty(filePath)) {
      setLogName(filePath);
      setLogType(getFileType());
      // The display name comes from createDefaultLogName(); WinEvent is used when the path has no
      // file name part.
      File f = new File(filePath);
      String name = f.getName();
      if(name != null && name.length() > 0) {
        createDefaultLogName();
      } else {
        setName("WinEvent");
      }
      if(defaultPattern) {
        updateWithDefaultPattern();
      }
      saveLogForMulti(result);
    }

    setParentFolderId(origParentFolderId);
  }

  private void saveLogForMulti(SaveBuilderResponse result) throws Exception {
    // The ID is cleared so each save in a multi save starts without the previous log's ID.
    setID(null);
    String logTypesIds = getSourceTypesIds();
    String logTypes = getSourceTypes();
    String logType = getLogType();
    // Types merged for the key, log type if set or else log name, apply to this save only; the
    // original types and ids are restored afterwards so they don't carry over to the next log.
    String key = StringUtil.isNotEmpty(logType) ? logType : getLogName();
    if(key != null && keysToSourceIds != null && keysToSourceIds.containsKey(key)) {
      mergeLogTypes(keysToSourceIds.get(key), keysToSourceTypes.get(key));
    }
    SaveBuilderResponse response = saveLog();
    // Only a response reporting exactly one saved log adds to the total.
    if(response.getNumberOfLogs() == 1)
      result.increaseNumberOfLogs();
    setSourceTypesIds(logTypesIds);
    setSourceTypes(logTypes);
  }

  public boolean isMultiLogs() {
    // True when there is more than one machine, more than one log name, or one log name plus a
    // file path.
    boolean result = getMachinesNames() != null && getMachinesNames().length > 1;
    if(!result) {
      if(getLogsNames() != null) {
        result = getLogsNames().length > 1
            || (getLogsNames().length == 1 && getFilePath() != null && getFilePath().length() > 0);
      }

    }
    return result;
  }

  public void createDefaultLogName() {
    if(StringUtil.isNotEmpty(getLogType())) {
      // With a log type the log name is taken as a file path: an existing file gives its name up
      // to the first dot (System.evtx gives System), and a missing file gives the log type as
      // name.
      File f = new File(logName);
      if(f.exists()) {
        String name = f.getName();
        int index = name.indexOf(".");
        if(index > 0) {
          name = name.substring(0, index);
        }
        setName(name);
      } else {
        setName(getLogType());
      }
    } else if(getLogName() != null && getLogName().length() > 0) {
      setName(getLogName());
    }
  }

  public void updateWithDefaultPattern() {
    super.updateWithDefaultPattern();
    // Types known for the log type are set first and then those for the log name, which win when
    // the helper has both.
    if(StringUtil.isNotEmpty(getLogType())) {
      updateDefaultLogTypes(getLogType());
    }
    updateDefaultLogTypes(getLogName());
    // For a single log the key's stored types are merged here; multi saves merge per log in
    // saveLogForMulti(result) instead.
    if(!isMultiLogs()) {
      if(keysToSourceIds != null) {
        String key = StringUtil.isNotEmpty(getLogType()) ? getLogType() : getLogName();
        if(key != null && keysToSourceIds != null && keysToSourceIds.containsKey(key)) {
          mergeLogTypes(keysToSourceIds.get(key), keysToSourceTypes.get(key));
        }
      }
    }

  }

  public WinConnectionType getConnectionType() {
    return connectionType;
  }

  public void setConnectionType(WinConnectionType connectionType) {
    this.connectionType = connectionType;
  }

  public boolean isUNC() {
    return connectionType == WinConnectionType.UNC;
  }

  public void setUNC() {
    setConnectionType(WinConnectionType.UNC);
  }
}
