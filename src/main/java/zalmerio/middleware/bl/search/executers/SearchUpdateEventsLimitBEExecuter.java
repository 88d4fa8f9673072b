/*
 * Registers an events-limit replacement in the search context before a search runs. The id and
 * value come from the first selected entry of the list input found in the request's data filter.
 * When that yields nothing, they come from a "#"-separated configuration property instead. A
 * SearchUIInputQueryReplaceContext is added under "events-limit-context" only when both parts are
 * present.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.context.SearchUIInputQueryReplaceContext;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

/**
 * Search will update the events limit
 */
public class SearchUpdateEventsLimitBEExecuter extends SearchBEExecuter
{
	/**
	 * Request input that may carry the user's chosen limit in its data filter; when it is null or
	 * has no filter, the configured default is used.
	 */
	private GetDataGenericInput getDataGenericInput;

	public SearchUpdateEventsLimitBEExecuter(HttpServletRequest request, SearchConfigWrapper config, GetDataGenericInput getDataGenericInput)
	{
		super(request, config);
		this.getDataGenericInput = getDataGenericInput;
	}

	@Override
	protected Object executeSearchProcess() throws Exception
	{
		String id = null;
		String value = null;
		if(getDataGenericInput != null && StringUtil.isNotEmpty(getDataGenericInput.getDataFilter()))
		{
			String dataFilter = getDataGenericInput.getDataFilter();
			WidgetsViewUIInputDataList widgetsViewUIInputDataList = UserAppsManagerHelper.getFirstViewUIInputData(dataFilter, WidgetsViewUIInputDataList.class);
			if(widgetsViewUIInputDataList != null && CollectionUtils.isNotEmpty(widgetsViewUIInputDataList.getSelectedListEntries()))
			{
				// Only the first selected entry is used; any further selections are ignored.
				WidgetsViewUIInputDataList.ListEntry listEntry = widgetsViewUIInputDataList.getSelectedListEntries().get(0);
				id = listEntry.getValue();
				value = listEntry.getValue();
			}
		}
		if(id == null || value == null)
		{
			// The built-in default "first3000#first 3000" splits into id "first3000" and value
			// "first 3000".
			String key = Configuration.getInstance().getPropertiesManager().getProperty("trix.event.limitation.key.default", "first3000#first 3000");
			if(StringUtil.isNotEmpty(key))
			{
				String[] arr = key.split("#");
				// A property with no "#", or with more than one, does not split into exactly 2
				// parts, so id and value stay null and no context is added.
				if(arr.length == 2)
				{
					id = arr[0];
					value = arr[1];
				}
			}
		}
		if(id != null && value != null)
		{
			SearchContext context = getSearchContext();
			SearchUIInputQueryReplaceContext limitContext = new SearchUIInputQueryReplaceContext(id, value);
			context.addComponentContext("events-limit-context", limitContext);
		}

		// Returns true whether or not a limit was registered.
		return true;
	}
}
