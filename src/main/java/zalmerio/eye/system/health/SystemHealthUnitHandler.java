/*
 * Binds a unit configuration to a shared repository data object keyed by the unit's key. It reuses
 * data already in the repository, or creates and registers new data when none exists. Subclasses
 * can change the key and the data that gets created by overriding getDataKey and createData.
 */
package zalmerio.eye.system.health;

public class SystemHealthUnitHandler
{
	protected SystemHealthUnitConfiguration config = null;
	protected SystemHealthRepositoryData data = null;
	protected String key = "";
	protected boolean dataOwner = true;

	public void init(SystemHealthUnitConfiguration config)
	{
		this.config = config;
		if(config != null)
			init();
	}

	public void init()
	{
		if(config != null)
		{
			// The key must be set before the lookup, because getDataKey returns it by default.
			this.key = config.getKey();
			data = (SystemHealthRepositoryData)ZalmeRioSystemHealth.getInstance().getRepository().getData(getDataKey());
			if(data == null)
			{
				data = createData();
				if(data != null)
					ZalmeRioSystemHealth.getInstance().getRepository().setData(data);
			}
		}
	}

	protected String getDataKey()
	{
		return getKey();
	}

	protected SystemHealthRepositoryData createData()
	{
		return new SystemHealthRepositoryData(getDataKey());
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public boolean isDataOwner()
	{
		return dataOwner;
	}

	public void setDataOwner(boolean dataOwner)
	{
		this.dataOwner = dataOwner;
	}

}
