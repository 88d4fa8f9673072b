/*
 * Server message session for the search API that takes an optional timeout from configuration and,
 * when disposed, also disposes the WidgetSearchAPISession registered under its object key.
 */
package zalmerio.eye.site.widgets.actions.tasks.api;

import zalmerio.config.Configuration;
import zalmerio.eye.messaging.server.ZalmeRioServerMessageSession;

public class ZalmeRioSearchAPIMessageSession extends ZalmeRioServerMessageSession
{
	public ZalmeRioSearchAPIMessageSession()
	{
		// A zero, negative or unset value keeps the inherited timeout.
		long timeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("api.session.search.timeout", -1);
    	if(timeout > 0)
    		setTimeout(timeout);
	}
	@Override
	public void dispose()
	{
		super.dispose();
		WidgetSearchAPISession apiSes = getSearchAPISession();
		if(apiSes != null)
			apiSes.dispose();
	}

	public WidgetSearchAPISession getSearchAPISession()
	{
		return (WidgetSearchAPISession) getObject("searchSPISession");
	}
	public void registerSearchAPISession(WidgetSearchAPISession ses)
	{
		registerObject("searchSPISession", ses);
	}
}
