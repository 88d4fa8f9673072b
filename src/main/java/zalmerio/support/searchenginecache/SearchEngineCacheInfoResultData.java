/*
 * Gathers top-level QueryCacheInfo entries keyed by query key and renders them as one
 * SearchEngineCachedQueriesData XML element. Each entry's element carries its nested per-user
 * entries. The map can be filled one entry at a time with addQueryCacheInfo, or replaced whole
 * through the constructor or the setter. getAsXml and toHtml cast every key to String and every
 * value to QueryCacheInfo.
 */
package zalmerio.support.searchenginecache;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class SearchEngineCacheInfoResultData implements SupportResultData
{

	private static final long serialVersionUID = -5651565165747459770L;

	public static final String SEARCH_ENGINE_CACHE_QUERIES_TAG = "SearchEngineCachedQueriesData";
	
	protected HashMap queriesCacheData = new HashMap();	  // key = query Key, value: QueryCacheInfo

	public SearchEngineCacheInfoResultData()
	{		
	}
	
	 public SearchEngineCacheInfoResultData(HashMap queriesCacheData)
	 {
		 this.queriesCacheData = queriesCacheData;
	 }
	 
	public Element getAsXml(Document doc) 
	{
		// A null map can only come from passing null to the constructor or the setter. It yields
		// no element at all rather than an empty one.
		if (queriesCacheData == null) 
			return null;

		Element elem = doc.createElement(SEARCH_ENGINE_CACHE_QUERIES_TAG);
		Iterator it = queriesCacheData.keySet().iterator();
		while (it.hasNext())
		{
			String id = (String) it.next();
			QueryCacheInfo info = (QueryCacheInfo) queriesCacheData.get(id);
			Element e = info.getAsXml(doc);
			if (e != null)
				elem.appendChild(e);
		}
		return elem;
	}
	
	public void addQueryCacheInfo(QueryCacheInfo info)
    {
        if (info == null)
            return;
        // Entries that share a query key overwrite each other, so several infos with a null key
        // keep only the last one.
        queriesCacheData.put(info.getQueryKey(), info);
    }

    public String toString() 
    {
    	if (queriesCacheData == null) 
    		return null;
    	return queriesCacheData.toString();
    }

	public String toHtml() 
	{
		if (queriesCacheData == null) 
			return null;
		StringBuffer sb = new StringBuffer();
		sb.append("Reports:");
		Iterator it = queriesCacheData.values().iterator();
		while (it.hasNext())
		{
			QueryCacheInfo info = (QueryCacheInfo) it.next();
			// The heading is already in the buffer, so <br> goes before every entry, the first one
			// included.
			if (sb.length() > 0)
	    		sb.append("<br>");
			sb.append(info.toString());
		}
    	return sb.toString();
	}

	/**
	 * @return the queriesCacheData
	 */
	public HashMap getQueriesCacheData() {
		return queriesCacheData;
	}

	/**
	 * @param queriesCacheData the queriesCacheData to set
	 */
	public void setQueriesCacheData(HashMap queriesCacheData) {
		this.queriesCacheData = queriesCacheData;
	}
}
