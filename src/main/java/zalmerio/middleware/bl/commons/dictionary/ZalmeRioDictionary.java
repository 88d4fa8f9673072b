/*
 * Looks up phrases by key in a JSON object and can fill format placeholders in them. When the key
 * is absent, or no JSON was given, the key itself is returned, so a non-null key always gives a
 * non-null string.
 */
package zalmerio.middleware.bl.commons.dictionary;

import java.util.IllegalFormatException;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ZalmeRioDictionary {

	private static final Logger log = Logger.getLogger(ZalmeRioDictionary.class);
	private JSONObject dictionary;

	public ZalmeRioDictionary() { }

	public ZalmeRioDictionary(JSONObject dictionary) {
		this.dictionary = dictionary;
	}

	public String getDictionaryPhrase(String phraseKey, Object... params) {
		String phrase = getDictionaryPhrase(phraseKey);
		try {
			// Phrase "Hello %s" with param "Ann" gives "Hello Ann"; a pattern that cannot be
			// formatted falls back to the key, not the raw phrase.
			phrase = String.format(phrase, params);
		} catch (IllegalFormatException e) {
			log.error("Unable to format dictionary phrase (phrase-key: "+phraseKey,e);
			phrase = phraseKey;
		}
		return phrase;
	}

	public String getDictionaryPhrase(String phraseKey) {
		String phrase = null;
		if (dictionary != null) {
			phrase = (String)dictionary.get(phraseKey);
		}
		if (phrase == null) {
			log.error("dictionary phrase key not found (key: + "+ phraseKey + ")");
			phrase = phraseKey;
		}
		return phrase;
	}

}
