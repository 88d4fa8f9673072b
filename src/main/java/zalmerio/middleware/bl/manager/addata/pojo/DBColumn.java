package zalmerio.middleware.bl.manager.addata.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

/**
 * The Class DBColumn.
 */
public class DBColumn extends PlainModel {

  private static final long serialVersionUID = 2424456952637450433L;

  /** The db type. */
  protected String dbType;

  /** The pattern type. */
  protected String patternType;

  /**
   * Gets the db type.
   *
   * @return the db type
   */
  public String getDbType() {
    // Held as a plain string; no check ties it to any set of known database types.
    return dbType;
  }

  /**
   * Sets the db type.
   *
   * @param dbType the new db type
   */
  public void setDbType(String dbType) {
    this.dbType = dbType;
  }

  /**
   * Gets the pattern type.
   *
   * @return the pattern type
   */
  public String getPatternType() {
    // Also a plain string with no validation here.
    return patternType;
  }

  /**
   * Sets the pattern type.
   *
   * @param patternType the new pattern type
   */
  public void setPatternType(String patternType) {
    this.patternType = patternType;
  }

}
