/*
 * Builds arrays of Action entries from JSON files under the configuration resources root or from
 * plugin forms, and looks up or replaces groups inside such arrays. Form-based loaders create each
 * Action themselves and read only the form's display name or header label from the file. The
 * single-file loader instead deserializes the whole Action from JSON. A file whose name comes out
 * null or empty is skipped. All methods are static and share no state except the logger.
 */
package zalmerio.middleware.bl.commons.configuration;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.forms.pojo.FormHeader;

public class ActionHelper {
	
	private static final Logger log = Logger.getLogger(ActionHelper.class);
	
	public static final String ADD_ACTION_GROUP_DISPLAY_NAME_KEY = "manager.actions.add.group.title";
	
	
	/**
	 * Builds one action per .json file in the directory, skipping subdirectories and unnamed
	 * forms. It throws if the directory is missing and returns an empty array when it holds no
	 * usable file or cannot be listed.
	 */
	public static Action[] loadLocalFormActionGroup(String path, String actionKey) throws Exception {

		List<Action> actions = new ArrayList<Action>();

		File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/resources/" + path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if(files != null){

				// Sorting by path keeps the action order the same on every load regardless of how
				// the file system lists entries.
				Arrays.sort(files);

				for (int j = 0; j < files.length; j++) {

					if (!files[j].isDirectory() && files[j].getName().endsWith(".json")) {

						Action action = createActionFromFile(files[j], actionKey);

						if(action != null){
							actions.add(action);
						}

					}
				}
			}
		} else {
			throw new Exception("Load actions failed. Path does not exists (" + path + ")");
		}

		return actions.toArray(new Action[0]);
	}
	
	/**
	 * Only subparts that have a forms map contribute, each through the form file the plugin
	 * manager resolves for the module type. Unlike the local loaders, this returns null rather
	 * than an empty array when nothing was built, so callers must check for null.
	 */
	public static Action[] loadFormPluginsActions(List<PluginSubpartMetadata> pluginSubpartMetadatas, ZalmeRioModuleType moduleType, String actionKey) throws Exception {
		List<Action> actions = new ArrayList<Action>();
		PluginManager pluginMngr = PluginManager.getInstance();
		
		//Handle forms of common form plugins
		if(pluginSubpartMetadatas != null) {
			for(PluginSubpartMetadata subpartMd : pluginSubpartMetadatas ) {
				if(subpartMd.getFormsMap() != null) {
					String formPath = pluginMngr.getPluginFormPath(moduleType, subpartMd.getPluginKey());
					File formFile = new File(formPath);
					Action action = createActionFromFile(formFile, actionKey, subpartMd.getPluginKey());
					if(action!= null){
						actions.add(action);
					}
				}
			}
		}
		
		if(actions.size() > 0) {
			return actions.toArray(new Action[0]);
		} else {
			return null;
		}
	}
	
	/**
	 * Reads a complete Action straight from the JSON file instead of deriving it from a form. A
	 * directory or non-.json path yields an empty array; a missing path throws.
	 */
	public static Action[] loadActionGroupFromSingleFile(String filePath) throws Exception {

		List<Action> actions = new ArrayList<Action>();

		File file = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/resources/" + filePath);

		if (file.exists()) {
			if (!file.isDirectory() && file.getName().endsWith(".json")) {

				Action action = uploadActionFromFile(file);

				if (action != null) {
					actions.add(action);
				}

			}
		} else {
			throw new Exception("Load actions failed. Path does not exists (" + filePath + ")");
		}


		return actions.toArray(new Action[actions.size()]);
	}

	private static Action uploadActionFromFile(File file) throws Exception {

		ObjectMapper mapper = new ObjectMapper();


		Action action = null;
		try {
			// Any parse or mapping failure becomes a plain Exception whose message carries only
			// the file name.
			action = mapper.readValue(file, Action.class);
		}catch (Exception e){
			throw new Exception("Unable to load action from file: "+ file.getName());
		}

		return action;
	}


	/**
	 * Returns the first ActionGroup whose display name equals the given one, or null for a null or
	 * empty array or no match.
	 */
	public static ActionGroup getActionGroupByDisplayName(Action[] actions, String displayName) {
		if(actions == null || actions.length == 0) {
			return null;
		}
		
		for(Action action : actions) {
			if(action != null && action instanceof ActionGroup && action.getDisplayName().equals(displayName)) {
				return (ActionGroup)action;
			}
		}
		
		return null;
	}
	
	/**
	 * Picks the first ActionGroup flagged as add; later add groups are ignored, and null means
	 * none was found.
	 */
	public static ActionGroup getAddActionGroup(Action[] actions) {
		ActionGroup result = null;
		if(actions != null) {
			for(Action action : actions) {
				if((action instanceof ActionGroup) && action.isAdd()) {
					result = (ActionGroup)action;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Writes into the caller's array in place, swapping the same first add group that
	 * getAddActionGroup finds, so a fetched group can be merged and put back; with no add group
	 * the array is left unchanged.
	 */
	public static void updateActionGroup(Action[] actions, ActionGroup mergedGroup) {
		if(actions != null) {
			for(int i = 0; i < actions.length; i++) {
				if((actions[i] instanceof ActionGroup) && actions[i].isAdd()) {
					actions[i] = mergedGroup;
					break;
				}
			}
		}
	}
	
	// works only for local resources
	private static Action createActionFromFile(File f, String actionKey) throws JsonParseException, JsonMappingException, IOException{
		return createActionFromFile(f, actionKey, null);
	}
	
	/**
	 * A plugin key, when given, sets the action type as its JSON string; otherwise the file name
	 * without .json is used, so "alerts.json" gives "alerts".
	 */
	private static Action createActionFromFile(File f, String actionKey, PluginKey pluginKey) throws JsonParseException, JsonMappingException, IOException{
		Action action = new Action();
		action.setActionKey(actionKey);
		if(pluginKey != null) {
			action.setActionType(pluginKey.toJsonString());
		} else {
			action.setActionType(getTypeName(f.getName()));
		}
		
		
		String name =  getActionName(f);
		// An unreadable form yields an empty name, so it is dropped here rather than failing the
		// whole load.
		if(name == null || name.isEmpty()) {
			//invalid
			return null;
		}
		
		// Every form-derived action gets both selection flags set to true.
		action.setAllowMultiSelection(true);
		action.setAllowNoTypeSelection(true);
		action.setDisplayName(name);
		
		return action;
	}
	
	/**
	 * Prefers the form's display name and falls back to the header label; parse errors are logged
	 * and give an empty string.
	 */
	private static String getActionName(File file) {
		String name = "";
		
		ObjectMapper mapper = new ObjectMapper();
		Form form = null;
		try {
			form = mapper.readValue(file, Form.class);
		} catch (Exception e) {
			log.error("could not load plugin's form: " + file.getName(), e);
		}
		
		if(form != null) {			
			if(form.getDisplayName() != null && !form.getDisplayName().isEmpty()) {
					name = form.getDisplayName();
			} else {
				FormHeader header = form.getHeader();
				name = header.getLabel();
			}
			
		}
		
		return name;
	}
	
	private static String getTypeName(String fileName) {
		String result = null;

		int end = fileName.indexOf(".json");
		// Cuts at the first ".json", so "a.json.json" gives "a"; callers only pass names ending in
		// ".json", so the index is never negative.
		result = fileName.substring(0 , end);
				
		return result;
	}

}
