/*
 * Reads the rows of an SQL query against a database account and hands them out one at a time as
 * log records, moving forward or back. setConfiguration reads XML attributes and an optional
 * Account child element, then builds an OnlineDBInputSource; the setters push their values into
 * that input when it exists. Each read or navigation call first goes through connectDbMedia. On
 * the first attempt, connectDbMedia gets the media from MediaManager and connects under a
 * ConnectionWatcher timeout thread; it then runs the query, while later calls only run it if it
 * has not run yet. The flags connected, isFirstConnect and isQueryExecute carry this state between
 * calls, and dispose or setDbMedia set the first two back.
 */
package zalmerio.eye.data.log.db;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class OnlineDBDataSource extends LogDataSource {
	static final long serialVersionUID = -4850012111257608706L;
	public static final String SQL_ATT = "sql";
	public static final String SEQ_INDEXES_ATT = "seqIndexes";
	public static final String FORWARD_ATT = "isForward";
	public static final String MAX_ROWS_ATT = "maxRows";
	public static final String DATE_INDEX_ATT = "dateIndex";
	public static final String UNIQUE_ATT = "isUnique";
	public static final String ADD_DB_OID_ATT = "addOID";
	
	/**
	 * Runs the query and walks its rows; createInputSource closes the old one before replacing it.
	 */
	protected AbstractDbInputSource input = null;
	protected DBMedia dbMedia;
	protected DBAccount dbAcc;
	protected String sql = "";
	/**
	 * Set false when the Account element has no id, so getConfiguration strips the id from the
	 * account element it writes.
	 */
	protected boolean useAccountId = true;
	/**
	 * Together with isFirstConnect and isQueryExecute this steers connectDbMedia: the full connect
	 * path runs only while not connected and isFirstConnect is true, and the query runs at most
	 * once while isQueryExecute stays true.
	 */
	protected boolean connected = false;
	protected boolean isFirstConnect = true;
	protected boolean isQueryExecute = false;
	protected int[] sequenceIndexes = null;
	protected boolean isQueryForward = true;
	/**
	 * A value of -1 means no limit, but setConfiguration defaults it to 100; a value of 0 or more
	 * drops the column indexes, and a value above 0 turns off date filtering.
	 */
	protected int maxRows = -1;
	protected zalmerio.eye.data.filters.DateFilter dateFilter=null;
	protected int dateIndex = -1;
	protected boolean isUnique = false;
	protected boolean addDataBaseOID = false;
	
	/**
	 * In milliseconds, with a default of 1000*60*60 = 3,600,000 (one hour); a value of zero or
	 * less starts no watcher thread.
	 */
	protected long connectionTimeout = zalmerio.config.Configuration.propertiesManager.getPropertyAsLong("dbConnectionTimeout", 1000*60*60L);
	
	
	
	/**
	 * When true, each row is joined into one string by getStringFromFieldsValue; otherwise the raw
	 * Object[] is returned.
	 */
	protected boolean transformDataToString=true;
	
	/**
	 * Values go through the setters so an existing input receives each one; the query is forward
	 * unless the attribute is something other than "true", with 100 rows and date index -1 by
	 * default.
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem, lbmRequest);
		
		setSql(XMLUtil.getAttribute(elem, SQL_ATT, ""));
		setSequenceIndexes(XMLUtil.getAttribute(elem, SEQ_INDEXES_ATT, ""));
		setQueryForward(XMLUtil.getAttribute(elem, FORWARD_ATT, "true").equals("true"));
		setMaxRows(XMLUtil.getAttribute(elem, MAX_ROWS_ATT, 100));
		setDateIndex(XMLUtil.getAttribute(elem, DATE_INDEX_ATT, -1));
		setUnique(XMLUtil.getAttribute(elem, UNIQUE_ATT, false));
		setAddDataBaseOID(XMLUtil.getAttribute(elem, ADD_DB_OID_ATT, false));
		
		
		//get db account if specified
		Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
		dbAcc = null;
		Account acc = null;
		if(accountElem != null) {
			// An id looks the account up in the AddressBook; if that account is not a DBAccount,
			// dbAcc stays null and the code below builds one from the element.
			if(accountElem.hasAttribute("id")) {
				acc = AddressBook.getInstance().getAccountById(accountElem.getAttribute("id"));
				if(acc instanceof DBAccount)
					dbAcc = (DBAccount)acc;
			} else
				useAccountId = false;
				
			// Used when the lookup found nothing or no id was given; the created account is
			// configured from the same element.
			if(dbAcc == null) {
				acc = (Account)Configurator.createInstance(accountElem);
				
				if(acc instanceof DBAccount)
					dbAcc = (DBAccount)acc;
					
				if(dbAcc != null)
					dbAcc.setConfiguration(accountElem);
			} 
			
		}
		
		// Rebuilds the input so it holds every value read above; dbMedia may still be null at this
		// point.
		createInputSource();
	}

	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		
		if(sql != null)
			e.setAttribute(SQL_ATT, sql);
		String indexes = getSequenceIndexesAsStr();
		if(indexes != null)
			e.setAttribute(SEQ_INDEXES_ATT, indexes);
		e.setAttribute(FORWARD_ATT, String.valueOf(isQueryForward()));
		e.setAttribute(MAX_ROWS_ATT, String.valueOf(getMaxRows()));
		e.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateIndex()));
		e.setAttribute(UNIQUE_ATT, String.valueOf(isUnique()));
		e.setAttribute(ADD_DB_OID_ATT, String.valueOf(isAddDataBaseOID()));
        
		// The account is nested as a child element; dropping the id makes a reload build the
		// account from the element instead of looking it up.
		if(dbAcc != null) {
			Element authAccElem = dbAcc.getConfiguration(doc);
        	if(authAccElem != null) {
        		if(!useAccountId)
        			authAccElem.removeAttribute("id");
        		
        		e.appendChild(authAccElem);
        	}
		}
		
		return e;
	}
	
	/**
	 * Builds a fresh input from the current fields; column indexes are passed only when maxRows is
	 * negative, and a row limit of 0 or more replaces them with null.
	 */
	public void createInputSource() {
		if(input != null) {
			input.close();
		}
		
		input = new OnlineDBInputSource();
		input.setSql(sql);
		input.setDb(dbMedia);
		input.setColumnIndexes(maxRows >= 0 ? null : sequenceIndexes);
		input.setForward(isQueryForward);
		input.setDataViewMode(getDataViewMode());
		
		// A date filter stored earlier by filterDataSource, possibly while no input existed, is
		// carried into the new input.
		if(dateFilter != null) {
			Date minDate = dateFilter.getMinDate();
			Date maxDate = dateFilter.getMaxDate();
			
			DBInputFilter inputFilter = new DBInputFilter();
			inputFilter.setMinDate(minDate);
			inputFilter.setMaxDate(maxDate);
			inputFilter.setDateIndex(getDateIndex());
			
			input.setFilter(inputFilter);
		}
		
		// In data view mode 1 any non-negative limit becomes 1000: maxRows 100 gives 1000 in mode
		// 1 and 100 in other modes, while -1 always passes through unchanged.
		if(maxRows >= 0 && getDataViewMode() == 1)
			input.setMaxRows(1000);
		else
			input.setMaxRows(maxRows);
		
		((OnlineDBInputSource)input).setUnique(isUnique()); 
		((OnlineDBInputSource)input).setAddDataBaseOID(isAddDataBaseOID()); 
	}
	
	/**
	 * Returns whether the query is running. The first branch runs only when not connected, an
	 * account exists and no connect has been tried; otherwise the method just runs the query the
	 * first time it is needed.
	 */
	protected boolean connectDbMedia() {
		if(!connected && dbAcc != null && isFirstConnect) {
			ConnectionWatcher watcher=null;
			try {
				MediaManager mgr = MediaManager.newInstace();
				dbMedia = (DBMedia)mgr.getMediaByAccount(dbAcc);
				
				if(connectionTimeout > 0){
					watcher = new ConnectionWatcher(connectionTimeout, "Connection");
					watcher.start();
				}
				
				
				if(dbMedia != null)
					connected = dbMedia.connect(dbAcc);
				
				// Cleared whether or not the connect worked, so later calls skip this branch until
				// dispose or setDbMedia set it back.
				isFirstConnect = false;
				
				if(connected)
					input.setDb(dbMedia);
				
				// An existing input is closed before executeQuery so the query starts again from
				// the beginning.
				if(input == null)
					createInputSource();
				else
					input.close();
					
				connected = input.executeQuery();
				isQueryExecute = true;
			}finally{
				// If the watcher fired and disposed the source, the result is forced to false even
				// when the query reported success; the watcher is then cancelled and interrupted
				// so that its sleep ends.
				if(watcher != null){
					connected = connected && !watcher.isForceClosed();
					watcher.setCancel(true);
					try{watcher.interrupt();}catch(Exception e){}
					
					if(!connected)
						log.error("Connection failed due to connection timeout");
				}
			}
			return connected;
		} else {
			if(!isQueryExecute) {
				if(input == null)
					createInputSource();
				else
					input.close();
				connected = input.executeQuery();
				isQueryExecute = true;
			}
		}
		
		return connected;
	}
	
	/**
	 * Returns null when the connection or query fails or no row is left. The reference and pointer
	 * are read before next(), whereas prevLogResult reads them after prev().
	 */
	public LogDataSourceResult nextLogResult() throws Exception {
		
		if(input != null && connectDbMedia()) {
			LogDataSourceResult result = null;
			
			DataReference ref = input.getDataRef();
			long pos = input.pointer();
			
			Object[] data =input.next();
			
			
			
			if(data != null) {
				result = new LogDataSourceResult();
				if(transformDataToString){
					String dataStr = getStringFromFieldsValue(data);
					result.setValue(dataStr);					
				}else{
					result.setValue(data);
				}
				result.setDataReference(ref);
				result.setID(getID());
				result.setPosition(pos);
				result.setLineNumber((int)input.getLineNumber());
				result.setLength(input.size());
				// Total position and length simply repeat the local position and length.
				result.setTotalPosition(result.getPosition());
				result.setTotalLength(result.getLength());
			}
			
			return result;
		}
		
		return null;
	}
	
	/**
	 * Wraps the row in the same marker at both ends and puts *;* between fields; dates become
	 * epoch milliseconds and nulls become empty. For example, [5, null, Date(1000)] gives the
	 * marker, then 5*;**;*1000, then the marker. Dates are also replaced inside the array that is
	 * passed in.
	 */
	protected String getStringFromFieldsValue(Object[] fieldsValue){
		StringBuffer sb = new StringBuffer();
		// add tag
		sb.append("@XPLG@");		
		for(int i=0;i<fieldsValue.length;i++){
			if(i>0)
				sb.append("*;*");					
			if(fieldsValue[i] instanceof java.util.Date){
				fieldsValue[i] = String.valueOf(new Long(((java.util.Date)fieldsValue[i]).getTime()));
			}			
			sb.append(fieldsValue[i]!=null?fieldsValue[i]:"");
		}
		// add tag
		sb.append("@XPLG@");
		return sb.toString();
	}
	
	public LogDataSourceResult prevLogResult() throws Exception {
		
		if(input != null && connectDbMedia()) {
			LogDataSourceResult result = null;
			
			Object[] data = input.prev();
			if(data != null) {
				DataReference ref = input.getDataRef();
				long pos = input.pointer();
				
				result = new LogDataSourceResult();
				if(transformDataToString){
					String dataStr = getStringFromFieldsValue(data);
					result.setValue(dataStr);					
				}else{
					result.setValue(data);
				}				
				result.setDataReference(ref);
				result.setID(getID());
				result.setPosition(pos);
				result.setLineNumber((int)input.getLineNumber());
				result.setLength(input.size());
				result.setTotalPosition(result.getPosition());
				result.setTotalLength(result.getLength());
			}
			
			return result;
		}
		
		return null;
	}
	
	public File[] getDataAsFiles() {
		return null;
	}
	
	/**
	 * Falls back to the shared comparator constant on AbstractDbInputSource while no input exists.
	 */
	public Comparator getDataRefComparator() {
		if(input != null)
			return input.getDataRefComparator();
		
		return AbstractDbInputSource.OnlineDBDataSourceComparator;
	}
	
	public DataReferenceBuilder getDataReferenceBuilder() {
		return null;
	}
	
	public JobStatus getJobStatus() {
		return null;
	}
	
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
		// Only asks the input when maxRows is not -1; otherwise it returns null.
		if(input != null && maxRows != -1 && connectDbMedia())
			return input.getMedianRef(from, to);
		
		return null;
	}

	public DataReference getRef() throws Exception {
		if(input != null && connectDbMedia())
			return input.getRef();
		
		return null;
	}
	
	public DataReference getLimitRef() throws Exception {
		if(input != null && connectDbMedia())
			return input.getLimitRef();
		
		return null;
	}
	
	public void update() throws Exception {
		connectDbMedia();
		updateSize();
	}
	
	protected void updateSize() {
	}
	
	/**
	 * Returns -1 when there is no input or when the connect or query fails.
	 */
	public long getSize() {
		if(input != null && connectDbMedia())
			return input==null?-1:input.size();
		return -1;
	}
	
	public void goEnd() throws Exception {
		if(input != null && connectDbMedia()) {
			input.goToEnd();
			return;
		}
	}
	
	public void goStart() throws Exception {
		if(input != null && connectDbMedia()) {
			input.goToStart();
			return;
		}
	}

	public void goToByRef(DataReference ref) throws Exception {
		if(input != null && connectDbMedia()) {
			input.goToByRef(ref);
			return;
		}
	}

	/**
	 * Also called from the ConnectionWatcher thread on timeout. The two flags are reset only when
	 * a media exists, so the next read connects again through the account.
	 */
	public void dispose() {
		if(input != null)
			input.close();
		
		if(dbMedia != null) {
			try {
				if(dbMedia.isConnected())
					dbMedia.close();
			} catch(Exception e) {
				log.error("Failed to close db media", e);
			}
			
			connected = false;
			isFirstConnect = true;
		}
	}

	public String getID() {
		return "OnlineDBDataSource";
	}

	public String getName() {
		return "Online database DataSource";
	}

	public DBAccount getDbAcc() {
		return dbAcc;
	}

	public void setDbAcc(DBAccount dbAcc) {
		this.dbAcc = dbAcc;
	}

	public DBMedia getDbMedia() {
		return dbMedia;
	}

	/**
	 * Aligns the flags with the given media: a media that is already connected skips the
	 * first-connect path, while a null or unconnected one makes the next call connect through
	 * dbAcc.
	 */
	public void setDbMedia(DBMedia dbMedia) {
		this.dbMedia = dbMedia;
		
		if(dbMedia == null) {
			connected = false;
			isFirstConnect = true;
		} else {
			connected = dbMedia.isConnected();
			isFirstConnect = !connected;
		}
		
		if(input == null)
			createInputSource();
			
		if(input != null)
			input.setDb(dbMedia);
	}

	public AbstractDbInputSource getInput() {
		return input;
	}

	public void setInput(AbstractDbInputSource input) {
		this.input = input;
	}

	public String getSql() {
		return sql;
	}

	/**
	 * The first call creates the input, so the first setter in setConfiguration builds it.
	 */
	public void setSql(String sql) {
		this.sql = sql;
		
		if(input == null)
			createInputSource();
		
		if(input != null)
			input.setSql(sql);
	}
	
	public int[] getSequenceIndexes() {
		return sequenceIndexes;
	}
	

	
	/**
	 * Joins the indexes with commas, so {2,5} gives "2,5"; null or empty gives an empty string.
	 */
	public String getSequenceIndexesAsStr() {
		StringBuffer result = new StringBuffer();
		
		if(sequenceIndexes != null && sequenceIndexes.length > 0) {
			for(int i=0; i< sequenceIndexes.length; i++) {
				if(i > 0)
					result.append(",");
				
				result.append(sequenceIndexes[i]);
			}
		}
		
		return result.toString();
	}

	/**
	 * Parses comma-separated integers, so "2,5" gives {2,5}. Null, empty input or any part that
	 * fails to parse (such as "2,x" or "2, 5", since spaces are not trimmed) leaves an empty
	 * array, and a parse failure is also logged.
	 */
	public void setSequenceIndexes(String str) {
		if(str == null || str.length() == 0)
			sequenceIndexes = new int[0];
		else {
			String[] indexes = str.split(",");
			try {
				sequenceIndexes = new int[indexes.length];
				for(int i=0; i < indexes.length; i++) {
					sequenceIndexes[i] = Integer.parseInt(indexes[i]);
				}
			} catch(Exception e) {
				
				log.error("Failed to setSequenceIndexes with string " + str, e);
				sequenceIndexes = new int[0];
			}
		}
		
		setSequenceIndexes(sequenceIndexes);
	}
	

	public void setSequenceIndexes(int[] sequenceIndexes) {
		this.sequenceIndexes = sequenceIndexes;
		
		if(input != null)
			input.setColumnIndexes(maxRows >= 0 ? null : sequenceIndexes);
	}
	
	public zalmerio.eye.media.db.ZalmerioResultSetMetaData getZalmerioResultSetMetaData() {
		return input == null ? null : input.getMetaData();
	}

	public boolean isQueryForward() {
		return isQueryForward;
	}

	public void setQueryForward(boolean isQueryForward) {
		this.isQueryForward = isQueryForward;
		
		if(input != null)
			input.setForward(isQueryForward);
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
		
		if(input != null) {
			if(maxRows >= 0 && getDataViewMode() == 1)
				input.setMaxRows(1000);
			else
				input.setMaxRows(maxRows);
		}
	}
	
	/**
	 * Applies the row cap again, because the cap depends on the view mode.
	 */
	public void setDataViewMode(int dataViewMode) {
		super.setDataViewMode(dataViewMode);
		
		if(input != null) {
			input.setDataViewMode(dataViewMode);
			
			if(maxRows >= 0 && getDataViewMode() == 1)
				input.setMaxRows(1000);
			else
				input.setMaxRows(maxRows);
		}
	}
	
	public boolean isSupportQuickDate() {
		return maxRows > 0;
	}
	
	/**
	 * Ignored when maxRows is above 0, and only the date part of the filter is used. Removing the
	 * filter also clears the input's cached data, a changed filter only replaces the input's
	 * filter, and an equal one changes nothing.
	 */
	public void filterDataSource(RecordFilter filter) {
		if(maxRows > 0)
			return;
		
		zalmerio.eye.data.filters.DateFilter newFilter = filter == null ? null : FilterHelper.getDateFilter(filter);
		if(dateFilter == null && newFilter == null)
			return;
		
		if(newFilter == null) {
			dateFilter = null;

			if(input != null) {
				input.setFilter(null);
				input.clearData();
			}
			
		} else if(dateFilter == null || !dateFilter.equals(newFilter)) {
			dateFilter = newFilter;
			Date minDate = dateFilter.getMinDate();
			Date maxDate = dateFilter.getMaxDate();
			
			if(input != null) {
				DBInputFilter inputFilter = new DBInputFilter();
				inputFilter.setMinDate(minDate);
				inputFilter.setMaxDate(maxDate);
				inputFilter.setDateIndex(getDateIndex());
				
				input.setFilter(inputFilter);
			}
		}
	}
	
	public String getMetaDataDsName() {
		return "dbQuery";
	}
	
	@Override
	public String getInfo() {
		String accName = "";
		if(dbAcc != null)
			accName = dbAcc.getAccountName() + ": ";
		
		return accName + sql;
	}
	
	/**
	 * Lower-cases the SQL and takes the first non-space token after the last "from" that still
	 * lets the pattern match; for example, "SELECT a FROM Logs WHERE x=1" gives "logs". Returns
	 * null when nothing matches.
	 */
	public String getTableNameFromQuery() {
		if(sql != null) {
			java.util.regex.Pattern pat = java.util.regex.Pattern.compile("\\s*[Ss][Ee][Ll][Ee][Cc][Tt].*[Ff][Rr][Oo][Mm](\\s)*(\\S+).*", java.util.regex.Pattern.UNICODE_CASE);
			java.util.regex.Matcher m = pat.matcher(sql.toLowerCase());
			
			if(m.matches())
				return m.group(2);
		}
		
		return null;
	}

	public int getDateIndex() {
		return dateIndex;
	}

	public void setDateIndex(int dateIndex) {
		this.dateIndex = dateIndex;
	}
	
	/**
	 * Returns -1 when there is no input; unlike the readers, it does not connect first.
	 */
	public long count(DataReference from, DataReference to) {
		if(input != null)
			return input.count(from, to);
		
		return -1L;
	}

	public boolean isAddDataBaseOID() {
		return addDataBaseOID;
	}

	public void setAddDataBaseOID(boolean addDataBaseOID) {
		this.addDataBaseOID = addDataBaseOID;
	}
	
	public boolean isUnique() {
		return isUnique;
	}

	public void setUnique(boolean isUnique) {
		this.isUnique = isUnique;
	}
	
	/**
	 * Sleeps for time milliseconds and, unless cancelled by then, logs the account and disposes
	 * the outer source, setting doClose so connectDbMedia treats the attempt as failed. An
	 * interrupt during the sleep ends the thread without doing anything.
	 */
	class ConnectionWatcher extends Thread{
		
		long time = -1L;
		String title = "";
		boolean watcherCancel = false;
		boolean doClose = false;
		
		public ConnectionWatcher(long time, String title){
			this.time = time;
			this.title = title;			
		}
		
		public void run(){
			if(!watcherCancel){
				try{
					Thread.sleep(time);
					
					if(dbMedia != null && !watcherCancel){
						Account account = dbMedia.getAccount();
						log.error(title+" - Connection watcher timeout ("+time+") for account "+(account==null?"N/A":account.getAccountName()+" and id "+(account==null?"N/A":account.getId())));
						doClose = true;
						dispose();
					}
				}catch(Exception e){}
			}
		}
		
		public void setCancel(boolean cancel){
			this.watcherCancel = cancel;
		}
		
		public boolean isCancel(){
			return watcherCancel;
		}
		
		public boolean isForceClosed(){
			return doClose;
		}
	}

	public boolean isTransformDataToString() {
		return transformDataToString;
	}

	public void setTransformDataToString(boolean transformDataToString) {
		this.transformDataToString = transformDataToString;
	}
	
	
}
