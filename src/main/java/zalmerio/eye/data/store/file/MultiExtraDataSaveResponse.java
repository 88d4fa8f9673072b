/*
 * Groups per-key extra data save responses under one response, creating the map lazily on the
 * first add.
 */
package zalmerio.eye.data.store.file;

import java.util.HashMap;

public class MultiExtraDataSaveResponse extends ExtraDataSaveResponse
{
	private static final long           serialVersionUID             = 3889256220015358219L;
	protected HashMap<String,ExtraDataSaveResponse>   extraDataSaveResponses   = null;
	
	/**
	 * A second add with the same key replaces the earlier response; before any add,
	 * getExtraDataSaveResponses returns null.
	 */
	public void addStoreFileInfoSaveResponse(String key, ExtraDataSaveResponse extraDataSaveResponse)
	{
		if (extraDataSaveResponses == null)
		{
			extraDataSaveResponses = new HashMap<String,ExtraDataSaveResponse>();
		}
		
		extraDataSaveResponses.put(key, extraDataSaveResponse);
	}
	
	public HashMap<String,ExtraDataSaveResponse> getExtraDataSaveResponses()
	{
		return extraDataSaveResponses;
	}
	
	public void setExtraDataSaveResponses(HashMap<String,ExtraDataSaveResponse> extraDataSaveResponses)
	{
		this.extraDataSaveResponses = extraDataSaveResponses;
	}
}
