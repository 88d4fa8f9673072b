package zalmerio.eye.site.widgets.data.handler;

import java.io.Serializable;

/**
 * Progress of a widget's data processing: a status text and a percentage (-1 when unknown).
 */
public class WidgetDataHandlerProcessingStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String status;
	protected double percentage = -1;

	public WidgetDataHandlerProcessingStatus()
	{
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}
}
