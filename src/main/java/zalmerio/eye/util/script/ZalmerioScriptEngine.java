/*
 * Builds and caches named groups of script files found under the configuration scripts folder and
 * each plugin's scripts folder, prefixing each group with the text of a "common" folder.
 * getInstance runs init once, which loads the root folder, keeps the root common text in
 * sharedCommonScript, then loads plugin folders. A plugin group whose key already exists is
 * attached to that group instead of replacing it. checkForChanged and forceCheckForChanged rescan
 * the root folder and rebuild changed groups under one lock, re-attaching plugin groups of the
 * same name.
 */
package zalmerio.eye.util.script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;

public class ZalmerioScriptEngine {

	/**
	 * Process-wide instance, set only after init has fully run on a local copy, so getInstance
	 * never hands out a half-loaded engine.
	 */
	protected static ZalmerioScriptEngine current = null;

	protected Logger log = Logger.getLogger(getClass());
	
	public static final String COMPLEX_GROUP_KEY = "complex";
	public static final String COMPLEX_FORMAT_GROUP_KEY = "complexFormats";
	
	public static final String GADGETS_POST_RESPONSE_GROUP_KEY = "gadgetsPostResponse";
	public static final String INPUT_VALIDATION_GROUP_KEY = "inputValidation";
	
	public static final String PATTERN_WIZARD_GROUP_KEY = "patternWizard";
	public static final String LISTENER_HANDLER_EXTRACTION_GROUP_KEY = "listenerHandlerExtraction";
	public static final String UTIL_KEY = "util";
	public static final String GADGETS_EXPORT_GROUP_KEY = "gadgetsExport";
	public static final String BRIDGE_SERVICE_GROUP_KEY = "bridgeService";
	
	public static final String DATA_MODEL_TRANSFORMERS_GROUP_KEY = "dataModelTransformers";
	
	public static final String LAYOUTS_GROUP_KEY = "layouts";
	
	public static final String CEP_ENRICHMENT_GROUP_KEY = "cepEnrichment";
	
	public static final String SAVED_SEARCH_GROUP_KEY = "savedSearch";
	

	

	/**
	 * Groups keyed by group key; lookups through getGroupWrapper lower-case the key, so a group
	 * only matches if it was stored under a lower-case key.
	 */
	protected HashMap<String, ZalmerioScriptsGroupWrapper>  scriptsGroupsMap = new HashMap<>();
	/**
	 * Common text of the folder most recently passed to init; plugin folders overwrite it, which
	 * is why init copies the root value into sharedCommonScript first.
	 */
	protected String commonScript;
	protected String sharedCommonScript;
	
	/**
	 * Time of the last load or rescan in milliseconds, compared against the check interval; -1
	 * until the first init.
	 */
	protected long lastCheck = -1;
	protected long lastCommonModified = -1;
	
	public static ZalmerioScriptEngine getInstance(){
		if (current == null){
			synchronized (ZalmerioScriptEngine.class) {
				if (current == null){
				
					ZalmerioScriptEngine temp = new ZalmerioScriptEngine();
					temp.init();
					current = temp;
				}
			}
		}
		return current;
	}

	public void init() {
		init(Configuration.ZALMERIO_ROOT_PATH + "conf/ext/scripts");
		// Must run before initPlugins, because each existing plugin folder replaces commonScript
		// with its own common text.
		sharedCommonScript = commonScript;
		initPlugins();
	}

	public void initPlugins() {
		Map<PluginKey, PluginInfo> metatdatas = PluginManager.getInstance().getPluginsInfos();
		for (PluginInfo value : metatdatas.values()) {
			init(value.getConfigurationPath() + "/scripts", value.getPluginMetadata().getPluginKey());
		}
	}
	
	public void init(String directory) {
		init(directory, null);
	}

	/**
	 * Loads every subfolder except "common" as a group, with pluginKey tagging plugin groups and
	 * null for the root folder; a missing folder loads nothing but still resets lastCheck.
	 */
	public void init(String directory, PluginKey pluginKey) {
		File f = new File(directory);
		if (f.exists()) {
			commonScript = loadCommonScript(new File(f, "common"), null);
			File[] dirs = f.listFiles();
			if (dirs != null) {
				for (int i = 0; i < dirs.length; i++) {
					File file = dirs[i];
					if (!file.getName().equalsIgnoreCase("common")) {
						loadGroup(file, pluginKey);
					}
				}
			}
		}
		lastCheck = System.currentTimeMillis();
	}

	protected String loadCommonScript(File groupDir, String commonScript) {
		return loadCommonScript(groupDir, commonScript, lastCommonModified);
	}
	
