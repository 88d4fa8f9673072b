/*
 * Process-wide registry of JDBC Driver instances keyed by their class name, reached through the
 * single shared instance from getInstance. Registering a second driver of the same class replaces
 * the first, and null drivers are ignored on both register and deregister.
 */
package zalmerio.eye.media.db;

import java.sql.Driver;
import java.util.HashMap;

public class ZalmerioDriverManager {
    private static final ZalmerioDriverManager current = new ZalmerioDriverManager();

    private HashMap drivers = new HashMap();

    public static ZalmerioDriverManager getInstance() {
        return current;
    }
    
    public Driver getDriver(String className) {
        return (Driver) drivers.get(className);
    }
    
    public synchronized void registerDriver(Driver driver) {
        if (driver == null) return;
        drivers.put(driver.getClass().getName(), driver);
    }

    public synchronized void deregisterDriver(Driver driver) {
        if (driver == null) return;
        drivers.remove(driver.getClass().getName());
    }

}
