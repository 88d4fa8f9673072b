/*
 * Graph widget handler whose only override, request creation, delegates unchanged to
 * GraphWidgetDataHandler, so it behaves like its parent.
 */
package zalmerio.eye.site.widgets.data.handler.audity;

import zalmerio.eye.audity.GraphWidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.graph.GraphWidgetDataHandler;

public class AudityWidgetDataHandler extends GraphWidgetDataHandler{

	public AudityWidgetDataHandler() {
		
	}
	
	@Override
	protected GraphWidgetDataHandlerRequest createGraphWidgetDataHandlerRequest(WidgetDataHandlerRequest widgetDataHandlerRequest){
		return super.createGraphWidgetDataHandlerRequest(widgetDataHandlerRequest);
	}
	
}
