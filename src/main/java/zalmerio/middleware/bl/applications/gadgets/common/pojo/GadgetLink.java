package zalmerio.middleware.bl.applications.gadgets.common.pojo;

import java.io.Serializable;

/**
 * A link a gadget row offers to the client: the REST url to call and the data link sent with it.
 */
public class GadgetLink implements Serializable
{
	private static final long serialVersionUID = -4316846427512367170L;

	protected String url;
	protected GadgetDataLink data;

	public GadgetLink()
	{
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public GadgetDataLink getData()
	{
		return data;
	}

	public void setData(GadgetDataLink data)
	{
		this.data = data;
	}
}
