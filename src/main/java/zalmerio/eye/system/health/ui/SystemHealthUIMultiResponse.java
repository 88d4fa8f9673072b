/*
 * Gathers several UI responses into one, and since it is itself a SystemHealthUIResponse it can be
 * passed wherever a single response is expected. The one-argument constructor starts the list with
 * that response.
 */
package zalmerio.eye.system.health.ui;

import java.util.ArrayList;
import java.util.List;

public class SystemHealthUIMultiResponse extends SystemHealthUIResponse
{
	private List<SystemHealthUIResponse> uiResponses = new ArrayList<SystemHealthUIResponse>();
	
	public SystemHealthUIMultiResponse()
	{
		
	}
	
	public SystemHealthUIMultiResponse(SystemHealthUIResponse uiResponse)
	{
		addUiResponses(uiResponse);
	}

	public List<SystemHealthUIResponse> getUiResponses()
	{
		return uiResponses;
	}

	public void setUiResponses(List<SystemHealthUIResponse> uiResponses)
	{
		// Later adds go into the supplied list itself, so it must be non-null and allow adding.
		this.uiResponses = uiResponses;
	}

	public void addUiResponses(SystemHealthUIResponse uiResponse)
	{		
		uiResponses.add(uiResponse);		
	}
	
	
}
