package zalmerio.eye.jobs.workers.com.client.messaging;

import zalmerio.eye.jobs.core.ZalmeRioJobResult;

/**
 * State event that also carries a job's progress: its status message, total size and position,
 * and its result once done. Made with the job id only, its states stay -1, which marks a
 * status-only event that leaves the job state unchanged.
 */
public class ZalmeRioJobWorkingStatusEvent extends ZalmeRioJobWorkingStateEvent
{
	private static final long serialVersionUID = -2406387104552377290L;

	protected String message = null;
	protected long totalSize = 0;
	protected long position = 0;
	protected ZalmeRioJobResult result = null;

	public ZalmeRioJobWorkingStatusEvent()
	{
	}

	public ZalmeRioJobWorkingStatusEvent(String jobId)
	{
		this.jobId = jobId;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public long getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}

	public long getPosition()
	{
		return position;
	}

	public void setPosition(long position)
	{
		this.position = position;
	}

	public ZalmeRioJobResult getResult()
	{
		return result;
	}

	public void setResult(ZalmeRioJobResult result)
	{
		this.result = result;
	}
}
