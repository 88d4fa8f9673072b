/*
 * Holds the parameters needed to zoom out of a log view as a plain bean of getters and setters.
 * Every value is text except the FilterCollection.
 */
package zalmerio.eye.logview;

import zalmerio.eye.data.filters.FilterCollection;

public class LogZoomOutParams {
  protected String search;

  protected String regExp;

  protected String filterWholeWords;

  /**
   * Kept as text, unlike the int leapsize in LogViewQueryInfo.
   */
  protected String leapsize;

  protected String opdirect;

  protected String zoomInKey;

  protected String lbmId;

  protected String filterCollectionId;

  /**
   * Stored separately from filterCollectionId. Neither setter updates the other, so the two can
   * disagree.
   */
  protected FilterCollection fc;

  public String getFilterWholeWords() {
    return filterWholeWords;
  }

  public void setFilterWholeWords(String filterWholeWords) {
    this.filterWholeWords = filterWholeWords;
  }

  public String getLeapsize() {
    return leapsize;
  }

  public void setLeapsize(String leapsize) {
    this.leapsize = leapsize;
  }

  public String getOpdirect() {
    return opdirect;
  }

  public void setOpdirect(String opdirect) {
    this.opdirect = opdirect;
  }

  public String getRegExp() {
    return regExp;
  }

  public void setRegExp(String regExp) {
    this.regExp = regExp;
  }

  public String getSearch() {
    return search;
  }

  public void setSearch(String search) {
    this.search = search;
  }

  public String getZoomInKey() {
    return zoomInKey;
  }

  public void setZoomInKey(String zoomInKey) {
    this.zoomInKey = zoomInKey;
  }

  public FilterCollection getFc() {
    return fc;
  }

  public void setFc(FilterCollection fc) {
    this.fc = fc;
  }

  public String getFilterCollectionId() {
    return filterCollectionId;
  }

  public void setFilterCollectionId(String filterCollectionId) {
    this.filterCollectionId = filterCollectionId;
  }

  public String getLbmId() {
    return lbmId;
  }

  public void setLbmId(String lbmId) {
    this.lbmId = lbmId;
  }
}
