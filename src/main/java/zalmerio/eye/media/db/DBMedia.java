package zalmerio.eye.media.db;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DBSourceFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.util.converters.FilterConverter;
import zalmerio.eye.data.util.converters.SqlColumnQueryNameConverter;
import zalmerio.eye.data.util.converters.SqlColumnTypeConverter;
import zalmerio.eye.data.util.converters.SqlProperties;
import zalmerio.eye.data.util.converters.ZalmerioSqlConverterFactory;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFileLocationQuery;
import zalmerio.eye.media.MediaFileLocationResult;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.db.admin.DBAccountBuilder;
import zalmerio.eye.media.db.admin.DBAccountBuilderFactory;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.handlers.SystemHealthHostsHandler;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.MessageChanger;
import zalmerio.eye.util.ZalmerioUtil;

public class DBMedia extends AbstractMedia implements Media,Status {

	private static final long serialVersionUID = 816624557456339429L;
	protected Connection conn = null;
	protected DBAccount account = null;
	public static final String DB_MEDIA_TYPE ="DBMedia";

	public static final String DRIVERS_DIRECTORY = Configuration.ZALMERIO_ROOT_PATH+"lib/driver";
	
	protected String errorMessage = "";

	protected boolean queryVerification = false;

	protected boolean updateVerification = false;

	public static final String ZALMERIO_SEP = "(-DELIM-)";

	public static final String ZALMERIO_START_SEP = "(-START_DELIM-)";

	public static final String ZALMERIO_END_SEP = "(-END_DELIM-)";

	//if the pattern needs to be build
	protected boolean BUILD_PATTERN = true;

	protected String ZALMERIO_PATTERN = "";

	protected String[] tableNamearr = null;
	
	//the information from the meta data
	protected ZalmerioResultSetMetaData dbMetaData;

	// if to bring the tables from the data base or not
	protected boolean toBringTablesFromDB = true;
 
	
	protected JobStatus dbStatus = null;
	
	protected String id = null;
	
	protected MessageChanger errorMessageChanger = null;
	
	protected int lastInsertCount;
	
	protected boolean isConnectionPool = false;
	
	protected PooledConnection pooledConn = null;
	
	protected boolean isStopped = false;
	
	protected ZalmerioSqlConverterFactory sqlConvFactory;
	
	public static String DB_READONLY_PATTERN = Configuration.propertiesManager.getProperty("dbReadOnlyPattern", "select .*");
	
	protected boolean updateSystemHealth = true;
	
	public static long MAX_ROWS_TO_FETCH_DURING_ADMIN = 25l;
	
	
	public static final String BASE_QUERY = "SELECT * FROM --- Select database table ---";
	
	public static final String QUERY_INSERT_PLACE_PARAM = "XPLG_QUERY_INSERT";
	
	//class loader responsible for loading the non standard drivers
	protected static URLClassLoader cload  = null;
	
	static Logger log = Logger.getLogger(DBMedia.class);	
	
	//initialize cload when the class is loaded
	static
	{
		initialzeDriverClassLoader();
	}

	public DBMedia()
	{
		
		//define the job status to manage the status of the job
		dbStatus = new JobStatus();
	}
	
	public String getType()
	{
		return DB_MEDIA_TYPE;
	}
	
