/*
 * Reads an Apache httpd configuration file and turns its ErrorLog, CustomLog and LogFormat
 * directives into ApacheLogsInfo entries, each with a parsing pattern for the wizard.
 * parseConfiguration reads the file once. ErrorLog and CustomLog lines create entries that hold a
 * placeholder pattern, and LogFormat lines are translated by setPattern and stored under their
 * nickname in patternNameMap. Only after the whole file is read does insertLogInfoToList replace
 * each placeholder with the mapped pattern, so a CustomLog may name a LogFormat defined further
 * down. Nicknames that are not in the map fall back to the error-log default.
 */
package zalmerio.wizardsExt.apacheconf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.wizardsExt.javaLogging.LoggingConfigurator;

public class ApacheConfigurator extends WizardConfigurator 
{
protected static Logger logger = Logger.getLogger(LoggingConfigurator.class);

/**
 * Layout of an Apache error-log line: a bracketed date in the given format, a bracketed level from
 * the listed set, then the rest of the line as the message.
 */
protected static final String DEFAULT_PATTERN = "[{date:Date,EEE MMM dd HH:mm:ss yyyy}] [{priority,debug;info;notice;warn;error;crit;alert;emerg}] {string:Message}";
  
/**
 * Directive names, compared with equals against the first whitespace-separated token of each line.
 */
protected static final String KEY_ERROR_LOG = "ErrorLog";
protected static final String KEY_LOG_FORMAT = "LogFormat";
protected static final String KEY_CUSTOM_LOG = "CustomLog";

/**
 * Ids passed to updateRepositoryInfo, one for error logs and one for every CustomLog.
 */
protected static final String ERROR_LOG_REP_INFO_ID ="error";
protected static final String ACCESS_LOG_REP_INFO_ID ="access";

/**
 * These three fields keep their values from one directive line to the next, so a log line with no
 * path token reuses the previous name and directory.
 */
protected String strLogName = null;
protected String strLogDir = null;
protected String strPatternName = null;

/**
 * The entry most recently built by parseConfiguration.
 */
protected ApacheLogsInfo apacheLogInfo;

/** Holds value of property ApacheLogsInfoList. */
protected ArrayList ApacheLogsInfoList;

/**
 * This map is static, so all instances share it, and every constructor clears it. It maps a
 * LogFormat nickname, or ErrorLog, to an ZalmeRio pattern.
 */
public static HashMap patternNameMap;

public ApacheConfigurator()
{
// Seeding ErrorLog with DEFAULT_PATTERN lets getPatternByName resolve error-log entries, whose
// pattern name is ErrorLog, in the same way as CustomLog nicknames.
patternNameMap = new HashMap();
patternNameMap.put(KEY_ERROR_LOG,DEFAULT_PATTERN);
}

public void parseConfiguration()
{
InputStream input = null;
try 
  {
  //Get an input stream to the configuration file
  input = getInputStream(file);
  // A null stream makes parsing a no-op, and the inherited list keeps its previous contents.
  if (input != null)
    {
    //Create a reader around the input stream
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));

    ApacheLogsInfoList = new ArrayList();

    String strLine = null;
    String key = null;
    String strLogFile = null;
    
    //Read the Apache configuration file line by line
    while ((strLine = bufferedReader.readLine()) != null)
      {
      strLine = strLine.trim();
      // Blank lines and lines starting with # (after trimming) are comments in httpd syntax and
      // are skipped.
      if (strLine.trim().length()!=0 && !strLine.startsWith("#"))
        {
        StringTokenizer line = new StringTokenizer(strLine);
        if (line.hasMoreTokens())
          {
          key = line.nextToken();
          if (key.equals(KEY_ERROR_LOG))
            {
            if (line.hasMoreTokens())
              {
              strLogFile = line.nextToken();
              // Strips quotes from a quoted path, so "logs/error_log" becomes logs/error_log
              // before name and directory are split.
              strLogFile = ZalmerioUtil.replaceAll(strLogFile, "\"", "");
              strLogName = getLogName(strLogFile);
              strLogDir = getLogDir(strLogFile);
              }
              apacheLogInfo = 
                new ApacheLogsInfo(
                  strLogName, 
                  strLogDir,
                  KEY_ERROR_LOG,
                  DEFAULT_PATTERN);
              // At this point the entry still holds DEFAULT_PATTERN. The pattern is checked again
              // in insertLogInfoToList once the real one is set.
              if (apacheLogInfo.isValid())
                {
                apacheLogInfo.setActualFilePath(getActualFilePath());
                if (wizardInfo!=null) apacheLogInfo.setAccount(wizardInfo.getAccount());
                // The name here is the file name cut at its first dot, so access.log gives the
                // file name pattern access{string}.
                apacheLogInfo.setFileNamePattern(apacheLogInfo.getName()+"{string}");
                ApacheLogsInfoList.add(apacheLogInfo);
                updateRepositoryInfo(apacheLogInfo, ERROR_LOG_REP_INFO_ID);
                }
              else
                logger.error("Log File "+apacheLogInfo.toString()+" is not valid");
            }
            else
              if (key.equals(KEY_CUSTOM_LOG))
                {
                if (line.hasMoreTokens())
                  {
                  strLogFile = line.nextToken();
                  strLogFile = ZalmerioUtil.replaceAll(strLogFile, "\"", "");
                  strLogName = getLogName(strLogFile);
                  strLogDir = getLogDir(strLogFile);
                  }
                // The token after the path is taken as the LogFormat nickname, e.g. common in
                // CustomLog logs/access_log common. A token that is not in the map later resolves
                // to DEFAULT_PATTERN.
                strPatternName = line.nextToken();
                apacheLogInfo = 
                  new ApacheLogsInfo(
                    strLogName, 
                    strLogDir,
                    strPatternName,
                    DEFAULT_PATTERN);
                if (apacheLogInfo.isValid())
                  {
                  apacheLogInfo.setActualFilePath(getActualFilePath());
                  if (wizardInfo!=null) apacheLogInfo.setAccount(wizardInfo.getAccount());
                  apacheLogInfo.setFileNamePattern(apacheLogInfo.getName()+"{string}");
                  ApacheLogsInfoList.add(apacheLogInfo);
                  updateRepositoryInfo(apacheLogInfo, ACCESS_LOG_REP_INFO_ID);
                  }
                else
                  logger.error("Log File "+apacheLogInfo.toString()+" is not valid");
                }
              else
                if (key.equals(KEY_LOG_FORMAT))
                  {
                  // The whole line is passed rather than tokens, because the quoted format
                  // contains spaces that the tokenizer would split.
                  insertPatternToMap(strLine);
                  }
          }
        }
      }
    //Close the streams
    bufferedReader.close();
    // The inherited list is rebuilt only when at least one log was found.
    if (!ApacheLogsInfoList.isEmpty())
      {
      insertLogInfoToList();
      }
    }
  }
