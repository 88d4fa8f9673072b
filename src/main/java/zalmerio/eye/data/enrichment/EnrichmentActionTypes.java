package zalmerio.eye.data.enrichment;

/**
 * represents all enrichment action types that may be available in the system
 */
public enum EnrichmentActionTypes {
	
	/**
	 * Its name is the first part of every executor key and is removed from request log types
	 * before matching.
	 */
	audit;
	
}
