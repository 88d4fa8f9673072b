/*
 * Reads and writes a widget's WidgetView XML. The element holds a load page, JavaScript and CSS
 * sources split into global and inner groups, and a view policy picked by class name that defaults
 * to a WidgetViewPolicy. setConfiguration fills the lists from the element's children and
 * getConfiguration rebuilds the element from them. getHTMLFile reads a page given as "file:" from
 * the directory of the widget set with setWidget.
 */
package zalmerio.eye.site.widgets.view;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.site.widgets.ZalmeRioWidget;
import zalmerio.eye.util.XMLUtil;

public class ZalmeRioWidgetView {
	
	protected Logger log = Logger.getLogger(getClass());
	
	public static final String WIDGET_VIEW_ELE = "WidgetView";
	public static final String LOAD_PAGE_ELE = "LoadPage";
	public static final String ACTION_PAGE_ELE = "ActionPage";
	public static final String GLOBAL_SOURCES_ELE = "GlobalSources";
	public static final String INNER_SOURCES_ELE = "InnerSources";
	public static final String JS_ELE = "JS";
	public static final String CSS_ELE = "CSS";
	
	protected ZalmeRioWidget widget = null;
	
	protected String loadPage = "";
	/**
	 * Each of the four source lists holds the non-empty text of JS or CSS elements, in document
	 * order.
	 */
	protected ArrayList globalJsList = new ArrayList();
	protected ArrayList globalCssList = new ArrayList();
	protected ArrayList jsList = new ArrayList();
	protected ArrayList cssList = new ArrayList();
	
	protected WidgetViewPolicy policy = null;
	
	/**
	 * The lists are appended to, not cleared, and the policy stays when the element has no policy
	 * classKey. A second call therefore adds duplicate entries and keeps the earlier policy.
	 */
	public void setConfiguration(Element elem) {
		setLoadPage(getPageFromElement(elem, LOAD_PAGE_ELE));
		Element globalElement = XMLUtil.getFirstElementByTagName(elem, GLOBAL_SOURCES_ELE);
		if (globalElement != null) {
			addSources(globalElement, JS_ELE, globalJsList);
			addSources(globalElement, CSS_ELE, globalCssList);
		}
		
		Element innerElement = XMLUtil.getFirstElementByTagName(elem, INNER_SOURCES_ELE);
		if (innerElement != null) {
			addSources(innerElement, JS_ELE, jsList);
			addSources(innerElement, CSS_ELE, cssList);
		}
		
		Element policyElement = XMLUtil.getFirstElementByTagName(elem, WidgetViewPolicy.WIDGET_VIEW_ELE);
		if (policyElement != null) {
			String classKey = XMLUtil.getAttribute(policyElement, "classKey", (String)null);
			if (classKey != null && classKey.length() > 0) {
				// The classKey must name a WidgetViewPolicy type, or the cast throws
				// ClassCastException; a null result falls through to the default below.
				policy = (WidgetViewPolicy)ClassResourceManager.createObject(classKey);
				if (policy != null) {
					policy.setConfiguration(policyElement);
				}
			}
		}
		// The default policy permits every request, since its isAllowToView returns true.
		if (policy == null) {
			policy = new WidgetViewPolicy();
		}	
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(WIDGET_VIEW_ELE);
		appendPage(doc, elem, LOAD_PAGE_ELE, getLoadPage());
		
		// Both source groups are written even when empty, and JS entries precede CSS ones, so
		// interleaved JS and CSS elements come back grouped by type.
		Element globalElement = doc.createElement(GLOBAL_SOURCES_ELE);
		ArrayList list = globalJsList;
		String page = null;
		for (int i=0; i<list.size(); i++) {
			page = (String)list.get(i);
			appendPage(doc, globalElement, JS_ELE, page);
		}
		
		list = globalCssList;
		for (int i=0; i<list.size(); i++) {
			page = (String)list.get(i);
			appendPage(doc, globalElement, CSS_ELE, page);
		}
		elem.appendChild(globalElement);
		
		Element innerElement = doc.createElement(INNER_SOURCES_ELE);
		list = jsList;
		for (int i=0; i<list.size(); i++) {
			page = (String)list.get(i);
			appendPage(doc, innerElement, JS_ELE, page);
		}
		
		list = cssList;
		for (int i=0; i<list.size(); i++) {
			page = (String)list.get(i);
			appendPage(doc, innerElement, CSS_ELE, page);
		}
		elem.appendChild(innerElement);
		
		if (policy != null) {
			Element policyElem = policy.getConfiguration(doc);
			if (policyElem != null) {
				elem.appendChild(policyElem);
			}
		}
		
		return elem;
	}
	
