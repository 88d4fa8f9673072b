package zalmerio.eye.search.common;

import java.io.Serializable;

/**
 * Passed to SearchDataRepositoryListener.dataReady with the data a repository has made ready.
 */
public class SearchDataRepositoryDataReadyEvent
{
	protected Serializable data;

	public SearchDataRepositoryDataReadyEvent(Serializable data)
	{
		this.data = data;
	}

	public Serializable getData()
	{
		return data;
	}
}
