/*
 * Holds one process-wide registry of pattern wizards, built from the scripts in the
 * "patternWizard" script group. initParsers wraps each script in a PatternWizardScriptWrapper,
 * keeps the wrappers whose init succeeds under their lower-case wizard UID, and records the system
 * id and name of each. Each rebuild fills new maps and then replaces the fields, so readers see
 * either the old maps or the new ones. checkForChanged compares the group's update time with
 * lastUpdate and schedules a rebuild on a thread pool, while forceUpdate asks the script engine to
 * check for changes and rebuilds on the calling thread.
 */
package zalmerio.eye.admin.patternWizard;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;
import zalmerio.eye.util.script.ZalmerioScriptsGroupWrapper;

public class PatternWizardManager {
	
	protected Logger log = Logger.getLogger(this.getClass());
	
	private static PatternWizardManager current = null;
	
	/**
	 * Orders wizards by UID; the map holds only wrappers whose UID is non-null, so the comparison
	 * does not see null UIDs.
	 */
	public static Comparator<PatternWizardScriptWrapper> PATTERNS_NAME_COMP =  new Comparator<PatternWizardScriptWrapper>()
	{
		@Override
		public int compare(PatternWizardScriptWrapper o1, PatternWizardScriptWrapper o2)
		{			
			return o1.getWizardUID().compareTo(o2.getWizardUID());
		}		
	};		
	
	protected HashMap<String, PatternWizardScriptWrapper> scriptWrappersMap = new HashMap<String, PatternWizardScriptWrapper>();
	/**
	 * Maps each system id declared by a wizard to its display name; when two wizards declare the
	 * same id, the one processed later wins.
	 */
	HashMap<String, String> systemsIdsNames = new HashMap<String, String>();
	
	/**
	 * Starts at -1, so any real group update time counts as newer until the first rebuild records
	 * the group's time.
	 */
	protected long lastUpdate = -1;
			
	/**
	 * Double-checked creation: the instance is initialized before it is assigned to current, so
	 * the first call builds the maps synchronously.
	 */
	public static PatternWizardManager getInstance()
	{
		if (current == null)
		{
			synchronized (PatternWizardManager.class)
			{
				if (current == null)
				{					
					PatternWizardManager tmp = new PatternWizardManager();
					tmp.init();
					current = tmp;
				}
			}			
		}		
		return current;
	}
	
	
	protected void init()
	{		
		initParsers();
	}
	
	/**
	 * A script whose wrapper fails init or has no UID is logged or skipped. The remaining scripts
	 * are still loaded, and a later wrapper with the same UID replaces an earlier one.
	 */
	protected synchronized void initParsers()
	{
		try
		{
			ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper("patternWizard");
			List<ZalmerioScriptWrapper> list =  groupWrapper==null?null:groupWrapper.getScriptsInfoList();
			HashMap<String, PatternWizardScriptWrapper> scriptWrappersMap = new HashMap<String, PatternWizardScriptWrapper>();			
			HashMap<String, String> systemsIdsNames = new HashMap<String, String>();
			
			if (groupWrapper != null){
				lastUpdate = groupWrapper.getLastUpdate();
			}
			
			if (list != null && !list.isEmpty())
			{
				for (int i = 0; i< list.size(); i++)
				{
					ZalmerioScriptWrapper scriptWrapper = list.get(i);
					PatternWizardScriptWrapper wrapper = new PatternWizardScriptWrapper();
					wrapper.setScriptWrapper(scriptWrapper);
					wrapper.setPluginKey(scriptWrapper.getPluginKey());
					try
					{
						if (wrapper.init() && wrapper.getWizardUID() != null){
							scriptWrappersMap.put(wrapper.getWizardUID(), wrapper);
							if(wrapper.getSystemId() != null && wrapper.getSystemId().length() > 0){
								systemsIdsNames.put(wrapper.getSystemId(), wrapper.getSystemName());							
							}	
						}
					}
					catch (Exception e)
					{
						log.error("Failed to parse pattern wizard " + scriptWrapper.getName(), e);
					}
				}				
			}
			this.scriptWrappersMap = scriptWrappersMap;
			this.systemsIdsNames = systemsIdsNames;
		}
		catch(Exception e)
		{
			log.error("Failed to parse pattern wizards", e);		
		}
		
	}
		
	public void forceUpdate()
	{
		ZalmerioScriptEngine.getInstance().forceCheckForChanged();
		initParsers();
	}
	
	/**
	 * Produces a JSON array text by joining each wizard's info object in UID order. Wizards
	 * without info are left out, and buffer length 1 (just "[") means that no element has been
	 * written yet.
	 */
	public String getPatternsInfoString()
	{
		Collection<PatternWizardScriptWrapper> col = scriptWrappersMap.values();
		PatternWizardScriptWrapper[] arr = col.toArray(new PatternWizardScriptWrapper[col.size()]);
		Arrays.sort(arr, PATTERNS_NAME_COMP);
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		for (int i=0; i<arr.length; i++)
		{
			PatternWizardScriptWrapper wrapper = arr[i];
			if (wrapper.getWizardInfo() != null){
				if (buffer.length() > 1){
					buffer.append(",");
				}				
				buffer.append(wrapper.getWizardInfo());
			}
		}
		buffer.append("]");
		return buffer.toString(); 
	}
	
	public PatternWizardScriptWrapper getPatternWizardWrapper(String wizardId)
	{
		return scriptWrappersMap==null?null:scriptWrappersMap.get(wizardId);
	}
	
	/**
	 * lastUpdate changes only when the scheduled rebuild runs, so calls made before then each
	 * schedule another rebuild.
	 */
	public void checkForChanged(){
		ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper("patternWizard");
		if (groupWrapper != null){
			long time = groupWrapper.getLastUpdate();
			if (time > lastUpdate){
				Configuration.admimistrationCacheThreadPool.execute(new Runnable() {					
					@Override
					public void run(){
						try{
							initParsers();
						}
						catch(Exception e){
							log.error("Failed to init parsers ",e);
						}								
					}
				});
			}
		}				
	}	
	
	public String getSystemName(String systemId) {
		return systemsIdsNames.get(systemId);
	}	
	
}
