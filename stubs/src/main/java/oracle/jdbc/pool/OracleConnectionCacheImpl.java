// Stand-in for oracle.jdbc.pool.OracleConnectionCacheImpl (dropped from the Oracle driver); hands on to the served driver's OracleConnectionPoolDataSource (ojdbc8).
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * A cache of physical connections taken from an OracleConnectionPoolDataSource. Each
 * {@link #getConnection()} hands out a logical connection of an idle physical one, or of a new one
 * when none is idle. Closing the logical connection puts the physical one back; one that reports
 * an error is closed and dropped.
 */
public class OracleConnectionCacheImpl {

	private final OracleConnectionPoolDataSource dataSource;

	private final Deque<PooledConnection> idle = new ArrayDeque<PooledConnection>();

	private final ConnectionEventListener listener = new ConnectionEventListener() {

		public void connectionClosed(ConnectionEvent event) {
			PooledConnection pc = (PooledConnection) event.getSource();
			synchronized (idle) {
				if (!closed) {
					idle.push(pc);
					return;
				}
			}
			closeQuietly(pc);
		}

		public void connectionErrorOccurred(ConnectionEvent event) {
			PooledConnection pc = (PooledConnection) event.getSource();
			pc.removeConnectionEventListener(this);
			closeQuietly(pc);
		}
	};

	private boolean closed = false;

	public OracleConnectionCacheImpl(OracleConnectionPoolDataSource dataSource) throws SQLException {
		if (dataSource == null) {
			throw new SQLException("No OracleConnectionPoolDataSource given");
		}
		this.dataSource = dataSource;
	}

	public Connection getConnection() throws SQLException {
		PooledConnection pc;
		synchronized (idle) {
			if (closed) {
				throw new SQLException("The connection cache is closed");
			}
			pc = idle.poll();
		}
		if (pc == null) {
			pc = dataSource.getPooledConnection();
			pc.addConnectionEventListener(listener);
		}
		return pc.getConnection();
	}

	/**
	 * Closes the idle physical connections; those in use are closed when their logical
	 * connection is.
	 */
	public void close() throws SQLException {
		synchronized (idle) {
			closed = true;
			while (!idle.isEmpty()) {
				closeQuietly(idle.pop());
			}
		}
	}

	private static void closeQuietly(PooledConnection pc) {
		try {
			pc.close();
		} catch (SQLException e) {
			// the physical connection is dropped either way
		}
	}
}
