/*
 * Supplies the SQL Server data source from which the inherited createPooledConnection builds the
 * shared pooled connection that PoolingDBMedia.connect reuses. Unlike the MySQL and Oracle media,
 * it sets no connection string: the server and database come from the PoolingDBAccount's
 * serverHost and dbName.
 */
package zalmerio.logic.util.db;

import com.microsoft.jdbcx.sqlserver.SQLServerDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * The SQL Server DB media that enables connection pooling.
 * 
 * ConnectionPoolDataSource ds = new SQLServerDataSource();
 * ds.setServerName(...);
 * db.setUser(...); 
 * db.setPassword(...); 
 * db.setDatabaseName(...); 
 * 
 */
public class SQLServerPollingDBMedia extends PoolingDBMedia {

	private static final long serialVersionUID = 7189181453314148617L;
	
	/**
	 * Runs inside connect's class-wide lock by way of createPooledConnection, and is also
	 * synchronized on this instance.
	 */
	protected synchronized ConnectionPoolDataSource createConnectionPoolDataSource ( ) throws Exception {
		
		SQLServerDataSource result = new SQLServerDataSource();
		result.setUser(account.getUserName());
		result.setPassword(account.getPassword());
		// getPoolingAccount casts the account, so the account given to connect must be a
		// PoolingDBAccount; dbName may be null if the configuration had none.
		result.setDatabaseName(getPoolingAccount().getDbName());
		// A configured account has at least localhost here, because setConfiguration defaults a
		// blank serverHost.
		result.setServerName(getPoolingAccount().getServerHost());
		
		return result;
	}
	
	protected class SQLServerPooledConnectionmanager implements PooledConnection {

		protected ConnectionPoolDataSource ds = null;			
	           
		public SQLServerPooledConnectionmanager (ConnectionPoolDataSource ds) throws Exception {
			this.ds = ds;
		}
		
		public void	addConnectionEventListener(ConnectionEventListener listener) {
			
		}

		public void		close() throws SQLException {
			
		}

		public Connection	getConnection() throws SQLException {
			return null;
		}

		public void removeConnectionEventListener(ConnectionEventListener listener) {
			
			
		}

		public void	addStatementEventListener(StatementEventListener listener) {
			
		}

		public void	removeStatementEventListener(StatementEventListener listener) {
			
		}
		
	}

}