	//initialize drivers classloader
	public static void initialzeDriverClassLoader()
	{
		URLClassLoader temp = null;
		try{
			// Walks the driver directory recursively and collects every .jar and .zip. Any
			// failure, such as a missing directory, leaves cload null, and drivers are then loaded
			// by the default class loader.
			List<Path> jars = Files.walk(Paths.get(DRIVERS_DIRECTORY))
					 .filter(f -> (new JarZipFilter()).accept(f.toFile()))
					 .collect(Collectors.toList());
			URL[] urls = new URL[jars == null ? 0 : jars.size()];
			if(CollectionUtils.isNotEmpty(jars))
			{
				for(int i=0;i<urls.length;i++)
				{
					urls[i] = jars.get(i).toFile().toURL();
				}
			}
			// Parented by the system class loader, so classes visible to it are found before the
			// driver jars.
			temp = new URLClassLoader(urls,ClassLoader.getSystemClassLoader());
			cload = temp;
		}catch(Throwable e){
			log.error("Failed to initialzeDriverClassLoader",e);
		}
	}
	
	
	public boolean connect(Account _account)
	{
		if (_account instanceof DBAccount && _account.isEnabled()) {
			this.account = (DBAccount) _account;
			return connect();
		}
		return false;
	}
	
	
	protected void updateHostInfoError(SystemHealthRepositoryHostInfo prevInfo) {
		SystemHealthRepositoryHostInfo hostInfo = new SystemHealthRepositoryHostInfo(getAccountHost(),
				5, account.getId(), null);
		hostInfo.setConnectionValid(false);
		hostInfo.setConnectionError(errorMessage);
		if(prevInfo != null)
		{
			// Previous host info is merged in, so recorded history is kept alongside the new
			// error.
			hostInfo.updateWithPreviousInfo(prevInfo);
		}
		updateHostInfo(hostInfo);
	}
	
	
	/**
	 * Standalone tools connect without a running system health, so, as SystemHealthHelper.getHostInfo
	 * does, a missing hosts handler records nothing.
	 */
	protected void updateHostInfo(SystemHealthRepositoryHostInfo hostInfo) {
		SystemHealthHostsHandler hostsHandler = SystemHealthHelper.getHostsHandler();
		if (hostsHandler != null) {
			hostsHandler.updateHostInfo(hostInfo);
		}
	}
	
	
	public boolean connect()
	{
		// Returns false without touching the current connection when the account is missing or
		// disabled.
		if(this.account == null || !account.isEnabled())
		{
			return false;
		}
		// Each connect starts from a clean state: verification flags, error, metadata, message
		// changer, any open or pooled connection, and the job status are all reset.
		this.queryVerification = true;
		this.updateVerification = true;
		errorMessage = "";
		dbMetaData = null;
		errorMessageChanger = null;
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			}
			conn = null;
		}
		closePooledConnection();
		dbStatus.reset();
		
		if(this.account == null)
		{
			return false;
		}
		SystemHealthRepositoryHostInfo hostInfo = updateSystemHealth ? SystemHealthHelper.getHostInfo(account, SystemHealthRepositoryHostInfo.DATABASE, null) : null;
		// When system health says the host may not be run, no connection is attempted. Its stored
		// error becomes this media's error.
		if(hostInfo != null && !hostInfo.canBeRun())
		{
			if(hostInfo.getConnectionError() != null)
			{
				String err = hostInfo.getConnectionError();
				dbStatus.setCurrentStatus(err);
				dbStatus.setFailed(true);
				errorMessage = err;
			}
			return false;
		}
		long start = System.currentTimeMillis();
		//check if there is a data source for the account
		String dsName = this.account.getDataSourceName();
		if(dsName != null && dsName.length() > 0)
		{
			dbStatus.addStatus("Connecting");
			try
			{
				// An optional properties file supplies the JNDI environment. A missing or
				// unreadable file falls back to the default InitialContext.
				String envPath = account.getDataSourceEnvPath();
				Hashtable env = null;
				if(envPath != null && envPath.length() > 0)
				{
					File f = new File(envPath);
					if(f.exists())
					{
						FileInputStream fis =null;
						try{
							Properties prop = new Properties();
							fis = new FileInputStream(f);
							prop.load(fis);
							env = prop;
						}catch(Exception e) {
						}finally{
							try {if(fis != null) fis.close();}catch(Exception e) {}
						}
					}
				}
				
				InitialContext ctx = new InitialContext(env);
				Object obj = null;
				try
				{
					// The name is looked up under java:comp/env first. The bare name is used only
					// when that lookup fails or finds nothing.
					Context envContext  = (Context)ctx.lookup("java:comp/env"); 
				     obj = envContext.lookup(dsName);	
				}catch(Exception e) {}
				if(obj == null)
				{
					obj = ctx.lookup(dsName);
				}
				if (obj == null) {
					setErrorMessage("No data source for " + dsName);
					dbStatus.addStatus("Connection Failed");
					dbStatus.setFailed(true);
					updateHostInfoError(hostInfo);
					return false;
				} else
				{
					String username = account.getUserName();
					String password = account.getPassword();
					if(obj instanceof DataSource)
					{
						try
						{
							// Without a user name, the data source's own configured credentials
							// are used.
							this.conn = (username == null || username.length() == 0) ? ((DataSource)obj).getConnection() : 
								((DataSource)obj).getConnection(username,password);
						}catch(Exception e)
						{
							setErrorMessage("Failed to connect to database.");
							if(isLogEnabled()) 
							{
								log.error("Failed to load data source "+dsName,e);
							}
							dbStatus.addStatus("Connection Failed");
							dbStatus.setFailed(true);
							updateHostInfoError(hostInfo);
							return false;
						}
						if(this.conn != null)
						{
							this.isConnectionPool = true;
						}
					}else if(obj instanceof ConnectionPoolDataSource)
					{
						try
						{
							PooledConnection pcon = (username == null || username.length() == 0) ? ((ConnectionPoolDataSource)obj).getPooledConnection() :
								((ConnectionPoolDataSource)obj).getPooledConnection(username, password);
							if(pcon == null)
							{
								setErrorMessage("No connection for pool data source "+dsName);
								dbStatus.addStatus("Connection Failed");
								dbStatus.setFailed(true);
								updateHostInfoError(hostInfo);
								return false;
							}else
							{
								// The pooled connection is kept so that close() can release it,
								// not only the logical connection.
								this.pooledConn = pcon;
								this.conn = pcon.getConnection();
							}
						}catch(Exception e)
						{
							setErrorMessage("Failed to connect to database.");
							if(isLogEnabled()) 
							{
								log.error("Failed to load connection pool data source "+dsName,e);
							}
							dbStatus.addStatus("Connection Failed");
							dbStatus.setFailed(true);
							updateHostInfoError(hostInfo);
							return false;
						}
					}
				}
				
				
			}catch(Exception e)
			{
				setErrorMessage("Failed to load data source "+dsName + " from the reason: "+e.getMessage());
				if(isLogEnabled()) 
				{
					log.error("Failed to load data source "+dsName,e);
				}
				dbStatus.addStatus("Connection Failed");
				dbStatus.setFailed(true);
				// An interrupted connect is not recorded as a host error.
				if(!(e instanceof InterruptedException))
				{
					updateHostInfoError(hostInfo);
				}
				return false;
			}
			dbStatus.addStatus("DB Connected");
			return true;
			
			
		}
		
		// get connection through the driver
		Driver drv = null;
		String driverName = account.getDriverName();
		try {
			// With no driver class loader, the driver is loaded by the default loader and the
			// connection goes through DriverManager.
			if(cload == null)
			{
				Class.forName(driverName).newInstance();
			}else
			{
				// Drivers from the driver directory are cached, so each class is loaded only once.
				drv = ZalmerioDriverManager.getInstance().getDriver(driverName);
				if(drv == null)
				{
					drv =  (Driver)Class.forName(driverName,true, cload).newInstance();
					ZalmerioDriverManager.getInstance().registerDriver(drv);
				}
			}
			
		} catch (Exception e) {
			setErrorMessage("Failed to load driver name "
					+ account.getDriverName()
					+ ".Download driver first!");
			if(driverName == null || driverName.length() == 0)
			{
				log.warn(this.errorMessage,e);
			}else
			{
				if(isLogEnabled()) log.error(this.errorMessage,e);
			}
			dbStatus.addStatus("Failed to load driver name "
					+ account.getDriverName());
			dbStatus.setFailed(true);
			updateHostInfoError(hostInfo);
			return false;
		}
		try {
			dbStatus.addStatus("Connecting");
			String user = this.account.getUserName();
			Properties prop = new Properties();
			// Credentials are sent only when a non-blank user name is set. Otherwise the
			// connection string must carry them.
			if(user != null && user.trim().length() > 0)
			{
				prop.put("user", account.getUserName());
				prop.put("password", account.getPassword());
			}
			// A driver loaded through cload is called directly, because DriverManager only hands
			// out drivers visible to the caller's class loader.
			if(drv != null)
			{
				conn = drv.connect(ZalmerioUtil.replaceWithEnvVariables(account.getConnectionString()), prop);
			}else
			{
				conn = DriverManager.getConnection(ZalmerioUtil
						.replaceWithEnvVariables(account.getConnectionString()),prop);
			}
			if (conn == null) {
				dbStatus.addStatus("Failed to establish connection.");
				dbStatus.setFailed(true);
				updateHostInfoError(hostInfo);
				return false;
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			String reason = null;
			if(msg != null && msg.length() > 0)
			{
				reason = msg;
			}
			if (account.getUserName() != null && !account.getUserName().equals("")) {
				setErrorMessage("Failed to connect to database: " + "connection string = "
						+ ZalmerioUtil
								.replaceWithEnvVariables(account.getConnectionString())
								+ " User Name: " + account.getUserName()+(reason == null ? "" : "Reason: "+reason));
			} else {
				setErrorMessage("Failed to connect to database: " + "connection string = "
						+ ZalmerioUtil
							.replaceWithEnvVariables(account.getConnectionString())+(reason == null ? "" : "Reason: "+reason));
			}
			if(isLogEnabled()) log.error(errorMessage,e);
			dbStatus.addStatus("Connection Failed");
			dbStatus.setFailed(true);
			updateHostInfoError(hostInfo);
			return false;
		}
		dbStatus.addStatus("DB Connected");
		// On success the host is recorded with its connection time, in milliseconds, and without
		// the previous error.
		hostInfo = new SystemHealthRepositoryHostInfo(getAccountHost(),
						5, account.getId(), null);
		hostInfo.setConnectionTime(System.currentTimeMillis() - start);
		updateHostInfo(hostInfo);
		return true;
	}
	
	
	protected String getAccountHost() {
		// When the account has no host, it is derived from the saved driver definition. Otherwise
		// the account's own host is returned, or null when there is no account.
		if (account != null && account.getHost() == null) {
			XpoDriversManager driverMgr = XpoDriversManager.getInstance();
			XpoDriverInfo driverInfo = driverMgr.getDriverById(account.getDriverType());
			if (driverInfo != null) {
				// create the DB account builder for the driver that was saved
				DBAccountBuilder builder = DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);
				builder.updateFromAccount(account);
				return builder.getHost();
			}
		}
		return account == null ? null : account.getHost();
	}
	
	
	// --------------------------------
	// calls putQueryResultAtLocation
	// --------------------------------
	public MediaFileLocationResult putFileAtLocation(MediaFileLocationQuery query)
	{
		MediaFileLocationResult result = new MediaFileLocationResult();
		if(query != null)
		{
			Properties prop = new Properties();
			int r  = this.putQueryResultAtLocation(query.getSource(),query.getFileName(),query.getTargetFile(), query.getFilterCol(),query.getDataToFetch(),query.getLastDataProp(),prop);
			// A zero-row run still succeeds. It keeps the previous last-data properties, because
			// prop is only used when rows were read.
			result.setSucceeded(r >= 0);
			if(r > 0)
			{
				result.setLastDataProp(prop);
			}else
			{
				result.setLastDataProp(query.getLastDataProp());
			}
			// Append only when the query uses [LAST...] placeholders and there is a previous
			// position to continue from.
			result.setAppend(query.getSource().indexOf("[LAST") >= 0 && query.getLastDataProp() != null && query.getLastDataProp().size() > 0);
		}
		return result;
	}

	// --------------------------------
	// calls putQueryResultAtLocation
	// --------------------------------
	public boolean putFileAtLocation(String query, String fileName,
			File targetFile) {
		int result  = this.putQueryResultAtLocation(query,fileName,targetFile,null);
		return result >= 0; 

	}
	
	// --------------------------------
	// calls putQueryResultAtLocation
	// --------------------------------
	public boolean putFileAtLocation(String query, String fileName,
			File targetFile,FilterCollection filterCol,long dataToFetch) {
		int result  = this.putQueryResultAtLocation(query,fileName,targetFile,filterCol,dataToFetch);
		return result >= 0; 
	}
	
	
	public int putQueryResultAtLocation(String query, String fileName,
			File targetFile) {
		return putQueryResultAtLocation(query,fileName,targetFile,null);
	}
	
	public int putQueryResultAtLocation(String query, String fileName,
			File targetFile,FilterCollection filterCol) {
		return this.putQueryResultAtLocation(query,fileName,targetFile,filterCol,-1);
	}

	
	public int putQueryResultAtLocation(String query, String fileName,
			File targetFile,FilterCollection filterCol,long dataToFetch) {
		return putQueryResultAtLocation(query,fileName,targetFile,filterCol,dataToFetch,null,null);
	}
	
