/*
 * Bundles two property sets, a count and a string fragment with an optional parsed dashboard link,
 * and lets each be read or replaced. The two constructors fill different subsets. The first sets
 * the count and leaves the parsed link null. The second sets the parsed link and leaves count at
 * its default of 0.
 */
package zalmerio.eye.search.ui.helper.pojos;

import java.io.Serializable;
import java.util.Properties;

public class DashboardUrlLinkRequest implements Serializable {
  
  /**
   * A serialized form is only read back into a class whose value matches this one, so changing it
   * makes earlier streams unreadable.
   */
  private static final long serialVersionUID = -1377190722860487441L;
  
  protected Properties propsWithData;
  protected int count;
  protected String sourceStringSubPart;
  protected Properties propsFromUrl;
  
  /**
   * Transient because DashboardLinkParseResponse does not implement Serializable. Without it,
   * writing this object would throw NotSerializableException whenever the field is non-null. After
   * an instance is read back, this field is always null.
   */
  protected transient DashboardLinkParseResponse dashboardLinkParseResponse;

  public DashboardUrlLinkRequest(Properties propsWithData,
                                 int count,
                                 String sourceStringSubPart,
                                 Properties propsFromUrl) {
    this.propsWithData = propsWithData;
    this.count = count;
    this.sourceStringSubPart = sourceStringSubPart;
    this.propsFromUrl = propsFromUrl;
  }
  
  /**
   * Leaves count at 0, so code reading getCount on an instance built this way sees zero rather
   * than a real count.
   */
  public DashboardUrlLinkRequest(Properties propsWithData,
                                 String sourceStringSubPart,
                                 Properties propsFromUrl,
                                 DashboardLinkParseResponse dashboardLinkParseResponse) {
    this.propsWithData = propsWithData;
    this.sourceStringSubPart = sourceStringSubPart;
    this.propsFromUrl = propsFromUrl;
    
    this.dashboardLinkParseResponse = dashboardLinkParseResponse;
  }

  public Properties getPropsWithData() {
    return propsWithData;
  }

  public void setPropsWithData(Properties propsWithData) {
    this.propsWithData = propsWithData;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public String getSourceStringSubPart() {
    return sourceStringSubPart;
  }

  public void setSourceStringSubPart(String sourceStringSubPart) {
    this.sourceStringSubPart = sourceStringSubPart;
  }

  public Properties getPropsFromUrl() {
    return propsFromUrl;
  }

  public void setPropsFromUrl(Properties propsFromUrl) {
    this.propsFromUrl = propsFromUrl;
  }

  public DashboardLinkParseResponse getDashboardLinkParseResponse() {
    return dashboardLinkParseResponse;
  }

  public void setDashboardLinkParseResponse(DashboardLinkParseResponse dashboardLinkParseResponse) {
    this.dashboardLinkParseResponse = dashboardLinkParseResponse;
  }

}
