/*
 * Loads UI preference properties from a database into the UIPreferences singleton and into the
 * paradigm objects, and writes global, default and per-entity properties back. updateConfiguration
 * loads global properties, default properties and paradigm info first, then the atomic, routine,
 * transaction and edge groups. Each group load bundles rows by entity id into UIProperties and
 * attaches each bundle to its paradigm. Entity rows that carry a global id are linked to the
 * already loaded global property, so the global set must be published before any group is read.
 * Every statement text comes from SQLManager under one module name plus a query key.
 */
package zalmerio.logic.ui.conf.admin.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.conf.ParadigmInfo;
import zalmerio.logic.ui.conf.ParadigmInfoProperty;
import zalmerio.logic.ui.conf.UIPreferences;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;
import zalmerio.logic.ui.conf.XpoLogicInitiator;
import zalmerio.logic.ui.conf.admin.UIPreferencesBuilder;

public class DBUIPrefrencesBuilder extends UIPreferencesBuilder {
	/**
	 * Module name passed to every SQLManager.getSql call here; the SQL is found by this module
	 * plus a key such as "getGlobalProperties".
	 */
	protected final static String UI_PREFRENCES_SQL_MODULE = "UIPreferences";

	/**
	 * The element is ignored; no settings are read from it.
	 */
	public void setConfiguration(Element elem) {
	}

	/**
	 * Initial loading and later refreshes share the same path.
	 */
	public void loadConfiguration() {
		updateConfiguration();
	}

	/**
	 * Prefers the admin media and otherwise connects a new DBMedia with the repository's data
	 * account. Returns null when there is no account or when connect fails. Public callers close
	 * what they get back.
	 */
	protected DBMedia getMedia() {
		DBMedia result = this.getAdminMedia();
		if (result != null) {
			return result;
		}
		DBAccount account = BrainConfigurationRepository.getRepository()
				.getDbDataAccount();
		if (account != null) {
			result = new DBMedia();
			if (!result.connect(account)) {
				return null;
			}
		}
		return result;
	}

	public void updateConfiguration() {
		// Uses getAdminMedia directly, with no fallback connection. With a null db the global and
		// default sets are replaced by empty ones, while paradigm info and the paradigm UI objects
		// keep their old values.
		DBMedia db = this.getAdminMedia();
		this.updateGlobalProperties(db);
		this.updateDefaultGlobalProperties(db);
		this.updateParadigmInfoProperties(db);
		
		// The db is closed only here, after all loads, so the update helpers must not close it
		// themselves.
		if(db != null) {			
			this.updateAtomicProperties(db);
			this.updateRoutinesProperties(db);
			this.updateTransactionProperties(db);
			this.updateEdgeProperties(db);
			db.close();
		}		
	}

