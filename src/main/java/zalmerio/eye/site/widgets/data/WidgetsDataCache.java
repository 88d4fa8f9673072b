/*
 * Caches widget query results on disk and keeps in-memory maps that link gadget ids to request
 * keys, request keys to data directory names, and request keys to timing wrappers. Only the
 * key-to-directory map is persisted, as one serialized index file in the gadgets directory; it is
 * reloaded when a FileWatcher reports that the file changed, and written back under an optional
 * cluster file lock whenever new directories are assigned. Each request key's result lives as a
 * serialized WidgetDataPersistancy in gadgetResult.ser inside its own directory under the gadgets
 * data directory: storeGadgetData writes it and getWidgetData reads it back, checking expiry and
 * adjusting to the user's time zone. Both the index and result files are replaced by writing a
 * .tmp file, renaming the live file to .old, then renaming .tmp into place. Map access
 * synchronizes on the cache instance, while reading or writing one key's result also serializes on
 * a per-key lock.
 */
package zalmerio.eye.site.widgets.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsConfiguration;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.ZalmerioFileLock;

public class WidgetsDataCache
{
	
	/**
	 * Name of the index file holding requestKeysToDirectories, kept directly inside the gadgets
	 * directory; the cluster lock file is derived from its path too.
	 */
	public static final String CACHE_FILE = "gadgetsDataCache.ser";
	/**
	 * Read once when the class loads; when false, storeGadgetData creates the directory but writes
	 * no result file and updates no wrapper.
	 */
	public static final boolean USE_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.data.useCache", false);
	/**
	 * Refreshed from the same property on every checkForChanged call, so a configuration change
	 * takes effect without a restart.
	 */
	protected boolean PRINT_PERFORMANCE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance", false);
	/**
	 * Minimum gap in milliseconds, default 5000, between index-file rechecks made by
	 * getRequestDataDirectoryWithUpdate on a cache miss in cluster mode.
	 */
	public static final long READ_RECHECK_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgets.data.cache.gadgetsNotExistRecheck", 5 * 1000);
	/**
	 * Age a data directory must exceed before removeGadgets deletes it for not being referenced by
	 * any deployed gadget.
	 */
	protected long UNUSED_DIRECTORIES_GRACE = DateUtil.DAY;
	
	private static Logger log = Logger.getLogger(WidgetsDataCache.class);
	protected String gadgetsPath;
	protected String gadgetsDataPath;
	protected String gadgetsExportPath;
	/**
	 * Gadget id to request key; kept in step with requestKeysToGadgets, which holds the reverse
	 * lists, by addRequestKey, removeRequestkey and removeRequestKeyGadgets.
	 */
	protected HashMap gadgetsToRequestKeys = new HashMap();
	protected HashMap requestKeysToGadgets = new HashMap();
	/**
	 * The only map written to the index file; load replaces it wholesale with the deserialized map
	 * instead of merging.
	 */
	protected HashMap requestKeysToDirectories = new HashMap();
	/**
	 * Request key to WidgetsDataCacheRequestWrapper holding request/result timestamps and the
	 * running-time average; memory only, rebuilt from result files by init and getWidgetData.
	 */
	protected HashMap requestWrappers = new HashMap();
	protected FileWatcher fileWatcher = null;
	/**
	 * Maps a request key's interned String to itself so concurrent getWidgetData and
	 * storeGadgetData calls for one key find the same monitor.
	 */
	protected HashMap locks = new HashMap();
	/**
	 * Serializes generateRequestDataDirectoryName so its sleep-then-read-clock sequence runs one
	 * caller at a time.
	 */
	protected Object generateLock = new Object();
	/**
	 * Time of the last cluster recheck in getRequestDataDirectoryWithUpdate; -1 means no check
	 * yet, so the first miss always checks.
	 */
	protected long lastReadUpdateCheckTime = -1;
	
	/**
	 * Leaves every path null, so the getters fall back to the WidgetsDataManager defaults, and
	 * neither loads the index nor registers gadgets.
	 */
	protected WidgetsDataCache()
	{
	}
	
	/**
	 * Only non-null paths override the defaults; load must run before init because init matches
	 * the loaded directory map against result files on disk.
	 */
	protected WidgetsDataCache(WidgetsDataCacheInitRequest initRequest)
	{
		if(initRequest.getGadgetsPath() != null)
			gadgetsPath = initRequest.getGadgetsPath();
		if(initRequest.getGadgetsDataPath() != null)
			gadgetsDataPath = initRequest.getGadgetsDataPath();
		if(initRequest.getGadgetsExportPath() != null)
			gadgetsExportPath = initRequest.getGadgetsExportPath();
		
		load();
		init(initRequest);
	}
	
	public File getGadgetsDir()
	{
		return new File(getGadgetsPath());
	}
	
	public File getGadgetsDataDir()
	{
		return new File(getGadgetsDataPath());
	}

	public File getGadgetsExportDir()
	{
		return new File(getGadgetsExportPath());
	}
	
