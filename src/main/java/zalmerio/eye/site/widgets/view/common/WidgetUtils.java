/*
 * Converts a JSON text of UI preferences into a Properties map whose keys are the top-level object
 * keys.
 */
package zalmerio.eye.site.widgets.view.common;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class WidgetUtils {
	protected static final Logger log = Logger.getLogger(WidgetUtils.class);

	/**
	 * Returns null for null or empty input, for JSON that is not an object (such as an array), and
	 * on a parse error, which is logged. Values keep their parsed types rather than becoming
	 * strings: {"w":3} maps w to a Long.
	 */
	public static Properties getUIPrefsAsProperties(String uiPrefs) {
		Properties prop = null;
		if (uiPrefs != null && uiPrefs.length() > 0) {
			JSONParser jsonParser = new JSONParser();
			try {
				Object obj = jsonParser.parse(uiPrefs);
				if (obj instanceof JSONObject) {
					prop = new Properties();
					JSONObject jsonObj = (JSONObject) obj;
					Iterator it = jsonObj.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry entry = (Map.Entry) it.next();
						String key = (String) entry.getKey();
						Object value = entry.getValue();
						prop.put(key, value);
					}
				}
			} catch (ParseException e) {
				log.error("Failed to get ui prefs " + uiPrefs + " as properties", e);
				return null;
			}
		}
		return prop;
	}

}
