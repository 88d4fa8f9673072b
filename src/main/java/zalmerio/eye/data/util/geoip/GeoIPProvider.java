/*
 * Pluggable IP-to-location lookup: initialised once, then asked per address, optionally filling a
 * caller-supplied location.
 */
package zalmerio.eye.data.util.geoip;

public interface GeoIPProvider {
	void init() throws Exception;

	GeoIPLocation getOrUpdateLocation(String ip, GeoIPLocation reuseLocation);
}
