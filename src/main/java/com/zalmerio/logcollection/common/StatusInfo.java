package com.zalmerio.logcollection.common;

import zalmerio.eye.common.JobStatus;

/**
 * The progress of a collection unit (collection adapter, storage adapter, packet writer or data
 * source reader): the job status under the names the log collection code uses, the current status
 * text being set and read as the "status".
 */
public class StatusInfo extends JobStatus
{
	private static final long serialVersionUID = 4623419650277781530L;

	public StatusInfo()
	{
		super();
	}

	/**
	 * Sets the current status text, e.g. "collecting access.log (40%)".
	 */
	public void setStatus(String status)
	{
		setCurrentStatus(status);
	}

	public String getStatus()
	{
		return getCurrentStatus();
	}
}
