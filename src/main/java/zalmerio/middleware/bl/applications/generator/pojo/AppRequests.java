package zalmerio.middleware.bl.applications.generator.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The query keys of one application's gadgets: the app's id and name, and one entry per distinct
 * query key with the gadgets that share it.
 */
public class AppRequests
{
  protected String appId;
  protected String appName;
  protected List<GadgetRequestInfo> requests = new ArrayList<GadgetRequestInfo>();

  public String getAppId()
  {
    return appId;
  }

  public void setAppId(String appId)
  {
    this.appId = appId;
  }

  public String getAppName()
  {
    return appName;
  }

  public void setAppName(String appName)
  {
    this.appName = appName;
  }

  public List<GadgetRequestInfo> getRequests()
  {
    return requests;
  }

  public void setRequests(List<GadgetRequestInfo> requests)
  {
    this.requests = requests;
  }
}
