/*
 * Translates values through a configured message mapping, falling back to a default. Argument 0 is
 * a mapping string of the form resource:configuration, argument 1 set to "true" makes matching
 * case sensitive, and argument 2 is the default value. setMapStr builds and verifies the mapping,
 * and format looks up each value's string form in it.
 */
package zalmerio.eye.search.data.format;

import zalmerio.eye.admin.converters.MapZalmerioConverter;
import zalmerio.eye.data.util.transformers.mapping.ZalmerioMessageMapping;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class MapSearchDataFormat extends SearchDataFormat {

	private static final long serialVersionUID = -5951605801437206912L;
	protected String mapStr = "";
	protected boolean caseSensitive = false;
	protected String defaultValue = "";
	/**
	 * Transient, so it is not serialized with the format.
	 */
	protected transient ZalmerioMessageMapping messageMapping;

	public MapSearchDataFormat() {
	}

	public MapSearchDataFormat(String format) {
		super(format);
	}

	public void init() throws Exception {
		parseArgs();
		if (getArgsCount() > 1) {
			caseSensitive = getArgAt(1).equalsIgnoreCase("true");
		}
		if (getArgsCount() > 2) {
			defaultValue = getArgAt(2);
		}
		// Runs after the case flag is read, because setMapStr copies that flag into the new
		// mapping.
		if (getArgsCount() > 0) {
			setMapStr(getArgAt(0));
		}
	}

	public Object format(Object data, SearchDataModelEvent event) {
		Object result = data;
		if (data != null && messageMapping != null) {
			// A non-null value is returned as it is when no mapping was built.
			data = messageMapping.getMessage(data.toString(), null);
		}
		if (data == null) {
			data = getDefaultValue();
			// A default of "*" returns the original value when no mapping entry is found; for
			// example, default "*" with an unmapped "x" yields "x".
			if (data.equals("*")) {
				data = result;
			}
		}
		return data;
	}

	public String getMapStr() {
		return mapStr;
	}

	public void setMapStr(String mapStr) throws Exception {
		if (mapStr == null) {
			return;
		}

		this.mapStr = mapStr;
		int index = mapStr.indexOf(":");
		// Without a colon, or with one at position 0, only the text is stored and no mapping is
		// built.
		if (index <= 0) {
			return;
		}
		// Text before the first colon names the mapping resource; the rest is its configuration.
		String key = mapStr.substring(0, index).trim();

		messageMapping = MapZalmerioConverter.createMessageMapping(key);
		if (messageMapping == null) {
			throw new IllegalArgumentException("Wrong resource " + key);
		}

		String data = mapStr.substring(index + 1).trim();
		messageMapping.setCaseSensitive(isCaseSensitive());
		messageMapping.setConfiguration(data);
		messageMapping.verify();
	}

	public ZalmerioMessageMapping getMessageMapping() {
		return messageMapping;
	}

	public void setMessageMapping(ZalmerioMessageMapping messageMapping) {
		this.messageMapping = messageMapping;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
