/*
 * Wraps the array of system groups and finds one group by id with a linear scan.
 */
package zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo;

public class PatternWizardSystemGroups
{
	protected PatternWizardSystemGroup[] systemGroups	= new PatternWizardSystemGroup[0];

	public PatternWizardSystemGroups()
	{
		super();
	}

	/**
	 * @return the systemGroups
	 */
	public PatternWizardSystemGroup[] getSystemGroups()
	{
		return systemGroups;
	}

	/**
	 * @param systemGroups
	 *            the systemGroups to set
	 */
	public void setSystemGroups(PatternWizardSystemGroup[] systemGroups)
	{
		this.systemGroups = systemGroups;
	}
	
	/**
	 * Returns the first group whose non-null id equals systemId. It returns null when no group
	 * matches or the array is null; a null systemId never matches.
	 */
	public PatternWizardSystemGroup getSystemGroup(String systemId)
	{
		if (systemGroups != null)
		{
			for (PatternWizardSystemGroup system : systemGroups)
			{
				if (system.getId() != null && system.getId().equals(systemId))
				{
					return system;
				}
			}
		}
		return null;
	}
}
