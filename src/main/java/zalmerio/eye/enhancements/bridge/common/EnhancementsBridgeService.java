/*
 * Base for bridge services: subclasses must implement init, and may override the data-update and
 * change-check hooks, which do nothing here.
 */
package zalmerio.eye.enhancements.bridge.common;

import org.apache.log4j.Logger;

public abstract class EnhancementsBridgeService {
	
	protected Logger log = Logger.getLogger(getClass());

	public abstract boolean init();
	
	public void dataUpdate(EnhancementsBridgeServiceUpdate updateInfo) {
		
	}
	
	public void checkForChanged() {
		
	}
	
}
