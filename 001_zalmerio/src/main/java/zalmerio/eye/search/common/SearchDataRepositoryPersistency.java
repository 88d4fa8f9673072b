package zalmerio.eye.search.common;

import java.io.Serializable;

/**
 * What is kept of a SearchDataRepository when the object that holds it is serialized: the path of
 * its directory, from which the repository is rebuilt.
 */
public class SearchDataRepositoryPersistency implements Serializable {

	private static final long serialVersionUID = -6180725335405318427L;

	protected String path;

	public SearchDataRepositoryPersistency(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String toString() {
		return "SearchDataRepositoryPersistency: " + path;
	}
}
