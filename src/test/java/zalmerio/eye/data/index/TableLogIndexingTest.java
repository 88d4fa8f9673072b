package zalmerio.eye.data.index;

import static org.junit.Assert.assertTrue;

import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;

/** A table log (ONLINE_DB_LOG_TYPE) of the default collection policy is collected and indexed by the shipped indexing settings. */
public class TableLogIndexingTest {

	@Test
	public void collectedTableLogIsIndexed() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("TableLogIndexingTest-root");
		Class.forName("org.hsqldb.jdbcDriver");
		Statement st = DriverManager.getConnection("jdbc:hsqldb:mem:tablelog", "sa", "").createStatement();
		st.execute("CREATE TABLE EVENTS (ID INTEGER, MSG VARCHAR(50))");
		st.execute("INSERT INTO EVENTS VALUES (1, 'started')");
		st.execute("INSERT INTO EVENTS VALUES (2, 'stopped')");
		DBAccount account = new DBAccount();
		account.setId("events");
		account.setAccountName("events");
		account.setDriverName("org.hsqldb.jdbcDriver");
		account.setConnectionString("jdbc:hsqldb:mem:tablelog");
		account.setUserName("sa");
		account.setPassword("");
		account.setEnabled(true);
		AddressBook.getInstance().addAccount(account);

		SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("ONLINE_DB_LOG_TYPE");
		builder.updateWithDefaultPattern();
		new ObjectMapper().readValue("{\"logSourceType\":\"ONLINE_DB_LOG_TYPE\",\"connectionLogParams\":{\"accountId\":\"events\"},"
				+ "\"basicLogParams\":{\"logName\":\"events\",\"parentFolderId\":\"Module-rootModule\",\"logCollectionPolicyId\":\"defaultLogCollectionPolicy\"},"
				+ "\"dbparams\":{\"query\":\"SELECT * FROM EVENTS\",\"orderColumns\":[\"0\"]}}", AddLogParams.class).updateBuilder(builder);
		builder.resetLogDataSource();
		builder.updateBuilder();
		String log = TwoLogsFixture.save(builder);
		logs.collect();
		logs.index();

		IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		assertTrue(log + " indexed", indexer.getIndexInformation(new IndexedObject(log)).isIndexed());
	}
}
