package zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.enums;

/**
 * List of ways files can be sorted
 *  
 */
public enum FilesSortingType
{
	/**
	 * TIME sorts by modification time, NAME sorts by file name.
	 */
	TIME, 
	NAME
}
