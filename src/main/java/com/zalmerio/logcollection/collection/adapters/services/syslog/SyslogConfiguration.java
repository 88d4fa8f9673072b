/*
 * Narrows ServiceConfiguration so that its confData is a SyslogConfData, and forwards entry edits
 * to it. Each edit method does nothing when no SyslogConfData is set.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;
import com.zalmerio.logcollection.locations.LocationInfo;

public class SyslogConfiguration extends ServiceConfiguration
{
  public SyslogConfiguration()
  {
    super();
  }

  public SyslogConfiguration(LocationInfo confLocation)
  {
    super(confLocation);
  }

  public SyslogConfData getSyslogConfData()
  {
    if (super.getConfData() instanceof SyslogConfData)
    {
    }

    return (SyslogConfData) super.getConfData();
  }

  public Object getConfData()
  {
    return getSyslogConfData();
  }

  public void setSyslogConfData(SyslogConfData syslogConfData)
  {
    this.confData = syslogConfData;
  }

  /**
   * Values that are not SyslogConfData, including null, are ignored and the current data stays.
   */
  public void setConfData(Object confData)
  {
    if (confData instanceof SyslogConfData)
    {
      setSyslogConfData((SyslogConfData) confData);
    }
  }

  public void addSyslogConfEntry(SyslogConfEntry entry)
  {
    addSyslogConfEntry(entry, false);
  }

  public void addSyslogConfEntry(SyslogConfEntry entry, boolean updateMapOnly)
  {
    SyslogConfData syslogConfData = getSyslogConfData();
    if (syslogConfData != null)
    {
      syslogConfData.addEntry(entry, updateMapOnly);
    }
  }

  public void removeSyslogConfEntry(int index)
  {
    SyslogConfData syslogConfData = getSyslogConfData();
    if (syslogConfData != null)
    {
      syslogConfData.removeEntry(index);
    }
  }

  public int removeSyslogConfEntry(String entryKey)
  {
    SyslogConfData syslogConfData = getSyslogConfData();
    if (syslogConfData != null)
      return syslogConfData.removeEntry(entryKey);

    return -1;
  }

  /**
   * Keeps the entry at the old key's position. Example: with keys [A, B, C], replacing B by an
   * entry keyed D finds B at index 1, removes B giving [A, C], then inserts D at 1 giving [A, D,
   * C]. If the old key is not listed the entry is appended. If the key is null or unchanged the
   * entry goes straight to addEntry.
   */
  public void replaceSyslogConfEntry(SyslogConfEntry entry, String previousKey)
  {
    SyslogConfData syslogConfData = getSyslogConfData();

    if (syslogConfData != null && entry != null)
    {
      if (entry.getKey() == null || entry.getKey().equals(previousKey))
      {
        syslogConfData.addEntry(entry);
      }
      else
      {
        int ind = syslogConfData.getIndexByEntryKey(previousKey);
        if (ind == -1)
        {
          addSyslogConfEntry(entry);
        }
        else
        {
          syslogConfData.removeEntry(previousKey);
          syslogConfData.addEntry(entry, ind);
        }
      }
    }
  }
}
