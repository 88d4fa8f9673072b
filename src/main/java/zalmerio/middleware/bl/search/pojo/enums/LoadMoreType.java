package zalmerio.middleware.bl.search.pojo.enums;

/**
 * What a "load more" request of the search page asks for: more filters, analytics, columns, or
 * more of the search history. getType of the history items is the history list type the search
 * model grows ("executions" for popular, "timestamp" for recent searches).
 */
public enum LoadMoreType {
	FILTER("filter"),
	ANALYTIC("analytic"),
	COLUMN("column"),
	POPULAR_HISTORY("executions"),
	RECENT_HISTORY("timestamp");

	private String type;

	LoadMoreType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
