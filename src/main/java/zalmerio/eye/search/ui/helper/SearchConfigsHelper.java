/*
 * Reads the JSON search configurations in the system configs directory once, when the lazily
 * created singleton is built. It keeps them in a map keyed by each file's "id" value. The id is
 * removed from the stored object, files without one are skipped, and a file that fails to read or
 * parse is logged and skipped. A later file with the same id replaces an earlier one. A missing
 * directory or one with no JSON files leaves the map empty.
 */
package zalmerio.eye.search.ui.helper;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.util.JSONUtil;

public class SearchConfigsHelper {

	public static final String configsConfPath = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/configs/system";
	public static final String ID_JSON_KEY = "id";
	
	protected final Logger log = Logger.getLogger(getClass());

	private static SearchConfigsHelper instance = null;
	protected Map<String, JSONObject> configs = new HashMap<>();

	protected void loadConfigs(String pathToDir) {
		File dir = new File(pathToDir);
		if (!dir.exists() || !dir.isDirectory())
			return;
		
		File[] configFiles = dir.listFiles(JSONUtil.JSON_FILE_FILTER);
		if (ArrayUtils.isEmpty(configFiles))
			return;

		JSONParser parser = new JSONParser();
		for (File configFile : configFiles) {
			try (FileReader reader = new FileReader(configFile)) {
				JSONObject configuration = (JSONObject) parser
						.parse(reader);

				String id = (String) configuration.get(ID_JSON_KEY);
				if (id != null) {
					configuration.remove(ID_JSON_KEY);
					configs.put(id, configuration);
				}
			} catch (Exception e) {
				log.error("Could not parse search config to json: "
						+ configFile, e);
			}
		}
	}

	private SearchConfigsHelper() {
		loadConfigs(configsConfPath);
	}

	/**
	 * Creates the instance under the class lock on first use, and that construction loads the
	 * configs.
	 */
	public static SearchConfigsHelper getInstance() {
		if (instance == null) {
			synchronized (SearchConfigsHelper.class) {
				if (instance == null) {
					instance = new SearchConfigsHelper();
				}
			}
		}

		return instance;
	}

	/**
	 * Returns the same map object the helper holds, not a copy.
	 */
	public Map<String, JSONObject> getConfigs() {
		return configs;
	}
}
