/*
 * Forwards class loading, class finding and resource lookups to a separate
 * UnescapedUrlParentLastClassLoader built from the same URLs and parent, while the superclass
 * still holds those URLs.
 */
package zalmerio.eye.plugin;

import java.net.URL;

import zalmerio.eye.util.ParentLastClassLoader;
import zalmerio.eye.util.UnescapedUrlParentLastClassLoader;

public class XplgPluginClassLoaderParentLast extends XplgPluginClassLoader {

	protected ParentLastClassLoader loader;
	
	public XplgPluginClassLoaderParentLast(URL[] urls, ClassLoader parent) {
		super(urls, parent);
		loader = new UnescapedUrlParentLastClassLoader(parent, urls);
	}

	@Override
	public Class findClass(String name) throws ClassNotFoundException {
		return loader.findClass(name);
	}
	
	@Override
	public URL findResource(String name) {
		return loader.findResource(name);
	}
	
	/**
	 * Synchronized on this wrapper, so concurrent loads through it run one at a time before
	 * reaching the delegate.
	 */
	@Override
	protected synchronized Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
		return loader.loadClass(className, resolve);
	}
}
