/*
 * Stores and reads LogicAlert records in a database reached through getMedia(), taking each SQL
 * text from SQLManager by module name and key. A new alert gets its id in one of four ways: from
 * static counters seeded from the databases' highest ids when isLocalId() holds, from JDBC
 * generated keys, from a follow-up query run under alertLock, or from an in-memory counter when no
 * database is available. Reads map rows by column position through createAlertFromResult. Each
 * operation opens its own media and closes it before returning.
 */
package zalmerio.logic.brain.repository.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.repository.AlertsHandler;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

public class AlertsDBHandler extends AlertsHandler {
	
	/**
	 * Module names passed to SQLManager to pick the SQL set: alert for insert, lookup and delete,
	 * applicationAlerts for the time-range queries.
	 */
	protected static final String ALERT_SQL_MODULE = "alert";
	protected static final String APPLICATION_ALERTS_SQL_MODULE = "applicationAlerts";
	
	/**
	 * Per-instance counter used only when getMedia() returns null, so these ids start at "1" and
	 * are not unique across instances.
	 */
	private int alertCounter = 0;
	/**
	 * Static counters shared by all instances, guarded by the class lock because every static
	 * method touching them is static synchronized.
	 */
	private static long generalAlertCounter = 0;
	private static long generalOnlineAlertCounter = 0;
	
	public AlertsDBHandler(DataSessionRuntime _dataSessionRuntime){
		super(_dataSessionRuntime);
	}
	
	public AlertsDBHandler(DataSessionRuntime _dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep){
		super(_dataSessionRuntime, sessionConfigRep);
	}
	
	/**
	 * Zeroing both counters makes the next createGeneralAlertId call reseed them from the
	 * databases.
	 */
	public static synchronized void resetCounters(){
		generalAlertCounter = 0;
		generalOnlineAlertCounter = 0;
	}
	
	/**
	 * Seeds the counters only while both are still zero; if either is already above zero, nothing
	 * is reloaded. A database that cannot be opened leaves its counter unchanged.
	 */
	public static synchronized void updateAlertId(){
		if (generalAlertCounter > 0 || generalOnlineAlertCounter > 0){
			return;	
		}
		DBMedia db = LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount());
		if (db != null){
			generalOnlineAlertCounter= getMaxId(db, ALERT_SQL_MODULE);
			db.close();
		}
		
