/*
 * Keeps a process-wide registry of script groups, each a subdirectory of the base scripts
 * directory or of a plugin's scripts directory. Every subdirectory not named "common" becomes a
 * ZalmerioScriptsGroupWrapper loaded with the text of the sibling "common" directory. A plugin
 * directory whose group key is already registered is attached to that group as an external group
 * and uses that group's common script. checkForChanged reloads groups and common text on a
 * background pool at most once per configured interval, and initDynamicSafeScript evaluates ad hoc
 * scripts in the restricted engine with the shared common text.
 */
package zalmerio.eye.util.script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.PluginInfo;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;

public class ZalmerioScriptEngine 
{
	/**
	 * Singleton built lazily by getInstance; init runs before the instance is published.
	 */
	protected static ZalmerioScriptEngine current = null;
	protected Logger log = Logger.getLogger(getClass());
	public static final String COMPLEX_GROUP_KEY = "complex";
	public static final String COMPLEX_FORMAT_GROUP_KEY = "complexFormats";
	public static final String GADGETS_POST_RESPONSE_GROUP_KEY = "gadgetsPostResponse";
	public static final String INPUT_VALIDATION_GROUP_KEY = "inputValidation";
	public static final String PATTERN_WIZARD_GROUP_KEY = "patternWizard";
	public static final String LISTENER_HANDLER_EXTRACTION_GROUP_KEY = "listenerHandlerExtraction";
	public static final String UTIL_KEY = "util";
	public static final String GADGETS_EXPORT_GROUP_KEY = "gadgetsExport";
	public static final String BRIDGE_SERVICE_GROUP_KEY = "bridgeService";
	public static final String DATA_MODEL_TRANSFORMERS_GROUP_KEY = "dataModelTransformers";
	public static final String LAYOUTS_GROUP_KEY = "layouts";
	public static final String CEP_ENRICHMENT_GROUP_KEY = "cepEnrichment";
	
	/**
	 * getGroupWrapper lowercases the key before looking it up here.
	 */
	protected HashMap<String,ZalmerioScriptsGroupWrapper> scriptsGroupsMap = new HashMap<String,ZalmerioScriptsGroupWrapper>();
	/**
	 * Common text of the directory loaded most recently; plugin loads overwrite it.
	 */
	protected String commonScript;
	/**
	 * Common text of the base directory, captured in init before plugins are loaded.
	 */
	protected String sharedCommonScript;
	protected long lastCheck = -1;
	protected long lastCommonModified = -1;
	
	
	public static ZalmerioScriptEngine getInstance()
	{
		if(current==null)
		{
			synchronized (ZalmerioScriptEngine.class) 
			{
				if(current==null)
				{
					ZalmerioScriptEngine temp = new ZalmerioScriptEngine();
					temp.init();
					current = temp;
				}
			}
			
		}
		return current;
	}
	
	/**
	 * The base directory must load first so that plugin groups with matching keys find an existing
	 * group to attach to.
	 */
	public void init()
	{
		init(Configuration.ZALMERIO_ROOT_PATH+"conf/ext/scripts");
		sharedCommonScript = commonScript;
		
		initPlugins();
	}
	
	public void initPlugins()
	{
		Map<PluginKey, PluginInfo> metatdatas = PluginManager.getInstance().getPluginsInfos();
		Collection<PluginInfo> col = metatdatas.values();
		for(PluginInfo value:col)
		{
			init(value.getConfigurationPath()+"/scripts",value.getPluginMetadata().getPluginKey());
		}
	}
	
	public void init(String directory)
	{
		init(directory,null);
	}
	
	public void init(String directory,PluginKey pluginKey)
	{
		File f = new File(directory);
		if(f.exists())
		{
			// Read only from the "common" subdirectory; if that subdirectory is missing, an empty
			// string is still assigned.
			commonScript = loadCommonScript(new File(f,"common"),null);
			File[] dirs = f.listFiles();
			if(dirs!=null)
			{
				for(int i=0;i<dirs.length;i++)
				{
					File file = dirs[i];
					if(!file.getName().equalsIgnoreCase("common"))
					{
						loadGroup(file, pluginKey);
					}
				}
			}
		}
		lastCheck = System.currentTimeMillis();
	}
	
	protected String loadCommonScript(File groupDir,String commonScript)
	{
		return loadCommonScript(groupDir,commonScript,lastCommonModified);
	}
	
	/**
	 * Concatenates every file in the directory, keeping line breaks. Read failures are logged and
	 * skipped.
	 */
	protected String loadCommonScript(File groupDir,String commonScript,long lastCommonModified)
	{
		StringBuffer buffer = new StringBuffer();
		// A non-null commonScript goes first, and the files follow in listFiles order, which the
		// platform does not guarantee.
		if(commonScript!=null)
		{
			buffer.append(commonScript);
		}
		if(groupDir.exists())
		{
			File[] files = groupDir.listFiles();
			if(files!=null)
			{
				for(int i=0;i<files.length;i++)
				{
					File file = files[i];
					long lastMod = file.lastModified();
					if(lastCommonModified==-1||lastCommonModified<lastMod)
					{
						lastCommonModified=lastMod;
					}
					BufferedReader reader = null;
					try
					{
						reader = new BufferedReader(new FileReader(file));
						String line = null;
						while((line=reader.readLine())!=null)
						{
							buffer.append(line).append('\n');
						}
					}
					catch(Exception e)
					{
						log.error("Failed to load script "+file);
					}
					finally
					{
						if(reader!=null)
						{
							try
							{
								reader.close();
							}
							catch(IOException e)
							{}
						}
					}
				}
			}
		}
		return buffer.toString();
	}
	
