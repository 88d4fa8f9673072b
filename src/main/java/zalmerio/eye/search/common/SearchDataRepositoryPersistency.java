package zalmerio.eye.search.common;

import java.io.Serializable;

/**
 * The serializable form of a SearchDataRepository: the path of its directory, from which the
 * repository is rebuilt after a request is read back.
 */
public class SearchDataRepositoryPersistency implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String path;

	public SearchDataRepositoryPersistency(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}
}
