package zalmerio.eye.apps.metadata;

/**
 * The <code>DashboardMetaDataUpdateRequest</code> class represents an update request of dashboard's metadata 	
 *  
 */
public class DashboardMetaDataUpdateRequest extends MetaDataUpdateRequest
{
	/**
	 * Only sets the id; the update flags are set through the base class.
	 */
	public DashboardMetaDataUpdateRequest(String dashboardId)
	{
		this.id = dashboardId;
	}
}
