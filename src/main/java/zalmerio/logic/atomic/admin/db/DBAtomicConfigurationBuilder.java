/*
 * Keeps the atomic paradigm configuration in a database: it loads it in full, refreshes it in
 * increments and writes paradigms and data sources back. Every SQL text comes from SQLManager
 * under the atomicParadigm module. Each operation takes a DBMedia from getMedia and closes it when
 * done. The counter field ties these parts together: reads raise it to the highest stamp in column
 * 9, writes stamp rows with counter + 1, and the change check and the incremental update pass
 * counter to their queries.
 */
package zalmerio.logic.atomic.admin.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.atomic.admin.xml.ZalmerioXMLAtomicParadigmBuilder;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.util.LogicDBUtil;
import zalmerio.logic.util.LogicMediaManager;

public class DBAtomicConfigurationBuilder extends AtomicConfigurationBuilder {
	protected static final String ATOMIC_PARADIGM_SQL_MODULE = "atomicParadigm";
	protected static final String DATA_SOURCE_SQL_MODULE = "atomicParadigm";
	protected Logger log = Logger.getLogger(getClass());
	protected DBAccount account;
	/**
	 * Highest change stamp read so far from column 9 of paradigm rows; reset() sets it back to 0.
	 * Example: at 5, a save stamps its row 6, and the next incremental read sees 6 and raises
	 * counter to 6.
	 */
	protected int counter = 0;

	public DBAtomicConfigurationBuilder() {
	}

	public Element getConfiguration(Document doc) {
		return (null);
	}

