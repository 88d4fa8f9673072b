/*
 * Maps configured filter IDs to concrete filter classes and builds filters from an ID. It also
 * holds the registry handling shared by all filter types: reading the filter name, defining the
 * key pattern for filter entries, and writing or removing the ID and name values. Subclasses
 * extend update, writeToRegistry and removeFromRegistry by calling the base version first.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogSelector;

import java.util.HashMap;

import zalmerio.eye.tools.WinRegistryReader;
import zalmerio.eye.util.Configurator;

public abstract class KiwiFilter extends KiwiRegistryRuleEntry implements SyslogSelector {
	/**
	 * Each ID comes from the Kiwi keys configuration, with the literal shown as the fallback.
	 * These constants are initialised before the static block below uses them as map keys.
	 */
	protected static final String PRIORITY_FILTER_ID = KiwiConfigurationManager.getInstance().getKiwiKeysConf().
													getProperty("priorityFilterIdData", "030601000000001");
	protected static final String IP_FILTER_ID = KiwiConfigurationManager.getInstance().getKiwiKeysConf().
													getProperty("ipFilterIdData", "060402000000001");
	protected static final String SIMPLE_IP_FILTER_ID = KiwiConfigurationManager.getInstance().getKiwiKeysConf().
													getProperty("simpleIpFilterIdData", "030102000010001");
	
	/**
	 * Maps a filter ID to a fully qualified class name. If two configured IDs are equal, the later
	 * put replaces the earlier class.
	 */
	protected static final HashMap filters = new HashMap();
	static{
		filters.put(PRIORITY_FILTER_ID, "com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiPriorityFilter");
		filters.put(IP_FILTER_ID, "com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiIpFilter");
		filters.put(SIMPLE_IP_FILTER_ID, "com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiSimpleIpFilter");
	}
	
	/**
	 * Returns null for an unknown ID. Otherwise the mapped class name is passed to Configurator to
	 * create the instance.
	 */
	public static KiwiFilter getFilterById(String filterId){
		String cls = (String)filters.get(filterId);
		if(cls != null && cls.length() > 0){
			return (KiwiFilter)Configurator.createInstance(cls);
		}
		return null;
	}
	
	protected void update(WinRegistryReader winRegReader, String ruleSeq, String seq) {
		super.update(winRegReader, ruleSeq, seq);
		
		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
		String filterNameKey = keysConf.getProperty("filterNameKey", "02");		
		setEntryName(this.getValueFromRegistry(winRegReader, filterNameKey));
	}
	
	protected void updateKeyRegExp(){
		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
		
		// The pattern captures three numbers and the format writes them back zero-padded. For
		// example, 1, 2, 3 become R001-F002-L03, which the pattern parses back to 1, 2, 3.
		setKeyRegExp(keysConf.getProperty("filterRegexp", "R(\\d+)-F(\\d+)-L(\\d+)"));
		setKeyFormat(keysConf.getProperty("filterMsgFormat", 
			"R{0,number,000}-F{1,number,000}-L{2,number,00}"));
	}
	
	protected synchronized void writeToRegistry(WinRegistryReader winRegReader){
		writeToRegistry(winRegReader,"filterIdKey", getEntryId());
		writeToRegistry(winRegReader,"filterNameKey", getEntryName());
	}
	
	protected synchronized void removeFromRegistry(WinRegistryReader winRegReader){
		removeFromRegistry(winRegReader,"filterIdKey");
		removeFromRegistry(winRegReader,"filterNameKey");
	}
}
