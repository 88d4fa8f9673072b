package zalmerio.eye.util.search;

/**
 * Holds only an lbmId string that is set at construction or through the setter.
 */
public class SearchTermQuery 
{
	protected String lbmId;
	
	public SearchTermQuery()
	{
	}
	
	public SearchTermQuery(String lbmId)
	{
		this.lbmId = lbmId;
	}

	/**
	 * @return the lbmId
	 */
	public String getLbmId() {
		return lbmId;
	}

	/**
	 * @param lbmId the lbmId to set
	 */
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}
	
}
