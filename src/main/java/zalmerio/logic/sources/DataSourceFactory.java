package zalmerio.logic.sources;

import zalmerio.logic.sources.mq.MQDataSource;

/**
 * This is a Factory to create data sources according to their type
 */
public class DataSourceFactory {
	private static DataSourceFactory current= new DataSourceFactory();
	public static String IBM_MQS        = "IBM_MQ";
	public static String ZALMERIO_DS      = "ZALMERIO_DS";
	private DataSourceFactory(){
	}
	
	/**
	 * Static accessor for the single shared instance, as the constructor is private.
	 */
	public static synchronized DataSourceFactory getInstance(){
		return current;
	} 
	
	/**
	 * Get all available types which support data source
	 * @return
	 */
	public String[] getAvailableTypes(){
		return new String[]{ZALMERIO_DS,IBM_MQS};
	}
	/**
	 * Returns a new data source for the given type, or null if the type is not supported.
	 */
	public DataSource getDataSourceByType(String type){
		if( type==null )
			return null;
		// The == check is only a shortcut; equals still matches an equal string. ZALMERIO_DS is
		// listed as available but gives null here.
		if((type == IBM_MQS) ||  (type.equals(IBM_MQS)))
			return new MQDataSource();
		return null;		
	}
	
	public DataSource getDataSourceByClass(String className){
		throw new UnsupportedOperationException();
	}
}
