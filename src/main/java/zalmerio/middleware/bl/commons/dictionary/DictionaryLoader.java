/*
 * Loads one language's dictionary from a JSON file and wraps it in a ZalmeRioDictionary. The
 * folder depends on the developmentMode property: source assets when true, built dist assets
 * otherwise (default false).
 */
package zalmerio.middleware.bl.commons.dictionary;

import java.io.File;
import java.io.FileReader;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;

public class DictionaryLoader {

	private static final Logger log = Logger.getLogger(DictionaryLoader.class);

	public static final String LANGUAGE_PROPERTY_KEY = "user.language";
	private final static String DEV_MODE_DICTIONARIES_FOLDER = Configuration.ZALMERIO_SITE_ROOT+"zalmerio-component/src/assets/i18n/";
	private final static String PROD_MODE_DICTIONARIES_FOLDER = Configuration.ZALMERIO_SITE_ROOT+"zalmerio-component/dist/assets/i18n/";

	
	static public ZalmeRioDictionary loadDictionary(String lang) {
		FileReader reader;
		try {
			boolean isDevMode = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("developmentMode", false);
			String folderPath = isDevMode? DEV_MODE_DICTIONARIES_FOLDER : PROD_MODE_DICTIONARIES_FOLDER;
			// The file name is the language code lowercased plus .json, so "EN" reads en.json from
			// the chosen folder.
			reader = new FileReader(new File(folderPath + lang.toString().toLowerCase() + ".json"));
			JSONObject dictionary = (JSONObject) new JSONParser().parse(reader);
			return new ZalmeRioDictionary(dictionary);
		} catch (Exception e) {
			log.error("could not load dictionary (" + lang + ")", e);
		}
		return null;
	}

}