	/**
	 * An Account element with an id is looked up in the AddressBook. When there is no id or no
	 * match, a new account is built from the element itself. With no Account element, the account
	 * stays unset and only the admin media can serve.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
		if (accountElem != null) {
			if (accountElem.hasAttribute("id")) {
				this.account = ((DBAccount) AddressBook.getInstance().getAccountById(accountElem.getAttribute("id")));
			}
			if (this.account == null) {
				this.account = new DBAccount();
				this.account.setConfiguration(accountElem);
			}
		}
	}

	protected DBMedia getAdminMedia() {
		return LogicMediaManager.getInstance().getDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());
	}

	/**
	 * Prefers the admin media. Only if that is null does it connect a new DBMedia with this
	 * builder's own account, and it returns null when neither works.
	 */
	protected DBMedia getMedia() {
		DBMedia result = getAdminMedia();
		if (result != null) {
			return result;
		}
		if (this.account != null) {
			result = new DBMedia();
			if (result.connect(this.account)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns before any database work if getAtomicConfiguration has not yet built the manager, so
	 * a reload never creates one.
	 */
	public void reload() {
		super.reload();
		if (this.config == null) {
			return;
		}
		// Re-reads the account from the AddressBook by id so that edits there take effect; if the
		// id no longer resolves, the old account is kept.
		if ((this.account != null) && (this.account.getId() != null)) {
			DBAccount dbAcc = (DBAccount) AddressBook.getInstance().getAccountById(this.account.getId());
			if (dbAcc != null) {
				this.account = dbAcc;
			}
		}

		DBMedia db = getMedia();
		if (db == null) {
			return;
		}
		try {
			this.config.setDbAccount(this.account);
			// Loads into the existing manager rather than replacing it.
			initConfiguration(db, this.config);
		} catch (Exception e) {
			this.log.error("Failed to reload aomic configuration", e);
		} finally {
			db.close();
		}
	}

	/**
	 * There are three outcomes. With media and a successful load, it returns the loaded manager
	 * carrying the account and the builder handlers. With no media, it returns a new manager
	 * holding only the builder handlers. If loading throws, the error is logged and a new manager
	 * with nothing set on it is returned.
	 */
	public AtomicConfigurationManager createAtomicConfiguration() {
		DBMedia db = getMedia();
		if (db != null) {
			try {
				AtomicConfigurationManager result = createAtomicConfiguration(db);
				result.setDbAccount(this.account);

				result.setBuilderHandlers(createBuilderHandlers());
				return result;
			} catch (Exception e) {

				this.log.error("Failed to create aomic configuration", e);
			} finally {
				db.close();
			}
		} else {
			AtomicConfigurationManager manager = new DBAtomicConfManager();
			manager.setBuilderHandlers(createBuilderHandlers());

			return manager;
		}
		return new DBAtomicConfManager();
	}

	protected AtomicConfigurationManager createAtomicConfiguration(DBMedia db) throws Exception {
		AtomicConfigurationManager manager = new DBAtomicConfManager();
		initConfiguration(db, manager);
		return manager;
	}

	/**
	 * Reads every paradigm row and builds each paradigm from the XML in column 7. It then loads
	 * all data sources and attaches each one to the paradigm whose data source id matches.
	 */
	protected void initConfiguration(DBMedia db, AtomicConfigurationManager manager) throws Exception {
		HashMap paradigmTods = new HashMap();

		PreparedStatement stmt = db.getConnection().prepareStatement(
				SQLManager.getInstance().getSql(db, "atomicParadigm", "initAtomicParadigms"));

		ResultSet rs = stmt.executeQuery();
		boolean more = true;
		ArrayList paradigmsList = new ArrayList();
		while (more = rs.next()) {
			ZalmeRioAtomicParadigm paradigm = createAtomicParadigm(rs.getString(7));
			// A row whose XML yields no paradigm still gets a plain one, so every row appears in
			// the configuration.
			if (paradigm == null) {
				paradigm = new ZalmeRioAtomicParadigm();
			}

			updateAtomicParadigm(paradigm, rs);

			paradigmsList.add(paradigm);
			// The map is keyed by data source id, so when two paradigms share one, the later row
			// wins and only it is linked below.
			paradigmTods.put(paradigm.getDataSourceId(), paradigm);
		}
		rs.close();
		stmt.close();
		ZalmeRioAtomicParadigm[] paradigms = (ZalmeRioAtomicParadigm[]) paradigmsList.toArray(new ZalmeRioAtomicParadigm[paradigmsList
				.size()]);
		manager.setParadigms(paradigms);

		initConfigWithDataSources(db, manager);

		XplgDataSource[] dsa = manager.getDataSources();
		// Data sources with no matching paradigm stay in the manager but are attached to none.
		for (int i = 0; i < dsa.length; i++) {
			ZalmeRioAtomicParadigm xap = (ZalmeRioAtomicParadigm) paradigmTods.get(dsa[i].getId());
			if (xap != null) {
				xap.setDateSource(dsa[i]);
			}
		}
	}

	/**
	 * The delete statement is prepared but never run.
	 */
	public void deleteDataSource(String id) {
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement ps = db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db, "atomicParadigm", "deleteDataSource"));
				ps.close();
			} catch (Exception e) {
				this.log.error("failed to delete the data source with id - " + id, e);
			}
			db.close();
		}
	}

	/**
	 * A null or blank id means the source is new and is inserted; any other id updates the
	 * existing row.
	 */
	public void saveDataSource(XplgDataSource xplgDs) {
		DBMedia db = getMedia();
		if (db != null) {
			String id = xplgDs.getId();

			if ((id != null) && (id.trim().length() > 0))
				updateDataSource(db, xplgDs);
			else {
				createNewDataSource(db, xplgDs);
			}
			db.close();
		}
	}

	/**
	 * Parameters 1 to 5 carry the fields and parameter 6 the id that selects the row; errors are
	 * logged, not thrown.
	 */
	public synchronized void updateDataSource(DBMedia db, XplgDataSource xplgDs) {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, "atomicParadigm", "updateDataSource"));

			stat.setString(1, xplgDs.getName());
			stat.setString(2, xplgDs.getDescription());
			stat.setString(3, xplgDs.getNodeId());
			stat.setString(4, xplgDs.getLbmId());
			stat.setString(5, xplgDs.getFullFilterId());
			stat.setString(6, xplgDs.getId());

			stat.executeUpdate();
			stat.close();
		} catch (Exception e) {
			this.log.error("failed to update the data source with id - " + xplgDs.getId(), e);
		}
	}

	public synchronized void createNewDataSource(DBMedia db, XplgDataSource xplgDs) {
		try {
			PreparedStatement stmt = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, "atomicParadigm", "createNewDataSource"));

			stmt.setString(1, xplgDs.getName());
			stmt.setString(2, xplgDs.getDescription());
			stmt.setString(3, xplgDs.getNodeId());
			stmt.setString(4, xplgDs.getLbmId());
			stmt.setString(5, xplgDs.getFullFilterId());

			int result = stmt.executeUpdate();
			stmt.close();
			// After an insert, the new id is read back and stored on the object, so a later save
			// of the same object updates instead of inserting again.
			if (result > 0)
				xplgDs.setId(LogicDBUtil.getLastId(db, "atomicParadigm", "getLastDataSourceId"));
		} catch (Exception e) {
			this.log.error("failed to create the data source", e);
		}
	}

	/**
	 * Columns 1 to 6 are id, name, description, node id, lbm id and full filter id. The whole list
	 * goes to setDataSources on every call, including incremental updates.
	 */
	protected void initConfigWithDataSources(DBMedia db, AtomicConfigurationManager manager) throws Exception
 {
		PreparedStatement stmt = db.getConnection().prepareStatement(
				SQLManager.getInstance().getSql(db, "atomicParadigm", "initDataSource"));

		ResultSet rs = stmt.executeQuery();
		boolean more = true;
		ArrayList xplgDS = new ArrayList();
		XplgDataSource xds = null;
		while (more = rs.next()) {
			xds = new XplgDataSource();
			String id = rs.getString(1);
			xds.setId(id);
			String val = rs.getString(2);
			xds.setName(val);
			val = rs.getString(3);
			xds.setDescription(val);
			val = rs.getString(4);
			xds.setNodeId(val);
			val = rs.getString(5);
			xds.setLbmId(val);
			val = rs.getString(6);
			xds.setFullFilterId(val);
			xplgDS.add(xds);
		}
		rs.close();
		stmt.close();
		XplgDataSource[] dsa = (XplgDataSource[]) xplgDS.toArray(new XplgDataSource[xplgDS.size()]);
		manager.setDataSources(dsa);
	}

	/**
	 * Creator handlers are refreshed first; then the paradigms read for the current counter are
	 * applied to the manager held in config.
	 */
	public void updateConfiguration() {
		super.updateConfiguration();
		DBMedia db = getMedia();
		if (db != null) {
			try {
				updateConfiguration(db, this.config);
			} catch (Exception e) {
				this.log.error("Failed in update aomic configuration", e);
			}
			db.close();
		}
	}

	/**
	 * Only the rows the query returns for the current counter are read; column 8 carries the
	 * system state and column 9 the stamp that raises counter.
	 */
	protected void updateConfiguration(DBMedia db, AtomicConfigurationManager manager) throws Exception {
		PreparedStatement ps = db.getConnection().prepareStatement(
				SQLManager.getInstance().getSql(db, "atomicParadigm", "initNewAtomicParadigms"));

		ps.setLong(1, this.counter);
		HashMap paradigmTods = new HashMap();

		ResultSet rs = ps.executeQuery();
		boolean more = true;
		ArrayList paradigmsList = new ArrayList();
		ArrayList paradigmsDeletedList = new ArrayList();
		while (more = rs.next()) {
			String xmlStr = rs.getString(7);

			int systemState = rs.getInt(8);
			ZalmeRioAtomicParadigm paradigm = createAtomicParadigm(xmlStr);
			// Unlike the full load, a row whose XML yields no paradigm is skipped here.
			if (paradigm != null) {
				updateAtomicParadigm(paradigm, rs);

				// system state 1 marks a deleted paradigm
				if (systemState == 1)
					paradigmsDeletedList.add(paradigm);
				else {
					paradigmsList.add(paradigm);
					paradigmTods.put(paradigm.getDataSourceId(), paradigm);
				}
			}
		}
		rs.close();
		ps.close();

		// Each list is passed on only when it has entries, so a pass that finds nothing leaves the
		// manager's paradigms as they were.
		if (paradigmsList.size() > 0) {
			manager.setParadigms(paradigmsList);
		}
		if (paradigmsDeletedList.size() > 0) {
			manager.removeParadigms(paradigmsDeletedList);
		}

		// Data sources are reloaded in full, but only the paradigms read in this pass are linked
		// to them.
		initConfigWithDataSources(db, manager);

		XplgDataSource[] dsa = manager.getDataSources();
		for (int i = 0; i < dsa.length; i++) {
			ZalmeRioAtomicParadigm xap = (ZalmeRioAtomicParadigm) paradigmTods.get(dsa[i].getId());
			if (xap != null) {

				xap.setDateSource(dsa[i]);
			}
		}
	}

	/**
	 * The builderClass attribute of the XML root picks the builder class. A null or blank string,
	 * a null parse result or no builder created falls back to the default builder, which then gets
	 * the parsed element or null.
	 */
	protected ZalmeRioAtomicParadigm createAtomicParadigm(String xmlStr) {
		ZalmerioXMLAtomicParadigmBuilder builder = null;
		Element dataElem = null;

		if ((xmlStr != null) && (xmlStr.trim().length() > 0)) {
			dataElem = XMLUtil.parseString(xmlStr);
			if (dataElem != null) {
				String className = dataElem.getAttribute("builderClass");
				if (className != null) {
					builder = (ZalmerioXMLAtomicParadigmBuilder) ClassResourceManager.createObject(className);
				}

			}

		}

		if (builder == null) {
			builder = new ZalmerioXMLAtomicParadigmBuilder();
		}
		return builder.createZalmerioParadigm(dataElem);
	}

	/**
	 * Maps columns 1 to 6 onto id, name, description, data source id, filter collection id and
	 * type, turning a null filter into an empty string. Column 9 raises counter but never lowers
	 * it: at counter 7, a row stamped 4 leaves it at 7.
	 */
	protected void updateAtomicParadigm(ZalmeRioAtomicParadigm paradigm, ResultSet rs) throws SQLException {
		paradigm.setId(String.valueOf(rs.getInt(1)));
		paradigm.setName(rs.getString(2));
		paradigm.setDescription(rs.getString(3));
		String dataSource = rs.getString(4);

		paradigm.setDataSourceId(dataSource);
		String filter = rs.getString(5);
		if (filter == null) {
			filter = "";
		}
		paradigm.setFilterCollectionId(filter);
		paradigm.setType(rs.getString(6));

		int newCounter = rs.getInt(9);
		if (newCounter > this.counter)
			this.counter = newCounter;
	}

	public void saveAtomic(AtomicModelParadigm paradigm) {
		saveAtomic((ZalmeRioAtomicParadigm) paradigm);
	}

	/**
	 * Each save stamps the row with a value above counter, which lets isConfigurationChanged and
	 * updateConfiguration pick it up.
	 */
	public synchronized void saveAtomic(ZalmeRioAtomicParadigm atomic) {
		DBMedia db = getMedia();
		if (db != null) {
			String id = atomic.getId();

			if ((id != null) && (id.trim().length() > 0))
				updateAtomicParadigm(db, atomic);
			else {
				createNewAtomicParadigm(db, atomic);
			}
			db.close();
		}
	}

	/**
	 * Parameter 6 is always null, 7 is the next stamp counter + 1 and 8 the current time in
	 * milliseconds. On success, the generated id is written back to the paradigm.
	 */
	protected void createNewAtomicParadigm(DBMedia db, ZalmeRioAtomicParadigm atomic) {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, "atomicParadigm", "createNewAtomicParadigm"));

			stat.setString(1, atomic.getName());
			stat.setString(2, atomic.getDescription());
			stat.setString(3, atomic.getDataSourceId());
			stat.setString(4, atomic.getFilterCollectionId());
			stat.setString(5, atomic.getType());
			stat.setString(6, null);
			stat.setInt(7, this.counter + 1);
			stat.setLong(8, System.currentTimeMillis());

			int result = stat.executeUpdate();
			stat.close();
			if (result > 0)
				atomic.setId(LogicDBUtil.getLastId(db, "atomicParadigm", "getLastAtomicParadigmId"));
		} catch (Exception e) {
			this.log.error("Failed to create new atomic paradigm (" + atomic + ")", e);
		}
	}

	/**
	 * Uses the same layout as the insert plus parameter 9, the id as an int. A non-numeric id
	 * throws NumberFormatException, which is logged like any SQL error.
	 */
	protected void updateAtomicParadigm(DBMedia db, ZalmeRioAtomicParadigm atomic) {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, "atomicParadigm", "updateAtomicParadigms"));

			stat.setString(1, atomic.getName());
			stat.setString(2, atomic.getDescription());
			stat.setString(3, atomic.getDataSourceId());
			stat.setString(4, atomic.getFilterCollectionId());
			stat.setString(5, atomic.getType());
			stat.setString(6, null);
			stat.setInt(7, this.counter + 1);
			stat.setLong(8, System.currentTimeMillis());
			stat.setInt(9, Integer.parseInt(atomic.getId()));
			stat.executeUpdate();
			stat.close();
		} catch (Exception e) {
			this.log.error("Failed to update atomic paradigm (" + atomic + ")", e);
		}
	}

	/**
	 * This is a soft delete: the state is set to 1 and the row is stamped above counter, so that
	 * updateConfiguration removes the paradigm on its next pass.
	 */
	public synchronized void deleteAtomic(String id) {
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db, "atomicParadigm", "deleteAtmicParadigm"));

				// Parameter 1 sets the state to 1, 2 the stamp, 3 the time and 4 the numeric id of
				// the row.
				stat.setInt(1, 1);
				stat.setInt(2, this.counter + 1);
				stat.setLong(3, System.currentTimeMillis());
				stat.setInt(4, Integer.parseInt(id));
				stat.executeUpdate();
				stat.close();
			} catch (Exception e) {
				this.log.error("Failed to delete atomic paradigm (" + id + ")", e);
			}
			db.close();
		}
	}

	/**
	 * Asks the creators first and skips the database when one reports a change. With no media the
	 * answer is false, and a SQL error is logged and also counts as unchanged.
	 */
	public boolean isConfigurationChanged() {
		if (super.isConfigurationChanged()) {
			return true;
		}
		boolean result = false;
		DBMedia db = getMedia();
		if (db != null) {
			try {
				result = LogicDBUtil.isConfigurationChanged(db, "atomicParadigm", "isAtomicConfigurationChanged", this.counter);
			} catch (SQLException e) {
				this.log.error("Failed to check if configuration changed", e);
			}
			db.close();
		}
		return result;
	}

	public AtomicModelParadigm createAtomicFromDescriptor(Object descriptor) {
		return null;
	}

	public Object getAtomicDescriptor(Document doc, AtomicModelParadigm paradigm) {
		return null;
	}

	public XplgDataSource createDataSourceFromDescriptor(Object descriptor) {
		return null;
	}

	public Object getDataSourceDescriptor(Document doc, XplgDataSource xplpDs) {
		return null;
	}

	/**
	 * Setting counter back to 0 makes the next change check and incremental update pass 0 to their
	 * queries; it always returns true.
	 */
	public boolean reset() {
		this.counter = 0;
		return true;
	}
}
