package zalmerio.middleware.bl.commons.core.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

/**
 * A link the UI follows: the name shown for it, the address or UI state it leads to, and the
 * parameters passed along. Null fields are left out of the JSON.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class UILink implements Cloneable
{
	protected String displayName;
	protected String url;
	protected Map<String, Object> params;

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public Map<String, Object> getParams()
	{
		return params;
	}

	public void setParams(Map<String, Object> params)
	{
		this.params = params;
	}

	/**
	 * The copy has its own parameters map, so adding a parameter to it leaves this link unchanged.
	 */
	@Override
	public UILink clone() throws CloneNotSupportedException
	{
		UILink result = (UILink) super.clone();
		if (params != null)
		{
			result.setParams(new HashMap<String, Object>(params));
		}
		return result;
	}
}
