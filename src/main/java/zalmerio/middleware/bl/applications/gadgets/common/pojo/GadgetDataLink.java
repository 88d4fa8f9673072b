package zalmerio.middleware.bl.applications.gadgets.common.pojo;

import java.io.Serializable;

/**
 * Base of the links a gadget sends back to drill down into its data: the gadget it comes from and
 * the time range (start and end in milliseconds, a start of 0 or less meaning none) and step of the
 * data. Links are cloned from a template and then filled per row.
 */
public class GadgetDataLink implements Serializable, Cloneable
{
	private static final long serialVersionUID = 2519348871620496553L;

	protected String gadgetId;
	protected long startTime;
	protected long endTime;
	protected long step;

	public GadgetDataLink()
	{
	}

	public String getGadgetId()
	{
		return gadgetId;
	}

	public void setGadgetId(String gadgetId)
	{
		this.gadgetId = gadgetId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getStep()
	{
		return step;
	}

	public void setStep(long step)
	{
		this.step = step;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
