package zalmerio.eye.patch;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.config.Configuration;

/** Patch history: each patch folder's descriptor is listed, oldest first. */
public class PatchManagerTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		if (System.getProperty(Configuration.ROOT_PATH_PROPERTY) == null) {
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, Files.createTempDirectory("zalmerio-root").toString());
		}
	}

	private static void patch(String dir, String version, String build, long modified) throws Exception {
		File folder = new File(PatchManager.PATCH_DIR_PATH, dir);
		folder.mkdirs();
		File desc = new File(folder, dir + ".patchDesc.txt");
		Files.writeString(desc.toPath(), "version=" + version + "\nbuild=" + build + "\ndescription=fix " + dir + "\n");
		desc.setLastModified(modified);
		// a folder without a descriptor is not a patch
		new File(folder.getParentFile(), "notAPatch").mkdirs();
	}

	@Test
	public void historyListsDescriptorsOldestFirst() throws Exception {
		patch("p2", "5.2", "200", 2_000_000_000_000L);
		patch("p1", "5.1", "100", 1_000_000_000_000L);

		PatchDescriptor[] history = new PatchManager().getPatchDescriptors();
		assertEquals(2, history.length);
		assertEquals("5.1", history[0].getVersion());
		assertEquals("100", history[0].getBuild());
		assertEquals("fix p1", history[0].getDescription());
		assertEquals("5.2", history[1].getVersion());
		assertEquals(2_000_000_000_000L, history[1].getDate());
	}
}
