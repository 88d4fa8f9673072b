package zalmerio.logic.util.db;

import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import javax.sql.ConnectionPoolDataSource;

/**
 * The MySQL DB media that enables connection pooling.
 * <p>
 * To create a data source:
 * 
 * ConnectionPoolDataSource db = new MySQLConnectionPoolDataSource(); 
 * db.setUrl(...); 
 * db.setUser(...); 
 * db.setPassword(...); 
 * 
 * For example, we can form our connection string by
 * jdbc:mysql://[host1][:port1]&#47;[database] such as 
 * jdbc:mysql://localhost:3306/ZalmeRioData
 */
public class MySqlPollingDBMedia extends PoolingDBMedia {
	
	private static final long serialVersionUID = -1089994031736551821L;

	/**
	 * Called through createPooledConnection when connect finds no shared pool or a closed
	 * connection, so account must already be set by connect. The returned source is used once to
	 * get a pooled connection.
	 */
	protected ConnectionPoolDataSource createConnectionPoolDataSource ( ) throws Exception {
		
		MysqlConnectionPoolDataSource result = new MysqlConnectionPoolDataSource();		
		result.setUser(account.getUserName());
		result.setPassword(account.getPassword());
		result.setUrl(account.getConnectionString()); // Refer the above example to an example of the format.
		
		return result;
	}
	
}
