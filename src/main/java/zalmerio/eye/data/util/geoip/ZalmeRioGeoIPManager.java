/*
 * Keeps one lazily created manager for the whole process, and that manager lazily creates and
 * initializes a single GeoIP service the first time it is requested.
 */
package zalmerio.eye.data.util.geoip;

import org.apache.log4j.Logger;

public class ZalmeRioGeoIPManager {
	
	protected Logger log = Logger.getLogger(this.getClass());
	
	private static ZalmeRioGeoIPManager mgr = null;
	protected ZalmeRioGeoIPService service = null;
	
	public static synchronized ZalmeRioGeoIPManager getInstance() {
		if( mgr == null ) {
			synchronized(ZalmeRioGeoIPManager.class) {
				if( mgr == null ) {
					mgr = new ZalmeRioGeoIPManager();
					mgr.init();
				}
			}
		}
		return mgr;
	}
	
	protected void init() {	
		
	}
	
	public synchronized ZalmeRioGeoIPService getGeoService() {
		if (service == null) {
			service = new ZalmeRioGeoIPService();
			try {
				// If init throws, the error is only logged, and the same service is still stored
				// and returned, so later calls do not retry.
				service.init();
			} catch (Exception e)
			{
				log.error("Failed to init service",e);
			}
		}
		return service;
	}
}