	protected void appendPage(Document doc, Element elem, String tagName, String page) {
		if (page == null) {
			return;
		}
		// Empty text becomes an element with no content, so a load page of "" still yields a
		// LoadPage element; other text is wrapped as CDATA.
		Element e = page.length() == 0 ? doc.createElement(tagName) : XMLUtil.createCDataElementValue(doc, tagName, page);
		if (e != null) {
			elem.appendChild(e);
		}
	}
	
	protected void addSources(Element elem, String tagName, List list) {
		List sourcesList = XMLUtil.getChildsElementsByTagName(elem, tagName);
		Element e = null;
		String page = null;
		if (sourcesList != null) {
			for (int i=0; i<sourcesList.size(); i++) {
				e = (Element)sourcesList.get(i);
				page = getPageFromElement(e);
				// Empty entries are dropped here, so an empty JS or CSS element is not added to
				// the lists and is not written back.
				if (page != null && page.length() > 0) {
					list.add(page);
				}
			}
		}
	}
	
	/**
	 * Unlike the one-argument form, this returns whatever getElementData gives, without mapping
	 * null to an empty string.
	 */
	protected String getPageFromElement(Element elem, String tagName) {
		Element e = XMLUtil.getFirstElementByTagName(elem, tagName);
		return XMLUtil.getElementData(e);
	}
	
	protected String getPageFromElement(Element elem) {
		String result = elem == null ? null : XMLUtil.getElementData(elem);
		return (result == null) ? "" : result;
	}

	public ZalmeRioWidget getWidget() {
		return widget;
	}

	public void setWidget(ZalmeRioWidget widget) {
		this.widget = widget;
	}

	public String getLoadPage() {
		return loadPage;
	}

	public void setLoadPage(String loadPage) {
		this.loadPage = loadPage;
	}

	public ArrayList getGlobalJsList() {
		return globalJsList;
	}

	public void setGlobalJsList(ArrayList globalJsList) {
		this.globalJsList = globalJsList;
	}

	public ArrayList getGlobalCssList() {
		return globalCssList;
	}

	public void setGlobalCssList(ArrayList globalCssList) {
		this.globalCssList = globalCssList;
	}

	public ArrayList getJsList() {
		return jsList;
	}

	public void setJsList(ArrayList jsList) {
		this.jsList = jsList;
	}

	public ArrayList getCssList() {
		return cssList;
	}

	public void setCssList(ArrayList cssList) {
		this.cssList = cssList;
	}

	public WidgetViewPolicy getPolicy() {
		return policy;
	}

	public void setPolicy(WidgetViewPolicy policy) {
		this.policy = policy;
	}
	
	public String getHTMLFile(String page) {
		StringBuffer buffer = new StringBuffer();
		// Only pages starting with "file:" are read, so "file:main.html" resolves to main.html in
		// the widget directory. Any other page, or a missing file, returns an empty string. The
		// widget must be set, or resolving its directory throws NullPointerException.
		if (page.startsWith("file:")) {
			page = page.substring("file:".length());
			File f = new File(widget.getWidgetDirectory(), page).getAbsoluteFile();
			if (f.exists()) {
				BufferedReader in = null;
				try {
					in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
					String line = null;
					// The reader uses the platform default charset, and readLine drops line
					// terminators. Each line is rejoined with "\n", so CRLF files come back with
					// LF and a trailing newline.
					while ((line = in.readLine()) != null) {
						buffer.append(line).append("\n");
					}
				} catch (Exception e) {
					// On a read failure the error is logged and whatever was read so far is
					// returned.
					log.error("Failed to read html file " + f, e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {}
					}
				}
			}
		}
		return buffer.toString();
	}
}