	/**
	 * Creates a new FileWatcher on the index file on every call, then deserializes the index if
	 * the gadgets directory exists. If the file is missing it waits 100 ms and looks once more,
	 * since a concurrent store0 may be between its two renames. Read failures are logged and
	 * retried after 100 ms; if every attempt fails the current map is kept unchanged.
	 */
	protected void load()
	{
		File gadgetsDir = getGadgetsDir();
		File cacheFile = new File(gadgetsDir, CACHE_FILE);
		fileWatcher = new FileWatcher(cacheFile);
		if(gadgetsDir.exists() && gadgetsDir.isDirectory())
		{
			boolean exist = cacheFile.exists();
			if(!cacheFile.exists())
			{
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{
				}
				
				synchronized (this)
				{
					exist = cacheFile.exists();	
				}
			}
			
			if(exist)
			{
				FileInputStream fis = null;
				ObjectInputStream ois = null;
				// Cluster nodes get 5 attempts because another node may be rewriting the file; a
				// single node gets 2.
				int maxReadAttempts = Configuration.getInstance().isCluster() ? 5 : 2;
				int currentAttemp = 0;
				int sleepIntervalBetweenReads = 100;
				boolean read = false;
				
				while(!read && currentAttemp < maxReadAttempts)
				{
					try
					{
						fis = new FileInputStream(cacheFile);
						ois = new ObjectInputStream(fis);
						HashMap keysToDirectories = (HashMap)ois.readObject();
						read = true;
						
						// The whole map reference is swapped under the instance lock so
						// synchronized readers see either the old map or the new one, never a
						// partial one.
						synchronized (this)
						{
							requestKeysToDirectories = keysToDirectories;
						}
					} catch (Exception e)
					{
						log.error("Failed to load gadgets cache information from " + cacheFile, e);
						try
						{
							Thread.sleep(sleepIntervalBetweenReads);
						} catch (InterruptedException e1)
						{
						}
					} finally
					{
						currentAttemp++;
						
						// Closing the ObjectInputStream also closes the FileInputStream beneath
						// it; the stream is closed directly only when the object stream could not
						// be built over it.
						if(ois != null)
						{
							try
							{
								ois.close();
							} catch (IOException e)
							{
								log.error("Failed to close gadgets cache information file " + cacheFile, e);
							}
						} else if(fis != null)
						{
							try
							{
								fis.close();
							} catch (IOException e)
							{
								log.error("Failed to close gadgets cache information file " + cacheFile, e);
							}	
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when not clustered or when the gadgets directory cannot be created. Otherwise
	 * tries up to 3 times, 100 ms apart, to take a lock file derived from the index file's path;
	 * if all three fail it also returns null and callers carry on without the lock.
	 */
	protected ZalmerioFileLock createClusterLock()
	{
		if(!Configuration.getInstance().isCluster())
			return null;
		
		File gadgetsDir = getGadgetsDir();
		if((!gadgetsDir.exists() && !gadgetsDir.mkdirs()))
			return null;
		
		File cacheFile = new File(gadgetsDir, CACHE_FILE);
		
		int currentAttemp = 0;
		int sleepIntervalBetweenReads = 100;
		boolean read = false;
		ZalmerioFileLock zalmerioFileLock = null;
		
		while(!read && currentAttemp < 3)
		{
			try
			{
				zalmerioFileLock = ZalmerioFileLock.createLockFile(cacheFile.getAbsolutePath());
				read = true;
			} catch (Exception e)
			{
				try
				{
					Thread.sleep(sleepIntervalBetweenReads);
				} catch (InterruptedException e1)
				{
				}
			} finally
			{
				currentAttemp++;
			}
		}
		return zalmerioFileLock;
	}
	
	/**
	 * Pass false when the caller already holds the cluster lock, as getRequestDataDirectory and
	 * createRequestsDataDirectories do; the lock taken here is released in finally whatever store0
	 * returns.
	 */
	protected synchronized boolean store(boolean createLock)
	{
		ZalmerioFileLock zalmerioFileLock = createLock ? createClusterLock() : null;
		
		try
		{
			return store0();
		}finally
		{
			if(zalmerioFileLock != null)
			{
				ZalmerioFileLock.releaseFileLock(zalmerioFileLock);
			}
		}
	}
	
	/**
	 * Returns false when the gadgets directory cannot be created or serialization fails. The first
	 * write goes straight to the index file; later writes go to the .tmp file and are swapped in
	 * as the finally block closes the stream.
	 */
	protected synchronized boolean store0()
	{
		File gadgetsDir = getGadgetsDir();
		if((!gadgetsDir.exists() && !gadgetsDir.mkdirs()))
			return false;
		
		String tmpCacheFileName = CACHE_FILE + ".tmp";
		File tmpCacheFile = new File(gadgetsDir, tmpCacheFileName);
		String oldCacheFileName = CACHE_FILE + ".old";
		File oldCacheFile = new File(gadgetsDir, oldCacheFileName);
		
		
		File cacheFile = new File(gadgetsDir, CACHE_FILE);
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		boolean cacheFileExists = cacheFile.exists();
		boolean written = false;
		
		// Writing to a temporary file while a live index exists keeps a failed or partial write
		// from destroying the last good index.
		File file = cacheFileExists ? tmpCacheFile : cacheFile;
		try
		{
			try
			{
				fos = new FileOutputStream(file);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(requestKeysToDirectories);
				written = true;
				// The finally block below, including the close and the file swap, runs before this
				// true reaches the caller.
				return true;
			}catch (Exception e)
			{
				log.error("Failed to store gadgets cache information to " + cacheFile, e);
			} finally
			{
				if(oos != null)
				{
					try
					{
						oos.close();
					} catch (IOException e)
					{
						log.error("Failed to close gadgets cache file " + cacheFile, e);
					} finally
					{
						// Swap only when a live file existed, so the data went to .tmp, and the
						// write completed; the live file is renamed to .old first so it can be
						// restored.
						if(cacheFileExists && written && FileUtil.rename(cacheFile, oldCacheFile, true))
						{
							try
							{
								Thread.sleep(50);
							} catch (InterruptedException e)
							{
							}
							
							if(FileUtil.rename(tmpCacheFile, cacheFile, true))
							{
								try
								{
									Thread.sleep(50);
								} catch (InterruptedException e)
								{
								}
								try
								{
									FileUtil.deleteFile(oldCacheFile);
								} catch (Exception e)
								{
									log.error("Failed to delete file " + oldCacheFileName, e);
								}
							}
							else
							{
								// The .tmp rename failed, so the previous index is moved back from
								// .old to remain the live file.
								FileUtil.rename(oldCacheFile, cacheFile, true);
							}
						}
							
						
					}
				}
				else if(fos != null)
				{
					try
					{
						fos.close();
					} catch (IOException e)
					{
						log.error("Failed to close gadgets cache file " + cacheFile, e);
					}finally
					{
						if(cacheFileExists && written && FileUtil.rename(cacheFile, oldCacheFile, true))
						{
							try
							{
								Thread.sleep(50);
							} catch (InterruptedException e)
							{
							}
							
							if(FileUtil.rename(tmpCacheFile, cacheFile, true))
							{
								try
								{
									Thread.sleep(50);
								} catch (InterruptedException e)
								{
								}
								try
								{
									FileUtil.deleteFile(oldCacheFile);
								} catch (Exception e)
								{
									log.error("Failed to delete file " + oldCacheFileName, e);
								}
							}
							else
							{
								FileUtil.rename(oldCacheFile, cacheFile, true);
							}
						}
					}
				}
			}
			return false;
		} catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Registers the gadget-to-key mappings of each given dashboard, taking user gadgets, system
	 * gadgets or both according to the request flags. It then walks the loaded index and, for each
	 * key whose result file exists, seeds a wrapper from that file's last-modified time.
	 */
	protected void init(WidgetsDataCacheInitRequest initRequest)
	{
		WidgetsView[] dashboards = initRequest.getDashboards();
		
		if(dashboards != null)
		{
			PortalGadget[] gadgets = null;
			for(int i = 0; i < dashboards.length; i++)
			{
				PortalGadget[] containerGadgets = null;
				PortalGadget[] uiInputsGadgets = null;
				gadgets = null;
				
				if(initRequest.isIncludeUserGadget())
					containerGadgets = dashboards[i].getAllGadgets(true, false, false, true);
				if(initRequest.isIncludeSystemGadget())
					uiInputsGadgets = dashboards[i].getAllGadgets(false, true, true, true);
				
				// When both flags are set, user gadgets come first in the merged array, followed
				// by system gadgets.
				if(containerGadgets != null && uiInputsGadgets != null)
				{
					gadgets = new PortalGadget[containerGadgets.length + uiInputsGadgets.length];
					System.arraycopy(containerGadgets, 0, gadgets, 0, containerGadgets.length);
					System.arraycopy(uiInputsGadgets, 0, gadgets, containerGadgets.length, uiInputsGadgets.length);
				}
				else if(containerGadgets != null)
				{
					gadgets = containerGadgets;
				}
				else if(uiInputsGadgets != null)
				{
					gadgets = uiInputsGadgets;
				}
				
				if(gadgets != null)
				{
					for(int j = 0; j < gadgets.length; j ++)
					{
						String gadgetId = gadgets[j].getId();
						WidgetDataHandlerRequest widgetDataHandlerRequest = gadgets[j].getWidgetDataHandlerRequest();
						// Gadgets without a data handler request have no key to cache under and
						// are skipped.
						if(widgetDataHandlerRequest != null)
						{
							String requestKey = widgetDataHandlerRequest.getKey();
							addRequestKey(gadgetId, requestKey);
						}
					}
				}
			}
		
			List nonCachedRequestKeys = new LinkedList();
			synchronized (this)
			{
				
				Iterator it = requestKeysToDirectories.entrySet().iterator();
				while(it.hasNext())
				{
					Map.Entry entry = (Map.Entry)it.next();
					String requestKey = (String)entry.getKey();
					String requestDataDirectoryName = (String)entry.getValue();
					File requestDataDirectory = new File(getGadgetsDataDir(), requestDataDirectoryName);
					File requestDataFile = new File(requestDataDirectory, "gadgetResult.ser");
					if(requestDataFile.exists())
					{
						WidgetsDataCacheRequestWrapper currWrapper = getRequestWrapper(requestKey);
						long requestDataFileLastModified = requestDataFile.lastModified();
						// A wrapper is replaced only when the file is newer; for example, a
						// wrapper with resultTimestamp 1000 and a file modified at 2000 gets a new
						// wrapper with both timestamps set to 2000, while a file modified at 1000
						// keeps the existing one.
						if(currWrapper == null || currWrapper.resultTimestamp < requestDataFileLastModified)
						{
							WidgetsDataCacheRequestWrapper wrapper = new WidgetsDataCacheRequestWrapper(requestKey);
							wrapper.requestTimestamp = requestDataFileLastModified;
							wrapper.resultTimestamp = requestDataFileLastModified;
							addRequestWrapper(wrapper);
						}
					}
					else
					{
						nonCachedRequestKeys.add(requestKey);
					}
				}
			}
			
		}
	}

	public String getGadgetsPath()
	{
		// A null path field falls back to the WidgetsDataManager default, as do the other two
		// getters.
		return gadgetsPath == null ? WidgetsDataManager.GADGETS_PATH : gadgetsPath;
	}

	public void setGadgetsPath(String gadgetsPath)
	{
		this.gadgetsPath = gadgetsPath;
	}

	public String getGadgetsDataPath()
	{
		return gadgetsDataPath == null ? WidgetsDataManager.GADGETS_DATA_PATH : gadgetsDataPath;
	}

	public void setGadgetsDataPath(String gadgetsDataPath)
	{
		this.gadgetsDataPath = gadgetsDataPath;
	}

	public String getGadgetsExportPath()
	{
		return gadgetsExportPath == null ? WidgetsDataManager.GADGETS_EXPORT_PATH : gadgetsExportPath;
	}

	public void setGadgetsExportPath(String gadgetsExportPath)
	{
		this.gadgetsExportPath = gadgetsExportPath;
	}
	
	/**
	 * Collects the directory names used by all portal gadgets of every deployed dashboard, then
	 * scans the data directory for subdirectories not in that set. Any unreferenced directory
	 * older than UNUSED_DIRECTORIES_GRACE is removed, through the index when some key maps to it,
	 * or deleted straight from disk when none does.
	 */
	public void removeGadgets()
	{
		WidgetsView[] dashboards = AppsManager.getInstance().getAllDeployDashboards();
		
		HashMap cachedRequestsDirs = new HashMap();
		
		if(dashboards != null)
		{
			for(int i = 0; i < dashboards.length; i++)
			{
				WidgetsViewContainer container = dashboards[i].getContainer();
				if(container instanceof PortalWidgetsViewContainer)
				{
					PortalGadget[] gadgets = ((PortalWidgetsViewContainer)container).getAllGadgets(true);
					if(gadgets != null)
					{
						for(int j = 0; j < gadgets.length; j++)
						{
							WidgetDataHandlerRequest widgetDataHandlerRequest = gadgets[j].getWidgetDataHandlerRequest();
							if(widgetDataHandlerRequest != null)
							{
								String requestKey = widgetDataHandlerRequest.getKey();
								String requestDataDirectoryName = getRequestDataDirectory(requestKey);
								if(requestDataDirectoryName != null)
								{
									WidgetsDataCacheRequestWrapper wrapper = getRequestWrapper(requestKey);
									// Keys of this map are directory names; only key membership is
									// tested in the scan below.
									cachedRequestsDirs.put(requestDataDirectoryName , wrapper);
								}
							}
						}
					}
				}
			}
		
			synchronized (this)
			{
				File requestsDataParentDirectory = getGadgetsDataDir();
				if(requestsDataParentDirectory.exists() && requestsDataParentDirectory.isDirectory())
				{
					File[] requestDataDirectories = requestsDataParentDirectory.listFiles();
					if(requestDataDirectories != null && requestDataDirectories.length > 0)
					{
						for(int i = 0; i < requestDataDirectories.length; i++)
						{
							if(!cachedRequestsDirs.containsKey(requestDataDirectories[i].getName()))
							{
								long lastModified = requestDataDirectories[i].lastModified();
								// With a grace of one day, a directory last modified 30 hours ago
								// is removed, while one modified 20 hours ago stays.
								if(System.currentTimeMillis() - lastModified > UNUSED_DIRECTORIES_GRACE)
								{
									String requestKey = getRequestKeyByDirectory(requestDataDirectories[i].getName());
									if(requestKey != null)
									{
										// removeDataDirectoryByRequestKey deletes the directory
										// only while no gadget is still mapped to the key; the
										// index entry and the gadget mappings are then dropped
										// regardless.
										removeDataDirectoryByRequestKey(requestKey);
										removeRequestDataDirectory(requestKey);
										removeRequestKeyGadgets(requestKey);
									}
									else
									{
										File requestDataDirectory = new File(getGadgetsDataDir(), requestDataDirectories[i].getName());
										try
										{
											FileUtil.deleteFile(requestDataDirectory);
										} catch (IOException e)
										{
											log.error("Failed to remove request data directory " + requestDataDirectory, e);
										}	
									}
								}
							}
						}
					}
				}
				
			}
		}
		
	}
	
	/**
	 * Linear scan of the index for the first entry whose directory value ends with the given name,
	 * in the HashMap's iteration order; not synchronized itself, so callers hold the instance
	 * lock, as removeGadgets does.
	 */
	protected String getRequestKeyByDirectory(String requestDataDirectoryName)
	{
		Iterator it = requestKeysToDirectories.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String dirName = (String)entry.getValue();
			if(dirName != null && dirName.endsWith(requestDataDirectoryName))
				return (String)entry.getKey();
		}
		
		return null;
	}
	
	/**
	 * True as soon as a directory name is assigned, even if no result file has been written yet.
	 */
	protected synchronized boolean requestDataCached(String requestKey)
	{
		return requestKeysToDirectories.containsKey(requestKey);
	}
	
	public synchronized String getRequestDataDirectory(String requestKey)
	{
		return (String)requestKeysToDirectories.get(requestKey);
	}
	
	/**
	 * On a miss in cluster mode, another node may have assigned the directory since the last load,
	 * so the index file is rechecked, at most once per READ_RECHECK_TIME. With the default 5000, a
	 * miss 3000 ms after the last check only repeats the lookup, while a miss 6000 ms after
	 * reloads the index if it changed.
	 */
	public String getRequestDataDirectoryWithUpdate(String requestKey)
	{
		String result = getRequestDataDirectory(requestKey);
		if(result == null)
		{
			//for cluster:
			if(Configuration.getInstance().isCluster() && (lastReadUpdateCheckTime == -1 || System.currentTimeMillis() - lastReadUpdateCheckTime > READ_RECHECK_TIME))
			{
				lastReadUpdateCheckTime = System.currentTimeMillis();
				if(fileWatcher != null && fileWatcher.isFileChanged(true))
					load();
			}
			
			result = getRequestDataDirectory(requestKey);
		}
		
		return result;
	}
	
	/**
	 * Returns null on a miss when createIfNotExists is false. Otherwise, while holding both the
	 * instance lock and the cluster lock, reloads a changed index to pick up a name another node
	 * assigned, and only if the key is still absent generates a new name and writes the index.
	 */
	public synchronized String getRequestDataDirectory(String requestKey, boolean createIfNotExists)
	{
		String result = (String)requestKeysToDirectories.get(requestKey);
		if(result == null && createIfNotExists)
		{
			ZalmerioFileLock zalmerioFileLock = createClusterLock(); 
			try
			{
			
				if(fileWatcher != null && fileWatcher.isFileChanged(true))
				{
					load();
					result = (String)requestKeysToDirectories.get(requestKey);
					if(result != null)
						return result;
				}
				
				result = generateRequestDataDirectoryName();
				
				addRequestDataFileName(requestKey, result);
				// false because the cluster lock is already held here.
				store(false);
			}finally
			{
				if(zalmerioFileLock != null)
					ZalmerioFileLock.releaseFileLock(zalmerioFileLock);
			}
		}
		return result;
	}
	
	/**
	 * Assigns directory names to many keys with at most one cluster lock and one index write. Keys
	 * already mapped are filtered out first, so nothing is locked or written when all are known.
	 */
	public void createRequestsDataDirectories(Collection<String> keys)
	{
		if(keys == null || keys.isEmpty())
			return;
		
		Set<String> set = new HashSet<String>();
		synchronized (this)
		{
			for(String key : keys)
			{
				if(!requestKeysToDirectories.containsKey(key))
				{
					set.add(key);
				}
			}
			
			if(set.isEmpty())
				return;
			
			ZalmerioFileLock zalmerioFileLock = createClusterLock(); 
			try
			{
				if(fileWatcher != null && fileWatcher.isFileChanged(true))
				{
					load();
				}
				
				boolean needToStore = false;
				for(String key : set)
				{
					// Checked again because the reload above may already have brought in a name
					// assigned by another node.
					if(!requestKeysToDirectories.containsKey(key))
					{
						String result = generateRequestDataDirectoryName();
						addRequestDataFileName(key, result);
						needToStore = true;
					}
				}
				
				if(needToStore)
					store(false);
				
			}finally
			{
				if(zalmerioFileLock != null)
					ZalmerioFileLock.releaseFileLock(zalmerioFileLock);
			}
		}
	}
	
	protected synchronized String removeRequestDataDirectory(String requestKey)
	{
		return (String)requestKeysToDirectories.remove(requestKey);
	}
	
	protected synchronized void addRequestDataFileName(String requestKey, String gadgetDataFileName)
	{
		requestKeysToDirectories.put(requestKey, gadgetDataFileName);
	}
	
	public synchronized String getRequestkey(String gadgetId)
	{
		return (String)gadgetsToRequestKeys.get(gadgetId);
	}
	
	/**
	 * Returns the key the gadget was mapped to, or null. A key whose gadget list becomes empty is
	 * removed from requestKeysToGadgets, so getGadgetsByRequestKey then returns null rather than
	 * an empty list.
	 */
	protected synchronized String removeRequestkey(String gadgetId)
	{
		String requestKey = (String)gadgetsToRequestKeys.remove(gadgetId);
		if(requestKey != null)
		{
			List gadgets = (List)requestKeysToGadgets.get(requestKey);
			if(gadgets != null)
			{
				gadgets.remove(gadgetId);
				if(gadgets.isEmpty())
				{
					requestKeysToGadgets.remove(requestKey);
				}
			}
		}
		
		return requestKey;
	}
	
	/**
	 * Does nothing when the gadget already maps to this key; the contains check keeps a gadget id
	 * from appearing twice in a key's list.
	 */
	protected synchronized void addRequestKey(String gadgetId, String requestKey)
	{
		String currRequestKey = getRequestkey(gadgetId);
		if(currRequestKey == null || !currRequestKey.equals(requestKey))
		{
			gadgetsToRequestKeys.put(gadgetId, requestKey);
			List gadgets = (List)requestKeysToGadgets.get(requestKey);
			if(gadgets == null)
			{
				gadgets = new LinkedList();
				requestKeysToGadgets.put(requestKey, gadgets);
			}
			
			if(!gadgets.contains(gadgetId))
				gadgets.add(gadgetId);
		}
	}
	
	/**
	 * Returns the map's own list instance, or null when no gadget uses the key.
	 */
	public synchronized List getGadgetsByRequestKey(String requestKey)
	{
		return (List)requestKeysToGadgets.get(requestKey);
	}
	
	/**
	 * Drops the key's gadget list and the forward mapping of every gadget in it.
	 */
	protected synchronized void removeRequestKeyGadgets(String requestKey)
	{
		List gadgets = (List)requestKeysToGadgets.remove(requestKey);
		if(gadgets != null)
		{
			for(int i = 0; i < gadgets.size(); i++)
			{
				String gadgetId = (String)gadgets.get(i);
				gadgetsToRequestKeys.remove(gadgetId);
			}
		}
	}
	
	protected synchronized WidgetsDataCacheRequestWrapper getRequestWrapper(String requestKey)
	{
		return (WidgetsDataCacheRequestWrapper)requestWrappers.get(requestKey);
	}
	
	/**
	 * The clone lets callers read a wrapper's fields without racing the in-place updates made by
	 * updateRequestWrapper and getWidgetData.
	 */
	public synchronized WidgetsDataCacheRequestWrapper getRequestWrapperCopy(String requestKey) throws Exception
	{
		WidgetsDataCacheRequestWrapper result = (WidgetsDataCacheRequestWrapper)requestWrappers.get(requestKey);
		return result == null ? null : (WidgetsDataCacheRequestWrapper)result.clone();
	}
	
	/**
	 * The wrapper with the newer requestTimestamp wins; for example, a stored wrapper at 1000 is
	 * overwritten by one at 1500, while one at 900 or 1000 is ignored. Fields are copied into the
	 * existing instance so anyone holding that instance sees the update.
	 */
	public synchronized void updateRequestWrapper(WidgetsDataCacheRequestWrapper wrapper) throws Exception
	{
		WidgetsDataCacheRequestWrapper previousWrapper = getRequestWrapper(wrapper.getRequestKey());
		if(previousWrapper == null)
			addRequestWrapper(wrapper);
		else if(previousWrapper.requestTimestamp < wrapper.requestTimestamp)
		{
			previousWrapper.requestKey = wrapper.getRequestKey();
			previousWrapper.requestTimestamp = wrapper.getRequestTimestamp();
			previousWrapper.resultTimestamp = wrapper.getResultTimestamp();
			previousWrapper.avgRunningTime = wrapper.getAvgRunningTime();
			previousWrapper.runningTimeWeight = wrapper.getRunningTimeWeight();
		}
		
	}
	
	protected synchronized void addRequestWrapper(WidgetsDataCacheRequestWrapper wrapper)
	{
		requestWrappers.put(wrapper.requestKey, wrapper);
	}
	
	protected synchronized void removeRequestWrapper(String requestKey)
	{
		requestWrappers.remove(requestKey);
	}
	
	/**
	 * Returns the cached UIDataResult for the request's key, or null with a cache-result marker on
	 * the request: NO_DATA when no directory or result file exists, EXPIRED when the data is too
	 * old. The persisted timings refresh the in-memory wrapper on every successful read; read
	 * failures are logged and give null.
	 */
	public UIDataResult getWidgetData(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		if(widgetDataHandlerRequest == null)
			return null;
		
		String requestKey = widgetDataHandlerRequest.getKey();
		if(requestKey != null)
		{
			Object lock = new Object();
			
			synchronized (locks)
			{
				// The Object created above is replaced here by the entry in locks or by the
				// interned key.
				lock = locks.get(requestKey);
				if(lock == null)
				{
					// intern returns one canonical String per distinct key, so equal keys share
					// this monitor even after the entry is removed from locks.
					lock = requestKey.intern();
					locks.put(lock, lock);
				}
			}
			
			synchronized (lock)
			{
				String requestDataDirectoryName = getRequestDataDirectoryWithUpdate(requestKey);
				if(requestDataDirectoryName != null)
				{
					File gadgetDataDirectory = new File(getGadgetsDataDir(), requestDataDirectoryName);
					File gadgetDataFile = new File(gadgetDataDirectory, "gadgetResult.ser");
					
					if(gadgetDataFile.exists())
					{
						FileInputStream fis = null;
						ObjectInputStream ois = null;
						UIDataResult result = null;
						try
						{
							fis = new FileInputStream(gadgetDataFile);
							ois = new ObjectInputStream(fis);
							WidgetDataPersistancy persistancy = (WidgetDataPersistancy)ois.readObject();
							if(persistancy != null)
							{
								WidgetsDataCacheRequestWrapper wrapper = getRequestWrapper(requestKey);
								if(wrapper == null)
								{
									wrapper = new WidgetsDataCacheRequestWrapper(requestKey);
									updateWrapperFromWidgetDataPersistancy(wrapper, persistancy);
									addRequestWrapper(wrapper);
								}else
								{
									updateWrapperFromWidgetDataPersistancy(wrapper, persistancy);
								}
								Object data = persistancy.getData();
							
								if(data instanceof UIDataResult)
								{
									UIDataResult uiDataResult = (UIDataResult)data;
									// Only a true value is copied onto the request; a false one
									// leaves the request's setting unchanged.
									if(uiDataResult.isAllowItemClick())
										widgetDataHandlerRequest.setAllowItemClick(uiDataResult.isAllowItemClick());
									
									
									long resultTime = uiDataResult.getResultTimestamp();
									if(resultTime != -1)
									{
										ZalmeRioWidgetsConfiguration widgetsConf = ZalmeRioWidgetsConfiguration.getInstance();
										
										long expirationPeriod = widgetsConf.getQueryExpirationPeriod(widgetDataHandlerRequest);
										
										// Expiry is checked only when both the result time and the
										// configured expiration period are set, that is not -1.
										if(expirationPeriod != -1)
										{
											if(WidgetsDataHelper.cachedDataExpired(resultTime, widgetDataHandlerRequest))
											{
												long latency = widgetsConf.getExecutionTimesLatency();
												String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
												SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
												String resultTimeStr = sdf.format(new Date(resultTime));
												String expirationPeriodStr = DateUtil.formatTime(expirationPeriod);
												String latencyStr = latency > 0 ? DateUtil.formatTime(latency) : "";
												
												AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
														SystemUserConext.getSystemUserContext(), 
														"WIDGETS", 
														"widget data cache", 
														"WIDGETS", 
														"widget data expired, request key=" + requestKey + ", result time=" + resultTimeStr + ", expiration period=" + expirationPeriodStr + ", latencyStr=" + latencyStr);
												
												widgetDataHandlerRequest.setGadgetCacheResultInfo(WidgetDataHandlerRequest.GadgetCacheResultInfo.EXPIRED);
												// Returning here still runs the finally block below,
												// which closes the stream and removes the lock
												// entry.
												return null;
											}
											
											UserContext uiUserContext = widgetDataHandlerRequest.getUiUserContext();
											TimeZone timeZone = null;
											
											if(uiUserContext != null)
											{
												String timeZoneId = uiUserContext.getTimeZoneId();
												
												if(timeZoneId != null)
												{
													timeZone = TimeZone.getTimeZone(timeZoneId);
													
													if(timeZone != null)
													{
														// Shifts the result to the user's time zone; this
														// happens only when an expiration period is
														// configured.
														uiDataResult.adjustToTimeZone(timeZone);
													}
												}
											}
										}
									}
									
									// Records when the data was last served.
									wrapper.dataConsumptionTime = System.currentTimeMillis();
									result = uiDataResult;
								}
							
							}
						}catch (Exception e)
						{
							log.error("Failed to load gadget data from " + gadgetDataFile + ", request key = " + requestKey, e);
						} finally
						{
							if(ois != null)
							{
								try
								{
									ois.close();
								} catch (IOException e)
								{
									log.error("Failed to close gadget data file " + gadgetDataFile + ", request key = " + requestKey, e);
								}
							} 
							else if(fis != null)
							{
								try
								{
									fis.close();
								} catch (IOException e)
								{
									widgetDataHandlerRequest.setGadgetCacheResultInfo(WidgetDataHandlerRequest.GadgetCacheResultInfo.ERROR);
									log.error("Failed to close gadget data file " + gadgetDataFile + ", request key = " + requestKey, e);
								}	
							}
							// Removed on every path through the read, so locks does not grow with
							// the number of distinct keys.
							synchronized (locks)
							{
								locks.remove(lock);
							}
							
						}
					
						return result;
					}
					else
					{
						widgetDataHandlerRequest.setGadgetCacheResultInfo(WidgetDataHandlerRequest.GadgetCacheResultInfo.NO_DATA);
					}
				}
				else
				{
					widgetDataHandlerRequest.setGadgetCacheResultInfo(WidgetDataHandlerRequest.GadgetCacheResultInfo.NO_DATA);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns true when there is nothing to store. A non-empty list of gadget ids takes precedence
	 * over the single gadget id, and false is returned when the request carries neither.
	 */
	public boolean storeGadgetData(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult widgetData)
	{
		if(widgetDataHandlerRequest == null || widgetData == null)
			return true;
	
		String gadgetId = widgetDataHandlerRequest.getGadgetId();
		List gadgetIds = widgetDataHandlerRequest.getGadgetIds();
		if(gadgetIds != null && !gadgetIds.isEmpty())
		{
			return storeGadgetData(widgetDataHandlerRequest, widgetData, (String[])gadgetIds.toArray(new String[gadgetIds.size()]));
		}
		else if(gadgetId != null)
		{
			return storeGadgetData(widgetDataHandlerRequest, widgetData, new String[]{gadgetId});
		}
		
		return false;
	}
	
	/**
	 * Hook for subclasses; returning false makes storeGadgetKey map the gadget to the new key
	 * without dropping its previous key or directory.
	 */
	protected boolean needToRemovePrevKey()
	{
		return true;
	}
	
	/**
	 * Example: gadget g mapped to k1 and now stored under k2 is removed from k1, k1's directory is
	 * deleted if no other gadget still uses it, and g is mapped to k2; stored again under k1,
	 * nothing changes.
	 */
	protected void storeGadgetKey(String gadgetId, String requestKey)
	{
		String prevRequestKey = getRequestkey(gadgetId);
		boolean addRequestKey = true;
		if(prevRequestKey != null && needToRemovePrevKey())
		{
			if(!prevRequestKey.equals(requestKey))
			{
				removeRequestkey(gadgetId);
				removeDataDirectoryByRequestKey(prevRequestKey);
			}
			else
			{
				addRequestKey = false;
			}
		}
		
		if(addRequestKey)
			addRequestKey(gadgetId, requestKey);
	}
	
	/**
	 * Maps each gadget id to the key, obtains or allocates the key's directory and creates it,
	 * then, only when USE_CACHE is set, updates the wrapper and writes the result file. Returns
	 * true once the directory exists, even if writing failed or was skipped, true when ids or key
	 * are null, and false only when the directory cannot be created.
	 */
	public boolean storeGadgetData(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult widgetData, String[] gadgetIds)
	{
		String requestKey = widgetDataHandlerRequest.getKey();
		if(gadgetIds != null && requestKey != null)
		{
			Object lock = new Object();
			synchronized (locks)
			{
				lock = locks.get(requestKey);
				if(lock == null)
				{
					lock = requestKey.intern();
					locks.put(lock, lock);
				}
			}
			
			// Per-key lock: the canonical String instance for the key sits in locks as key and
			// value, so concurrent callers with an equal key synchronize on the same instance.
			synchronized (lock)
			{
				if(gadgetIds != null)
					for(String gadgetId : gadgetIds)
					{
						storeGadgetKey(gadgetId, requestKey);
					}
				
				String requestDataDirectoryName = getRequestDataDirectory(requestKey);
				boolean updateRequestDataDirectoryName = false;
				if(requestDataDirectoryName == null)
				{
					// Allocating goes through the request's own cached name first and otherwise
					// through getRequestDataDirectory with creation, which writes the index.
					requestDataDirectoryName = getRequestDataDirectoryName(widgetDataHandlerRequest);
				}
				
				File requestDataDirectory = new File(getGadgetsDataDir(), requestDataDirectoryName);
				if(requestDataDirectory.exists() || requestDataDirectory.mkdirs())
				{
					String persistanceTmpFileName = "gadgetResult.ser.tmp";
					File tmpRequestDataFile = new File(requestDataDirectory, persistanceTmpFileName);
					
					String persistanceOldFileName = "gadgetResult.ser.old";
					File oldRequestDataFile = new File(requestDataDirectory, persistanceOldFileName);
					
					File requestDataFile = new File(requestDataDirectory, "gadgetResult.ser");
					boolean requestDataFileExists = requestDataFile.exists();
					
					FileOutputStream fos = null;
					ObjectOutputStream oos = null;
					long requestTimestamp = widgetData.getRequestTimestamp();
					long avgRunningTime = widgetData.getRunningTime();
					
					WidgetsDataCacheRequestWrapper wrapper = null;
					boolean written = false;
					try
					{
						if(USE_CACHE)
						{
							wrapper = getRequestWrapper(requestKey);
							if(wrapper == null)
							{
								wrapper = new WidgetsDataCacheRequestWrapper(requestKey);
								addRequestWrapper(wrapper);
							}
							
							if(!widgetDataHandlerRequest.isSystem())
							{
							}
							
							wrapper.requestTimestamp = widgetData.getRequestTimestamp();
							wrapper.resultTimestamp = widgetData.getResultTimestamp();
							int runningTimeWeight = wrapper.runningTimeWeight;
							avgRunningTime = wrapper.avgRunningTime;
							// Running mean weighted by the number of samples, in long arithmetic;
							// for example avg 200 with weight 3 and a new run of 400 gives (600 +
							// 400) / 4 = 250, and the weight becomes 4.
							avgRunningTime = (avgRunningTime * runningTimeWeight + widgetData.getRunningTime()) / (runningTimeWeight + 1);
							
							wrapper.avgRunningTime = avgRunningTime;
							
							wrapper.runningTimeWeight = runningTimeWeight + 1;
							
							// Same temp-then-swap scheme as store0: an existing result file is
							// only replaced after the new one is fully written.
							if(requestDataFileExists)
							{
								fos = new FileOutputStream(tmpRequestDataFile);
								oos = new ObjectOutputStream(fos);
							}
							else
							{
								fos = new FileOutputStream(requestDataFile);
								oos = new ObjectOutputStream(fos);
							}
								
							WidgetDataPersistancy persistancy = new WidgetDataPersistancy();
							persistancy.setData(widgetData);
							updateWidgetDataPersistancyFromWrapper(persistancy, wrapper);
							oos.writeObject(persistancy);
							written = true;
						}
						
					}catch (Exception e)
					{
						log.error("Failed to store request data to file " + requestDataFile + ", request key = " + requestKey, e);
					} finally
					{
						
						
						if(oos != null)
						{
							try
							{
								oos.close();
							} catch (IOException e)
							{
								log.error("Failed to close request data file " + requestDataFile + ", request key = " + requestKey, e);
							} finally
							{
								if(requestDataFileExists && written && FileUtil.rename(requestDataFile, oldRequestDataFile, true))
								{
									try
									{
										Thread.sleep(50);
									} catch (InterruptedException e)
									{
									}
									
									if(FileUtil.rename(tmpRequestDataFile, requestDataFile, true))
									{
										try
										{
											Thread.sleep(50);
										} catch (InterruptedException e)
										{
										}
										
										try
										{
											FileUtil.deleteFile(oldRequestDataFile);
										} catch (Exception e)
										{
											log.error("Failed to delete file " + oldRequestDataFile, e);
										}
									}
									else
									{
										FileUtil.rename(oldRequestDataFile, requestDataFile, true);
									}
								}
							}
							
							// Setting the file time to the request time lets init, which seeds
							// wrapper timestamps from the file's last-modified time, recover the
							// request time after a restart.
							if(requestTimestamp > 0)
								requestDataFile.setLastModified(requestTimestamp);
						}
						else if(fos != null)
						{
							try
							{
								fos.close();
							} catch (IOException e)
							{
								log.error("Failed to close request data file " + requestDataFile + ", request key = " + requestKey, e);
							} finally
							{
								
								if(requestDataFileExists && written && FileUtil.rename(requestDataFile, oldRequestDataFile, true))
								{
									try
									{
										Thread.sleep(50);
									} catch (InterruptedException e)
									{
									}
									
									if(FileUtil.rename(tmpRequestDataFile, requestDataFile, true))
									{
										try
										{
											Thread.sleep(50);
										} catch (InterruptedException e)
										{
										}
										try
										{
											FileUtil.deleteFile(oldRequestDataFile);
										} catch (Exception e)
										{
											log.error("Failed to delete file " + oldRequestDataFile, e);
										}
									}
									else
									{
										FileUtil.rename(oldRequestDataFile, requestDataFile, true);
									}
								}
							}
							if(requestTimestamp > 0)
								requestDataFile.setLastModified(requestTimestamp);
						}
						
						// The entry is removed once this call ends; later callers with an equal
						// key still lock the same canonical String.
						synchronized (locks)
						{
							locks.remove(lock);
						}
						
					}
						
					return true;
				}
			}
		
		}
		else
		{
			return true;
		}
	
		return false;
	}
	
	/**
	 * Copies the wrapper's timings into the persisted record so they travel with the result file.
	 */
	protected void updateWidgetDataPersistancyFromWrapper(WidgetDataPersistancy persistancy, WidgetsDataCacheRequestWrapper wrapper)
	{
		if(persistancy == null || wrapper == null)
			return;
		
		persistancy.setRequestKey(wrapper.requestKey);
		persistancy.setRequestTimestamp(wrapper.requestTimestamp);
		persistancy.setResultTimestamp(wrapper.resultTimestamp);
		persistancy.setAvgRunningTime(wrapper.avgRunningTime);
		persistancy.setRunningTimeWeight(wrapper.runningTimeWeight);
	}
	
	/**
	 * Inverse of the method above; used by getWidgetData so the wrapper reflects what the file
	 * says.
	 */
	protected void updateWrapperFromWidgetDataPersistancy(WidgetsDataCacheRequestWrapper wrapper, WidgetDataPersistancy persistancy)
	{
		if(persistancy == null || wrapper == null)
			return;
		
		wrapper.requestKey = persistancy.getRequestKey();
		wrapper.requestTimestamp =  persistancy.getRequestTimestamp();
		wrapper.resultTimestamp = persistancy.getResultTimestamp();
		wrapper.avgRunningTime = persistancy.getAvgRunningTime();
		wrapper.runningTimeWeight = persistancy.getRunningTimeWeight();
	}
	
	/**
	 * Names are the current millisecond clock as a decimal string, read after a 10 ms sleep under
	 * generateLock, so successive calls in one process get different values.
	 */
	protected String generateRequestDataDirectoryName()
	{
		synchronized (generateLock)
		{
			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e)
			{
			}
				
			return String.valueOf(System.currentTimeMillis());
		}
	}
	
	public void removeDashboard(WidgetsView dashboard)
	{
		removeDashboard(dashboard, false);
	}
	
	/**
	 * The isSystem flag chooses the same getAllGadgets arguments init uses for system or for user
	 * gadgets, so each call unregisters one of the two sets.
	 */
	public void removeDashboard(WidgetsView dashboard, boolean isSystem)
	{
		PortalGadget[] gadgets = null;
		
		if(isSystem)
			gadgets = dashboard.getAllGadgets(false, true, true, true);
		else
			gadgets = dashboard.getAllGadgets(true, false, false, true);
		
		if(gadgets != null)
		{
			for(int i = 0; i < gadgets.length; i++)
			{
				removeGadget(gadgets[i]);
			}
		}
	}
	
	/**
	 * The key's directory is deleted only if no other gadget is still mapped to it.
	 */
	public void removeGadget(PortalGadget gadget)
	{
		if(gadget != null)
		{
			String requestKey = removeRequestkey(gadget.getId());
			if(requestKey != null)
			{
				removeDataDirectoryByRequestKey(requestKey);
			}
		}
	}
	
	/**
	 * When the cached key differs from the gadget's current key, only the old mapping and its
	 * directory, if unused, are dropped; a gadget with no cached key is mapped to its request's
	 * key.
	 */
	public void updateGadget(PortalGadget gadget)
	{
		if(gadget != null)
		{
			String cachedRequestKey = getRequestkey(gadget.getId());
			WidgetDataHandlerRequest widgetHandlerDataRequest = gadget.getWidgetDataHandlerRequest();
			if(widgetHandlerDataRequest != null)
			{
				String widgetRequestKey = widgetHandlerDataRequest.getKey();
				if(cachedRequestKey != null)
				{
					if(widgetRequestKey != null && !widgetRequestKey.equals(cachedRequestKey))
					{
						removeRequestkey(gadget.getId());
						removeDataDirectoryByRequestKey(cachedRequestKey);
					}
				}
				else
				{
					addRequestKey(gadget.getId(), widgetRequestKey);
				}
			}
		}
	}
	
	/**
	 * Deletes the key's directory only when one is assigned and no gadget is mapped to the key;
	 * the index entry is removed in memory before the directory is deleted, and a failed delete is
	 * logged.
	 */
	protected void removeDataDirectoryByRequestKey(String requestKey)
	{
		String requestDataDirectoryName = null;
		List gadgets = null;
		synchronized (this)
		{
			requestDataDirectoryName = getRequestDataDirectory(requestKey);
			if(requestDataDirectoryName != null)
			{
				gadgets = getGadgetsByRequestKey(requestKey);
			}
		}
		
		if(requestDataDirectoryName != null && (gadgets == null || gadgets.isEmpty()))
		{
			removeRequestDataDirectory(requestKey);
			File requestDataDirectory = new File(getGadgetsDataDir(), requestDataDirectoryName);
			try
			{
				FileUtil.deleteFile(requestDataDirectory);
			} catch (IOException e)
			{
				log.error("Failed to remove request data directory " + requestDataDirectory + ", request key = " + requestKey, e);
			}
		}
	}
	
	/**
	 * The directory name is cached on the request object, so later calls with the same request
	 * skip the index lookup.
	 */
	public String getRequestDataDirectoryName(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		String requestKey = widgetDataHandlerRequest.getKey();
		String requestDataDirectoryName = widgetDataHandlerRequest.getDataDirectoryName();
		if(requestDataDirectoryName == null)
		{
			requestDataDirectoryName = getRequestDataDirectoryName(requestKey);
			widgetDataHandlerRequest.setDataDirectoryName(requestDataDirectoryName);
		}
		
		return requestDataDirectoryName;
	}
	
	/**
	 * Takes the creating path, with its cluster lock and index write, only when the key has no
	 * directory yet.
	 */
	public String getRequestDataDirectoryName(String requestKey)
	{
		String requestDataDirectoryName = getRequestDataDirectory(requestKey);
		if(requestDataDirectoryName == null)
		{
			synchronized (this)
			{
				requestDataDirectoryName = getRequestDataDirectory(requestKey, true);
			}
		}
		return requestDataDirectoryName;
	}

	/**
	 * -1 when the gadget, its data handler request or the key's wrapper is missing.
	 */
	public long getGadgetRequestTime(PortalGadget gadget)
	{
		long cachingTime = -1;
		if(gadget != null)
		{
			WidgetDataHandlerRequest widgetDataHandlerRequest = gadget.getWidgetDataHandlerRequest();
			if(widgetDataHandlerRequest != null)
				cachingTime = getRequestTime(widgetDataHandlerRequest.getKey());
		}
		
		return cachingTime;
	}
	
	/**
	 * -1 when no wrapper exists for the key; getResultTime and getAvgRunningTime follow the same
	 * rule.
	 */
	public long getRequestTime(String requestKey)
	{
		long requestTime = -1;
		WidgetsDataCacheRequestWrapper wrapper = getRequestWrapper(requestKey);
		if(wrapper != null)
			requestTime = wrapper.requestTimestamp;
		
		return requestTime;
	}
	
	public long getResultTime(String requestKey)
	{
		long resultTime = -1;
		WidgetsDataCacheRequestWrapper wrapper = getRequestWrapper(requestKey);
		if(wrapper != null)
			resultTime = wrapper.resultTimestamp;
		
		return resultTime;
	}
	
	/**
	 * Builds the path only; the file may not exist yet, and null means the key has no directory.
	 */
	public File getRequestDataFile(WidgetDataHandlerRequest widgetDataHandlerRequest, String requestKey)
	{
		String requestDataDirectoryName = getRequestDataDirectory(requestKey);
		if(requestDataDirectoryName == null)
			return null;
		
		File requestDataDirectory = new File(getGadgetsDataDir(), requestDataDirectoryName);
		return new File(requestDataDirectory, "gadgetResult.ser");
	}
	
	public long getRequestDataFileLastModified(WidgetDataHandlerRequest widgetDataHandlerRequest, String requestKey)
	{
		File requestDataFile = getRequestDataFile(widgetDataHandlerRequest, requestKey);
		if(requestDataFile != null && requestDataFile.exists())
			return requestDataFile.lastModified();
		
		return -1;
	}
	
	public long getAvgRunningTime(String requestKey)
	{
		long avgRunningTime = -1;
		WidgetsDataCacheRequestWrapper wrapper = getRequestWrapper(requestKey);
		if(wrapper != null)
			avgRunningTime = wrapper.avgRunningTime;
		
		return avgRunningTime;
	}
	/**
	 * Reloads the index when the file changed and re-reads the performance-printing flag; the
	 * dashboards argument is not read.
	 */
	public void checkForChanged(WidgetsView[] dashboards)
	{
		if(fileWatcher != null && fileWatcher.isFileChanged(true))
			load();
		
		PRINT_PERFORMANCE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance", false);
	}
	
	/**
	 * For message "load", info null and time 120 the audit text is "load in 120 ms ".
	 */
	protected void logPerfomance(String message, String info, long time)
	{
		if(message != null)
			AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Gadgets Cache", "SEARCH_ENGINE", message + " in " + time + " ms " + (info == null ? "" : (" with info " + info))));
	}
	
	/**
	 * Parameters for the cache constructor: which dashboards and which gadget kinds init
	 * registers, and path overrides, where null keeps the default.
	 */
	static class WidgetsDataCacheInitRequest
	{
		private WidgetsView[] dashboards;
		private boolean includeUserGadget;
		private boolean includeSystemGadget;
		private String gadgetsPath;
		private String gadgetsDataPath;
		private String gadgetsExportPath;
		
		public WidgetsView[] getDashboards()
		{
			return dashboards;
		}
		public void setDashboards(WidgetsView[] dashboards)
		{
			this.dashboards = dashboards;
		}
		public boolean isIncludeUserGadget()
		{
			return includeUserGadget;
		}
		public void setIncludeUserGadget(boolean includeUserGadget)
		{
			this.includeUserGadget = includeUserGadget;
		}
		public boolean isIncludeSystemGadget()
		{
			return includeSystemGadget;
		}
		public void setIncludeSystemGadget(boolean includeSystemGadget)
		{
			this.includeSystemGadget = includeSystemGadget;
		}
		public String getGadgetsPath()
		{
			return gadgetsPath;
		}
		public void setGadgetsPath(String gadgetsPath)
		{
			this.gadgetsPath = gadgetsPath;
		}
		public String getGadgetsDataPath()
		{
			return gadgetsDataPath;
		}
		public void setGadgetsDataPath(String gadgetsDataPath)
		{
			this.gadgetsDataPath = gadgetsDataPath;
		}
		public String getGadgetsExportPath()
		{
			return gadgetsExportPath;
		}
		public void setGadgetsExportPath(String gadgetsExportPath)
		{
			this.gadgetsExportPath = gadgetsExportPath;
		}
	}

	/**
	 * Returns the live map; since load replaces the field with a new map, a reference taken
	 * earlier stays the old instance.
	 */
	public HashMap getRequestKeysToDirectories()
	{
		return requestKeysToDirectories;
	}
}
