/*
 * Mutable description of one save: the consumer ref, whether maintenance should run, the reference
 * it should start from, and whether the save is an aggregation. Flags default to false and
 * references to null.
 */
package zalmerio.eye.shredder.impl.repository;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.shredder.impl.LogShredderDataConsumerRef;

public class LogShredderRepositorySaveRequest
{
	protected LogShredderDataConsumerRef ref = null;
	
	protected boolean doMaintenance = false;
	
	protected DataReference mainetenanceFirstRef = null;
	
	protected boolean aggregation = false;
	
	/**
	 * Leaves ref null until setRef is called.
	 */
	public LogShredderRepositorySaveRequest()
	{
		
	}
	
	public LogShredderRepositorySaveRequest(LogShredderDataConsumerRef ref)
	{
		this.ref = ref;
	}
	
	public LogShredderDataConsumerRef getRef()
	{
		return ref;
	}

	public void setRef(LogShredderDataConsumerRef ref)
	{
		this.ref = ref;
	}

	public boolean isDoMaintenance()
	{
		return doMaintenance;
	}

	public void setDoMaintenance(boolean doMaintenance)
	{
		this.doMaintenance = doMaintenance;
	}

	public DataReference getMainetenanceFirstRef()
	{
		return mainetenanceFirstRef;
	}

	public void setMainetenanceFirstRef(DataReference mainetenanceFirstRef)
	{
		this.mainetenanceFirstRef = mainetenanceFirstRef;
	}

	public boolean isAggregation()
	{
		return aggregation;
	}

	public void setAggregation(boolean aggregation)
	{
		this.aggregation = aggregation;
	}
	
	
}
