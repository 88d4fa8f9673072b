/*
 * Writes log records from data packets into a database table: each record becomes an SQL insert
 * string that is queued and then run as one JDBC batch once the queue reaches batchSize. init must
 * run first; it gets a DBManager for the location's account, wraps and connects its media, sets
 * the table statements, and creates the table when no description can be read. writePacket,
 * commit, updateWritersMetaData and close share the queue, the insertedStatements counter and the
 * manager's media. close runs whatever is still queued, commits when auto-commit is off, and
 * closes the wrapped media.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.logcollection.locations.db.DbLocationInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.logcollection.data.LogRecordDataPacket;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBHelper;
import zalmerio.eye.media.db.DBManager;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.DBMediaWrapper;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class DbPacketWriter extends PacketWriter {
	
	/**
	 * Returned by getType and used as the prefix of getWriterKey.
	 */
	public static final String DB_PACKET_WRITER_TYPE = "DbPacketWriter";	
	public static final String LBM_ID_ATT = "lbmId";
	public static final String USE_BATCH_INSERTION_ATT = "useBatchInsertion";
			
	protected String lbmId;
	protected DbLocationInfo locationInfo;
	protected boolean useBatchInsertion = true;
	protected boolean autoCommit = false;
	protected boolean ignoreSplitRecords = false;
	/**
	 * Queue length that triggers a batch run; with 500, the 499th queued statement returns -1 and
	 * the 500th runs all 500.
	 */
	protected int batchSize = 500;
	protected DBManager dbManager = null;
	/**
	 * Raw list of insert SQL strings; it is read and written only through the synchronized
	 * addStatement and getStatements.
	 */
	protected LinkedList batchStatements = new LinkedList();
	/**
	 * Read once for each instance from the property manager, default 5000; commit compares
	 * insertedStatements against it.
	 */
	protected int commitEventsInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dbPacketWriter.commitEventsInterval", 5000);
	/**
	 * Sum of executed batch sizes since the last successful commit(); it is reset only there.
	 */
	protected int insertedStatements = 0;
	
	@Override
	public void close() {
		// init never built a manager (no location or account), so there is nothing to flush or
		// close.
		if(dbManager == null){
			return;
		}
		// A cancelled writer neither runs its pending statements nor commits them.
		if(!cancel){
			try{
				// true runs the queue even when it is shorter than batchSize.
				runInsertStatements(true);
			}catch(Exception e){
				log.error("Failed to run insert statements", e);
			}
			if(!isAutoCommit()){
				try {
					commit0();
				} catch (SQLException e) {
					log.error("Failed to commit package insertions to database", e);
				}	
			}
		}
		
		// This line runs regardless of cancel.
		DBMedia media = dbManager.getMedia();
		// Only the wrapper installed by init has closeAll; a plain media set through setDbManager
		// is left open here.
		if(media instanceof DBMediaWrapper){
			((DBMediaWrapper)media).closeAll();
		}
	}

	@Override
	public LocationInfoWrapper getLocationInfoWrapper() {
		return null;
	}

	@Override
	public String getType() {
		return DB_PACKET_WRITER_TYPE;
	}

	@Override
	public String getWriterInfoKey() {
		return null;
	}

	@Override
	public String getWriterKey() {
		// For example "DbPacketWriter:" followed by the location key; with no location it ends at
		// the colon. Metadata maps in WriterInfo are looked up by this key.
		return getType() + ":" + (locationInfo != null ? locationInfo.getKey() : "");
	}

	@Override
	public PacketWriterStatus init(WriterInfo info) {
		// Failure paths below set status 2 and return early; success returns this object as
		// constructed.
		PacketWriterStatus initResult = new PacketWriterStatus(getWriterKey());
		
		DBAccount acc = null;
		// Without an account the method returns with dbManager still null, so writePacket and
		// close do nothing.
		acc = locationInfo != null ? locationInfo.getDbAccount() : null;
		if(acc != null){
			SiteManagment mgmt = SiteManagment.getInstance();
			LogBrowsingManager lbm = null;
			// A lookup failure is only logged; the manager is then obtained with a null lbm.
			if(lbmId != null){
				try {
					lbm = mgmt.getLogBrowserManager(lbmId, false, false, true);
				} catch (Exception e) {
					log.error("Failed to get log browsing manager from id " + lbmId, e);
				}
			}
			dbManager = DBHelper.getDBManager(acc, lbm);
			DBMedia media = dbManager.getMedia();
			if(media != null){
				// The wrapper replaces the manager's media only after it connects; on failure the
				// manager keeps its original media.
				media = new DBMediaWrapper(media);
				media.setAccount(acc);
				media.connect();
				if(!media.isConnected()){
					initResult.setStatus(2);
					initResult.addMessage("Failed to connect to " + media.getAccount().getAccountName());
					if(media.getLastErrorMessage() != null){
						initResult.addMessage(media.getLastErrorMessage());
					}
					return initResult;
				}
				dbManager.setMedia(media);
			}
			
			String tableName = locationInfo.getTableName();
						
			dbManager.setCreateTableStmt(locationInfo.getCreateStatement());
			dbManager.setInsertStmtPattern(locationInfo.getInsertStatement());
			
			dbManager.setTableName(tableName);
						
			// The cached description is tried first, then a read from the database; if both give
			// null and media exists, the table is created and read again.
			String[][] tableDesc = dbManager.getTableDesc();
		 	if(tableDesc == null){
		 		tableDesc = dbManager.updateTableDesc(tableName);
		 	}
		 	
		 	// With no media, table creation is skipped and init still ends with status as
		 	// constructed.
		 	if(tableDesc == null && media != null){
		 		dbManager.executeCreateTable();
		 		tableDesc = dbManager.updateTableDesc(tableName);
		 		if(tableDesc == null){
		 			initResult.setStatus(2);
		 			initResult.addMessage("Failed create table " + tableName);
		 			if(media.getLastErrorMessage() != null){
	 					initResult.addMessage(media.getLastErrorMessage());
	 				}
		 			return initResult;
		 		}
		 	}
		 	dbManager.updateTransformer();
		}
		return initResult;
	}

	@Override
	public void initFromInfoKey(String key) {
	}

	@Override
	public PacketWriterMetaData update(WriterInfo info) throws Exception {
		//no specific metadata for this packet writer
		return null;
	}

	/**
	 * Updates the writers meta data and commits pending insertions
	 */
	@Override
	public PacketWriterStatus updateWritersMetaData(WriterInfo info) {
		// A null info returns status 1 without committing anything.
		if(info == null){
			return new PacketWriterStatus(getWriterKey(), 1);
		}
		
		super.updateWritersMetaData(info);
		
		// Commits everything executed so far, whatever the insertedStatements count; queued
		// statements below batchSize are not run here.
		if(!isAutoCommit() && dbManager != null){
			try {
				if(!commit0()){
					return new PacketWriterStatus(getWriterKey(), 2);
				}
			} catch (SQLException e) {
				log.error("Failed to commit package insertions to database", e);
				return new PacketWriterStatus(getWriterKey(), 2);
			}	
		}
		
		return new PacketWriterStatus(getWriterKey(), 1);
	}

	@Override
	public PacketWriterMetaData writePacket(DataPacket dataPacket)
			throws Exception {
		// Any other packet type is ignored; this writer always returns null metadata.
		if(dataPacket == null || !(dataPacket instanceof LogRecordDataPacket)){
			return null;
		}
		
		LogRecordDataPacket dp = (LogRecordDataPacket)dataPacket;
		LogRecord rec = dp.getLogRecord();
		
		if(rec != null && dbManager != null){
			//First validate that the packet is OK
			if (rec.getSpecialTypeMask() != 0){//partial or wrong type of record
				return null;
			}
			// Unless split records are ignored, a MultiLogRecord is broken into its sub-records
			// and each is inserted on its own; otherwise it is inserted as one record.
			boolean isMulti = !isIgnoreSplitRecords() && rec.getType() != null && rec.getType().equals("MultiLogRecord");
			
			int num = -1;
			try{
				if(isMulti){
					Record[] recs = ((MultiLogRecord)rec).getRecords();
					for(int i = 0; i < recs.length; i++) {
						num = runInsertStatement(recs[i]);
					}
				}else{
					num = runInsertStatement(rec); 
				}
			}catch(Exception e){
				// Marking the writer cancelled makes close skip its flush and commit; the
				// exception is then passed on.
				cancel();
				throw e;
			}
			
			// -1 means no batch ran (queue below batchSize, no connection, or null results); any
			// other value is the size of the batch just executed.
			if(num != -1){
				insertedStatements += num;
								
			}							
		}		
		
		return null;
	}
	
	protected int runInsertStatement(Record rec) throws Exception{
		// A null statement from the manager means the record is skipped and -1 is returned.
		String stmt = dbManager.transformRecordToInsertStatement(rec);
		
		int num = -1;
		
		if(stmt != null){
			addStatement(stmt);
			try{
				num = runInsertStatements(false);
			}catch(Exception e){
				cancel();
				throw e;
			}
		}
		
		return num;
	}
	
	protected int runInsertStatements(boolean forceExecution) throws Exception{
		// For example, with batchSize 500 and 499 queued, this returns -1 without touching the
		// database.
		if(batchStatements.size() < batchSize && !forceExecution){
			return -1;
		}
		
		// Snapshot and clear happen under one lock, so statements added meanwhile go into the next
		// batch.
		List list = getStatements();
		
		Iterator it = list.iterator();
		
		DBMedia db = dbManager.getMedia();
		// A connection opened here is closed in the finally block; one that was already open is
		// left open.
		boolean isCon = db.isConnected();
		if(!isCon){
			if(!db.connect()){
				return -1;
			}
		}
		
		Statement st = null;
		
		try{
			Connection conn =  db.getConnection();
			if (conn == null){
				return -1;
			}
			// With autoCommit false the batch stays in an open transaction until commit0 runs.
			conn.setAutoCommit(autoCommit);
			st = conn.createStatement();	
			
			String stmt;
			
			while(it.hasNext()){
				stmt = (String)it.next();
				st.addBatch(stmt);
			}
			
			int[] results = st.executeBatch();
			
			if(results == null){
				return -1;
			}
			
			
			// The count of result entries, which is the number of statements in the batch, not the
			// sum of update counts.
			return results.length;
		}finally{
			if(st != null){
				st.close();
			}
			
			if(!isCon){//opened, so close
				db.close();
			}
		}
	}

	@Override
	public boolean commit() throws Exception {
		boolean committed = false;
		
		// For example, with an interval of 5000 and batches of 500, the tenth batch brings the
		// count to 5000 and triggers a commit that resets it to 0.
		if(!isAutoCommit() && insertedStatements >= commitEventsInterval){
			try {
				if(commit0()){
					insertedStatements = 0;
					committed = true;
				}
			} catch (SQLException e) {
				log.error("Failed to commit package insertions to database", e);
			}	
		}
		
		return committed;
	}
	
	public boolean commit0() throws SQLException{
		// Same connect-if-needed pattern as runInsertStatements; false means no connection or a
		// failed commit, and a null connection still returns true.
		DBMedia db = dbManager.getMedia();
		boolean isCon = db.isConnected();
		if(!isCon){
			if(!db.connect()){
				return false;
			}
		}
		try{
			Connection conn = db.getConnection();
			if(conn != null){
				conn.setAutoCommit(autoCommit);
				conn.commit();
			}
		}catch(Exception e){
			log.error("Failed to commit transaction to " + db.getAccount().getAccountName(), e);
			return false;
		}finally{
			if(!isCon){//opened, so close
				db.close();
			}
		}
		return true;
	}
	
	protected synchronized List getStatements(){		
		// Copy and clear share the lock with addStatement, so no statement is lost between them.
		LinkedList list = (LinkedList)batchStatements.clone();
		batchStatements.clear();
		return list;
	}
	
	protected synchronized void addStatement(String stmt){
		batchStatements.add(stmt);
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
				
		// Optional; with no attribute, init gets the manager with a null lbm.
		setLbmId(XMLUtil.getAttribute(elem, LBM_ID_ATT, null));
		
		// The LocationInfo child is built by Configurator, cast to DbLocationInfo, and configured
		// from the same element.
		Element e = XMLUtil.getFirstElementByTagName(elem, "LocationInfo");
		if(e != null){			
			locationInfo = (DbLocationInfo)Configurator.createInstance(e);
			if(locationInfo != null){
				locationInfo.setConfiguration(e);				
			}
		}
	}

	/**
	 * Adds the lbm id and the nested location element to the element built by the base class.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		if(lbmId != null){
			elem.setAttribute(LBM_ID_ATT, lbmId);
		}
		
		if(locationInfo != null){
			Element e = locationInfo.getConfiguration(doc);
			if(e != null){
				elem.appendChild(e);
			}
		}
		
		return elem;
	}
	
	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public DbLocationInfo getDbLocationInfo() {
		return locationInfo;
	}

	public LocationInfo getLocationInfo() {
		return getDbLocationInfo();
	}
	
	public void setLocationInfo(DbLocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

	public boolean isUseBatchInsertion() {
		return useBatchInsertion;
	}

	public void setUseBatchInsertion(boolean useBatchInsertion) {
		this.useBatchInsertion = useBatchInsertion;
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public DBManager getDbManager() {
		return dbManager;
	}

	public void setDbManager(DBManager dbManager) {
		this.dbManager = dbManager;
	}
	
	public boolean isIgnoreSplitRecords() {
		return ignoreSplitRecords;
	}

	public void setIgnoreSplitRecords(boolean ignoreSplitRecords) {
		this.ignoreSplitRecords = ignoreSplitRecords;
	}	
}
