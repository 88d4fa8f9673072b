/*
 * Reads the syslog daemon's forwarding rules from the Windows registry and keeps them in a map
 * keyed by sequence string, tracking the highest sequence seen in lastRuleSeq. load, run by the
 * constructor, asks the KiwiConfigurationManager singleton for the keys configuration and the
 * rules registry path, matches value names against a configurable pattern, and builds one KiwiRule
 * per match. A new rule without a sequence gets lastRuleSeq plus one. Removing a rule shifts every
 * later rule down by one, rewrites it to the registry and restarts the daemon. Static helpers pick
 * 32- or 64-bit registry paths and probe for an installation.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfData;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.tools.WinRegistryReader;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * kiwi syslog collector, rules extractor
 */
public class KiwiConfiguration extends SyslogConfiguration
{
  public static final String KIWI_8_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Kiwi Enterprises\\Syslogd";
  public static final String KIWI_8_RULES_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Kiwi Enterprises\\Syslogd\\RULES";
  /**
   * The Wow6432Node variants are where Windows keeps the registry entries of 32-bit programs on a
   * 64-bit system; the getters below choose between each pair.
   */
  public static final String KIWI_8_64_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Kiwi Enterprises\\Syslogd";
  public static final String KIWI_8_64_RULES_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Kiwi Enterprises\\Syslogd\\RULES";
  
  public static final String KIWI_9_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\SolarWinds\\Syslogd";
  public static final String KIWI_9_RULES_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\SolarWinds\\Syslogd\\RULES";
  public static final String KIWI_9_64_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\SolarWinds\\Syslogd";
  public static final String KIWI_9_64_RULES_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\SolarWinds\\Syslogd\\RULES";
  
  
  protected static final Logger log = Logger.getLogger( KiwiConfiguration.class );  
  /**
   * Maps each sequence string exactly as stored to its KiwiRule, so a loaded key such as "003" is
   * not found by looking up "3".
   */
  protected HashMap rules = new HashMap();
  /**
   * Highest rule sequence known. getNextSeq pre-increments it, and removeRule decrements it once
   * per removal after shifting later rules down.
   */
  protected int lastRuleSeq;

  public KiwiConfiguration()
  {
    load();
  }

  public boolean load()
  {
    // load replaces confData but does not clear rules or lastRuleSeq, so calling it again on the
    // same object keeps the old map entries.
    confData = new SyslogConfData();
    KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();    
    KiwiKeysConfiguration keysConf = mgr.getKiwiKeysConf();        
    // Without a keys configuration, for example when no daemon install was detected, nothing is
    // read and load still returns true.
    if(keysConf != null)
    {
      setRunCommand( keysConf.getProperty( "startKiwiSyslogDeamonService", "sc start \"Kiwi Syslog Daemon\"" ) );  
      setStopCommand( keysConf.getProperty( "stopKiwiSyslogDeamonService", "sc stop \"Kiwi Syslog Daemon\"" ) );
      
      // With the default pattern, a value named "R3-RuleInfo" matches and group 1 yields the
      // sequence "3".
      String ruleRegexp = keysConf.getProperty( "ruleFullInfoKey", "R(\\d+)\\-RuleInfo" );
      WinRegistryReader winRegReader = new WinRegistryReader();
      winRegReader.setLogRegistryCalls( false );
      
      // Each entry pairs a registry value name with its data. The data is only checked for null
      // before the rule reads its own details from the registry.
      Map.Entry[] entries = getValueFromRegistryByRegExp( winRegReader, mgr.getKiwiRulesRegPath(), ruleRegexp );
      if( entries != null )
      {
        Pattern p = Pattern.compile( ruleRegexp );
        for( int i = 0; i < entries.length; i++ )
        {
          Map.Entry entry = entries[ i ];
          String k = (String) entry.getKey();
          String ruleId = (String) entry.getValue();
          Matcher m = p.matcher( k );
          if( m.matches() )
          {
            String seq = m.group( 1 );
            if( ruleId != null && seq != null )
            {
              // Group 1 holds only digits, so parsing fails only on int overflow. Then seqInt
              // stays -1 and lastRuleSeq is untouched, yet the rule is still created and added
              // below.
              int seqInt = -1;
              try
              {
                seqInt = Integer.parseInt( seq );
              } catch( Exception e )
              {
                log.error( "Failed to parse action seq " + seq, e );
              }
              if( seqInt > lastRuleSeq )
                lastRuleSeq = seqInt;

              KiwiRule rule = new KiwiRule();
              rule.update( winRegReader, seq );
              addRule( rule );
            }
          }
        }
      }
    }
    
    return true;
  }
  
