/*
 * Base for per-item usage metadata: an id, a view count, the last view time and a weight, plus a
 * JSON form of the numbers.
 */
package zalmerio.eye.apps.metadata;

import java.io.Serializable;

import org.json.simple.JSONObject;

public abstract class AbstractAppsMetaData implements Serializable
{

	private static final long	serialVersionUID	= 926552507918162587L;
	
	protected String id = null;
	protected long numberOfViews = 0;
	/**
	 * Stays -1 until a view time is set.
	 */
	protected long lastViewed = -1;
	/**
	 * Transient, so it is not serialized; a deserialized object has weight 0.
	 */
	protected transient int weight = 0;

    
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public long getNumberOfViews()
	{
		return numberOfViews;
	}

	public void setNumberOfViews(long numberOfViews)
	{
		this.numberOfViews = numberOfViews;
	}
	
	public void increaseNumberOfViewes()
	{
		numberOfViews++;
	}
	
	public long getLastViewed()
	{
		return lastViewed;
	}

	public void setLastViewed(long lastViewed)
	{
		this.lastViewed = lastViewed;
	}
	
	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}

	/**
	 * The JSON omits id; for a fresh object it gives numberOfViews 0, lastViewed -1 and weight 0.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJsonObject()
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("numberOfViews", numberOfViews);
		jsonObject.put("lastViewed", lastViewed);
		jsonObject.put("weight", weight);
		return jsonObject;
	}
}
