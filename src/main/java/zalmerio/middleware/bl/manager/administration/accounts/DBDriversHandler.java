/*
 * Answers questions about database drivers for accounts: whether the driver for a type can be
 * loaded, where it is downloaded from, and which driver type a stored account uses. Lookups scan
 * the list from the XpoDriversManager instance, which the constructor takes once. They return the
 * first entry whose type or driver name matches.
 */
package zalmerio.middleware.bl.manager.administration.accounts;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.site.UserContext;

public class DBDriversHandler {

	private static final Logger log = Logger.getLogger(DBDriversHandler.class);
	private XpoDriversManager driverMgr;

	public DBDriversHandler() {
		driverMgr = XpoDriversManager.getInstance();
	}

	/**
	 * check driver availability
	 * 
	 * @param dbType
	 *            DB type
	 * @return true if driver exists, else false
	 */
	public boolean isDriverAvailable(String dbType) {
		boolean result = false;
		try {
			// check if dbType is other or datasource
			if (dbType.equals("other") || dbType.equals("datasource")) {
				result = true;
				return result;
			}
			// get the class_name
			XpoDriverInfo xpoDriverInfo = getDriverInfoByType(dbType);
			// check if class Exists
			result = driverMgr.checkDriver(xpoDriverInfo.getDriverName());
		} catch (Throwable t) {
			// Catching Throwable also covers Error subclasses, so any failure during lookup or
			// check reports the driver as unavailable.
			result = false;
			log.error("Driver [" + dbType + "] is not available");
		}

		return result;
	}

	/**
	 * 
	 * @param driverType
	 *            DB type
	 * @return the download URL of the driver for the given type
	 */
	public String getDriverDownloadURL(String driverType) {
		// An unknown type leaves driverInfo null, and the next call then throws
		// NullPointerException.
		XpoDriverInfo driverInfo = getDriverInfoByType(driverType);
		return driverInfo.getUrl();
	}

	/**
	 * 
	 * @param driverType
	 *            DB type
	 * @return Driver info object for the given driver type
	 */
	protected XpoDriverInfo getDriverInfoByType(String driverType) {
		XpoDriverInfo result = null;
		List<XpoDriverInfo> driversInfos = driverMgr.getAllDriversList();
		try {
			// The first match wins, so duplicate types resolve to the earliest entry. No match
			// returns null.
			for (Iterator iterator = driversInfos.iterator(); iterator
					.hasNext();) {
				XpoDriverInfo xpoDriverInfo = (XpoDriverInfo) iterator.next();
				if (xpoDriverInfo.getType().equals(driverType)) {
					result = xpoDriverInfo;
					break;
				}
			}
		} catch (Exception e) {
			log.error("Could not find Driver Info for type: " + driverType);
		}
		return result;
	}

	protected XpoDriverInfo getDriverInfoByName(String driverName) {
		XpoDriverInfo result = null;
		List<XpoDriverInfo> driversInfos = driverMgr.getAllDriversList();
		try {
			for (Iterator iterator = driversInfos.iterator(); iterator
					.hasNext();) {
				XpoDriverInfo xpoDriverInfo = (XpoDriverInfo) iterator.next();
				if (xpoDriverInfo.getDriverName().equals(driverName)) {
					result = xpoDriverInfo;
					break;
				}
			}
		} catch (Exception e) {
			log.error("Could not find Driver Info for type: " + driverName);
		}
		return result;
	}

	public String getDbTypeFromAccountId(UserContext userContext,
			String acconntId) {

		try {
			// Returns the driver type of the first DBAccount whose id matches, scanning every
			// account the user context can see with no filter. No match, a match that is not a DB
			// account, or a failed lookup gives null.
			List<Account> xplgAccs = AddressBook.getInstance()
					.getAccountsByFilter(null, userContext);
			for (Account account : xplgAccs) {
				if (!account.getId().equals(acconntId)) {
					continue;
				}
				if (account instanceof DBAccount) {
					DBAccount dbAccount = (DBAccount) account;
					return dbAccount.getDriverType();
				}
			}
		} catch (Exception e) {
			log.error("could not get xplg accounts list", e);
		}
		return null;
	}

}
