/*
 * An empty preference type that the dashboard preferences container creates.
 */
package zalmerio.eye.site.widgets.dashboards;

import zalmerio.eye.site.widgets.common.CommonUIPref;

public class DashboardUIPref extends CommonUIPref
{
	
	
}
