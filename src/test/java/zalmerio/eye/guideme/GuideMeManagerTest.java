package zalmerio.eye.guideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.ShippedSettings;
import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilters;
import zalmerio.eye.common.confmanager.ConfManager;
import zalmerio.eye.guideme.pojos.Guide;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.guideme.SaveGuideBEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.AssetsHandler;

/** Two guided tours (one without its id in its script) and two account assets are saved to their files and read back, the tours with their ids after a restart, the assets through the shipped definitions; a tour without an id is refused. */
public class GuideMeManagerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void toursAndAssetsAreSavedToFilesAndReadBack() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/assets");

		GuideMeManager guides = GuideMeManager.getInstance();
		for (String id : new String[] { "tour1", "tour2" }) {
			Guide guide = new Guide();
			guide.setId(id);
			guide.setConf(id.equals("tour1") ? "{id: `tour1`, steps: []}" : "{steps: []}");
			guides.updateGuide(guide);
			assertTrue(id, new File(tmp.getRoot(), "conf/guideme/user/" + id + ".js").isFile());
		}
		assertEquals("{id: `tour1`, steps: []}", guides.getGuide("tour1").getConf());
		assertEquals(2, guides.getAllGuides().size());
		// after a restart: a new loader reads the files, each tour keeps its id
		Constructor<?> loader = Class.forName(GuideMeManager.class.getName() + "$GuidesFileBasedConfManager").getDeclaredConstructor();
		loader.setAccessible(true);
		assertEquals(Set.of("tour1", "tour2"), ((ConfManager<?, ?>) loader.newInstance()).getAll().keySet());

		AssetsHandler handler = new AssetsHandler();
		ObjectMapper mapper = new ObjectMapper();
		for (String name : new String[] { "db1", "db2" }) {
			String json = "{\"implName\":\"account\",\"meta\":{\"type\":\"account\",\"id\":\"account--" + name + "\",\"name\":\"" + name
					+ "\"},\"data\":{\"config\":{\"host\":\"" + name + ".local\"}}}";
			Asset<?> asset = handler.getAsset(mapper.readTree(json), "account");
			handler.createAssetsAPI().addAsset(asset);
			assertTrue(name, new File(tmp.getRoot(), "conf/assets/user/account/account--" + name + ".json").isFile());
		}
		Collection<? extends Asset<?>> accounts = handler.getCollectionOfAssets(AssetFilters.allFilterByType("account"));
		assertEquals(2, accounts.size());
	}

	@Test
	public void aTourSavedUnderANewIdKeepsItAfterARestart() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		Guide guide = new Guide();
		guide.setId("tour3");
		guide.setConf("{id: `tour0`, steps: []}");
		GuideMeManager.getInstance().updateGuide(guide);
		try {
			Constructor<?> loader = Class.forName(GuideMeManager.class.getName() + "$GuidesFileBasedConfManager").getDeclaredConstructor();
			loader.setAccessible(true);
			assertTrue(((ConfManager<?, ?>) loader.newInstance()).getAll().containsKey("tour3"));
		} finally {
			GuideMeManager.getInstance().removeGuide("tour3");
		}
	}

	@Test
	public void aTourWithoutAnIdIsRefused() throws Exception {
		System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		// as guide-me/v1.0/save runs it
		SaveGuideBEExecuter save = new SaveGuideBEExecuter(new Guide());
		BERequest request = new BERequest();
		request.setUserData(new UserData());
		save.init(request);
		assertEquals(false, save.execute());
		assertEquals("Could not save guide: guide id is empty", save.getError());
	}
}
