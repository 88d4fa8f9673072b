package zalmerio.eye.search.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.eye.search.ui.SearchContextConfigurationRequest;
import zalmerio.eye.util.XMLUtil;

/** An options group of a loaded views configuration is handed out by its type, as a copy with the request's id. */
public class SearchViewsConfigurationTest {

	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws IOException {
		ShippedSettings.copy(root.getRoot().toPath(), "");
		System.setProperty("zalmerio.home.root.path", root.getRoot().getAbsolutePath());
	}

	@Test
	public void optionsGroupIsCreatedByTypeAfterLoading() throws Exception {
		SearchViewsConfiguration configuration = new SearchViewsConfiguration();
		configuration.setConfiguration(XMLUtil.parseString("<SearchViews><SearchView searchType=\"ComplexFunction\">"
				+ "<SearchViewOptionsGroup type=\"groupByGroup\" id=\"groupByGroup\" name=\"Group by\"/></SearchView></SearchViews>"));
		SearchViewOptionsGroup group = configuration.createSearchViewOptionsGroup(new SearchContextConfigurationRequest(true, "groupByGroup", "g1"));
		assertEquals("Group by", group.getName());
		assertEquals("g1", group.getId());
		assertTrue(group.isUpdateAll());
	}
}
