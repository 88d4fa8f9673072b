/*
 * String names of search-engine permissions, grouped into administration and indexing sets; no
 * code here checks them, so callers compare against these values.
 */
package zalmerio.eye.security;

/**
 * Search engine permission names
 */
public class SearchEnginePermissionConstants 
{
	/**
	 * SearchEngine Administration services permissions
	 */
	public static final class AdministrationPermissions
	{
		public static final String ADMINISTRATION_PERMISSION = "SearchEngineSettings";
		public static final String LOGS_SELECTION_PERMISSION = "LogSelection";
		public static final String ADMIN_SETTINGS_PERMISSION = "AdminSettings";
		public static final String SAVE_SEARCHES_PERMISSION = "SaveSearches";
	}

	/**
	 * indexing services permissions
	 */
	public static final class IndexingPermissions
	{
		public static final String INDEXING_PERMISSION = "SearchEngineIndexing";
	}	
}
