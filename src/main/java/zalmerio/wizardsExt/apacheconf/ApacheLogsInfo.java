package zalmerio.wizardsExt.apacheconf;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;

/**
 * One Apache log found in the configuration: its base name, directory, LogFormat nickname and the
 * ZalmeRio pattern used to parse it.
 */
public class ApacheLogsInfo extends WizardConfigurationPatternInfo
{
private String patternName;

public ApacheLogsInfo()
  {
  super();
  patternName = null;
  desc = "Apache log file";
  // Entries made with the no-argument constructor do not let the user override the log pattern.
  allowLogPatternOverride = false;
  }
  
public ApacheLogsInfo(
                      String logFileName, 
                      String logFileDir,
                      String patternName,
                      String logFilePattern
                      ) 
  {
  // The name is cut at the first dot, so "access.log" gives "access" and "error_log.1" gives
  // "error_log". A name with no dot is kept whole.
  int index = logFileName.indexOf('.');
  if (index != -1)
    name = logFileName.substring(0,index);
  else
    name = logFileName;
  // The file name pattern starts as the exact file name. ApacheConfigurator replaces it with a
  // wildcard pattern later.
  fileNamePat = logFileName;
  fileDir = logFileDir;
  this.patternName = patternName;
  // This pattern is only a starting value. insertLogInfoToList replaces it with the pattern found
  // for patternName.
  pattern = logFilePattern;
  desc = "Apache log file";
  }

@Override
public boolean isValid() 
  {
  // An entry is usable only when it has a name, a directory, a pattern and a pattern name.
  // ApacheConfigurator checks this before and after pattern lookup.
  if (name != "" && 
      fileDir != "" && 
      pattern != null && 
      patternName != null)
    return true;
  else 
    return false;
  }

public ZalmerioParser getParser()
  {
  // A new parser is built on every call, using the current pattern.
  return new DefaultZalmerioParser(pattern);
  }

/** Getter for property patternName.
 * @return Value of property patternName.
 *
 */
public String getPatternName() {
    return patternName;
}

/** Setter for property patternName.
 * @param patternName New value of property patternName.
 *
 */
public void setPatternName(String patternName) {
    this.patternName = patternName;
}

}
/*

***********************************************************************
%a   :   Remote IP-address
%A   :   Local IP-address
%B   :   Size of response in bytes, excluding HTTP headers.
%b   :   Size of response in bytes, excluding HTTP headers. 
         In CLF format, i.e. a '-' rather than a 0 when no bytes are sent.
%{Foobar}C  :   The contents of cookie Foobar in the request sent to the server.
%D   :   The time taken to serve the request, in microseconds.
%{FOOBAR}e  :   The contents of the environment variable FOOBAR
%h   :   Remote host
%H   :   The request protocol
%f   :   Filename 
%{Foobar}i  :   The contents of Foobar: header line(s) in the request sent to the server.
%m   :   The request method
%{Foobar}n  :   The contents of note Foobar from another module.
%{Foobar}o  :   The contents of Foobar: header line(s) in the reply.
%p   :   The canonical port of the server serving the request or the server's actual port or the client's actual port. Valid formats are canonical, local, or remote.
%P   :   The process ID of the child that serviced the request.
%{format}P   :   The process ID or thread id of the child that serviced the request. Valid formats are pid and tid.
%l   :   Remote logname (from identd, if supplied)
%q   :   The query string (prepended with a ? if a query string exists, otherwise an empty string)
%r   :   First line of request
%{format}t   :   The time, in the form given by format, which should be in strftime(3) format. (potentially localized)
%T   :   The time taken to serve the request, in seconds.
%u   :   Remote user (from auth; may be bogus if return status (%s) is 401)
%U   :   The URL path requested, not including any query string.
%v   :   The canonical ServerName of the server serving the request.
%V   :   The server name according to the UseCanonicalName directive.

***********************************************************************
%t   :   Time the request was received (standard english format)
%b   :   Bytes sent, excluding HTTP headers.
%I   :   bytes received, including HTTP headers.
%O   :   bytes sent, including headers.
***********************************************************************

***********************************************************************
Status code:

1xx: Informational - Request received, continuing process

2xx: Success - The action was successfully received, understood, and accepted

3xx: Redirection - Further action must be taken in order to complete the request

4xx: Client Error - The request contains bad syntax or cannot be fulfilled

5xx: Server Error - The server failed to fulfill an apparently valid request
***********************************************************************


"%h %l %u %t \"%r\" %>s %b \"%{Referer}i\" \"%{User-Agent}i\""
*/
