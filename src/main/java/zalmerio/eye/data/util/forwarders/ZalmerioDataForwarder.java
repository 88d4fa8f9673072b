package zalmerio.eye.data.util.forwarders;

import zalmerio.eye.data.util.ZalmerioDataMessage;

/**
 * Forwards ZalmerioDataMessages to a data destination (e.g. a DB, a file, a log4j logger...),
 * It is also responsible to create the data destination, if created by ZalmerioDataForwarder
 *
 */
public interface ZalmerioDataForwarder {
	
	/**
	 * Returns the type constant of the implementation, such as the TYPE_ constants declared by the
	 * forwarders in this package.
	 */
	public String getType();
	
	/**
	 * @return true if succeeded to forward the data, false if failed
	 */
	public boolean forwardData(ZalmerioDataMessage data);
	
	/**
	 * Initialize the data forwarder
	 * @return true if init() was successful, false otherwise
	 */
	public boolean init();
	
	/**
	 * In case the underlying data destination supports "flush" (like files),
	 * flush any cached data!
	 */
	public boolean flush();
	
	
	/**
	 * Close this data forwarder, as well as any data destination it created / connection it made 
	 */
	public boolean close();
	
	
	/**
	 * Identifies the destination; for FileDataForwarder it joins the directory and the file
	 * prefix, while Log4JFileDataForwarder returns null.
	 */
	public String getKey();
	
	public String getSummary();
	
}