// -----------------------------------------------------------------------------------------------------
// runs the sql and puts the result in the target file with the fetch size amount
// -----------------------------------------------------------------------------------------------------	
	public int putQueryResultAtLocation(String query, String fileName,File targetFile,FilterCollection filterCol,long dataToFetch,Properties lastDataProp,Properties newDataProp) {
		boolean inProcessFileCreated = false;
		isStopped = false;
		//create in process file
		if(inProcessFile != null && !inProcessFile.exists())
		{
			try
			{
				inProcessFile.createNewFile();
				inProcessFileCreated = true;
			}catch(Exception e)
			{}
		}
		long lastStatusFileUpdate = System.currentTimeMillis();
		ResultSet rs = null;
		PrintWriter pw = null;
	// the base query cannot be run
		if (query.equalsIgnoreCase(BASE_QUERY)) {
			return -1;
		}
		if (this.isConnected() == false) {
			setErrorMessage("No connection is established, unable to load file from database");
			if(isLogEnabled()) log.error(errorMessage); 
			dbStatus.addStatus("Query failed");
			dbStatus.setFailed(true);
			FileUtil.writeMessageToFile(this.statusFile, "Query failed");
			return -1;
		}
		if (query == null || query.equals("")) {
			setErrorMessage("Can not run an empty query");
			if(isLogEnabled()) log.error(errorMessage); 
			dbStatus.addStatus("Query is empty");
			dbStatus.setFailed(true);
			FileUtil.writeMessageToFile(this.statusFile, "Query is empty");
			return -1;
		}

		// create the result set using the query
		dbStatus.addStatus("Execute query");
		FileUtil.writeMessageToFile(this.statusFile, "Execute query");
		String origQuery = query;
		try {
			query = replaceLastProperties(query,lastDataProp);
			if(filterCol != null)
			{
				query = this.createQueryWithFilter(query, filterCol).trim();
				if(isDuringAdministration())
				{
					query = createAdministrationQuery(query);
				}
				rs = this.executeQuery(query);
			}else
			{
				query = this.replaceFilterQuery(query, "1=1").trim();
				if(isDuringAdministration())
				{
					query = createAdministrationQuery(query);
				}
				rs = this.executeQuery(query);
			}
			if (rs == null) {
				dbStatus.addStatus("Query failed");
				dbStatus.setFailed(true);
				FileUtil.writeMessageToFile(this.statusFile, "Query failed");
				queryVerification = false;
				return -1;
			}
		} catch (Throwable e) {
			if (!query.equalsIgnoreCase(BASE_QUERY)) {
				setErrorMessage("Failed to execute the query: " + query);
				if(isLogEnabled()) log.error(errorMessage,e); 
			}
			dbStatus.addStatus("Query failed");
			dbStatus.setFailed(true);
			FileUtil.writeMessageToFile(this.statusFile, "Query failed");
			queryVerification = false;
			return -1;
		}
		Object[] data = null;
		String[] names=null;
		int[] types=null;
		int[] indexes=null;
		int[] counts=null;
		int result = 0;

		// declare a file writer object that will write the data to the file
		try {
			pw = new PrintWriter(new FileWriter(targetFile));
			ResultSetMetaData rsMeta = rs.getMetaData();
			int numOfCols = rsMeta.getColumnCount();
			if(dataToFetch == -1 && this.isDuringAdministration())
			{
				// During administration an unlimited fetch is capped at
				// MAX_ROWS_TO_FETCH_DURING_ADMIN, which is 25 by default.
				dataToFetch = MAX_ROWS_TO_FETCH_DURING_ADMIN;
			}
			//collect the columns referenced by [LAST_...] placeholders in the query
			ArrayList list = new ArrayList();
			types = new int[numOfCols == -1 ? 0 : numOfCols];
			names = new String[numOfCols == -1 ? 0 : numOfCols];
			for(int i=0;i<types.length;i++)
			{
				types[i] = rsMeta.getColumnType(i+1);
				names[i] = rsMeta.getColumnName(i+1);
				if(origQuery.indexOf("[LAST_"+names[i]) >= 0)
				{
					list.add(new Integer(i));
				}
			}
			indexes = new int[list.size()];
			for(int i=0;i<list.size();i++)
			{
				Integer integ = (Integer)list.get(i);
				indexes[i] = integ.intValue();
			}
			data = new Object[numOfCols == -1 ? 0 : numOfCols];
			counts = new int[data.length];
			if(lastDataProp != null)
			{
				for(int i=0;i<names.length;i++)
				{
					String key = names[i] + ".name";
					if(lastDataProp.containsKey(key))
					{
						data[i] = lastDataProp.getProperty(key);
					}
					key = names[i] + ".count";
					if(lastDataProp.containsKey(key))
					{
						try
						{
							counts[i] = Integer.parseInt(lastDataProp.getProperty(key,"0"));
						}catch(Exception e)
						{}
					}
					
				}
				
			}
			Object[] tmpData = new Object[numOfCols == -1 ? 0 : numOfCols];
			// insert the data to the file continuously
			while (rs.next()) {
				// -1 means no limit. The limit check comes before counting, so result never
				// exceeds dataToFetch, but one extra row is read by next() before the break.
				if(dataToFetch != -1 && result >= dataToFetch)
				{
					break;
				}
				result++;
				StringBuffer sb = new StringBuffer();
				// for each records get all the columns fields
				for (int index = 1; index <= numOfCols; index++) {
					// Row layout: START_SEP, the column values separated by SEP, then END_SEP.
					// Example: the values 5 and null give "(-START_DELIM-)5(-DELIM-)
					// (-END_DELIM-)".
					if (index == 1)
						sb.append(ZALMERIO_START_SEP);
					Object obj = null;
					// get the data according to the column type
					switch (types[index-1]) {
					case Types.DATE:
						obj = rs.getDate(index);
						break;
					case Types.TIMESTAMP:
					case -101: // Oracle "TIMESTAMP WITH TIME ZONE" type 
						obj = rs.getTimestamp(index);
						break;
					case Types.CLOB:
						obj = rs.getObject(index);
						if(obj instanceof Clob)
						{
							Clob clob = (Clob)obj;
							try
							{
								//validate clob length
								long clobLength = clob.length();
								// A CLOB that is too long for getSubString keeps the Clob object,
								// which is then written through its toString().
								if(clobLength < Integer.MAX_VALUE)
								{
									obj =  clob.getSubString(1, (int)clobLength);
								}else
								{
									log.error("Skipping CLOB column whose length is larger than Integer.MAX_VALUE");
								}
							}catch(Exception e)
							{
								log.error("Failed to get value of CLOB column",e);
							}
							
						}
						break;
					case Types.LONGVARBINARY:
						obj= rs.getObject(index);
						if(obj instanceof byte[])
						{
							// Binary long values are decoded as UTF-8 text.
							obj = new String((byte[])obj,"UTF-8");
						}
						break;
					default:
						obj = rs.getObject(index);
					}
					//each second update the status file
					if(System.currentTimeMillis() - lastStatusFileUpdate >= 1000)
					{
						lastStatusFileUpdate = System.currentTimeMillis();
						dbStatus.setCurrentStatus(result+" records fetched");
						FileUtil.writeMessageToFile(this.statusFile,result+" records fetched");
						if(inProcessFile != null)
						{
							inProcessFile.setLastModified(System.currentTimeMillis());
						}
					}
					if (obj == null){
						tmpData[index-1] = obj;
						// A null value is written as a single space so the separators stay
						// adjacent to a value.
						sb.append(" ");
					}
					else {
						String str = null;
						// java.sql.Date and Timestamp are java.util.Date subclasses, so dates are
						// written as epoch milliseconds.
						if (obj instanceof java.util.Date) {
							str = String.valueOf(((java.util.Date) obj).getTime());
						} else {
							str = obj.toString();
						}
						sb.append(str);
						tmpData[index-1] = str;
					}
					if (index == numOfCols)
						sb.append(ZALMERIO_END_SEP);
					else
						sb.append(ZALMERIO_SEP);
				}
				// After stop() no more rows are written, but result already counts this row.
				if(!isStopped)
				{
					pw.println(sb.toString());
					pw.flush();
				}
				
				//check if the stop file exists
				if(stopFileExists())
				{
					break;
				}
				
				for(int i=0;i<indexes.length;i++)
				{
					// Values are compared as strings on both sides, because the seeded values come
					// from properties and tmpData stores toString() or epoch-millis text.
					if(tmpData[indexes[i]] != null && data[indexes[i]] != null && tmpData[indexes[i]].equals(data[indexes[i]]))
					{
						// Tracks, for each column named by a [LAST_...] placeholder, how many
						// consecutive rows ended with the same value. The count is seeded from
						// lastDataProp, so it carries across runs. Example: the previous run ended
						// on "7" with count 2 and this run reads 7, 7, 9; the counts become 3, 4,
						// 1 and the run ends on "9" with count 1. A null value resets the count to
						// 0.
						counts[indexes[i]]++;
					}
					else if(tmpData[indexes[i]] != null)
					{
						counts[indexes[i]] = 1;
					}else
					{
						counts[indexes[i]] = 0;
					}
				}
				// tmpData is reused for every row, so a copy is kept as the previous row for the
				// next comparison. After the loop, data holds the last row written, as strings or
				// nulls.
				data = tmpData.clone();
			}
		} catch (Throwable e) {
			if (!query.equalsIgnoreCase(BASE_QUERY)) {
				setErrorMessage("Failed to write to file " + fileName);
				if(isLogEnabled() && !isStopped) log.error(errorMessage,e); 
			}
			// stop() closes the connection while rows are being read. The resulting exception is
			// treated as a normal end, and the rows counted so far are returned.
			if(stopFileExists() || isStopped)
			{
				//ignore the exception if the stop file exists
			}else{
				dbStatus.addStatus("Query failed");
				dbStatus.setFailed(true);
				FileUtil.writeMessageToFile(this.statusFile, "Query failed");
				queryVerification = false;
				return -1;
			}
		} finally {
			try {
				if (rs != null){
					rs.close();
				}
			} catch (Exception e) {
			}
			
			// The in-process file is deleted only if this call created it, so a file owned by
			// another run is left in place.
			if(inProcessFileCreated)
			{
				try
				{
					FileUtil.deleteFile(inProcessFile);
				}catch(Exception e)
				{}
			}
		}
		// flush and close the file
		try {
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		} catch (Exception e) {
			dbStatus.setFailed(true);
			setErrorMessage("Failed to close PrintWriter " + pw);
			if(isLogEnabled()) log.error(errorMessage,e); 
			return -1;
		}
		//update lastDataProp if any
		if(newDataProp != null && result > 0 && data != null && names != null && types != null)
		{
			try
			{
				for(int i=0;i<names.length;i++)
				{
					if(data[i] == null)
					{
						newDataProp.remove(names[i]+".name");
						newDataProp.remove(names[i]+".count");
					}else
					{
						String val = data[i].toString();
						newDataProp.setProperty(names[i]+".name",val);
						newDataProp.setProperty(names[i]+".count",String.valueOf(counts[i]));
					}
					newDataProp.setProperty(names[i]+".type",String.valueOf(types[i]));
				}
			}catch(Exception e)
			{
				log.error("Failed to update last data properties",e);
			}
		}
		dbStatus.addStatus("Query completed");
		FileUtil.writeMessageToFile(this.statusFile, "Query completed");
		setLastInsertCount(result);
		return result;
	}

