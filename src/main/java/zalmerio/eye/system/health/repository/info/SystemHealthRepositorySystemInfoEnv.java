/*
 * A SystemHealthRepositorySystemInfoUnit subtype that adds no state or behaviour; its three
 * constructors only forward key and data to the parent.
 */
package zalmerio.eye.system.health.repository.info;

public class SystemHealthRepositorySystemInfoEnv extends SystemHealthRepositorySystemInfoUnit
{
	private static final long serialVersionUID = -1149035084152501180L;
	
	public SystemHealthRepositorySystemInfoEnv()
	{
		super();
	}
	
	public SystemHealthRepositorySystemInfoEnv(String key)
	{
		super(key);
	}
	
	public SystemHealthRepositorySystemInfoEnv(String key, Object data)
	{
		super(key, data);
	}

}
