/*
 * Represents an IP-based filter whose include and exclude address ranges are stored in the
 * registry as 8-digit hex strings. It converts between that hex form and dotted IPv4 text. The
 * four range values are loaded after the base filter fields. On write, only the ends that are set
 * are written; on removal, all four are removed along with the base values.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;

import zalmerio.eye.tools.WinRegistryReader;
import zalmerio.eye.util.ZalmerioUtil;

public class KiwiIpFilter extends KiwiFilter{
	public static final String KIWI_IP_FILTER_TYPE = "IpFilter";
	
	protected String includeRangeStart;
	protected String includeRangeEnd;
	protected String excludeRangeStart;
	protected String excludeRangeEnd;

	/**
	 * Uses the same property and default as IP_FILTER_ID, so a filter created through
	 * getFilterById carries the ID it was looked up by. The key pattern is set here because
	 * nothing else in this class sets it.
	 */
	public KiwiIpFilter(){
		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
		setEntryId(keysConf.getProperty("ipFilterIdData", "060402000000001"));
		updateKeyRegExp();
	}
	
	public String getType() {
		return KIWI_IP_FILTER_TYPE;
	}
	
	protected void update(WinRegistryReader winRegReader, String ruleSeq, String seq) {
		super.update(winRegReader, ruleSeq, seq);

		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
		String ipFilterIncludeRangeStartKey = keysConf.getProperty("ipFilterIncludeRangeStartKey", "03");		
		String ipFilterIncludeRangeEndKey = keysConf.getProperty("ipFilterIncludeRangeEndKey", "04");		
		String ipFilterExcludeRangeStartKey = keysConf.getProperty("ipFilterExcludeRangeStartKey", "05");		
		String ipFilterExcludeRangeEndKey = keysConf.getProperty("ipFilterExcludeRangeEndKey", "06");		
		
		setIncludeRangeStart(this.getValueFromRegistry(winRegReader, ipFilterIncludeRangeStartKey));
		setIncludeRangeEnd(this.getValueFromRegistry(winRegReader, ipFilterIncludeRangeEndKey));
		setExcludeRangeStart(this.getValueFromRegistry(winRegReader, ipFilterExcludeRangeStartKey));
		setExcludeRangeEnd(this.getValueFromRegistry(winRegReader, ipFilterExcludeRangeEndKey));
	}
	
	/**
	 * The base ID and name are written first. A range end left null is not written at all.
	 */
	protected synchronized void writeToRegistry(WinRegistryReader winRegReader){
		super.writeToRegistry(winRegReader);

		String ip = getIncludeRangeStart();
		if(ip != null){
			this.writeToRegistry(winRegReader,"ipFilterIncludeRangeStartKey", ip);
		}
		ip = getIncludeRangeEnd();
		if(ip != null){
			this.writeToRegistry(winRegReader,"ipFilterIncludeRangeEndKey", ip);
		}

		ip = getExcludeRangeStart();
		if(ip != null){
			this.writeToRegistry(winRegReader,"ipFilterExcludeRangeStartKey", ip);
		}

		ip = getExcludeRangeEnd();
		if(ip != null){
			this.writeToRegistry(winRegReader,"ipFilterExcludeRangeEndKey", ip);
		}
	}

	protected synchronized void removeFromRegistry(WinRegistryReader winRegReader){
		super.removeFromRegistry(winRegReader);

		this.removeFromRegistry(winRegReader,"ipFilterIncludeRangeStartKey");
		this.removeFromRegistry(winRegReader,"ipFilterIncludeRangeEndKey");
		this.removeFromRegistry(winRegReader,"ipFilterExcludeRangeStartKey");
		this.removeFromRegistry(winRegReader,"ipFilterExcludeRangeEndKey");
	}

	/**
	 * Priority queries do not apply to an IP filter: it reports no priority for any facility and
	 * returns null for the priority list.
	 */
	public boolean hasPriorityForFacility(String facility, String priority) {
		return false;
	}

	public Priority[] getPrioritiesByFacility(String facility) {
		return null;
	}

	public String getShortSummary() {
		return null;
	}
	
	public String getIpRangeString() {
		String fromIp = getIncludeRangeStart();
		String toIp = getIncludeRangeEnd();

		String result = null;
		if(fromIp != null && toIp != null){
			if(fromIp == null){
				return getIpFromHex(toIp);
			} else if(toIp == null){
				return getIpFromHex(fromIp);
			} else if(fromIp.equals(toIp)){
				return getIpFromHex(toIp);
			} else{				
				String ip1 = getIpFromHex(fromIp);
				String ip2 = getIpFromHex(toIp);
				
				if(ip1 != null && ip2 != null){
					result = ip1 + " - " + ip2;
				}
			}
		}
		return result;
	}
	
	// Converts an 8-digit hex string (two digits per octet) to dotted IPv4 notation
	protected String getIpFromHex(String hex){
		// Any length other than 8 yields null without logging. A pair that is not valid hex throws
		// inside the try, is logged, and also yields null.
		if(hex != null && hex.length() == 8){
			try{				
				StringBuffer sb = new StringBuffer();
				
				// Each pair of hex digits is one octet, so C0A80001 is read as C0, A8, 00, 01 and
				// becomes 192.168.0.1.
				String s = hex.substring(0, 2);
				int s1 = Integer.parseInt(s, 16);
				sb.append(String.valueOf(s1));
				
				s = hex.substring(2, 4);
				s1 = Integer.parseInt(s, 16);
				sb.append("." + String.valueOf(s1));

				s = hex.substring(4, 6);
				s1 = Integer.parseInt(s, 16);
				sb.append("." + String.valueOf(s1));
				
				s = hex.substring(6, 8);				
				s1 = Integer.parseInt(s, 16);
				sb.append("." + String.valueOf(s1));

				return sb.toString();
			} catch(Exception e){
				log.error("Failed to get ip from hex sting " + hex, e);
			}
		}
		return null;
	}

	public static String getHexFromIp(String ip){
		if(ip != null){
			String[] subs = ZalmerioUtil.split(ip, ".");
			
			try{
				if(subs == null){
					return null;
				}
				StringBuffer sb = new StringBuffer();
				
				for(int  i = 0; i < subs.length; i++){
					int sub = Integer.parseInt(subs[i]);
					String s = Integer.toHexString(sub);
					if(s != null){
						s = s.toUpperCase();
						// The padding keeps each octet two digits wide, giving the 8-digit form
						// that getIpFromHex expects back for a four-part address.
						if(s.length() == 1){
							s = "0" + s;
						} 
						sb.append(s);
					}
				}
				return sb.toString();
			} catch(Exception e){
				log.error("Failed to get hex from ip " + ip, e);
			}
		}
		return null;
	}
	
	public String getIncludeRangeStart() {
		return includeRangeStart;
	}

	public void setIncludeRangeStart(String includeRangeStart) {
		this.includeRangeStart = includeRangeStart;
	}

	public String getIncludeRangeEnd() {
		return includeRangeEnd;
	}

	public void setIncludeRangeEnd(String includeRangeEnd) {
		this.includeRangeEnd = includeRangeEnd;
	}

	public String getExcludeRangeStart() {
		return excludeRangeStart;
	}

	public void setExcludeRangeStart(String excludeRangeStart) {
		this.excludeRangeStart = excludeRangeStart;
	}

	public String getExcludeRangeEnd() {
		return excludeRangeEnd;
	}

	public void setExcludeRangeEnd(String excludeRangeEnd) {
		this.excludeRangeEnd = excludeRangeEnd;
	}
}
