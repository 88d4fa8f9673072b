/*
 * A plain SystemHealthRepositoryData subtype for system info units; its three constructors only
 * forward key and data to the parent, and it adds no state.
 */
package zalmerio.eye.system.health.repository.info;

import zalmerio.eye.system.health.SystemHealthRepositoryData;

public class SystemHealthRepositorySystemInfoUnit extends SystemHealthRepositoryData
{
	private static final long serialVersionUID = 6761056657916658366L;

	public SystemHealthRepositorySystemInfoUnit()
	{
		super();
	}
	
	public SystemHealthRepositorySystemInfoUnit(String key)
	{
		super(key);
	}
	
	public SystemHealthRepositorySystemInfoUnit(String key, Object data)
	{
		super(key, data);
	}

}
