package zalmerio.config;

import org.apache.log4j.Logger;

/**
 * Class which represent the <code>LibraryLoader</code> object in ZALMERIO.
 * Holds the ZALMERIO root path and a flag telling whether the library was loaded.
 * 
 *
 */
public class ZalmeRioLibraryLoader {

	//	 Logger which use to print events that happen
	protected static Logger log = Logger.getLogger(ZalmeRioLibraryLoader.class);

	// The path for the ZALMERIO system
	protected String zalmerioRootPath;
	
	// a boolean field which will point if the library already loaded
	protected boolean isLoaded = false;

	/**
	 * Default constructor.
	 * @param zalmerioRootPath -
	 * 			the path for the ZALMERIO system
	 */
	public ZalmeRioLibraryLoader(String zalmerioRootPath) {
		// init runs from the constructor, so an override sees only fields set in its own
		// superclass chain.
		super();
		this.zalmerioRootPath = zalmerioRootPath;
		init();
	}

	/**
	 * Init and define the object.
	 */
	public void init() {

	}

	/**
	 * return the <code>ZalmerioRootPath</code> of the <code>ZalmeRioLibraryLoader</code> object
	 * @return -
	 * 			the <code>ZalmerioRootPath</code> of the <code>ZalmeRioLibraryLoader</code> object
	 */
	public String getZalmerioRootPath() {
		return zalmerioRootPath;
	}

	/**
	 * set the <code>ZalmerioRootPath</code> of the <code>ZalmeRioLibraryLoader</code> object
	 * @param zalmerioRootPath -
	 * 			the new <code>ZalmerioRootPath</code> of the <code>ZalmeRioLibraryLoader</code> object
	 */
	public void setZalmerioRootPath(String zalmerioRootPath) {
		this.zalmerioRootPath = zalmerioRootPath;
	}

	/**
	 * return <code>true</code> if the <code>ZalmeRioLibraryLoader</code> already loaded, <code>false</code>
	 * otherwise
	 * @return -
	 * 		<code>true</code> if the <code>ZalmeRioLibraryLoader</code> already loaded, <code>false</code>
	 * 		otherwise
	 */
	public boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * set the <code>ZalmeRioLibraryLoader</code> state of loaded flag to be <code>isLoaded</code>
	 * @param isLoaded -
	 * 			new state of the loaded flag of the <code>ZalmeRioLibraryLoader</code> object
	 */
	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

}
