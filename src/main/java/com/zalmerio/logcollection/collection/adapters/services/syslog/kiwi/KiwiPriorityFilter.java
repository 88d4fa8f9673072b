/*
 * Selects syslog messages by facility and priority, keeping for each facility name the set of
 * chosen priority names. In the registry the selection is one hex mask string, two characters per
 * facility in the order of the configured facilities, with bit 2^value set for each chosen
 * priority; getPrioritiesMask builds it and updateFromMask parses it back. Encoding, decoding and
 * the summaries all take their facility and priority lists from SyslogConfigurationManager, so a
 * stored mask only decodes to the same selection while that order stays the same.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.Facility;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.tools.WinRegistryReader;

public class KiwiPriorityFilter extends KiwiFilter {

  public final static String KIWI_PRIORITY_FILTER_TYPE = "PriorityFilter";

  /**
   * map with the facility name as key and a set of priority names as value
   */
  protected HashMap facilitiesPriorities = new HashMap();

  public KiwiPriorityFilter() {
    KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
    setEntryId(keysConf.getProperty("priorityFilterIdData", "030601000000001"));
    updateKeyRegExp();
  }

  public String getType() {
    return KIWI_PRIORITY_FILTER_TYPE;
  }

  /**
   * updateFromMask adds to the existing map without clearing it, so calling update twice on one
   * object merges the two selections.
   */
  protected void update(WinRegistryReader winRegReader, String ruleSeq, String seq) {
    super.update(winRegReader, ruleSeq, seq);
    KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
    String priorityFilterPrioritiesMaskKey = keysConf.getProperty("priorityFilterPrioritiesMaskKey", "03");
    String prioritiesMask = getValueFromRegistry(winRegReader, priorityFilterPrioritiesMaskKey);
    updateFromMask(prioritiesMask);
  }

  /**
   * When no configured facility has an entry, the mask is null and nothing is written, not even
   * the superclass entries.
   */
  protected synchronized void writeToRegistry(WinRegistryReader winRegReader) {
    String prioritiesMask = getPrioritiesMask();
    if (prioritiesMask != null) {
      super.writeToRegistry(winRegReader);
      writeToRegistry(winRegReader, "priorityFilterPrioritiesMaskKey", prioritiesMask);
    }
  }

  protected synchronized void removeFromRegistry(WinRegistryReader winRegReader) {
    super.removeFromRegistry(winRegReader);
    removeFromRegistry(winRegReader, "priorityFilterPrioritiesMaskKey");
  }

  /**
   * Ignores a null facility, a null or empty facility name, or a null priority; a facility's set
   * is created on first use, and adding the same priority again leaves it unchanged.
   */
  public void add(Facility facility, Priority priority) {
    if (facility == null || facility.getName() == null || facility.getName().length() == 0) {
      return;
    }
    if (priority == null) {
      return;
    }
    HashSet priorities = (HashSet) facilitiesPriorities.get(facility.getName());
    if (priorities == null) {
      priorities = new HashSet();
      facilitiesPriorities.put(facility.getName(), priorities);
    }
    priorities.add(priority.getName());
  }

  /**
   * Returns false both for a facility with no entry and for a priority missing from its set.
   */
  public boolean hasPriorityForFacility(String facility, String priority) {
    HashSet priorities = (HashSet) facilitiesPriorities.get(facility);
    return priorities != null && priorities.contains(priority);
  }

  /**
   * Walks the configured priority order rather than set order, keeping only the selected
   * priorities; an unknown facility gives an empty array, not null.
   */
  public Priority[] getPrioritiesByFacility(String facility) {
    Priority confPriorities[] = SyslogConfigurationManager.getInstance().getSyslogProperties().getPrioritiesOrdered();
    HashSet priorities = (HashSet) facilitiesPriorities.get(facility);
    List list = new LinkedList();
    if (priorities != null) {
      for (int i = 0; i < confPriorities.length; i++) {
        if (priorities.contains(confPriorities[i].getName())) {
          list.add(confPriorities[i]);
        }
      }
    }
    return (Priority[]) list.toArray(new Priority[list.size()]);
  }

  /**
   * Emits two hex characters per configured facility, and "00" for one without a set. The flag is
   * raised by any facility that has a set, even an empty one, so null is returned only when no
   * configured facility appears in the map.
   */
  public String getPrioritiesMask() {
    Facility facilities[] = SyslogConfigurationManager.getInstance().getSyslogProperties().getFacilities();
    StringBuffer sb = new StringBuffer();
    int i;
    boolean hasProprities = false;
    if (facilities != null) {
      for (i = 0; i < facilities.length; i++) {
        HashSet priorities = (HashSet) facilitiesPriorities.get(facilities[i].getName());
        if (priorities != null) {
          hasProprities = true;
        }
        sb.append(getPrioritiesAsStr(priorities));
      }
    }
    if (!hasProprities) {
      return null;
    }
    return sb.toString();
  }

  /**
   * Sums 2^value over the named priorities: values 0 and 3 give 1 + 8 = 9, hex "9", padded to
   * "09". An empty set sums to 0 and gives "00".
   */
  protected String getPrioritiesAsStr(HashSet priorities) {
    if (priorities == null) {
      return "00";
    }
    Iterator it = priorities.iterator();
    int mask = 0;
    HashMap confPriorities = SyslogConfigurationManager.getInstance().getSyslogProperties().getPriorities();
    while (it.hasNext()) {
      String name = (String) it.next();
      Priority p = (Priority) confPriorities.get(name);
      int v = (int) Math.pow(2, p.getValue());
      mask += v;
    }
    String s = Integer.toHexString(mask);
    if (s == null) {
      return "00";
    }
    if (s.length() == 1) {
      return "0" + s;
    }
    return s;
  }

  protected void updateFromMask(String mask) {
    if (mask == null) {
      return;
    }
    Facility facilities[] = SyslogConfigurationManager.getInstance().getSyslogProperties().getFacilities();
    if (facilities == null) {
      return;
    }
    Priority priorities[] = SyslogConfigurationManager.getInstance().getSyslogProperties().getPrioritiesOrdered();
    // A mask whose length is not exactly twice the facility count is ignored as a whole; for
    // example, 24 facilities need exactly 48 characters.
    if (mask.length() == facilities.length * 2) {
      int pos = 0;
      for (int i = 0; i < facilities.length; i++) {
        String hexStr = mask.substring(pos, pos + 2);
        int b1 = Integer.parseInt(hexStr, 16);
        for (int j = 0; j < priorities.length; j++) {
          int b2 = (int) Math.pow(2, priorities[j].getValue());
          int b = b1 & b2;
          // A priority is chosen when its bit is set: with the pair "09", values 0 and 3 pass,
          // while value 1 gives 9 & 2 = 0 and is skipped.
          if (b == b2) {
            add(facilities[i], priorities[j]);
          }
        }
        pos += 2;
      }
    }
  }

  /**
   * Returns "None" when no facility has any priority, and "All" when every configured facility has
   * as many priorities as are configured. Otherwise it returns a list such as a[p1,p2],b[p3], in
   * configured order, that leaves out facilities with nothing chosen.
   */
  public String getShortSummary() {
    Facility facilities[] = SyslogConfigurationManager.getInstance().getSyslogProperties().getFacilities();
    Priority confPriorities[] = SyslogConfigurationManager.getInstance().getSyslogProperties().getPrioritiesOrdered();
    boolean all = true;
    boolean none = true;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < facilities.length; i++) {
      Priority priorities[] = getPrioritiesByFacility(facilities[i].getName());
      if (priorities != null && priorities.length > 0) {
        if (priorities.length < confPriorities.length) {
          all = false;
        }
        if (sb.length() > 0) {
          sb.append(",");
        }
        sb.append(facilities[i].getName() + "[");
        StringBuffer sbPriorities = new StringBuffer();
        for (int j = 0; j < priorities.length; j++) {
          if (sbPriorities.length() > 0) {
            sbPriorities.append(",");
          }
          sbPriorities.append(priorities[j].getName());
          none = false;
        }
        sb.append(sbPriorities);
        sb.append("]");
      } else {
        all = false;
      }
    }
    if (none) {
      return "None";
    }
    if (all) {
      return "All";
    }
    return sb.toString();
  }
}
