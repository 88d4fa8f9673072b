/*
 * Keeps the id of a data-store log and moves it to and from a DataStoreLogBuilder; builders of any
 * other type are left alone. The id kept here carries a "Log-" prefix that the builder's id lacks.
 * The prefix is stripped on the way into the builder and added on the way out, and isChanged
 * compares the two ids only after stripping it.
 */
package zalmerio.middleware.bl.manager.addata.logparams.datastore;

import java.io.Serializable;

import zalmerio.eye.admin.builders.DataStoreLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;

public class DataStoreLogParams implements LogParamsSection, Serializable
{
  private static final long serialVersionUID = 4319631668706354980L;

  protected String logId = null;
  
  /**
   * Whether builder has been changed
   * @param builder current log builder
   * @return builder changed
   */
  public boolean isChanged(SimpleLogBrowserBuilder builder)
  {
    boolean result = false;
    if (builder instanceof DataStoreLogBuilder)
    {
      DataStoreLogBuilder dsBuilder = (DataStoreLogBuilder) builder;
      String id = dsBuilder.getDataStoreLogId();
      String logId = getLogId();
      // For example "Log-42" is compared as "42", while an id without the prefix is compared as
      // is.
      if (logId != null && logId.startsWith("Log-"))
      {
        logId = logId.substring("Log-".length());
      }
      if (id != logId)
      {
        // When exactly one side is null the id counts as changed. Otherwise ids that are equal
        // ignoring case, such as "ab" and "AB", count as unchanged.
        if (id != null && logId != null)
        {
          result = !id.equalsIgnoreCase(logId);
        }
        else
          return true;
      }
      else
      {
        return true;
      }
    }
    // A builder that is not a DataStoreLogBuilder is reported as unchanged.
    return result;
  }
  
  @Override
  public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    if (builder instanceof DataStoreLogBuilder)
    {
      DataStoreLogBuilder dsBuilder = (DataStoreLogBuilder) builder;

      String logId = getLogId();
      // Uses the same prefix stripping as isChanged, so "Log-42" is sent as "42" and a null id is
      // passed through to the builder.
      if (logId != null && logId.startsWith("Log-"))
      {
        logId = logId.substring(
            "Log-".length());
      }
      dsBuilder.setDataStoreLogId(logId);
    }
  }

  @Override
  public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    if (builder instanceof DataStoreLogBuilder)
    {
      DataStoreLogBuilder dsBuilder = (DataStoreLogBuilder) builder;
      String logId = dsBuilder.getDataStoreLogId();
      // A null or empty id is stored without the prefix, so "" stays "" rather than becoming
      // "Log-". "42" becomes "Log-42".
      if (logId != null && logId.length() > 0)
      {
        logId = "Log-" + logId;
      }
      setLogId(logId);
    }
  }

  public String getLogId()
  {
    return logId;
  }

  public void setLogId(String logId)
  {
    this.logId = logId;
  }
}
