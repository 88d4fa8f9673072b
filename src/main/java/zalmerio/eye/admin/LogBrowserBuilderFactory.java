package zalmerio.eye.admin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.admin.builders.LogBrowserBuilder;

/**
 * This is a factory class for creating LogBrowserBuilde objects of specificed type. 
 * Type is specified by the constants ending with _TYPE.
 * Note each type is mapped to a class. This is done in static block. 
 * When factory class is asked for creation of a builder a new instance of the class mapped 
 * for the type is created and returned. 
 *
 */
public class LogBrowserBuilderFactory {

	/**
	 * Keys are type names and values are fully qualified class names; the map is filled once in
	 * the static block and only read afterwards.
	 */
	private static HashMap classMap = new HashMap();

	public final static String DEFAULT_TYPE          = "simple";
	public final static String LOG4J_TYPE            = "log4j";
	
	public final static String MERGE_LOG_TYPE        = "mergeLog";

	public final static String XML_LOG_TYPE          = "xmlLog";
	
	public final static String HTTP_LOG_TYPE         = "HTTPintervalLog";
	public final static String FTP_LOG_TYPE          = "FTPintervalLog";
	public final static String SSH_LOG_TYPE          = "SshLog";
			
	public final static String DB_TYPE               = "DBLog";
	public final static String ONLINE_DB_TYPE       = "OnlineDBLog";
	public final static String SQL_TYPE              = "SQLLog";
	
	public final static String XML_INTERVAL_TYPE     = "intervalXMLLog";
	public final static String WIN_EVENT_TYPE        = "eventViewerLog";
	public final static String FTP_XML_INTERVAL_TYPE = "intervalFTPXMLLog";

	public final static String PROXY_TYPE            = "RemoteLogBuilder";			
	public final static String TRANSACTION_LOG_TYPE  = "transactionLog";
	public final static String HDFS_LOG_TYPE  = "HdfsLog";

	public final static String GAE_LOG_TYPE    = "GAELog";
	public final static String DATA_STORE_LOG_TYPE    = "DataStoreLog";

	public final static String LISTENER_LOG_TYPE    = "ListenerLog";
	
