/*
 * Pairs a location with an inclusive IPv4 address range parsed from a "start-end" string, and
 * tests whether an address falls inside that range. Each end of the range is stored as four
 * octets, and isInRange folds them into base-256 numbers to compare them.
 */
package zalmerio.eye.data.util.geoip;

import java.io.Serializable;

import zalmerio.eye.util.ZalmerioUtil;

public class GeoIPRangeLocation implements Serializable {
 
	private static final long serialVersionUID = 8162081302336918201L;
	
	private GeoIPLocation geoLocation;
	
	private short[] start = new short[4];
	private short[] end = new short[4];
	
	public GeoIPRangeLocation(GeoIPLocation geoLocation,String ip) {
		
		try {
			this.geoLocation = geoLocation;
			
			// Splits at the first hyphen. Without a hyphen, indexOf returns -1 and substring
			// throws, which is reported below as an IllegalArgumentException.
			String startIp = ip.substring(0, ip.indexOf("-"));
			String endIp = ip.substring(ip.indexOf("-") + 1);
			
			if (!ZalmerioUtil.isValidIPv4(startIp) || !ZalmerioUtil.isValidIPv4(endIp)) {
				throw new IllegalArgumentException();
			}
			
			String[] splitStart = startIp.split("\\.");
			String[] splitEnd = endIp.split("\\.");
			
			// Octets are stored in order so that whole addresses can be compared numerically.
			for (int i=0;i < 4 ; i++) {
				start[i] = Short.parseShort(splitStart[i]);
				end[i] = Short.parseShort(splitEnd[i]);
			}
		}
		catch (Exception e)  {
			// Any parse or validation failure is rethrown with the text that caused it.
			throw new IllegalArgumentException("Range IP not in format: " + ip, e);
		}
	}
	
	public GeoIPLocation getGeoLocation() {
		return geoLocation;
	}

	public void setGeoLocation(GeoIPLocation geoLocation) {
		this.geoLocation = geoLocation;
	}

	public boolean isInRange(String ip) {
		boolean res = true;
		String[] splitIP = ip.split("\\.");
		// An address that does not split into four parts is reported as in range, because res
		// starts out true.
		if (splitIP != null && splitIP.length == 4) {
			long value = 0, low = 0, high = 0;
			for (int i=0; i < 4; i++) {
				// A part that is not a number throws NumberFormatException to the caller.
				short currItm = Short.parseShort(splitIP[i]);
				value = value * 256 + currItm;
				low = low * 256 + start[i];
				high = high * 256 + end[i];
			}
			res = value >= low && value <= high;
		}
		return res;
	}
}
