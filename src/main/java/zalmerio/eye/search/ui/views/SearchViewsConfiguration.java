/*
 * Loads the search views and their options groups from XML, and then hands out per-request copies
 * of them. setConfiguration fills two maps, one of views keyed by search type and one of options
 * groups keyed by group type, and both create methods read those maps. createSearchView clones the
 * stored view and lets its builder adapt it to the request. Both create methods mark their results
 * for a full update when the request asks for one.
 */
package zalmerio.eye.search.ui.views;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.search.ui.SearchContextConfigurationRequest;
import zalmerio.eye.util.XMLUtil;

public class SearchViewsConfiguration
{
	private static Logger log = Logger.getLogger(SearchViewsConfiguration.class);
	public final static String OPTIONS_GROUP_TYPE_SIMPLE_SEARCH_GROUP = "simpleSearchGroup";
	public final static String OPTIONS_GROUP_TYPE_SIMPLE_SEARCH_LAYER = "simpleSearchLayer";
	
	public static final String ANALYTICS_LAYER_DATA_SET_ID = "analyticsInsight";
	public static final String PARENT_CHART_DATA_SET_ID = "parentTotal";
	
	
	/**
	 * Views whose search type is null or empty are not added here, but their options groups are
	 * still added to optionsGroups.
	 */
	private HashMap<String, SearchViewContext> viewsMap = new HashMap<String, SearchViewContext>();
	private HashMap<String, SearchViewOptionsGroup> optionsGroups = new HashMap<String, SearchViewOptionsGroup>();

	
	public SearchViewsConfiguration()
	{
	}


	public void setConfiguration(Element elem)
	{
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "SearchView");
		
		if(list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				Element element = list.get(i);
				SearchViewContext viewContext = new SearchViewContext();
				viewContext.setConfiguration(element);
				
				if(viewContext.getSearchType() != null && viewContext.getSearchType().length() > 0)
					viewsMap.put(viewContext.getSearchType(), viewContext);
				
				// The views' option groups are the templates by type; a later group of the same
				// type replaces an earlier one.
				List<SearchViewOptionsGroup> groups = viewContext.getOptionsGroups();
				for (int j = 0; groups != null && j < groups.size(); j++)
					optionsGroups.put(groups.get(j).getType(), groups.get(j));
			}
		}
	}
	
	
	/**
	 * Returns a clone of the template group for the request type, so the stored template is not
	 * changed. It returns null and logs an error if no group of that type was loaded. If clone
	 * throws, group still refers to the stored template, and that template is what gets returned.
	 */
	public SearchViewOptionsGroup createSearchViewOptionsGroup(SearchContextConfigurationRequest request)
	{
		SearchViewOptionsGroup group = null;
		String type = request.getType();
		group = optionsGroups.get(type);
		if(group == null)
		{
			log.error("Options group of type " + type + " doesn't exist", new Throwable());
		}
		else
		{
			try
			{
				group = (SearchViewOptionsGroup) group.clone();
				if(request.getId() != null)
				{
					group.setId(request.getId());
				}
				
				if(request.isUpdate())
				{
					group.setUpdateAll(true);
				}
			}
			catch (CloneNotSupportedException e)
			{
				log.error("Failed to clone options group of type " + type, e);
			}
		}
		
		return group;
	}
	
	/**
	 * An unknown type does not fail: a new empty SearchViewContext with that search type is used
	 * as the base. The view is cloned before its builder runs, and the builder's
	 * updateSearchViewContext may return a different context, which is then used. On an update
	 * request, every options group of the final view is flagged updateAll.
	 */
	public SearchViewContext createSearchView(SearchContextConfigurationRequest request)
	{
		SearchViewContext result = viewsMap.get(request.getType());
		if(result == null)
		{
			result = new SearchViewContext();
			result.setSearchType(request.getType());
		}
		
		if(result != null)
		{
			result = result.clone();
			
			if(result != null 
				&& result.getViewContextBuilder() != null)
			{
				result = result.getViewContextBuilder().updateSearchViewContext(request, result);
			}
			
			if(request.isUpdate()
				&& result != null)
			{
				List<SearchViewOptionsGroup> optionsGroups = result.getOptionsGroups();
				if(optionsGroups != null)
				{
					for (int i = 0; i < optionsGroups.size(); i++)
					{
						optionsGroups.get(i).setUpdateAll(true);
					}
				}
			}
		}
		
		return result;
	}
	
}
