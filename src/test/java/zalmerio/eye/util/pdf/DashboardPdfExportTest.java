package zalmerio.eye.util.pdf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewBuilder;
import zalmerio.eye.site.widgets.view.WidgetsViewHelper;

/** A dashboard's page for export becomes a PDF that holds the app and dashboard names. */
public class DashboardPdfExportTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		if (System.getProperty(Configuration.ROOT_PATH_PROPERTY) == null) {
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, Files.createTempDirectory("zalmerio-root").toString());
		}
	}

	@Test
	public void dashboardPdfHoldsItsNames() throws Exception {
		WidgetsView template = ZalmeRioWidgetsManager.getIntsance().getWidgetsView(
				new File("src/main/webapp/conf/ui/widgets/layout/system/portal/templates/structureTemplate1.xml"));
		WidgetsViewBuilder builder = new WidgetsViewBuilder(template);
		builder.setName("Errors\u00a0board");
		WidgetsView dashboard = builder.buildWidgetsView();
		AppConfig config = new AppConfig();
		config.setName("Operations");
		AppDeploy app = new AppDeploy();
		app.setConfig(config);

		PDFRequest request = new PDFRequest();
		request.setHtml(WidgetsViewHelper.getDashboardFullHTML("", app, dashboard, "Last day", new HashMap<>(), null, null, true, null));
		request.setOutputFilePrefix("dashboard");
		PDFResponse response = PDFUtil.generatePDF(request);

		// the pdf folder is under the site root, the working folder of a test
		File file = new File(Configuration.ZALMERIO_SITE_ROOT + response.getPath());
		String text;
		try (PDDocument pdf = PDDocument.load(file)) {
			text = new PDFTextStripper().getText(pdf);
		} finally {
			file.delete();
			file.getParentFile().delete();
			file.getParentFile().getParentFile().delete();
		}
		assertTrue(text, text.contains("App: Operations/") && text.contains("Errors\u00a0board") && text.contains("Last day"));
		assertFalse(text, text.contains("]>"));
	}
}
