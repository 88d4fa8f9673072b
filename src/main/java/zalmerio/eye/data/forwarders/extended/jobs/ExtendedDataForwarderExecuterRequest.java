/*
 * Carries the parameters for one forwarding run: a log id, a data flow, the forwarder wrappers, an
 * external forwarder id and a force-reload flag, each exposed through a plain getter and setter.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;

import java.io.Serializable;
import java.util.Collection;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;

public class ExtendedDataForwarderExecuterRequest implements Serializable
{
	/**
	 * The explicit serialVersionUID lets a stored request deserialize as long as this value stays
	 * the same.
	 */
	private static final long serialVersionUID = 8306712741489020720L;
	
	protected String logId;
	/**
	 * Transient, so dataflow and protocols are not written by Java serialization and come back
	 * null after deserialization; a receiver must set them again.
	 */
	protected transient DataFlow dataflow;
	protected transient Collection<DataForwarderWrapper> protocols;
	protected String externalDataForwarderId;
	protected boolean forceReload = false;

	public String getLogId()
	{
		return logId;
	}

	public void setLogId(String logId)
	{
		this.logId = logId;
	}

	public DataFlow getDataflow()
	{
		return dataflow;
	}

	public void setDataflow(DataFlow dataflow)
	{
		this.dataflow = dataflow;
	}

	public Collection<DataForwarderWrapper> getProtocols()
	{
		return protocols;
	}

	public void setProtocols(Collection<DataForwarderWrapper> protocols)
	{
		this.protocols = protocols;
	}

	public String getExternalDataForwarderId()
	{
		return externalDataForwarderId;
	}

	public void setExternalDataForwarderId(String externalDataForwarderId)
	{
		this.externalDataForwarderId = externalDataForwarderId;
	}

	public boolean isForceReload()
	{
		return forceReload;
	}

	public void setForceReload(boolean forceReload)
	{
		this.forceReload = forceReload;
	}
}
