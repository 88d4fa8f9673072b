package zalmerio.eye.util;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A ParentLastClassLoader for jar URLs that hold escaped characters (for example "%20" for a
 * space in the path): the escapes are decoded before the jar file is opened. A '+' stays a '+'.
 */
public class UnescapedUrlParentLastClassLoader extends ParentLastClassLoader {

	public UnescapedUrlParentLastClassLoader(ClassLoader parent, URL[] urls) {
		super(parent, urls);
	}

	@Override
	public String unescapeURLChars(String url) {
		if (url == null || url.indexOf('%') < 0) {
			return url;
		}
		return URLDecoder.decode(url.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
