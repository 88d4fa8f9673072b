/*
 * Carries the parameters of one log view request as public fields. uniqueId is the creation time
 * in milliseconds, and isUsed marks a request as already consumed.
 */
package zalmerio.eye.logview;

import zalmerio.eye.data.filters.Filter;

public class LogViewQueryInfo {
  public int leapsize;

  public String op;

  public String search;

  public String mark;

  public int moveSteps;

  public String zoomInKey;

  public long uniqueId = System.currentTimeMillis(); //requests unique id

  public boolean isUsed = false;//request already used

  public boolean isRegExp;
  
  public boolean isWholeWords;
  
  public boolean runIndexing;
  
  public Filter validateFilter;
  
  public boolean searchEngineResultsOnly;
}
