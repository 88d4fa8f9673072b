/*
 * Properties pattern field that takes its display keys from a PropertiesZalmerioConverter and
 * passes them back as main data. Mapping, dynamic, the key and property separators and case
 * sensitivity are kept as strings in the inherited extra map.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import zalmerio.eye.admin.converters.PropertiesZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class PropertiesPatternField extends SimplePatternField {

	/**
	 * properties display keys
	 */
	private String keys;

	@Override
	public void updateConverter(ZalmerioConverter converter) throws Exception {
		setMainData(keys);
		super.updateConverter(converter);
	}

	@Override
	public void updateFromConverter(ZalmerioConverter converter) throws Exception {
		// The keys are read before the base update runs.
		if (converter instanceof PropertiesZalmerioConverter) {
			PropertiesZalmerioConverter xplgCnvrtr = ((PropertiesZalmerioConverter) converter);
			this.keys = xplgCnvrtr.getDisplayKeys();
		}
		super.updateFromConverter(converter);
	}

	public String getKeys() {
		return keys;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	public String getMapping() {
		return getExtra("mapping", "", true);
	}

	public void setMapping(String mapping) {
		if (mapping != null && mapping.length() > 0) {
			extra.put("mapping", mapping);
		}
	}

	public boolean isDynamic() {
		return getExtra("dynamic", false);
	}

	public void setDynamic(Boolean dynamic) {
		// Only true is stored; false or null leaves the map unchanged.
		if (dynamic != null && dynamic) {
			extra.put("dynamic", String.valueOf(dynamic));
		}
	}

	public String getKeysSep() {
		return getExtra("keysSep", "", true);
	}

	public void setKeysSep(String keysSep) {
		// An empty or null separator is not stored, so an earlier one stays.
		if (keysSep != null && keysSep.length() > 0) {
			extra.put("keysSep", keysSep);
		}
	}

	public String getPropSep() {
		return getExtra("propSep", "", true);
	}

	public void setPropSep(String propSep) {
		if (propSep != null && propSep.length() > 0) {
			extra.put("propSep", propSep);
		}
	}

	public boolean isCaseSensitive() {
		// in the pattern form case sensitive is the reverse for the property of the
		// operators ignore case.
		return !getExtra("ignoreCase", true);
	}

	public void setCaseSensitive(boolean caseSensitive) {
		// in the pattern form case sensitive is the reverse for the property of the
		// operators ignore case.
		if (caseSensitive) {
			extra.put("ignoreCase", String.valueOf(!caseSensitive));
		}
	}

}
