package zalmerio.eye.admin.builders;

import java.sql.Types;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.helpers.DatabaseAdminHelper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.ZalmerioResultSetMetaData;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Builds its pattern from the query's result columns: one type token per column, joined by
 * ZALMERIO_SEP and optionally wrapped in the start and end delimiters.
 */
public abstract class AbstractDBSimpleLogBuilder extends SimpleLogBrowserBuilder {

	public static final String ZALMERIO_SEP = "(-DELIM-)";
	public static final String ZALMERIO_START_SEP = "(-START_DELIM-)";
	public static final String ZALMERIO_END_SEP = "(-END_DELIM-)";
	Logger log = Logger.getLogger(this.getClass());
	
	protected DBAccount  account = null;
	protected DBMedia media   = null;
	protected String query    = null;
	
	protected String[] columnsPattern = null;
	
	protected ZalmerioResultSetMetaData metaData;
	protected int numRecordsToFetch = -1;
	protected boolean addStartEndDelims = true;
	
	protected String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	protected String millisecondsSeperator = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".");
	/**
	 * With the defaults this gives "MM/dd/yyyy HH:mm:ss.SSS", the format attached to timestamp
	 * columns.
	 */
	protected String dateFormatMS = dateFormat + millisecondsSeperator + "SSS";
	/**
	 * get translation to zalmerio type.
	 * If type mapping is not found,  {string} is returned 
	 * @param sqlType type mapping from java.sql.Types
	 * @return string format the new type according this format: 	{<type>:<column name>,<format> }
	 */
	public String getZalmerioType(int sqlType) {
		return getZalmerioType(sqlType, null);
		
	}
	
	
	/**
	 * Example: Types.TIMESTAMP and column "created" with default properties give
	 * "{timestamp:created,MM/dd/yyyy HH:mm:ss.SSS}"; Types.INTEGER and "id" give "{number:id}"; an
	 * unlisted type with no name gives "{string}".
	 */
	public String getZalmerioType(int sqlType, String colName) {
		StringBuffer result = new StringBuffer();
		result.append("{"); 
		String type = "string";
		String extra = ""; 
		switch (sqlType) {
		// Code -101 is not in java.sql.Types, so it is matched as a literal.
		case -101: // vendor specific timestamp with time zone
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			type = "timestamp";
			extra = "," + dateFormatMS;
		break;
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.TINYINT:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			type = "number";
		break;
		default:
			
		}
		result.append(type);
		if (colName != null && colName.length() > 0) {
			result.append(":").append(colName);
		}
		result.append(extra);
		result.append("}");
		
		return result.toString();
	}
	
	
	
	/**
	 * Returns true when no usable query is set, meaning the column layout cannot be read yet.
	 */
	public boolean isInitializeQuery() {
		if (query == null || query.trim().length() == 0) {
			return true;
		}
		return false;
	}
	
	
	
	// builds the default pattern from the column types and names of the query's result metadata
	public String createDefaultZalmerioPattern(Media dbMedia) {
		// The argument is ignored: the builder's own media field and query are used instead.
		return createDefaultZalmerioPattern(media, query);
	}

	/**
	 * Every failure path returns "{string}", a single string column, rather than throwing.
	 */
	public String createDefaultZalmerioPattern(DBMedia dbMedia, String query) {
		String defaultPattern = "";
		
		if (isInitializeQuery()) { 
			return "{string}"; // in case that the query format cannot be defined ;
		}
		boolean doConnect = false;
		if (dbMedia == null) {
			return "{string}";
		}
		if (!dbMedia.isConnected()) {
			DBAccount dbAccount =  account;
			// The connection is opened here only if needed, and doConnect records that, so the
			// finally block closes only a connection this method opened.
			doConnect = dbMedia.connect(dbAccount);
			if (doConnect) {
				dbMedia.setIsDuringAdministration(true);
			}
		}
		
		try {
		
			metaData = dbMedia.getZalmerioMetaData(query);
			if (metaData == null) {
				return "{string}";
			}
			int numOfCols = metaData.getColumnCount();
						
			// Example for columns id and msg with delimiters on:
			// "(-START_DELIM-){number:id}(-DELIM-){string:msg}(-END_DELIM-)".
			for (int index = 0 ; index < numOfCols ; index++) {
				
				// Column indexes are used from 0 here, following ZalmerioResultSetMetaData rather
				// than the 1-based JDBC convention.
				int type = metaData.getColumnType(index);
				
				String name = metaData.getColumnName(index).trim();
				if (index == 0 && isAddStartEndDelims()) {
					defaultPattern += ZALMERIO_START_SEP;
				}
				defaultPattern += getZalmerioType(type,name);
				
				if (index == numOfCols - 1) {
					if (isAddStartEndDelims()) {
						defaultPattern += ZALMERIO_END_SEP;
					}
				} else {
					defaultPattern += ZALMERIO_SEP;
				}
			}	
		} catch (Exception e) {
			log.error("Unable to create default zalmerio pattern",e);
			return "{string}";
		} finally {
			if (doConnect) {
				dbMedia.close();
			}
		}
		return defaultPattern;
	}


	/**
	 * Joins the stored column tokens in the same layout as createDefaultZalmerioPattern, so
	 * buildPatternFields can split the result back into the same tokens.
	 */
	public String BuildColumnsPattern(){ // creates a patter which contains a type mapping for each column

		if (columnsPattern == null) {
			return "{string}";
		}
		String zalmerioPattern = "";
		for (int i = 0; i < columnsPattern.length; i++) {
			if (i == 0 && isAddStartEndDelims()) {
				zalmerioPattern += ZALMERIO_START_SEP;
			}
			zalmerioPattern += columnsPattern[i];
			if (i == columnsPattern.length - 1) {
				if (isAddStartEndDelims()) {
					zalmerioPattern += ZALMERIO_END_SEP;
				}
			} else {
				zalmerioPattern += ZALMERIO_SEP;
			}
		}
		
		// An empty array leaves the string empty, which falls back to "{string}"; the null test
		// can never be true.
		if (zalmerioPattern == null || zalmerioPattern.equals("")) {// fall back to the default type
			zalmerioPattern = "{string}";
		}
		return zalmerioPattern;
	}
	

	@Override
	protected BuildersColumnsInfo buildSimpleColumnsInfo(ZalmerioConverter[] heads) {
		BuildersColumnsInfo info = super.buildSimpleColumnsInfo(heads);
		// Real column names are applied only when the default pattern is used, because a
		// user-defined pattern may not line up with the query columns.
		if (isDefaultPattern() && metaData != null) {
			RecordMask _mask  = info.getRecordMask();
			try {
				int colCount = metaData.getColumnCount();
				for (int i = 0 ; i < colCount ; i++) {
					String name = metaData.getColumnNames()[i];
					if (name != null && name.trim().length() > 0) {
						_mask.getMaskColumn(i).setName(name);
					}
				}
			} catch (Exception e) {
				log.error("Failed to buildSimpleColumnsInfo",e);
			}
		} 
		return info;
	}
	
	
	/**
	 * Undoes BuildColumnsPattern: strips the outer delimiters from the first pattern and splits on
	 * ZALMERIO_SEP; with no patterns columnsPattern becomes null, which marks the default pattern.
	 */
	public void buildPatternFields() {
		String[] columnsPattern = null ; // column patterns taken from the defined pattern
		
		if (patterns != null &&  patterns.length > 0) { // pattern was defined .. but as split pattern
			// take the first pattern, and split it to columnsPatterns
			String pat = patterns[0];
			if (pat.startsWith(ZALMERIO_START_SEP)) {
				pat = pat.substring(ZALMERIO_START_SEP.length());
			}
			if (pat.endsWith(ZALMERIO_END_SEP)) {
				pat = pat.substring(0,pat.length() - ZALMERIO_END_SEP.length());
			}
			columnsPattern = ZalmerioUtil.split(pat, ZALMERIO_SEP);
		}
		this.columnsPattern = columnsPattern;
	}
	
	
	public Account getAccount() {
		return account;
	}
	
	public void setAccount(DBAccount account) {
		this.account = account;
		if (account != null) {
			// Resolves the media for the new account; a null account leaves the previous media
			// unchanged.
			media = (DBMedia)MediaManager.newInstace().getMediaByAccount(account);
			if (media != null) {
				media.setAccount(account);	
			}
		}
	}
	
	protected boolean isDefaultPattern() {
		return columnsPattern == null;
	}
	
	public  Media getMedia() {
		return media;
	}	
	
	@Override
	public JobStatus getJobStatus() {		
		// Throws NullPointerException if no account has resolved a media yet.
		return media.getJobStatus();		
	}

	public String getQuery() {
		return query;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public void setColumnsPattern(String[] _columnsPattern) {
		columnsPattern = _columnsPattern;
	}
	
	public String[] getColumnsPattern() {
		return columnsPattern;
	}
	
	public String[] buildColumnNameFromQuery() {
		return metaData == null ? null : metaData.getColumnNames();
	}
	
	public int getNumRecordsToFetch() {
		return numRecordsToFetch;
	}
	
	public void setNumRecordsToFetch(int numRecordsToFetch) {
		this.numRecordsToFetch = numRecordsToFetch;
	}
	
	@Override
	public boolean saveLogBrowser(LogBrowsingManager lbromang, zalmerio.eye.Module module, UserContext userContext) throws Exception {
		if (logDataSource instanceof IntervalDataSource) {
			((IntervalDataSource)logDataSource).setLogBrowserId(logBrowserID);
		}
		return super.saveLogBrowser(lbromang, module, userContext);
	}
	
	@Override
	public Account getBuilderAccount() {
		return account;
	}


	@Override
	public void setBuilderAccount(Account acc) {
		if (acc instanceof DBAccount) {
			setAccount((DBAccount) acc);
		}
	}
	
	
	@Override
	protected String getDefaultPattern() {
		return createDefaultZalmerioPattern(getMedia());
	}
	
	
	@Override
	public boolean hasDefaultPattern() {
		return true;
	}
	
	public boolean isAddStartEndDelims() {
		return addStartEndDelims;
	}
	
	public void setAddStartEndDelims(boolean addStartEndDelims) {
		this.addStartEndDelims = addStartEndDelims;
	}
	
	public ZalmerioResultSetMetaData getMetaData() {
		return metaData;
	}
	
	@Override
	public void updateFromLogBrowserManager() {
		super.updateFromLogBrowserManager();
		if (logBrowser != null) {
			setQuery(DatabaseAdminHelper.getQuery(logBrowser));
			setAccount((DBAccount)DatabaseAdminHelper.getAccount(logBrowser));
		}
	}
	
	
}
