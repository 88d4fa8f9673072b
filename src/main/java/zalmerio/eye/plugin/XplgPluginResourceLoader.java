package zalmerio.eye.plugin;

import java.io.InputStream;
import java.net.URI;

/**
 * Loads plugin resources by location.
 *
 */
public interface XplgPluginResourceLoader {

	/**
	 * Fetching resource from location
	 * @param location the location of the resource to fetch
	 * @return the URI of the fetched resource
	 */
	public URI fetchResource(String location);


	/**
	 * Treats http/https URLs and paths starting with "/" as absolute; null and anything else, such
	 * as "dir/file" or a Windows drive path, count as relative.
	 */
	public default boolean isAbsolute(String location) {
		if(location!=null) {
			if(location.startsWith("http:") || location.startsWith("https:") || location.startsWith("/")) {
				return true; 
			}
		}
		return false;
	}
	
	/**
	 * Fetching resource from location
	 * @param location the location of the resource to fetch
	 * @return the input stream of the resource to fetch
	 */
	public InputStream fetchResourceStream(String location) throws Exception;

}
