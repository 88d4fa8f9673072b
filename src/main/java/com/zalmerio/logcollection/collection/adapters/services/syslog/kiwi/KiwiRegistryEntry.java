/*
 * Base for rule parts stored in the registry. Subclasses supply createRegKeyName to turn an entry
 * id into a value name, and the helpers here resolve a property name through the keys
 * configuration to that id, then write or delete the value under the rules registry path from
 * KiwiConfigurationManager.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;

import zalmerio.eye.tools.WinRegistryReader;

public abstract class KiwiRegistryEntry extends SyslogConfEntry {

  protected String keyFormat;

  protected abstract void writeToRegistry(WinRegistryReader winRegReader);

  protected abstract void removeFromRegistry(WinRegistryReader winRegReader);

  public abstract String createRegKeyName(String entryId);

  /**
   * If the property is not defined, the write silently does nothing.
   */
  protected void writeToRegistry(WinRegistryReader winRegReader, String entryKey, String data) {
    KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
    String entryId = mgr.getKiwiKeysConf().getProperty(entryKey);
    if (entryId != null) {
      String regKeyName = createRegKeyName(entryId);
      winRegReader.writeRegistryKeyData(mgr.getKiwiRulesRegPath(), regKeyName, data);
    }
  }

  /**
   * Only resolves the value name, touching no registry data, and returns null for an undefined
   * property.
   */
  protected String getRegKeyName(WinRegistryReader winRegReader, String entryKey, String data) {
    String entryId = KiwiConfigurationManager.getInstance().getKiwiKeysConf().getProperty(entryKey);
    if (entryId != null) {
      return createRegKeyName(entryId);
    }
    return null;
  }

  /**
   * Uses the same lookup as the write, so an undefined property deletes nothing.
   */
  protected void removeFromRegistry(WinRegistryReader winRegReader, String entryKey) {
    KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
    String entryId = mgr.getKiwiKeysConf().getProperty(entryKey);
    if (entryId != null) {
      String regKeyName = createRegKeyName(entryId);
      winRegReader.removeRegistryKey(mgr.getKiwiRulesRegPath(), regKeyName);
    }
  }

  public String getKeyFormat() {
    return keyFormat;
  }

  public void setKeyFormat(String keyFormat) {
    this.keyFormat = keyFormat;
  }
}
