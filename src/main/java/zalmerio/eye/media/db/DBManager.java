package zalmerio.eye.media.db;

import java.sql.Connection;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.transform.SQLTransformer;
import zalmerio.eye.data.util.converters.SqlColumnNameConverter;
import zalmerio.eye.data.util.converters.SqlStatmentsConverter;
import zalmerio.eye.data.util.converters.ZalmerioSqlConverterFactory;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This DBManager class used as main interface between ZalmeRio and data base media. 
 */
public class DBManager
{
	static Logger log = Logger.getLogger(DBManager.class);

	/**
	 * Database media
	 */
	DBMedia media;
		
	/**
	 * Handler for current log file
	 */
	LogBrowsingManager lbm;

	/**
	 * Transform ZalmeRio data to SQl format
	 */
	SQLTransformer sqlTrans;
	ZalmerioSqlConverterFactory sqlConvFactory;
	
	/**
	 * Name of sql table that will be created
	 */
	String tableName;

	/**
	 * Pattern of insert statement. Contains list of Zalmerio column number that
	 * are inserted in DB.<br>
	 * This pattern is used to get data from Zalmerio Record to formate string
	 * insert statement
	 */
	String insertStmtHdr = "";

	/**
	 * Pattern of insert statement. Contains list of SQL columns that is used in
	 * 'create table' statement
	 */
	String insertStmtPattern = "";
	
	/**
	 * 'create table' sql statement
	 */
	SqlStatmentsConverter.StatmentConverter createTableStmt = null;
	
	/**
	 * Message string that contains errors which occurred during last data base
	 * operation
	 */
	String[] errors;
	
	/**
	 * Represent description of database table
	 */
	String[][] tableDesc = null;
	
	/**
	 * TRUE if table is temp
	 */
	boolean isTempTable = false;
	
	/**
	 * Flag to know if table is created
	 */
	boolean isTableCreated = false;

	protected boolean useOrigLbm = false;

	public DBManager()
	{
		sqlConvFactory = new ZalmerioSqlConverterFactory();
	}
	
	public void updateTransformer()
	{
		sqlTrans.setLogBrowsingManager(lbm);
		sqlTrans.createTypesArray();
		sqlTrans.setSqlConvFactory(sqlConvFactory);
		sqlTrans.setInsertStmtPattern(getInsertStmtPattern());
		sqlTrans.setCreateTableStmt(getCreateTableStmt());
		sqlTrans.setMeta(tableDesc);
	}
	
	public void updateTransStatements()
	{
		sqlTrans.setInsertStmtPattern(getInsertStmtPattern());
		sqlTrans.setCreateTableStmt(getCreateTableStmt());
		sqlTrans.setMeta(tableDesc);		
	}
	
