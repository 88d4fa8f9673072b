/*
 * Holds the wizard systems array and answers lookups by id through a map built from it on first
 * use.
 */
package zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class PatternWizards
{
	protected PatternWizardSystem[] systems	= new PatternWizardSystem[0];

	/**
	 * Built once on first lookup and then reused. setSystems leaves it untouched, so lookups
	 * reflect the systems present when the map was first built.
	 */
	protected Map<String, PatternWizardSystem> wizardsMap;

	public PatternWizards()
	{
		super();
	}

	/**
	 * @return the systems
	 */
	public PatternWizardSystem[] getSystems()
	{
		return systems;
	}

	/**
	 * @param systems
	 *            the systems to set
	 */
	public void setSystems(PatternWizardSystem[] systems)
	{
		this.systems = systems;
	}

	@JsonIgnore
	public Map<String, PatternWizardSystem> getPatternWizardsMap()
	{
		if (this.wizardsMap == null)
		{
			this.wizardsMap = new HashMap<String, PatternWizardSystem>();
			for (PatternWizardSystem system : this.systems)
			{
				// If two systems share an id, the one later in the array replaces the earlier
				// entry.
				this.wizardsMap.put(system.getId(), system);
			}
		}

		return this.wizardsMap;
	}

	@JsonIgnore
	public PatternWizardSystem getPatternWizardSystem(String id)
	{
		Map<String, PatternWizardSystem> patternSystems = getPatternWizardsMap();
		if (patternSystems != null)
		{
			// An unknown id returns null.
			return patternSystems.get(id);
		}
		return null;
	}
}