		db = LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());
		if (db != null){
			generalAlertCounter= getMaxId(db, ALERT_SQL_MODULE);
			db.close();
		}
	}
	
	/**
	 * Returns the next id for the session kind. For example, if the highest id in the online
	 * database is 41, the first online alert gets 42 and the next gets 43.
	 */
	protected static synchronized long createGeneralAlertId(boolean isOnlineSession){
		updateAlertId();
		
		if (isOnlineSession){
			generalOnlineAlertCounter++;
			return generalOnlineAlertCounter;
		}
		generalAlertCounter++;
		return generalAlertCounter;
	}
	
	private synchronized String createAlertId(){
		alertCounter++;
		return String.valueOf(alertCounter);
	}
	
	/**
	 * Stamps the current time and repository on the alert, inserts it and stores its id. Returns
	 * false only when the insert throws; with no database it still returns true after assigning an
	 * in-memory id.
	 */
	@Override
	public synchronized boolean createNewAlert(LogicAlert alert){
		alert.setTimestamp(System.currentTimeMillis());
		alert.setBrainDataSesRep(BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep()));
		
		if (log.isInfoEnabled()){
			log.info("create alert [ " + alert.getId() + " , " + alert.getType() + " , " + new Date(alert.getTimestamp()) + " , " + alert.getDataAsString() + " ]");
		}
		
		boolean suc = true;
		DBMedia db = getMedia();
		if (db != null){
			try{
				int i = 1;
				PreparedStatement stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, ALERT_SQL_MODULE, "createNewAlert"), true);
				// The -1 is never bound; it is used only on the local-id path.
				long id = isLocalId() ? createGeneralAlertId(isOnlineSession) : -1;
				
				if (isLocalId()){
					stat.setLong(i++, id);
				}
				stat.setString(i++, alert.getType());
				stat.setLong(i++, alert.getTimestamp());
				stat.setString(i++, alert.getDataAsString());
				// The constant 2 is the same value getAllAlerts() binds when it lists alerts.
				stat.setInt(i++, 2);
				// Without a local id the database assigns the key, which is read back either from
				// generated keys or by a separate last-id query.
				if (!isLocalId()){
					if (db.isSupportGeneratedKeys()){
						int rowCount = stat.executeUpdate();	
						if (rowCount > 0){
							alert.setId(getLastId(stat));
						}
						stat.close();
					}
					else {
						//only synchronize if an id is not provided
						synchronized (alertLock) {
							int rowCount = stat.executeUpdate();	
							stat.close();
							if (rowCount > 0){
								// The last id is read inside the same lock as the insert, so
								// another insert under alertLock cannot run between the two steps.
								alert.setId(getLastId0(db, ALERT_SQL_MODULE, "getLastAlertId"));
							}
						}
					}
				}
				else {
					stat.executeUpdate();
					stat.close();
					alert.setId(String.valueOf(id));
				}
			}catch(Exception e){
				log.error("Failed to create new alert " + alert, e);
				suc = false;
			}
			db.close();
		}
		else{
			//assign in-memory id
			alert.setId(createAlertId());
		}
		return suc;
	}
	
	@Override
	public LogicAlert getAlertById(String id){
		LogicAlert alert = null;
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, ALERT_SQL_MODULE, "getAlertById"), false);
				// A non-numeric id throws NumberFormatException, which is caught and logged, and
				// null is returned.
				stat.setLong(1, Long.parseLong(id));
				ResultSet rs = stat.executeQuery();
				if (rs == null){
					stat.close();
					db.close();
					return alert;
				}
				boolean more = true;
				// If several rows match, the alert from the last row is returned.
				while(more = rs.next()){
					alert = createAlertFromResult(rs);
				}
				rs.close();
				stat.close();
			}catch(Exception e){
				log.error("Failed to get alert by id " + id,  e);
			}
			db.close();
		}
		return alert;
	}
	
	@Override
	public LogicAlert[] getAllAlerts(){
		ArrayList list = new ArrayList();
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, ALERT_SQL_MODULE, "getAllAlerts"), false);
				// Only rows matching the constant 2 written by createNewAlert are listed.
				stat.setInt(1, 2);
				ResultSet rs = stat.executeQuery();
				if (rs == null){
					return new LogicAlert[0];
				}
				boolean more = true;
				while(more = rs.next()){
					LogicAlert alert = createAlertFromResult(rs); 
					if (alert != null){
						list.add(alert);	
					}
				}
				rs.close();
				stat.close();
			}catch(Exception e){
				log.error("Failed to get all alerts",  e);
			}
			db.close();
		}
		return (LogicAlert[])list.toArray(new LogicAlert[list.size()]);
	}
	
	/**
	 * Reads columns by position: 1 id, 2 type, 3 timestamp, 4 data. Returns null when
	 * createAlertByType gives null or the stored data fails to parse; callers skip such rows.
	 */
	protected LogicAlert createAlertFromResult(ResultSet rs) throws Exception{
		String type = rs.getString(2);
		LogicAlert alert = createAlertByType(type);
		if (alert != null){
			alert.setBrainDataSesRep(BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep()));
			alert.setId(String.valueOf(rs.getLong(1)));
			alert.setTimestamp(rs.getLong(3));
			String data = rs.getString(4);
			// A null data column leaves the alert's data as createAlertByType built it.
			if (data != null){
				try{
					alert.initDataFromString(data);
				}catch(Exception e){
					log.error("Failed to init alert with id " + alert.getId() + " and data " + data, e);
					return null;
				}
			}
		}
		return alert;
	}

	@Override
	public void deleteAlert(String id) {
		DBMedia db = getMedia();
		if (db != null){
			try{
				PreparedStatement stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, ALERT_SQL_MODULE, "deleteAlert"), false);
				// Binds the constant 1 as the first parameter and the id as the second.
				stat.setInt(1, 1);
				stat.setLong(2, Long.parseLong(id));
				stat.executeUpdate();
				stat.close();
			}catch(Exception e){
				log.error("Failed to delete alert", e);
			}
			db.close();
		}
	}

	@Override
	public long getAlertsCount(long startTime, long endTime) {
		long result = 0;
		DBMedia db = getMedia();
		if (db != null){
			PreparedStatement stat = null;
			try{
				// Prepares the statement on the raw connection instead of through
				// createPreparedStatment.
				stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, APPLICATION_ALERTS_SQL_MODULE, "getAlertsCountByTime"));
				stat.setLong(1, startTime);
				stat.setLong(2, endTime);
				ResultSet rs = stat.executeQuery();
				if (rs != null){
					// Only the first row is read; the result stays 0 when there is no row or the
					// query fails.
					if (rs.next()){
						result = rs.getLong(1);
					}
					rs.close();
				}
			}catch(Exception e){
				log.error("Failed to getAlertsCount", e);
			}
			finally{
				if (stat != null){
					try{
					stat.close();
					}catch(Exception e){}
				}
				db.close();
			}
		}
		return result;
	}

	@Override
	public LogicAlert[] getAllAlerts(long startTime, long endTime, long maxAlerts) {
		ArrayList list = new ArrayList();
		DBMedia db = getMedia();
		if (db != null){
			PreparedStatement stat = null;
			try{
				StringBuffer buffer = new StringBuffer();
				buffer.append(SQLManager.getInstance().getSql(db, APPLICATION_ALERTS_SQL_MODULE, "getLogicAlert"));
				// The bounds are appended as text to the SQL fragments. For example, start 1000
				// and end 2000 give the first fragment, then 1000, then a space, the second
				// fragment and 2000.
				buffer.append(startTime);
				// A negative endTime leaves the range open at the top.
				if (endTime >= 0){
					buffer.append(" " + SQLManager.getInstance().getSql(db, APPLICATION_ALERTS_SQL_MODULE, "getLogicAlert.1"));
					buffer.append(endTime);
				}
				
				stat = db.getConnection().prepareStatement(buffer.toString());
				ResultSet rs = stat.executeQuery();
				if (rs == null){
					return new LogicAlert[0];
				}
				boolean more = true;
				while(more = rs.next()){
					LogicAlert alert = createAlertFromResult(rs); 
					if (alert == null){
						continue;	
					}
					list.add(alert);
					// A maxAlerts of zero or less means no limit. With 3, the loop stops after the
					// third alert that parsed; skipped null alerts do not count.
					if (maxAlerts > 0 && list.size() >= maxAlerts){
						break;
					}
				}
				rs.close();
			}catch(Exception e){
				log.error("Failed to get all alerts",  e);
			}
			finally{
				if (stat != null){
					try{
						stat.close();
					}catch(Exception e){}
				}
				db.close();
			}
		}
		return (LogicAlert[])list.toArray(new LogicAlert[list.size()]);
	}

}
