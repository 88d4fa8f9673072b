/*
 * Loads data-filter definitions stored as XML rows in a database, turns each row into a
 * FilterCollection and registers them with the brain configuration repository; it also inserts,
 * updates and deletes such rows. createDataFilters passes the inherited this.counter to its query
 * and raises it to the highest row counter seen, so a later load starts from there. Rows tied to
 * an atomic paradigm are configured with that paradigm's record mask. The write methods use the
 * connection from getMedia() and stamp each row with a counter one above the current database
 * maximum and the current time.
 */
package zalmerio.logic.brain.admin.db.filters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;
import zalmerio.logic.filters.AtomicDataFilter;
import zalmerio.logic.filters.TransactionFilter;
import zalmerio.logic.util.LogicDBUtil;

public class DBDataFiltersBuilder extends DBConfigurationBuilder implements BrainDataFilterConfigBuilder {

	/**
	 * Module name handed to SQLManager for every statement in this class.
	 */
	final protected static String GENERAL_CONFIG_SQL_MODULE = "generalConfiguration";
	
	private static Logger staticLog = Logger.getLogger(DBDataFiltersBuilder.class); 
	
	/**
	 * Passes no atomic configuration manager, so createDataFilters returns an empty array and
	 * nothing is registered.
	 */
	public void loadConfiguration(DBMedia db) {
		loadConfiguration(db, null);
	}
	
	/**
	 * @param db
	 * @param atomicConfigManager
	 * <br>the configuration interface for the atomic environment.
	 * <br>may be null (if none was attached to the relevant environment) - in which actions on the atomic rules will fail. 
	 */
	public void loadConfiguration(DBMedia db, AtomicConfigurationManager atomicConfigManager) {
		FilterCollection[] filters = createDataFilters(db, atomicConfigManager);
		if (filters != null) {
			BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
			for (int i=0; i<filters.length; i++) {
				// An empty collection is registered too, so it replaces an older version; the
				// DataFilterManager lookups skip empty collections.
				repository.getDataFilterManager().addFilterCollection(filters[i]);
			}
		}
	}

	/**
	 * Does nothing; rows are written one at a time by saveTransactionFilter,
	 * updateTransactionFilter and deleteTransactionFilter.
	 */
	public void saveConfiguration(DBMedia db) {}

