/*
 * Configures a converter for a JSON-valued field. setData turns the pattern text into keys and
 * per-key info. The other methods turn those into one mask column per key plus a final column for
 * the whole value, a chain of data transformers and a list of formats. Settings are read from the
 * shared prop Properties, with defaults when a property is absent. setData has to run before
 * getMaskColumns, getDataTransformer or getZalmerioFormats, since those read keys and
 * keysToDataInfo. setColumnIndex shifts the column index by the key count, so the key columns come
 * before the converter's own column.
 */
package zalmerio.eye.admin.converters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.parsers.SimpleZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.formats.ZalmerioFormat;
import zalmerio.eye.data.util.records.ColumnDataPatternExtractor;
import zalmerio.eye.data.util.records.JsonColumnDataPatternExtractor;
import zalmerio.eye.data.util.transformers.JsonDataTransformer;
import zalmerio.eye.data.util.transformers.MaskerDataTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.util.ZalmerioUtil;

public class JsonZalmerioConverter extends RecursiveConverter {
	public static final String MATCH_GROUP_KEY = "matchGroup";
	public static final String IGNORE_CASE_KEY = "ignoreCase";
	public static final String FLATTEN_ARRAYS = "isFlattenArrays";
	public static final String STORE_DATA = "storeData";
	public static final String MAX_NUM_OF_ITEMS_IN_ARRAY = "maxNumOfItemsInArray";
	public static final String XPLG_JSON_ARRAY_TRANSACTION_ID = "xplgJsonArrayTransactionId";

	protected Logger log = Logger.getLogger(getClass());

	protected ZalmerioParser parser;
	protected Map<String, MaskColumn> keysToMaskColumns = new HashMap<String, MaskColumn>();

	/**
	 * Holds the trimmed pattern text left after updateBasicData, as stored by setData, unless
	 * setDisplayKeys replaces it.
	 */
	protected String displayKeys;

	@Override
	public void setData(String data) {
		// The raw, untrimmed text is recorded as the data pattern first, and this happens even
		// when data is null.
		setDataPattern(data);
		if (data != null) {
			data = data.trim();
			data = updateBasicData(data);
			displayKeys = data;
			// Key parsing splits the remaining text on ";". Any failure, including an Error, is
			// only logged, so keys keep whatever they held before.
			try {
				addDataInfoToKeys(data, ";", getIgnoreCase());
				setDataKeys();
			} catch (Throwable t) {
				log.error("no ; in json pattern", t);
			}
		}
	}
	@Override
	protected void setDataKeys() {
		super.setDataKeys();
	}

	public MaskColumn getMaskColumn() {
		MaskColumn result = new StringMask();
		updateColumnName(result);
		return result;
	}

	public String getPattern() {
		return "{" + column_index + "}";
	}

	public String getType() {
		return "json";
	}

	public MaskColumn[] getMaskColumns() {
		// The array has one more slot than there are keys, and the converter's own column goes
		// last. For keys {"a","b"}, slots 0 and 1 come from the keys and slot 2 from
		// getMaskColumn.
		MaskColumn[] columns = new MaskColumn[keys.length + 1];
		columns[keys.length] = getMaskColumn();
		for (int i = 0; i < keys.length; i++) {
			columns[i] = getMaskColumnByKey(keys[i]);
		}
		return columns;
	}

