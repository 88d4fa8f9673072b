/*
 * Resolves a plugin resource location against an optional base path and returns it as a file URI
 * or an open stream. Callers can set the base path through the constructor or the setter, and both
 * fetch methods read it through getResourcePath.
 */
package zalmerio.eye.plugin.loader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;

import org.apache.log4j.Logger;

import zalmerio.eye.plugin.XplgPluginResourceLoader;
import zalmerio.eye.util.FileUtil;

public class DefaultXplgPluginResourceLoader implements XplgPluginResourceLoader{
	
	protected Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * Base prefix that is joined to each location by plain concatenation with no separator. A null
	 * value means locations are used as given.
	 */
	protected String path = null;
	
	public DefaultXplgPluginResourceLoader() {
		super();
	}
	
	public DefaultXplgPluginResourceLoader(String path) {
		super();
		this.path = path;
	}
	
	
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public URI fetchResource(String location) {
		// No existence check here, so the URI may point to a file that does not exist.
		String path = getResourcePath(location);
		File f = new File(path);
		return f.toURI();
	}

	@Override
	public InputStream fetchResourceStream(String location) throws Exception {
		String path = getResourcePath(location);
		File f = new File(path);
		// A missing file gives an empty stream instead of an exception, so callers read zero
		// bytes.
		if(f.exists()) {
			return FileUtil.createFileInputStream(f);
		}
		return new ByteArrayInputStream(new byte[0]);
	}
	
	public String getResourcePath(String location) {
		if(path == null) {
			return location;
		}
		// For example, path "/opt/p/" with "a.js" gives "/opt/p/a.js", but path "/opt/p" gives
		// "/opt/pa.js".
		return path + location;
	}
	

}