// -----------------------------------------------------------------
// get the tables from the data base
// -----------------------------------------------------------------
	public String[] getDBTablesNames() {
		return this.getDBTablesNames(true);
	}

// -----------------------------------------------------------------
// get the tables from the data base
// -----------------------------------------------------------------	
	public String[] getDBTablesNames(boolean includeSchemaPrefix)
	{
		ResultSet rs = null;

		if (this.isConnected() == false){
			setErrorMessage("No connection is established, unable to produce tables names from database");
			log.error(errorMessage);
			return null; 
		}
		ArrayList tablesList = new ArrayList();
		Statement stmt = null;
		try
		{
			DatabaseMetaData dbmd = this.conn.getMetaData(); 
			String[] tTypes = Configuration.dbConfig.getDbTablesTypesArray();
			String getTablesQuery = null;
			//check if there is a query that will fetch the tables
			if(getTablesQuery != null && getTablesQuery.length() > 0)
			{
				stmt = conn.createStatement();
				rs = stmt.executeQuery(getTablesQuery);
			}else
			{
				// Uses the current catalog, any schema, and the table types from the
				// configuration.
				rs = dbmd.getTables(conn.getCatalog(),null,"%",tTypes);
			}
			while(rs.next())
			{
				//add the table name
				if(getTablesQuery != null && getTablesQuery.length() > 0)
				{
					//if there is a query that fetch the tables use only the first column of the result set
					tablesList.add(rs.getString(1));
				}else //prepend schema if required
				{
					if(includeSchemaPrefix)
					{
						// The prefix is "schema." only when the driver reports a schema.
						String schema = rs.getString(2) != null ? rs.getString(2)+"." : ""; 
						tablesList.add(schema+rs.getString(3));
						
					}else
					{
						tablesList.add(rs.getString(3));	
					}
				}
			}
			
			// update the tables names array
			this.tableNamearr = this.getTableNamesFromList(tablesList);
		}catch(SQLException e)
		{
			setErrorMessage("Failed to get tables names out of the database");
			if(isLogEnabled()) log.error(errorMessage,e); 
		}finally{
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}catch(SQLException sqlEx)
				{
					setErrorMessage("Failed to release Database resources");
					if(isLogEnabled()) log.error(errorMessage);
				}
			}
			if(rs != null)
			{
				try
				{	
					rs.close();
				}catch(SQLException sqlEx)
				{
					setErrorMessage("Failed to release Database resources");
					if(isLogEnabled()) log.error(errorMessage);	
				}		
				rs = null;
			}
		}
		// When listing fails, the previously stored names are returned.
		return this.tableNamearr;

	}

	public boolean useShemaInTableNames()
	{
		initSqlConvFactory();
		return this.sqlConvFactory.getSqlStatmentsConverter().isUseSchemaInTableName();
	}
	
	protected void initSqlConvFactory()
	{
		// Built once per instance from the account's database type, so an account must be set
		// first. Without a database type, no converters are loaded.
		if(sqlConvFactory != null)
		{
			return;
		}
		sqlConvFactory = new ZalmerioSqlConverterFactory();
		if(this.getAccount().getDatabaseType() != null)
		{
			sqlConvFactory.loadSqlConverterFactory(this.getAccount().getDatabaseType());
		}
	}
	
	public String getGetUserTablesStatement()
	{
		initSqlConvFactory();
		return this.sqlConvFactory.getSqlStatmentsConverter().getSqlStatment("getUserTables");
	}
	
	public String getTopNStatement()
	{
		initSqlConvFactory();
		return this.sqlConvFactory.getSqlStatmentsConverter().getSqlStatment("topN");
	}
	
	public String getTableRowsCount()
	{
		initSqlConvFactory();
		return this.sqlConvFactory.getSqlStatmentsConverter().getSqlStatment("tableRowsCount");
	}
	
	public Properties getConverterProperties()
	{
		initSqlConvFactory();
		return this.sqlConvFactory.getSqlProperties().getProp();
	}
	
	public String getConveterProperty(String key, String defaultValue)
	{
		return this.getConverterProperties().getProperty(key,defaultValue);
	}
	
	public SqlProperties getSqlProperties()
	{
		initSqlConvFactory();
		return this.sqlConvFactory.getSqlProperties();
	}
	