catch (IOException e)
  {
  logger.error("Failed to parseConfiguration of file " + file, e);
  }
finally
  {
  try
    {
    // Closes the raw stream as well, which matters when an IOException skipped the reader's close.
    if(input != null) input.close();
    }
    catch (IOException e) {
      logger.error("Could not close [" + file + "].", e);
    }
  }
}
//----------------------------------------------------------------------------
//----------------------------------------------------------------------------

private void insertPatternToMap(String strLine)
  {
  String pattern;
  String patternName;
  // The first and last double quotes enclose the format. Escaped \" inside it stay part of the
  // substring.
  int beginIndx = strLine.indexOf('\"');
  int endIndx = strLine.lastIndexOf('\"');
  // Fewer than two quotes leaves begin >= end, and the line is ignored.
  if (beginIndx < endIndx)
    {
    pattern = setPattern(strLine.substring(beginIndx+1, endIndx)).trim();
    
    // The nickname follows the closing quote. Skipping one more character passes over the
    // separating space, and trim removes any extra blanks, so "..." common stores under common.
    beginIndx = endIndx + 1;
    endIndx = strLine.length();
    if (beginIndx < endIndx)
      {
      patternName = strLine.substring(beginIndx+1, endIndx).trim();
    
      // A later LogFormat with the same nickname replaces the earlier pattern.
      patternNameMap.put(patternName,pattern);
      }
    }
  }

/**
 * Turns an Apache LogFormat string into an ZalmeRio pattern. Order matters: the longer tokens, such
 * as quoted %r, %>s and quoted headers, must be replaced before the bare %r, %{Referer}i and
 * similar, or their pieces would be replaced first. The replacements contain no %, so later steps
 * never rewrite them. For example, %h %l %u %t \"%r\" %>s %b becomes {text:Source IP,Source IP}
 * {string:LogName} {string:RemoteUser} [{date:Date,dd/MMM/yyyy:HH:mm:ss Z}] "{string:Method}
 * {string:URL} {string:Protocol}" {number:Status} {string:Message}.
 */
