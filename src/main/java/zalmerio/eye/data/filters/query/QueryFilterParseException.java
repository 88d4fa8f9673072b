/*
 * Checked exception for a query filter that cannot be parsed. Besides the message and the cause,
 * it can carry the query text that failed; constructors that don't take that text leave it as an
 * empty string rather than null.
 */
package zalmerio.eye.data.filters.query;

public class QueryFilterParseException extends Exception {

	protected String errorQuery = "";

	public QueryFilterParseException() {
		super();
	}

	public QueryFilterParseException(String message) {
		super(message);
	}

	public QueryFilterParseException(String message, String errorQuery) {
		super(message);
		this.errorQuery = errorQuery;
	}

	public QueryFilterParseException(Throwable cause) {
		super(cause);
	}

	public QueryFilterParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public QueryFilterParseException(String message, Throwable cause, String errorQuery) {
		super(message, cause);
		this.errorQuery = errorQuery;
	}

	public String getErrorQuery() {
		return errorQuery;
	}

	public void setErrorQuery(String errorQuery) {
		this.errorQuery = errorQuery;
	}

	/**
	 * long serialVersionUID
	 */
	private static final long serialVersionUID = -230206706791496040L;
}