	/**
	 * When the property is absent, "[*]" is used. When it is present but blank, null is returned,
	 * which turns off the per-key parameter lookup in getMaskColumnByKey.
	 */
	protected String getInfoMatcher() {
		String matcher = prop.getProperty(MATCH_GROUP_KEY);
		if (matcher != null) {
			return (matcher.trim().length() == 0) ? null : matcher;
		}
		matcher = "[*]";
		return matcher;
	}
	protected MaskColumn getMaskColumnByKey(String key) {
		MaskColumn result = null;
		String name = null;
		if (key != null && key.length() > 0) {

			String matcher = getInfoMatcher();
			if (matcher != null) {
				// A matched parameter chooses the mask through another converter. The matcher is
				// then used as a regex to strip the first match from the key, so the name and the
				// info lookup use the stripped key.
				String param = ZalmerioUtil.getMatch(key, matcher);
				if (param != null && param.length() > 0) {
					result = getMaskColumnByKeyParameter(param);
					key = key.replaceFirst(matcher, "");
				}
			}

			String nameSep = prop.getProperty("nameSep");
			if (nameSep == null) {
				nameSep = " ";
			}
			StringBuffer nameBuffer = new StringBuffer();
			// The display name joins the trimmed "->" segments with nameSep, which defaults to a
			// space. For example, "user -> id" becomes "user id".
			String[] keys = key.split("->");
			for (int i = 0; i < keys.length; i++) {
				String k = keys[i].trim();
				if (nameBuffer.length() > 0) {
					nameBuffer.append(nameSep);
				}
				nameBuffer.append(k);
			}
			name = nameBuffer.toString();

			String ftype = null;
			// keysToDataInfo is consulted only when no parameter converter supplied a mask. It can
			// provide the mask, a field type and a non-empty column name that overrides the built
			// name.
			if (result == null) {
				KeyDataInfo info = keysToDataInfo.get(key);
				if (info != null) {
					ftype = info.getFtype();
					result = info.getColumn();
					if ((info.getColumnName() != null) && (info.getColumnName().length() > 0)) {
						name = info.getColumnName();
					}

				}
			}
			if (result == null) {
				result = new StringMask();
			}
			if (result != null) {
				result.setName(name);
			}

			// Field types are set only when they came from key info, never for parameter or
			// fallback masks.
			if (ftype != null && !ftype.equals("")) {
				result.setFieldTypes(ftype);
			}
		}
		// A null or empty key skips everything above and gets an unnamed StringMask.
		if (result == null) {
			result = new StringMask();
		}
		return result;
	}
	protected MaskColumn getMaskColumnByKeyParameter(String key) {
		if (key == null || key.length() == 0) {
			return new StringMask();
		}
		if (parser == null) {
			parser = new SimpleZalmerioParser();
		}
		// Text before the first comma names the converter and the rest is its data. For example,
		// "date,yyyy-MM-dd" gives key "date" and data "yyyy-MM-dd". A comma at position 0 is not
		// split, so the whole string is used as the key.
		int index = key.indexOf(",");
		String data = "";
		if (index > 0) {
			data = key.substring(index + 1);
			key = key.substring(0, index);
		}
		ZalmerioConverter converter = parser.getConverterByKey(key);
		if (converter == null) {
			return new StringMask();
		}
		converter.setData(data);
		return converter.getMaskColumn();
	}

	public void setColumnIndex(int index) {
		// Example: with index 3 and two keys, column_index becomes 5. The transformer and masker
		// ranges below then start at 5 - 2 = 3.
		column_index = index + keys.length;
	}

	public String[] getConveterExtNames(boolean doClone) {
		// Without doClone, the internal keys array itself is returned, so changes made by callers
		// affect this converter.
		if (doClone && keys != null) {
			String[] result = new String[keys.length];
			System.arraycopy(keys, 0, result, 0, keys.length);
			return result;
		}
		return keys;
	}
	protected boolean getIgnoreCase() {
		String value = prop.getProperty(IGNORE_CASE_KEY);
		if (value != null && value.length() == 0) {
			value = null;
		}
		// Case is ignored by default, both when the property is absent and when it is empty. Any
		// value other than "true" (in any case) turns it off.
		return value == null || value.equalsIgnoreCase("true");
	}

