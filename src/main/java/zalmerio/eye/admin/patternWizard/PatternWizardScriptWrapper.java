/*
 * Wraps one pattern wizard script and exposes what the script supplies: a lower-case wizard UID, a
 * JSON info string, the system id and display name taken from that info, and a pattern builder.
 * init must run first, because the other methods read scriptInfo and wizardInfo, which init fills.
 * The JSON lookups parse wizardInfo again on every call and return null when the parse fails or a
 * key is missing.
 */
package zalmerio.eye.admin.patternWizard;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;

public class PatternWizardScriptWrapper {	
	protected Logger log = Logger.getLogger(this.getClass());
	
	protected ZalmerioScriptWrapper scriptWrapper = null;
	protected PatternWizardZalmerioScriptInfo scriptInfo = null;
	protected String wizardUID = null;	
	protected String wizardInfo = null;
	protected String systemId = null;
	protected String systemName = null;
	protected PluginKey pluginKey = null; 
	
	public PatternWizardScriptWrapper()
	{}
	
	/**
	 * The wrapper succeeds only when the script info has no error and a non-empty name; that name,
	 * lowercased, becomes the UID. The script's getInfo result is then turned into text by the
	 * script's JSONtoString. The plugin key is merged in before the system definition is read, so
	 * systemId and systemName come from the enriched JSON. An exception in this step makes init
	 * return false.
	 */
	public boolean init()
	{					
		boolean result = false;
		if (scriptWrapper != null)
		{			
			// Reuses info that the script wrapper already holds, and creates and initializes it
			// only on first use; an existing info object of another class fails this cast.
			if (scriptWrapper.getInfo() == null)
			{
				scriptInfo = new PatternWizardZalmerioScriptInfo();
				scriptWrapper.init(scriptInfo);
			}
			else
			{
				scriptInfo = (PatternWizardZalmerioScriptInfo)scriptWrapper.getInfo();
			}
			
			if (scriptInfo != null && !scriptInfo.isError())
			{
				wizardUID = scriptInfo.getWizardUID();				
				if (wizardUID != null && wizardUID.length() > 0){
					wizardUID = wizardUID.toLowerCase();
					result= true;
				}
			}
			
			if(result){
				//get extra info from the script
				try{
					Object tmp = scriptInfo.invokeFunction("getInfo");
					if(tmp != null){
						wizardInfo = (String)scriptInfo.invokeFunction("JSONtoString", tmp);
						
						if (pluginKey != null){
							enrichSystemDefinitionWithPluginKey();
						}
						
						JSONObject obj = getSystemDef();
						if (obj != null ){
							systemId = (String)obj.get("name");
							systemName = (String)obj.get("displayName");
						}
					}					
				}
				catch(Exception e){
					log.error("Failed to get info for " + wizardUID, e);					
					result = false;
				}
			}
		}		
		
		return result;
	}
	
	/**
	 * Adds the plugin key to the system definition inside the wizard info
	 */
	private void enrichSystemDefinitionWithPluginKey()
	{		
		if(wizardInfo == null || wizardInfo.length() == 0){
			return;
		}
				
		try{
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode obj = mapper.readValue(wizardInfo, ObjectNode.class);
			// Expects a "xplg_system_def" object at the top level. If it is missing, the resulting
			// exception is logged and wizardInfo is left as it was.
			ObjectNode systenDef = (ObjectNode) obj.get("xplg_system_def");
			systenDef.putPOJO("pluginKey", mapper.convertValue(pluginKey, ObjectNode.class));
			wizardInfo = mapper.writeValueAsString(obj);
		}
		catch(Exception e){
			log.error("Failed to get information from system def info " + getWizardInfo(),e);
		}				
	}
	
	public ZalmerioScriptWrapper getScriptWrapper()
	{
		return scriptWrapper;
	}
	public void setScriptWrapper(ZalmerioScriptWrapper scriptWrapper)
	{
		this.scriptWrapper = scriptWrapper;
	}
	public PatternWizardZalmerioScriptInfo getScriptInfo()
	{
		return scriptInfo;
	}
	public void setScriptInfo(PatternWizardZalmerioScriptInfo scriptInfo)
	{
		this.scriptInfo = scriptInfo;
	}
	public String getWizardUID()
	{
		return wizardUID;
	}
	public void setWizardUID(String wizardUID)
	{
		this.wizardUID = wizardUID;
	}
	public String getWizardInfo()
	{
		return wizardInfo;
	}
	public void setWizardInfo(String wizardInfo)
	{
		this.wizardInfo = wizardInfo;
	}	
	
	/**
	 * Returns the script's buildPattern result as a string. The given pattern is returned
	 * unchanged when there is no script info, when the call throws, or when it returns null.
	 */
	public String buildPattern(String log_uid, String pattern)
	{
		if (scriptInfo != null){
			Object tmp = null;
			try
			{
				//the params are log uid and pattern - the pattern could be updated in a code inside the script
				tmp = scriptInfo.invokeFunction("buildPattern", log_uid, pattern);
			}
			catch (Exception e)
			{
				log.error("Fauled to build pattern for wizard " + wizardInfo + " and log " + log_uid + " and pattern " + pattern, e);;
			}
			if (tmp != null){
				return tmp.toString();
			}
			return pattern;
		}
		return pattern;
	}
			
	/**
	 * Walks xplg_system_def.logtypes and returns the inner "log" object of the first entry whose
	 * type_uid matches logUid, ignoring case, or null when none matches.
	 */
	public JSONObject getLogInfo(String logUid)
	{		
		if(wizardInfo == null || wizardInfo.length() == 0){
			return null;
		}
		
		try{
			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject) parser.parse(getWizardInfo());
			if(obj != null){
				obj = (JSONObject)obj.get("xplg_system_def");
				if(obj != null){
					JSONArray arr = (JSONArray)obj.get("logtypes");
					if(arr != null){
						for(int i=0; i<arr.size(); i++){
							obj = (JSONObject)arr.get(i);
							obj = (JSONObject)obj.get("log");
							if(obj != null){
								String id = (String)obj.get("type_uid");
								if(id != null && id.equalsIgnoreCase(logUid))
									return obj;
							}						
						}					
					}
				}				
			}
			return null;			
		}
		catch(Exception e){
			log.error("Failed to get information from system log info " + logUid,e);
			return null;
		}					
	}
			
	/**
	 * Returns the "xplg_system_def" object parsed from wizardInfo, or null when the info is empty,
	 * not valid JSON, or lacks that key.
	 */
	public JSONObject getSystemDef()
	{		
		if(wizardInfo == null || wizardInfo.length() == 0){
			return null;
		}
		
		try{
			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject) parser.parse(getWizardInfo());
			if(obj == null){
				return null;
			}			
			obj = (JSONObject)obj.get("xplg_system_def");
			if(obj == null){	
				return null;
			}
			return obj;
		}
		catch(Exception e){
			log.error("Failed to get information from system def info " + getWizardInfo(),e);
			return null;
		}					
	}
	
	public String getSystemId(){
		return systemId;
	}
	
	public void setSystemId(String systemId){
		this.systemId = systemId;
	}
	
	public String getSystemName(){
		return systemName;
	}
	
	public void setSystemName(String systemName){
		this.systemName = systemName;
	}
	
	public PluginKey getPluginKey(){
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey){
		this.pluginKey = pluginKey;
	}
	
}
