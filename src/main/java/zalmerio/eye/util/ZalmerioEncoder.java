/*
 * Wraps the ESAPI encoder so that each encoding for CSS, HTML, HTML attributes, JavaScript, URLs
 * and XML attributes can be switched off by configuration. Every one-argument method calls its
 * two-argument form with force set to false. The two-argument form returns the input unchanged
 * when it is null, or when it is not forced and either the global switch or its own switch is off;
 * otherwise it hands the input to ESAPI. Callers get the single shared instance from getInstance.
 */
package zalmerio.eye.util;

import org.owasp.esapi.ESAPI;

import zalmerio.config.Configuration;

public class ZalmerioEncoder {

	private static ZalmerioEncoder current = null;

	/**
	 * Every flag is read once, when the class is initialized, and defaults to true, so later
	 * changes to these properties are not seen by this class.
	 */
	protected static final boolean ENABLE_ENCODING = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ui.enableEncoding", true);
	protected static final boolean ENCODE_FOR_CSS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ui.encodeForCSS", true);
	protected static final boolean ENCODE_FOR_HTML = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ui.encodeForHTML", true);
	protected static final boolean ENCODE_FOR_HTML_ATTRIBUTE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ui.encodeForHTMLAttribute", true);
	protected static final boolean ENCODE_FOR_JAVASCRIPT = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ui.encodeForJavaScript", true);
	protected static final boolean ENCODE_FOR_URL = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ui.encodeForURL", true);
	protected static final boolean ENCODE_FOR_XML_ATTRIBUTE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ui.encodeForXMLAttribute", true);

	/**
	 * Creates the instance on the first call; the second null check inside the class lock stops
	 * two threads that both passed the first check from each building one.
	 */
	public static ZalmerioEncoder getInstance() {
		if (current == null) {
			synchronized (ZalmerioEncoder.class) {
				if (current == null) {
					current = new ZalmerioEncoder();
				}
			}
		}
		return current;
	}

	private ZalmerioEncoder() {
	}

	public String encodeForCSS(String input) {
		return encodeForCSS(input, false);
	}	
	
	public String encodeForCSS(String input, boolean force) {
		// Because && binds tighter than ||, this reads as null OR (not forced AND disabled). For
		// example, with enableEncoding false, encodeForCSS(s, true) still encodes while
		// encodeForCSS(s) returns s as is, and a null input always comes back as null.
		if (input == null || !force && (!ENABLE_ENCODING || !ENCODE_FOR_CSS)) {
			return input;
		}
		return ESAPI.encoder().encodeForCSS(input);
	}

	public String encodeForHTML(String input) {
		return encodeForHTML(input, false);
	}	
	
	public String encodeForHTML(String input, boolean force) {
		if (input == null || !force && (!ENABLE_ENCODING || !ENCODE_FOR_HTML)) {
			return input;
		}
		return ESAPI.encoder().encodeForHTML(input);
	}

	public String encodeForHTMLAttribute(String input) {
		return encodeForHTMLAttribute(input, false);
	}
	
	public String encodeForHTMLAttribute(String input, boolean force) {
		if (input == null || !force && (!ENABLE_ENCODING || !ENCODE_FOR_HTML_ATTRIBUTE)) {
			return input;
		}
		return ESAPI.encoder().encodeForHTMLAttribute(input);
	}

	public String encodeForJavaScript(String input) {
		return encodeForJavaScript(input, false);
	}
	
	public String encodeForJavaScript(String input, boolean force) {
		if (input == null || !force && (!ENABLE_ENCODING || !ENCODE_FOR_JAVASCRIPT)) {
			return input;
		}
		return ESAPI.encoder().encodeForJavaScript(input);
	}

	/**
	 * Declares Exception because ESAPI's encodeForURL throws a checked EncodingException.
	 */
	public String encodeForURL(String input) throws Exception {
		return encodeForURL(input, false);
	}
	
	public String encodeForURL(String input, boolean force) throws Exception {
		if (input == null || !force && (!ENABLE_ENCODING || !ENCODE_FOR_URL)) {
			return input;
		}
		return ESAPI.encoder().encodeForURL(input);
	}

	public String encodeForXMLAttribute(String input) {
		return encodeForXMLAttribute(input, false);
	}
	
	public String encodeForXMLAttribute(String input, boolean force) {
		if (input == null || !force && (!ENABLE_ENCODING || !ENCODE_FOR_XML_ATTRIBUTE)) {
			return input;
		}
		return ESAPI.encoder().encodeForXMLAttribute(input);
	}
}
