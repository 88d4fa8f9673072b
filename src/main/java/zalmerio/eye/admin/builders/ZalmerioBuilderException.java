/*
 * Checked exception for failures while building a log browser, carrying an int error type so
 * callers can tell filter-query and message errors apart from unclassified ones, which use NA.
 */
package zalmerio.eye.admin.builders;

public class ZalmerioBuilderException extends Exception {
	
	private static final long serialVersionUID = 5340731863959076320L;
	
	public final static int NA = 0;
	public final static int FILTER_QUERY_ERROR = 1;
	public final static int MESSAGE_ERROR = 2;

	
	protected int errorType;
	
	public ZalmerioBuilderException(String message){
		super(message);
		errorType = NA;
	}

	public ZalmerioBuilderException(String message, Throwable t){
		super(message, t);
		errorType = NA;
	}
	
	/**
	 * Unlike the other constructors, this sets a caller-given type, and any int is accepted, not
	 * only the three constants.
	 */
	public ZalmerioBuilderException(String message, Throwable t, int errorType){
		super(message, t);
		setErrorType(errorType);
	}
		
	public void setFilterQueryError(){
		setErrorType(FILTER_QUERY_ERROR);
	}
	
	public boolean isFilterQueryError(){
		return getErrorType() == FILTER_QUERY_ERROR;
	}

	public void setMessageError(){
		setErrorType(MESSAGE_ERROR);
	}
	
	public boolean isMessageError(){
		return getErrorType() == MESSAGE_ERROR;
	}
	
	
	public boolean hasErrorType(){
		return getErrorType() != NA;
	}


	public int getErrorType() {
		return errorType;
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}
	
}
