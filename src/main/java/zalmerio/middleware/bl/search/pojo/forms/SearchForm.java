package zalmerio.middleware.bl.search.pojo.forms;

import java.io.Serializable;

/**
 * Base of the forms that save a search as something else (such as a gadget): the kind of form,
 * the title to save under and the search query.
 */
public class SearchForm implements Serializable {

	private static final long serialVersionUID = -2647318003985417211L;

	private String type;
	private String title;
	private String query;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
