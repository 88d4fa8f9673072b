/*
 * Builds a DBManager for a database account, starting from an account id, a DBAccount or a
 * DBMedia. Each overload resolves one more step and delegates to the next.
 */
package zalmerio.eye.media.db;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.transform.SQLTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;

public class DBHelper {

	public static DBManager getDBManager(String accId, LogBrowsingManager lbm) {

		// Throws ClassCastException if the id belongs to an account that is not a DBAccount.
		DBAccount dbac = (DBAccount) AddressBook.getInstance().getAccountById(
				accId);

		return getDBManager(dbac, lbm);

	}

	public static DBManager getDBManager(DBAccount dbac, LogBrowsingManager lbm) {

		DBMedia dbmed = (DBMedia) MediaManager.newInstace().getMediaByAccount(
				dbac);
		dbmed.setAccount(dbac);

		return getDBManager(dbmed, lbm);

	}

	public static DBManager getDBManager(DBMedia dbmed, LogBrowsingManager lbm) {

		SQLTransformer trans = (SQLTransformer) TransformationFactory
				.getTransformaerByType(TransformationFactory.TRAN_TYPE_SQL);

		DBManager dbman = new DBManager();
		dbman.setMedia(dbmed);
		dbman.setTrans(trans);
		dbman.setLogBrowsingManager(lbm);
		// Called last, after the media, transformer and browsing manager have been set on the
		// DBManager.
		dbman.updateTransformer();

		return dbman;

	}

}
