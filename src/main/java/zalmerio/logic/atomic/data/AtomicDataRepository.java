/*
 * Keeps one atomic repository per data session in a static map and stores atomic models in a
 * database, using SQL statements looked up by name in the "atomic" module of SQLManager. New ids
 * come from one of three places: static counters seeded from the highest id in the online and
 * offline databases, keys generated by the database, or, when no media is available, a
 * per-instance counter. Reads turn each row back into an atomic through the paradigm held by the
 * configuration manager. For ZalmeRio paradigms, a failed build is retried once after recreating
 * the log browsing manager. Operations that open media through getMedia close it in a finally
 * block.
 */
package zalmerio.logic.atomic.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

/**
 * Repository of atomics data. Atomics are persisted in a database, either with their actual data
 * or only with their metadata and a reference to the data.
 */
public class AtomicDataRepository {
	/**
	 * Module name passed to SQLManager together with a statement key; the id-list fragments in
	 * addAtomicsByIds use the same name as a literal.
	 */
	protected static final String ATOMIC_SQL_MODULE = "atomic";
	
	/**
	* all repositories in application 
	*/	
	public static HashMap currentRepositories = new HashMap();

	/**
	* lock to prevent concurrent creation of atomics with database generated ids
	*/	 
	protected static Object atomicLock = new Object();

	/**
	 * Used by the static id methods, which have no instance logger.
	 */
	protected static Logger globalLog = Logger.getLogger(AtomicDataRepository.class);
	/**
	 * Created from getClass(), so a subclass logs under its own class name.
	 */
	protected Logger log = Logger.getLogger(getClass());
	
	/**
	* configuration manager 
	*/
	private AtomicConfigurationManager confManager;
	
	/**
	* atomic counter
	*/
	private long atomicCounter = 0;
	
	/**
	* general atomic counter
	*/
	private static long generalAtomicCounter = 0;
	
	/**
	* general online atomic counter
	*/	
	private static long generalOnlineAtomicCounter= 0;
	
	/**
	 * Its id selects the database: id "0" uses the online data account and any other id uses the
	 * configuration manager's account (see getMedia and getDBAccount).
	 */
	public DataSessionRuntime dataSesRuntime = null;
	
	/**
	* do need to save atomic data or only metadata and reference
	*/
	
	protected boolean saveAtomicData = true;
	
	/**
	* do id must be created locally
	*/
	protected boolean localId = true;
	
	/**
	* is it repository of online session
	*/
	protected boolean isOnlineSession = false;
	
	/**
	* description of table in database to get max atomic data size 
	*/
	
	protected String[][] tableDescription = null;
	
	/** 
	* create new instance of repository
	* @param _dsr data session runtime
	*/
	private AtomicDataRepository(DataSessionRuntime _dsr){
		dataSesRuntime = _dsr;
		// A null session or id "0" marks the session as online, which decides which static counter
		// createGeneralAtomicId advances.
		isOnlineSession = _dsr == null || _dsr.getId().equals("0");
		
		// Defaults to "true" when the property is absent.
		String str = Configuration.getInstance().getPropertiesManager().getProperty("logic.atomicParaigm.saveAtomicData","true");
		// Only a non-empty value overrides the default; any value other than "true" (ignoring
		// case), such as "no", turns off saving data, so only metadata and the reference are
		// stored.
		if (str != null && str.length() > 0){
			saveAtomicData = str.equalsIgnoreCase("true");
		}
	}
	
	/**
	* get repository for session
	* @param _dsr data session runtime
	* @param create create new repository if session does not exist
	* @return new (if needed) instance of repository
	*/

	public static synchronized AtomicDataRepository getRepository(DataSessionRuntime _dsr, boolean create){
		// Repositories are keyed by the session's key, not its id, so _dsr must not be null here.
		AtomicDataRepository adt = (AtomicDataRepository) currentRepositories.get(_dsr.getKey());
		if (adt == null){
			// With create false, a missing repository yields null and nothing is stored in the
			// map.
			if (!create)return null;
				adt = new AtomicDataRepository(_dsr);
				// Only session "0" gets the global atomic configuration manager; other sessions
				// keep a null manager until setConfManager is called, and until then getMedia and
				// the read methods cannot reach their database.
				if (_dsr.getId().equalsIgnoreCase("0")){
					adt.setConfManager(ConfigMgr.getInstance().getAtomicConfigManager());
				}
			currentRepositories.put(_dsr.getKey(),adt);
		}
		return adt;
	}
	
