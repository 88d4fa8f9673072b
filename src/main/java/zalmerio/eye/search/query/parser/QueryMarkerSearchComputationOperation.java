/*
 * Callback through which parsers mark spans of a query as errors or informational hits.
 */
package zalmerio.eye.search.query.parser;

public interface QueryMarkerSearchComputationOperation {
	
	public void markWithError(int startPos, int endPos, String query, String message);
	
	public void markWithInfo(int startPos, int endPos, String query, int type);
	
	public boolean markForSearch();
	

}