	public int executeInsertStatement()
	{
		return executeInsertStatement(Integer.MAX_VALUE);
	}
	
	
	/**
	 * This mothod get records from current log file and execute insert statement
	 * to current database.<br>
	 * Also this method return insert status without any exception throwing.
	 * May set errors property
	 * @return Number of insert rows or -1 if action was interrupted
	 */
	public int executeInsertStatement(int limitNumber)
	{
		int result = 0;

		LogBrowsingManager lb = getLogBrowsingManager();
		LogBrowsingManager lbn = null;
		List list = null;
		
		if (lb == null) return result;
		
		String id = lb.getId();
		try {
			if (!isUseOrigLbm()) {
				lbn = SiteManagment.getInstance().getLogBrowserManager(id);
			} else {
				lbn = lb;
			}
		} catch (Exception e) {
			// If the lookup throws, the insert falls back to the caller's manager instead of
			// giving up.
			if (lbn == null) lbn = lb; 
		}
		
		try {
			if (!isUseOrigLbm()) {
				// The fetched manager starts with its own filter, so the active filter is copied
				// over to make the exported rows match what the user sees.
				String fid = lb.getFilterManager().getActiveFilterId();
				lbn.getFilterManager().setActiveFilterId(fid);
			}
			lbn.setUsingProxy(false);
			lbn.getLinearDataBuilder().getLinearDataSource().setAllowUseInBackground(false);
		} catch (Exception e) {
			return result;
		}
		
		boolean isCon = media.isConnected();

		// A connection opened here is closed again in the finally block; a connection that was
		// already open is left open for the caller.
		if (!isCon && !media.connect()) return result;

		int leap = 500;
		int rowCount = 0;
		int totalRowCount = 0;
		
		try
		{
			
			// Rows are read in pages of at most 500. For a limit of 1200 the pages asked for are
			// 500, 500 and then 200.
			int extraRows = limitNumber - totalRowCount;
			
			RecordsMaskTableModel model = lbn.getFirstEntries(extraRows > leap ? leap : extraRows); 
			
			while (((rowCount = model.getRowCount()) > 0)){
				
				sqlTrans.setLogBrowsingManager(lbn);
				list = sqlTrans.transformModel(model);
				int n = runInsertStatement(list);

				// A batch that inserts nothing ends the whole run, and the rows counted so far are
				// returned.
				if (n==0) return result;
				
				result += n;
				totalRowCount += rowCount;
				// The check uses the rows read from the model, not the statement count returned by
				// the batch.
				if (totalRowCount >= limitNumber) return result;
				extraRows = limitNumber - totalRowCount;
				model = lbn.getNextEntries(extraRows > leap ? leap : extraRows);
			}
			
			return result;
			
		} catch (InterruptedException e1) {
			return -1;
		} catch (Exception e) {
			// An exception while still connected is taken as a data problem such as a column that
			// is too small; if the connection is gone, the closed connection is reported instead.
			if (media.isConnected())
			{
				log.error("Failed to executeInsertStatement", e);
				errors = new String[] { "Error - "+e.getMessage(), "Please check that columns are big enough for columns"}; 
			} else
			{
				errors = new String[] { "Database connection was closed while insert data." };
			}
			return result;
		} finally {
			if(!isCon) {
				media.close();
			}
		}
	}
	
	/**
	 * Sends every statement in the list as one JDBC batch and returns the number of batch results,
	 * which is one per statement. It returns 0 when there is no connection.
	 */
	private int runInsertStatement(List list) throws Exception
	{
		Iterator it = list.iterator();
		// Clears the errors left by an earlier run; the new array is ten null slots.
		errors = new String[10];

		DBMedia db = getMedia();
		Connection conn = db.getConnection();
		if (conn==null) return 0;
		
		Statement st = conn.createStatement();
		
		while (it.hasNext())
		{
			String stmt = (String) it.next();
			st.addBatch(stmt);
		}
		
		int[] results = st.executeBatch();
		
		st.close();
		
		return results.length;
	}
	
	/**
	 * This method create create statement string, using meta data
	 * of current database, for insert operation by getTableDescription method.
	 * @param insertStmt ZalmeRio insert statement pattern
	 */
	public String createCreateStatement(String insertStmt)
	{
		String[] sqlTypes = sqlTrans.getSqlTypes();
		String [][] zalmerioColumns = sqlTrans.getColumnTypes();
		String tbl = insertStmt.split(" ")[2];
		String[] arr = new String[sqlTypes.length];
		
		SqlColumnNameConverter nameConv = sqlConvFactory.getColNameConv();
		
		// One column definition is built for each SQL type, so the column types from the
		// transformer must hold at least that many names.
		for (int i=0,s=sqlTypes.length; i<s; i++)
		{
			String colName = zalmerioColumns[0][i];
			colName = nameConv.replaceSpecialChars(colName, true);
			arr[i] = colName + " " + sqlTypes[i]; 
		}
		
		int ind = insertStmt.toUpperCase().indexOf("VALUES");
		String s = insertStmt.substring(ind+6).trim();
		// Which template is used, temporary or permanent, depends on isTempTable at the moment
		// this is called, so setTempTable must be called first.
		createTableStmt = sqlConvFactory.getSqlStatmentsConverter().getStatmentConverter(
				(isTempTable ? "createTempTable" : "createTable"));
		
		createTableStmt.value = ZalmerioUtil.replaceAll(createTableStmt.value, "[TABLE_NAME]", tbl);  
		createTableStmt.value = ZalmerioUtil.replaceAll(createTableStmt.value, "[DATA]", MessageFormat.format(s, (Object[])arr));
		
		return createTableStmt.value;
	}
	
