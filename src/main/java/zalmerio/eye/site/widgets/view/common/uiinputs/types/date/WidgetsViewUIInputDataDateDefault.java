/*
 * Date input of type "dateDefault" that falls back to the dashboard's time frame when no explicit
 * one is configured.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.date;

import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;

public class WidgetsViewUIInputDataDateDefault extends WidgetsViewUIInputDataDate {
	
	public static final String TYPE_DATE_DEFAULT = "dateDefault";
	
	@Override
	public String getType() {
		return TYPE_DATE_DEFAULT;
	}

	@Override
	public void setConfiguration(Element elem, AppInitRequest initRequest) {
		super.setConfiguration(elem, initRequest);
		
		// A null, empty or "default" key in any case, for example "DEFAULT", is replaced when an
		// initRequest is given; a null dashboard time frame keeps it.
		if(
				(
					this.selectedTimeFrame == null 
					|| this.selectedTimeFrame.length() == 0
					|| this.selectedTimeFrame.equalsIgnoreCase("default")
				)
				
				&&
				
				initRequest != null
			) {
			
			String timeFrame = initRequest.getDashboardTimeFrame();
			
			if(timeFrame != null) {
				this.setSelectedTimeFrame(timeFrame);
			}
		}
	}
	
}
