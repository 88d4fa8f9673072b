package zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo;

import zalmerio.eye.plugin.PluginKey;

/**
 * Holds one wizard system as read from its definition; list-like values such as appTags, logTypes
 * and supportedDataSources are kept as single strings.
 */
public class PatternWizardSystem
{
	protected String                    id;
	protected String                    name;
	protected String                    groupName;
	protected String                    description;
	protected String                    appTags;
	protected String                    logTypes;
	protected String                    version;
	protected String                    wikiLink;
	protected String					supportedDataSources;
	/**
	 * The arrays start empty rather than null, so iteration is safe until a setter stores null.
	 */
	protected PatternWizardSubSystem[]	subSystems	= new PatternWizardSubSystem[0];
	protected PatternWizardLog[]		logs		= new PatternWizardLog[0];
	protected PluginKey					pluginKey;

	public PluginKey getPluginKey()
	{
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey)
	{
		this.pluginKey = pluginKey;
	}

	public PatternWizardSystem()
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
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @return the appTags
	 */
	public String getAppTags()
	{
		return appTags;
	}

	/**
	 * @param appTags
	 *            the appTags to set
	 */
	public void setAppTags(String appTags)
	{
		this.appTags = appTags;
	}

	/**
	 * @return the logTypes
	 */
	public String getLogTypes()
	{
		return logTypes;
	}

	/**
	 * @param logTypes
	 *            the logTypes to set
	 */
	public void setLogTypes(String logTypes)
	{
		this.logTypes = logTypes;
	}

	/**
	 * @return the version
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * @return the wikiLink
	 */
	public String getWikiLink()
	{
		return wikiLink;
	}

	/**
	 * @param wikiLink
	 *            the wikiLink to set
	 */
	public void setWikiLink(String wikiLink)
	{
		this.wikiLink = wikiLink;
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
	 * @return the groupName
	 */
	public String getGroupName()
	{
		return groupName;
	}

	/**
	 * @param groupName
	 *            the groupName to set
	 */
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	/**
	 * @return the supportedDataSources
	 */
	public String getSupportedDataSources() {
		return supportedDataSources;
	}

	/**
	 * @param supportedDataSources the supportedDataSources to set
	 */
	public void setSupportedDataSources(String supportedDataSources) {
		this.supportedDataSources = supportedDataSources;
	}
	

}