	/**
	 * Create and update default select, insert and create statements
	 */
	public void updateDefaultStatements()
	{
		String table_name = getTableName();
		
		RecordMask mask = null;
		CustomizationManager cuman = null;

		if (lbm==null || lbm.getId()==null) return;
		
		if (table_name==null) {
			table_name = lbm.getName();
			setTableName(table_name);
		}

		cuman = lbm.getCustomizationManager();
		mask = lbm.getRecordMask();

		StringBuffer zalmerioSelColsPattern = new StringBuffer();
		
		int zalmerioColumnMap[] = new int[mask.getCulomnsNumber()];
		zalmerioSelColsPattern.append('(');
		boolean isFirst = true;
		
		for (int i=0, s=mask.getCulomnsNumber(); i<s; i++)
		{
			int ic =  cuman.getIndexFromCustomizedCol(i);
			// Columns with a negative index are hidden and are left out of the statement.
			if (ic<0) continue;
			zalmerioColumnMap[i] = ic;
			if (!isFirst) zalmerioSelColsPattern.append(", ");
			zalmerioSelColsPattern.append("{" + String.valueOf(ic) + "}");
			isFirst = false;
		}
		zalmerioSelColsPattern.append(')');
		
		// Create statements pattern
		String createPattern = "INSERT INTO {0} {1}VALUES {2}";
		
		String[] arrInsert = new String[] {table_name, "", zalmerioSelColsPattern.toString()};
		
		String insert = MessageFormat.format(createPattern, (Object[])arrInsert);
		
		// do 'create stmt'
		createCreateStatement(insert);
		
		// do 'Insert stmt'
		setInsertStmtPattern(createInsertStatement(insert));
		
	}
	
	/**
	 * Return array of SQL types for this data base.
	 */
	public String[] getSqlTypes() 
	{
		return sqlTrans.getSqlTypes();
	}

	/**
	 *  Execute SQL stmts to create table with columns specified
	 *  in 'create table'
	 *  
	 *  @return O.K. or -1 if error occurred 
	 */
	public int executeCreateTable()
	{
		int result = -1;
		
		if (createTableStmt == null) return result;
		
		boolean isCon = media.isConnected();
		
		if (!isCon && !media.connect()) return result;
		
		try {
			// isTableCreated follows the media's update check, not the returned count.
			result = media.executeUpdate(createTableStmt.getStametnts());
			isTableCreated = media.isUpdateVerification();
		} finally {
			if (!isCon) media.close();
		}
		
		return result;
	}


	/**
	 *  Execute SQL stmts to drop table
	 *  
	 *  @return O.K. or -1 if error occurred 
	 */
	public int executeDropTable()
	{
		int result = -1;
		
		SqlStatmentsConverter.StatmentConverter stmt = getDropTableStmtConv();
		
		if (stmt == null) return result;
		
		// A temporary table whose drop template is empty counts as already dropped.
		if (isTempTable && (stmt.value==null || stmt.value.trim().length()==0)) return 0;
		
		boolean isCon = media.isConnected();
		
		if (!isCon && !media.connect()) return result;
		
		try {
			result = media.executeUpdate(stmt.getStametnts());
			// A drop that passes the update check marks the table as no longer created.
			isTableCreated = !media.isUpdateVerification();
		} finally {
			if (!isCon) media.close();
		}
		
		return result;
	}
	
