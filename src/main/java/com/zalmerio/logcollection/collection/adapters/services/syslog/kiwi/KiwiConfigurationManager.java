/*
 * Detects which major version of the syslog daemon is installed and loads the matching XML keys
 * file, which holds registry value names and defaults for the rest of the package. The eager
 * singleton runs init once. isSyslogDaemonInstalled loads the generic keys file, tries version 9
 * and then version 8, and the first success sets version. init then loads the version-specific
 * file and copies its defaults into the public DEFAULT_ fields. loadConfiguration stores each file
 * it parses as the current keys configuration, and the version checks rely on that stored value.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class KiwiConfigurationManager
{
  protected static final Logger log = Logger.getLogger( KiwiConfigurationManager.class );
  /**
   * Used for detection before a version is known; the two files below take over once version is 8
   * or 9.
   */
  public static final String KIWI_CONFIGURATION_KEYS_FILE_NAME = Configuration.ZALMERIO_ROOT_PATH + "collection/conf/general/syslog/kiwi.xml";
  public static final String KIWI_8_CONFIGURATION_KEYS_FILE_NAME = Configuration.ZALMERIO_ROOT_PATH + "collection/conf/general/syslog/kiwi8.xml";
  public static final String KIWI_9_CONFIGURATION_KEYS_FILE_NAME = Configuration.ZALMERIO_ROOT_PATH + "collection/conf/general/syslog/kiwi9.xml";
  
  /**
   * Filled by updateProperties from the keys configuration. They stay null, zero or false when no
   * daemon was detected or no keys file loaded.
   */
  public String DEFAULT_RULE_INFO;
  public String DEFAULT_LOG_TO_FILE_ACTION_ID;
  public int DEFAULT_LOG_FILE_FORMAT;
  public boolean DEFAULT_ENABLE_LOG_FILE_ROTATION;
  public int DEFAULT_TOTAL_NUMBER_OF_LOG_FILES;
  public int DEFAULT_MAXIMUM_LOG_FILE_SIZE;
  public int DEFAULT_MAXIMUM_LOG_FILE_SIZE_UNIT_TYPE;
  public int DEFAULT_MAXIMUM_LOG_FILE_AGE;
  public int DEFAULT_MAXIMUM_LOG_FILE_AGE_UNIT_TYPE;
  public boolean DEFAULT_ROTATE_BY_FILE_SIZE;
  public String DEFAULT_FILE_NAME_SUFFIX;  
  public long DEFAULT_DELETE_FILES_AGE;
  
  /**
   * Built when the class is initialised, so detection and file loading happen on first use of the
   * class, and getInstance always returns this one object.
   */
  private static KiwiConfigurationManager current = new KiwiConfigurationManager();
  public static final int DEFAULT_FILE_ROTATION_AGE_IN_DAYS = 10;
  public static final String VERSION_8 = "8";
  public static final String VERSION_9 = "9";
  
  protected KiwiKeysConfiguration kiwiKeysConf;
  protected KiwiConfiguration kiwiConf;
  protected long lastUpdate;
  protected String version;  
  /**
   * init does not change this flag; only setInitizalied does.
   */
  protected boolean initizalied = false;
      
  public static synchronized KiwiConfigurationManager getInstance()
  {
    return current;
  }

  private KiwiConfigurationManager()
  {    
    init();
  }
  
  public void init()
  {
    // If the version-specific file is missing or fails to load, keysConf stays null and the
    // generic file loaded during detection stays in use for updateProperties.
    if( isSyslogDaemonInstalled() )
    {
      KiwiKeysConfiguration keysConf = null;   
      if( version != null )
      {
        if( version.equals( VERSION_8 ) )
          keysConf = loadConfiguration( KIWI_8_CONFIGURATION_KEYS_FILE_NAME );
        else if( version.equals( VERSION_9 ) )
          keysConf = loadConfiguration( KIWI_9_CONFIGURATION_KEYS_FILE_NAME );
      }
      
      if( keysConf != null )
        setKiwiKeysConf( keysConf );
      if( getKiwiKeysConf() != null )
        updateProperties();
    }
  }
  
  protected void updateProperties()
  {
    // Each default applies only when the keys file lacks the property, so a file without
    // "defaultTotalNumberOfLogFiles" yields 14.
    DEFAULT_RULE_INFO = getKiwiKeysConf().getProperty( "ruleInfoData", "00021" );    
    DEFAULT_LOG_TO_FILE_ACTION_ID = getKiwiKeysConf().getProperty( "defaultLogToFileActionIdData", "11021" );
    DEFAULT_LOG_FILE_FORMAT = getKiwiKeysConf().getPropertyAsInt( "defaultFileFormat", 0 );        
    DEFAULT_ENABLE_LOG_FILE_ROTATION = getKiwiKeysConf().getPropertyAsBoolean( "defaultEnableLogFileRotation", false );
    DEFAULT_TOTAL_NUMBER_OF_LOG_FILES = getKiwiKeysConf().getPropertyAsInt( "defaultTotalNumberOfLogFiles", 14 );
    DEFAULT_MAXIMUM_LOG_FILE_SIZE = getKiwiKeysConf().getPropertyAsInt( "defaultMaximumLogFileSize", 10 );
    DEFAULT_MAXIMUM_LOG_FILE_SIZE_UNIT_TYPE = getKiwiKeysConf().getPropertyAsInt( "defaultMaximumLogFileSizeUnitType", 2 );
    DEFAULT_MAXIMUM_LOG_FILE_AGE = getKiwiKeysConf().getPropertyAsInt( "defaultMaximumLogFileAge", 1 );
    DEFAULT_MAXIMUM_LOG_FILE_AGE_UNIT_TYPE = getKiwiKeysConf().getPropertyAsInt( "defaultMaximumLogFileAgeUnitType", 2 );
    DEFAULT_ROTATE_BY_FILE_SIZE = getKiwiKeysConf().getPropertyAsBoolean( "defaultRotateByFileSize", false );
    DEFAULT_FILE_NAME_SUFFIX = getKiwiKeysConf().getProperty( "defaultFileNameSuffix", "_%DateISO_%TimeHH" );
    DEFAULT_DELETE_FILES_AGE = getKiwiKeysConf().getPropertyAsLong( "defaultDeleteFilesAge", 1209600000L );
  }
  
  
  
  /**
   * Once version is set, later calls return true without touching the registry or disk. Version 9
   * is tried first, so when both checks would pass, version ends up "9". A missing or unreadable
   * generic keys file means not installed.
   */
  public boolean isSyslogDaemonInstalled()
  {
    if( version != null )
      return true;
    
    boolean result = false;     
    KiwiKeysConfiguration keysConf = loadConfiguration( getKiwiConfKeysFileName() );
    if( keysConf == null )
      return false;
    
    if( isSyslog9DaemonInstalled( keysConf ) )
      result = true;
    else 
      result = isSyslog8DaemonInstalled( keysConf );
      
    return result;
  }  
  
  /**
   * Counts as installed only when the registry key has values, it holds an installation path, and
   * the uninstall file exists in that folder. The uninstall file name comes from the kiwiKeysConf
   * field rather than the argument, so the field must already be set, as loadConfiguration does
   * during isSyslogDaemonInstalled.
   */
  public boolean isSyslog8DaemonInstalled( KiwiKeysConfiguration keysConf )
  {//HKEY_LOCAL_MACHINE\SOFTWARE\Kiwi Enterprises\Syslogd 
    String kiwi8RegPath = KiwiConfiguration.getKiwi8RegPath();
    boolean inRegistry = KiwiConfiguration.checkInRegistry( kiwi8RegPath );
    if( !inRegistry )
    {
      if( log.isDebugEnabled() )
        log.debug( "Failed to find key " + kiwi8RegPath + " in registry" );   
    }
    
    boolean result = inRegistry; 
    if( inRegistry )
    {
      String instPath = KiwiConfiguration.getInstallationPath( keysConf, kiwi8RegPath );
      if( instPath == null )
      {
        if( log.isDebugEnabled() )
          log.debug( "Failed to find kiwi installation path" );   

        result = false;
      }
      else
      {
        String uninstallFile = kiwiKeysConf.getProperty( "uninstallFileNameData", "uninst-Syslogd.exe" );
        if( uninstallFile != null )
        {
          File f = new File( instPath, uninstallFile );
          if( !f.exists() )
          {
            if( log.isDebugEnabled() )
              log.debug( "Failed to find uninst-Syslogd.exe" );   

            result = false;
          }
        }
      }
    }
    
    if( result )
      version = VERSION_8;
    
    return result;
  }
  
  /**
   * No separate registry probe is made here; a null installation path from the version 9 key is
   * enough to fail. The uninstall file name again comes from the kiwiKeysConf field.
   */
  public boolean isSyslog9DaemonInstalled( KiwiKeysConfiguration keysConf )
  {
    boolean result = true;            
    String instPath = KiwiConfiguration.getInstallationPath( keysConf, KiwiConfiguration.getKiwi9RegPath() );
    if( instPath == null )
    {
      if( log.isDebugEnabled() )
        log.debug( "Failed to find kiwi installation path" );   

      result = false;
    }
    else
    {
      String uninstallFile = kiwiKeysConf.getProperty( "uninstallFileNameData", "uninst-Syslogd.exe" );
      if( uninstallFile != null )
      {
        File f = new File( instPath, uninstallFile );
        if( !f.exists() )
        {
          if( log.isDebugEnabled() )
            log.debug( "Failed to find uninst-Syslogd.exe" );   

          result = false;
        }
      }
    }

    if( result )
      version = VERSION_9;
    
    return result;      
  }
  
  public boolean isSyslogDaemonRunning()
  {
    return KiwiHelper.isDaemonServiceRunning();
  }
  
  /**
   * Returns null for a missing file, a parse error or a null document. On success it also replaces
   * kiwiKeysConf and records the file's modification time in lastUpdate.
   */
  private KiwiKeysConfiguration loadConfiguration( String path )
  {
    File f = new File( path );
    if( log.isDebugEnabled() )
      log.debug( "Loading kiwi configuration from " + path );
    if( !f.exists() )
    {
      if( log.isDebugEnabled() )
        log.debug( "Kiwi configuration file " + path + " does not exist" );

      return null;
    }

    KiwiKeysConfiguration conf = null;
    FileInputStream fi = null;
    try
    {
      fi = new FileInputStream( path );
      Document doc = XMLUtil.parseXML( fi );
      if( doc != null )
      {
        // The document's first child is taken as the root element; if it is not an element, the
        // cast fails and the catch below returns null.
        Element e = (Element) doc.getFirstChild();
        conf = new KiwiKeysConfiguration();
        conf.setConfiguration( e );
        setKiwiKeysConf( conf );
        setLastUpdate( f.lastModified() );
      }
    }
    catch( Exception e )
    {
      log.error( "Failed to load kiwi configuration", e );
      return null;
    }
    finally
    {
      // Close errors are ignored so they cannot replace the result or the earlier exception.
      try
      {
        if( fi != null )
          fi.close();
      }
      catch( Exception e )
      {
      }
    }

    if( log.isDebugEnabled() )
      log.debug( "Kiwi configuration loaded successfully from " + path );

    return conf;
  }
  
  /**
   * Null until a version is detected; KiwiConfiguration.load passes this path to the registry
   * reader.
   */
  public String getKiwiRulesRegPath()
  {
    if( version != null )
    {
      if( version.equals( VERSION_8 ) )
        return KiwiConfiguration.getKiwi8RulesRegPath();
      else if( version.equals( VERSION_9 ) )
        return KiwiConfiguration.getKiwi9RulesRegPath();
    }
    
    return null;
  }
  
  /**
   * Falls back to the generic file while version is null, which is what detection needs.
   */
  protected String getKiwiConfKeysFileName()
  {
    if( version != null )
    {
      if( version.equals( VERSION_8 ) )
        return KIWI_8_CONFIGURATION_KEYS_FILE_NAME;
      else if( version.equals( VERSION_9 ) )
        return KIWI_9_CONFIGURATION_KEYS_FILE_NAME;
    }
    
    return KIWI_CONFIGURATION_KEYS_FILE_NAME;
  }

  /**
   * Returns the last keys configuration set, which is null if no file has loaded.
   */
  public KiwiKeysConfiguration getKiwiKeysConf()
  {    
    if( kiwiKeysConf == null )
    {
    }
    
    return kiwiKeysConf;
  }

  public void setKiwiKeysConf( KiwiKeysConfiguration kiwiKeysConf )
  {
    this.kiwiKeysConf = kiwiKeysConf;
  }

  /**
   * Each call builds a new KiwiConfiguration, re-reading all rules from the registry, and replaces
   * the stored one, so a value given to setKiwiConf is not returned here.
   */
  public KiwiConfiguration getKiwiConf()
  {
    kiwiConf = new KiwiConfiguration();
    return kiwiConf;
  }

  public void setKiwiConf( KiwiConfiguration kiwiConf )
  {
    this.kiwiConf = kiwiConf;
  }

  public long getLastUpdate()
  {
    return lastUpdate;
  }

  public void setLastUpdate( long lastUpdate )
  {
    this.lastUpdate = lastUpdate;
  }

  public String getVersion()
  {
    return version;
  }

  /**
   * Setting version changes the rules registry path and keys file name chosen later, and makes
   * isSyslogDaemonInstalled return true without checks.
   */
  public void setVersion( String version )
  {
    this.version = version;
  }

  public boolean isInitizalied()
  {
    return initizalied;
  }

  public void setInitizalied( boolean initizalied )
  {
    this.initizalied = initizalied;
  }
  
}
