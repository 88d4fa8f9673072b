package zalmerio.eye.tools.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The embedded HSQLDB server answers SQL over a loopback port. */
public class ZalmerioHsqlDBServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serverStartsOnLoopbackAndAnswersAQuery() throws Exception {
		int port;
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();

		Properties props = new Properties();
		props.setProperty("server.address", "127.0.0.1");
		props.setProperty("server.port", String.valueOf(port));
		props.setProperty("server.database.0", "file:" + tmp.getRoot().getAbsolutePath() + "/testdb");
		props.setProperty("server.dbname.0", "testdb");
		props.setProperty("server.no_system_exit", "true");
		props.setProperty("server.silent", "true");

		ZalmerioHsqlDBServer server = new ZalmerioHsqlDBServer();
		server.init(props);
		server.start();
		try {
			Class.forName("org.hsqldb.jdbcDriver");
			Connection con = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + port + "/testdb", "sa", "");
			try {
				Statement st = con.createStatement();
				st.execute("CREATE TABLE T (ID INT, NAME VARCHAR(20))");
				st.execute("INSERT INTO T VALUES (7, 'seven')");
				ResultSet rs = st.executeQuery("SELECT NAME FROM T WHERE ID = 7");
				assertTrue(rs.next());
				assertEquals("seven", rs.getString(1));
			} finally {
				con.close();
			}
		} finally {
			server.stop();
		}
	}
}
