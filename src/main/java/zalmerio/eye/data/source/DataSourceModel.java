package zalmerio.eye.data.source;

/**
 * DataSourceModel is an interface for a pointer that represent a current place in the data source.
 */
public interface DataSourceModel {
	
	/**
	 * Move the pointer forward or backward and return the record there.
	 */
	DataSourceResult next();
	
	DataSourceResult prev();

	void goToByKey(String key);
	
}
