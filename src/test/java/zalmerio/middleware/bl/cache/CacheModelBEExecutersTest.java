package zalmerio.middleware.bl.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.middleware.bl.cache.pojo.BaseCacheResponse;
import zalmerio.middleware.bl.cache.pojo.GetCacheModelResponse;
import zalmerio.middleware.bl.cache.pojo.SetCacheModelRequest;

/** A key/value cache model over the local memory cache handlers, as the cache/v1.0/model resource runs it. */
public class CacheModelBEExecutersTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
	}

	private static String set(String model, String key, String data) throws Exception {
		SetCacheModelRequest req = null;
		if (data != null) {
			req = new SetCacheModelRequest();
			req.setData(data);
		}
		return ((BaseCacheResponse) new SetCacheModelByKeyBEExecuter(model, key, req).execute()).getStatus();
	}

	private static Object get(String model, String key) throws Exception {
		return ((GetCacheModelResponse) new GetCacheModelByKeyBEExecuter(model, key).execute()).getData();
	}

	@Test
	public void modelKeepsAddsReplacesAndRemovesKeys() throws Exception {
		assertEquals("model was not found, failed to update", set("cmTest", "k", "v1"));
		new CreateCacheModelBEExecuter("cmTest", null).execute();

		assertEquals("value was added", set("cmTest", "k", "v1"));
		assertEquals("v1", get("cmTest", "k"));
		assertEquals("the value was replaced", set("cmTest", "k", "v2"));
		assertEquals("v2", get("cmTest", "k"));
		assertEquals("key was removed", set("cmTest", "k", null));
		assertNull(get("cmTest", "k"));
	}
}
