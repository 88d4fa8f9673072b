/*
 * Converts forwarders between the middleware ForwarderModel and the core DataForwarderWrapper, and
 * builds the "add" action group for the forwarders screen. getMiddlewareModel copies the fields
 * across and lifts the filter query out of the first data filter. getCoreModel goes the other way:
 * it generates an id when none is given and wraps the query, plus any "advanced" configuration
 * entry, into a new query data filter. getForwardersAsMap runs getCoreModel over a list and keys
 * the results by id. Form files are resolved under FORWARDERS_FORM_PATH.
 */
package zalmerio.middleware.bl.manager.administration.forwarders;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.json.simple.JSONObject;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.datafilters.DataFilterInfoWrapper;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.configuration.ActionHelper;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class ForwardersHandler extends ModelHandler {
	public final static String FORWARDERS_FORM_PATH ="administration/forwarders/forms/";

	public ForwardersHandler() {
		super();		
	}

	public ForwarderModel getMiddlewareModel(DataForwarderWrapper dataForwarderWrapper) {
		ForwarderModel result = new ForwarderModel();		
		result.setId(dataForwarderWrapper.getId());
		result.setName(dataForwarderWrapper.getName());
		result.setDescription(dataForwarderWrapper.getDescription());
		result.setEnabled(dataForwarderWrapper.isEnabled());
		// Status is derived from the flag: true gives "enabled", false gives "disabled".
		result.setStatus(dataForwarderWrapper.isEnabled() ? "enabled" : "disabled");
		result.setType(dataForwarderWrapper.getType());
		JSONObject configuration = dataForwarderWrapper.getConfiguration();
		result.setConfiguration(configuration);
		

		List<DataFilterInfoWrapper> dataFilterWrappers = dataForwarderWrapper.getDataFilterInfoWrappers();
		// Only the first data filter is read, and any others are ignored. A null list, an empty
		// list or a null first element leaves dataFilterQuery unset.
		if(dataFilterWrappers!= null && !dataFilterWrappers.isEmpty() && dataFilterWrappers.get(0)!=null) {
			DataFilterInfoWrapper dataFilterWrapper = dataFilterWrappers.get(0);
			JSONObject dataFilterJson = dataFilterWrapper.getConfiguration();
			if(dataFilterJson!=null) {
				// The cast expects a String value, so any other stored type throws
				// ClassCastException.
				String dataFilterStr = (String)dataFilterJson.get("dataFilterQuery");
				result.setDataFilterQuery(dataFilterStr);
			}
			

		}
		
		return result;
	}
	
	
	public DataForwarderWrapper getCoreModel(ForwarderModel forwarderModel) {
		DataForwarderWrapper result = new DataForwarderWrapper();
		
		String id = forwarderModel.getId();
		String name = forwarderModel.getName();
		// A null or empty id means a new forwarder. The id becomes the name with special
		// characters replaced, followed by "_" and the current time in milliseconds.
		if (id == null || id.length() == 0) {
			id = ZalmerioUtil.replaceSpecialCharectersFromId(name);
			id = id + "_" + System.currentTimeMillis();
		}

		result.setId(id);
		result.setName(name);
		result.setDescription(forwarderModel.getDescription());
		result.setEnabled(forwarderModel.isEnabled());
		result.setType(forwarderModel.getType());
		JSONObject forwardModelConfiguration = forwarderModel.getConfiguration();
		result.setConfiguration(forwardModelConfiguration);
		
		String dataFilterQuery = forwarderModel.getDataFilterQuery();
		// The count of filters already on the wrapper decides the new filter's id. With no
		// filters, size is 0 and the id becomes "1".
		int size = result.getDataFilterInfoWrappers()==null ? 0 : result.getDataFilterInfoWrappers().size();
		DataFilterInfoWrapper dataFilterInfoWrapper = getDefaultDataFilter(size);
		
		// A null or empty query keeps the default configuration, whose dataFilterQuery is "".
		if(dataFilterQuery!=null && !dataFilterQuery.isEmpty()) {
			JSONObject jsonDataFilterQuery  = new JSONObject();
			jsonDataFilterQuery.put("dataFilterQuery",dataFilterQuery);
			dataFilterInfoWrapper.setConfiguration(jsonDataFilterQuery);
		}
		//copy the "advanced" entry of the forwarder configuration onto the data filter configuration
		if(forwardModelConfiguration!=null) {
			Object advanced = forwardModelConfiguration.get("advanced");
			if(advanced!=null) {
				// This configuration is never null: either the default set one or the query branch
				// just replaced it.
				JSONObject configuration = dataFilterInfoWrapper.getConfiguration();
				configuration.put("advanced", advanced);
				dataFilterInfoWrapper.setConfiguration(configuration);
			}
		}
		

		result.setDataFilter(dataFilterInfoWrapper);
		
		return result;
	}

	/**
	 * The id is one more than the given count, so size 2 yields "3". The filter always starts with
	 * an empty query string.
	 */
	private DataFilterInfoWrapper getDefaultDataFilter(int size) {
		DataFilterInfoWrapper result = new DataFilterInfoWrapper();
		
		size++;
		result.setId(String.valueOf(size));
		result.setName("Query Data Filter");
		result.setType("queryDataFilter");
		JSONObject json = new JSONObject();
		json.put("dataFilterQuery", "");
		result.setConfiguration(json);		
	
		return result;
	}


	/**
	 * Collects add-actions from two sources: forwarder plugin metadata and local form definitions.
	 * It merges them and sorts them by display name.
	 */
	public ActionGroup loadForwardersAsActionGroup() throws Exception {
		ActionGroup result = new ActionGroup();
		
		Action[] pluginActions = ActionHelper.loadFormPluginsActions(
				PluginManager.getInstance().getAllDataForwardersMetadatas(), ZalmeRioModuleType.FORWARDER, "logCollection");

		if (pluginActions != null) {
			for (Action action : pluginActions) {
				// Only plugin actions are allowed to proceed without a selected type; local form
				// actions keep their own setting.
				action.setAllowNoTypeSelection(true);
			}
		}
		Action[] formsActions = ActionHelper.loadLocalFormActionGroup(FORWARDERS_FORM_PATH, "logCollection");
		
		// ArrayUtils.addAll copies the non-null array when the other one is null, so the result is
		// null only when both sources are null.
		Action[] actions = ArrayUtils.addAll(pluginActions, formsActions);
		if (actions != null) {
			Arrays.sort(actions, Comparator.comparing(Action::getDisplayName));
		}
		
		result.setActions(actions);
		result.setAdd(true);
		result.setDisplayName("manager.actions.add.group.title");
		return result;
	}

	/**
	 * Non-ForwarderModel entries are skipped. Models without an id get a generated one, and a
	 * later model with a duplicate id replaces the earlier entry.
	 */
	public HashMap<String, DataForwarderWrapper> getForwardersAsMap(List<Object> forwardersModels) {
		HashMap<String, DataForwarderWrapper> result = new HashMap<>();
		if (forwardersModels != null) {
			for (Object forwarderModelObj : forwardersModels) {
				if (forwarderModelObj instanceof ForwarderModel) {
					ForwarderModel forwarderModel = (ForwarderModel) forwarderModelObj;
					DataForwarderWrapper dataForwarderWrapper = getCoreModel(forwarderModel);
					if(dataForwarderWrapper!=null) {
						result.put(dataForwarderWrapper.getId(), dataForwarderWrapper);
					}
				}				
			}
		}
		return result;
	}

	
	/**
	 * For example, sourceType "x" yields "administration/forwarders/forms/x.json".
	 */
	public static String getForwarderFormPath(String sourceType) {
		return FORWARDERS_FORM_PATH + sourceType + ".json";
	}


}
