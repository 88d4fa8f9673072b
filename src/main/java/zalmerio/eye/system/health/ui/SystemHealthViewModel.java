/*
 * Holds the repositories to show plus per-key model maps, each map holding named objects; the
 * outer map is created only on the first add.
 */
package zalmerio.eye.system.health.ui;

import java.util.HashMap;

import zalmerio.eye.system.health.SystemHealthRepository;

public class SystemHealthViewModel
{
	private SystemHealthRepository[] repositories;
	private HashMap<String , HashMap<String , Object>>keysModels;
	
	public SystemHealthViewModel()
	{
	}

	public SystemHealthRepository[] getRepositories()
	{
		return repositories;
	}

	public void setRepositories(SystemHealthRepository[] repositories)
	{
		this.repositories = repositories;
	}
	
	public HashMap<String, Object> getKeyModel(String key)
	{
		// Before any add, every lookup returns null, just as an unknown key does.
		if(keysModels ==  null)
		{
			return null;
		}
		return keysModels.get(key);
	}
	
	public void addKeyModel(String key , HashMap<String, Object> model)
	{
		if(keysModels ==  null)
		{
			keysModels = new HashMap<String , HashMap<String , Object>>();
		}
		
		// A model added under a key already present replaces the earlier one.
		keysModels.put(key, model);
	}
}
