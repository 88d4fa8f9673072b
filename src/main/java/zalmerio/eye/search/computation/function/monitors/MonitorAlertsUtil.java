/*
 * Static helpers used by monitor computations to prepare alert and execution rows. They parse
 * entity JSON into maps from a title to a set of values, render those maps as text, clone them,
 * and write values or comma-joined entities into row arrays at positions given by name-to-index
 * maps. Entity columns are placed at the end of a row by extreactEntityIndices, and
 * updateEntityValueAtIndices fills them in. Other helpers format a value through the result
 * model's column format, load a risk-name properties file once, and build override row links.
 */
package zalmerio.eye.search.computation.function.monitors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.ui.grid.types.LinkToWrapper;
import zalmerio.eye.site.ui.grid.types.LinkType;
import zalmerio.eye.util.StringUtil;

public class MonitorAlertsUtil {

	protected static Logger log = Logger.getLogger(MonitorAlertsUtil.class);

	private static Properties risksNames = null;

	/**
	 * Loads lazily and caches the Properties object on the first call, even when the file is
	 * missing or loading fails. Later calls then return that possibly empty object without
	 * retrying, and a load error is not reported.
	 */
	public static Properties getRisksNames() {
		if (risksNames != null)
			return risksNames;
		risksNames = new Properties();
		File f = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/ui/mapping/system/alertsRisks.properties");
		if (f.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				risksNames.load(in);
			} catch (Exception e) {

			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
					}
			}
		}
		return risksNames;
	}

	/**
	 * Writes each entity set into its column as a comma-joined string. For example, an index of
	 * host→5 with entities host→{a,b} sets row[5] to "a,b", joined in set iteration order. Names
	 * that have no entity set leave their cell unchanged.
	 */
	protected static void updateEntityValueAtIndices(Map<String, Integer> entityIndices, Map<String, Set<String>> entities, Object[] row) {
		if (MapUtils.isEmpty(entityIndices) || MapUtils.isEmpty(entities))
			return;
		for (Map.Entry<String, Integer> entry : entityIndices.entrySet()) {
			Set<String> entitiesForColumnObj = entities.get(entry.getKey());
			if (entitiesForColumnObj == null)
				continue;
			row[entry.getValue().intValue()] = String.join(",", entitiesForColumnObj);

		}
	}

	/**
	 * Expects a JSON object whose array values list entities. Each array key becomes a line of the
	 * form "key : v1,v2" ended by CRLF, and keys with non-array values are skipped. Any failure,
	 * such as a parse error or non-string array elements in String.join, returns the input text
	 * unchanged.
	 */
	public static String prettyPrintEntities(String entities) {
		String entitiesStr = "";
		try {
			JSONObject object = (JSONObject) new JSONParser().parse(entities);
			StringBuilder rowStr = new StringBuilder();
			for (Object key : object.keySet()) {
				Object valueObj = object.get(key);
				if (valueObj instanceof JSONArray)
					rowStr.append(key.toString() + " : " + String.join(",", (JSONArray)valueObj) + "\r\n");
			}
			entitiesStr = rowStr.toString();
		} catch (Exception e) {
			// ignore
			entitiesStr = entities;
		}
		return entitiesStr;
	}

	/**
	 * The separator is appended after every entry, including the last. On any exception, such as a
	 * null map or a null set, the result is the empty string rather than the part built so far,
	 * because entitiesStr is assigned only after the loop.
	 */
	public static String prettyPrintEntities(Map<String, Set<String>> entities, String separator) {
		String entitiesStr = "";
		try {
			StringBuilder rowStr = new StringBuilder();
			for (Object key : entities.keySet()) {
				Set<String> valueObj = entities.get(key);
				rowStr.append(key.toString() + " : " + String.join(",", valueObj) + separator);
			}
			entitiesStr = rowStr.toString();
		} catch (Exception e) {
			// ignore
		}
		return entitiesStr;
	}

	public static int updateValueAtIndex(Map<String, Integer> indexes, String key, Object value, Object[] row) {
		return updateValueAtIndex(indexes, key, value, row, null);
	}

	/**
	 * @param value - object to update
	 * @param resultModel - if available, result model to retrieve format of column from
	 */
	public static int updateValueAtIndex(Map<String, Integer> indexes, String key, Object value, Object[] row, SearchResultDataModel resultModel) {
		// A missing key gives -1, and the row is left untouched. The caller can check the returned
		// index to see whether anything was written.
		int index = getIndexFromIndexes(indexes, key);
		if (index >= 0) {
			if (resultModel != null) {
				value = getFormatted(key,value,resultModel);
			}
			row[index] = value;
		}
		return index;
	}

	/**
	 * Falls back to the raw value at each step where the model, metadata, column or format is
	 * absent. Otherwise it formats through the column's SearchDataFormat with a null second
	 * argument.
	 */
	protected static Object getFormatted(String columnName, Object columnValue, SearchResultDataModel resultModel) {
		if (resultModel == null)
			return columnValue;
		SearchDataModelMeta metaData = resultModel.getMetaData();
		if (metaData == null)
			return columnValue;
		SearchDataMetaColumnInfo columnInfoByMeta = metaData.getColumnInfoByMeta(new SearchDataMetaQuery(columnName));
		if (columnInfoByMeta == null)
			return columnValue;
		SearchDataFormat format = columnInfoByMeta.getColumnFormat();
		if (format == null)
			return columnValue;
		return format.format(columnValue, null);

	}

	public static int getIndexFromIndexes(Map<String, Integer> indexes, String key) {
		// indexes must not be null, because the lookup is not guarded.
		Integer integer = indexes.get(key);
		return integer == null ? -1 : integer;
	}

	/**
	 * Maps entity columns onto the last slots of a row of totalSize cells, in array order. For
	 * example, totalSize 10 with three entity columns gives indices 7, 8 and 9. A null array gives
	 * an empty map.
	 */
	public static Map<String, Integer> extreactEntityIndices(int totalSize,SearchComputationColumnInfo[] entityColumns) {
		Map<String, Integer> entityIndexes = new HashMap<>();
		if (entityColumns != null) {
			for (int i = 0; i < entityColumns.length; i++) {
				entityIndexes.put(entityColumns[i].getColumnName(), totalSize - entityColumns.length + i);
			}
		}
		return entityIndexes;
	}

	public static Map<String, Set<String>> getEntitiesFromAlerts(String entitiesStr) {
		Map<String, Set<String>> output = new HashMap<>();
		if (StringUtil.isEmpty(entitiesStr)) {
			return output;
		}
		try {
			// Expects a JSON array of objects with "title" and "items" keys. Only objects whose
			// items value is an array are kept, and a repeated title overwrites the earlier entry.
			// A null title throws inside the try, so the error is logged and the entries collected
			// before it are returned.
			JSONArray entitiesArr = (JSONArray) new JSONParser().parse(entitiesStr);

			for (Object obj : entitiesArr) {
				if (obj instanceof JSONObject) {
					Object keyStr = ((JSONObject) obj).get("title");
					Object valueObj = ((JSONObject) obj).get("items");
					if (valueObj instanceof JSONArray) {
						Set<String> value = new HashSet<>((JSONArray)valueObj);
						output.put(keyStr.toString(), value);
					}
				}
			}
		} catch (Exception e) {
			log.error("failed to parse entities json ");
		}
		return output;
	}

	public static Map<String, Set<String>> getEntitiesFromExecutions(String entitiesStr) {
		Map<String, Set<String>> output = new HashMap<>();
		try {
			if (StringUtil.isNotEmpty(entitiesStr)) {
				// Expects a JSON object that maps each entity name to an array. Non-array values
				// are skipped, and a parse or cast failure logs the input and returns whatever was
				// collected so far.
				JSONObject entities = (JSONObject) new JSONParser().parse(entitiesStr);
				for (Object key : entities.keySet()) {
					Object valueObj = entities.get(key);
					if (valueObj instanceof JSONArray) {
						Set<String> value = new HashSet<>((JSONArray)valueObj);
						output.put(key.toString(), value);
					}
				}
			}
		} catch (Exception e) {
			log.error("failed to parse entities json entities is : " + entitiesStr);
		}
		return output;
	}

	/**
	 * Copies the outer map and each set, so adding to or removing from a copied set leaves the
	 * original unaffected. A null set value throws from the HashSet constructor.
	 */
	public static Map<String, Set<String>> cloneEntitiesMap(Map<String, Set<String>> orig) {
		if (orig == null)
			return null;
		Map<String, Set<String>> tmpEntities = new HashMap<>();
		orig.forEach((k, vals) -> {
			tmpEntities.put(k, new HashSet<>(vals));
		});
		return tmpEntities;
	}

	public static GridValueWrapper getRowGridValueWrapperFromResultId(String resultId) {
		// The result id is appended directly to the fixed prefix, with no separator.
		return getRowGridValueWrapper("XPLG_LOAD_FROM_RESULT_ID" + resultId);
	}

	public static GridValueWrapper getRowGridValueWrapper(String rowLink) {
		GridValueWrapper linkWrapperRow = new GridValueWrapper();
		linkWrapperRow.setLinkToWrapper(new LinkToWrapper(LinkType.Override));
		// The wrapper always holds exactly one link, paired with an Override link type.
		linkWrapperRow.setLinks(new String[] { rowLink });
		return linkWrapperRow;
	}

}
