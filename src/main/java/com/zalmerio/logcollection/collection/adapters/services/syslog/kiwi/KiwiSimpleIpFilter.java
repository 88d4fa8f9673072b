/*
 * Keeps an IP filter for Kiwi as one space-separated string (ipsList) that is read from and
 * written to the Windows registry through the base filter's helpers. The constructor takes its
 * entry id from the Kiwi keys configuration, and update loads the list from the configured value
 * key. writeToRegistry clears the four range values, then writes the list with its quotes escaped.
 * getIps splits the stored string back into single addresses.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;

import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.tools.WinRegistryReader;
import zalmerio.eye.util.ZalmerioUtil;

public class KiwiSimpleIpFilter extends KiwiFilter {

	public static final String KIWI_SIMPLE_IP_FILTER_TYPE = "SimpleIpFilter";

	protected String ipsList;

	public KiwiSimpleIpFilter() {
		super();
		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
		// The entry id comes from the Kiwi keys configuration, with the given literal used only
		// when that property is absent.
		setEntryId(keysConf.getProperty("simpleIpFilterIdData", "030102000010001"));
		updateKeyRegExp();
	}

	@Override
	public String getType() {
		return KIWI_SIMPLE_IP_FILTER_TYPE;
	}

	protected void update(WinRegistryReader winRegReader, String ruleSeq, String seq) {
		super.update(winRegReader, ruleSeq, seq);
		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
		// The registry value key name is looked up in the keys configuration and falls back to
		// "03".
		String simpleIpFilterValueKey = keysConf.getProperty("simpleIpFilterValueKey", "03");
		setIpsList(getValueFromRegistry(winRegReader, simpleIpFilterValueKey));
	}

	protected synchronized void writeToRegistry(WinRegistryReader winRegReader) {
		super.writeToRegistry(winRegReader);
		// The include and exclude range start and end values are removed on every write, even when
		// ipsList is null.
		removeRangeFilterEntries(winRegReader);
		if (ipsList != null) {
			String formattedIpsList = ZalmerioUtil.replaceAll(ipsList,"\"","\\\"");
			writeToRegistry(winRegReader, "simpleIpFilterValueKey", formattedIpsList);
		}
	}

	protected void removeRangeFilterEntries(WinRegistryReader winRegReader) {
		removeFromRegistry(winRegReader, "ipFilterIncludeRangeStartKey");
		removeFromRegistry(winRegReader, "ipFilterIncludeRangeEndKey");
		removeFromRegistry(winRegReader, "ipFilterExcludeRangeStartKey");
		removeFromRegistry(winRegReader, "ipFilterExcludeRangeEndKey");
	}

	protected synchronized void removeFromRegistry(WinRegistryReader winRegReader) {
		super.removeFromRegistry(winRegReader);
		// The base entry is removed first, then the list value.
		removeFromRegistry(winRegReader, "simpleIpFilterValueKey");
	}

	public boolean hasPriorityForFacility(String facility, String priority) {
		return false;
	}

	/**
	 * Return the priority by the facility
	 * 
	 * @param facility
	 */
	public Priority[] getPrioritiesByFacility(String facility) {
		return null;
	}

	public String getShortSummary() {
		return null;
	}

	protected String[] getIps() {
		// A null or empty list gives null rather than an empty array, but a list of only spaces
		// gives an empty array.
		if ((ipsList != null) && (ipsList.length() > 0)) {
			String[] ips = ipsList.split(" ");
			List<String> list = new LinkedList<String>();
			for (int i = 0; i < ips.length; i++) {
				String ip = ips[i].trim();
				// At most one leading and one trailing quote are stripped from each token.
				if (ip.startsWith("\"")) ip = ip.substring(1);
				if (ip.endsWith("\"")) ip = ip.substring(0, ip.length() - 1);
				if ((ip != null) && (ip.length() > 0)) list.add(ip);
			}
			return list.toArray(new String[list.size()]);
		}
		return null;
	}

	/**
	 * @return the ipsList
	 */
	public String getIpsList() {
		return ipsList;
	}

	/**
	 * @param ipsList the ipsList to set
	 */
	public void setIpsList(String ipsList) {
		this.ipsList = ipsList;
	}

}
