/*
 * Describes search engine query cache entries as a tree. A top-level node holds one query key with
 * its directory, its total size and a list of per-user nodes, and each per-user node holds a
 * directory, a user and an interval. getAsXml walks this tree recursively, writing a
 * QueryCacheInfo element for each node and nesting each child's element inside its parent's.
 * SearchEngineCacheInfoResultData keys the top-level nodes by query key and calls getAsXml on
 * each.
 */
package zalmerio.support.searchenginecache;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.support.SupportInfo;

public class QueryCacheInfo extends SupportInfo
{
	private static final long serialVersionUID = 4182813616796331992L;
	public static final String QUERY_CACHE_INFO_TAG = "QueryCacheInfo";
	public static final String CACHE_KEY_ATT = "cacheKey";
	public static final String DIRECTORY_ATT = "directory";
	public static final String SIZE_ATT = "size";
	public static final String FORMATTED_SIZE_ATT = "formattedSize";
	public static final String LAST_READ_ACCESS_ATT = "lastReadAccess";
	public static final String USER__ATT = "user";
	public static final String INTERVAL_ATT = "interval";
	protected String queryKey;
	protected File directory;
	protected long totalSize;
	protected long lastModified;
	protected long lastReadAccess;
	protected String user;
	protected String interval;
	/**
	 * Starts as an empty list. The four-argument constructor and the setter replace it with the
	 * caller's list, which may be null.
	 */
	protected List<QueryCacheInfo> userQueryCacheInfos = new ArrayList<QueryCacheInfo>();
	
    public QueryCacheInfo(
    		  String queryKey,
    		  File directory, 
    		  long totalSize,
    		  List<QueryCacheInfo> userQueryCacheInfos)
    {
    	this.queryKey = queryKey;
    	this.directory = directory;
    	this.totalSize = totalSize;
    	this.userQueryCacheInfos=userQueryCacheInfos;
    }   
    
    // entry for a single user and interval
    public QueryCacheInfo(File directory, String user, String interval)
    {
    	this.directory = directory;
    	this.user = user;
    	this.interval = interval;    	  
    }

    public QueryCacheInfo()
    {
    	
    }    
    
	public String getTagName() 
	{
		return QUERY_CACHE_INFO_TAG;
	}

	/**
	 * Each attribute is written only when its field differs from its default: a null key, user or
	 * directory, or a zero size, is left out. Only the directory's last path component is written,
	 * and the size is passed through ZalmerioUtil.formatSize.
	 */
	public Element getAsXml(Document doc) 
	{
        Element elem = doc.createElement(QUERY_CACHE_INFO_TAG);
        if (queryKey != null)
        	elem.setAttribute(CACHE_KEY_ATT, queryKey);
        if (user != null)
        	elem.setAttribute(USER__ATT, user);        	
        if (directory != null)
        	elem.setAttribute(DIRECTORY_ATT, directory.getName());
        if (totalSize != 0)
        	elem.setAttribute(SIZE_ATT, ZalmerioUtil.formatSize(totalSize));
        // lastReadAccess starts at 0, so this branch runs unless the field was set to -1. The
        // dateFormat attribute stores the pattern next to the formatted time.
        if (lastReadAccess != -1)
        {
        	elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
        	elem.setAttribute(LAST_READ_ACCESS_ATT, dateFormat.format(new Date(lastReadAccess)));
        }
        List<QueryCacheInfo> children = this.getUserQueryCacheInfos();
        // A null child list is skipped. Each child recurses with the same document, so a child
        // with its own list nests one level deeper.
        if (children != null)
        {
        	for (int i = 0; i < children.size(); i++)
        	{
        		QueryCacheInfo child = children.get(i);
        		Element e = child.getAsXml(doc);
        		if (e != null)
        			elem.appendChild(e);
        	}
        }
        return elem;
	}
	
	public String getQueryKey()
	{
		return queryKey;
	}
	public void setQueryKey(String queryKey)
	{
		this.queryKey = queryKey;
	}
	public File getDirectory()
	{
		return directory;
	}
	public void setDirectory(File directory)
	{
		this.directory = directory;
	}
	public long getTotalSize()
	{
		return totalSize;
	}
	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}
	public long getLastModified()
	{
		return lastModified;
	}
	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}
	public long getLastReadAccess()
	{
		return lastReadAccess;
	}
	public void setLastReadAccess(long lastReadAccess)
	{
		this.lastReadAccess = lastReadAccess;
	}
	public String getUser()
	{
		return user;
	}
	public void setUser(String user)
	{
		this.user = user;
	}
	public String getInterval()
	{
		return interval;
	}
	public void setInterval(String interval)
	{
		this.interval = interval;
	}
	public List<QueryCacheInfo> getUserQueryCacheInfos() {
		return userQueryCacheInfos;
	}
	public void setUserQueryCacheInfos(List<QueryCacheInfo> userQueryCacheInfos) {
		this.userQueryCacheInfos = userQueryCacheInfos;
	}	
	
}
