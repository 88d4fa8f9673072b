package zalmerio.middleware.bl.applications.generator.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * One query key of an application's gadgets: the key, whether its query is optimized-cached (null
 * when not reported), and the gadgets ("dashboard -> gadget") that use it.
 */
public class GadgetRequestInfo
{
  protected String key;
  protected Boolean optimizeCache;
  protected List<String> gadgets = new ArrayList<String>();

  public void addGadget(String gadget)
  {
    if (gadgets == null)
    {
      gadgets = new ArrayList<String>();
    }
    gadgets.add(gadget);
  }

  public String getKey()
  {
    return key;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public Boolean getOptimizeCache()
  {
    return optimizeCache;
  }

  public void setOptimizeCache(Boolean optimizeCache)
  {
    this.optimizeCache = optimizeCache;
  }

  public List<String> getGadgets()
  {
    return gadgets;
  }

  public void setGadgets(List<String> gadgets)
  {
    this.gadgets = gadgets;
  }
}
