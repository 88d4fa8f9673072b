package zalmerio.eye.apps.manager;

import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalColumnsWidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsLayout;

/**
 * The upgrade of a dashboard from columns to the structure layout keeps a layout it cannot convert.
 */
public class AppsManagerDataUpgradeTest {

	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws IOException {
		ShippedSettings.copy(root.getRoot().toPath(), "conf/general");
		System.setProperty("zalmerio.home.root.path", root.getRoot().getAbsolutePath());
	}

	@Test
	public void aDashboardOfSevenColumnsKeepsItsLayout() throws Exception {
		PortalColumnsWidgetsViewContainer columns = new PortalColumnsWidgetsViewContainer();
		PortalWidgetsLayout[] layouts = new PortalWidgetsLayout[7];
		for (int i = 0; i < layouts.length; i++) layouts[i] = new PortalWidgetsLayout();
		columns.setLayouts(layouts);
		WidgetsView dashboard = new WidgetsView();
		dashboard.setContainer(columns);
		AppsManagerDataUpgrade.upgradeDashboard(new AppsManagerDataUpgradeRequest(true), dashboard);
		assertSame(columns, dashboard.getContainer());
	}
}
