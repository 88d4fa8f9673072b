/*
 * Chooses one of several named extraction definitions based on the value the base pipeline has
 * already produced, then runs that definition on it. init() merges an optional properties file of
 * value-to-key conditions into conditions. init(request) resolves columns for each definition and
 * hands down the group separator. extractCurrentData maps the value through conditions to a
 * definition key, falling back on the reserved keys xplgempty and xplgdefault.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandlerInfoInitRequest;
import zalmerio.eye.util.ZalmerioUtil;

public class GeneralListenerRecordHandlerExtractionCondition extends GeneralListenerRecordHandlerExtractionInfo {
	/**
	 * Read once when the class loads, from listeners.parser.handler.conditions.cache with true as
	 * the default; being public and not final, a later change only affects init() calls made
	 * afterwards.
	 */
	public static boolean USE_CACHE = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean(
					"listeners.parser.handler.conditions.cache", true);
	
	/**
	 * Definition key to the extraction run for values resolving to it; xplgempty and xplgdefault
	 * serve as fallback entries.
	 */
	protected HashMap<String, GeneralListenerRecordHandlerExtractionInfo> definitions;
	protected HashMap<String, String> conditions;
	protected String conditionPath;
	/**
	 * When false, the chosen definition receives null instead of the matched value and must read
	 * its own column or shared data.
	 */
	protected boolean passOriginalData = true;

	public void init() {
		super.init();
		if (conditionPath != null && conditionPath.length() > 0) {
			File f = new File(Configuration.ZALMERIO_ROOT_PATH + conditionPath)
					.getAbsoluteFile();
			Properties cachedProperties = (USE_CACHE)? ZalmerioUtil.getCachedProperties(f, false, true): null;
			// Proceeds when the cache returned properties or the file exists; otherwise only an
			// error is logged and conditions keep whatever setConditions gave them.
			if (f != null && (cachedProperties != null || f.exists())) {
				FileInputStream in = null;
				try {
					Properties prop = null;
					if (cachedProperties != null) {
						prop = cachedProperties;
					} else {
						in = new FileInputStream(f);
						prop = new Properties();
						prop.load(in);
					}
					if (conditions == null) {
						conditions = new HashMap<String, String>();
					}
					// File entries are merged into any existing map, overwriting keys of the same
					// name.
					for (Map.Entry<Object, Object> entry : prop.entrySet()) {
						String key = entry.getKey().toString();
						String value = entry.getValue().toString();
						conditions.put(key, value);
					}
				} catch (Exception e) {
					log.error("Failed to load conditions mapping file file " + f,
							e);
				}
				finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				log.error("Conditions mapping is not exists - " + conditionPath);
			}
		}
	}

	public void init(GeneralListenerRecordHandlerInfoInitRequest request) {
		super.init(request);
		if (definitions != null) {
			for (GeneralListenerRecordHandlerExtractionInfo value : definitions
					.values()) {
				value.init(request);
				if (value.getGroupSep() == null) {
					value.setGroupSep(getGroupSep());
				}
			}
		}
	}

	public String extractCurrentData(GeneralListenerHandlerData data,
			String extractedData) {
		// Null input returns null before any lookup, so the xplgempty condition only applies to an
		// empty string.
		if (extractedData == null) {
			return null;
		}
		if (!initialiazed) {
			init();
		}
		if (definitions != null) {
			String key = extractedData;
			// Example: conditions {ERR=error}, definitions {error=A, xplgdefault=B}; input ERR
			// resolves to error and runs A, while input OK finds neither OK nor xplgdefault in
			// conditions, becomes xplgempty, which definitions lacks, so B runs. Without
			// conditions the value itself is the key.
			if (conditions != null) {
				String tmpKey = null;
				if (key == null || key.length() == 0) {
					tmpKey = conditions.get("xplgempty");
				} else {
					tmpKey = conditions.get(key);
					if (tmpKey == null) {
						tmpKey = conditions.get("xplgdefault");
					}
				}
				key = tmpKey;
			}
			if (key == null || key.length() == 0) {
				key = "xplgempty";
			}
			GeneralListenerRecordHandlerExtractionInfo defInfo = definitions
					.get(key);
			if (defInfo == null) {
				defInfo = definitions.get("xplgdefault");
			}
			if (defInfo != null) {
				return defInfo.extractColumnData(data, isPassOriginalData() ? extractedData
						: null);
			}
		}
		return null;
	}

	public HashMap<String, GeneralListenerRecordHandlerExtractionInfo> getDefinitions() {
		if (!initialiazed) {
			init();
		}
		return definitions;
	}

	public void setDefinitions(
			HashMap<String, GeneralListenerRecordHandlerExtractionInfo> definitions) {
		this.definitions = definitions;
	}

	public HashMap<String, String> getConditions() {
		if (!initialiazed) {
			init();
		}
		return conditions;
	}

	public void setConditions(HashMap<String, String> conditions) {
		this.conditions = conditions;
	}

	public String getConditionPath() {
		if (!initialiazed) {
			init();
		}
		return conditionPath;
	}

	public void setConditionPath(String conditionPath) {
		this.conditionPath = conditionPath;
	}

	public boolean isPassOriginalData() {
		return passOriginalData;
	}

	public void setPassOriginalData(boolean passOriginalData) {
		this.passOriginalData = passOriginalData;
	}

}