private String setPattern(String pattern)
  {
  // Runs first, so a doubled %% is reduced to a single % before any field code is matched.
  pattern = ZalmerioUtil.replaceAll(pattern,"%%","%");
  pattern = ZalmerioUtil.replaceAll(pattern,"\\\"%r\\\"", "\"{string:Method} {string:URL} {string:Protocol}\"");
  pattern = ZalmerioUtil.replaceAll(pattern,"%>s", "{number:Status}"); 
  pattern = ZalmerioUtil.replaceAll(pattern,"\\\"%{Referer}i\\\"", "\"{text:Referer}\"");
  pattern = ZalmerioUtil.replaceAll(pattern,"%{Referer}i -> %U", "{text:Referer}");
  pattern = ZalmerioUtil.replaceAll(pattern,"\\\"%{User-Agent}i\\\"", "\"{text:UserAgent}\"");
  //***********************************************************************
  pattern = ZalmerioUtil.replaceAll(pattern,"%a", "{text:RemoteIpAddress}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%A", "{text:LocalIpAddress}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%B", "{number}"); 
  pattern = ZalmerioUtil.replaceAll(pattern,"%b", "{string:Message}");;
  pattern = ZalmerioUtil.replaceAll(pattern,"%{Foobar}C", "{string}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%D", "{number}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%{FOOBAR}e", "{string}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%h", "{text:Source IP,Source IP}"); 
  pattern = ZalmerioUtil.replaceAll(pattern,"%H", "{string}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%f", "{text:FileName}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%{Foobar}i", "{string}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%m", "{string:RequstedMethod}"); 
  pattern = ZalmerioUtil.replaceAll(pattern,"%{Foobar}n", "{string}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%{Foobar}o", "{string}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%p", "{string}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%P", "{string}"); 
  pattern = ZalmerioUtil.replaceAll(pattern,"%{format}P", "{string}"); 
  pattern = ZalmerioUtil.replaceAll(pattern,"%l", "{string:LogName}"); 
  pattern = ZalmerioUtil.replaceAll(pattern,"%q", "{string:QueryString}"); 
  // Only unquoted %r is left here, because the quoted form was consumed at the top.
  pattern = ZalmerioUtil.replaceAll(pattern,"%r", "{string:Method} {string:URL} {string:Protocol}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%{format}t", "{string}"); 
  pattern = ZalmerioUtil.replaceAll(pattern,"%T", "{number:RequestTime}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%u", "{string:RemoteUser}"); 
  pattern = ZalmerioUtil.replaceAll(pattern,"%U", "{text:URLPath}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%v", "{text:ServerName}"); 
  pattern = ZalmerioUtil.replaceAll(pattern,"%V", "{text:ServerCanonicalName}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%X", "{string:ConnectionStatus}");
  //***********************************************************************
  pattern = ZalmerioUtil.replaceAll(pattern,"%t", "[{date:Date,dd/MMM/yyyy:HH:mm:ss Z}]");
  pattern = ZalmerioUtil.replaceAll(pattern,"%b", "{text}");;
  pattern = ZalmerioUtil.replaceAll(pattern,"%I", "{text}");
  pattern = ZalmerioUtil.replaceAll(pattern,"%O", "{text}");
  return pattern;
  }

//----------------------------------------------------------------------------
private void insertLogInfoToList()
  {
  // Replaces the inherited list on each call, so entries from an earlier parse are dropped.
  list = new ArrayList();
  ApacheLogsInfo logInfo = new ApacheLogsInfo();
  int count = ApacheLogsInfoList.size();
  for (int i=0;i<count;i++)
    {
    logInfo = (ApacheLogsInfo)ApacheLogsInfoList.get(i);
    // All LogFormat lines have now been read, so a nickname defined after its CustomLog still
    // resolves.
    logInfo.setPattern(getPatternByName(logInfo.getPatternName()));
    // Entries whose pattern or pattern name is null are left out of the list.
    if (logInfo.isValid())
      {
      list.add(logInfo);
      }
    }
  }
//----------------------------------------------------------------------------
//----------------------------------------------------------------------------
private String getPatternByName(String patternName) 
  {
  // An unknown or null nickname yields null here and falls back to DEFAULT_PATTERN.
  String pattern = (String)patternNameMap.get(patternName);
  if (pattern == null)
    return DEFAULT_PATTERN;
  else
    return pattern;
  }

protected String getLogName(String line)
{
File file = null;
// For an SSH account the path is wrapped in MediaFile, a File subtype, otherwise in a local File.
// In both cases getName returns the last path segment, e.g. /var/log/httpd/access_log gives
// access_log.
if (usingSshAccount())
  file = new MediaFile(line);
else
  file = new File(line);
return file.getName();
}
}