  /**
   * Returns the 64-bit view path when ZalmerioSystemInfo.is64bit is true; the three getters below
   * make the same choice.
   */
  public static String getKiwi8RegPath()
  {
    if( ZalmerioSystemInfo.is64bit() )
      return KIWI_8_64_REG_PATH;
    else 
      return KIWI_8_REG_PATH;
  }
    
  public static String getKiwi8RulesRegPath()
  {
    if( ZalmerioSystemInfo.is64bit() )
      return KIWI_8_64_RULES_REG_PATH;
    else 
      return KIWI_8_RULES_REG_PATH;
  }
  
  public static String getKiwi9RegPath()
  {
    if( ZalmerioSystemInfo.is64bit() )
      return KIWI_9_64_REG_PATH;
    else 
      return KIWI_9_REG_PATH;
  }
  
  public static String getKiwi9RulesRegPath()
  {
    if( ZalmerioSystemInfo.is64bit() )
      return KIWI_9_64_RULES_REG_PATH;
    else 
      return KIWI_9_RULES_REG_PATH;    
  }
  
  /**
   * True only when the key exists with at least one value; a null or empty result from the reader
   * counts as not installed.
   */
  public static boolean checkInRegistry( String kiwiRegPath )
  {
    WinRegistryReader winRegReader = new WinRegistryReader();
    winRegReader.setLogRegistryCalls( false );    
    HashMap keys = winRegReader.readAllRegistryKeyDatas( null, kiwiRegPath );
    return (keys != null && keys.size() > 0);
  }  
  
  /**
   * Returns null for a null path. Otherwise reads the value whose name comes from the
   * "instllationPathKey" property, default "instpath". keysConf must not be null.
   */
  public static String getInstallationPath( KiwiKeysConfiguration keysConf, String kiwiRegPath )
  {
    if( kiwiRegPath == null )
      return null;

    WinRegistryReader winRegReader = new WinRegistryReader();
    winRegReader.setLogRegistryCalls( false );    
    String instPathKey = keysConf.getProperty( "instllationPathKey", "instpath" );
    return winRegReader.readRegistryValue( null, kiwiRegPath, instPathKey );
  }
  
  /**
   * Collects the values under registryPath whose names fully match regExp, since Pattern.matches
   * anchors both ends. A null or empty regExp keeps every value. The result is an empty array
   * rather than null when the key cannot be read.
   */
  protected static Map.Entry[] getValueFromRegistryByRegExp( WinRegistryReader winRegReader, String registryPath, String regExp )
  {    
    List list = new LinkedList();
    HashMap keys = winRegReader.readAllRegistryKeyDatas( null, registryPath );
    if( keys != null )
    {
      Iterator it = keys.entrySet().iterator();
      while( it.hasNext() )
      {
        Map.Entry entry = (Map.Entry) it.next();
        String key = (String)entry.getKey();
        
        if( regExp != null && regExp.length() > 0 )
        {          
          if( Pattern.matches( regExp, key ) )
            list.add( entry );
        }
        else
          list.add( entry );
      }
    }
    
    return (Map.Entry[]) list.toArray( new Map.Entry[ list.size() ] );
  }
  
  /**
   * A null rule is ignored. A rule with no sequence gets the next number, for example "5" when
   * lastRuleSeq is 4, which leaves lastRuleSeq at 5. A rule with the same sequence as an existing
   * one replaces it in the map.
   */
  public void addRule( KiwiRule rule )
  {
    if( rule == null )
      return;
          
    String seq = rule.getSeq();
    if( seq == null || seq.length() ==0  )
    {
      seq = getNextSeq();      
      rule.setSeq( seq );      
    }
      
    rules.put( rule.getSeq(), rule );    
            
    addSyslogConfEntry( rule );
  }
    
