package zalmerio.eye.site;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.eye.search.SavedSearch;

/** A refresh of a user's saved searches that fails leaves the next refresh for that user free to run. */
public class UserContextUpdaterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private int refreshes = 0;

	@Test
	public void refreshAfterAFailedOneRuns() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/general");
		UserContext ann = new UserContext() {
			@Override
			public String getUserName() {
				return "ann";
			}

			@Override
			public synchronized void updateSavedSearchesList(List<SavedSearch> savedSearchesList, long timestamp) {
				if (++refreshes == 1) {
					throw new IllegalStateException("first refresh fails");
				}
			}
		};
		for (int i = 0; i < 2; i++) {
			UserContextUpdateRequest request = new UserContextUpdateRequest(ann);
			request.setUpdateSavedSearchesCache(true);
			try {
				new UserContextUpdater(request).run();
			} catch (IllegalStateException expected) {
			}
		}
		assertEquals(2, refreshes);
	}
}
