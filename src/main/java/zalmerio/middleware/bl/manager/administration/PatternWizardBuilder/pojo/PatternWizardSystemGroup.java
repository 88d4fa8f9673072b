/*
 * Holds one wizard system group: id, name, image, versions, subsystems, logs, plugin key and the
 * system it was created from. The arrays start empty rather than null. createdSystem and the two
 * derived accessors carry JsonIgnore, so Jackson leaves them out. getAllLogTypes merges the
 * comma-separated log types of every log, and getSupportedDataSources splits the created system's
 * data source string.
 */
package zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

import zalmerio.eye.plugin.PluginKey;

public class PatternWizardSystemGroup
{
	protected String						id;
	protected String						name;
	protected String						image;
	/**
	 * Filled only through setCreatedSystem; getSupportedDataSources reads its comma-separated data
	 * source string.
	 */
	protected PatternWizardSystem			createdSystem;
	protected PatternWizardVersion[]		versions		= new PatternWizardVersion[0];
	protected PatternWizardSubSystem[]		subSystems		= new PatternWizardSubSystem[0];
	protected PatternWizardLog[]			logs			= new PatternWizardLog[0];
	protected PluginKey pluginKey;	
	
	public PatternWizardSystemGroup()
	{
		super();
	}

	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the versions
	 */
	public PatternWizardVersion[] getVersions()
	{
		return versions;
	}

	/**
	 * @param versions
	 *            the versions to set
	 */
	public void setVersions(PatternWizardVersion[] versions)
	{
		this.versions = versions;
	}

	/**
	 * @return the subSystems
	 */
	public PatternWizardSubSystem[] getSubSystems()
	{
		return subSystems;
	}

	/**
	 * @param subSystems
	 *            the subSystems to set
	 */
	public void setSubSystems(PatternWizardSubSystem[] subSystems)
	{
		this.subSystems = subSystems;
	}

	/**
	 * @return the logs
	 */
	public PatternWizardLog[] getLogs()
	{
		return logs;
	}

	/**
	 * @param logs
	 *            the logs to set
	 */
	public void setLogs(PatternWizardLog[] logs)
	{
		this.logs = logs;
	}

	/**
	 * @return the image
	 */
	public String getImage()
	{
		return image;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(String image)
	{
		this.image = image;
	}

	/**
	 * @return the createdSystem
	 */
	@JsonIgnore
	public PatternWizardSystem getCreatedSystem()
	{
		return createdSystem;
	}

	/**
	 * @param createdSystem
	 *            the createdSystem to set
	 */
	@JsonIgnore
	public void setCreatedSystem(PatternWizardSystem createdSystem)
	{
		this.createdSystem = createdSystem;
	}
	
	@JsonIgnore
	public String getAllLogTypes()
	{
		// A null or empty logs array gives an empty string, not null.
		if (logs != null && logs.length > 0)
		{
			// The set filters repeats while the builder keeps first-seen order; for example, logs
			// "a,b" and "b,c" give "a,b,c".
			Set<String> set = new HashSet<>();
			StringBuilder logTypesSB = new StringBuilder();	
			
			for (PatternWizardLog log : logs)
			{
				String logTypes = log.getLogTypes();
				if (logTypes != null && logTypes.length() > 0)
				{
					// Parts are not trimmed, so "a, b" yields " b", which counts as different from
					// "b".
					String[] arrs = logTypes.split(",") ;
					for (String logType : arrs)
					{
						if (!set.contains(logType))
						{
							if (logTypesSB.length() > 0)
							{
								logTypesSB.append(",");
							}
							logTypesSB.append(logType);
							
							set.add(logType);
						}
					}
				}
			}
			return logTypesSB.toString();
		}else{
			return "";
		}
	}
	
	@JsonIgnore
	public Set<String> getSupportedDataSources(){
		// Returns null instead of an empty set when no data sources are found. For example,
		// "x,y,x" gives {x,y}, in no fixed order.
		Set<String> result = new HashSet<String>();
		
		if(this.createdSystem != null){
			
			String logs = this.createdSystem.getSupportedDataSources();
			
			if(logs != null && logs.length() > 0){
				String[] arr = logs.split(",");
				for(String elem: arr){
					result.add(elem);
				}
			}else{
				// A null or empty data source string ends the call here with null.
				return null;
			}
		}
		
		// Reached empty when there is no created system, or when the string holds only commas:
		// ",".split(",") returns no elements.
		if(result.isEmpty()){
			return null;
		}
		
		return result;
	}

	public PluginKey getPluginKey()
	{
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey)
	{
		this.pluginKey = pluginKey;
	}

}
