/*
 * Describes a home-page system listener: its type, image, display names, two UI links and a filter
 * string. Jackson leaves null fields out when writing it, and the filter is read from JSON but
 * never written back. Cloning gives a copy with its own clones of both links, so changing a copy's
 * links leaves the original's links untouched.
 */
package zalmerio.middleware.bl.homepage.pojo.systems;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import zalmerio.middleware.bl.commons.core.pojo.UILink;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class HomePageSystemListener implements Cloneable
{
	protected String type;
	protected String image;
	protected String groupDisplayName;
	protected String displayName;
	protected UILink alreadyConnectedLink;
	protected UILink howToSendLink;
	protected String filter;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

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

	public String getGroupDisplayName()
	{
		return groupDisplayName;
	}

	public void setGroupDisplayName(String groupDisplayName)
	{
		this.groupDisplayName = groupDisplayName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public UILink getAlreadyConnectedLink()
	{
		return alreadyConnectedLink;
	}

	public void setAlreadyConnectedLink(UILink alreadyConnectedLink)
	{
		this.alreadyConnectedLink = alreadyConnectedLink;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public UILink getHowToSendLink()
	{
		return howToSendLink;
	}

	public void setHowToSendLink(UILink howToSendLink)
	{
		this.howToSendLink = howToSendLink;
	}

	@Override
	public HomePageSystemListener clone() throws CloneNotSupportedException
	{
		// super.clone copies fields shallowly; the two UILink fields are then swapped for their
		// own clones, while the String fields can stay shared because strings are immutable.
		HomePageSystemListener result = (HomePageSystemListener) super.clone();
		if (result != null)
		{
			if (result.getAlreadyConnectedLink() != null)
			{
				result.setAlreadyConnectedLink(result.getAlreadyConnectedLink().clone());
			}
			if (result.getHowToSendLink() != null)
			{
				result.setHowToSendLink(result.getHowToSendLink().clone());
			}
		}
		return result;
	}
}