	/**
	* create atomic id
	* @param isOnlineSession is Atomic created in online session or by offline data sources
	* @return new id for atomic created 
	*/
	protected static synchronized long createGeneralAtomicId(boolean isOnlineSession){
	   // Seeds both counters from the databases on first use, so ids continue after the highest
	   // stored id.
	   updateAtomicId();
	   // Online and offline ids are separate sequences; for example, an offline counter at 41
	   // returns 42 and leaves the online counter untouched.
	   if (isOnlineSession){
			generalOnlineAtomicCounter++;
			return generalOnlineAtomicCounter;
		}else{
			generalAtomicCounter++;
			return generalAtomicCounter;
		}
	}

	/**
	* reset counters of atomic ids
	*/
	
	public static void resetCounters(){
		// After a reset, the next createGeneralAtomicId call seeds the counters from the databases
		// again.
		generalAtomicCounter = 0;
		generalOnlineAtomicCounter = 0;
	}

	/**
	* initialize counters of atomic ids from the max ids in the databases, if not yet set
	*/
	
	private static synchronized void updateAtomicId(){
		// Seeding is skipped once either counter is positive; if both tables are empty the
		// databases are queried again on every call until the first id is issued.
		if (generalAtomicCounter > 0 || generalOnlineAtomicCounter > 0){
			return;
		}
		
		// A new media is created for this one query and closed in the finally block, separate from
		// the media getMedia returns.
		DBMedia db = LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount());
		
		long onlineMax = 0;
		if (db != null){
			try {
				onlineMax = getMaxAtomicId(db);
			} finally {
				db.close();
			}
		}
		
