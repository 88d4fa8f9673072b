package zalmerio.middleware.bl.manager.addata.pojo;

import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

/**
 * The Class LogFileInfo.
 *
 */
public class LogFileInfo extends FileInfo {

  private static final long serialVersionUID = 4544099599365344271L;

  /** The number of logs. */
  protected int numberOfLogs = -1;
  /**
   * Instantiates a new log file info.
   */
  public LogFileInfo(){

  }
  /**
   * Instantiates a new log file info.
   *
   * @param id the id
   * @param name the name
   * @param path the path
   * @param isDirectory the is directory
   */
  public LogFileInfo(String id, String name, String path, boolean isDirectory) {
    super(id, name, path, isDirectory);
  }

  /**
   * Instantiates a new log file info.
   *
   * @param id the id
   * @param name the name
   * @param path the path
   * @param lastupdate the lastupdate
   * @param size the size
   * @param isDirectory the is directory
   */
  public LogFileInfo(String id, String name, String path, long lastupdate, long size, boolean isDirectory) {
    super(id, name, path, lastupdate, size, isDirectory);
  }

  /**
   * Instantiates a new log file info.
   *
   * @param info the info
   */
  public LogFileInfo(FileInfo info){
    // Copies the file's fields one by one, so the new object starts with numberOfLogs at -1.
    super(info.getId(), info.getName(), info.getPath(), info.getLastModified(), info.getSize(), info.isDirectory());
  }


  /**
   * Gets the log pattern.
   *
   * @return the log pattern
   */
  public String getLogPattern() {
    // The log pattern is the file name itself; there is no separate pattern field.
    return getName();
  }

  /**
   * Gets the number of logs.
   *
   * @return the number of logs
   */
  public int getNumberOfLogs() {
    // A directory always counts as zero logs, and a file whose count was never set (still -1)
    // counts as one, so callers never see -1 here.
    return isDirectory() ? 0 : numberOfLogs == -1 ? 1 : numberOfLogs;
  }


  /**
   * Gets the number of logs text.
   *
   * @return the number of logs text
   */
  public String getNumberOfLogsText(){
    // Empty text for directories and for an unset count, so only a count that was explicitly set
    // is shown.
    return (!isDirectory() && numberOfLogs != -1) ? String.valueOf(numberOfLogs) : "";
  }



  /**
   * Sets the number of logs.
   *
   * @param numberOfLogs the number of logs
   */
  public void setNumberOfLogs(int numberOfLogs) {
    this.numberOfLogs = numberOfLogs;
  }
}
