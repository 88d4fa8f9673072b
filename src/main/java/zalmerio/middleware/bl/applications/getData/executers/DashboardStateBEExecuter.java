/*
 * Applies close or pause requests that a dashboard sends for its gadgets. Each action is handled
 * in turn against the search model kept on the current request under the gadget's search id. The
 * reply is always {"status":"done"}, whatever each action led to.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.json.simple.JSONObject;

import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.DashboardStateInput;
import zalmerio.middleware.bl.applications.getData.pojo.input.GadgetActions;

public class DashboardStateBEExecuter extends AppFatherBEExecuter<DashboardStateInput>
{
	public static final String PAUSE_STATE = "pause";
	public static final String CLOSE_STATE = "close";
	
	public DashboardStateBEExecuter(HttpServletRequest request)
	{
		super(request);
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		return Arrays.asList(new Object[] { input.getActions() });
	}
	
	@Override
	protected JSONObject innerExecute()
	{
		// A null input or an empty action list goes straight to the reply.
		if (input != null && CollectionUtils.isNotEmpty(input.getActions()))
		{
			for (GadgetActions action : input.getActions())
			{
				// A switch on a String throws NullPointerException when a state is null, and only
				// exact "close" and "pause" match.
				switch (action.getState())
				{
				case CLOSE_STATE:
				{
					// An empty search id turns the action into a no-op rather than an error.
					if (StringUtil.isNotEmpty(action.getSearchId()))
					{
						MultiSearchModelHelper.clearModelFromRequest(request, action.getSearchId());
					}
					
					break;
				}
				
				case PAUSE_STATE:
				{
					// As with close, an empty search id skips the pause silently.
					if (StringUtil.isNotEmpty(action.getSearchId()))
					{
						MultiSearchModelHelper.pauseModelFromRequest(request, action.getSearchId());
					}
					
					break;
				}
				
				// Any other state is logged with the gadget id, and the loop goes on to the next
				// action.
				default:
				{
					log.error("unfamiliar state was passed to dashboard state executed for gadget id " + action.getGadgetId());
					break;
				}
				}
			}
		}
		
		JSONObject obj = new JSONObject();
		obj.put("status", "done");
		
		return obj;
	}
}
