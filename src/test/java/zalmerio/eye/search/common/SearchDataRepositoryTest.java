package zalmerio.eye.search.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A load of a key that starts while another load of the same key reads its stored data gets that data too. */
public class SearchDataRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void secondLoadDuringALoadReadsTheData() throws Exception {
		File dir = tmp.newFolder("rep");
		CountDownLatch reading = new CountDownLatch(1);
		SearchDataRepository first = new SearchDataRepository(dir) {
			public Serializable loadData0(SearchDataRepositoryRequest request) {
				reading.countDown();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				return super.loadData0(request);
			}
		};
		SearchDataRepository second = new SearchDataRepository(dir);
		second.DATA_REQUEST_TIMEOUT = 10000;
		SearchDataRepositoryRequest store = new SearchDataRepositoryRequest("g", "k");
		store.setData("v");
		assertTrue(second.storeData(store));

		new Thread(() -> first.loadData(new SearchDataRepositoryRequest("g", "k"))).start();
		reading.await();
		assertEquals("v", second.loadData(new SearchDataRepositoryRequest("g", "k")));
	}
}