// ------------------------------------------
// get the tables names out of the list
// ------------------------------------------	
public String[] getTableNamesFromList(ArrayList v) {
	String[] tNames = new String[v.size()];
	for (int i = 0; i < tNames.length; i++) {
		tNames[i] = (String) v.get(i);

	}
	return tNames;
}

// -----------------------------------------------------------------
// get the connection
// -----------------------------------------------------------------
	
	public Connection getConnection()
	{
		if (this.isConnected() == false){
			setErrorMessage("Connection is not established");
			if(isLogEnabled()) log.error(errorMessage);
			return null;
		}
		return conn;
	}
	
	public boolean getFileFromLocation(DBAccount account,
			String[] location, String directory) {
		return true;

	}


// -----------------------------------------------------------------
// execute query command:return the result set in case of 
// (statement.execute() = true) and (set the db meta data)
// in case of (statement.execute() = false) the return value is null
// -----------------------------------------------------------------
	public ResultSet executeQuery(String query) {
		if (this.isConnected() == false) {
			setErrorMessage("Connection is not established");
			if(isLogEnabled()) log.error(errorMessage);
			return null;
		}
		if (query.equalsIgnoreCase(BASE_QUERY)) {
			return null;
		}
		// create Statement object from the connection
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			//after the execution is done get the resultset of the query
			if (stmt.execute(query)) {
				// this means that the query is select so this result set will
				// contain all the matching records
				rs = stmt.getResultSet();
				this.setColumnTypesAndNames(rs.getMetaData());	
				// Closing the returned result set also closes its statement.
				try {stmt.closeOnCompletion();}catch(Throwable t) {}
			}else
			{
				stmt.close();
			}
			this.queryVerification = true;
			return rs;
		} catch (Throwable e) {
			if (!query.equalsIgnoreCase(BASE_QUERY)) {
				setErrorMessage("Failed to execute the query: " + query + " ,From the reason: "+e.getMessage()); 
				if(isLogEnabled()) log.error(errorMessage,e);
				this.queryVerification = false;
			}
			try {if(stmt != null) stmt.close();}catch(Exception ex) {}
			return null;
		}
	}
	
	
	
	// -----------------------------------------------------------------
	// set the types and names of all the columns
	// -----------------------------------------------------------------
	public void setColumnTypesAndNames(ResultSetMetaData metaData){
		try{
			dbMetaData = getZalmerioMetaData(metaData);
		}catch(Exception e){
			dbMetaData = null;
			log.error("Failed to set column types and names",e);
		}
	}

	// -----------------------------------------------------------------
	// returns the ZalmerioMetaData of the db
	// -----------------------------------------------------------------
	public ZalmerioResultSetMetaData getZalmerioMetaData(String query) {
		if (this.isConnected() == false) {
			setErrorMessage("Connection is not established");
			if(isLogEnabled()) log.error(errorMessage);
			return null;
		}
		if (query.equalsIgnoreCase(BASE_QUERY)) {
			return null;
		}
		ZalmerioResultSetMetaData result = null;
		// create Statement object from the connection
		Statement stmt = null;
		ResultSet rs = null;
		try {
			int index = query.indexOf(QUERY_INSERT_PLACE_PARAM);
			String endQuery = null;
			// Same split as in createAdministrationQuery: only the part before the marker is
			// rewritten, and the tail is appended afterwards.
			if(index > 0)
			{
				String startQuery = query.substring(0,index);
				endQuery = query.substring(index+QUERY_INSERT_PLACE_PARAM.length());
				query = startQuery;
			}
			query = this.replaceLastProperties(query,null);
			if(isDuringAdministration())
			{
				query = createAdministrationQuery(query);
			}
			if(endQuery != null)
			{
				query+= endQuery;
			}
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			// Only metadata is needed, so at most one row is requested and fetched.
			stmt.setMaxRows(1);
			stmt.setFetchSize(1);
			rs =  stmt.executeQuery(query);
			//after the execution is done get the resultset of the query
			if (rs != null) {
				// this means that the query is select so this result set will
				// contain all the matching records
				result = getZalmerioMetaData(rs.getMetaData());
			}
			this.queryVerification = true;
		} catch (Throwable e) {
			setErrorMessage("Failed to execute the query: " + query + " ,From the reason: "+e.getMessage()); 
			if(isLogEnabled()) log.error(errorMessage,e);
			this.queryVerification = false;
		}
		finally{
			if(rs != null)
			{
				try
				{
					rs.close();
				}catch(SQLException e)
				{}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}catch(SQLException e)
				{}
			}
		}
		return result;
	}
	
	public boolean isUsingDatabaseOID(String query)
	{
		if(!this.isConnected())
		{
			return false;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int index = query.indexOf(QUERY_INSERT_PLACE_PARAM);
			String endQuery = null;
			if(index > 0)
			{
				String startQuery = query.substring(0,index);
				endQuery = query.substring(index+QUERY_INSERT_PLACE_PARAM.length());
				query = startQuery;
			}
			query = this.replaceLastProperties(query,null);
			query = createOIDQuery(query);
			if(query == null)
			{
				return false;
			}
			//append the rest of the query
			if(endQuery != null)
			{
				query+= endQuery;
			}
			stmt = conn.prepareStatement(query);
			rs =  stmt.executeQuery();
			//the row id query ran successfully
			if (rs != null) {
				// true only means the row id query ran. Any exception, including a bad row id
				// name, gives false.
				return true;
			}
		} catch (Throwable e) {
			return false; 
		}
		finally{
			if(rs != null)
			{
				try
				{
					rs.close();
				}catch(SQLException e)
				{}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}catch(SQLException e)
				{}
			}
		}
		return false;
		
	}

	
	public ZalmerioResultSetMetaData getZalmerioMetaData(ResultSetMetaData metaData) throws SQLException{
		ZalmerioResultSetMetaData dbMetaData = new ZalmerioResultSetMetaData();
		dbMetaData.updateWithMetaData(metaData);
		return dbMetaData;
		
	}

	// ----------------------------------------------------
	// returns true if there is a connection with db
	// ----------------------------------------------------
	public boolean isConnected()
	{
		return isConnected(false);
	}

	// ----------------------------------------------------
	// returns true if there is a connection with db
	// ----------------------------------------------------
	public boolean isConnected(boolean printInfo)
	{
		if (conn == null) {
			if(printInfo && isLogEnabled())
			{
				log.error("connection does not exist");
			}
			return false;
		} else {
			try{
				// A closed connection, or a failure to check it, counts as not connected.
				boolean openConnection = conn.isClosed();
				return !openConnection;
			} catch (Exception e) {
				if(printInfo && isLogEnabled())
				{
					log.error("failed to check if connection is closed",e);
				}
				return false;
			}
		}
	}

	// -----------------------
	// close the connection
	// -----------------------
	public boolean close()
	{
		if (conn != null) {
			// conn is cleared only when close succeeds. A failed close returns before the pooled
			// connection is released.
			try {
				conn.close();
				conn = null;
			} catch (Exception e) {
				setErrorMessage("Failed to close connection " + conn);
				if(isLogEnabled()) log.error(errorMessage, e);
				return false;
			}
		}
		closePooledConnection();
		return true;
	}
	
	private void closePooledConnection()
	{
		if (pooledConn != null) {
			try {
				pooledConn.close();
			} catch (Exception e) {
			}
			pooledConn = null;
		}
	}
	
