package zalmerio.eye.apps.metadata;

/**
 * The <code>AppDeployMetaData</code> class represent application deploy meta data object 	
 *  
 */
public class AppDeployMetaData extends AbstractAppsMetaData
{
	/**
	 * Adds no fields; exists so app deploy statistics have their own type.
	 */
	private static final long	serialVersionUID	= 5105992580909513628L;
	
}
