package zalmerio.eye.site.ui.general.models.monitors;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.Configuration;

/** Monitors gadget: with the monitors() function, the live monitor state is merged when monitor.gadget.useLiveData is on. */
public class MonitorsSearchDataModelTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static int liveReads(String useLiveData) {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
		Configuration.getInstance().getPropertiesManager().setProperty("monitor.gadget.useLiveData", useLiveData);
		final int[] reads = new int[1];
		MonitorsSearchDataModel model = new MonitorsSearchDataModel() {
			@Override
			protected void initOnlineMonitors() {
				reads[0]++;
			}
		};
		model.init();
		return reads[0];
	}

	@Test
	public void liveStateIsReadOnlyWhenLiveDataIsOn() {
		try {
			assertEquals(0, liveReads("false"));
			assertEquals(1, liveReads("true"));
		} finally {
			Configuration.getInstance().getPropertiesManager().setProperty("monitor.gadget.useLiveData", "false");
		}
	}
}
