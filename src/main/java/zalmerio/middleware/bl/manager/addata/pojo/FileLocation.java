package zalmerio.middleware.bl.manager.addata.pojo;

import java.io.Serializable;

import zalmerio.middleware.bl.manager.addata.pojo.enums.FileLogRotationPolicy;

/**
 * The Class FileLocation: the full path of a log file (or a file pattern) and its rotation policy.
 */
public class FileLocation implements Serializable {

  private static final long serialVersionUID = 1L;

  /** The full path. */
  protected String path;

  /** The rotation policy. */
  protected FileLogRotationPolicy rotationPolicy;

  /**
   * Gets the path.
   *
   * @return the path
   */
  public String getPath() {
    return path;
  }

  /**
   * Sets the path.
   *
   * @param path the new path
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * Gets the rotation policy.
   *
   * @return the rotation policy
   */
  public FileLogRotationPolicy getRotationPolicy() {
    return rotationPolicy;
  }

  /**
   * Sets the rotation policy.
   *
   * @param rotationPolicy the new rotation policy
   */
  public void setRotationPolicy(FileLogRotationPolicy rotationPolicy) {
    this.rotationPolicy = rotationPolicy;
  }
}
