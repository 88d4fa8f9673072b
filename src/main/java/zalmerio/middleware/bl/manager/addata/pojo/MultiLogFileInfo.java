package zalmerio.middleware.bl.manager.addata.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.data.DataType;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

/**
 * The Class MultiLogFileInfo.
 *
 */
public class MultiLogFileInfo extends LogFileInfo {

  private static final long serialVersionUID = 6025368424572601202L;

  /** The log children. */
  protected List<LogFileInfo> logsChilds;

  /**
   * Instantiates a new multi log file info.
   */
  public MultiLogFileInfo() {

  }

  /**
   * Instantiates a new multi log file info.
   *
   * @param id          the id
   * @param name        the name
   * @param path        the path
   * @param isDirectory the is directory
   */
  public MultiLogFileInfo(String id, String name, String path, boolean isDirectory) {
    super(id, name, path, isDirectory);
  }

  /**
   * Instantiates a new multi log file info.
   *
   * @param id          the id
   * @param name        the name
   * @param path        the path
   * @param lastupdate  the lastupdate
   * @param size        the size
   * @param isDirectory the is directory
   */
  public MultiLogFileInfo(String id, String name, String path, long lastupdate, long size, boolean isDirectory) {
    super(id, name, path, lastupdate, size, isDirectory);

  }

  /**
   * Instantiates a new multi log file info.
   *
   * @param info the info
   */
  public MultiLogFileInfo(FileInfo info) {
    super(info.getId(), info.getName(), info.getPath(), info.getLastModified(), info.getSize(), info.isDirectory());
  }

  /**
   * Gets the log pattern.
   *
   * @return the log pattern
   */
  @Override
  public String getLogPattern() {
    return getName();
  }

  /**
   * Gets the log childs.
   *
   * @return the logs childs
   */
  public List<LogFileInfo> getLogsChilds() {
    return logsChilds;
  }

  /**
   * Null when no child has been added; otherwise a new list, so adding to the result does not
   * change logsChilds, though the elements are shared.
   */
  public List<FileInfo> getChilds() {
    if (logsChilds == null) {
      return null;
    }
    return new ArrayList<FileInfo>(logsChilds);
  }

  /**
   * Sets the log childs.
   *
   * @param logsChilds the new logs childs
   */
  public void setLogsChilds(List<LogFileInfo> logsChilds) {
    this.logsChilds = logsChilds;
  }

  /**
   * Adds the log child.
   *
   * @param fileInfo the file info
   */
  public void addLogChild(LogFileInfo fileInfo) {
    if (logsChilds == null) {
      logsChilds = new ArrayList<LogFileInfo>();
    }
    logsChilds.add(fileInfo);
    // The first child turns an unset count (-1) into 1; after that each child adds one, for
    // example 1, 2, 3.
    setNumberOfLogs(numberOfLogs == -1 ? 1 : getNumberOfLogs() + 1);

    // The group's last-modified time tracks the newest child.
    if (fileInfo.getLastModified() > getLastModified()) {
      setLastModified(fileInfo.getLastModified());
    }
    // Only positive sizes are summed, so a child reporting 0 or a negative size leaves the total
    // unchanged.
    if (fileInfo.getSize() > 0) {
      setSize(fileInfo.getSize() + getSize());
    }

  }

  /**
   * Gets the type.
   *
   */
  @Override
  public String getType() {
    // Always reports the multi-log type, whatever type was set.
    return DataType.MultiLogs.toString();
  }

  @Override
  @JsonIgnore
  public boolean isALeafNode() {
    // A group that is not a directory is a leaf even when it has children.
    return !isDirectory();
  }

  @Override
  public int getNumberOfLogs() {
    // Unlike the parent, an unset count reads as 0 here, and a directory is not forced to 0, so an
    // empty group reports no logs.
    return numberOfLogs == -1 ? 0 : numberOfLogs;
  }

}
