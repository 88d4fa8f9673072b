/*
 * Database media that first makes sure the local HSQL server process is running, through the
 * shared HsqlServerLoader, unless useLoader is off.
 */
package zalmerio.eye.tools.db;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBMedia;

public class HsqlDbMedia extends DBMedia {
	
	private static final long serialVersionUID = -2561161747472214021L;
	
	static Logger log = Logger.getLogger( HsqlDbMedia.class);
	
	protected boolean useLoader = true;
	
	public HsqlDbMedia() {
		super();
	}

	@Override
	public boolean connect() {
		// If the loader can't bring the server up, the error and failed status are recorded and no
		// connection is tried.
		if(useLoader && !HsqlServerLoader.getInstance().runServer() ){
			if( useLoader ){
				setErrorMessage("Failed to load local database. Please try again.");
				dbStatus.addStatus("Connection Failed");
				dbStatus.setFailed(true);
			}

			return false;
		}
		
		return super.connect();
	}
	
	public boolean isUseLoader() {
		return useLoader;
	}

	public void setUseLoader(boolean useLoader) {
		this.useLoader = useLoader;
	}
	
	public void shutdown() {
			// Sends HSQL's SHUTDOWN IMMEDIATELY statement, so a connection must already be open.
			executeUpdate("Shutdown immediately");
	}
	
	@Override
	public boolean close() {		
		return super.close();
	}
}