	public final static String EXTERNAL_MEDIA_LOG_TYPE    = "externalLog";
	public final static String PLUGIN_LOG_TYPE    = "plugin";
	static{
		// Each builder class must have a public no-argument constructor, because instances are
		// created by reflection from these names.
		classMap.put(DEFAULT_TYPE  , "zalmerio.eye.admin.builders.SimpleLogBrowserBuilder");
		classMap.put(LOG4J_TYPE    , "zalmerio.eye.admin.app.log4j.Log4jBuilder");
		classMap.put(MERGE_LOG_TYPE, "zalmerio.eye.admin.builders.MergedLogBrowserBuilder");
		
		classMap.put(XML_LOG_TYPE, "zalmerio.eye.admin.builders.XMLLogBrowserBuilder");
		classMap.put(HTTP_LOG_TYPE, "zalmerio.eye.admin.builders.HttpSimpleLogBuilder");
		classMap.put(FTP_LOG_TYPE, "zalmerio.eye.admin.builders.FTPSimpleBuilder");
		classMap.put(SSH_LOG_TYPE, "zalmerio.eye.admin.builders.SshSimpleBuilder");
				
		classMap.put(DB_TYPE, "zalmerio.eye.admin.builders.DBSimpleLogBuilder");
		classMap.put(ONLINE_DB_TYPE, "zalmerio.eye.admin.builders.OnlineDBSimpleLogBuilder");

		classMap.put(XML_INTERVAL_TYPE, "zalmerio.eye.admin.builders.HttpXmlLogBuilder");
		classMap.put(FTP_XML_INTERVAL_TYPE, "zalmerio.eye.admin.builders.FTPXMLLogBrowserBuilder");
		classMap.put(WIN_EVENT_TYPE, "zalmerio.eye.admin.builders.WinEventLogBuilder");
		
		classMap.put(SQL_TYPE, "zalmerio.eye.admin.builders.SQLLogSimpleBuilder");

		classMap.put(PROXY_TYPE, "zalmerio.eye.admin.builders.RemoteLogBuilder");
		
		classMap.put(TRANSACTION_LOG_TYPE, "zalmerio.logic.ui.log.admin.TransactionLogBuilder");
		classMap.put(HDFS_LOG_TYPE , "zalmerio.eye.admin.builders.HdfsSimpleBuilder");

		classMap.put(GAE_LOG_TYPE , "zalmerio.eye.admin.builders.GAESimpleLogBuilder");
		classMap.put(DATA_STORE_LOG_TYPE , "zalmerio.eye.admin.builders.DataStoreLogBuilder");

		classMap.put(LISTENER_LOG_TYPE , "zalmerio.eye.admin.builders.ListenerLogBuilder");
		
		classMap.put(EXTERNAL_MEDIA_LOG_TYPE , "zalmerio.eye.admin.builders.ExternalMediaLogBuilder");
		
		classMap.put(PLUGIN_LOG_TYPE , "zalmerio.eye.admin.builders.PluginLogSourceBrowserBuilder");
		
		
		// Alternative type names mapped to the same builders:
		
		classMap.put("SIMPLE_LOG_TYPE", "zalmerio.eye.admin.builders.SimpleLogBrowserBuilder");
		// XML_LOG_TYPE is already mapped above, so this put replaces the entry with the same value
		// and adds no alias.
		classMap.put(XML_LOG_TYPE, "zalmerio.eye.admin.builders.XMLLogBrowserBuilder");
		classMap.put("HTTP_LOG_TYPE", "zalmerio.eye.admin.builders.HttpSimpleLogBuilder");
		classMap.put("FTP_LOG_TYPE", "zalmerio.eye.admin.builders.FTPSimpleBuilder");
		classMap.put("SSH_LOG_TYPE", "zalmerio.eye.admin.builders.SshSimpleBuilder");
		
		classMap.put("DB_LOG_TYPE", "zalmerio.eye.admin.builders.DBSimpleLogBuilder");
		classMap.put("ONLINE_DB_LOG_TYPE", "zalmerio.eye.admin.builders.OnlineDBSimpleLogBuilder");
		// Two alias names map to OnlineDBSimpleLogBuilder, so the alias returned for
		// ONLINE_DB_TYPE depends on HashMap iteration order.
		classMap.put("ONLINE_DB_CACHE_LOG_TYPE", "zalmerio.eye.admin.builders.OnlineDBSimpleLogBuilder");
		
		classMap.put("HttpXmlLog", "zalmerio.eye.admin.builders.HttpXmlLogBuilder");
		classMap.put("FtpXmlLog", "zalmerio.eye.admin.builders.FTPXMLLogBrowserBuilder");

		classMap.put("EVENT_VIEWER_TYPE", "zalmerio.eye.admin.builders.WinEventLogBuilder");
		classMap.put("SQL_LOG_TYPE", "zalmerio.eye.admin.builders.SQLLogSimpleBuilder");
		
		classMap.put("PROXY_LOG_TYPE", "zalmerio.eye.admin.builders.RemoteLogBuilder");
		classMap.put("TRANSACTION_LOG_TYPE", "zalmerio.logic.ui.log.admin.TransactionLogBuilder");

		classMap.put("HDFS_LOG_TYPE" , "zalmerio.eye.admin.builders.HdfsSimpleBuilder");
		classMap.put("GAE_LOG_TYPE" , "zalmerio.eye.admin.builders.GAESimpleLogBuilder");
		classMap.put("DATA_STORE_LOG_TYPE" , "zalmerio.eye.admin.builders.DataStoreLogBuilder");

		classMap.put("LISTENER_LOG_TYPE" , "zalmerio.eye.admin.builders.ListenerLogBuilder");
		
		classMap.put("EXTERNAL_MEDIA_LOG_TYPE" , "zalmerio.eye.admin.builders.ExternalMediaLogBuilder");
		
		classMap.put("PLUGIN_LOG_TYPE" , "zalmerio.eye.admin.builders.PluginLogSourceBrowserBuilder");
	}

	/**
	 * Creaete LogBrowserBuilder object for given type.
	 * Type is specified by corresponding constants.
	 * If the type is not mapped to any class then null is returned.
	 * @param type the type of requiered LogBrowserBuilder.
	 * @return LogBrowserBuilder object for specified type.
	 */
	public static LogBrowserBuilder getLogBroserBuilderByType(String type){
		// An unknown type or a null type returns null here without any reflection attempt.
		String className = (String)classMap.get(type);
		if (className == null) {
			return null;
		}
		try{
			// A new instance is created on every call, so callers never share builder state; any
			// failure to load, instantiate or cast the class also yields null.
			return (LogBrowserBuilder)Class.forName(className).newInstance();
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * retrieves another type name mapped to the same builder class as the given log type. 
	 * @param logType  the log type
	 * @return another type name of the same builder, the given type if there is none, or null if the type is not mapped
	 */
	public static String getBuilderTypeByLogType(String logType) {
		// An unmapped type returns null, matching the factory's lookup.
		String className = (String)classMap.get(logType);
		if (className == null) {
			return null;
		}
		try{
			// The scan returns the first other key with the same class name; HashMap order is
			// unspecified, so with several aliases the result is not fixed.
			Iterator it = classMap.entrySet().iterator(); 
			while (it.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry)it.next();
				if (!entry.getKey().equals(logType) && entry.getValue().equals(className)) {
					return entry.getKey();
				}
			}
			// A class mapped by only one name gives back the type that was passed in.
			return logType;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Creaete new SimpleLogBrowserBuilder object.
	 * In usual cases it will be the default choise for creation a  LogBrowserBuilder.
 	 */

	public LogBrowserBuilder getDefaultBrowserBuilder(){
		// Instance method that delegates to the static lookup, so it returns null only if the
		// simple builder class cannot be instantiated.
		return getLogBroserBuilderByType(DEFAULT_TYPE);
	}
}
