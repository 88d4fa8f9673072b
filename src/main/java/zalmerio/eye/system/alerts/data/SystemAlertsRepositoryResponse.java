/*
 * Carries the result of a repository read: the alerts found, the lowest and highest alert id and
 * created timestamp among them, and the alert types that were asked for. Each bound stays -1 until
 * it is set.
 */
package zalmerio.eye.system.alerts.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.system.alerts.SystemAlert;

public class SystemAlertsRepositoryResponse
{

	private List<SystemAlert> systemAlerts = new ArrayList<SystemAlert>(); 
	
	private long minAlertId = -1;
	private long maxAlertId = -1;
	private long minAlertTimestamp = -1;
	private long maxAlertTimestamp = -1;
	
	/**
	 * Null unless set; holds the types the caller filtered on.
	 */
	private HashSet<Integer> types = null;

	
	public List<SystemAlert> getSystemAlerts()
	{
		return systemAlerts;
	}

	public void setSystemAlerts(List<SystemAlert> systemAlerts)
	{
		this.systemAlerts = systemAlerts;
	}
	
	/**
	 * Reads the current list, which starts empty and is replaced by setSystemAlerts; the
	 * repository only ever sets a non-empty list.
	 */
	public boolean hasAlerts()
	{
		return !systemAlerts.isEmpty();
	}

	public long getMinAlertId()
	{
		return minAlertId;
	}

	public void setMinAlertId(long minAlertId)
	{
		this.minAlertId = minAlertId;
	}

	public long getMaxAlertId()
	{
		return maxAlertId;
	}

	public void setMaxAlertId(long maxAlertId)
	{
		this.maxAlertId = maxAlertId;
	}

	public long getMinAlertTimestamp()
	{
		return minAlertTimestamp;
	}

	public void setMinAlertTimestamp(long minAlertTimestamp)
	{
		this.minAlertTimestamp = minAlertTimestamp;
	}

	public long getMaxAlertTimestamp()
	{
		return maxAlertTimestamp;
	}

	public void setMaxAlertTimestamp(long maxAlertTimestamp)
	{
		this.maxAlertTimestamp = maxAlertTimestamp;
	}

	public HashSet<Integer> getTypes()
	{
		return types;
	}

	public void setTypes(HashSet<Integer> types)
	{
		this.types = types;
	}
	
	
}
