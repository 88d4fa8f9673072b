package zalmerio.middleware.rest.messages;

/**
 * Public fields with no validation; unset arrays stay null.
 */
public class AppSources {

	/**
	 * @uml.property  name="tags"
	 */
	public String[] tags;
	
	/**
	 * @uml.property  name="servers"
	 */
	public String[] servers;
	
	/**
	 * @uml.property  name="folderPaths"
	 */
	public String[] folderPaths;
}
