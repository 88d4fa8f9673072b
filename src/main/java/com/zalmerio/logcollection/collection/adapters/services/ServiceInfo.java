/*
 * Records a service's status code and string properties parsed from the result of running a
 * command.
 */
package com.zalmerio.logcollection.collection.adapters.services;

import com.zalmerio.logcollection.util.ExecutionResult;

import java.util.Properties;

public class ServiceInfo
{
  public static final int NA = 0;

  public static final int RUNNING = 0; //status - running

  /**
   * Property key under which a parsed process id is stored.
   */
  public static final String PROCESS_ID = "[PROCESS_ID]";

  protected int status;
  protected Properties props = new Properties();

  /**
   * Picks the class by the result's OS code: 1 gives UnixServiceInfo, any other value gives the
   * base class. The chosen class then parses the result. The base parse does nothing, so non-Unix
   * results yield no properties and status 0. Null in gives null out.
   */
  public static ServiceInfo createFromResult(ExecutionResult result)
  {
    if (result == null)
      return null;

    int os = result.getOs();

    ServiceInfo info = null;

    if (os == 1) // unix
    {
      info = new UnixServiceInfo();
    }
    else
    {
      info = new ServiceInfo();
    }
    info.updateFromResult(result);

    return info;
  }

  protected void updateFromResult(ExecutionResult result)
  {

  }

  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public String getProperty(String key)
  {
    return props.getProperty(key);
  }

  public void addProperty(String key, String value)
  {
    props.setProperty(key, value);
  }

  public String toString()
  {
	  return "status: " + status + (props != null ? ", props: " + props.toString(): "");
  }
}
