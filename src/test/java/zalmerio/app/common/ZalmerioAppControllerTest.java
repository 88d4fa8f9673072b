package zalmerio.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.junit.Test;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/** Headless: the desktop client maps a link to its configured view class and hands it the link's parameters; with the shipped view map an unknown link opens the empty view. */
public class ZalmerioAppControllerTest {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	public static class LogsView extends ZalmerioView {
		boolean initialized;

		public void init() {
			initialized = true;
		}
	}

	@Test
	public void linkOpensItsMappedViewWithParametersAndUnknownLinksFallBackToEmpty() throws Exception {
		ZalmerioAppConfiguration.getInstance().setConfiguration(
				XMLUtil.parseXML("src/main/webapp/conf/general/app/zalmerioApp.xml").getDocumentElement());
		String xml = "<ZalmerioAppConfig firstTime=\"true\"><ViewsRefrence>"
				+ "<View url=\"logs/view\" class=\"" + LogsView.class.getName() + "\"/>"
				+ "</ViewsRefrence></ZalmerioAppConfig>";
		Element root = XMLUtil.parseXML(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		ZalmerioAppConfiguration.getInstance().setConfiguration(root);
		assertTrue(ZalmerioAppConfiguration.getInstance().isFirstTime());

		ZalmerioAppController controller = new ZalmerioAppController(null, new Properties());
		ZalmerioView view = controller.getZalmerioView("logs/view?logId=5&mode=tail&bad");
		assertEquals(LogsView.class, view.getClass());
		assertTrue(((LogsView) view).initialized);
		assertSame(controller, view.getController());
		assertEquals("5", view.getParameter("logId"));
		assertEquals("tail", view.getParameter("mode"));
		assertEquals(2, view.getProperties().size());

		assertEquals(EmptyView.class, controller.getZalmerioView("nowhere?x=1").getClass());
	}

	@Test
	public void unknownLinkGivesNoViewWhenEmptyHasNoClass() throws Exception {
		String xml = "<ZalmerioAppConfig><ViewsRefrence><View url=\"empty\"/></ViewsRefrence></ZalmerioAppConfig>";
		ZalmerioAppConfiguration.getInstance().setConfiguration(
				XMLUtil.parseXML(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
		try {
			assertNull(new ZalmerioAppController(null, new Properties()).getZalmerioView("nowhere"));
		} finally {
			ZalmerioAppConfiguration.getInstance().setConfiguration(
					XMLUtil.parseXML("src/main/webapp/conf/general/app/zalmerioApp.xml").getDocumentElement());
		}
	}
}
