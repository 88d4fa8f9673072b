/*
 * Dashboard usage entry; all its state and behavior come from AbstractAppsMetaData.
 */
package zalmerio.eye.apps.metadata;

public class DashboardMetaData extends AbstractAppsMetaData
{

	private static final long	serialVersionUID	= -3695127520310101215L;

}
