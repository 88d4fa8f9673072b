package zalmerio.eye.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.config.Configuration;

/** Patch history: each patch folder's descriptor is listed, oldest first; a patch is applied by the antLoader. */
public class PatchManagerTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		if (System.getProperty(Configuration.ROOT_PATH_PROPERTY) == null) {
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, Files.createTempDirectory("zalmerio-root").toString());
		}
		// the settings that ship (the site address of a patch is made from the security settings)
		File general = new File(System.getProperty(Configuration.ROOT_PATH_PROPERTY), "conf/general");
		general.mkdirs();
		for (String name : new String[] {"configuration.xml", "zalmerio.properties", "loaders.xml"}) {
			Files.copy(new File("src/main/webapp/conf/general", name).toPath(), new File(general, name).toPath());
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

	@Test
	public void antLoaderAppliesThePatchOfAFolderWithASpace() throws Exception {
		// the shipped antLoader, with the test's class path in place of the application's classes and libraries
		File loaders = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/general/loaders.xml");
		Files.writeString(loaders.toPath(), Files.readString(loaders.toPath())
				.replace("[ZALMERIO_ROOT_PATH]/WEB-INF/classes[PATH_SEPARATOR][ZALMERIO_ROOT_PATH]/WEB-INF/lib/*", System.getProperty("java.class.path")));
		File dir = new File(Configuration.ZALMERIO_ROOT_PATH, "temp/patches/with space");
		dir.mkdirs();
		Files.writeString(new File(dir, "patch.xml").toPath(), "<project default=\"apply\"><property file=\"site.properties\"/>"
				+ "<target name=\"apply\"><echo file=\"applied.txt\">${sitePath}</echo></target></project>");

		new PatchBuilder().runAntPatch(dir);

		File applied = new File(dir, "applied.txt");
		assertTrue("the patch did not run", applied.isFile());
		assertTrue(Files.readString(applied.toPath()).startsWith("http"));
	}
}
