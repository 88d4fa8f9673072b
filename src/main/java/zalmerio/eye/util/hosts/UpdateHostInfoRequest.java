/*
 * Holds the inputs of one host-update request as plain fields with getters and setters. Its one
 * check, isRequestValid, lets a caller reject the request before acting on it.
 */
package zalmerio.eye.util.hosts;

import java.util.HashMap;
import java.util.Set;

import zalmerio.eye.site.UserContext;

public class UpdateHostInfoRequest {
  protected String host;
  protected String name;
  protected Set logIds;
  protected boolean useInDashboard;
  /**
   * A second flag kept beside useInDashboard. No method here ties the two together, so a caller
   * that sets one must set the other itself.
   */
  protected boolean useInDashboardSet;

  protected String defaultAccountId;
  protected HashMap measurementConfigurations;
  protected UserContext userContext;
  /**
   * Starts true, so a new request has saving turned on until setDoSave(false) is called.
   */
  protected boolean doSave = true;

  /**
   * Valid only when host and name are both non-null and non-empty. For example, host "" fails,
   * while a name of a single space passes because nothing is trimmed. The other fields are not
   * checked.
   */
  public boolean isRequestValid() {
    return host != null && host.length() > 0 && name != null && name.length() > 0;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Set getLogIds() {
    return logIds;
  }

  public void setLogIds(Set logIds) {
    this.logIds = logIds;
  }

  public boolean isUseInDashboard() {
    return useInDashboard;
  }

  public void setUseInDashboard(boolean useInDashboard) {
    this.useInDashboard = useInDashboard;
  }

  public boolean isUseInDashboardSet() {
    return useInDashboardSet;
  }

  public void setUseInDashboardSet(boolean useInDashboardSet) {
    this.useInDashboardSet = useInDashboardSet;
  }

  public String getDefaultAccountId() {
    return defaultAccountId;
  }

  public void setDefaultAccountId(String defaultAccountId) {
    this.defaultAccountId = defaultAccountId;
  }

  public HashMap getMeasurementConfigurations() {
    return measurementConfigurations;
  }

  public void setMeasurementConfigurations(HashMap measurementConfigurations) {
    this.measurementConfigurations = measurementConfigurations;
  }

  public UserContext getUserContext() {
    return userContext;
  }

  public void setUserContext(UserContext userContext) {
    this.userContext = userContext;
  }

  public boolean isDoSave() {
    return doSave;
  }

  public void setDoSave(boolean doSave) {
    this.doSave = doSave;
  }

}
