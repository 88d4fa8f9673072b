package zalmerio.common.messaging;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.server.UID;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A message passed between a ZalmeRio client and server: a set of string properties (handler key,
 * session id, message id, result type and error are kept there too), one data object, an optional
 * cause of an error and files attached to it.
 * The attached files are not serialized with the message; the executers send them after it
 * through MessageFileUtil.
 */
public class ZalmeRioMessage implements Serializable {

	private static final long serialVersionUID = -3425617789420567416L;

	public static final String HANDLER_KEY_PROP = "handlerKey";
	public static final String SESSION_ID_PROP = "sessionId";
	public static final String MESSAGE_ID_PROP = "messageId";
	public static final String RESULT_TYPE_PROP = "resultType";
	public static final String ERROR_PROP = "error";

	/** Separators of the properties list text */
	protected static final String PROPERTIES_SEPARATOR = "&";
	protected static final String VALUE_SEPARATOR = "=";

	protected Properties properties = new Properties();

	protected Object data = null;

	protected Throwable cause = null;

	protected transient File[] attachedFiles = null;

	public ZalmeRioMessage() {
		setProperty(MESSAGE_ID_PROP, new UID().toString());
	}

	public String getMessageId() {
		return getProperty(MESSAGE_ID_PROP);
	}

	public void setMessageId(String messageId) {
		setProperty(MESSAGE_ID_PROP, messageId);
	}

	public String getHandlerKey() {
		return getProperty(HANDLER_KEY_PROP);
	}

	public void setHandlerKey(String handlerKey) {
		setProperty(HANDLER_KEY_PROP, handlerKey);
	}

	public String getSessionId() {
		return getProperty(SESSION_ID_PROP);
	}

	public void setSessionId(String sessionId) {
		setProperty(SESSION_ID_PROP, sessionId);
	}

	/**
	 * The type of result the caller expects (for example "json" or "xml"), null when not set.
	 */
	public String getResultType() {
		return getProperty(RESULT_TYPE_PROP);
	}

	public void setResultType(String resultType) {
		setProperty(RESULT_TYPE_PROP, resultType);
	}

	// ------------------------------------------------------------------ error

	public void setError(String error) {
		setProperty(ERROR_PROP, error);
	}

	public void setError(String error, Throwable cause) {
		setProperty(ERROR_PROP, error);
		this.cause = cause;
	}

	public String getError() {
		return getProperty(ERROR_PROP);
	}

	public boolean containsError() {
		return getError() != null;
	}

	public Throwable getCause() {
		return cause;
	}

	// ------------------------------------------------------------------ properties

	/**
	 * Sets a property; a null value removes it.
	 */
	public void setProperty(String key, String value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	public String getProperty(String key) {
		return key == null ? null : properties.getProperty(key);
	}

	/**
	 * Reads a property as boolean; a missing or empty value gives the default.
	 */
	public boolean getProperty(String key, boolean defaultValue) {
		String value = getProperty(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		return Boolean.valueOf(value.trim()).booleanValue();
	}

	public String getPropertyStr(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * Reads a property as int; a missing or non numeric value gives the default.
	 */
	public int getPropertyAsInt(String key, int defaultValue) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Reads a property as long; a missing or non numeric value gives the default.
	 */
	public long getPropertyAsLong(String key, long defaultValue) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Copies every entry of the given properties into this message.
	 */
	public void addProperties(Properties prop) {
		if (prop == null) {
			return;
		}
		Iterator it = prop.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = prop.get(key);
			if (key != null && value != null) {
				properties.put(String.valueOf(key), String.valueOf(value));
			}
		}
	}

	/**
	 * Returns the properties as one line of text: url-encoded key=value pairs separated by '&',
	 * sorted by key.
	 */
	public String getPropertiesList() {
		StringBuffer buffer = new StringBuffer();
		TreeSet keys = new TreeSet();
		Iterator it = properties.keySet().iterator();
		while (it.hasNext()) {
			keys.add(String.valueOf(it.next()));
		}
		it = keys.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (buffer.length() > 0) {
				buffer.append(PROPERTIES_SEPARATOR);
			}
			buffer.append(encode(key)).append(VALUE_SEPARATOR).append(encode(properties.getProperty(key)));
		}
		return buffer.toString();
	}

	/**
	 * Reads properties written by getPropertiesList into this message; entries without a key are
	 * skipped.
	 */
	public void updateFromPropertiesList(String list) {
		if (list == null) {
			return;
		}
		String[] pairs = list.trim().split(PROPERTIES_SEPARATOR);
		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			int index = pair.indexOf(VALUE_SEPARATOR);
			if (index <= 0) {
				continue;
			}
			String key = decode(pair.substring(0, index));
			String value = decode(pair.substring(index + 1));
			setProperty(key, value);
		}
	}

	protected static String encode(String text) {
		try {
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	protected static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	// ------------------------------------------------------------------ data

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean hasData() {
		return data != null;
	}

	// ------------------------------------------------------------------ files

	public File[] getAttachedFiles() {
		return attachedFiles;
	}

	public void setAttachedFiles(File[] attachedFiles) {
		this.attachedFiles = attachedFiles;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + properties;
	}
}
