package zalmerio.middleware.bl.applications.getData.pojo.output;

/**
 * Output of checking a data source query: whether it parsed (error and its message), whether it
 * is simple or complex, and the query as the app's data sources resolve it, when they change it.
 */
public class GetDataSourceResponseOutput {
	boolean error;
	String errorMessage;
	String isSimple;
	String isComplex;
	String resolvedSearchQuery;
	
	public boolean isError() {
		return error;
	}
	public void setError(boolean error) {
		this.error = error;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getIsSimple() {
		return isSimple;
	}
	public void setIsSimple(String isSimple) {
		this.isSimple = isSimple;
	}
	public String getIsComplex() {
		return isComplex;
	}
	public void setIsComplex(String isComplex) {
		this.isComplex = isComplex;
	}
	public String getResolvedSearchQuery() {
		return resolvedSearchQuery;
	}
	public void setResolvedSearchQuery(String resolvedSearchQuery) {
		this.resolvedSearchQuery = resolvedSearchQuery;
	}
}
