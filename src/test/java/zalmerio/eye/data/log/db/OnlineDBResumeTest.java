package zalmerio.eye.data.log.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;

/**
 * A table read by a database log without order columns (the add-data wizard's default), the way a
 * store collection reads it (collection view mode, resumed at the reference it kept): the next
 * collection goes on after the last row it read instead of reading the whole table again.
 */
public class OnlineDBResumeTest {

	@Test
	public void nextCollectionTakesOnlyTheNewRows() throws Exception {
		Path root = Files.createTempDirectory("OnlineDBResumeTest");
		ShippedSettings.copy(root, "");
		System.setProperty("zalmerio.home.root.path", root.toString());
		Class.forName("org.hsqldb.jdbcDriver");
		Statement st = DriverManager.getConnection("jdbc:hsqldb:mem:resume", "sa", "").createStatement();
		st.execute("CREATE TABLE EVENTS (ID INTEGER, MSG VARCHAR(50))");
		st.execute("INSERT INTO EVENTS VALUES (1, 'started')");
		st.execute("INSERT INTO EVENTS VALUES (2, 'running')");

		OnlineDBDataSource first = collectionSource();
		first.goStart();
		assertEquals("@XPLG@1*;*started@XPLG@", first.nextLogResult().getValue());
		assertEquals("@XPLG@2*;*running@XPLG@", first.nextLogResult().getValue());
		String kept = first.getRef().getKey();
		first.dispose();

		st.execute("INSERT INTO EVENTS VALUES (3, 'stopped')");
		OnlineDBDataSource next = collectionSource();
		next.goToByRef(DataReference.createInstanceFromKey(kept));
		LogDataSourceResult row = next.nextLogResult();
		assertEquals("@XPLG@3*;*stopped@XPLG@", row == null ? null : row.getValue());
		assertNull(next.nextLogResult());
		next.dispose();
	}

	@Test
	public void nextCollectionOnOrderColumnsKeepsTheQueryCondition() throws Exception {
		Path root = Files.createTempDirectory("OnlineDBResumeTest");
		ShippedSettings.copy(root, "");
		System.setProperty("zalmerio.home.root.path", root.toString());
		Class.forName("org.hsqldb.jdbcDriver");
		Statement st = DriverManager.getConnection("jdbc:hsqldb:mem:ordered", "sa", "").createStatement();
		st.execute("CREATE TABLE EVENTS (ID INTEGER, STEP INTEGER, MSG VARCHAR(50))");
		st.execute("INSERT INTO EVENTS VALUES (1, 1, 'started')");
		st.execute("INSERT INTO EVENTS VALUES (1, 2, 'debug')");
		st.execute("INSERT INTO EVENTS VALUES (2, 1, 'running')");
		st.execute("INSERT INTO EVENTS VALUES (2, 2, 'debug')");
		String sql = "SELECT * FROM EVENTS WHERE MSG <> 'debug'";

		OnlineDBDataSource first = orderedSource("ordered", sql, 7);
		first.goStart();
		assertEquals("@XPLG@1*;*1*;*started@XPLG@", first.nextLogResult().getValue());
		assertEquals("@XPLG@2*;*1*;*running@XPLG@", first.nextLogResult().getValue());
		String kept = first.getRef().getKey();
		first.dispose();

		st.execute("INSERT INTO EVENTS VALUES (3, 1, 'stopped')");
		OnlineDBDataSource next = orderedSource("ordered", sql, 7);
		next.goToByRef(DataReference.createInstanceFromKey(kept));
		LogDataSourceResult row = next.nextLogResult();
		assertEquals("@XPLG@3*;*1*;*stopped@XPLG@", row == null ? null : row.getValue());
		assertNull(next.nextLogResult());
		next.dispose();
	}

	@Test
	public void viewFromTheEndGivesTheLastRows() throws Exception {
		Path root = Files.createTempDirectory("OnlineDBResumeTest");
		ShippedSettings.copy(root, "");
		System.setProperty("zalmerio.home.root.path", root.toString());
		Class.forName("org.hsqldb.jdbcDriver");
		Statement st = DriverManager.getConnection("jdbc:hsqldb:mem:view", "sa", "").createStatement();
		st.execute("CREATE TABLE EVENTS (ID INTEGER, STEP INTEGER, MSG VARCHAR(50))");
		st.execute("INSERT INTO EVENTS VALUES (1, 1, 'started')");
		st.execute("INSERT INTO EVENTS VALUES (2, 1, 'running')");

		OnlineDBDataSource view = orderedSource("view", "SELECT * FROM EVENTS", 1);
		view.goEnd();
		LogDataSourceResult row = view.prevLogResult();
		assertEquals("@XPLG@2*;*1*;*running@XPLG@", row == null ? null : row.getValue());
		row = view.prevLogResult();
		assertEquals("@XPLG@1*;*1*;*started@XPLG@", row == null ? null : row.getValue());
		view.dispose();
	}

	/** A database log ordered by its first two columns, the way the add-data wizard saves one. */
	private static OnlineDBDataSource orderedSource(String dbName, String sql, int viewMode) {
		DBAccount account = new DBAccount();
		account.setAccountName("events");
		account.setDriverName("org.hsqldb.jdbcDriver");
		account.setConnectionString("jdbc:hsqldb:mem:" + dbName);
		account.setUserName("sa");
		account.setPassword("");
		account.setEnabled(true);
		OnlineDBDataSource ds = new OnlineDBDataSource();
		ds.setDbAcc(account);
		ds.setDbMedia(new DBMedia());
		ds.setSql(sql);
		ds.setSequenceIndexes("0,1");
		ds.setDataViewMode(viewMode);
		return ds;
	}

	private static OnlineDBDataSource collectionSource() {
		DBAccount account = new DBAccount();
		account.setAccountName("events");
		account.setDriverName("org.hsqldb.jdbcDriver");
		account.setConnectionString("jdbc:hsqldb:mem:resume");
		account.setUserName("sa");
		account.setPassword("");
		account.setEnabled(true);
		OnlineDBDataSource ds = new OnlineDBDataSource();
		ds.setDbAcc(account);
		ds.setDbMedia(new DBMedia());
		ds.setSql("SELECT * FROM EVENTS");
		ds.setSequenceIndexes("");
		ds.setDataViewMode(7);
		return ds;
	}
}
