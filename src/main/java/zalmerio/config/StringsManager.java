package zalmerio.config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class represents the strings resource manager. manages all strings properties
 *
 */
public class StringsManager {

	public final String STRINGS_CONF_TAG = "StringsSection";
	public final String STRINGS_BASE_NAME_ATT = "baseName";
	public final String STRINGS_LOCALE_LANGUAGE_ATT = "localeLanguageName";

	private String baseName;
	private String localeLanguageName = null;

	private PropertyResourceBundle prb = null;
	private PropertyResourceBundle userPrb = null;
	private Locale locale = null;
	private boolean userPrbLoaded = false;

	static Logger log = Logger.getLogger(StringsManager.class);

	/**
	 * set the configuration to the object by the <code>Element</code> the elem
	 * should be a <code>StringsSection</code> tag.
	 * 
	 * @param elem -
	 *            the parent <code>Element</code> of the strings section.
	 * 
	 */
	public void setConfiguration(Element elem) {
		// A missing StringsSection tag makes item(0) null and the cast succeed, so the attribute
		// reads throw NullPointerException; that is logged and the defaults below take over.
		try {
			Element cone = ((Element) elem.getElementsByTagName(
					STRINGS_CONF_TAG).item(0));
			baseName = cone.getAttribute(STRINGS_BASE_NAME_ATT);
			localeLanguageName = cone
					.getAttribute(STRINGS_LOCALE_LANGUAGE_ATT);
		} catch (Exception e) {
			log.error(e);
		}

		// support for empty Strings section.
		if (baseName == null) {
			baseName = "strings";
		}
		// getAttribute returns an empty string rather than null for an absent attribute, so this
		// English fallback only applies when the section lookup failed before assignment.
		if (localeLanguageName == null) {
			locale = Locale.ENGLISH;
		} else {
			locale = new Locale(localeLanguageName);
		}

		try {
			// On failure prb stays null (or keeps the bundle from an earlier call), and getString
			// then falls back to returning the key.
			prb = (PropertyResourceBundle) ResourceBundle.getBundle(baseName,
					locale);
		} catch (Exception e) {
			log.error(e);
		}

	}

	
	/**
	 * return the configuration of the strings manager as a <code>Element</code>
	 * 
	 * @param doc -
	 *            the <code>Document</code> in case we want to create new
	 *            <code>Element</code> out of it.
	 * 
	 * @return the configuration of the strings manager <code>Element</code>.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = null;
		try {
			elem = doc.createElement(STRINGS_CONF_TAG);
			elem.setAttribute(STRINGS_BASE_NAME_ATT, baseName);
			elem.setAttribute(STRINGS_LOCALE_LANGUAGE_ATT, localeLanguageName);

		} catch (Exception e) {
			log.error(e);
		}

		return elem;
	}

	/**
	 * get the corresponding string to a given key.
	 * 
	 * @param key -
	 *            a key to get its corresponding string.
	 * @return a string that corresponding to the given key.
	 */
	public String getString(String key) {
		if (key == null) {
			return "";
		}

		// The user bundle is read lazily once; userPrbLoaded stays true even when loading failed,
		// so a broken or later-added file is not retried.
		if (userPrb == null) {
			synchronized (this) {
				if (userPrbLoaded == false) {

					File path = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ui/strings/" + "strings_user.properties");
					if (userPrbLoaded == false) {
						if (path.exists()) {
							FileReader fileReader = null;
							try {
								fileReader = new FileReader(path);
								userPrb = new PropertyResourceBundle(fileReader);
							} catch (Exception e) {
								log.error("Failed to load user properties bundle from " + path, e);
							} finally {
								if (fileReader != null) {
									try {
										fileReader.close();
									} catch (IOException e) {

									}
								}
								
								// Set in finally so a load error still counts as the single
								// attempt.
								userPrbLoaded = true;
							}
						} else {
							userPrbLoaded = true;
						}
					}
				}
			}
		}
		
		// Starts as the key so that, when no bundle has it, the key itself is shown.
		String string = key;
		if (userPrb != null) {
			try {
				string = userPrb.getString(key);
			} catch (Exception e) {
				// ResourceBundle.getString throws MissingResourceException for an absent key; null
				// here routes the lookup to the default bundle.
				string = null;
			}
		}

		if ((userPrb == null) || (string == null)) {
			try {
				// A missing key throws here as well, and the catch below sets string back to the
				// key.
				string = prb.getString(key);
				if (string == null) {
					string = key;					
					log.error("Failed to find string " + key + " in resource bundle");
				}
			} catch (Exception e) {
				string = key;
				log.error("Failed to find string " + key + " in resource bundle", e);
			}
		}		
		return string;
	}

}
