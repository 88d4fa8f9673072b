/*
 * Builds the list of character sets a user can pick from. It starts with one "default" entry whose
 * label shows the display name of the JVM default charset. After that comes one entry per charset
 * the JVM reports as available, using the canonical name as both id and label.
 */
package zalmerio.middleware.bl.manager.settings.Charsets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import zalmerio.middleware.bl.manager.settings.Charsets.pojo.Charset;

public class CharsetsHelper
{
	public List<Charset> getCharsets() {
		// availableCharsets returns a map sorted by canonical name, so every entry after the
		// default comes out in alphabetical order.
		SortedMap<String, java.nio.charset.Charset> charsets = java.nio.charset.Charset.availableCharsets();
		Set<String> names =charsets.keySet();
		List<Charset> result = new ArrayList<Charset>();
		// append default charset to result
		java.nio.charset.Charset charDef = java.nio.charset.Charset.defaultCharset();
		Charset defModel = new Charset();
		defModel.setId("default");
		defModel.setName("Default [ "+ charDef.displayName() +"]");
		result.add(defModel);
		for (String key : names) {
			Charset charset = new Charset();
			charset.setId(key);
			charset.setName(key);
			result.add(charset);
		}
		return result;
	}
}
