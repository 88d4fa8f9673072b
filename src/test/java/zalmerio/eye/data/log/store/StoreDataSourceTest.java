package zalmerio.eye.data.log.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogsManager;
import zalmerio.eye.TwoLogsFixture;

/** The position of a stored record given by its reference, wherever the data source stands. */
public class StoreDataSourceTest {

	@Test
	public void theRefPositionIsTheGivenReferencesNotTheCursors() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("StoreDataSourceTest-root");
		logs.addLogs();
		logs.collect();
		TwoLogsFixture.waitForEvents(logs.appLog, 40);
		LbmRequest request = LogsManager.getInstance().getLoadOfflineLbmRequest();
		request.setLbmId(logs.appLog);
		request.setDoUpdate(true);
		StoreDataSource ds = StoreDataSource.createStoreDataSource(request);
		for (int i = 0; i < 5; i++) {
			ds.nextLogResult();
		}
		StoreFileDataReference fifth = (StoreFileDataReference) ds.getRef();
		long atFifth = ds.getRefPosition(fifth, false);
		for (int i = 0; i < 5; i++) {
			ds.nextLogResult();
		}
		StoreFileDataReference tenth = (StoreFileDataReference) ds.getRef();
		assertNotEquals(atFifth, ds.getRefPosition(tenth, false));
		assertEquals(atFifth, ds.getRefPosition(fifth, false));
		// the cursor is back where it stood
		assertEquals(tenth.getKey(), ((StoreFileDataReference) ds.getRef()).getKey());
	}
}
