/*
 * Builds Action arrays from JSON form files: from a directory of local files, from plugin form
 * files, or from one explicit file. For form files, only the display name (the form's displayName,
 * or failing that its header label) and a type are taken: the type is the file's base name, or the
 * plugin key as JSON. The explicit-file loader instead deserializes the whole file as an Action,
 * so its "type" can yield an ActionGroup. Further helpers find an ActionGroup by display name and
 * find or replace the first "add" group inside an existing array, changing that array in place.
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
	 * Paths are resolved under ZALMERIO_ROOT_PATH + "conf/resources/". A missing path throws,
	 * while an existing directory with no usable forms returns an empty array.
	 */
	public static Action[] loadLocalFormActionGroup(String path, String actionKey) throws Exception {
		List<Action> actions = new ArrayList<>();

		File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/resources/" + path);
		if (dir.exists()) {
			// listFiles returns null when the path is not a directory or cannot be read, which is
			// treated like an empty directory.
			File[] files = dir.listFiles();
			if (files != null) {
				// Sorting by path gives a stable, alphabetical order of the resulting actions.
				Arrays.sort(files);
				for (int j=0; j<files.length;j++) {
					if ( ! files[j].isDirectory() && files[j].getName().endsWith(".json")) {
						Action action = createActionFromFile(files[j], actionKey);
						if (action != null) {
							actions.add(action);
						}
					}
				}
			}
			return actions.toArray(new Action[0]);
		} else {
			throw new Exception("Load actions failed. Path does not exists (" + path + ")");
		}
	}

	/**
	 * Unlike the local loader, this returns null rather than an empty array when no plugin yields
	 * an action, so callers must check for null.
	 */
	public static Action[] loadFormPluginsActions(List<PluginSubpartMetadata> pluginSubpartMetadatas,
			ZalmeRioModuleType moduleType, String actionKey) throws Exception {
		List<Action> actions = new ArrayList<Action>();

		PluginManager pluginMngr = PluginManager.getInstance();
		if (pluginSubpartMetadatas != null) {
			for (PluginSubpartMetadata subpartMd : pluginSubpartMetadatas) {
				// Only subparts that declare a forms map contribute an action, and each such
				// subpart contributes at most one form file.
				if (subpartMd.getFormsMap() != null) {
					// get form path:
					String formPath = pluginMngr.getPluginFormPath(moduleType, subpartMd.getPluginKey());

					File formFile = new File(formPath);
					Action action = createActionFromFile(formFile, actionKey, subpartMd.getPluginKey());
					if (action != null) {
						actions.add(action);
					}
				}
			}
		}

		if (actions.size() > 0) {
			return actions.toArray(new Action[0]);
		} else
			return null;
	}

	/**
	 * load one or more action groups from an explicit file
	 */
	public static Action[] loadActionGroupFromSingleFile(String filePath) throws Exception {
		List<Action> actions = new ArrayList<Action>();

		File file = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/resources/" + filePath);
		if (file.exists()) {
			if ( ! file.isDirectory() && file.getName().endsWith(".json")) {
				Action action = uploadActionFromFile(file);
				if (action != null) {
					actions.add(action);
				}
			}

			return actions.toArray(new Action[actions.size()]);
		} else {
			throw new Exception("Load actions failed. Path does not exists (" + filePath + ")");
		}
	}

	/**
	 * The whole file is deserialized through Action's type info, so a "type" of "actionGroup"
	 * produces an ActionGroup. Any parse failure is rethrown as a generic Exception naming the
	 * file.
	 */
	private static Action uploadActionFromFile(File file) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		Action action = null;
		try {
			action = mapper.readValue(file, Action.class);
		} catch (Exception e) {		    
			throw new Exception("Unable to load action from file: " + file.getName());
		}

		return action;
	}

	/**
	 * Returns the first ActionGroup whose display name equals the given one, or null for a null or
	 * empty array or when none matches.
	 */
	public static ActionGroup getActionGroupByDisplayName(Action[] actions ,String displayName) {

		if(actions == null || actions.length == 0) {
			return null;
		}

		for (Action action : actions) {
			if(action != null && action instanceof ActionGroup) {

				if(((ActionGroup) action).getDisplayName().equals(displayName)) {
					return (ActionGroup) action;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first ActionGroup flagged isAdd, or null when the array is null or has none.
	 */
	public static ActionGroup getAddActionGroup(Action[] actions) {

		ActionGroup result = null;
		if(actions != null) {
			for (Action action : actions) {
				if(action instanceof ActionGroup) {
					if(((ActionGroup) action).isAdd()) {
						result =(ActionGroup) action;
						return result;
					}
				}
			}
			return result;
		}
		else {	
			return result;
		}
	}

	/**
	 * Replaces the first "add" action group in the array with the given merged group.
	 */
	public static void updateActionGroup(Action[] actions, ActionGroup mergedGroup) {

		if(actions != null) {
			for (int i = 0; i < actions.length; i++) {
				// Only an ActionGroup flagged isAdd is replaced, and only the first one; if there
				// is none, the array is left unchanged.
				if(((Action)actions[i]) instanceof ActionGroup ) {
					if(((Action)actions[i]).isAdd()) {
						actions[i] = mergedGroup;
						return;
					}
				}
			}
		}
		else {	
			return;
		}
	}

	private static Action createActionFromFile(File f, String actionKey) throws JsonParseException, JsonMappingException, IOException {
		return createActionFromFile(f, actionKey, null);
	}
	
	/**
	 * The Action is built from scratch rather than read from the file; the file only supplies the
	 * display name. For example, "userForm.json" without a plugin key gets actionType "userForm".
	 */
	private static Action createActionFromFile(File f, String actionKey, PluginKey pluginKey) throws JsonParseException, JsonMappingException, IOException {
		Action action = new Action();
		action.setActionKey(actionKey);
		if(pluginKey != null)
			action.setActionType(pluginKey.toJsonString());
		else
			action.setActionType(getTypeName(f.getName()));

		String name = getActionName(f);
		// A null or empty name makes this return null, which every caller uses to skip the file.
		if (name != null && ! name.isEmpty()) {
		    action.setAllowNoTypeSelection(true); 
			action.setDisplayName(name);
			return action;
		}

		return null;
	}


	/**
	 * returns the "displayName" value from the json file. If no "displayName" value exists, returns the header's label value.
	 */
	private static String getActionName(File file) {
		// Starting from "" means an unreadable file yields an empty name, and the action is then
		// dropped.
		String name = "";
		ObjectMapper mapper = new ObjectMapper();
		Form form = null;
		try {
			form = mapper.readValue(file, Form.class);
		} catch (Exception e) {
			log.error("could not load plugin's form: " + file.getName(), e);
		}


		if (form != null) {
			if (form.getDisplayName() != null && ! form.getDisplayName().isEmpty()) {
				name = form.getDisplayName();
			} else {
				FormHeader header = form.getHeader();
				name = header.getLabel();
			}
		}

		return name;
	}

	/**
	 * Takes the text before the first ".json"; for example "orders.json" gives "orders". Callers
	 * pass only names ending in ".json", because indexOf would otherwise return -1 and substring
	 * would throw.
	 */
	private static String getTypeName(String fileName) {
		String result = null;
		int end = fileName.indexOf(".json");
		result = fileName.substring(0, end);
		return result;
	}
}
