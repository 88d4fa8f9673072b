package zalmerio.middleware.bl.manager.addata.pojo;

import zalmerio.middleware.bl.commons.PlainModelType;

/**
 * The Class LogSource.
 */
public class LogSource extends PlainModelType {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = -4197001699985257353L;

  /** The account type. */
  protected String accountType;

  /** The windows only. */
  protected boolean windowsOnly = false;

  /** The advanced type. */
  protected String advancedType;

  /** The edit only. */
  protected boolean editOnly = false;

  /** The source key. */
  protected String sourceKey;

  /**
   * Instantiates a new log source.
   */
  public LogSource() {
  }

  /**
   * Instantiates a new log source.
   *
   * @param id          the id
   * @param displayName the display name
   * @param type        the type
   */
  public LogSource(String id, String displayName, String type) {
    // Passes the type straight to PlainModelType; the other fields keep their defaults.
    super(id, displayName, type);
  }

  /**
   * Gets the account type.
   *
   * @return the account type
   */
  public String getAccountType() {
    // Free-form string; nothing here restricts it to the values of RemoteAccountType.
    return accountType;
  }

  /**
   * Sets the account type.
   *
   * @param accountType the new account type
   */
  public void setAccountType(String accountType) {
    this.accountType = accountType;
  }

  /**
   * Checks if is windows only.
   *
   * @return true, if is windows only
   */
  public boolean isWindowsOnly() {
    // Both flags default to false, so a source built with either constructor is unrestricted until
    // a setter changes it.
    return windowsOnly;
  }

  /**
   * Sets the windows only.
   *
   * @param windowsOnly the new windows only
   */
  public void setWindowsOnly(boolean windowsOnly) {
    this.windowsOnly = windowsOnly;
  }

  /**
   * Gets the advanced type.
   *
   * @return the advanced type
   */
  public String getAdvancedType() {
    return advancedType;
  }

  /**
   * Sets the advanced type.
   *
   * @param advancedType the new advanced type
   */
  public void setAdvancedType(String advancedType) {
    this.advancedType = advancedType;
  }

  /**
   * Checks if is edits the only.
   *
   * @return true, if is edits the only
   */
  public boolean isEditOnly() {
    return editOnly;
  }

  /**
   * Sets the edits the only.
   *
   * @param editOnly the new edits the only
   */
  public void setEditOnly(boolean editOnly) {
    this.editOnly = editOnly;
  }

  /**
   * Gets the source key.
   *
   * @return the source key
   */
  public String getSourceKey() {
    // Null unless set; PluginLogSource fills it from the plugin id, for example "id^sub" when a
    // subpart id exists.
    return sourceKey;
  }

  /**
   * Sets the source key.
   *
   * @param sourceKey the new source key
   */
  public void setSourceKey(String sourceKey) {
    this.sourceKey = sourceKey;
  }

}