	protected SqlStatmentsConverter.StatmentConverter getDropTableStmtConv()
	{
		String tableName = getTableName();
		
		// Returns null when there is no table name, which callers read as nothing to drop.
		if (tableName==null || tableName.trim().length()==0) return null;
		
		SqlStatmentsConverter.StatmentConverter stmt =  sqlConvFactory.getSqlStatmentsConverter().getStatmentConverter(
				(isTempTable ? "dropTempTable" : "dropTable"));

		stmt.value = ZalmerioUtil.replaceAll(stmt.value, "[TABLE_NAME]", tableName);  
	
		return stmt;
	}
	
	
	public String getDropTableStmt()
	{
		SqlStatmentsConverter.StatmentConverter result = getDropTableStmtConv();
		
		return (result == null ? null : result.value);
	}
	
	/**
	 * This method use converted passed insert statement for current data base 
	 * For each record in current log file will be created insert statement, using
	 * given pattern. This pattern or complete sql statement must be db standard
	 * for insert operation.
	 * @param stmt pattern for insert
	 * @return db insert statement
	 */
	public String createInsertStatement(String stmt)
	{
		String s = sqlTrans.createDbSpecificInsertStmt(stmt);
		
		createSelectStatement(stmt);
		
		return s;
	}
	
	/**
	 * Create selection statement with table descriptions.
	 * @param stmt insert statement to read table name and columns from
	 */
	private void createSelectStatement(String stmt)
	{
		Pattern p = Pattern.compile("(\\([^\\(]+\\))\\s+VALUES");
		Matcher m = p.matcher(stmt);
		
		Pattern p1 = Pattern.compile("INSERT INTO \\w+");
		Matcher m1 = p1.matcher(stmt);
		String cols = null;
		String t = "";
		if (!m1.find()) return; 
		
		String s = m1.group();
		
		// Adds 12 to skip "INSERT INTO" and the space after it.
		int ind = s.indexOf("INSERT INTO")+12;
		
		t = s.substring(ind, s.length());
		
		if (m.find()) {
			cols = m.group(1);
			if (cols!=null) {
				cols = cols.trim();
				
				int index; 
				
				index = cols.indexOf("(");
				
				if (index!=-1) cols = cols.substring(index+1);
				
				index = cols.lastIndexOf(")");
				
				if (index!=-1) cols = cols.substring(0, index);
			}
		}
		
		// This uses media without connecting first, so the caller must provide the connection when
		// one is needed.
		tableDesc = media.getTableDescription(t, cols, false, true, true);
		
	}
	
	/**
	 *  Updates and returns current table description.<br>
	 *  Note: if the database cannot be connected, this method returns null 
     */
	public String[][] updateTableDesc(String tableName)
	{
		boolean isCon = media.isConnected();
		
		if (!isCon && !media.connect()) return null;
		String [][] result = null; 
		try{ 
			result = media.getTableDescription(tableName, null, false, true, true);
		} finally {
			if (!isCon) media.close();
		}
		
		tableDesc = result;
		
		return tableDesc;
	}
	
	/**
	 * This method use passed record to prepare db specific insert statement. 
	 */
	public String transformRecordToInsertStatement(zalmerio.eye.data.Record rec)
	{
		return sqlTrans.transformRecToInsertStatement(rec);
	}
		
	/** 
	 * @return Returns the lbm.
	 */
	public LogBrowsingManager getLbm()
	{
		return lbm;
	}
	
	///////////////////////////////////// 
	// Getters
	/////////////////////////////////////

	/**
	 * @return the lbm
	 */
	public LogBrowsingManager getLogBrowsingManager() {
		return lbm;
	}

	/**
	 * @return the media
	 */
	public DBMedia getMedia() {
		return media;
	}

