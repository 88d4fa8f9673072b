/*
 * Parses Unix command output for a process id and stores it under PROCESS_ID.
 */
package com.zalmerio.logcollection.collection.adapters.services;

import com.zalmerio.logcollection.util.ExecutionResult;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnixServiceInfo extends ServiceInfo
{
  public static final String PID_LINE_PATTERN = "\\[\\d*\\]\\D*(\\d+).*\\n*"; //example: [3754]	 /usr/lib
  public static final String ALREADY_RUNNING = "already running";

  public UnixServiceInfo()
  {
	  super();
  }

  /**
   * Scans every output line. A line that fully matches PID_LINE_PATTERN gives the first run of
   * digits after the bracketed part, and the last such line wins; for example "[1] 4321 started"
   * yields "4321". Any other line containing "already running", in any letter case, stops the PID
   * from being stored.
   */
  protected void updateFromResult(ExecutionResult result)
  {
    Pattern pidLinePattern = Pattern.compile(PID_LINE_PATTERN);

    List list = result.getOutput();
    String pid = null;

    boolean alreadyRunning = false;

    if (list != null)
    {
    	String line = null;
    	Matcher m = null;
    	for (int i = 0; i < list.size(); i++)
    	{
	      line = (String) list.get(i);
	      m = pidLinePattern.matcher(line);
	      if (m.matches())
	      {
	        pid = m.group(1);
	      }
	      else
	      {
	        if (line.toLowerCase().indexOf(ALREADY_RUNNING) != -1)
	        {
	          alreadyRunning = true;
	        }
	      }
    	}
    }

    if (pid != null && !alreadyRunning)
    {
      addProperty(PROCESS_ID, pid);
    }
  }
}
