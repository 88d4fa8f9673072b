/*
 * A URLClassLoader with constructors for a URL array, for a single URL string (which can throw
 * MalformedURLException), or for an explicit parent loader.
 */
package zalmerio.eye.plugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class XplgPluginClassLoader extends URLClassLoader{

	public XplgPluginClassLoader(URL[] urls) {
		super(urls);
	}

	public XplgPluginClassLoader(String url) throws MalformedURLException {
		super(new URL[]{new URL(url)});
	}

	public XplgPluginClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
}
