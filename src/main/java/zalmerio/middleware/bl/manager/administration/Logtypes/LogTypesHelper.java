/*
 * Gathers log types into caller-supplied sets from three sources: a JSON file under the configured
 * root, pattern wizard system groups whose created system lists log types, and tags of source type
 * SourceLogType. File and wizard types carry ids prefixed with "system#", while tag types use the
 * lowercased tag key and an empty name. Key lookups rebuild the system set on each call, reading
 * the file and wizard groups again, and never search tag types.
 */
package zalmerio.middleware.bl.manager.administration.Logtypes;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.tagging.GeneralTagManager;
import zalmerio.eye.tagging.ZalmeRioTag;
import zalmerio.middleware.bl.manager.administration.Logtypes.pojo.LogType;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.PatternWizardBuilderHandler;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystem;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystemGroup;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystemGroups;

public class LogTypesHelper {
	
	protected static Logger log = Logger.getLogger(LogTypesHelper.class);
	
	
/**
 * Adds one type per tag registered under source type "SourceLogType"; a null or empty tag map adds
 * nothing.
 */
public void addUserLogTypes(Set<LogType> result) {
	Map<String, ZalmeRioTag> map = GeneralTagManager.getInstance().getTagsBySourceType("SourceLogType");
	if (map== null || map.isEmpty()) return;
	
	Iterator<Map.Entry<String, ZalmeRioTag>> iterator = map.entrySet().iterator();
	while(iterator.hasNext()) {
		Map.Entry<String, ZalmeRioTag> entry = iterator.next();
		
		LogType type = convertZalmeRioTag(entry.getValue());
		if (type != null) result.add(type);
	}
	

	
}


/**
 * Any ordering of the wizard list is lost once its entries go into the set.
 */
public void addPatternWizardsTypes(Set<LogType> result) {
	List<LogType> systemList = readSystemLogtypeList();
	if (systemList!=null) result.addAll(systemList);
}

/**
 * File types go in first, so a wizard type equal to one of them is not added, as a set keeps the
 * element it already holds.
 */
public void addSystemTypes(Set<LogType> result) {
	getLogtypeListFromJSON(result);
	addPatternWizardsTypes(result);
}

/**
 * Example: a tag with key "Apache" gives id "apache" with an empty name, so compareTo places it
 * after every named type.
 */
protected LogType convertZalmeRioTag(ZalmeRioTag tag) {
	LogType type = new LogType();
	type.setName("");
	type.setId(tag.getKey().toLowerCase());
	type.setTags(tag.getName());
	
	return type;
}
	
	/**
	 * Build the log types of the pattern wizard system groups, sorted.
	 * 
	 */
	public  List<LogType>  readSystemLogtypeList () {
		List<LogType> result = new ArrayList<>();
		
		PatternWizardBuilderHandler handler = new PatternWizardBuilderHandler();
		PatternWizardSystemGroups groups = handler.getPatternWizardsGroups();
		// A missing groups object or group array yields an empty list, not null.
		if (groups!=null) {
			PatternWizardSystemGroup systems[] = groups.getSystemGroups();
			if (systems!=null) {
				for (PatternWizardSystemGroup systemGroup:systems) {
					LogType logType = getLogtypesFromSystemGroup(systemGroup);
					if (logType !=null) result.add(logType);
				}
			}
		}
		
		if (result.size()>1) Collections.sort(result);
		
		return result;
	}	
	
	
	
	/** Create a log type from a system group, or null if its created system has no log types.
	 * 
	 * @param group
	 */
	private LogType getLogtypesFromSystemGroup(PatternWizardSystemGroup group) {
		
		PatternWizardSystem system = group.getCreatedSystem();
		if (system==null) return null;
		if (system.getLogTypes()==null || system.getLogTypes().length()==0) return null;
		
		LogType logType = new LogType();

		// Example: group id 7 gives "system#7", which getLogtype finds with key "7" or "system#7".
		logType.setId("system#"+group.getId());
		logType.setName(group.getName());
		logType.setTags(system.getLogTypes());
		logType.setPluginKey(system.getPluginKey());
		return logType;
	}
	
	
	/**
	 * Returns null when no system type matches the key.
	 */
	public String getLogtypeTags(String key) {
		LogType type = getLogtype(key);
		if (type !=null)
			return type.getTags();
		
		return null;
	}
	
	
	/**
	 * Returns the first type in the rebuilt set whose id equals the key ignoring case; set
	 * iteration order is unspecified.
	 */
	public LogType getLogtype(String key) {
		Set<LogType> set = getLogtypeList();	
		if (set==null || key==null) return null;
		
		// A bare key gets the prefix, so "web" and "system#web" look up the same type.
		if (!key.startsWith("system#")) {
			key = "system#"+key;
		}
		for (LogType logType : set) {
			if (logType.equals(key) || logType.getId().equalsIgnoreCase(key)) {
				return logType;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Return the system log types, read from the log type JSON file and the pattern wizards.
	 * 
	 * @return
	 */
	public  Set<LogType>  getLogtypeList () {
		Set<LogType> result = new HashSet<>();

		addSystemTypes(result);
		
		return result;
	}
	
	/**
	 * A missing file adds nothing; ids that are non-empty and lack '#' get the prefix, so "web"
	 * becomes "system#web", while ids already holding '#' stay as read.
	 */
	private void getLogtypeListFromJSON(Set<LogType> result) {
		final String jsonFile = Configuration.ZALMERIO_ROOT_PATH +"conf/resources/administration/LogtypeList.json";
		final ObjectMapper mapper = new ObjectMapper();
		TypeReference<Set<LogType>> actionResRef = new TypeReference<Set<LogType>>() {};
		
		File file = new File(jsonFile);
		if (!file.exists()) return;
		try {
			Set<LogType> list =  mapper.readValue(file, actionResRef);
			if (list!=null) {
				for (LogType logType : list) {
					if (logType.getId()!=null && logType.getId().length()>0 && logType.getId().indexOf("#")==-1) {
						logType.setId("system#"+logType.getId());
					}
				}
			}
			result.addAll(list); 
		} catch (Exception e) {
			// The error is logged and swallowed, so addSystemTypes still goes on to add wizard
			// types.
			log.error("Failed to parse log types list "+jsonFile,e);
		}
		
	}
	
}
