/*
 * Walks the given dashboards and, for each whose container is a portal container, fetches all its
 * portal gadgets and loops over them. The constructor ignores its argument and does not call init.
 */
package zalmerio.eye.site.widgets.data;

import org.apache.log4j.Logger;

import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;

public class WidgetsExecutionManager {
	
	private static Logger log = Logger.getLogger(WidgetsExecutionManager.class);
	

	protected WidgetsExecutionManager(WidgetsView[] dashboards) {
	}
	
	/**
	 * A null array is skipped, but each element is dereferenced, so the array must hold no null
	 * entries.
	 */
	protected void init(WidgetsView[] dashboards) {
		
		if (dashboards != null) {
			
			for (int i = 0; i < dashboards.length; ++i) {
				WidgetsViewContainer container = dashboards[i].getContainer();
				// A null container fails the instanceof test, so null and non-portal containers
				// are passed over.
				if (container instanceof PortalWidgetsViewContainer) {
					PortalWidgetsViewContainer portalContainer = (PortalWidgetsViewContainer) container;
					PortalGadget[] gadgets = portalContainer.getAllGadgets();
					if (gadgets != null) {
						for (int j = 0; j < gadgets.length; ++j) {
						
						}
					}
				}
				
			}
		}
	}
	
	
}
