/*
 * Groups gadget filters under an id and a name, and keeps them both as an ordered list and as a
 * map keyed by filter id. The map rejects duplicate ids, so the first filter with a given id wins
 * and later ones are dropped. A group is filled from a FilterGroup XML element, by adding filters
 * one at a time, or by merging another group into it. toJSONObject writes the id, the name and the
 * filters in list order.
 */
package zalmerio.eye.site.widgets.gadgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class GadgetFilterGroup
{
	public static final String GADGET_FILTER_GROUP_TAG = "FilterGroup" ;
	public static final String IT_ATT = "id" ;
	public static final String NAME_ATT = "name" ;
	 
	protected String id  ;
	protected String name  ;
	/**
	 * Index of filters by id, used only to detect duplicates; it is built lazily when it is null.
	 */
	protected HashMap<String,GadgetFilter> filtersMap = null ;
	protected List<GadgetFilter> filters = null;
	 
	public  void setConfiguration(Element elem)
	{
		setId(XMLUtil.getAttribute(elem, IT_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		// If there are no Filter children, the existing list and map are left unchanged.
		List list = XMLUtil.getChildsElementsByTagName(elem, "Filter");
		if(list!=null)
		{
			// Fresh collections are filled and then swapped in, so a reconfigured group replaces
			// its filters instead of adding to them. For example, ids "a", "b", "a" give the list
			// [a, b].
			List<GadgetFilter> filters = new ArrayList<GadgetFilter>()  ;
			HashMap<String, GadgetFilter> filtersMap = new HashMap<String,GadgetFilter>();
			
			for(int i=0;i<list.size();i++)
			{
				Element e = (Element)list.get(i);
				GadgetFilter filter = new GadgetFilter();
				filter.setConfiguration(e);
				addFilter(filter,filtersMap,filters);
			}
			this.filters      = filters;
			this.filtersMap   = filtersMap ;
		}
	}
	
	public void addFilter(GadgetFilter filter)
	{
		// The public add builds its collections first, because the protected overload needs a
		// non-null list and map.
		if(filters == null)
		{
			filters       = new ArrayList<GadgetFilter>()  ;
			filtersMap    = new HashMap<String,GadgetFilter>();
		}
		else if(filtersMap == null)
		{
			filtersMap    = new HashMap<String,GadgetFilter>();
			for(int i=0;i<filters.size();i++)
			{
				GadgetFilter f = filters.get(i);
				if(f!=null && !filtersMap.containsKey(f.getId()))
				{
					filtersMap.put(f.getId(), f) ;
				}
			}
		}
		
		addFilter(filter,filtersMap,filters) ;
	}
	
	protected void addFilter(GadgetFilter filter, HashMap<String,GadgetFilter> filtersMap, 
							 List<GadgetFilter> filters)
	{
		// Null filters and ids already present are ignored, which keeps the list and map in step.
		if(filter!=null && !filtersMap.containsKey(filter.getId()))
		{
			filters.add(filter) ;
			filtersMap.put(filter.getId(), filter) ;
		}
	}
	
	/**
	 * Filters already in this group keep priority; only ids that are new here are added from the
	 * other group.
	 */
	public void merge(GadgetFilterGroup filterGroup)
	{
		List<GadgetFilter> filtersList = filterGroup.getFilters();
		if(filtersList!=null && filtersList.size()>0)
		{
			for(int i=0;i<filtersList.size();i++)
			{
				GadgetFilter filter = filtersList.get(i);
				addFilter(filter);
			}
		}
	}
	
	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = new JSONObject()  ;
		jsonObject.put("id", getId());
		jsonObject.put("name",getName());
		
		JSONArray filtersArr = new JSONArray() ;
		if(filters!=null && filters.size()>0)
		{
			for(int i=0;i<filters.size();i++)
			{
				GadgetFilter filter = filters.get(i);
				
				JSONObject filterJsonObj = filter.toJSONObject();
				if(filterJsonObj!=null)
				{
					filtersArr.add(filterJsonObj) ;
				}
			}
		}
		
		jsonObject.put("filters", filtersArr) ;
		return jsonObject ;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<GadgetFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<GadgetFilter> filters) {
		this.filters = filters;
	}
}
