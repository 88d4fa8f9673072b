package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogAction;

import java.util.HashMap;

import zalmerio.eye.tools.WinRegistryReader;
import zalmerio.eye.util.Configurator;

/**
 * Common class to handle kiwi syslog action info
 */
public abstract class KiwiAction extends KiwiRegistryRuleEntry implements SyslogAction{

  /**
   * Actions Identifiers
   */
  protected final static String 
    DISPLAY_ACTION_ID = KiwiConfigurationManager.getInstance().getKiwiKeysConf().getProperty("displayActionIdData", "03011" ),
    LOG_TO_FILE_ACTION_ID = KiwiConfigurationManager.getInstance().getKiwiKeysConf().getProperty("logToFileActionIdData", "03021" );

  /**
   * Actions
   */
  protected static final HashMap actions = new HashMap();
  static {
    // Each id property may list several comma-separated ids that all map to the same action class.
    String id = DISPLAY_ACTION_ID;
    String[] ids = id.split(",");
    for (int i=0; i<ids.length; i++)
      actions.put( ids[i], "com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiDisplayAction" );
    
    id = LOG_TO_FILE_ACTION_ID;
    ids = id.split(",");
    for (int i=0; i<ids.length; i++)
      actions.put( ids[i], "com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiLogToFileAction" );
  }


  /**
   * Create an action from known actions with specified id.
   */
  public static KiwiAction getActionById( String actionId ){
    // Unknown ids return null rather than failing, so callers must skip unrecognised registry
    // actions.
    String cls = (String)actions.get( actionId );
    if( cls != null && cls.length() > 0 )
      return (KiwiAction)Configurator.createInstance(cls);
    return null;
  }

  /**
   * Update the rule entry from windows registry.
   */
  protected void update( WinRegistryReader winRegReader, String ruleSeq, String seq){
    // Base fields are read first; the name is then read using the action-specific key.
    super.update(winRegReader, ruleSeq, seq);
    KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
		
    String actionNameKey = keysConf.getProperty("actionNameKey", "02" );
    setEntryName( getValueFromRegistry(winRegReader, actionNameKey) );
  }
    
  /**
   * Update the entry key format. This is the format for the
   * associated rule keys n windows registry.
   */
  protected void updateKeyRegExp(){
    KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
    // The regexp and the message format must describe the same key layout, e.g. rule 1, action 2,
    // line 3 formats as R001-A002-L03 and parses back with the regexp.
    setKeyRegExp(keysConf.getProperty("actionRegexp", "R(\\d+)-A(\\d+)-L(\\d+)" ));
    setKeyFormat(keysConf.getProperty("actionMsgFormat", "R{0,number,000}-A{1,number,000}-L{2,number,00}" ));
  }

  /**
   * Write the rule entry to a windows registry.
   */
  protected synchronized void writeToRegistry( WinRegistryReader winRegReader ){
    // These are property names resolved by the base class, not registry values themselves;
    // removeFromRegistry uses the same names.
    writeToRegistry(winRegReader, "actionIdKey", getEntryId() );
    writeToRegistry(winRegReader, "actionNameKey", getEntryName() );
  }

  /**
   * Remove the rule entry from a WIndows registry. 
   */
  protected synchronized void removeFromRegistry( WinRegistryReader winRegReader ){
    removeFromRegistry( winRegReader, "actionIdKey" );
    removeFromRegistry( winRegReader, "actionNameKey" );
  }
}