	/**
	 * @return the sqlTrans
	 */
	public SQLTransformer getSqlTrans() {
		return sqlTrans;
	}

	/**
	 * @return the tableName
	 */
	public String getTableName() {
		// For a temporary table the stored name is passed through the converter each time, so the
		// getter and the field can hold different names.
		if(isTempTable()) return sqlConvFactory.getSqlStatmentsConverter().convertTempTable(tableName);
		
		return tableName;
	}

	/**
	 * @return the insertStmtHdr
	 */
	public String getInsertStmtHdr() {
		return insertStmtHdr;
	}

	/**
	 * @return the insertStmtPattern
	 */
	public String getInsertStmtPattern() {
		return insertStmtPattern;
	}

	/**
	 * @return the createTableStmt
	 */
	public String getCreateTableStmt() {
		return (createTableStmt==null ? "" : createTableStmt.value);
	}

	///////////////////////////////////// 
	// Setters
	/////////////////////////////////////
	
	/**
	 * @param lbm_ The lbm to set.
	 */
	public void setLogBrowsingManager(LogBrowsingManager lbm_)
	{
		this.lbm = lbm_;
	}

	/**
	 * @param media the media to set
	 */
	public void setMedia(DBMedia media) {
		this.media = media;
		// Only a DBAccount with a database type loads a dialect into the converter factory; any
		// other account keeps the current dialect.
		if (media.getAccount() instanceof DBAccount) {
			if (media.getAccount().getDatabaseType() != null) sqlConvFactory.loadSqlConverterFactory(media.getAccount().getDatabaseType());
		}
	}

	/**
	 * @param trans the sqlTrans to set
	 */
	public void setTrans(SQLTransformer trans) {
		this.sqlTrans = trans;
	}

	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public void setTableName(String tableName, boolean isTempTable)
	{
		setTableName(tableName);
		setTempTable(isTempTable);
	}

	/**
	 * @param hdr the insertStmtHdr to set
	 */
	public void setInsertStmtHdr(String hdr) {
		this.insertStmtHdr = hdr;
	}

	/**
	 * @param patt the insertStmtPattern to set
	 */
	public void setInsertStmtPattern(String patt) {
		this.insertStmtPattern = patt;
		// Setting the pattern also refreshes tableDesc from the database and pushes the pattern to
		// the transformer if one is set.
		createSelectStatement(patt);
		if (sqlTrans != null) sqlTrans.setInsertStmtPattern(patt);
	}

	/**
	 * @param createTableStmt the createTableStmt to set
	 */
	public void setCreateTableStmt(String createTableStmt) {
		
		this.createTableStmt = sqlConvFactory.getSqlStatmentsConverter().createStatmentConverter(createTableStmt);
	}

	/**
	 * @return the sqlConvFactory
	 */
	public ZalmerioSqlConverterFactory getSqlConvFactory() {
		return sqlConvFactory;
	}

	/**
	 * @param sqlConvFactory the sqlConvFactory to set
	 */
	public void setSqlConvFactory(ZalmerioSqlConverterFactory sqlConvFactory) {
		this.sqlConvFactory = sqlConvFactory;
	}

	public String[][] getTableDesc() {
		return tableDesc;
	}

	public void setTableDesc(String[][] tableDesc) {
		this.tableDesc = tableDesc;
	}

	public String[] getErrors() {
		return errors;
	}

	public boolean isTempTable() {
		return isTempTable;
	}

	public void setTempTable(boolean isTempTable) {
		this.isTempTable = isTempTable;
	}


	public boolean isTableCreated() {
		return isTableCreated;
	}

	/**
	 * @return the useOrigLbm
	 */
	public boolean isUseOrigLbm() {
		return useOrigLbm;
	}

	/**
	 * @param useOrigLbm the useOrigLbm to set
	 */
	public void setUseOrigLbm(boolean useOrigLbm) {
		this.useOrigLbm = useOrigLbm;
	}
	
	
}
