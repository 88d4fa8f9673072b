package zalmerio.eye.search.data;

/**
 * Transforms source data into another form.
 *  
 */
public abstract class SearchDataQueryHandler {
	
	/**
	 * Transforms a single source item
	 * @param src
	 * @return
	 */
	public abstract Object transformData(Object src);
	
	/**
	 * Transforms an array of source items
	 * @param src
	 * @return
	 */
	public abstract Object transformData(Object[] src);

}