	protected void loadGroup(File groupDir)
	{
		loadGroup(groupDir,null);
	}
	
	protected void loadGroup(File groupDir,PluginKey pluginKey)
	{
		ZalmerioScriptsGroupWrapper info = new ZalmerioScriptsGroupWrapper();
		info.init(groupDir);
		if(pluginKey!=null)
		{
			info.setPluginKey(pluginKey);
		}
		// A group key that is already registered means a plugin extends an existing group.
		ZalmerioScriptsGroupWrapper zalmerioScriptsGroupWrapper = info.getGroupKey() == null ? null : getGroupWrapper(info.getGroupKey());
		if(zalmerioScriptsGroupWrapper != null) {
			info.loadGroup(zalmerioScriptsGroupWrapper.getCommonScript());
			zalmerioScriptsGroupWrapper.addExternalGroup(info);
		}else {
			// A new group is evaluated with the current commonScript and registered under its key,
			// replacing any entry with the same key.
			info.loadGroup(commonScript);
			scriptsGroupsMap.put(info.getGroupKey(),info);
		}
	}
	
	public ZalmerioScriptsGroupWrapper getGroupWrapper(String key)
	{
		return scriptsGroupsMap.get(key.toLowerCase());
	}
	
	/**
	 * Returns at once; an interval of 0 or less disables checks. Example: with the 30000 ms
	 * default and lastCheck at 100000, a call at 131000 schedules a check and a call at 125000
	 * does nothing.
	 */
	public void checkForChanged()
	{
		final long timeInterval = Configuration.getInstance().getPropertiesManager().
			getPropertyAsLong("script.checkForUpdate.Interval", 30000L);
		if(timeInterval>0&&System.currentTimeMillis()-lastCheck>timeInterval)
		{
			Configuration.admimistrationCacheThreadPool.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					checkForChanged0(timeInterval);
				}
			});
		}
	}
	
	public void forceCheckForChanged()
	{
		checkForChanged0(0);
	}
	
	/**
	 * Synchronized and rechecks the interval, so several tasks queued before lastCheck moves do
	 * the work only once. Only the base directory is scanned.
	 */
	private synchronized void checkForChanged0(final long timeInterval)
	{
		if(System.currentTimeMillis()-lastCheck>timeInterval)
		{
			File f = new File(Configuration.ZALMERIO_ROOT_PATH+"conf/ext/scripts");
			if(f.exists())
			{
				File[] files = (new File(f,"common")).listFiles();
				if(files!=null)
				{
					for(int i=0;i<files.length;i++)
					{
						File file = files[i];
						long lastMod = file.lastModified();
						// Any common file newer than the recorded time triggers one reload of the
						// whole common directory.
						if(lastCommonModified<lastMod)
						{
							commonScript = loadCommonScript(new File(f,"common"),null);
							break;
						}
					}
				}
				File[] dirs = f.listFiles();
				if(dirs!=null)
				{
					for(int i=0;i<dirs.length;i++)
					{
						File file = dirs[i];
						if(!file.getName().equalsIgnoreCase("common"))
						{
							String name = file.getName().toLowerCase();
							ZalmerioScriptsGroupWrapper wrapper = scriptsGroupsMap.get(name);
							if(wrapper!=null)
							{
								// A changed group is dropped and reloaded. Plugin directories with
								// the same name are then attached again, since they were external
								// groups of the removed wrapper.
								if(wrapper.checkForChanged())
								{
									scriptsGroupsMap.remove(name);
									loadGroup(file);
									reloadPluginGroups(name);
								}
							}
							else
							{
								// Directories not yet registered are loaded as new groups.
								loadGroup(file);
							}
						}
					}
				}
			}
			lastCheck = System.currentTimeMillis();
		}
	}

	/**
	 * Matches plugin subdirectory names against the group name, ignoring case.
	 */
	private void reloadPluginGroups(String groupName)
	{
		for(PluginInfo value:PluginManager.getInstance().getPluginsInfos().values())
		{
			File[] dirs = new File(value.getConfigurationPath()+"/scripts").listFiles();
			if(dirs!=null)
			{
				for(File dir:dirs)
				{
					if(dir.getName().equalsIgnoreCase(groupName))
					{
						loadGroup(dir,value.getPluginMetadata().getPluginKey());
					}
				}
			}
		}
	}

	public String getCommonScript()
	{
		// Loads lazily only when init has not already set it.
		if(sharedCommonScript==null)
		{
			File commonDir = new File(Configuration.ZALMERIO_ROOT_PATH+"conf/ext/scripts/common");
			sharedCommonScript = loadCommonScript(commonDir,null,-1);
		}
		
		return sharedCommonScript;
	}
	
	public void initDynamicSafeScript(String script,ZalmerioScriptInfo info,Collection<String> additionalScriptPaths)
	{
		
		String commonScript = getCommonScript();
		
		// Without extra paths, the shared common text is used as it is. Each extra path, taken
		// relative to the root, adds the concatenation of its directory's files. The pieces are
		// joined by spaces and wrapped in them, so common text "A" and one path containing "B"
		// give " A B ".
		if(CollectionUtils.isNotEmpty(additionalScriptPaths)){
			StringJoiner scriptsJoiner = new StringJoiner(" "," "," ");
			scriptsJoiner.add(commonScript);
			for(String path:additionalScriptPaths){
				String s = loadCommonScript(new File(Configuration.ZALMERIO_ROOT_PATH + path), null,-1);
				scriptsJoiner.add(s);
			}
			commonScript = scriptsJoiner.toString();
		}
		
		// Passing true makes the script run in the engine without Java class access.
		info.initFromScript(script, commonScript,true);
	}
}
