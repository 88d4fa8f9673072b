/*
 * Holds header, CSS and JavaScript resource paths for a widgets view, loaded from and saved to one
 * XML element, and turns them into client-facing URLs. toJsonObject sends each path through
 * getExternalResourcesPath, which strips every .. sequence. It then accepts paths under
 * /external/resources/, other absolute paths only when local resources are enabled, and relative
 * paths only when app resources are enabled and a folder is given. getExternalResourcesFile maps
 * the same absolute paths to files on disk.
 */
package zalmerio.eye.site.widgets.view.common;

import java.io.File;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class WidgetsViewExternalResources {

	public static final String WIDGETS_VIEW_EXTERNAL_RESOURCES_ELE = "WidgetsViewExternalResources";

	public static final String HEADER_PATH_ATT = "headerPath";
	public static final String CSS_PATH_ATT = "cssPath";
	public static final String CSS_EXPORT_PATH_ATT = "cssExportPath";
	public static final String JS_PATH_ATT = "jsPath"; // comma separated list of files to include

	/**
	 * Both flags are read once when the class loads, so later changes to these properties have no
	 * effect on this class.
	 */
	protected static final boolean ALLOW_USE_LOCAL_RESOURCES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.externalResources.allowUseLocalResources", false);
	protected static final boolean ALLOW_USE_APPS_RESOURCES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.externalResources.allowUseAppsResources", false);

	protected String headerPath = null;
	protected String cssPath = null;
	protected String cssExportPath = null;
	protected String jsPath = null;
	/**
	 * Unlike the path fields, it is never read from or written to XML. When set and non-empty it
	 * replaces headerPath in the JSON output.
	 */
	protected String headerHtml = null; // not stored in a config file nor managed via config page

	public WidgetsViewExternalResources() {
	}

	public void setConfiguration(Element elem) {
		setHeaderPath(XMLUtil.getAttribute(elem, HEADER_PATH_ATT, null));
		setCssPath(XMLUtil.getAttribute(elem, CSS_PATH_ATT, null));
		setCssExportPath(XMLUtil.getAttribute(elem, CSS_EXPORT_PATH_ATT, null));
		setJsPath(XMLUtil.getAttribute(elem, JS_PATH_ATT, null));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(WIDGETS_VIEW_EXTERNAL_RESOURCES_ELE);
		if (getHeaderPath() != null) {
			elem.setAttribute(HEADER_PATH_ATT, getHeaderPath());
		}
		if (getCssPath() != null) {
			elem.setAttribute(CSS_PATH_ATT, getCssPath());
		}
		if (getCssExportPath() != null) {
			elem.setAttribute(CSS_EXPORT_PATH_ATT, getCssExportPath());
		}
		if (getJsPath() != null) {
			elem.setAttribute(JS_PATH_ATT, getJsPath());
		}
		return elem;
	}

	public String getHeaderPath() {
		return headerPath;
	}

	public void setHeaderPath(String headerPath) {
		this.headerPath = headerPath;
	}

	public String getCssPath() {
		return cssPath;
	}

	public void setCssPath(String cssPath) {
		this.cssPath = cssPath;
	}

	public String getJsPath() {
		return jsPath;
	}

	public void setJsPath(String jsPath) {
		this.jsPath = jsPath;
	}

	public String getHeaderHtml() {
		return headerHtml;
	}

	public void setHeaderHtml(String headerHtml) {
		this.headerHtml = headerHtml;
	}

	public JSONObject toJsonObject(File currentFolder) {
		JSONObject result = new JSONObject();

		JSONObject headerObj = null;
		// Inline HTML wins over headerPath. If headerPath is rejected, uiHeader is still sent as
		// an empty object.
		if (headerHtml != null && headerHtml.length() > 0) {
			headerObj = new JSONObject();
			headerObj.put("html", headerHtml);
		} else if (headerPath != null && headerPath.length() > 0) {
			headerObj = new JSONObject();
			String path = getExternalResourcesPath(currentFolder, headerPath);
			if (path != null) {
				headerObj.put("sourcePath", path);
			}
		}
		if (headerObj != null) {
			result.put("uiHeader", headerObj);
		}
		if (jsPath != null && jsPath.length() > 0) {
			// Entries are not trimmed, so a space after a comma stays part of the next path.
			// Rejected entries are dropped, and a list where every entry is rejected still yields
			// an empty array.
			String[] arr = jsPath.split(",");
			JSONArray jsonArr = new JSONArray();
			for (int i = 0; i < arr.length; i++) {
				String string = arr[i];
				String path = getExternalResourcesPath(currentFolder, string);
				if (path != null) {
					jsonArr.add(path);
				}
			}
			result.put("js", jsonArr);
		}
		if (cssPath != null && cssPath.length() > 0) {
			String[] arr = cssPath.split(",");
			JSONArray jsonArr = new JSONArray();
			for (int i = 0; i < arr.length; i++) {
				String string = arr[i];
				String path = getExternalResourcesPath(currentFolder, string);
				if (path != null) {
					jsonArr.add(path);
				}
			}
			result.put("css", jsonArr);
		}

		return result;
	}

	public String getExternalResourcesPath(File currentFolder, String path) {
		if (path == null) {
			return null;
		}
		// Removes each .. anywhere in the path, so a/../b.js becomes a//b.js.
		path = path.replaceAll("\\.\\.", "");
		if (path.startsWith("/")) {
			if (path.startsWith("/external/resources/")) {
				// add time stamp to avoid caches
				if (path.indexOf("?") == -1) {
					// Looks the file up under the conf/ui folder of the root path. If it exists,
					// its last-modified time is appended, e.g. /external/resources/x.css becomes
					// /external/resources/x.css?timestamp=12345. A path that already carries ? is
					// left as is.
					File f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ui" + path);
					if (f.exists()) {
						path += "?timestamp=" + f.lastModified();
					}
				}
				// Accepted absolute paths are returned without their leading slash, whereas
				// accepted relative paths come back starting with /apps/.
				path = path.substring(1);
			} else if (ALLOW_USE_LOCAL_RESOURCES) {
				path = path.substring(1);
			} else {
				path = null;
			}
			return path;
		}

		if (ALLOW_USE_APPS_RESOURCES && currentFolder != null) {
			// add time stamp to avoid caches
			if (path.indexOf("?") == -1) {
				File f = new File(currentFolder, path);
				if (f.exists()) {
					path += "?timestamp=" + f.lastModified();
				}
			}
			// Example: a folder named myapp and the path app.js give
			// /apps/external/resources/deploy/user/myapp/app.js, plus a timestamp if the file
			// exists in that folder.
			return "/apps/external/resources/deploy/user/" + currentFolder.getName() + "/" + path;
		}

		return null; // external resources are not allowed
	}

	/**
	 * Relative paths always give null. Absolute ones resolve as in getExternalResourcesPath but
	 * without a timestamp, with the local case under the site root, and only an existing file is
	 * returned.
	 */
	public File getExternalResourcesFile(String path) {
		if (path == null) {
			return null;
		}
		path = path.replaceAll("\\.\\.", "");
		File result = null;
		if (path.startsWith("/")) {
			if (path.startsWith("/external/resources/")) {
				result = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/ui" + path);
			} else if (ALLOW_USE_LOCAL_RESOURCES) {
				result = new File(Configuration.ZALMERIO_SITE_ROOT + path);
			}
		}

		if (result != null && result.exists()) {
			return result;
		} else {
			return null;
		}
	}

	public String getCssExportPath() {
		return cssExportPath;
	}

	public void setCssExportPath(String cssExportPath) {
		this.cssExportPath = cssExportPath;
	}

}
