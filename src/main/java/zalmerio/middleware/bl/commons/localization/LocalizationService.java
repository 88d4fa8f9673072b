package zalmerio.middleware.bl.commons.localization;

import zalmerio.middleware.bl.commons.dictionary.ZalmeRioDictionary;

/**
 * Pairs a user's language with its dictionary. translate delegates the key lookup to that
 * dictionary, so setZalmeRioDictionary must be called first, as LocalizationManager does.
 */
public class LocalizationService {
	private ZalmeRioDictionary zalmeRioDictionary;
	private String language;

	public String translate(String key) {
		return zalmeRioDictionary.getDictionaryPhrase(key);
	}

	public ZalmeRioDictionary getZalmeRioDictionary() {
		return zalmeRioDictionary;
	}

	public void setZalmeRioDictionary(ZalmeRioDictionary zalmeRioDictionary) {
		this.zalmeRioDictionary = zalmeRioDictionary;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