	/**
	 * Concatenates every file in groupDir after the given prefix, each line followed by a line
	 * break. An unreadable file is logged and skipped. The lastCommonModified parameter shadows
	 * the field, so the newest time found here is never stored back.
	 */
	protected String loadCommonScript(File groupDir, String commonScript,
			long lastCommonModified) {
		
		StringBuffer buffer = new StringBuffer();

		if (commonScript != null) {
			buffer.append(commonScript);
		}

		if (groupDir.exists()) {
			File[] files = groupDir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];

					long lastMod = file.lastModified();
					if (lastCommonModified == -1 || lastCommonModified < lastMod) {
						lastCommonModified = lastMod;
					}

					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new FileReader(file));
						String line = null;
						while ((line = reader.readLine()) != null) {
							buffer.append(line).append('\n');
						}
					} catch (Exception e) {
						log.error("Failed to load script " + file);
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}

		return buffer.toString();
	}

	protected void loadGroup(File groupDir) {
		loadGroup(groupDir, null);
	}

	/**
	 * If a group with the same key is already registered, the new group is built on that group's
	 * common text and attached to it as an external group; otherwise it is built on the current
	 * commonScript and registered under its own key.
	 */
	protected void loadGroup(File groupDir, PluginKey pluginKey) {
		ZalmerioScriptsGroupWrapper info = new ZalmerioScriptsGroupWrapper();

		info.init(groupDir);
		if (pluginKey != null) {
			info.setPluginKey(pluginKey);
		}
		ZalmerioScriptsGroupWrapper zalmerioScriptsGroupWrapper = info.getGroupKey() == null ? null
				: getGroupWrapper(info.getGroupKey());

		if (zalmerioScriptsGroupWrapper != null) {
			info.loadGroup(zalmerioScriptsGroupWrapper.getCommonScript());
			zalmerioScriptsGroupWrapper.addExternalGroup(info);

		} else {
			info.loadGroup(commonScript);
			scriptsGroupsMap.put(info.getGroupKey(), info);
		}

	}

	public ZalmerioScriptsGroupWrapper getGroupWrapper(String key) {
		return scriptsGroupsMap.get(key.toLowerCase());
	}
	
	/**
	 * Throttles rescans to the "script.checkForUpdate.Interval" property (default 30000 ms, 0 or
	 * less disables) and runs them on a pool thread, so the caller never waits; e.g. lastCheck
	 * 1000 and now 40000 gives 39000 > 30000, so a rescan is queued.
	 */
	public void checkForChanged() {
		long timeInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("script.checkForUpdate.Interval", 30000l);
		if (timeInterval > 0 && (System.currentTimeMillis() -  lastCheck) > timeInterval){
			Configuration.admimistrationCacheThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					checkForChanged0(timeInterval);
					
				}
			});
			
		}
		
	}
	
	/**
	 * Interval 0 makes the rescan run at once on the calling thread unless lastCheck was set in
	 * this same millisecond.
	 */
	public void forceCheckForChanged() {
		checkForChanged0(0);
	}
	
	/**
	 * The interval is tested again under the lock, so several rescans queued close together do
	 * only one pass and the rest see the fresh lastCheck.
	 */
	private synchronized void checkForChanged0(long timeInterval){
		if ((System.currentTimeMillis() -  lastCheck) > timeInterval){
			
			File f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ext/scripts");
			
			if (f.exists()){
				File[] files = new File(f,"common").listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						
						long lastMod =  file.lastModified();
						if (lastCommonModified < lastMod ){
							commonScript = loadCommonScript(new File(f,"common"), null);
							break;
						}
						
					}
				}
				
				File[] dirs = f.listFiles();
				if (dirs !=null){
					for (int i = 0; i < dirs.length; i++) {
						File file = dirs[i];
						if (! file.getName().equalsIgnoreCase("common")){
							String name = file.getName().toLowerCase();
							ZalmerioScriptsGroupWrapper wrapper = scriptsGroupsMap.get(name);
							if (wrapper != null){
								// A changed group is dropped and rebuilt from disk; the rebuilt
								// wrapper has no external groups, so plugin folders of the same
								// name are loaded again to attach to it.
								if (wrapper.checkForChanged()){
									scriptsGroupsMap.remove(name);
									loadGroup(file);
									reloadPluginGroups(name);
								}
							}
							else{
								loadGroup(file);
							}
						}
						
					}
				}
			}
			lastCheck = System.currentTimeMillis();
		}
		
	}

	private void reloadPluginGroups(String groupName) {
		for (PluginInfo value : PluginManager.getInstance().getPluginsInfos().values()) {
			File[] dirs = new File(value.getConfigurationPath() + "/scripts").listFiles();
			if (dirs != null) {
				for (File dir : dirs) {
					if (dir.getName().equalsIgnoreCase(groupName)) {
						loadGroup(dir, value.getPluginMetadata().getPluginKey());
					}
				}
			}
		}
	}

	/**
	 * Lazily loads the root common text if init never set it, so dynamic scripts work without the
	 * group scan.
	 */
	public String getCommonScript(){
		if (sharedCommonScript == null){
			File commonDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ext/scripts/common");
			sharedCommonScript = loadCommonScript(commonDir, null, -1);
		}
		return sharedCommonScript;
	}

	/**
	 * Paths in additionalScriptPaths are relative to the root path; their texts follow the common
	 * text, joined by single spaces with a space before and after, e.g. common "a", paths giving
	 * "b" and "c" yields " a b c ".
	 */
	public void initDynamicSafeScript(String script, ZalmerioScriptInfo info,  Collection<String> additionalScriptPaths) {
		String commonScript = getCommonScript();
		
		if (CollectionUtils.isNotEmpty(additionalScriptPaths)){
			StringJoiner scriptsJoiner = new StringJoiner(" ", " ", " ");
			scriptsJoiner.add(commonScript);
			for (String path: additionalScriptPaths){
				String s = loadCommonScript(new File(Configuration.ZALMERIO_ROOT_PATH + path), null, -1);
				scriptsJoiner.add(s);
			}

			commonScript = scriptsJoiner.toString();
		}
		
		info.initFromScript(script,  commonScript, true);
	}

}
