/*
 * JSON pattern field that takes its display keys from a JsonZalmerioConverter and passes them back
 * as main data. Its other settings live in the inherited extra map. For the array-flattening and
 * array-size settings, the second getExtra argument comes from pattern.json.* application
 * properties.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.converters.JsonZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class JsonPatternField extends SimplePatternField {

	/**
	 * display keys
	 */
	private String keys;

	@Override
	public void updateConverter(ZalmerioConverter converter) throws Exception {
		setMainData(keys);
		super.updateConverter(converter);
	}

	@Override
	public void updateFromConverter(ZalmerioConverter converter) throws Exception {
		// The keys are read before the base update runs, whereas the free-text and expression
		// fields read theirs after it.
		if (converter instanceof JsonZalmerioConverter) {
			JsonZalmerioConverter xplgCnvrtr = ((JsonZalmerioConverter) converter);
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

	public boolean isCaseSensitive() {
		// in the pattern form case sensitive is the reverse for the property of the
		// operators ignore case.
		return !getExtra("ignoreCase", true);
	}

	public void setCaseSensitive(boolean caseSensitive) {
		// in the pattern form case sensitive is the reverse for the property of the
		// operators ignore case.
		if (caseSensitive) {
			// Only true is written, as ignoreCase "false"; setCaseSensitive(false) leaves the map
			// as it was.
			extra.put("ignoreCase", String.valueOf(!caseSensitive));
		}
	}

	public boolean isFlattenArrays() {
		// The properties lookup runs on every call, with false as the lookup's default when
		// pattern.json.shouldFlattenArrays is read.
		return getExtra("isFlattenArrays",
				Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.json.shouldFlattenArrays", false));
	}

	public void setFlattenArrays(boolean flattenArrays) {
		extra.put("isFlattenArrays", String.valueOf(flattenArrays));
	}

	public int getMaxNumOfItemsInArray() {
		// Same scheme as isFlattenArrays, using pattern.json.maxNumOfItemsInArray with a lookup
		// default of 50.
		return getExtra("maxNumOfItemsInArray",
				Configuration.getInstance().getPropertiesManager().getPropertyAsInt("pattern.json.maxNumOfItemsInArray", 50));
	}

	public void setMaxNumOfItemsInArray(int maxNumOfItemsInArray) {
		extra.put("maxNumOfItemsInArray", String.valueOf(maxNumOfItemsInArray));
	}
}
