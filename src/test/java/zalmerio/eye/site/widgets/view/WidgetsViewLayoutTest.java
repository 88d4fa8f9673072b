package zalmerio.eye.site.widgets.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.gadgets.GadgetSpecData;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;

/**
 * Dashboards: a dashboard's widget layout is read from its XML and written back in the same
 * order; a new dashboard takes its columns from the shipped template, so its gadgets are kept;
 * a gadget's chart options survive an update.
 */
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

	@Test
	public void newDashboardFromTheShippedTemplateKeepsItsGadgets() throws Exception {
		WidgetsView template = ZalmeRioWidgetsManager.getIntsance().getWidgetsView(
				new File("src/main/webapp/conf/ui/widgets/layout/system/portal/templates/structureTemplate1.xml"));
		WidgetsViewBuilder builder = new WidgetsViewBuilder(template);
		builder.setTemplateKey("structureTemplate1");
		builder.setName("Ops board");
		WidgetsView dashboard = builder.buildWidgetsView();

		PortalWidgetsViewContainer container = (PortalWidgetsViewContainer) dashboard.getContainer();
		for (String type : new String[] { "searchResultWrapper", "htmlResult", "container" }) {
			PortalGadget gadget = new PortalGadget();
			gadget.setGadgetType(type);
			gadget.setId(type);
			assertFalse(type, container.addPortalGadget(gadget, false).isEmpty());
		}

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		WidgetsView reread = new WidgetsView();
		reread.setConfiguration(dashboard.getConfiguration(doc));
		assertEquals("Ops board", reread.getName());
		assertEquals(3, reread.getAllGadgets().length);
	}

	@Test
	public void gadgetUpdateKeepsChartOptionsWithoutUserPrefs() {
		JSONObject curr = new JSONObject();
		curr.put("uiPrefs", uiPrefs("red"));
		JSONObject updated = new JSONObject();
		updated.put("uiPrefs", uiPrefs("blue"));

		GadgetSpecData.updateJsonObject(updated, curr);
		assertEquals("red", ((JSONObject) ((JSONArray) updated.get("uiPrefs")).get(0)).get("value"));
	}

	private static JSONArray uiPrefs(String color) {
		JSONObject pref = new JSONObject();
		pref.put("chartUIOptionKey", "color");
		pref.put("value", color);
		JSONArray arr = new JSONArray();
		arr.add(pref);
		return arr;
	}
}
