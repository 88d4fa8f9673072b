package zalmerio.middleware.bl.homepage.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import zalmerio.middleware.bl.commons.core.pojo.UILink;

/**
 * A link shown on the home page: its type, the name and image shown for it, the UI link it
 * follows, and a filter of comma separated platform words ("windows", "unix") that hide it on the
 * other platform. Null fields are left out of the JSON output.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class HomePageLink implements Cloneable
{
	protected String type;
	protected String displayName;
	protected String image;
	protected UILink link;
	protected String filter;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public UILink getLink()
	{
		return link;
	}

	public void setLink(UILink link)
	{
		this.link = link;
	}

	/**
	 * The filter is excluded from JSON output, yet it can still be set when reading JSON.
	 */
	@JsonIgnore
	public String getFilter()
	{
		return filter;
	}

	@JsonProperty
	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	/**
	 * The link is cloned so the copy does not share it.
	 */
	@Override
	public HomePageLink clone() throws CloneNotSupportedException
	{
		HomePageLink result = (HomePageLink) super.clone();
		if (result.getLink() != null)
		{
			result.setLink(result.getLink().clone());
		}
		return result;
	}
}
