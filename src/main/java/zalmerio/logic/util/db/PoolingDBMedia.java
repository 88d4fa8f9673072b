package zalmerio.logic.util.db;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;

/**
 * The abstract DB media that enables connection pooling.
 * 
 */
public abstract class PoolingDBMedia extends DBMedia {		

	/**
	 * The pooled connection object to be shared among all connections.
	 */
	protected static PooledConnection poolCon;
	
	/**
	 * Provide the connection information to the connection pool
	 * 
	 * @return ConnectionPoolDataSource
	 */
	protected abstract ConnectionPoolDataSource createConnectionPoolDataSource( ) throws Exception;
		
	/**
	 * Create a pooled connection from the connection pool.
	 * 
	 * @return
	 * @throws Exception
	 */
	protected PooledConnection createPooledConnection( ) throws Exception {
		PooledConnection result = null;
		ConnectionPoolDataSource poolDS = createConnectionPoolDataSource();			
		result = poolDS.getPooledConnection();
		return result;
	}
	
	/**
	 * Get the account as a PoolingDBAccount
	 */
	protected PoolingDBAccount getPoolingAccount () {
		return (PoolingDBAccount) account;	
	}
	
	@Override
	public boolean connect (Account _account) {
		// Any DBAccount passes this test, but the cast below needs a PoolingDBAccount. That cast
		// sits outside the try, so another DBAccount type throws instead of returning false.
		if (_account != null && _account instanceof DBAccount) {
			account = (PoolingDBAccount) _account;
			dbStatus = new JobStatus();		
			
			try {				
				dbStatus.addStatus("Connecting");		
			
				// Reuse the shared pooled connection if it still gives an open connection
				synchronized (PoolingDBMedia.class) {
					// poolCon is static and shared by every PoolingDBMedia subclass and instance.
					// It is therefore guarded by the class lock, and the first account to connect
					// decides which database the pool serves.
					if (poolCon != null) {
						conn = poolCon.getConnection();
						if (!conn.isClosed()) {
							return true;
						}
					}
					// Reached when no pool exists yet or the reused connection is closed. The old
					// pool is replaced without being closed.
					poolCon = createPooledConnection();
					if (poolCon != null) {
						conn = poolCon.getConnection();
					}
				}
			} catch( Exception e ) {
				// The user name appears in the message only when it is non-empty. The password is
				// never included.
				if (account.getUserName() != null && !account.getUserName().equals("")) {
					errorMessage = "Failed to connect to database: connection string = "
							+ account.getConnectionString()
							+ " User Name: " + account.getUserName();
				} else {
					errorMessage = "Failed to connect to database: connection string = "
							+ account.getConnectionString();
				}
				
				e.printStackTrace();				
				dbStatus.addStatus("Connection Failed");				
				dbStatus.setFailed(true);
				
				return false;
			}
			
			dbStatus.addStatus("DB Connected");		
			
			return true;
		}		
		return false;
	}	
	
	
}
