package zalmerio.config;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class represents the UI resource manager. manages all UI resources (the
 * resources you don't need to reload every time change has done )
 * 
 */
public class UIResourceManager {

	private final String UI_CONF_TAG = "UISection";

	private HeadersAndFootersManager headersAndFootersManager = null;
	private ImagesManager imagesManager = null;
	private ColorsManager colorsManager = null;
	private StringsManager stringsManager = null;

	static Logger log = Logger.getLogger(UIResourceManager.class);

	/**
	 * default constructor.
	 */
	public UIResourceManager() {
		super();
		headersAndFootersManager = new HeadersAndFootersManager();
		imagesManager = new ImagesManager();
		colorsManager = new ColorsManager();
		stringsManager = new StringsManager();
	}

	/**
	 * set the configuration to the object by the <code>Element</code> the elem
	 * should be a <code>UISection</code> tag.
	 * 
	 * @param elem -
	 *            the parent <code>Element</code> of the UI section.
	 * 
	 */
	public void setConfiguration(Element elem) {
		try {
			Element cone = ((Element) elem.getElementsByTagName(UI_CONF_TAG)
					.item(0));

			// All four managers read the same UISection element; an exception from one skips the
			// ones after it.
			headersAndFootersManager.setConfiguration(cone);
			imagesManager.setConfiguration(cone);
			colorsManager.setConfiguration(cone);
			stringsManager.setConfiguration(cone);

		} catch (Exception e) {
			log.error(e);
		}
		// This message is logged even when the block above failed.
		if (log.isInfoEnabled()) {
			log.info("UIResourceManager load configuration successfuly");
		}
	}

	/**
	 * create the configuration <code>Element</code> of that UIResourceManager
	 * and return instance of that <code>Element</code>
	 * @param doc -	the <code>Document</code> in case we want to create new
	 *            <code>Element</code> out of it.
	 * @return - the configuration <code>Element</code>
	 */
	public Element getConfiguration(Document doc) {
		Element elem = null;
		try {
			Element headersAndFooterElem = headersAndFootersManager
					.getConfiguration(doc);
			Element imagesElem = imagesManager.getConfiguration(doc);
			Element colorsElem = colorsManager.getConfiguration(doc);
			Element stringsElem = stringsManager.getConfiguration(doc);

			// Child order written is headers and footers, images, strings, colors, which differs
			// from the field order.
			elem = doc.createElement(UI_CONF_TAG);
			elem.appendChild(headersAndFooterElem);
			elem.appendChild(imagesElem);
			elem.appendChild(stringsElem);
			elem.appendChild(colorsElem);

		} catch (Exception e) {
			log.error(e);
		}

		return elem;
	}

	/**
	 * return the headers and the footers manager of the UI object.
	 * 
	 * @return the headers and the footers manager of the UI object.
	 */
	public HeadersAndFootersManager getHeadersAndFootersManager() {
		return headersAndFootersManager;
	}

	/**
	 * return the images manager of the UI object.
	 * 
	 * @return the images manager of the UI object.
	 */
	public ImagesManager getImagesManager() {
		return imagesManager;
	}

	/**
	 * return the colors manager of the UI object.
	 * 
	 * @return the colors manager of the UI object.
	 */
	public ColorsManager getColorsManager() {
		return colorsManager;
	}

	/**
	 * return the strings manager of the UI object.
	 * 
	 * @return the strings manager of the UI object.
	 */
	public StringsManager getStringManager() {
		return stringsManager;
	}

}