  /**
   * Looks up the exact stored string. An unknown sequence does nothing and, unlike the other
   * overload, does not restart the daemon.
   */
  public void removeRule( String seq )
  {
    KiwiRule rule = getRule( seq );
    if( rule != null )
      removeRule( rule );
  }

  /**
   * Removes the rule from the map and the registry, then renumbers later rules. With rules 1, 2
   * and 3 and lastRuleSeq 3, removing 2 rewrites rule 3 as 2 and leaves lastRuleSeq at 2. The
   * daemon is restarted even when the rule had no sequence.
   */
  public void removeRule( KiwiRule rule )
  {
    if( rule == null )
      return;
    
    String seq = rule.getSeq();
    if( seq != null )
    {
      rules.remove( seq );
          
      // The sequence must parse as an int; otherwise NumberFormatException leaves this method
      // after the map entry has been removed.
      int seqInt = Integer.parseInt( rule.getSeq() );
      rule.remove();
      // Later rules are visited in numeric order of their sequences, up to lastRuleSeq. Loaded
      // sequences keep their padding, e.g. "003", so they are matched by number.
      for( int s = seqInt + 1; s <= lastRuleSeq; s++ )
      {
        KiwiRule r = null;
        // Searches all rules linearly for the one whose number equals s, so padded and unpadded
        // keys both match; a gap in the numbering is skipped.
        for( Iterator it = rules.values().iterator(); r == null && it.hasNext(); )
        {
          KiwiRule c = (KiwiRule) it.next();
          if( Integer.parseInt( c.getSeq() ) == s )
            r = c;
        }
        if( r == null )
          continue;
        String rSeq = r.getSeq();
        try
        {
          // Going upward means each rule moves into the slot the previous step just emptied.
          // Registry entries under the old sequence are removed before updateSeq and save write
          // them under the new one. A failure is logged and the loop goes on.
          int newSeqInt = Integer.parseInt( rSeq ) - 1;
          r.remove();
          r.updateSeq( String.valueOf( newSeqInt ) );
          r.save();
          rules.remove( rSeq );
          rules.put( String.valueOf( newSeqInt ), r );
        } catch( Exception e )
        {
          log.error( "Failed to update rule with seq " + rSeq, e );
        }            
      }
      // Decremented once however many later rules existed, so removing the last rule 3 makes it 2.
      lastRuleSeq--;
    }
    
    KiwiHelper.restartKiwi();
  }
      
  public KiwiRule getRule( String seq )
  {
    return (KiwiRule) rules.get( seq );
  }
  
  /**
   * Pre-increment: with lastRuleSeq 0, the first new rule gets "1".
   */
  protected String getNextSeq()
  {
    return String.valueOf( ++lastRuleSeq );  
  }
  
  public int getLastRuleSeq()
  {
    return lastRuleSeq;
  }
  
  public void setLastRuleSeq( int lastRuleSeq )
  {
    this.lastRuleSeq = lastRuleSeq;
  }

  /**
   * Keys are sorted as strings, so "10" prints before "9".
   */
  public void printConfiguration()
  {
    List list = new LinkedList( rules.keySet() );
    Collections.sort( list );
    for( int i = 0; i < list.size(); i++ )
    {
      KiwiRule rule = (KiwiRule) rules.get( (String) list.get( i ) );
      System.out.println( rule.getSummary() );
    }
  }

  /**
   * Uses the same string ordering as printConfiguration.
   */
  public KiwiRule[] getRules()
  {
    List rulesList = new LinkedList();
    List seqList = new LinkedList( rules.keySet() );
    Collections.sort( seqList );
    for( int i = 0; i < seqList.size(); i++ )
    {
      KiwiRule r = getRule( (String) seqList.get( i ) );
      rulesList.add( r );
    }
    return (KiwiRule[]) rulesList.toArray( new KiwiRule[ rulesList.size() ] );
  }
  
  /**
   * Reports success without writing anything; rules reach the registry through their own save
   * calls, as in removeRule.
   */
  public boolean save()
  {
    return true;
  }

}
