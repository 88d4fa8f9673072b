/*
 * Keeps syslog configuration entries in file order. A list holds entry keys in order, and a map
 * from key to entry holds the entries, so lookup by key and walking in order both work. Entries
 * with the same key share one map slot, and the latest one added wins.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SyslogConfData
{
  protected HashMap confEntriesMap = new HashMap();
  protected List syslogConfEntries = new LinkedList();

  public void addEntry(SyslogConfEntry entry)
  {
    addEntry(entry, -1);
  }

  public void addEntry(SyslogConfEntry entry, boolean updateMapOnly)
  {
    addEntry(entry, -1, updateMapOnly);
  }

  public void addEntry(SyslogConfEntry entry, int index)
  {
    addEntry(entry, index, false);
  }

  /**
   * Index -1 appends the key; any other index inserts it there and shifts later keys along. With
   * updateMapOnly the list is left alone and only the map value for the key is replaced, which
   * suits an entry whose key is already listed. Null entries are ignored.
   */
  public void addEntry(SyslogConfEntry entry, int index, boolean updateMapOnly)
  {
    if (entry != null)
    {
      if (!updateMapOnly)
      {
        if (index != -1)
          syslogConfEntries.add(index, entry.getKey());
        else
          syslogConfEntries.add(entry.getKey());
      }

      confEntriesMap.put(entry.getKey(), entry);
    }
  }

  /**
   * Only the key list changes; the map keeps the entry, so getEntry still finds it. Out-of-range
   * indexes are ignored.
   */
  public void removeEntry(int index)
  {
    if (index == -1 || index >= syslogConfEntries.size())
      return;

    syslogConfEntries.remove(index);
  }

  /**
   * Returns the key's former position, or -1 if it was not listed; only the first occurrence is
   * removed from the list.
   */
  public int removeEntry(String key)
  {
    confEntriesMap.remove(key);
    int index = syslogConfEntries.indexOf(key);
    syslogConfEntries.remove(key);

    return index;
  }

  public SyslogConfEntry[] getEntries()
  {
    return getEntries(SyslogConfEntry.NA, false);
  }

  public SyslogConfEntry[] getZalmerioEntries()
  {
    return getZalmerioEntries(SyslogConfEntry.NA);
  }

  public SyslogConfEntry[] getZalmerioEntries(int type)
  {
    return getEntries(type, true);
  }


  public SyslogConfEntry[] getEntries(int type)
  {
    return getEntries(type, false);
  }

  /**
   * NA as the type matches every type. Keys without a map entry are skipped, so the result can be
   * shorter than getSize.
   */
  public SyslogConfEntry[] getEntries(int type, boolean zalmerioOnly)
  {
    List entries = new LinkedList();

    String key = null;
    SyslogConfEntry entry = null;

    for (int i = 0; i < syslogConfEntries.size(); i++)
    {
        key = (String)syslogConfEntries.get(i);
        entry = (SyslogConfEntry) confEntriesMap.get(key);
        if (entry != null)
        {
          if ((type == SyslogConfEntry.NA || entry.getEntryType() == type)
            && (!zalmerioOnly || entry.isZalmerioEntry()))
            entries.add(entry);
        }
    }

    return (SyslogConfEntry[]) entries.toArray(new SyslogConfEntry[entries.size()]);
  }

  public SyslogConfEntry getEntry(String key)
  {
    if (key == null)
      return null;

    return (SyslogConfEntry)confEntriesMap.get(key);
  }

  public int getSize()
  {
    return syslogConfEntries.size();
  }

  public SyslogConfEntry getEntryAt(int index)
  {
    // the list holds entry keys; the entries themselves are in the map
    return (SyslogConfEntry)confEntriesMap.get(syslogConfEntries.get(index));
  }

  public int getIndexByEntryKey(String key)
  {
    String k = null;

    for (int i = 0; i < syslogConfEntries.size(); i++)
    {
        k = (String)syslogConfEntries.get(i);
        if (k.equals(key))
          return i;
    }

    return -1;
  }
}
