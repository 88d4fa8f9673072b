package zalmerio.eye.util.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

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

	@Test
	public void onlyPagesUnderTheBaseUrlAreRendered() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html><body>Page</body></html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		Configuration.getInstance().getPropertiesManager().setProperty("htmlUtil.BaseUrl", address + "/logeye");
		try {
			PDFRequest own = new PDFRequest();
			own.setUrl(address + "/logeye/page.html");
			PDFResponse ownResponse = PDFUtil.generatePDF(own);
			assertEquals(0, ownResponse.getStatus());
			new File(Configuration.ZALMERIO_SITE_ROOT + ownResponse.getPath()).delete();

			PDFRequest other = new PDFRequest();
			other.setUrl(address + "/page.html");
			assertEquals(1, PDFUtil.generatePDF(other).getStatus());
		} finally {
			Configuration.getInstance().getPropertiesManager().setProperty("htmlUtil.BaseUrl", "");
			server.stop(0);
		}
	}
}
