/*
 * Holds four values handed in together at construction and gives them back through getters. There
 * are no setters, so the field references never change after the constructor runs.
 */
package zalmerio.eye.search.ui.helper.pojos;

import java.util.Properties;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.site.widgets.view.WidgetsView;

public class DashboardLinkParseResponse {

  protected AppDeploy appDeploy;
  protected WidgetsView dashboard;
  
  protected String[] args;
  protected Properties inputsProp;
  
  public DashboardLinkParseResponse(AppDeploy appDeploy,
                                    WidgetsView dashboard,
                                    String[] args,
                                    Properties inputsProp) {
    this.appDeploy = appDeploy;
    this.dashboard = dashboard;
    
    this.args = args;
    this.inputsProp = inputsProp;
  }

  public AppDeploy getAppDeploy() {
    return appDeploy;
  }

  public WidgetsView getDashboard() {
    return dashboard;
  }

  /**
   * Returns the array itself, not a copy, so a caller that writes into it changes what later
   * callers read.
   */
  public String[] getArgs() {
    return args;
  }

  public Properties getInputsProp() {
    return inputsProp;
  }

}
