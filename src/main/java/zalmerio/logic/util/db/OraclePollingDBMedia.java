package zalmerio.logic.util.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;

/**
 * The Oracle DB media that enables connection pooling.
 * <p>
 * To create a data source:
 * 
 * OracleConnectionPoolDataSource db = new OracleConnectionPoolDataSource(); 
 * db.setURL(...); 
 * db.setUser(...); 
 * db.setPassword(...); 
 */
public class OraclePollingDBMedia extends PoolingDBMedia {

	private static final long serialVersionUID = -9012066290436372592L;
	
	protected synchronized ConnectionPoolDataSource createConnectionPoolDataSource ( ) throws Exception {
		
		OracleConnectionPoolDataSource result = new OracleConnectionPoolDataSource();
		result.setURL(account.getConnectionString());
		result.setUser(account.getUserName());
		result.setPassword(account.getPassword());
		
		OracleConnectionCacheImpl ocacheimpl = new OracleConnectionCacheImpl( result );
		
		return result;
	}
	
	/**
	 * Replaces the inherited version so that connections come from an OracleConnectionCacheImpl
	 * rather than from getPooledConnection. The cast holds because createConnectionPoolDataSource
	 * here always returns an OracleConnectionPoolDataSource.
	 */
	protected PooledConnection createPooledConnection ( ) throws Exception {
		
		PooledConnection result;
		ConnectionPoolDataSource poolDS = createConnectionPoolDataSource();				
		result = new OraclePooledConnectionmanager((OracleConnectionPoolDataSource) poolDS);
		return result;
	}
	
	/**
	 * Adapts the Oracle connection cache to the PooledConnection interface used by PoolingDBMedia.
	 * Only getConnection does any work; close and the listener methods have empty bodies, so
	 * callers get no events and closing this object releases nothing.
	 */
	protected class OraclePooledConnectionmanager implements PooledConnection {

		protected OracleConnectionCacheImpl ocacheimpl = null;
		
		/**
		 * For Oracle database, we use 
		 * <p>
		 * public OracleConnectionCacheImpl (OracleConnectionPoolDataSource ocpds) throws SQLException <br>
		 * 
		 * You do not need to explicitly register the OracleConnectionPoolDataSource instance with the JNDI <br>
		 * package just to create an OracleConnectionCacheImpl	 Instance. It accepts the <br>
		 * OracleConnectionPoolDataSource not registered with a JNDI name space, but must be configured <br>
		 * completely (since the ConnectionPoolDataSource does not know how to lookup <br> 
		 * various parameters within the OracleConnectionCacheImpl.
		 * 
		 * @param ds
		 * @throws Exception
		 */
		public OraclePooledConnectionmanager (OracleConnectionPoolDataSource ds) throws Exception {
		
			// Instantiate an OracleConnectionCacheImpl			
			ocacheimpl = new OracleConnectionCacheImpl( ds );
		}
		
		public void	addConnectionEventListener(ConnectionEventListener listener) {
		}

		public void		close() throws SQLException {
		}

		public Connection	getConnection() throws SQLException {
			
			// Each call takes a connection from the cache. PoolingDBMedia.connect calls this again
			// to check whether the shared pool still gives an open connection.
			return ocacheimpl.getConnection();
		}

		public void removeConnectionEventListener(ConnectionEventListener listener) {
		}

		public void	addStatementEventListener(StatementEventListener listener) {			
		}

		public void	removeStatementEventListener(StatementEventListener listener) {
			
		}
		
	}

}
