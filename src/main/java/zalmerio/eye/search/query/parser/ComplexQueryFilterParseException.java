/*
 * Parse failure for a complex query filter that can carry the failing query text alongside the
 * usual message and cause.
 */
package zalmerio.eye.search.query.parser;

public class ComplexQueryFilterParseException  extends Exception{
 


	private static final long serialVersionUID = 8825558281635048446L;
	
	 /**
	  * Starts as an empty string, so getErrorQuery returns "" rather than null after a constructor
	  * without errorQuery.
	  */
	 protected String errorQuery = "";

	public ComplexQueryFilterParseException() {
	}

	public ComplexQueryFilterParseException(String message) {
		super(message);
	}

	public ComplexQueryFilterParseException(String message, String errorQuery) {
		super(message);
		this.errorQuery = errorQuery;
	}


	public ComplexQueryFilterParseException(Throwable cause) {
		super(cause);
	}

	public ComplexQueryFilterParseException(String message, Throwable cause) {
		super(message, cause);
	}


	public ComplexQueryFilterParseException(String message, Throwable cause, String errorQuery) {
		super(message, cause);
		this.errorQuery = errorQuery;
	}

	public String getErrorQuery() {
		return errorQuery;
	}

	public void setErrorQuery(String errorQuery) {
		this.errorQuery = errorQuery;
	}
	
	
	
	
}
