package zalmerio.eye.alerts;

import zalmerio.config.Configuration;

//======================================================================================================================================
public class AlertsManager {
	
	/**
	 * Alert definitions live under the ZalmeRio root path; ALERTS_DIR is a relative sub-directory
	 * name.
	 */
	public static final String ALERTS_BASE_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/alerts/";
	public static final String ALERTS_DIR = "data/";
}
//======================================================================================================================================
