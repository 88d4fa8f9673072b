/*
 * Keeps the page orientation chosen for exporting a widgets view, stored as one XML attribute and
 * exchanged with the client as JSON. The value systemDefault defers to the property
 * apps.dashboard.exportToPDF.defaultPageOrientation, which falls back to portrait.
 * isLandscapeExport and the JSON output resolve it against that property on each call.
 */
package zalmerio.eye.site.widgets.view.common;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class WidgetsViewExportInfo {

	public static final String WIDGETS_VIEW_EXTERNAL_RESOURCES_ELE = "WidgetsViewExportInfo";

	public static final String ATT_EXPORT_DEFAULT_PAGE_ORIENTATION = "defaultPageOrientation";
	public static final String ATT_EXPORT_DEFAULT_PAGE_ORIENTATION_DISPLAY = "defaultPageOrientationDisplay";

	public static final String ATT_EXPORT_PAGE_ORIENTATION = "exportPageOrientation";
	public static final String PAGE_ORIENTATION_SYSTEM_DEFAULT = "systemDefault";
	public static final String PAGE_ORIENTATION_PORTRAIT = "portrait";
	public static final String PAGE_ORIENTATION_LANDSCAPE = "landscape";

	/**
	 * Starts as systemDefault, so an instance that is never configured follows the configured
	 * default orientation.
	 */
	protected String exportPageOrientation = PAGE_ORIENTATION_SYSTEM_DEFAULT;

	public WidgetsViewExportInfo() {
	}

	public void setConfiguration(Element elem) {
		// The current value is the fallback, so an element without the attribute keeps
		// systemDefault or whatever was set before.
		setExportPageOrientation(XMLUtil.getAttribute(elem, ATT_EXPORT_PAGE_ORIENTATION, getExportPageOrientation()));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(WIDGETS_VIEW_EXTERNAL_RESOURCES_ELE);
		if (getExportPageOrientation() != null) {
			elem.setAttribute(ATT_EXPORT_PAGE_ORIENTATION, getExportPageOrientation());
		}
		return elem;
	}

	public String getExportPageOrientation() {
		return exportPageOrientation;
	}

	public void setExportPageOrientation(String exportPageOrientation) {
		this.exportPageOrientation = exportPageOrientation;
	}

	/**
	 * A null orientation gives false. systemDefault with the property set to landscape gives true.
	 * Any explicit value other than exactly landscape, such as portrait or a typo, gives false.
	 */
	public boolean isLandscapeExport() {
		boolean isLandscapeExport = false;
		if (exportPageOrientation != null) {
			if (exportPageOrientation.equals(PAGE_ORIENTATION_SYSTEM_DEFAULT)) {
				String defaultPageOrientation = getDefaultPageOrientation();
				isLandscapeExport = defaultPageOrientation.equals(PAGE_ORIENTATION_LANDSCAPE);
			} else {
				isLandscapeExport = exportPageOrientation.equals(PAGE_ORIENTATION_LANDSCAPE);
			}
		}
		return isLandscapeExport;
	}

	protected String getDefaultPageOrientation() {
		return Configuration.getInstance().getPropertiesManager().getProperty("apps.dashboard.exportToPDF.defaultPageOrientation", PAGE_ORIENTATION_PORTRAIT);
	}

	protected String getDefaultPageOrientationDisplay() {
		String defaultPageOrientation = getDefaultPageOrientation();
		return defaultPageOrientation.equals(PAGE_ORIENTATION_LANDSCAPE) ? "Landscape" : "Portrait";
	}

	public JSONObject toJsonObject() {
		return toJsonObject(false);
	}

	/**
	 * Sends the resolved default, both raw and as a Landscape/Portrait label, alongside the stored
	 * choice, so systemDefault can be shown with its actual meaning.
	 */
	public JSONObject toJsonObject(boolean basicOnly) {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put(ATT_EXPORT_DEFAULT_PAGE_ORIENTATION, getDefaultPageOrientation());
		jsonObj.put(ATT_EXPORT_DEFAULT_PAGE_ORIENTATION_DISPLAY, getDefaultPageOrientationDisplay());
		jsonObj.put(ATT_EXPORT_PAGE_ORIENTATION, exportPageOrientation);
		return jsonObj;
	}

	/**
	 * A missing or null key leaves the stored orientation unchanged, and a non-string value fails
	 * the cast.
	 */
	public void updateFromJsonObject(JSONObject obj) {
		String exportPageOrientation = (String) obj.get(ATT_EXPORT_PAGE_ORIENTATION);
		if (exportPageOrientation != null) {
			setExportPageOrientation(exportPageOrientation);
		}
	}

}
