/*
 * Display action that reads, writes and removes one extra registry value, the display number,
 * alongside the fields handled by KiwiAction, and reports its type as "LogToUsersScreen".
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import zalmerio.eye.tools.WinRegistryReader;

public class KiwiDisplayAction extends KiwiAction
{
  protected String displayNumber;

  /**
   * Needs a loaded keys configuration, since getProperty is called on it directly. The entry id
   * defaults to "03011", and updateKeyRegExp is called after setEntryId.
   */
  public KiwiDisplayAction()
  {
    KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
    setEntryId( keysConf.getProperty( "displayActionIdData", "03011" ) );
    updateKeyRegExp();
  }
    
  /**
   * Base fields are read first; the display number then comes from the value named by the
   * "displayActionDisplayNumberKey" property, default "03".
   */
  protected void update( WinRegistryReader winRegReader, String ruleSeq, String seq )
  {
    super.update( winRegReader, ruleSeq, seq );
    KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
    String displayActionDisplayNumberKey = keysConf.getProperty( "displayActionDisplayNumberKey", "03" );    
    setDisplayNumber( getValueFromRegistry( winRegReader, displayActionDisplayNumberKey ) );
  }

  /**
   * Writes the base fields, then the display number; removeFromRegistry below removes them in the
   * same order.
   */
  protected synchronized void writeToRegistry( WinRegistryReader winRegReader )
  {
    super.writeToRegistry( winRegReader );
    writeToRegistry( winRegReader, "displayActionDisplayNumberKey", getDisplayNumber() );    
  }

  protected synchronized void removeFromRegistry( WinRegistryReader winRegReader )
  {
    super.removeFromRegistry( winRegReader );    
    removeFromRegistry( winRegReader, "displayActionDisplayNumberKey" );
  }

  public String getDisplayNumber()
  {
    return displayNumber;
  }

  public void setDisplayNumber( String displayNumber )
  {
    this.displayNumber = displayNumber;
  }

  public String getSummary()
  {  
    String sum = super.getSummary();
    sum += "\ndisplayNumber = " + getDisplayNumber(); 
    return sum;
  }

  public String getShortSummary()
  {
    return "Display to display " + getDisplayNumber();
  }
  
  @Override
  public String getType()
  {
    return "LogToUsersScreen";
  }
  
}
