package zalmerio.eye.apps.metadata;

/**
 * The <code>AppDeployMetaDataUpdateRequest</code> class represents an update request of application deploy's metadata 	
 *  
 */
public class AppDeployMetaDataUpdateRequest extends MetaDataUpdateRequest
{

	/**
	 * Only sets the id; which statistics to update is controlled through the base class.
	 */
	public AppDeployMetaDataUpdateRequest(String appDeployId)
	{
		this.id = appDeployId;
	}
}
