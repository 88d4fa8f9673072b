package zalmerio.eye.site.widgets;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.widgets.view.ZalmeRioWidgetView;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * A widget read from and written to a "Widget" element. Its default id and name come from the name
 * of the directory holding its file.
 */
public class ZalmeRioWidget {
	// static
	public static final String WIDGET_ELE = "Widget";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String VERSION_ATT = "version";
	
	protected String id = "";
	protected String name = "";
	protected int version = 1;
	
	protected File widgetFile = null;
	protected FileWatcher watcher = null;
	protected ZalmeRioWidgetView view = null;	
	
	protected boolean isSystem = false;
	
	
	/**
	 * setWidgetFile must be called first, otherwise id and name default to an empty string. The
	 * view is replaced only when a WidgetView element exists, so a previous view survives
	 * otherwise.
	 */
	public void setConfiguration(Element elem) {
		String id = "";
		if (this.widgetFile != null) {
			id = this.widgetFile.getParentFile().getName();
		}

		this.setId(XMLUtil.getAttribute(elem, ID_ATT, id));
		this.setName(XMLUtil.getAttribute(elem, NAME_ATT, id));
		this.setVersion(XMLUtil.getAttribute(elem, VERSION_ATT, 1));
		
		Element viewElem = XMLUtil.getFirstElementByTagName(elem, "WidgetView");
		if (viewElem != null) {
			this.view = new ZalmeRioWidgetView();
			// The widget must be attached before configuring, since the view may refer back to it.
			this.view.setWidget(this);
			this.view.setConfiguration(viewElem);
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(WIDGET_ELE);
		
		// setId and setName accept null, in which case the attribute is omitted instead of being
		// written as an empty value.
		if (this.getId() != null) {
			elem.setAttribute(ID_ATT, this.getId());
		}
		
		if (this.getName() != null) {
			elem.setAttribute(NAME_ATT, this.getName());
		}
		
		elem.setAttribute(VERSION_ATT, String.valueOf(this.getVersion()));
		
		if (this.view != null) {
			Element viewElem = this.view.getConfiguration(doc);
			if (viewElem != null) {
				elem.appendChild(viewElem);
			}
		}
		return elem;
	}
	
	
	// getters and setters
	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return this.version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the widgetDirectory
	 */
	public File getWidgetDirectory() {
		// Null when no file is set. This is the same directory whose name gives the default id.
		return this.widgetFile == null ? null : this.widgetFile.getParentFile();
	}
	
	/**
	 * @return the widgetFile
	 */
	public File getWidgetFile() {
		return this.widgetFile;
	}

	/**
	 * @param widgetFile the widgetFile to set
	 */
	public void setWidgetFile(File widgetFile) {
		// A watcher is created only for a non-null file. Passing null keeps the previous watcher.
		this.widgetFile = widgetFile;
		if (widgetFile != null) {
			this.watcher = new FileWatcher(widgetFile);
		}
	}

	/**
	 * @return the view
	 */
	public ZalmeRioWidgetView getView() {
		return this.view;
	}

	/**
	 * @param view the view to set
	 */
	public void setView(ZalmeRioWidgetView view) {
		this.view = view;
	}

	/**
	 * @return the isSystem
	 */
	public boolean isSystem() {
		return this.isSystem;
	}

	/**
	 * @param isSystem the isSystem to set
	 */
	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}


	
	
}
