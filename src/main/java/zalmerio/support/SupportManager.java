/*
 * Holds one process-wide registry of support handlers loaded from the supportManager.xml
 * configuration, and resolves queries to handlers. Loading parses the root HandlerGroup and
 * flattens every group and handler in it into a map by key; getInstance rechecks the file on each
 * call and reloads only when its modification time has changed. Lookups hand out clones, so
 * callers can run process without touching the registered instances, and a key holding commas
 * resolves to a group of the listed handlers.
 */
package zalmerio.support;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class SupportManager {
	
	
	public static final String SUPPORT_CONFIG_FILE = Configuration.ZALMERIO_ROOT_PATH+"conf/general/supportManager.xml";
	public static final String SUPPORT_MANAGER_TAG = "SupportManager";
	public static final String DEFAULT_QUERY_NAME = "DefaultQuery";
	protected static final String KEY_SEP = ",";
	
	
	protected HashMap supportHandlers = new HashMap();
	protected SupportQueryHandlerGroup allHandlers;
	/**
	 * Modification time of the last file read; a load is skipped while it still matches.
	 */
	protected long lastFileUpdate;
	
	private static SupportManager current = new SupportManager();
	
	private SupportManager(){
		load();
	}

	/**
	 * Returns the singleton, reloading the configuration first if the
	 * configuration file has changed.
	 */
	public static synchronized SupportManager getInstance(){
		current.load();
		return current;
	}
	
	public SupportQueryHandler getSupportHandlerByQuery(SupportQuery query){
		// A null query, or a plain query with an empty key, falls back to the default handlers.
		if(query == null || 
				(
					!(query instanceof MultiSupportQuery) 
					&& (query.queryKey == null || query.queryKey.length() == 0)
				)
			)
			return getDefaultHanlder();
				
		if(query instanceof MultiSupportQuery){
			MultiSupportQuery multiQuery = (MultiSupportQuery)query;
			SupportQuery queryArr[] = multiQuery.getQueryArray();
			// An empty multi-query yields null, and a single sub-query resolves to its handler
			// directly. Otherwise each sub-query's handler joins a new group, and keys that
			// resolve to nothing are skipped.
			if(queryArr == null || queryArr.length == 0)
				return null;
			SupportQueryHandlerGroup multiHandler = new SupportQueryHandlerGroup();
			if(queryArr.length == 1)
				return getSupportHandlerByQuery(queryArr[0]);
			for(int i=0;i<queryArr.length;i++){
				SupportQueryHandler h = getSupportHandlerByQuery(queryArr[i]);
				if(h!= null){
					multiHandler.addChild(h);
				}
			}
			return multiHandler;
		}else
			return getSupportHandlerByKey(query.getQueryKey());
		
	}
	
	/**
	 * Returns a group even when none or only one of the keys is found.
	 */
	public SupportQueryHandler getSupportHandlerByKeys(String keys[]){
		SupportQueryHandlerGroup multiHandler = new SupportQueryHandlerGroup();
		for(int i=0;i<keys.length;i++){
			SupportQueryHandler h = getSupportHandlerByKey(keys[i]);
			if(h!= null){
				multiHandler.addChild(h);
			}
		}
		return multiHandler;
		
	}
	
	public SupportQueryHandler getSupportHandlerByKey(String key){
		if(key == null)
			return null;
		// Split on commas: "a,b" gives a group of both, while a trailing comma as in "a," splits
		// to one part, so the whole string "a," is looked up.
		if(key.split(KEY_SEP).length > 1)
			return getSupportHandlerByKeys(key.split(KEY_SEP));
		else{
			SupportQueryHandler result = (SupportQueryHandler)supportHandlers.get(key);
			if(result != null)
				result = (SupportQueryHandler)result.clone();
			return result;
		}
	}
	
	protected void load(){
		loadSupportConfiguration(new File(SUPPORT_CONFIG_FILE));
		
		
	}
	
	
	public void loadSupportConfiguration(File source){
		if(!source.exists())
			return;
		if(lastFileUpdate == source.lastModified())
			return;
		// The timestamp is stored before parsing, so a file that fails to parse is not retried
		// until it changes again.
		lastFileUpdate = source.lastModified();
		try{
		
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			Element elem = XMLUtil.getZalmerioElement(doc);
			if(elem != null){
				Element mgrElem = XMLUtil.getFirstElementByTagName(elem, SUPPORT_MANAGER_TAG);
				if(mgrElem != null){
					// The root group is replaced only when a SupportManager element is found;
					// otherwise the map is rebuilt from the previous root.
					Element e = XMLUtil.getFirstElementByTagName(mgrElem, SupportQueryHandlerGroup.HANDLER_GROUP_TAG);
					allHandlers = new SupportQueryHandlerGroup();
					allHandlers.setConfiguration(e);
				}
			}
			updateSupportHandlerMap();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void updateSupportHandlerMap(){
		supportHandlers = new HashMap();
		if(allHandlers == null)
			return;
		addHandlersFromGroup(allHandlers);
		
	}
	
	/**
	 * Each group is registered under its own key and then searched recursively; an entry whose key
	 * is already present overwrites the earlier one.
	 */
	private void addHandlersFromGroup(SupportQueryHandlerGroup g){
		if(g == null)
			return;
		supportHandlers.put(g.getKey(), g);
		HashMap map = g.getChildren();
		if(map == null)
			return;
		Iterator it = map.keySet().iterator();
		while(it.hasNext()){
			String key =(String) it.next();
			SupportQueryHandler h = (SupportQueryHandler)map.get(key);
			if(h == null)
				continue;
			if(h instanceof SupportQueryHandlerGroup)
				addHandlersFromGroup((SupportQueryHandlerGroup)h);
			else
				supportHandlers.put(h.getKey(),h);
			
		}
	}
	
	
	public SupportQueryHandler getDefaultHanlder(){
		SupportQueryHandler defaultHandlers[] = getAllDefaultHandlers();
		if(defaultHandlers == null)
			return null;
		if(defaultHandlers.length == 1)
			return (SupportQueryHandler)defaultHandlers[0].clone();
		// getAllDefaultHandlers never returns null, so zero default handlers produce an empty
		// group here.
		SupportQueryHandlerGroup multiHandler = new SupportQueryHandlerGroup();
		for(int i=0;i< defaultHandlers.length;i++)
			multiHandler.addChild((SupportQueryHandler)defaultHandlers[i].clone());
		return multiHandler;
	}
	
	
	/**
	 * Groups in the map are included too when their own useInDefaultQuery is set.
	 */
	public SupportQueryHandler[] getAllDefaultHandlers(){
		Iterator it = supportHandlers.values().iterator();
		List list = new LinkedList();
		while(it.hasNext()){
			SupportQueryHandler handler = (SupportQueryHandler)it.next();
			if(handler !=null && handler.isUseInDefaultQuery())
				list.add(handler);
		}
		return (SupportQueryHandler[])list.toArray(new SupportQueryHandler[list.size()]);
	}
	
	
	/**
	 * Returned without cloning, unlike the key lookups.
	 */
	public SupportQueryHandlerGroup getRootHandler(){
		return allHandlers;
	}
	
	
	
}