// ------------------------------------------------------
// stop retrieving data from the DB source
// ------------------------------------------------------
	public boolean stop()
	{
		// Setting isStopped before closing makes a running fetch treat the resulting failure as a
		// stop.
		this.isStopped = true;
		return this.close();
	}

// ----------------------------------------------------
// returns the number of columns in the data base 
// ----------------------------------------------------
	public int getColumnCount()
	{
		// 0 until a query has set the metadata.
		if(this.dbMetaData == null)
		{
			return 0;
		}
		return dbMetaData.getColumnTypes().length;
	}

// ----------------------------------------------------
// returns the the data base columns types as int[] 
// ----------------------------------------------------
	public int[] getColumnTypes()
	{
		return this.dbMetaData == null ? null : dbMetaData.getColumnTypes();
	}
	
// ----------------------------------------------------
// returns the names of the the data base columns  
// ----------------------------------------------------
	public String[] getColumnNames()
	{
		return dbMetaData == null ? null : dbMetaData.getColumnNames();
	}
	
// ----------------------------------------------------
// returns true if the query is valid
// ----------------------------------------------------
	public boolean verifyQuery()
	{
		return this.queryVerification;
	}
	
	
	// ---------------------------------------------------
	// returns the last error message
	//---------------------------------------------------
	public String getLastErrorMessage()
	{
		return this.errorMessage;
	}

	
	// ---------------------------------------------------
	// returns null
	//---------------------------------------------------
	public XFileInfo[] getFileList(String source) {
		return null;
	}
	
	
	public String[][] getTableDescription(String tableName)
	{
		return getTableDescription(tableName,null,false);
	}
	
	public String[][] getTableDescription(String tableName,String columns,boolean onlyPrecision)
	{
		return getTableDescription(tableName, columns, onlyPrecision, false);
	}
	
	public static class JarZipFilter implements FileFilter
	{
	    public boolean accept(File f) {
	      if(f.isDirectory())
	      {
	        return false;
	      }
	      else if(!f.getName().endsWith(".jar") && !f.getName().endsWith(".zip"))
	      {
	        return false;
	      }
	     return true;
	    }
	}
	
	public String[][] getTableDescription(String tableName,String columns,boolean onlyPrecision,boolean includeColumnSizes)
	{
		return getTableDescription(tableName, columns, onlyPrecision, includeColumnSizes, true);
	}
	
	public String[][] getTableDescription(String tableName,String columns,boolean onlyPrecision,boolean includeColumnSizes, boolean includeSchemaPrefix)
	{
		if(tableName == null || tableName.trim().length() == 0)
		{
			return null;
		}
		String[][] tableDescription  = null;
		String cols = columns == null ? "*" : columns;
		// Column lists containing '{' are not run and give null.
		if(cols.indexOf("{") != -1)
		{
			return null;
		}
		if(includeSchemaPrefix)
		{
			includeSchemaPrefix = tableName.indexOf(".") != -1;
		}
		String sqlBase = "select "+cols+" from ";
		// "where 1=2" returns no rows but still gives full column metadata.
		String sql = sqlBase + tableName +" where 1=2";
		Statement stmt = null;
		ResultSet rslt = null;
		String[] tables = this.getDBTablesNames(includeSchemaPrefix);
		boolean tableExists = false;
		// Tables are matched case-insensitively against the database list. Schema prefixes are
		// compared only when tableName contains a dot.
		for(int i=0;!tableExists && tables != null && i<tables.length;i++)
		{
			if(tables[i].equalsIgnoreCase(tableName))
			{
				tableExists = true;
			}
		}
		if(!tableExists)
		{
			return null;
		}
		try
		{
			stmt = conn.createStatement();
			rslt = stmt.executeQuery(sql);
			ResultSetMetaData meta = rslt.getMetaData();
			int numCols = meta.getColumnCount();
			int arrayLength = includeColumnSizes ? 3 : 2;
			// Row 0 holds column names. Row 1 holds the type with precision, such as
			// "VARCHAR(50)", or just "50" when onlyPrecision is set. Row 2 holds display sizes
			// when requested.
			tableDescription = new String[arrayLength][numCols];
			for(int i=1;i<=numCols;i++)
			{
		        String colName = meta.getColumnName(i);
		        String typeName = meta.getColumnTypeName(i);
		        int precision = 0;
		        // No precision is read for CLOB and BLOB columns.
		        if(typeName != null && !typeName.equalsIgnoreCase("clob") && !typeName.equalsIgnoreCase("blob"))
		        {
		        	try
			        {
		        		precision = meta.getPrecision(i);
			        }catch(Exception e)
			        {
			        	log.error("Failed to get precision for "+colName +" ("+typeName+")",e);
			        }
		        }
                String p = (precision > 0 ? "("+precision+")" : "");
		        tableDescription[0][i-1] =colName;
		        tableDescription[1][i-1] = onlyPrecision ? precision+"" : typeName+p;
		        if(includeColumnSizes)
		        {
		        	int columnSize = meta.getColumnDisplaySize(i);
		        	tableDescription[2][i-1] = String.valueOf(columnSize);
		        }
			}
		}catch(SQLException e)
		{
			if(isLogEnabled()) log.error("Failed to get table description",e);
			return null;
		}finally{
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}catch(SQLException e)
				{}
			}
			if(rslt != null)
			{
				try
				{
					rslt.close();
				}catch(SQLException e)
				{}
			}
		}
		return tableDescription;
	}
	
	public int executeUpdate(String update)
	{
		return this.executeUpdate(new String[]{update});
	}
	
	public int executeUpdate(String[] sqls)
	{
		//declare int to be the return value 
		int numRecs = 0;
		if (this.isConnected() == false){
			setErrorMessage("Connection is not established");
			return numRecs;
		}
		//create a Statement object by the connection 
		//update the update in the data base
		Statement stmt = null;
		try
		{
			dbStatus.addStatus("Uploading Data");
			stmt = conn.createStatement();
			// The statements run in order on one statement object. The return value is the count
			// of the last one, 0 when not connected, and -1 on failure. Statements before a
			// failing one have already run.
			for(int i=0;i<sqls.length;i++)
			{
				numRecs = stmt.executeUpdate(sqls[i].trim());
			}
			this.updateVerification = true;
		}catch(Throwable e)
		{
			String update = "";
			for(int i=0;i<sqls.length;i++)
			{
				if(i>0) update+=";";
				update+=sqls[i];
			}
			setErrorMessage("Failed to execute the update: " + update + " "+e.getMessage());
			if(isLogEnabled()) log.error(errorMessage,e); 
			dbStatus.addStatus("Uploading Failed");
			this.updateVerification = false;
			numRecs = -1;
		}finally
		{
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}catch(Exception e)
				{
					
				}
			}
		}
		return  numRecs;
	}
	

	
	
	public static void main(String [] args) throws Exception
	{
		DBMedia med = new DBMedia();
		DBAccount ac = new DBAccount();
		ac.setConnectionString("jdbc:oracle:thin:USER/PASSWORD@203.0.113.10:1521:oracledb");
		ac.setDriverName("oracle.jdbc.driver.OracleDriver");
		med.connect(ac);
		med.getDBTablesNames();
		med.executeQuery("select * from pet");
		med.getDBTablesNames();
		med.executeQuery("select * from DBA_DATA_FILES");
		med.close();
		System.in.read();
	}

	protected void setErrorMessage(String errorMsg)
	{
		// When a message changer is set, every stored error goes through it.
		errorMessage = errorMessageChanger == null ? errorMsg : errorMessageChanger.getUpdatedMessage(errorMsg);
		
	}
	public DBAccount getAccount() {
		return account;
	}

	public void setAccount(DBAccount account) {
		this.account = account;
	}

	public String getCurrentStatus() {
		if(dbStatus == null)
		{
			return null;
		}
		return dbStatus.getCurrentStatus();
	}

	public String[] getAllStatus() {
		if(dbStatus == null)
		{
			return null;
		}
		return dbStatus.getAllStatus();
	}

	public JobStatus getJobStatus() {
		return dbStatus;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public boolean isSupportGeneratedKeys()
	{
		String jdbcType = this.account == null ? null : this.account.getJdbcType();
		// Only the exact value "3.0" counts.
		if(jdbcType != null && jdbcType.equals("3.0"))
		{
			return true;
		}
		return false;
	}
	
	public boolean isUpdateVerification() {
		return updateVerification;
	}

	public MessageChanger getErrorMessageChanger() {
		return errorMessageChanger;
	}

	public void setErrorMessageChanger(MessageChanger errorMessageChanger) {
		this.errorMessageChanger = errorMessageChanger;
	}
	
	public String createAdministrationQuery(String query)
	{
		initSqlConvFactory();
		int index = query.indexOf(QUERY_INSERT_PLACE_PARAM);
		String endQuery = null;
		// Only an insert marker found after position 0 splits the query. The marker is dropped,
		// and the text after it is kept out of the rewrite and appended back unchanged.
		if(index > 0)
		{
			String startQuery = query.substring(0,index);
			endQuery = query.substring(index+QUERY_INSERT_PLACE_PARAM.length());
			query = startQuery;
		}
		String generalSelectStmt = this.sqlConvFactory.getSqlStatmentsConverter().getSqlStatment("generalSelect");
		String top = getTopNStatement();
		if(generalSelectStmt!= null && top != null)
		{
			int ind = top.indexOf(";");
			if(ind != -1 && ind < top.length()-1)
			{
				// The topN statement has the form "<clause>;<group number>". The number is the
				// regex group of generalSelect after which the clause is inserted. Text after the
				// semicolon that is not an integer throws NumberFormatException.
				int pos = Integer.parseInt(top.substring(ind+1));
				top = top.substring(0,ind);
				// The row limit is always 10 here. For example, "TOP [N];1" becomes "TOP 10" and
				// is placed after group 1.
				top = top.replaceAll("\\[N\\]", "10");
				Pattern p = Pattern.compile(generalSelectStmt);
				Matcher m = p.matcher(query);
				StringBuffer sb = new StringBuffer();
				// generalSelect must match the whole query. If it doesn't, the query is returned
				// without a limit.
				if(m.matches())
				{
					for(int i=1;i<m.groupCount()+1;i++)
					{
						String g = m.group(i);
						if(g != null)
						{
							sb.append(g);
						}
						if(i==pos)
						{
							// When the insertion point is the last group, a space is added before
							// the clause so it doesn't join the preceding text.
							sb.append((i==m.groupCount() ? " " : "")+top+" ");
						}
					}
					query = sb.toString();	
				}
				
			}
		}
		if(endQuery != null)
		{
			query+=endQuery;
		}
		return query;
	}
	

	public String createOIDQuery(String query)
	{
		String q = query.toLowerCase();
		int selectInd = q.indexOf("select");
		int fromInd = q.indexOf("from");
		String oid = this.getSqlProperties().getDbRowIdName();
		if(oid == null || selectInd == -1 || fromInd == -1)
		{
			return null;
		}
		// Keeps everything from the first "from" on and swaps the select list for the row id
		// column. Example: with row id name ROWID, "SELECT a,b FROM t" becomes "select ROWID FROM
		// t". Returns null when there is no row id name, no "select" or no "from".
		q = "select "+oid+" "+query.substring(fromInd);
		return q;
	}
	
	public String createQueryWithFilter(String query,FilterCollection filterCol) {
		if(filterCol == null)
		{
			return this.replaceFilterQuery(query, "1=1");
		}
		List list = filterCol.getByName("DBSourceFilter");
		DBSourceFilter dbFilter = null;
		if(list != null && list.size() > 0)
		{
			dbFilter = (DBSourceFilter)list.get(0);
		}
		if(dbFilter != null)
		{
			// A DBSourceFilter's own collection replaces the one passed in. Only the first
			// DBSourceFilter is used.
			filterCol = dbFilter.getDbCol();
		}
		//Get the columns from the result set
	    ResultSet ers = this.executeQuery(this.replaceFilterQuery(query, "1=2"));
	    String[] queryColumns = this.getResultSetColumnNames(ers);
	    // The statement is closed through the result set because executeQuery does not hand the
	    // statement back.
	    try {if(ers != null) ers.getStatement().close();}catch(Exception e) {}
	    String filterQuery = query;
		String sqlFilterEntry = this.getFilterEntriesAsSql(queryColumns, filterCol);
		//replaces "[ZalmerioFilter]" with "1=1" when no filters are set
	    if((sqlFilterEntry == null) || (sqlFilterEntry.length() == 0))
		{
			sqlFilterEntry = "1=1";
		}
		filterQuery = this.replaceFilterQuery(query,sqlFilterEntry);
		return filterQuery;
	}
	
	   /**
	    * Creates a string with all the information of the <code>AbstractFilter</code> list as a sql
	    * where clause filter.<p>
	    * @param queryCols The columns from the query
	    * @param filterCol FilterCollection<p>
	    * @return A string containing all the <code>AbstractFilter</code> entries in sql
	    *         format, to add to where clause. Returns an empty string if no
	    *         filter could be converted.<p>
	    */	
		protected String getFilterEntriesAsSql(String[] queryCols,FilterCollection filterCol)
		{    
		    StringBuffer result = new StringBuffer("");  
			List filters = filterCol.getFilters();
		    AbstractFilter filter = null;	 
		    Object obj = null;
		    //get the registered FilterConverters
		    initSqlConvFactory();
		    int filterCount = filters.size();
		    for (int i = 0; i < filterCount; i++)
			{
		       obj = filters.get(i);
		      if ((obj != null) && (obj instanceof AbstractFilter))
	          {
		        filter = (AbstractFilter)obj;	        
		        String filterType = filter.getName();       
		        FilterConverter filterConverter = sqlConvFactory.getFilterConverterByType(filterType);         
		        if (filterConverter != null)
		        {
		              //execute filter conversion to sql format	         
		              int colInd = filter.getColIndex();
		              if(filter instanceof StringFilter)
		              {
		            	  StringFilter sf = (StringFilter)filter;
		            	  int[] colIndexes = sf.getColumnsIndexes();
		            	  // A StringFilter that targets exactly one column uses that column's
		            	  // index instead of getColIndex().
		            	  if(colIndexes != null && colIndexes.length == 1)
		            	  {
		            		  colInd = colIndexes[0];
		            	  }
		              }else if(colInd <0)
		              {
		            	  continue;
		              }
		              //make sure the index matches the position in the list of columns
		              if(queryCols == null || colInd >= queryCols.length)
		              {
		            	  continue;
		              }
		              //get the name of the column by index			  
		              String colName = queryCols[colInd];
		              if (colName == null)
		              {
		                continue;
		              }
		              //convert filter to sql where clause          
		              String filterSql = filterConverter.getFilterAsString(filter, colName);
		              if (filterSql != null)
		              {
		            	
		                // Converted filters are combined with " and ". When none convert, the
		                // caller substitutes "1=1".
		                if (result.length() != 0)
		                {
		                  result.append(" and ");
		                }
		                result.append(filterSql);		    		                
		              }
		          }		             
		        }
		     }
		    return result.toString();		    
		 }
	
		//Replaces the '[ZalmerioFilter]' string in the query with the given replaceString
		public String replaceFilterQuery(String query,String replString)
		{
			// The literal "[XpologFilter]" is replaced. Every occurrence in the query is replaced,
			// and replString is read as a regex replacement, so a '$' in it refers to a group.
			return query.replaceAll("\\[XpologFilter\\]", replString);
		}
		
		public String replaceLastProperties(String query, Properties prop)
		{
			if(prop != null && prop.size() > 0)
			{
				Iterator iter = prop.keySet().iterator();
				while(iter.hasNext())
				{
					String key = (String)iter.next();
					if(key.endsWith(".name"))
					{
						// Drops the 5-character ".name" suffix, so the key "ID.name" gives the
						// column "ID".
						String colName = key.substring(0,key.length()-5);
						String value = prop.getProperty(key);
						// The column name is put into a regular expression, so it goes through
						// updateRegExpSpecialChars first.
						colName = ZalmerioUtil.updateRegExpSpecialChars(colName);
						try
						{
							// Matches both "[LAST_col]" and "[LAST_col;default]". Example: with
							// ID.name=42, "where ID > [LAST_ID;0]" becomes "where ID > 42". Single
							// quotes in the value are doubled. quoteReplacement makes '$' and '\'
							// in the value literal.
							query = query.replaceAll("\\[LAST_"+colName+"(;[^\\]]*)?\\]",Matcher.quoteReplacement(escapeSqlLiteral(value)));
						}catch(Exception e)
						{
							log.error("Failed to replace query in last properties - \\[LAST_"+colName+"(;[^\\]*)?\\]"+"  , query = "+query,e);
						}
					}
				}
			}
			//replace the remaining placeholders with their default value (after the semicolon) or with -1
			query = query.replaceAll("\\[LAST_[^\\]]*;([^\\]]+)\\]", "$1");
			query = query.replaceAll("\\[LAST_[^\\]]*\\]", "-1");
			return query;
		}
		
		private static String escapeSqlLiteral(String value)
		{
			return value == null ? null : value.replace("'", "''");
		}
		
	    private String[] getResultSetColumnNames(ResultSet rs)
	    {
	      if (rs == null)
	      {
	        return null;
	      }
	      try
	      {
		      //Get meta data from the sql result set			      
		      ResultSetMetaData metaData = rs.getMetaData();
		      int colCount = metaData.getColumnCount();
		      String[] names = new String[colCount];
		      for (int i = 0; i < colCount; i++)
		      {
		    	  String colTableName = metaData.getTableName(i+1);
		    	  if((colTableName != null) && (!colTableName.equals("")))
		    	  {
		    		  // Names are "table.column" when the driver reports a table name, and the
		    		  // bare column name otherwise.
		    		  names[i] = metaData.getTableName(i + 1) + "." + metaData.getColumnName(i + 1);
		    	  }
		    	  else
		    	  {
		    		  names[i] = metaData.getColumnName(i + 1);
		    	  }
		      }
		      return names;
	      }
	      catch (Exception e)
	      {
	        log.error("unable to fetch result set meta data", e);
	      }
	      return null;
	    }

		public int getLastInsertCount() {
			return lastInsertCount;
		}

		public void setLastInsertCount(int lastInsertCount) {
			this.lastInsertCount = lastInsertCount;
		}

		public boolean isConnectionPool() {
			return isConnectionPool;
		}

		public void setConnectionPool(boolean isConnectionPool) {
			this.isConnectionPool = isConnectionPool;
		}

		public boolean isRunning()
		{
			return (this.inProcessFile !=  null && this.inProcessFile.exists());
		}
		
		public boolean isRunning(long fileCheckInterval)
		{
			if(this.inProcessFile !=  null && this.inProcessFile.exists())
			{
				if(fileCheckInterval == -1)
				{
					return true;
				}
				long processFileLastModified = this.inProcessFile.lastModified();
				final long lastModifiedCheckTime = System.currentTimeMillis();
				while(System.currentTimeMillis() - lastModifiedCheckTime < fileCheckInterval)
				{
					try
					{
						Thread.sleep(500);
					}catch(Exception e)
					{}
				}
				// Blocks for the whole interval in 500 ms steps. It reports running only if the
				// heartbeat touched the file meanwhile. Touches happen at most once a second, and
				// only while rows are being read, so shorter intervals or a long-running query can
				// report false. -1 skips the wait.
				return this.inProcessFile.lastModified() > processFileLastModified;
			}
			return false;
		}
		
		public int getDbColumnType(int colType)
		{
			this.initSqlConvFactory();
			SqlColumnTypeConverter colTypeConv = this.sqlConvFactory.getColTypeConv();
			if(colTypeConv != null)
			{
				return colTypeConv.getColType(colType);
			}
			return colType;
		}
		
		public String getQueryColumnName(String queryColumnName)
		{
			this.initSqlConvFactory();
			SqlColumnQueryNameConverter colQueryNameConv = this.sqlConvFactory.getColQueryNameConv();
			if(colQueryNameConv != null)
			{
				return colQueryNameConv.getQueryColName(queryColumnName);
			}
			return queryColumnName;
		}
		
		@Override
		public boolean useDefaultFileName() 
		{
			return true;
		}

		public void setQueryVerification(boolean queryVerification) {
			this.queryVerification = queryVerification;
		}
		
		public String getDBMediaErrorMessage()
		{
			return this.errorMessage;
		}

		
		public boolean isReadOnlyPattern(String query)
		{
			// The whole lowercased query must match. With the default "select .*", a query with a
			// line break after "select " doesn't match, because '.' excludes line terminators.
			return Pattern.matches(DB_READONLY_PATTERN, query.toLowerCase());
		}
}
