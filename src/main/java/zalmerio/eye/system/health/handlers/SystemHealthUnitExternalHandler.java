/*
 * Unit handler whose createData returns null and whose init, after the base initialization, calls
 * setDataOwner(false).
 */
package zalmerio.eye.system.health.handlers;

import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthUnitHandler;

public class SystemHealthUnitExternalHandler extends SystemHealthUnitHandler
{

	@Override
	protected SystemHealthRepositoryData createData()
	{
		return null;
	}
	
	@Override
	public void init()
	{
		super.init();
		
		setDataOwner(false);
	}

}
