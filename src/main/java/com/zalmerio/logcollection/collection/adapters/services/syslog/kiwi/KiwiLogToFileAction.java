/*
 * Keeps the settings of a log-to-file rule action: target path, file format, rotation switch, file
 * count, size and age limits with their unit codes, and whether rotation goes by size. Fields
 * start from defaults held by KiwiConfigurationManager. update reads each setting back from
 * registry values whose names come from the keys configuration, writeToRegistry stores them
 * through the inherited helper, and removeFromRegistry deletes the same set. Each override calls
 * the superclass first, so the shared entry values are handled before the action's own. The
 * summaries and getValue expose the file path.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import zalmerio.eye.tools.WinRegistryReader;

public class KiwiLogToFileAction extends KiwiAction {

  protected String logFilePath;
  /**
   * Defaults are read once per instance when it is built; update only replaces a numeric field
   * when the registry holds parsable text, so otherwise these values stay in force.
   */
  protected int logFileFormat = KiwiConfigurationManager.getInstance().DEFAULT_LOG_FILE_FORMAT;
  protected boolean enableLogFileRotation = KiwiConfigurationManager.getInstance().DEFAULT_ENABLE_LOG_FILE_ROTATION;
  protected int totalNumberOfLogFiles = KiwiConfigurationManager.getInstance().DEFAULT_TOTAL_NUMBER_OF_LOG_FILES;
  protected int maxLogFileSize = KiwiConfigurationManager.getInstance().DEFAULT_MAXIMUM_LOG_FILE_SIZE;
  protected int maxLogFileSizeUnitType = KiwiConfigurationManager.getInstance().DEFAULT_MAXIMUM_LOG_FILE_SIZE_UNIT_TYPE;
  protected int maxLogFileAge = KiwiConfigurationManager.getInstance().DEFAULT_MAXIMUM_LOG_FILE_AGE;
  protected int maxLogFileAgeUnitType = KiwiConfigurationManager.getInstance().DEFAULT_MAXIMUM_LOG_FILE_AGE_UNIT_TYPE;
  protected boolean rotateByFileSize = KiwiConfigurationManager.getInstance().DEFAULT_ROTATE_BY_FILE_SIZE;

  /**
   * The entry id comes from the keys configuration, with a built-in fallback when the property is
   * absent: rule sequence "001" uses one id, and any other or null sequence uses the other. The
   * name is set the same way, and updateKeyRegExp is called only after both are in place.
   */
  public KiwiLogToFileAction() {
    KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
    if (getRuleSeq() != null && getRuleSeq().equals("001")) {
      setEntryId(keysConf.getProperty("logToFileActionIdData0", "03021"));
    } else {
      setEntryId(keysConf.getProperty("newLogToFileActionIdData", "11021"));
    }
    setEntryName(keysConf.getProperty("logToFileActionNameData", "Log to file"));
    updateKeyRegExp();
  }

  /**
   * Loads each setting from the registry for the given rule and entry sequence, after the
   * superclass has done its part; every value name is looked up in the keys configuration, with a
   * fallback such as "L03" for the path.
   */
  protected void update(WinRegistryReader winRegReader, String ruleSeq, String seq) {
    super.update(winRegReader, ruleSeq, seq);

    KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();

    String logToFileActionFilePathKey = keysConf.getProperty("logToFileActionFilePathKey", "L03");
    // The path is stored exactly as returned, with none of the checks applied to the numeric
    // settings below.
    setLogFilePath(getValueFromRegistry(winRegReader, logToFileActionFilePathKey));

    String logToFileActionFileFormatKey = keysConf.getProperty("logToFileActionFileFormatKey", "L04");
    String logFileFormatStr = getValueFromRegistry(winRegReader, logToFileActionFileFormatKey);
    // Null, empty or non-numeric text keeps the current value: "abc" throws NumberFormatException,
    // which is swallowed, so the format stays as it was.
    if (logFileFormatStr != null && logFileFormatStr.length() > 0) {
      try {
        setLogFileFormat(Integer.parseInt(logFileFormatStr));
      } catch (Exception e) {
        // Ignore
      }
    }
    String logToFileActionEnableLogFileRotationKey = keysConf.getProperty("logToFileActionEnableLogFileRotationKey", "L05");
    String enableRotationStr = getValueFromRegistry(winRegReader, logToFileActionEnableLogFileRotationKey);
    // Only the exact text "1" turns rotation on; null, "0", "true" or anything else turns it off
    // and overwrites the default.
    setEnableLogFileRotation(enableRotationStr != null && enableRotationStr.equals("1"));

    String logToFileActionTotalNumberOfLogFilesKey = keysConf.getProperty("logToFileActionTotalNumberOfLogFilesKey", "L06");
    String totalNumberOfLogFilesStr = getValueFromRegistry(winRegReader, logToFileActionTotalNumberOfLogFilesKey);
    // Same parse-or-keep rule as the format: "5" sets 5, while "5.0" fails to parse and is
    // ignored.
    if (totalNumberOfLogFilesStr != null && totalNumberOfLogFilesStr.length() > 0) {
      try {
        setTotalNumberOfLogFiles(Integer.parseInt(totalNumberOfLogFilesStr));
      } catch (Exception e) {
        // Ignore
      }
    }
    String logToFileActionMaximumLogFileSizeKey = keysConf.getProperty("logToFileActionMaximumLogFileSizeKey", "L07");
    String maxLogFileSizeStr = getValueFromRegistry(winRegReader, logToFileActionMaximumLogFileSizeKey);
    // Size, size unit, age and age unit all follow the same parse-or-keep rule; the unit values
    // are kept as raw integer codes and are not interpreted here.
    if (maxLogFileSizeStr != null && maxLogFileSizeStr.length() > 0) {
      try {
        setMaxLogFileSize(Integer.parseInt(maxLogFileSizeStr));
      } catch (Exception e) {
        // Ignore
      }
    }
    String logToFileActionMaximumLogFileSizeUnitKey = keysConf.getProperty("logToFileActionMaximumLogFileSizeUnitKey", "L08");
    String maxLogFileSizeUnitTypeStr = getValueFromRegistry(winRegReader, logToFileActionMaximumLogFileSizeUnitKey);
    if (maxLogFileSizeUnitTypeStr != null && maxLogFileSizeUnitTypeStr.length() > 0) {
      try {
        setMaxLogFileSizeUnitType(Integer.parseInt(maxLogFileSizeUnitTypeStr));
      } catch (Exception e) {
        // Ignore
      }
    }
    String logToFileActionMaximumLogFileAgeKey = keysConf.getProperty("logToFileActionMaximumLogFileAgeKey", "L09");
    String maxLogFileAgeStr = getValueFromRegistry(winRegReader, logToFileActionMaximumLogFileAgeKey);
    if (maxLogFileAgeStr != null && maxLogFileAgeStr.length() > 0) {
      try {
        setMaxLogFileAge(Integer.parseInt(maxLogFileAgeStr));
      } catch (Exception e) {
        // Ignore
      }
    }
    String logToFileActionMaximumLogFileAgeUnitKey = keysConf.getProperty("logToFileActionMaximumLogFileAgeUnitKey", "L10");
    String maxLogFileAgeUnitTypeStr = getValueFromRegistry(winRegReader, logToFileActionMaximumLogFileAgeUnitKey);
    if (maxLogFileAgeUnitTypeStr != null && maxLogFileAgeUnitTypeStr.length() > 0) {
      try {
        setMaxLogFileAgeUnitType(Integer.parseInt(maxLogFileAgeUnitTypeStr));
      } catch (Exception e) {
        // Ignore
      }
    }
    String logToFileActionMaximumLogFileTypeKey = keysConf.getProperty("logToFileActionMaximumLogFileTypeKey", "L05");
    String rotateByFileSizeStr = getValueFromRegistry(winRegReader, logToFileActionMaximumLogFileTypeKey);
    // This flag has the opposite sense to the rotation switch: null or "0" means rotate by size,
    // and any other text means not. writeToRegistry mirrors it by storing "0" for true and "1" for
    // false.
    setRotateByFileSize(rotateByFileSizeStr == null || rotateByFileSizeStr.equals("0"));
  }

  /**
   * Passes property names rather than value names; the inherited helper resolves each one through
   * the keys configuration and skips any property not defined there, so that setting is not
   * written. Synchronized on this instance, as is removeFromRegistry.
   */
  protected synchronized void writeToRegistry(WinRegistryReader winRegReader) {
    super.writeToRegistry(winRegReader);
    writeToRegistry(winRegReader, "logToFileActionFilePathKey", getLogFilePath());
    writeToRegistry(winRegReader, "logToFileActionFileFormatKey", String.valueOf(getLogFileFormat()));
    // Stored as "1" or "0" so that update's equals("1") check reads it back unchanged.
    writeToRegistry(winRegReader, "logToFileActionEnableLogFileRotationKey", isEnableLogFileRotation() ? "1" : "0");
    writeToRegistry(winRegReader, "logToFileActionTotalNumberOfLogFilesKey", String.valueOf(getTotalNumberOfLogFiles()));
    writeToRegistry(winRegReader, "logToFileActionMaximumLogFileSizeKey", String.valueOf(getMaxLogFileSize()));
    writeToRegistry(winRegReader, "logToFileActionMaximumLogFileSizeUnitKey", String.valueOf(getMaxLogFileSizeUnitType()));
    writeToRegistry(winRegReader, "logToFileActionMaximumLogFileAgeKey", String.valueOf(getMaxLogFileAge()));
    writeToRegistry(winRegReader, "logToFileActionMaximumLogFileAgeUnitKey", String.valueOf(getMaxLogFileAgeUnitType()));
    writeToRegistry(winRegReader, "logToFileActionMaximumLogFileTypeKey", isRotateByFileSize() ? "0" : "1");
  }

  /**
   * Deletes the same property set that writeToRegistry writes; both lists must be kept in step
   * when a setting is added.
   */
  protected synchronized void removeFromRegistry(WinRegistryReader winRegReader) {
    super.removeFromRegistry(winRegReader);
    removeFromRegistry(winRegReader, "logToFileActionFilePathKey");
    removeFromRegistry(winRegReader, "logToFileActionFileFormatKey");
    removeFromRegistry(winRegReader, "logToFileActionEnableLogFileRotationKey");
    removeFromRegistry(winRegReader, "logToFileActionTotalNumberOfLogFilesKey");
    removeFromRegistry(winRegReader, "logToFileActionMaximumLogFileSizeKey");
    removeFromRegistry(winRegReader, "logToFileActionMaximumLogFileSizeUnitKey");
    removeFromRegistry(winRegReader, "logToFileActionMaximumLogFileAgeKey");
    removeFromRegistry(winRegReader, "logToFileActionMaximumLogFileAgeUnitKey");
    removeFromRegistry(winRegReader, "logToFileActionMaximumLogFileTypeKey");
  }

  public String getLogFilePath() {
    return logFilePath;
  }

  public void setLogFilePath(String logFilePath) {
    this.logFilePath = logFilePath;
  }

  public int getLogFileFormat() {
    return logFileFormat;
  }

  public void setLogFileFormat(int logFileFormat) {
    this.logFileFormat = logFileFormat;
  }

  public boolean isEnableLogFileRotation() {
    return enableLogFileRotation;
  }

  public void setEnableLogFileRotation(boolean enableLogFileRotation) {
    this.enableLogFileRotation = enableLogFileRotation;
  }

  public int getTotalNumberOfLogFiles() {
    return totalNumberOfLogFiles;
  }

  public void setTotalNumberOfLogFiles(int totalNumberOfLogFiles) {
    this.totalNumberOfLogFiles = totalNumberOfLogFiles;
  }

  public int getMaxLogFileSize() {
    return maxLogFileSize;
  }

  public void setMaxLogFileSize(int maxLogFileSize) {
    this.maxLogFileSize = maxLogFileSize;
  }

  public int getMaxLogFileSizeUnitType() {
    return maxLogFileSizeUnitType;
  }

  public void setMaxLogFileSizeUnitType(int maxLogFileSizeUnitType) {
    this.maxLogFileSizeUnitType = maxLogFileSizeUnitType;
  }

  public int getMaxLogFileAge() {
    return maxLogFileAge;
  }

  public void setMaxLogFileAge(int maxLogFileAge) {
    this.maxLogFileAge = maxLogFileAge;
  }

  public int getMaxLogFileAgeUnitType() {
    return maxLogFileAgeUnitType;
  }

  public void setMaxLogFileAgeUnitType(int maxLogFileAgeUnitType) {
    this.maxLogFileAgeUnitType = maxLogFileAgeUnitType;
  }

  public boolean isRotateByFileSize() {
    return rotateByFileSize;
  }

  public void setRotateByFileSize(boolean rotateByFileSize) {
    this.rotateByFileSize = rotateByFileSize;
  }

  /**
   * Appends one newline-prefixed name = value line per setting to the inherited summary; the unit
   * fields print as raw codes.
   */
  public String getSummary() {
    String sum = super.getSummary();
    sum += "\nlogFilePath = " + getLogFilePath();
    sum += "\nlogFileFormat = " + String.valueOf(getLogFileFormat());
    sum += "\nenableLogFileRotation = " + String.valueOf(isEnableLogFileRotation());
    sum += "\ntotalNumberOfLogFiles = " + String.valueOf(getTotalNumberOfLogFiles());
    sum += "\nmaxLogFileSize = " + String.valueOf(getMaxLogFileSize());
    sum += "\nmaxLogFileSizeUnit = " + String.valueOf(getMaxLogFileSizeUnitType());
    sum += "\nmaxLogFileAge = " + String.valueOf(getMaxLogFileAge());
    sum += "\nmaxLogFileAgeUnit = " + String.valueOf(getMaxLogFileAgeUnitType());
    sum += "\nrotateByFileSize = " + String.valueOf(isRotateByFileSize());
    return sum;
  }

  /**
   * Both the short summary and getValue reduce the action to its file path, which is null until
   * update or setLogFilePath sets it.
   */
  public String getShortSummary() {
    return getLogFilePath();
  }

  public String getType() {
    return "LogToFile";
  }

  public String getValue() {
    return getLogFilePath();
  }
}
