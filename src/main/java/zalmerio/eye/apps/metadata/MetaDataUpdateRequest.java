package zalmerio.eye.apps.metadata;

/**
 * The <code>MetaDataUpdateRequest</code> class represents an update request of the view statistics
 * kept for one application deploy or dashboard: which statistics to update and whether the updated
 * metadata is then stored. Updates are stored unless save is turned off.
 */
public abstract class MetaDataUpdateRequest
{
	protected String id = null;
	protected boolean updateNumberOfViews = false;
	protected boolean updateLastViewed = false;
	protected boolean save = true;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public boolean isUpdateNumberOfViews()
	{
		return updateNumberOfViews;
	}

	public void setUpdateNumberOfViews(boolean updateNumberOfViews)
	{
		this.updateNumberOfViews = updateNumberOfViews;
	}

	public boolean isUpdateLastViewed()
	{
		return updateLastViewed;
	}

	public void setUpdateLastViewed(boolean updateLastViewed)
	{
		this.updateLastViewed = updateLastViewed;
	}

	public boolean isSave()
	{
		return save;
	}

	public void setSave(boolean save)
	{
		this.save = save;
	}
}
