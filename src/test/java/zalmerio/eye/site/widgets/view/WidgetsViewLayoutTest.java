package zalmerio.eye.site.widgets.view;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** J29 dashboards: a dashboard's widget layout is read from its XML and written back in the same order. */
public class WidgetsViewLayoutTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void layoutXmlRoundTripKeepsWidgetsInOrder() throws Exception {
		String xml = "<WidgetsViewLayout><WidgetLayout widgetId=\"w2\"/><Other/><WidgetLayout widgetId=\"w1\"/></WidgetsViewLayout>";
		Document in = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

		WidgetsViewLayout layout = new WidgetsViewLayout();
		layout.setConfiguration(in.getDocumentElement());
		assertEquals(2, layout.getWidgetsLayout().length);
		assertEquals("w2", layout.getWidgetsLayout()[0].getWidgetId());
		assertEquals(WidgetsViewLayout.DEFAULT_KEY, layout.getKey());

		Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element written = layout.getConfiguration(out);
		WidgetsViewLayout reread = new WidgetsViewLayout();
		reread.setConfiguration(written);
		assertEquals(2, reread.getWidgetsLayout().length);
		assertEquals("w2", reread.getWidgetsLayout()[0].getWidgetId());
		assertEquals("w1", reread.getWidgetsLayout()[1].getWidgetId());
	}
}