	protected void updateGlobalProperties(DBMedia db) {
		// A fresh collection on every call, so a reload replaces the previous global set instead
		// of merging into it.
		UIProperties globalProperties = new UIProperties(true);
		if (db != null) {
			try {
				PreparedStatement stmt = db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db,
								UI_PREFRENCES_SQL_MODULE, "getGlobalProperties"));
				ResultSet rs = stmt.executeQuery();
				// A null result set returns before publishing, so the previous global set stays in
				// UIPreferences.
				if (rs == null) {
					return;
				}
				boolean more = true;
				// Each row becomes one property tagged with group type "global", read by position
				// as in createUIProperty.
				while (more = rs.next()) {
					UIProperty property = createUIProperty(rs,
							"global");
					globalProperties.addProperty(property);
				}
				rs.close();
				stmt.close();
			} catch (Exception e) {
				log.error("Failed to updateGlobalProperties", e);
			}
		}
		// Also runs when db is null, which publishes an empty global set.
		UIPreferences.getInstance().setGlobalProperties(globalProperties);
	}

	protected void updateDefaultGlobalProperties(DBMedia db) {
		UIProperties defaultProperies = new UIProperties();
		// Check-for-defaults is switched off for the default set itself.
		defaultProperies.setCheckForDefaults(false);

		if (db != null) {
			try {
				PreparedStatement stmt = db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db,
								UI_PREFRENCES_SQL_MODULE,
								"getDefaultGlobalProperties"));
				ResultSet rs = stmt.executeQuery();
				if (rs == null) {
					return;
				}
				boolean more = true;
				while (more = rs.next()) {
					UIProperty property = createUIProperty(rs,
							"default");
					defaultProperies.addProperty(property);
				}
				rs.close();
				stmt.close();
			} catch (Exception e) {
				log.error("Failed to updateDefaultGlobalProperties", e);
			}
		}
		// Published on the same terms as the global set: empty without a db, partial after a
		// failure.
		UIPreferences.getInstance().setDefaultProperies(defaultProperies);
	}

	protected void updateRoutinesProperties(DBMedia db) {
		// Keys are Integer entity ids; each is turned into a string to find the routine paradigm,
		// and ids with no matching paradigm are skipped.
		HashMap map = getAllPropertiesForGroupType(db,
				"getAllRoutinesProperties", "routine");
		Iterator iter = map.keySet().iterator();
		RoutineParadigm paradigm;
		while (iter.hasNext()) {
			Integer id = (Integer) iter.next();
			paradigm = BrainConfigurationRepository.getRepository()
					.getRoutineParadigmById(id.toString());
			if (paradigm != null) {
				paradigm.setUIObject(map.get(id));
			}
		}
	}

	protected void updateAtomicProperties(DBMedia db) {
		HashMap map = getAllPropertiesForGroupType(db,
				"getAllAtomicProperties", "atomic");
		Iterator iter = map.keySet().iterator();
		AtomicModelParadigm paradigm;
		while (iter.hasNext()) {
			Integer id = (Integer) iter.next();
			// Atomic paradigms are found through the atomic config manager of XpoLogicInitiator,
			// not through the brain repository.
			paradigm = XpoLogicInitiator.getInstance().getAtomicConfigManager()
					.getParadigmById(id.toString());
			if (paradigm != null) {
				paradigm.setUIObject(map.get(id));
			}
		}
	}

	protected void updateTransactionProperties(DBMedia db) {
		HashMap map = getAllPropertiesForGroupType(db,
				"getAllTransactionProperties", "transaction");
		Iterator iter = map.keySet().iterator();
		TransactionParadigm paradigm;
		while (iter.hasNext()) {
			Integer id = (Integer) iter.next();
			paradigm = BrainConfigurationRepository.getRepository()
					.getTransactionParadigmById(id.toString());
			if (paradigm != null) {
				paradigm.setUIObject(map.get(id));
			}
		}
	}

	protected void updateEdgeProperties(DBMedia db) {
		HashMap map = getAllPropertiesForGroupType(db, "getAllEdgeProperties",
				"edge");
		Iterator iter = map.keySet().iterator();
		EdgeParadigm paradigm;
		while (iter.hasNext()) {
			Integer id = (Integer) iter.next();
			// Edge paradigms are found with getEdgeParadigm.
			paradigm = BrainConfigurationRepository.getRepository()
					.getEdgeParadigm(id.toString());
			if (paradigm != null) {
				paradigm.setUIObject(map.get(id));
			}
		}
	}

	protected UIProperty createUIProperty(ResultSet rs, String groupType)
			throws Exception {
		/* 1(id), 2(Type), 3(Name),4(Key),5(Value) */
		UIProperty result = new UIProperty();
		// The integer id is kept as a string, e.g. 7 becomes "7", matching the string ids used by
		// the global lookups.
		result.setId(String.valueOf(rs.getInt(1)));
		result.setType(rs.getString(2));
		result.setName(rs.getString(3));
		result.setKey(rs.getString(4));
		result.setValue(rs.getString(5));
		result.setGroupType(groupType);
		return result;
	}
	
	
	/**
	 * Groups rows by column 2, the entity id. Example: rows with entity ids 3, 3 and 5 give {3:
	 * two properties, 5: one property}. Returns an empty map without a db or with a null result
	 * set, and a partly filled map if a row fails.
	 */
	protected HashMap getAllPropertiesForGroupType(DBMedia db, String queryKey,
			String groupType) {
		UIProperty property = null;
		UIProperties properties = null;
		Integer entityId;
		HashMap result = new HashMap();

		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db, SQLManager
						.getInstance().getSql(db, UI_PREFRENCES_SQL_MODULE,
								queryKey));
				ResultSet rs = stat.executeQuery();
				if (rs != null) {
					while (rs.next()) {
						// Integer keys let rows with the same entity id land in the same bundle
						// through equals.
						entityId = new Integer(rs.getInt(2));
						properties = (UIProperties) result.get(entityId);
						if (properties == null) {
							properties = new UIProperties();
							result.put(entityId, properties);
						}
						property = createUIPropertyForEntity(rs, groupType);
						properties.addProperty(property);
					}
					rs.close();
					return result;
				}
			} catch (Exception e) {
				log.error("Failed to getAllPropertiesForGroupType for  - "
						+ groupType + ",query=" + queryKey, e);
			}
		}
		return result;
	}

	/**
	 * Column layout as in the inline comment. getInt gives 0 for SQL NULL, so a global id of 0 or
	 * below means no reference.
	 */
	protected UIProperty createUIPropertyForEntity(ResultSet rs,
			String groupType) throws Exception {
		/* 1(id), 2(entity id), 3(global id), 4(Type), 5(Name), 6(Key), 7(Value) */
		UIProperty result = new UIProperty();
		int globalId = rs.getInt(3);
		String type = rs.getString(4);		
		result.setId(String.valueOf(rs.getInt(1)));
		result.setType(type);
		result.setName(rs.getString(5));
		result.setKey(rs.getString(6));
		result.setValue(rs.getString(7));
		result.setGroupType(groupType);
		// The reference is taken from the current global set by type and global id string, e.g.
		// type "color" with id 4 looks up ("color", "4"), so the globals must already be loaded.
		// The lookup result is stored as it is.
		if (globalId > 0) {			
			result.setReferenceProperty(UIPreferences.getInstance()
					.getGlobalProperties().getProperty(type, String.valueOf(globalId)));
		}
		return result;
	}

	/**
	 * Column 1 is not read; 2 to 5 give name, description, key and value, and 6 is the default
	 * flag.
	 */
	protected void updateParadigmInfoProperties(DBMedia db) {
		ParadigmInfo paradigmInfo = new ParadigmInfo();
		
		if (db != null) {
			try {
				PreparedStatement stmt = db.getConnection().prepareStatement(
						SQLManager.getInstance().getSql(db,
								UI_PREFRENCES_SQL_MODULE, "getParadigmInfoProperties"));
				ResultSet rs = stmt.executeQuery();
				if (rs == null) {
					return;
				}
				boolean more = true;
				while (more = rs.next()) {
					ParadigmInfoProperty property= new ParadigmInfoProperty();
					property.setName(rs.getString(2));
					property.setDescription(rs.getString(3));
					property.setKey(rs.getString(4));
					property.setValue(rs.getString(5));
					// Any positive value counts as default, e.g. 1 gives true and 0 or NULL gives
					// false.
					property.setDefault(rs.getInt(6)>0);
					paradigmInfo.addParadigmInfoProperty(property);
				}
				rs.close();
				stmt.close();
			} catch (Exception e) {
				log.error("Failed to updateParadigmInfoProperties", e);
			}
			
			// Unlike the global and default loaders, paradigm info is only replaced when a db is
			// present, and a partial set is still published after a failure.
			UIPreferences.getInstance().setParadigmInfo(paradigmInfo);
		}
	}

	/**
	 * Entity rows that reference this global id are deleted first, through four separate queries,
	 * and then the global row itself. Each dependent delete logs its own failure and the next one
	 * still runs.
	 */
	public boolean deleteGlobalProperties(String type, String id) {
		DBMedia db = getMedia();
		if (db != null) {
			try {
				deletePropertiesForEntityByGlobalId(db, id, "deletePropertiesForAtomicByGlobalId");
				deletePropertiesForEntityByGlobalId(db, id, "deletePropertiesForRoutineByGlobalId");
				deletePropertiesForEntityByGlobalId(db, id, "deletePropertiesForEdgeByGlobalId");
				deletePropertiesForEntityByGlobalId(db, id, "deletePropertiesForTransactionByGlobalId");
				
				PreparedStatement stat;
				stat = createPreparedStatment(db, SQLManager.getInstance()
						.getSql(db, UI_PREFRENCES_SQL_MODULE,
								"deleteGlobalProperties"));
				// A non-numeric id throws here and the method returns false. It returns true once
				// the delete runs, whatever the number of rows removed.
				stat.setInt(1, Integer.parseInt(id));
				stat.executeUpdate();
				stat.close();
				return true;
			} catch (Exception e) {
				log.error("Failed to deleteGlobalProperties with id - " + id,
						e);

			} finally {
				db.close();
			}
		}
		return false;
	}

	/**
	 * A null property is rejected before any connection is opened. Null fields are bound as empty
	 * strings, and the Orig values are written rather than the plain getters.
	 */
	public boolean insertGlobalProperties(UIProperty property) {
		if (property == null) {
			return false;
		}
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat;
				stat = createPreparedStatment(db, SQLManager.getInstance()
						.getSql(db, UI_PREFRENCES_SQL_MODULE,
								"insertGlobalProperties"), true);
				stat.setString(1, (property.getType() != null) ? property
						.getType() : "");
				stat.setString(2, (property.getOrigName() != null) ? property
						.getOrigName() : "");
				stat.setString(3, (property.getOrigKey() != null) ? property
						.getOrigKey() : "");
				stat.setString(4, (property.getOrigValue() != null) ? property
						.getOrigValue() : "");
				// True only when at least one row was inserted.
				int rowCount = stat.executeUpdate();
				boolean r = false;
				if (rowCount > 0) {
					r = true;
				}
				stat.close();
				return r;
			} catch (Exception e) {
				log.error("Failed to insertGlobalProperties with property - "
						+ (property == null ? "null" : property.getKey() + ","
								+ property.getName() + ","
								+ property.getValue()), e);
			} finally {
				db.close();
			}
		}
		return false;
	}

	/**
	 * Fields are bound as they are, with no empty-string substitution. The id must parse as an
	 * int; otherwise the exception is logged and false is returned.
	 */
	public boolean updateGlobalProperties(UIProperty property) {
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat;
				stat = createPreparedStatment(db, SQLManager.getInstance()
						.getSql(db, UI_PREFRENCES_SQL_MODULE,
								"updateGlobalProperties"));
				stat.setString(1, property.getType());
				stat.setString(2, property.getOrigName());
				stat.setString(3, property.getOrigKey());
				stat.setString(4, property.getOrigValue());
				stat.setInt(5, Integer.parseInt(property.getId()));
				int rowCount = stat.executeUpdate();
				boolean r = false;
				if (rowCount > 0) {
					r = true;
				}
				stat.close();
				return r;
			} catch (Exception e) {
				log.error("Failed to updateGlobalProperties with property - "
						+ (property == null ? "null" : property.getKey() + ","
								+ property.getName() + ","
								+ property.getValue()), e);
			} finally {
				db.close();
			}
		}
		return false;
	}

	public boolean deleteDefaultProperties(String type, String key) {
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat;
				stat = createPreparedStatment(db, SQLManager.getInstance()
						.getSql(db, UI_PREFRENCES_SQL_MODULE, "deleteDefaultProperties"));
				// Only the key is bound; the rows are chosen by key alone.
				stat.setString(1, key);
				stat.executeUpdate();
				stat.close();
				return true;
			} catch (Exception e) {
				log.error("Failed to deleteDefaultProperties with id - " + key, e);

			} finally {
				db.close();
			}
		}
		return false;
	}

	/**
	 * Binds the same four Orig fields as insertGlobalProperties but without the null checks; a
	 * null property fails inside the try and yields false.
	 */
	public boolean insertDefaultProperties(UIProperty property) {
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat;
				stat = createPreparedStatment(db, SQLManager.getInstance()
						.getSql(db, UI_PREFRENCES_SQL_MODULE,
								"insertDefaultProperties"), true);
				stat.setString(1, property.getType());
				stat.setString(2, property.getOrigName());
				stat.setString(3, property.getOrigKey());
				stat.setString(4, property.getOrigValue());
				int rowCount = stat.executeUpdate();
				boolean r = false;
				if (rowCount > 0) {
					r = true;
				}
				stat.close();
				return r;
			} catch (Exception e) {
				log.error("Failed to insertDefaultProperties with property - "
						+ (property == null ? "null" : property.getKey() + ","
								+ property.getName() + ","
								+ property.getValue()), e);
			} finally {
				db.close();
			}
		}
		return false;
	}

	public boolean updateDefaultProperties(UIProperty property) {
		UIPreferences.getInstance().getDefaultProperies();
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat;
				stat = createPreparedStatment(db, SQLManager.getInstance()
						.getSql(db, UI_PREFRENCES_SQL_MODULE,
								"updateDefaultProperties"));
				stat.setString(1, property.getType());
				stat.setString(2, property.getOrigName());
				stat.setString(3, property.getOrigKey());
				stat.setString(4, property.getOrigValue());
				// The property id is bound last, as parameter 5, after the four values.
				stat.setInt(5, Integer.parseInt(property.getId()));
				int rowCount = stat.executeUpdate();
				boolean r = false;
				if (rowCount > 0) {
					r = true;
				}
				stat.close();
				return r;
			} catch (Exception e) {
				log.error("Failed to updateDefaultProperties with property - "
						+ (property == null ? "null" : property.getKey() + ","
								+ property.getName() + ","
								+ property.getValue()), e);
			} finally {
				db.close();
			}
		}
		return false;
	}

	/**
	 * Parse and SQL failures are logged and swallowed, so deleteGlobalProperties goes on with its
	 * next step.
	 */
	protected void deletePropertiesForEntityByGlobalId(DBMedia db,
			String globalId, String queryKey) {
		UIProperty result = null;
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db,
						SQLManager.getInstance().getSql(db,
								UI_PREFRENCES_SQL_MODULE, queryKey));
				stat.setInt(1, Integer.parseInt(globalId));
				stat.executeUpdate();
				stat.close();
			} catch (Exception e) {
				log.error("Failed to deletePropertiesForEntityByGlobalId for  - "
						+ globalId + ",query=" + queryKey, e);
			}
		}
	}

	/*
	 * ---------------------------------------------------------------
	 * ENTITY ----------------------------------------------------------------
	 */

	public UIProperty getPropertyForEntity(String entityPaqradigmId,
			String queryKey, String type, String key, String groupType) {
		// Null, empty or non-numeric ids return null before any connection is opened, e.g. "12"
		// passes but "12a" does not.
		if (entityPaqradigmId == null || entityPaqradigmId.length() == 0) {
			return null;
		}
		try {
			Integer.parseInt(entityPaqradigmId);
		} catch (Exception parseException) {
			return null;
		}

		DBMedia db = getMedia();
		UIProperty result = null;
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db,
						SQLManager.getInstance().getSql(db,
								UI_PREFRENCES_SQL_MODULE, queryKey));
				// Parameters are entity id, type and key in that order; only the first matching
				// row is turned into a property.
				stat.setInt(1, Integer.parseInt(entityPaqradigmId));
				stat.setString(2, type);
				stat.setString(3, key);

				ResultSet rs = stat.executeQuery();
				if (rs == null) {
					return null;
				}
				if (rs.next()) {
					result = createUIPropertyForEntity(rs, groupType);
				}
				rs.close();
			} catch (Exception e) {
				log.error("Failed to getPropertyForEntity for  - "
						+ entityPaqradigmId + ",query=" + queryKey + ",type="
						+ type + ",key=" + key, e);
			} finally {
				db.close();
			}
		}
		return result;
	}

	/**
	 * With includeDefaults the result starts as a clone of the default set, so entity rows are
	 * added on top of the defaults; a failed clone falls back to an empty set.
	 */
	public UIProperties getAllPropertiesForEntity(String entityPaqradigmId,
			String queryKey, boolean includeDefaults, String groupType) {
		DBMedia db = getMedia();
		UIProperty property = null;
		UIProperties result = null;
		if (includeDefaults) {
			try {
				result = (UIProperties) UIPreferences.getInstance()
						.getDefaultProperies().clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		if (result == null) {
			result = new UIProperties();
		}
		// A null or non-numeric id closes the media already opened and returns the defaults, or an
		// empty set.
		try {
			Integer.parseInt(entityPaqradigmId);
		} catch (Exception parseException) {
			if (db != null) {
				db.close();
			}
			return result;
		}

		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db,
						SQLManager.getInstance().getSql(db,
								UI_PREFRENCES_SQL_MODULE, queryKey));
				stat.setInt(1, Integer.parseInt(entityPaqradigmId));
				ResultSet rs = stat.executeQuery();
				// A null result set returns null, not the defaults gathered above.
				if (rs == null) {
					return null;
				}
				while (rs.next()) {
					property = createUIPropertyForEntity(rs, groupType);
					result.addProperty(property);
				}
				rs.close();
			} catch (Exception e) {
				log.error("Failed to getAllPropertiesForEntity for  - "
						+ entityPaqradigmId + ",query=" + queryKey, e);
			} finally {
				db.close();
			}
		}
		return result;
	}

	/**
	 * Opens and closes its own media; the protected overload lets a caller share one connection
	 * across several steps.
	 */
	public boolean deletePropertiesForEntity(String entityPaqradigmId,
			String queryKey) {
		DBMedia db = getMedia();
		boolean result = deletePropertiesForEntity(db, entityPaqradigmId,
				queryKey);
		if (db != null) {
			db.close();
		}
		return result;
	}

	protected boolean deletePropertiesForEntity(DBMedia db,
			String entityPaqradigmId, String queryKey) {
		UIProperty result = null;
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db,
						SQLManager.getInstance().getSql(db,
								UI_PREFRENCES_SQL_MODULE, queryKey));
				// Returns true once the statement runs, even if no row matched; a non-numeric id
				// is logged and gives false.
				stat.setInt(1, Integer.parseInt(entityPaqradigmId));
				stat.executeUpdate();
				stat.close();
				return true;
			} catch (Exception e) {
				log.error("Failed to deletePropertiesForEntity for  - "
						+ entityPaqradigmId + ",query=" + queryKey, e);
			}
		}
		return false;
	}

	public boolean insertPropertyForEntity(String entityPaqradigmId,
			String queryKey, String queryLastId, UIProperty property) {
		DBMedia db = getMedia();
		boolean result = insertPropertyForEntity(db, entityPaqradigmId,
				queryKey, queryLastId, property);
		if (db != null) {
			db.close();
		}
		return result;
	}

	/**
	 * Binds the entity id, then the id of the reference property only when it is global (SQL NULL
	 * otherwise), then the type and the Orig name, key and value.
	 */
	protected boolean insertPropertyForEntity(DBMedia db,
			String entityPaqradigmId, String queryKey, String queryLastId,
			UIProperty property) {
		UIProperty result = null;
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db,
						SQLManager.getInstance().getSql(db,
								UI_PREFRENCES_SQL_MODULE, queryKey), true);
				stat.setInt(1, Integer.parseInt(entityPaqradigmId));
				UIProperty refProperty = property.getReferenceProperty();
				if (refProperty != null&& refProperty.isGlobal()) {
					stat.setInt(2, Integer.parseInt(refProperty.getId()));
				} else {
					stat.setNull(2, java.sql.Types.INTEGER);
				}
				stat.setString(3, property.getType());
				stat.setString(4, property.getOrigName());
				stat.setString(5, property.getOrigKey());
				stat.setString(6, property.getOrigValue());
				int rowCount = stat.executeUpdate();
				boolean r = false;
				if (rowCount > 0) {
					// The new row id is written back into the property, read from the generated
					// keys when the media supports them and otherwise from the queryLastId query.
					property.setId(db.isSupportGeneratedKeys() ? getLastId(stat)
							: getLastId0(db, UI_PREFRENCES_SQL_MODULE,
									queryLastId));
					r = true;
				}
				stat.close();
				return r;
			} catch (Exception e) {
				log.error("Failed to insertPropertyForEntity for "
						+ entityPaqradigmId + ",queryKey=" + queryKey
						+ " with property - "
						+ (property == null ? "null" : property.getKey() + ","
								+ property.getName() + ","
								+ property.getValue()), e);
			}
		}
		return false;
	}

}