	public DataPatternTransformer getDataTransformer() {

		List list = new ArrayList();
		if (keys == null) {
			return null;
		}

		// The JSON transformer is always first in the list, so any per-key and masker transformers
		// added later run after it when combined.
		JsonDataTransformer.InitJsonDataTransformerRequest initJsonDataTransformerRequest = new JsonDataTransformer.InitJsonDataTransformerRequest(isFlattenArrays(), getMaxNumOfItemsInArray());

		JsonDataTransformer jsonTransformer = new JsonDataTransformer(getColumnIndex(), getColumnIndex() - keys.length, keys, initJsonDataTransformerRequest);
		jsonTransformer.setIgnoreCase(getIgnoreCase());
		jsonTransformer.setDynamic(isDynamic());
		jsonTransformer.setStoreData(isStoreData());
		
		list.add(jsonTransformer);
		Map<String, Properties> keyToProps = new HashMap<String, Properties>();
		for (KeyDataInfo info : keysToDataInfo.values()) {
			Properties props = info.getProp();
			// A per-key transformer is added only for info that has both properties and a column
			// type. The next check still records properties that have no column type.
			if (props != null && props.size() > 0 && info.getColumnType() != null) {
				addDataTransformerToList(list, info.getColumnType(), props, info.getNum());
			}
			if(props != null && !props.isEmpty()) {
				keyToProps.put(info.key, props);
			}
		}
		jsonTransformer.updateFromPropsMap(keyToProps);

		String property = prop.getProperty("masker");
		if (property != null && property.length() > 0) {
			// The loop is inclusive, so it covers keys.length + 1 columns. For example, with
			// column index 5 and two keys, maskers are added for columns 3, 4 and 5.
			for (int i = getColumnIndex() - keys.length; i <= getColumnIndex(); i++) {
				list.add(new MaskerDataTransformer(property, i, i));
			}
		}

		if (list.size() > 0) {
			if (list.size() == 1) {
				return (DataPatternTransformer) list.get(0);
			}
			return new MultiDataTransformer((DataPatternTransformer[]) list.toArray(new DataPatternTransformer[list.size()]));
		}
		return null;
	}
	public boolean isFlattenArrays() {
		// Only the exact lowercase string "true" enables this, and the same holds for isStoreData.
		return "true".equals(prop.getProperty(FLATTEN_ARRAYS));
	}
	public boolean isStoreData() {
		return "true".equals(prop.getProperty(STORE_DATA));
	}
	public int getMaxNumOfItemsInArray() {
		// The global setting "pattern.json.maxNumOfItemsInArray" (50 when unset) is the default.
		// The converter's own property overrides it, and a value that does not parse as an integer
		// is ignored, keeping the default.
		int maxNumOfItemsInArray = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("pattern.json.maxNumOfItemsInArray", 50);
		try {
			String maxNumOfItemsInArrayStr = prop.getProperty(MAX_NUM_OF_ITEMS_IN_ARRAY);
			if (maxNumOfItemsInArrayStr != null) {
				maxNumOfItemsInArray = Integer.parseInt(maxNumOfItemsInArrayStr);
			}
		} catch (Exception e) {
			// do nothing, just use defualt value
		}
		
		return maxNumOfItemsInArray;
	}

	public boolean isMultiLine() {
		// Flattening arrays makes the converter multi-line even when the parent is not.
		return super.isMultiLine() || isFlattenArrays();
	}

	public List<ZalmerioFormat> getZalmerioFormats() {
		List<ZalmerioFormat> result = new ArrayList<ZalmerioFormat>();
		// The parent's format comes first, followed by the formats of key converters in key order.
		// Keys without info, converter or format add nothing.
		result.add(super.getZalmerioFormat());
		for (int i = 0; i < keys.length; i++) {
			KeyDataInfo info = keysToDataInfo.get(keys[i]);
			if (info != null) {
				// Every key converter found here is cast to DateZalmerioConverter, so a key bound to
				// any other converter type throws ClassCastException.
				DateZalmerioConverter converter = (DateZalmerioConverter) info.getConverter();
				if (converter != null) {
					ZalmerioFormat format = converter.getZalmerioFormat();
					if (format != null) {
						result.add(format);
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean isStringConverter() {
		return true;
	}

	public String getDisplayKeys() {
		return displayKeys;
	}

	public void setDisplayKeys(String displayKeys) {
		this.displayKeys = displayKeys;
	}

	@Override
	public ColumnDataPatternExtractor getColumnDataPatternExtractor() {
		// Only dynamic converters get an extractor; otherwise null is returned. The final
		// character of the pattern is dropped and the marker text "XPLG_PATTERN_DIFF}" is appended
		// in its place.
		if (isDynamic()) {
			JsonColumnDataPatternExtractor extractor = new JsonColumnDataPatternExtractor();
			String zalmerioPattern = getZalmerioPattern();
			zalmerioPattern = zalmerioPattern.substring(0, zalmerioPattern.length()-1) + "XPLG_PATTERN_DIFF}";
			extractor.setZalmerioDataPattern(zalmerioPattern);
			extractor.setHasKeys(keys.length > 0);
			extractor.setIgnoreCase(getIgnoreCase());
			return extractor;
		}
		return null;
	}

}
