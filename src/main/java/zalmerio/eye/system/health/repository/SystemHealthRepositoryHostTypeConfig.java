/*
 * Serializable holder of per-host-type health job settings: two recheck time limits, a severity
 * for connection errors, alert and positive severity levels, and a thresholds configuration. All
 * values are read and written through plain accessors with no checks. The thresholds configuration
 * is transient, so it is not serialized and is null after deserialization until set again.
 */
package zalmerio.eye.system.health.repository;

import java.io.Serializable;

import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;

/**
 * Host type configuration for health job
 * 
 */
public class SystemHealthRepositoryHostTypeConfig implements Serializable {

  private static final long serialVersionUID = -3165406609756482620L;

  protected long recheckTimeLimit = -1;

  protected long recheckFirstTimeLimit = -1;

  protected int severityForConnectionError = -1;

  protected transient SystemHealthThresholdsConfiguration thresholdsConfig = null;

  /**
   * Defaults are 100 for the alert severity and -2 for the positive one, while the recheck limits
   * and the connection-error severity start at -1.
   */
  protected int severityAlert = 100;

  protected int severityPositve = -2;

  public long getRecheckTimeLimit() {
    return recheckTimeLimit;
  }

  public void setRecheckTimeLimit(long recheckTimeLimit) {
    this.recheckTimeLimit = recheckTimeLimit;
  }

  public SystemHealthThresholdsConfiguration getThresholdsConfig() {
    return thresholdsConfig;
  }

  public void setThresholdsConfig(SystemHealthThresholdsConfiguration thresholdsConfig) {
    this.thresholdsConfig = thresholdsConfig;
  }

  public int getSeverityAlert() {
    return severityAlert;
  }

  public void setSeverityAlert(int severityAlert) {
    this.severityAlert = severityAlert;
  }

  public int getSeverityPositve() {
    return severityPositve;
  }

  public void setSeverityPositve(int severityPositve) {
    this.severityPositve = severityPositve;
  }

  public int getSeverityForConnectionError() {
    return severityForConnectionError;
  }

  public void setSeverityForConnectionError(int severityForConnectionError) {
    this.severityForConnectionError = severityForConnectionError;
  }

  public long getRecheckFirstTimeLimit() {
    return recheckFirstTimeLimit;
  }

  public void setRecheckFirstTimeLimit(long recheckFirstTimeLimit) {
    this.recheckFirstTimeLimit = recheckFirstTimeLimit;
  }



}
