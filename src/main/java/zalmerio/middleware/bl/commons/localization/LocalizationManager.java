package zalmerio.middleware.bl.commons.localization;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserProperties;
import zalmerio.middleware.bl.commons.dictionary.DictionaryLoader;
import zalmerio.middleware.bl.commons.dictionary.ZalmeRioDictionary;

/**
 * Lazily created singleton that hands each user a fresh LocalizationService. The language comes
 * from the user's "user.language" property, or from the configured "dictionary.default.language",
 * or else "en". Dictionaries are loaded once per language code and kept for the life of the
 * instance.
 */
public class LocalizationManager {

	private static final Logger log = Logger.getLogger(LocalizationManager.class);

	private static LocalizationManager instance;

	private Map<String, ZalmeRioDictionary> dictionaries;

	private LocalizationManager() {
		dictionaries = new HashMap<>();
	}

	public static LocalizationManager getInstance() {
		if (instance == null)
			instance = new LocalizationManager();
		return instance;
	}

	public LocalizationService getLocalizationService(UserProperties userProperties) {
		LocalizationService result = new LocalizationService();
		String lang = userProperties.getProperty("user.language");
		// A null or empty user language falls back to configuration, and then to "en".
		if (lang == null || lang.isEmpty())
			lang = Configuration.getInstance().getPropertiesManager().getProperty("dictionary.default.language", "en");
		result.setZalmeRioDictionary(getDictionary(lang));
		result.setLanguage(lang);
		return result;
	}

	private ZalmeRioDictionary getDictionary(String lang) {
		ZalmeRioDictionary dictionary = dictionaries.get(lang);
		if (dictionary == null) {
			dictionary = DictionaryLoader.loadDictionary(lang);
			// A failed load caches an empty dictionary, so that language is not reloaded on later
			// calls.
			if (dictionary == null)
				dictionary = new ZalmeRioDictionary();
			dictionaries.put(lang, dictionary);
		}
		return dictionary;
	}
}