		db = LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());
		if (db != null){
			try {
				// If this query throws, the next line is never reached, so neither counter changes
				// and the IllegalStateException reaches the caller.
				generalAtomicCounter = getMaxAtomicId(db);
			} finally {
				db.close();
			}
		}
		// The online maximum is assigned only after the offline query has succeeded.
		generalOnlineAtomicCounter = onlineMax;
	}
	
	/**
	* get max atomic id  
	* @param db media to work with
	*/
	private static synchronized long getMaxAtomicId(DBMedia db){
		  // Returns 0 for a null media or when the query returns no row.
		  long result = 0;
		  if (db != null){
		  PreparedStatement stat = null;
		  try {			
			// If the query fails, an exception is thrown and the counters stay unset.
			String sql = SQLManager.getInstance().getSql(db,ATOMIC_SQL_MODULE,"getMaxId");
			stat = db.getConnection().prepareStatement(sql);
			if (stat != null){
				ResultSet rs = stat.executeQuery();
					// The maximum is read from the first column of the first row.
					if (rs != null && rs.next()){
						result = rs.getLong(1);
					}
					if (rs != null) rs.close();
				stat.close();
			}			
		} catch (Exception e) {
				e.printStackTrace();	
				globalLog.error("Failed to create create atomic id",e);
				// Unlike the instance methods, failures are rethrown, so an id is never issued
				// from an unseeded counter.
				throw new IllegalStateException("Failed to get max atomic id", e);
			}
		  }
		return result;		  	 
	}

	public AtomicConfigurationManager getConfManager() {
		return confManager;
	}

	public void setConfManager(AtomicConfigurationManager confManager) {
		this.confManager = confManager;
	}
	
	/**
	 * Fallback id source for this repository when no database media was available for an insert.
	 * The counter is seeded lazily from "getMaxId"; if the media is null or the query fails,
	 * counting starts at 0 and the first id is "1".
	 */
	private synchronized String createAtomicId(){
	
		if (atomicCounter <= 0){
			DBMedia db = getMedia();
			if (db != null){
				PreparedStatement stat = null;
				try {			
					String sql = SQLManager.getInstance().getSql(db,ATOMIC_SQL_MODULE,"getMaxId");
					stat = db.getConnection().prepareStatement(sql);
					if (stat != null){
							ResultSet rs = stat.executeQuery();
							if (rs != null && rs.next()){
								atomicCounter = rs.getLong(1);
							}
							if (rs != null) rs.close();
					}
				} catch (Exception e) {
					// Errors are only logged, so an id is still returned.
					log.error("Failed to create create atomic id",e);
				} finally {
					if (stat != null){
						try {
							stat.close();
						}catch (Exception e){}
					}
					db.close();
				}
			}
		}
		
		atomicCounter ++;
		
		return String.valueOf(atomicCounter);
	}
	
	protected DBMedia getMedia(){
		try {
			// Any exception, for example from a null configuration manager, is caught below, and
			// null is returned; callers treat null as having no database.
			if (dataSesRuntime.getId().equals("0")){
				return LogicMediaManager.getInstance().getDBMedia(BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount());
			}else{
				return LogicMediaManager.getInstance().getDBMedia(confManager.getDbAccount());
			}
		} catch (Exception e) {
			log.error("Failed to get atomic media",e);
		}	
		return null;
	}
	
	public DBAccount getDBAccount(){
		try {
			// Uses the same selection as getMedia but returns the account instead of opening
			// media.
			if (dataSesRuntime.getId().equals("0")){
				return BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount();
			}else{
				return confManager.getDbAccount();
			}
		} catch (Exception e) {
			log.error("Failed to get atomic db account",e);
		}	
		return null;
	}	
	
	/**
	* persist new atomic (create new)
	* @param atomic atomic model to persist
	*/
	public synchronized void createNewAtomic(AtomicModel atomic) {
		DBMedia db = getMedia();
		if (db != null){		
			PreparedStatement stat = null;
			try {			
				// With local ids the statement takes the id as its first parameter, so the
				// parameter index i shifts by one.
				String sql = SQLManager.getInstance().getSql(db,ATOMIC_SQL_MODULE,
							isLocalId()?"createNewAtomicWithId":"createNewAtomic");
				
				// Whether the driver returns generated keys decides how the statement is prepared
				// and, for database ids, how the new id is read back.
				boolean isGenerateKey = db.isSupportGeneratedKeys();
				
				stat = (isGenerateKey?	db.getConnection().prepareStatement(sql,Statement.RETURN_GENERATED_KEYS):
								db.getConnection().prepareStatement(sql));
				if (stat != null){
					int i = 1;
					long id = -1;
					if (isLocalId()){
						// The id is taken from the static counter before the insert, so a failed
						// insert still uses up that number.
						id = createGeneralAtomicId(isOnlineSession);
					}
					
					if (isLocalId()){
						stat.setLong(i++, id);
					}
					
					// A paradigm id that is not numeric throws here; the catch below only logs it,
					// and the atomic's id is left unset.
					stat.setInt(i++, Integer.parseInt(atomic.getAtomicParadigmId()));
					
					if (saveAtomicData){
						// Data may be cut to the column size; see getValidAtomicData.
						String atomicData = getValidAtomicData(atomic);
						stat.setString(i++,atomicData);
					}
					else {
						stat.setString(i++,"");
					}

					stat.setString(i++,atomic.getMetaData().getMetaDataAsString());
					// A null reference is stored as an empty string.
					stat.setString(i++,atomic.getDataRef() == null ? "" : atomic.getDataRef());
					
					if (!isLocalId()){
						if (isGenerateKey){
							// The new id is read from the generated keys of this same statement.
							int rowCount = stat.executeUpdate();
							if (rowCount > 0){
								atomic.setId(getLastAtomicId(stat));
							}
							
							stat.close();
							
						}else{
							// atomicLock is static, so inserts from every repository are
							// serialized with the following "last id" query, and another insert
							// cannot run between the two.
							synchronized (atomicLock) {
							int rowCount = stat.executeUpdate();
							stat.close();
								if (rowCount > 0){
									// Reads the id with the "getLastAtomicId" statement on the
									// same media.
									atomic.setId(getLastAtomicId(db));
								}
							}
						}
					}else{					
						stat.executeUpdate();
						stat.close();
						atomic.setId(String.valueOf(id));
					}					
				}
				// Cleared so the finally block does not close the statement a second time; after
				// an earlier exception it is still set and gets closed there.
				stat = null;
			} catch (Exception e) {
				log.error("Failed to create new Atomic " + atomic + ", data: " + atomic.getDataModel().getData(),e);
			} finally {
				if (stat != null){
					try {
						stat.close();
					}catch (Exception e){}
				}
				db.close();
			}
		}else{
			// Without media the atomic gets only an in-memory id and is not persisted.
			atomic.setId(createAtomicId());
		}
	}

	/**
	* persist new atomics (mass creation) with locally created ids
	*/
	public synchronized void createNewAtomics(AtomicModel[] atomics) {
		DBMedia db = getMedia();
		if (db != null){	
			long id = -1;
			PreparedStatement stat = null;
			try {	
				// This statement always takes an explicit id, whatever localId is set to.
				String sql = SQLManager.getInstance().getSql(db,ATOMIC_SQL_MODULE,"createFullNewAtomic");
				
				stat = db.getConnection().prepareStatement(sql);
				if (stat != null){
						for (int i=0; i < atomics.length; i++){
							id = createGeneralAtomicId(isOnlineSession());
							stat.setLong(1,id);					
							stat.setInt(2, Integer.parseInt(atomics[i].getAtomicParadigmId()));

							if (saveAtomicData){
								String atomicData = getValidAtomicData(atomics[i]);
								stat.setString(3,atomicData);
							}
							else {
								stat.setString(3,"");
							}

							stat.setString(4,atomics[i].getMetaData().getMetaDataAsString());
							stat.setString(5,atomics[i].getDataRef() == null ? "" : atomics[i].getDataRef());
							// Ids are assigned while the batch is being built; if executeBatch
							// then fails, the atomics keep their ids and the failure is only
							// logged.
							atomics[i].setId(String.valueOf(id));
							stat.addBatch();
						}
					}
					stat.executeBatch();					
				} catch (Exception e) {
					log.error("Failed to create new Atomics data",e);
				} finally {
					if (stat != null){
						try {
							stat.close();
						}catch (Exception e){}
					}
					db.close();
				}
		}else{
			// Without media each atomic gets an in-memory id from createAtomicId.
			for (int i=0; i < atomics.length; i++){
				atomics[i].setId(createAtomicId());
			}
		}		
	}
	
	protected synchronized String getValidAtomicData(AtomicModel atomic){
		String atomicData = atomic.getDataModel().getData();

		if (saveAtomicData){
			try {
				// The table description is fetched once and cached, and only when a configuration
				// manager is set; without one, data is never truncated.
				if (tableDescription == null && confManager != null){
					DBMedia db =  getMedia();
					if (db != null){
						try {
							tableDescription = db.getTableDescription("atomicruntime", null, false, true, false);	
						}catch (Exception e){
							log.error("Failed to get metadata of atomicruntime table",e);
						} finally{
							db.close();
						}
					}
				}

				// The column size is read from row 2, column 2 of the description. For example, a
				// size of 4000 and data of 4500 characters keeps the first 4000.
				if (tableDescription != null && tableDescription.length > 1 && tableDescription[2].length > 1){
					int columnSize = Integer.parseInt(tableDescription[2][2]);
					if (columnSize < atomicData.length()){
						atomicData = atomicData.substring(0,columnSize);
					}
				}
			}catch (Exception e){
				// On any failure the data is returned unchanged.
				log.error("Failed to check if atomic data length is valid",e);
			}
		}
		return atomicData;	
	}
	
	/**
	* get id of last atomic created
	* @param stmt - statement
	*/
	public String getLastAtomicId(PreparedStatement stmt){
			// Returns the first generated key as a string, or null when there is none or reading
			// fails.
			String result = null;
			try {
				ResultSet rs = stmt.getGeneratedKeys();
				   if (rs != null && rs.next()) {
					   result = rs.getString(1);
				   }
				   rs.close();	
			}
			catch (Exception e) {
				log.error("Failed to get last atomic id",e);
			}
			return result;
	}	
	
	/**
	* get id of last atomic created 
	*/
	private String getLastAtomicId(DBMedia db){
		// Must run on the insert's connection right after the insert; createNewAtomic does this
		// while holding atomicLock.
		String result = null;
		PreparedStatement stmt = null;
		 try {
		   stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,ATOMIC_SQL_MODULE,"getLastAtomicId"));
		   ResultSet rs = stmt.executeQuery();		   
		   if (rs != null && rs.next()) {
			   result = String.valueOf(rs.getLong(1));
		   }
		   rs.close();	
	    } catch (Exception e) {
			log.error("Failed to get last atomic id",e);
		}finally {
				if (stmt != null){
					try {
						stmt.close();
					}catch (Exception e){}
				}
		}
		return result;
	}
	
	public synchronized void setAtomicInUsed(AtomicModel atomic){
		DBMedia db = getMedia();		
		if (db != null){	
			PreparedStatement stat = null;
			try {	
				stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,ATOMIC_SQL_MODULE,"setAtomicInUsed"));				
				// Binds the value 2 before the id; getAtomicsFromRepository binds the same 2 to
				// its query, and deleteAtomic binds 1.
				stat.setInt(1,2);
				stat.setLong(2,Long.parseLong(atomic.getId()));				
				stat.executeUpdate();
				} catch (Exception e) {
					log.error("Failed to set as used atomic " + atomic,e);
				} finally {
					if (stat != null){
						try {
							stat.close();
						}catch (Exception e){}
					}
					db.close();
				}
		}
	}

	public synchronized void deleteAtomic(AtomicModel atomic){
		if (atomic == null) return;
		// References are counted: the count is lowered first, and the database is written only
		// when no references remain. For example, with 2 references the first call only lowers the
		// count to 1.
		atomic.removeReference();
		if (atomic.getNumOfRefrences() > 0) return;
		
		DBMedia db = getMedia();		
		if (db != null){	
			PreparedStatement stat = null;
			try {	
				stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,ATOMIC_SQL_MODULE,"deleteAtomic"));				
				// The row is updated through the "deleteAtomic" statement with the value 1, where
				// setAtomicInUsed uses 2.
				stat.setInt(1,1);
				stat.setLong(2,Long.parseLong(atomic.getId()));				
				stat.executeUpdate();
				} catch (Exception e) {
					log.error("Failed to delete atomic " + atomic,e);
				} finally {
					if (stat != null){
						try {
							stat.close();
						}catch (Exception e){}
					}
					db.close();
				}
		}
	}
	
	/**
	* get no-used atomic data from repository
	*/
	public synchronized AtomicModel[] getNotUsedAtomicsFromRepository() {
		ArrayList result = new ArrayList();
		DBMedia db = getMedia();
		if (db != null){
			PreparedStatement stmt = null;
			try {
				stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,ATOMIC_SQL_MODULE,"getNotUsedAtomics"));
				ResultSet rs = stmt.executeQuery();
				boolean more = true;
				while(more = rs.next()){				
					String id = String.valueOf(rs.getLong(1));
					String paradigmId = String.valueOf(rs.getInt(2));
					String data = rs.getString(3);
					String ref = rs.getString(4);
					String metaData = rs.getString(5);
					
					// Rows whose paradigm id is not known to the configuration manager are
					// skipped.
					AtomicModelParadigm paradigm = confManager.getParadigmById(paradigmId);
					
					if (paradigm != null){
						// saveAtomicData decides whether the atomic is rebuilt from stored data or
						// only from its reference.
						AtomicModel atomic = saveAtomicData ? paradigm.buildAtomicFromData(data,metaData,ref) : paradigm.buildAtomicFromDataRef(ref,metaData);
						// An ZalmeRio paradigm may fail to build because its log browsing manager is
						// missing; the build is retried once if that manager can be recreated.
						if (atomic == null && paradigm instanceof ZalmeRioAtomicParadigm){
							if (recreateLogBrowserForAtomic((ZalmeRioAtomicParadigm)paradigm)){
								atomic = saveAtomicData ? paradigm.buildAtomicFromData(data,metaData,ref) : paradigm.buildAtomicFromDataRef(ref,metaData);
								
							}
						}
						
						if (atomic != null){
							// Id and reference are set from the row, overriding whatever the
							// paradigm assigned.
							atomic.setId(id);
							atomic.setDataRef(ref);
							result.add(atomic);
						}
					}
				}
				rs.close();
			} catch (Exception e) {
				log.error("Failed to get not used atomics from repository",e);
			} finally {
				if (stmt != null){
					try {
						stmt.close();
					}catch (Exception e){}
				}
				db.close();
			}
		}

		// The array keeps the row order of the query.
		return  (AtomicModel[]) result.toArray(new AtomicModel[result.size()]);		
	}
	
	/**
	* get all atomic data from repository
	* @return map with id and atomics as map entries
	*/
	public synchronized Map getAtomicsFromRepository() {
		HashMap result = new HashMap();		
		DBMedia db = getMedia();
		if (db != null){
			PreparedStatement stat = null;
			try {
				stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,ATOMIC_SQL_MODULE,"getAtomics"));		
				// Same value that setAtomicInUsed writes.
				stat.setInt(1,2);
				ResultSet rs = stat.executeQuery();
				boolean more = true;
				while(more = rs.next()){	
					String id = String.valueOf(rs.getLong(1));
					String paradigmId = String.valueOf(rs.getInt(2));
					String data = rs.getString(3);
					String ref = rs.getString(4);
					String metaData = rs.getString(5);	
					AtomicModelParadigm paradigm = confManager.getParadigmById(paradigmId);
					if (paradigm != null){
						AtomicModel atomic =  saveAtomicData ? paradigm.buildAtomicFromData(data,metaData,ref) : paradigm.buildAtomicFromDataRef(ref,metaData);						
						if (atomic == null && paradigm instanceof ZalmeRioAtomicParadigm){
							if (recreateLogBrowserForAtomic((ZalmeRioAtomicParadigm)paradigm)){
								atomic = saveAtomicData ? paradigm.buildAtomicFromData(data,metaData,ref) : paradigm.buildAtomicFromDataRef(ref,metaData);								
							}
						}
						if (atomic != null){
							atomic.setId(id);
							atomic.setDataRef(ref);
							// Keyed by the id string; a repeated id keeps the last row.
							result.put(id,atomic);
						}
					}
				}
				rs.close();
			} catch (Exception e) {
				log.error("Failed to get atomics from repository",e);
			} finally {
				if (stat != null){
					try {
						stat.close();
					}catch (Exception e){}
				}
				db.close();
			}
		}
		return result;		  	 	
	}
	
	/**
	* get atomic data from repository by ids, falling back to history if none found
	* @return map with id and atomics as map entries
	*/
	public Map getAtomicsByIds(String[] ids){
		HashMap result = new HashMap();
		// An empty id list returns without opening media.
		if (ids.length == 0) return result;
		DBMedia db = getMedia();
		
		if (db != null){	
			try {				
				// Current atomics are tried first; history is searched only when none were found,
				// so results are never mixed. For example, if id 5 is current and id 6 exists only
				// in history, only 5 is returned.
				addAtomicsByIds(db,result,ids,false);				
				if (result.isEmpty()){
					addAtomicsByIds(db,result,ids,true);
				}
			} finally{
				// This method closes the media; addAtomicsByIds leaves it open for the second
				// lookup.
				db.close();
			}
		}
		
		return result;
	}
	
	public void addAtomicsByIds(DBMedia db, HashMap result, String[] ids, boolean isHistory){
		PreparedStatement stat = null;
		if (db != null){			
		try {
			StringBuffer query = new StringBuffer();
			query.append(SQLManager.getInstance().getSql(db,ATOMIC_SQL_MODULE,isHistory ? "getHistoryAtomicsByIds" : "getAtomicsByIds"));
			
			// Builds one placeholder fragment ".2" per id, with ".1" between them; three ids give
			// base, .2, .1, .2, .1, .2.
			for (int i = 0; i < ids.length; i++){
				if (i > 0){
					query.append(SQLManager.getInstance().getSql(db, "atomic", "getAtomicsByIds.1"));	
				}
				query.append(SQLManager.getInstance().getSql(db, "atomic", "getAtomicsByIds.2"));	
			}		
			
			stat = db.getConnection().prepareStatement(query.toString());
			
			for (int j=0; j < ids.length; j++){
				// Each id must parse as an int; one non-numeric id makes the query fail, the error
				// is logged, and nothing is added.
				stat.setInt(j+1,Integer.parseInt(ids[j]));
			}
			
			ResultSet rs = stat.executeQuery();
			boolean more = true;
			
			while(more = rs.next()){	
				String id = String.valueOf(rs.getLong(1));
				String paradigmId = String.valueOf(rs.getInt(2));
				String data = rs.getString(3);
				String ref = rs.getString(4);
				String metaData = rs.getString(5);	
				
				AtomicModelParadigm paradigm = confManager.getParadigmById(paradigmId);
				
				if (paradigm != null){
					AtomicModel atomic = saveAtomicData ? paradigm.buildAtomicFromData(data,metaData,ref) : paradigm.buildAtomicFromDataRef(ref,metaData);
					if (atomic == null && paradigm instanceof ZalmeRioAtomicParadigm){
						if (recreateLogBrowserForAtomic((ZalmeRioAtomicParadigm)paradigm)){
							atomic = saveAtomicData ? paradigm.buildAtomicFromData(data,metaData,ref) : paradigm.buildAtomicFromDataRef(ref,metaData);
						}
					}
					
					if (atomic != null){
						atomic.setId(id);
						atomic.setDataRef(ref);
						// Results go into the caller's map, so repeated calls add to it.
						result.put(id,atomic);
					}
				}
			}
			rs.close();
		} catch (Exception e) {
			log.error("Failed to get atomics by ids from repository",e);
		} finally {
			if (stat != null){
				try {
					stat.close();
				}catch (Exception e){}
			}
		}
		}		
	}
	
	/**
	* recreate log browser of data source
	* @param paradigm zalmerio atomic paradigm
	* @return true if recreation succeded
	*/
	protected boolean recreateLogBrowserForAtomic(ZalmeRioAtomicParadigm paradigm){
		// Recreation is attempted only when no manager is set, so a build that fails with a
		// manager present is not retried.
		if (paradigm.getLbm() != null){
			return false;
		}
		
		// The data source is found by the paradigm's data source id through the configuration
		// manager.
		XplgDataSource xds = getConfManager().getDataSourceById(paradigm.getDataSourceId());		
		LogBrowsingManager l = xds.createLogBrowsingManager();
		
		if (l != null){
			paradigm.setLbm(l);
			return true;
		}
		return false;		
	}
	
	public boolean isAtomicExistsFordata(AtomicModel model){
		String data = model.getDataModel().getData();
		// Blank data counts as not existing, and no query is run.
		if (data == null || data.trim().length() == 0){
			return false;
		}
		
		boolean result = false;
		DBMedia db = getMedia();
		PreparedStatement stat = null;
		
		if (db != null){	
			try {				
				stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db,ATOMIC_SQL_MODULE,"isAtomicExistsFordata"));	
				
				stat.setString(1,data);
				stat.setInt(2,Integer.parseInt(model.getAtomicParadigmId()));
		
				ResultSet rs = stat.executeQuery();
				// True when any row matches both the data and the paradigm id; errors leave it
				// false.
				result = rs.next();
				rs.close();
			} catch (Exception e) {
				log.error("Failed to check if atomic data is exists for data " + data,e);
			}finally {
				if (stat != null){
					try {
						stat.close();
					}catch (Exception e){}
				}
				db.close();
			}	
		}
		
		return result;
	}

	public boolean isOnlineSession() {
		return isOnlineSession;
	}

	/**
	 * Changes which static counter later local ids are drawn from.
	 */
	public void setOnlineSession(boolean isOnlineSession) {
		this.isOnlineSession = isOnlineSession;
	}

	public boolean isLocalId() {
		return localId;
	}

	/**
	 * Switches createNewAtomic between locally counted ids and ids generated by the database.
	 */
	public void setLocalId(boolean localId) {
		this.localId = localId;
	}
	
}