	/**
	 * @param db
	 * @param atomicConfigManager 
	 * <br>the configuration interface for the atomic environment.
	 * <br>may be null (if none was attached to the relevant environment) - in which actions on the atomic rules will fail.
	 */
	public FilterCollection[] createDataFilters(DBMedia db, AtomicConfigurationManager atomicConfigManager) {
		// Returning here happens before any query, so this.counter is left untouched and a later
		// call with a manager reads from the same counter.
		if (atomicConfigManager == null) {
			// this means that filters must be loaded only after the AET environment configuration is set,
			// or may be only on demand.
			return new FilterCollection[0];
		}
		
		boolean more = true;
		ArrayList filtersList = new ArrayList();
		FilterCollection fc = null;

		// Kept only for the error message, since this.counter may already have moved when a row
		// fails.
		int oldCounter = this.counter;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "getFilters"));
			// The counter is the only query parameter; which rows it selects is decided by the SQL
			// registered under "getFilters".
			ps.setLong(1, this.counter);
			rs = ps.executeQuery();
			while (more = rs.next()) {
				int id = rs.getInt(1);
				
				// Column 8 is the row counter and this.counter ends at the largest one seen, e.g.
				// starting at 4 with rows 5, 9, 7 leaves 9. It is raised before the XML check, so
				// skipped rows still move it.
				int newCounter = rs.getInt(8);
				if (newCounter > this.counter) {
					this.counter = newCounter;
				}
				
				// Column 2 is the paradigm id; -1 means none, which is what the save methods write
				// for non-atomic filters.
				int atomicParadigmId = rs.getInt(2);
				
				
				String name = rs.getString(3);
				String xmlStr = rs.getString(6);
				Element dataElem = XMLUtil.parseString(xmlStr, "UTF-8");

				// A row whose XML fails to parse adds nothing, and because its counter was already
				// taken it is not read again on the next load.
				if (dataElem == null) {
					continue;
				}
				
				RecordMask mask = null;
				// mask stays null when there is no paradigm, the paradigm is not a
				// ZalmeRioAtomicParadigm, or it has no browsing manager; the filter is then
				// configured with a null mask.
				if (atomicParadigmId != -1) {
					AtomicModelParadigm amp = atomicConfigManager.getParadigmById(String.valueOf(atomicParadigmId));
					if (amp instanceof ZalmeRioAtomicParadigm) {
						ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm)amp;
						LogBrowsingManager atomicLbm = (LogBrowsingManager)xplgAtomicParadigm.getLbm();
						// TODO - if atomicLbm is still null - check if it is possible to fetch it
						if (atomicLbm != null) {
							mask = (RecordMask)atomicLbm.getRecordMask().clone();
						}
					}
				}
				
				fc = new FilterCollection();

				// Two XML shapes are accepted: a FilterCollection root configures the whole
				// collection, while any other root is a single filter whose type comes from its
				// class attribute.
				if (dataElem.getNodeName() != null && dataElem.getNodeName().equals("FilterCollection") ) {
					fc.setConfiguration(dataElem, mask, null);
					fc.setId(String.valueOf(id));
					fc.setName(name);

					List filters = fc.getFilters();
					if (filters != null) {
						// Transaction flags are applied only when the collection holds exactly one
						// filter. Columns 7, 10 and 11 give system state, status flag and display
						// flag; a filter is displayed when column 11 is 1, or when it is neither a
						// status filter nor a system filter.
						if (filters.size() == 1) {
							Filter filter = (Filter)filters.get(0);
							if ((filter instanceof TransactionFilter)) {
								boolean statusFilter = false;
								((TransactionFilter)filter).setSystemState(rs.getInt(7));
								((TransactionFilter)filter).setStatusFilter(statusFilter = (rs.getInt(10) == 1));
								((TransactionFilter)filter).setDisplayFilter(rs.getInt(11) == 1 || (!statusFilter && !((TransactionFilter)filter).isSystemFilter()));
							} 
						}
					}
					filtersList.add(fc);
				}
				else {
					fc.setId(String.valueOf(id));
					fc.setName(name);
					String className = dataElem.getAttribute("class");
					if (className != null) {
						// If createFilter yields null the row is dropped and no collection is
						// added for it.
						Filter filter = fc.createFilter(className);

						if (filter != null) {
							filter.setConfiguration(dataElem, mask, null);
							boolean statusFilter = false;
							if ((filter instanceof TransactionFilter)) {
								((TransactionFilter)filter).setSystemState(rs.getInt(7));
								((TransactionFilter)filter).setStatusFilter(statusFilter = (rs.getInt(10) == 1));
								((TransactionFilter)filter).setDisplayFilter(rs.getInt(11) == 1 || (!statusFilter && !((TransactionFilter)filter).isSystemFilter()));
							}
							fc.addFilter(filter);
							filtersList.add(fc);
						}
					}
				}
			}
			rs.close();
		}
		catch (Exception e) {
			// Any failure stops reading; collections built before it are still returned and
			// this.counter keeps the highest value reached.
			log.error("Failed to create filters with counter " + oldCounter, e);
		}
		finally {
			try { if (rs != null) rs.close(); } catch (Exception e) {}
			try { if (ps != null) ps.close(); } catch (Exception e) {}
		}

		return (FilterCollection[])filtersList.toArray(new FilterCollection[filtersList.size()]);
	}


	/**
	 * @param fc
	 * @return new id if saved successfully, -1 otherwise.
	 */
	public synchronized String saveTransactionFilter(FilterCollection fc) {
		// Only the first filter of the collection decides paradigm id, type and flags; an empty
		// collection throws and the method returns "-1".
		DBMedia db = getMedia();
		String newId = "-1";
		try {
			String data = "";
			Element elem = null;
			String type = "filter";
			Filter filter = (Filter)fc.getFilters().get(0);
			
			// The id is cleared before serialising so the stored XML holds none; the database id
			// is set once the insert succeeds.
			fc.setId("");
			elem = fc.getConfiguration(XMLUtil.buildXml());
			if (elem != null) {
				data = XMLUtil.getXml(elem, true);
			}
			
			// The new row gets max plus one, e.g. a stored maximum of 12 gives 13.
			int counter = LogicDBUtil.getMaxCounter(db, GENERAL_CONFIG_SQL_MODULE, "getMaxFilterCounter");
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "saveNewFilter"));

			if (filter instanceof AtomicDataFilter) {
				AtomicDataFilter adf = (AtomicDataFilter)filter;
				// The paradigm id must be numeric; otherwise NumberFormatException is caught,
				// logged and "-1" is returned.
				stat.setInt(1, Integer.parseInt(adf.getAtomicParadigmId()));
				stat.setString(4, adf.getType());
				stat.setInt(8, adf.isStatusFilter() ? 1 : 0);
				stat.setInt(9, adf.isDisplayFilter() ? 1 : 0);
			}
			else {
				// Type defaults to "filter" unless a TransactionFilter has a non-empty type of its
				// own.
				if ((filter instanceof TransactionFilter)) {
					String t = ((TransactionFilter)filter).getType();
					if (t != null && t.length() > 0) {
						type = t;
					}
				}
				stat.setInt(1, -1);
				stat.setString(4, type);
				stat.setInt(8, 0);
				stat.setInt(9, 0);
			}
			stat.setString(2, fc.getName());
			stat.setString(3, "");
			stat.setString(5, data);
			stat.setInt(6, ++counter);
			
			stat.setLong(7, System.currentTimeMillis());
			int result = stat.executeUpdate();
			stat.close();
			// The id is read back with a separate query after a successful insert; the method is
			// synchronized so two saves on this builder cannot interleave between insert and read.
			if (result > 0) {
				 newId = LogicDBUtil.getLastId(db, GENERAL_CONFIG_SQL_MODULE, "getLastFilterId");
				 fc.setId(newId);
			}
		}
		catch (Exception e) {
			staticLog.error("Failed to save new filter - " + fc, e);
		}
		return newId;
	}

	public void deleteTransactionFilter(String dataFilterId) {
		DBMedia db = getMedia();
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "deleteFilter"));
			// The id must parse as an int; otherwise the error is logged and nothing is deleted.
			stat.setInt(1, Integer.parseInt(dataFilterId));
			stat.execute();
			stat.close();
		}
		catch (Exception e) {
			staticLog.error("Failed to delete data filter");
		}
	}

	/**
	 * @param fc
	 */
	public void updateTransactionFilter(FilterCollection fc) {
		DBMedia db = getMedia();
		try {
			// fc.getId() must be numeric, since parameter 10 selects the row to update.
			Filter filter = (Filter)fc.getFilters().get(0);
			String data = "";
			Element elem = null;
			
			elem = fc.getConfiguration(XMLUtil.buildXml());
			if (elem != null) {
				data = XMLUtil.getXml(elem, true);
			}
			
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "updateFilter"));
			if (filter instanceof AtomicDataFilter) {
				AtomicDataFilter adf = (AtomicDataFilter)filter;
				stat.setInt(1, Integer.parseInt(adf.getAtomicParadigmId()));
				stat.setString(4, adf.getType());
				stat.setInt(8, adf.isStatusFilter() ? 1 : 0);
				stat.setInt(9, adf.isDisplayFilter() ? 1 : 0);
			}
			else {
				// Unlike saveTransactionFilter, a non-atomic filter is stored here with an empty
				// type.
				stat.setInt(1, -1);
				stat.setString(4, "");
				stat.setInt(8, 0);
				stat.setInt(9, 0);
			}
			stat.setString(2, fc.getName());
			stat.setString(3, "");
			stat.setString(5, data);
			// As in saveTransactionFilter, the row gets a counter one above the current maximum
			// read from the database.
			int maxCounter = LogicDBUtil.getMaxCounter(db, GENERAL_CONFIG_SQL_MODULE, "getMaxFilterCounter");
			stat.setInt(6, maxCounter + 1);
			
			stat.setLong(7, System.currentTimeMillis());
			stat.setLong(10, Integer.parseInt(fc.getId()));
			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			staticLog.error("Failed to save new filter - " + fc, e);
		}
	}

	@Override
	public boolean isConfigurationChanged(DBMedia db) {
		// Delegates to the inherited check using the "isFilterConfigurationChanged" query of this
		// module.
		return this.isConfigurationChanged(db, GENERAL_CONFIG_SQL_MODULE, "isFilterConfigurationChanged");
	}

	
	public synchronized int getLastDataFilterId() {
		int result = -1;
		DBMedia db = getMedia();
		boolean more = true;
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "getLastFilterId"));
			ResultSet rs = stat.executeQuery();
			
			// The result is the first column of the last row read; with no rows or on an error it
			// stays -1.
			while ((more = rs.next())) {
				result = rs.getInt(1);
			}
			stat.close();
		}
		catch (Exception e) {
			staticLog.error("Failed to get last data filter id");
		}
		return result;
	}
	
	public Object getTransactionFilterDescriptor(Document doc, FilterCollection fc) {
		return null; // not supported.
	}
	
	
}
