package zalmerio.eye.site;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class UserProperties {
	
    protected static final Logger log = Logger.getLogger(UserProperties.class);	
	
    protected static final Object lockObject = new Object();
	
    protected Properties prop = new Properties();
    
    protected File userDir = null;
    
    protected boolean noSecurity = true;
    
    public UserProperties() {
    	
    }
    
    /**
     * Loads this user's properties from info.properties in the user's environment folder.
     */
    public UserProperties(UserContext userContext) {
		init(userContext);
    }
	
    public void init(UserContext userContext) {
    	String userId = "noSecurity";
    	if (userContext != null && userContext.getUser() != null &&
    	    		userContext.getUser().getUser() != null) {
 
    		userId = userContext.getUser().getUser().getName();
    		
    		noSecurity = false;
    	}

    	userDir = new File(ZalmerioUtil.getUserEnvFolderForUsername(userId)).getAbsoluteFile();
    	
		// If the user directory doesn't exists, don't load
		if (!userDir.exists()) {
		    return;
		}

		FileInputStream in = null;
		
		// A missing or unreadable file is ignored and leaves whatever was loaded so far.
		try {
		    in = new FileInputStream(new File(userDir, "info.properties"));

			// And try to load them from file (if available)
		    prop.load(in);
		} catch (Exception e) {
		} finally {
			// When the stream was never opened, in is null and close throws, which the empty catch
			// absorbs.
			try {
				in.close();
			} catch (Exception e) {
			}
		}
    }
    
    /**
     * Writes the whole property set back, replacing the file. Does nothing if init was never
     * called, or if the folder cannot be created. Failures are logged, not thrown.
     */
    public void saveProperties() {
		if (userDir == null) {
			return;
		}
    	FileOutputStream fos = null;
    	try {
	        if (!userDir.exists()) {
	            // Not worrying about permissions
	            if (!userDir.mkdirs()) {
	            	return;
	            }
	        }
	        if (noSecurity) {
	        	synchronized (UserProperties.lockObject) {
		        	fos = new FileOutputStream(FileUtil.getFile(userDir, "info.properties"));
		        	prop.store(fos, "");	        	
	        	}
	        }
	        else {
	        	fos = new FileOutputStream(FileUtil.getFile(userDir, "info.properties"));
	        	prop.store(fos, "");
	        }
	    } catch (Exception e) {
	    	log.error("Property manager failed to store user properties - " + e.getMessage());
	    } finally {
	    	try {
	    		if (fos != null) {
	    			fos.close();
	    		}
	    	} catch (Exception ex) {};
	    }
	}
    
	/**
	 * Gets a property if it exists or the default value if it doesn't. 
	 *      
	 * @param key The property name
	 * @return The property value or the default value if it doesn't exists
	 */
	public String getProperty(String key) {
		return getProperty(key, null);
	}

	/**
	 * Gets a property if it exists or the default value if it doesn't. 
	 * 
	 * @param key The property name
	 * @param defaultValue The default value if doesn't exists.
	 * @return The property value or the default value if it doesn't exists
	 */
	public String getProperty(String key, String defaultValue) {
	    // User values override global ones; a key absent from the user set falls back to the
	    // global properties manager, then to defaultValue.
	    String result = prop.getProperty(key);
	    
	    if (result == null) {
    	    //try to resolve property from global properties
    	    result = Configuration.getInstance().getPropertiesManager().getProperty(key, defaultValue);
    	    if (result == null) {
    	        result = defaultValue;
    	    }
	    }
	    
	    return result;
	}

	/**
	 * Sets a value of a property.
	 * 
	 * @param key The property name
	 * @param value The property value
	 */
	public void setProperty(String key, String value) {
		prop.setProperty(key, value);
	}

	public void removeProperty(String key) {
		prop.remove(key);
	}

	
	/**
	 * Gets an integer property. If the value is not an integer, 
	 * no exception will be thrown but -1 will be return instead
	 *      
	 * @param key The property name
	 * @return The property value or -1 if it's not an integer
	 */
	public int getPropertyAsInt(String key) {
		// Returns -1 both for a missing key and for a value that does not parse, so -1 cannot be
		// told apart from a stored -1.
		return getPropertyAsInt(key, -1);
	}
	
	/**
	 * Gets an integer property. If the value is not an integer, 
	 * no exception will be thrown but the default value will be return instead
	 *      
	 * @param key The property name
	 * @param defaultValue The default value if doesn't exists.
	 * @return The property value or the default value if it's not an integer
	 */
	public int getPropertyAsInt(String key, int defaultValue) {
		String val = getProperty(key);
		if (val != null) {
			try {
				return Integer.parseInt(val);		
			} catch (Exception e) {}
		}
		return defaultValue;
	}
	
	/**
	 * Gets a long property. If the value is not an number, 
	 * no exception will be thrown but -1 will be return instead
	 *      
	 * @param key The property name
	 * @return The property value or -1 if it's not a number
	 */
	public long getPropertyAsLong(String key) {
		return getPropertyAsLong(key, -1);
	}
	
	/**
	 * Gets a long property. If the value is not an number, 
	 * no exception will be thrown but the default value will be return instead
	 *      
	 * @param key The property name
	 * @param defaultValue The default value if doesn't exists.
	 * @return The property value or the default value if it's not an number
	 */
	public long getPropertyAsLong(String key, long defaultValue) {
		String val = getProperty(key);
		if (val != null) {
			try {
				return Long.parseLong(val);		
			} catch (Exception e) {}
		}
		return defaultValue;
	}
	
	/**
	 * Gets a double property. If the value is not an number, 
	 * no exception will be thrown but -1 will be return instead
	 *      
	 * @param key The property name
	 * @return The property value or -1 if it's not a number
	 */
	public double getPropertyAsDouble(String key) {
		return getPropertyAsDouble(key, -1.0);
	}
	
	/**
	 * Gets a double property. If the value is not an number, 
	 * no exception will be thrown but the default value will be return instead
	 *      
	 * @param key The property name
	 * @param defaultValue The default value if doesn't exists.
	 * @return The property value or the default value if it's not an number
	 */
	public double getPropertyAsDouble(String key, double defaultValue) {
		String val = getProperty(key);
		if (val != null) {
			try {
				return Double.parseDouble(val);		
			} catch (Exception e) {}
		}
		return defaultValue;
	}

	
	/**
	 * Gets a boolean property. If the value is not "true", returns false
	 *      
	 * @param key The property name
	 * @return The property value or false if it's not a true
	 */
	public boolean getPropertyAsBoolean(String key) {
		return getPropertyAsBoolean(key, false);
	}
    
    /**
	 * Gets a boolean property. If the value is not "true", returns false
	 *      
	 * @param key The property name
     * @param defaultValue The default value if doesn't exists.
	 * @return The property value or false if it's not a true
	 */
	public boolean getPropertyAsBoolean(String key, boolean defaultValue) {
		// Any non-null value other than "true" (any case) yields false, even when the default is
		// true; the default applies only when the key is missing both here and globally.
		String val = getProperty(key);
		if (val != null) {
			return val.equalsIgnoreCase("true");		
		}
		return defaultValue;
	}
}
