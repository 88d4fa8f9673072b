/*
 * Loads listener record handlers from JSON files under the configured handlers directory, reading
 * the "system" subfolder and then the "user" subfolder, each with an optional "prewrite"
 * subfolder. It indexes the handlers by key and hands out copies stamped with the caller's
 * listener type and account id. A single shared instance is built lazily by getInstance. reload
 * and checkForChanged each build a complete new instance and swap it in, so readers get a new set
 * of maps rather than maps edited in place. Lookup tries the account id first, then app tags, then
 * the listener type.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.StringUtil;

public class ListenersRecordHandlerFactory
{	
	public static final String LISTENERS_CUSTOM_HANDLERS_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/listeners/handlers";
	public static final String LISTENERS_CUSTOM_HANDLERS_PREWRITE_DIR = "prewrite";
	protected static Logger log = Logger.getLogger(ListenersRecordHandlerFactory.class);
	/**
	 * Time in milliseconds of the last logged clone failure, or -1 if none has been logged; it
	 * limits clone-failure logging to once per hour.
	 */
	protected long lastError = -1;
	/**
	 * Keys come from each handler's keys list, such as an account id, a listener type, an app tag
	 * name or a combined type-and-tag key. A later file with the same key replaces an earlier one.
	 */
	protected HashMap<String, GeneralListenerRecordHandler> customRecordHandlersMap;
	/**
	 * Unlike the general map, the pre-write map also holds associate-column handlers, stored under
	 * their unique key.
	 */
	protected HashMap<String, GeneralListenerRecordHandler> customRecordHandlersMapPreWrite;
	/**
	 * Associate-column handlers by unique key. User files load after system files, so a user
	 * handler with the same key replaces the system one.
	 */
	protected HashMap<String, GeneralListenerRecordHandler> associateHandlersMap;
	
	/**
	 * Lowercased column name (the part before any '#') mapped to every associate handler that
	 * declares that column.
	 */
	protected Map<String, List<GeneralListenerRecordHandler>> headersColumnsNamesToHandlers = null;
	/**
	 * Listener type, or ALL_LISTENER_TYPE when a handler has no type, mapped to column name and
	 * then to the key after '#'.
	 */
	protected Map<String, Map<String/*column name*/, String>> listenersTypesToHeadersColumnsNames = null;
	
	protected FileWatcher customRecordHandlerDirectory;
	/**
	 * Once any loaded handler declares non-empty app tags, this stays true and turns on the
	 * app-tag lookup step.
	 */
	protected boolean hasAppTagsHandler = false;
	
	/**
	 * volatile so the unsynchronized first check in getInstance sees a fully published instance.
	 */
	private static volatile ListenersRecordHandlerFactory current;

	public static final String ALL_LISTENER_TYPE = "ALL";

	/**
	 * Uses double-checked locking. If init throws, the failure is logged and the factory is still
	 * published, so later calls do not retry.
	 */
	public static ListenersRecordHandlerFactory getInstance()
	{
		if(current == null)
		{
			synchronized (ListenersRecordHandlerFactory.class) 
			{
				if(current == null)
				{
					ListenersRecordHandlerFactory factory = new ListenersRecordHandlerFactory();
					try { factory.init();} catch (Exception e) { log.error("Failed to init listenrs record handler factory ", e);}
					
					current = factory;
				}
			}
		}
		
		return current;
	}
	
	/**
	 * Not synchronized. Unlike getInstance and checkForChanged, this swaps in the new factory only
	 * when init completes without throwing.
	 */
	public static void reload()
	{
		ListenersRecordHandlerFactory factory = new ListenersRecordHandlerFactory();
		try { factory.init();current = factory;} catch (Exception e) { log.error("Failed to init listenrs record handler factory ", e);}
	}
	
	/**
	 * System handlers load before user handlers, so a user file can override a system handler that
	 * has the same key.
	 */
	public synchronized void init()
	{
		this.customRecordHandlersMap = new HashMap<>();
		this.customRecordHandlersMapPreWrite = new HashMap<>();
		this.associateHandlersMap= new HashMap<>();
		this.headersColumnsNamesToHandlers = new HashMap<>();
		this.listenersTypesToHeadersColumnsNames = new HashMap<>();
		
		File dir = new File(LISTENERS_CUSTOM_HANDLERS_DIR , "system");
				
		if(dir.exists())
			initHandlers(dir);
		
		dir = new File(LISTENERS_CUSTOM_HANDLERS_DIR , "user");
		if(dir.exists())
		{
			this.customRecordHandlerDirectory = new FileWatcher(dir);

			initHandlers(dir);
		}
		
		// Builds the header indexes from associate handlers only, after both directories have been
		// loaded.
		for (Map.Entry<String, GeneralListenerRecordHandler> entry : this.associateHandlersMap.entrySet()) 
		{
			GeneralListenerRecordHandler handler = entry.getValue();
			String associateHeaderColumnsNames[] = handler.getAssociateHeaderColumnsNames();
			String listenerType = handler.getListenerType();
			
			if(listenerType == null)
				listenerType = ALL_LISTENER_TYPE;
			
			Map<String, String> map = this.listenersTypesToHeadersColumnsNames.get(listenerType);
			
			if(associateHeaderColumnsNames != null)
			{
				for(String associateHeaderColumnsName : associateHeaderColumnsNames)
				{
					// Example: "Region#geo" becomes "region#geo", with colName "region" and mapKey
					// "geo". With no '#', or with '#' at index 0, both values are the whole
					// lowercased string.
					associateHeaderColumnsName = associateHeaderColumnsName.toLowerCase();
					String colName = associateHeaderColumnsName;
					String mapKey = associateHeaderColumnsName;
					int index = associateHeaderColumnsName.indexOf("#");
					if(index > 0)
					{
						colName = associateHeaderColumnsName.substring(0, index);
						mapKey = associateHeaderColumnsName.substring(index +1);
					}
					
					List<GeneralListenerRecordHandler> generalListenerRecordHandlers = this.headersColumnsNamesToHandlers.get(colName);
					
					if(generalListenerRecordHandlers == null)
					{
						generalListenerRecordHandlers = new ArrayList<>();
						this.headersColumnsNamesToHandlers.put(colName, generalListenerRecordHandlers);
					}
					
					if(map == null)
					{
						map = new HashMap<>();
						this.listenersTypesToHeadersColumnsNames.put(listenerType, map);
					}

					// A later handler for the same column under the same type overwrites the map
					// key, while the handler list keeps every handler.
					map.put(colName, mapKey);				
					generalListenerRecordHandlers.add(handler);
				}
			}
		}
		
		// This watcher covers the whole handlers directory and replaces any watcher set on the
		// user folder above.
		this.customRecordHandlerDirectory = new FileWatcher(LISTENERS_CUSTOM_HANDLERS_DIR);
	}

	private void initHandlers(File dir) 
	{
		if(dir == null)
			return;
		
		// The pre-write handlers load before the general ones. They share the hasAppTagsHandler
		// flag.
		File dirPreWrite = new File(dir.getPath(), LISTENERS_CUSTOM_HANDLERS_PREWRITE_DIR);
		
		if(dirPreWrite.exists())
			initPreWriteHandlers(dirPreWrite);
		
		// listFiles returns null when the path is not a directory or cannot be read. That case is
		// handled just below.
		File[] files = dir.listFiles((dir1, name) -> 
		{
            return name.endsWith(".json");
        });
		
		if(files == null)
			return;
		
		
		for (File file : files)
		{	
			try
			{
				// A failure while parsing one file is logged, and loading continues with the next
				// file.
				ObjectMapper mapper = new ObjectMapper(); 
				GeneralListenerRecordHandler handler = mapper.readValue(file, GeneralListenerRecordHandler.class);
				
				if(handler != null)
				{
					if(!this.hasAppTagsHandler) hasAppTagsHandler = ArrayUtils.isNotEmpty(handler.getAppTags());
					// Associate-column handlers go only into associateHandlersMap, never into the
					// keyed lookup map.
					if(handler.isUsingAssociateColumns())
					{
						String key = handler.getUniqueKey();
						
						if(StringUtil.isNotEmpty(key))
							this.associateHandlersMap.put(key, handler);
					}
					else
					{
						List<String> keys = handler.getKeys();
		
						if(keys != null)
						{
							for(String key : keys)
							{
								// Blank keys are skipped. Duplicate keys resolve to whichever file
								// comes last in listFiles order.
								if(StringUtil.isTrimmedEmpty(key))
									continue;
								this.customRecordHandlersMap.put(key, handler);
							}
						}
					}
				}
				
			}
			catch (Exception e)
			{
				log.error("Failed to load listener record handler for file " + file, e);
			}
		}
	}

	private void initPreWriteHandlers(File preWriteDir) 
	{
		File[] files = preWriteDir.listFiles((dir1, name) -> {
            return name.endsWith(".json");
        });
		
		if(files == null)
			return;
		
		ObjectMapper mapper = new ObjectMapper(); 
		
		for (File file : files)
		{	
			try
			{
				// Files here are parsed as the pre-write subtype, but they are stored in a map
				// typed for the general handler.
				PreWriteListenerRecordHandler handler = mapper.readValue(file, PreWriteListenerRecordHandler.class);
				
				if(handler != null)
				{
					if(!this.hasAppTagsHandler) hasAppTagsHandler = ArrayUtils.isNotEmpty(handler.getAppTags());
					if(handler.isUsingAssociateColumns())
					{
						String key = handler.getUniqueKey();
						
						if(StringUtil.isNotEmpty(key))
							this.customRecordHandlersMapPreWrite.put(key, handler);
					}
					else
					{
						List<String> keys = handler.getKeys();
		
						if(keys != null)
						{
							for(String key : keys)
							{
								if(StringUtil.isTrimmedEmpty(key))
									continue;
								this.customRecordHandlersMapPreWrite.put(key, handler);
							}
						}
					}
				}
				
			}
			catch (Exception e)
			{
				log.error("Failed to load listener record pre-write handler for file " + file, e);
			}
		}
	}
	
	
	public GeneralListenerRecordHandler getPreWriteListenerRecordHandler(ListenerAccountInfo accountInfo) 
	{
		return getGeneralListenerRecordHandler(this.customRecordHandlersMapPreWrite, accountInfo);
	}
	
	public GeneralListenerRecordHandler getGeneralListenerRecordHandler(ListenerAccountInfo accountInfo) 
	{
		return getGeneralListenerRecordHandler(this.customRecordHandlersMap, accountInfo);
	}
	
	/**
	 * Lookup order is the exact account id, then app-tag names when any handler declared app tags,
	 * then the listener type. Any hit is passed through createRuntimeGeneralHandler.
	 */
	private GeneralListenerRecordHandler getGeneralListenerRecordHandler(HashMap<String, GeneralListenerRecordHandler> customRecordHandlersMap, ListenerAccountInfo accountInfo) 
	{
		if(accountInfo == null)
			return null;
		
		GeneralListenerRecordHandler result = null;
		
		String listenerType = accountInfo.getType();
		String listenerAccountInfoId = accountInfo.getId();
		
		if(customRecordHandlersMap != null)
		{
			// A null account id skips the id lookup, because the lookup would find nothing useful.
			result = listenerAccountInfoId == null? null: customRecordHandlersMap.get(listenerAccountInfoId);
			if(result == null && this.hasAppTagsHandler)
				result = getGeneralListenerRecordHandlerByApptag(customRecordHandlersMap , accountInfo, result, listenerType);
			
			if(result == null)
			{
				result = customRecordHandlersMap.get(listenerType);
			}
		}
			
		if(result != null)
			result = createRuntimeGeneralHandler(result, listenerType, listenerAccountInfoId);
		
		return result;
	}

	private GeneralListenerRecordHandler getGeneralListenerRecordHandlerByApptag(
			HashMap<String, GeneralListenerRecordHandler> customRecordHandlersMap, ListenerAccountInfo accountInfo, GeneralListenerRecordHandler result,
			String listenerType) 
	{
		// The account's app tags are a comma-separated list of ids. Each id resolves to metadata
		// whose name is tried first combined with the listener type, then alone. The first tag
		// that matches wins.
		ListenerAccount listenerAccount = accountInfo.getListenerAccount();
		String appTagsStr = listenerAccount.getAppTags();
		String appTagsIds [] = StringUtil.isEmpty(appTagsStr) ? null : appTagsStr.split(",");

		if(appTagsIds != null)
		{
			for (String appTagId : appTagsIds)
			{
				MetaData metaData = SiteManagment.getInstance().getMetaDataMgr().getMetaData(appTagId);
				
				if(metaData == null || StringUtil.isEmpty(metaData.getName()))
					continue;
				
				result = customRecordHandlersMap.get(GeneralListenerRecordHandler.getListenerTypeAndAppTagKey(listenerType, metaData.getName()));
				
				if(result == null)
					result = customRecordHandlersMap.get(metaData.getName());
				
				if(result != null)
					break;
			}
		}
		
		return result;
	}
	
	/**
	 * Checks only the general map. Pre-write handlers are not considered.
	 */
	public boolean hasCustomListenerById(String listenerAccountInfoId) 
	{
		return this.customRecordHandlersMap != null && this.customRecordHandlersMap.containsKey(listenerAccountInfoId);
	}

	/**
	 * Clones the handler so the type and account id can be set per caller on a copy. If clone
	 * throws, the shared handler is returned unchanged. The log throttle is 1000*60*60 = 3,600,000
	 * ms, one hour.
	 */
	public GeneralListenerRecordHandler createRuntimeGeneralHandler(GeneralListenerRecordHandler handler, String listenerType,
			String listenerAccountInfoId) 
	{
		try
		{
			handler = (GeneralListenerRecordHandler) handler.clone();

			if(handler != null)
			{
				handler.setExternalType(listenerType);
				handler.setExternalAccountId(listenerAccountInfoId);
			}
		}
		catch (Exception e)
		{
			if(lastError == -1 || System.currentTimeMillis() - lastError > 1000 * 60 * 60)
			{
				lastError = System.currentTimeMillis();
				log.error("Failed to clone " + listenerType  + " , " + listenerAccountInfoId);
			}
		}
		
		return handler;
	}
	
	public GeneralListenerRecordHandler getGeneralListenerRecordHandler(String listenerType, String listenerAccountInfoId) 
	{
		return getGeneralListenerRecordHandler(listenerType, listenerAccountInfoId, null);
	}
	
	public GeneralListenerRecordHandler getPreWriteListenerRecordHandler(String listenerType, String listenerAccountInfoId) 
	{
		return getPreWriteListenerRecordHandler(listenerType, listenerAccountInfoId, null);
	}
	
	public GeneralListenerRecordHandler getGeneralListenerRecordHandler(String listenerType, String listenerAccountInfoId, String[] appTags) 
	{
		return getGeneralListenerRecordHandler(this.customRecordHandlersMap, listenerType, listenerAccountInfoId, appTags);
	}
	
	public GeneralListenerRecordHandler getPreWriteListenerRecordHandler(String listenerType, String listenerAccountInfoId, String[] appTags) 
	{
		return getGeneralListenerRecordHandler(this.customRecordHandlersMapPreWrite, listenerType, listenerAccountInfoId, appTags);
	}
	
	/**
	 * The app tags given here are used directly as map keys, with no metadata lookup and no check
	 * of hasAppTagsHandler.
	 */
	private GeneralListenerRecordHandler getGeneralListenerRecordHandler(HashMap<String, GeneralListenerRecordHandler> customRecordHandlersMap2, String listenerType, String listenerAccountInfoId, String[] appTags) 
	{
		GeneralListenerRecordHandler result = null;

		if(customRecordHandlersMap2 != null)
		{
			result = listenerAccountInfoId == null? null: customRecordHandlersMap2.get(listenerAccountInfoId);
			
			if(result == null && appTags != null)
			{
				for (String string : appTags) 
				{
					result = customRecordHandlersMap2.get(string);
					if(result != null)
						break;
				}
			}
			
			if(result == null)
				result = customRecordHandlersMap2.get(listenerType);
		}
			
		if(result != null)
		{
			try
			{
				result = (GeneralListenerRecordHandler) result.clone();

				if(result != null)
				{
					result.setExternalType(listenerType);
					result.setExternalAccountId(listenerAccountInfoId);
				}
			}
			catch (Exception e)
			{
				if(lastError == -1 || System.currentTimeMillis() - lastError > 1000 * 60 * 60)
				{
					lastError = System.currentTimeMillis();
					log.error("Failed to clone " + listenerType  + " , " + listenerAccountInfoId);
				}
			}
		}
		
		return result;
	}
	

	/**
	 * Delegates to the watcher and returns false when no watcher exists.
	 */
	public boolean checkCurrentForChanged()
	{
		if(this.customRecordHandlerDirectory != null)
			return this.customRecordHandlerDirectory.isFileChanged(true);
		
		return false;
	}
	
	/**
	 * The check runs under the class lock so only one thread rebuilds. Unlike reload, the new
	 * factory is published even if its init throws.
	 */
	public static void checkForChanged()
	{
		if(current != null)
		{
			synchronized (ListenersRecordHandlerFactory.class)
			{
				if(current != null && current.checkCurrentForChanged())
				{
					ListenersRecordHandlerFactory factory = new ListenersRecordHandlerFactory();
					try { factory.init();} catch (Exception e) { log.error("Failed to reinit listenrs record handler factory ", e);}
					
					current = factory;
				}
			}
		}
	}

	/**
	 * Returns null for an empty type. Handlers that declare no type are stored only under
	 * ALL_LISTENER_TYPE, so a caller must ask for that key separately.
	 */
	public Map<String, String> getAllHeaderNames(String listenerType) 
	{
		if(StringUtil.isNotEmpty(listenerType))
			return this.listenersTypesToHeadersColumnsNames.get(listenerType);
		return null;
	}
	
	/**
	 * Column names are stored lowercased, so a caller's name must be lowercase to match.
	 */
	public List<GeneralListenerRecordHandler>  getHeadersColumnsNamesToHandlers(String columnName)
	{
		return this.headersColumnsNamesToHandlers == null? null : this.headersColumnsNamesToHandlers.get(columnName);
	}


}
