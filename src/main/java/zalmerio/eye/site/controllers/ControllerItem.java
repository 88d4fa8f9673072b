/*
 * Represents one step of a site wizard, read from and written back to an XML ControllerItem
 * element. A step has an id, name, URL, type, description, display flags and optional UI settings.
 * setConfiguration fills the fields from attributes, a Desc child and a UIControllerItem child,
 * and getConfiguration rebuilds an element from the same fields, so the two must change together
 * when a field is added. The UI settings fall back to a default item supplied by the owner, and
 * that default must be set before setConfiguration runs because the UI child is linked to it as
 * its parent.
 */
package zalmerio.eye.site.controllers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ControllerItem extends Configurator {

	public final static String CONTROLLER_ITEM_ELE = "ControllerItem";
	public final static String DESC_ELE = "Desc";
	
	public final static String ID_ATT = "id";
	public final static String NAME_ATT = "name";
	public final static String TYPE_ATT = "type";
	public final static String URL_ATT = "url";

	public final static String IS_VISIBLE_ATT = "isVisible";
	public final static String IS_LOOP_ATT = "isLoop";
	public final static String IS_VIEW_ONLY_ATT = "isViewOnly";
	public final static String SHOW_NEXT_ATT = "showNext";

	protected String id;  //id do item, as vezes necessario navegar para determinada página
	protected String name;
	protected String desc;
	protected String url;
	protected String type;	//tipo da pagina de acao

	protected UIControllerItem uiItem;		//configuracao da UI
	protected UIControllerItem defaultItem;	//configuracao default da UI

	protected boolean isVisible = true;
	protected boolean isLoop = false;
	protected boolean isViewOnly = false;
	protected boolean showNext = true;
	
	public void setConfiguration(Element elem) {
		//le atributos gerais
		super.setConfiguration(elem);

		//atributos do item
		id = XMLUtil.getAttribute(elem, ID_ATT, "");
		// Missing string attributes become empty strings rather than null.
		name = XMLUtil.getAttribute(elem, NAME_ATT, "");
		url = XMLUtil.getAttribute(elem, URL_ATT, "");
		type = XMLUtil.getAttribute(elem, TYPE_ATT, "");
		// Missing flags default to visible, not looping, not view-only and showing next, the same
		// values as the field initialisers.
		isVisible = XMLUtil.getAttribute(elem, IS_VISIBLE_ATT, true);
		isLoop = XMLUtil.getAttribute(elem, IS_LOOP_ATT, false);
		isViewOnly = XMLUtil.getAttribute(elem, IS_VIEW_ONLY_ATT, false);
		showNext = XMLUtil.getAttribute(elem, SHOW_NEXT_ATT, true);
		
		//descricao
		Element e = XMLUtil.getFirstElementByTagName(elem, DESC_ELE);
		// When no Desc element is found, desc keeps whatever value it already held.
		if( e != null )
			desc = XMLUtil.getElementData(e);

		//configuracao interna da UI
		setUIConfiguration(elem);
	}

	/**
	 * Le a configuracao da UI deste item a partir do elemento UIControllerItem
	 * @param elem elemento do item
	 */
	protected void setUIConfiguration(Element elem) {
		//verifica se UIControllerItem informado
		Element e = XMLUtil.getFirstElementByTagName(elem, "UIControllerItem");
		if( e != null ) {
			//verifica se informada implementacao especifica dessa classe
			uiItem = XMLUtil.getAttribute(e, "classKey", null) == null ? new UIControllerItem() : (UIControllerItem)UIControllerItem.createInstance(e);
			if(uiItem != null) {
				// The parent is linked before the element is read, so it is whatever
				// getDefaultItem returns at this moment. SiteWizardController attaches the wizard
				// default before calling setConfiguration.
				uiItem.setParent(getDefaultItem());
				uiItem.setConfiguration(e);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		//atributos do item
		elem.setAttribute(ID_ATT, getId());
		// All eight item attributes are written on every call, including empty strings, so the
		// written element always carries each of them.
		elem.setAttribute(NAME_ATT, getName());
		elem.setAttribute(URL_ATT, getUrl());
		elem.setAttribute(TYPE_ATT, getType());
		elem.setAttribute(IS_VISIBLE_ATT, String.valueOf( isVisible() ));
		elem.setAttribute(IS_LOOP_ATT, String.valueOf( isLoop() ));
		elem.setAttribute(IS_VIEW_ONLY_ATT, String.valueOf( isViewOnly() ));
		elem.setAttribute(SHOW_NEXT_ATT, String.valueOf( isShowNext() ));
		
		//descricao
		if( desc != null ) {
			Element e = doc.createElement(DESC_ELE);
			// The Desc element is written only when desc is not null, so an empty string still
			// produces an empty Desc element.
			XMLUtil.setElementValue(e, desc);
			elem.appendChild(e);
		}

		//configuracao interna da UI
		updateUIConfiguration(doc, elem);

		return(elem);
	}

	/**
	 * Acrescenta ao elemento a configuracao da UI deste item
	 * @param doc documento
	 * @param elem elemento do item
	 */
	protected void updateUIConfiguration(Document doc, Element elem) {
		//verifica se UIControllerItem informado
		if( uiItem != null ) {
			// Only an item set on this object is written. The default returned by getUiItem is not
			// copied into this element.
			Element e = uiItem.getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}
	}

	public String getTagName() {
		return(CONTROLLER_ITEM_ELE);
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public UIControllerItem getUiItem() {
		// Callers get the wizard-wide default when this item has no UI settings of its own, and
		// either one may be null.
		return uiItem == null ? getDefaultItem() : uiItem;
	}

	public void setUiItem(UIControllerItem uiItem) {
		this.uiItem = uiItem;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public boolean isLoop() {
		return isLoop;
	}

	public void setLoop(boolean isLoop) {
		this.isLoop = isLoop;
	}

	public UIControllerItem getDefaultItem() {
		return defaultItem;
	}

	public void setDefaultItem(UIControllerItem defaultItem) {
		this.defaultItem = defaultItem;
	}

	public boolean isViewOnly() {
		return isViewOnly;
	}

	public void setViewOnly(boolean isViewOnly) {
		this.isViewOnly = isViewOnly;
	}

	public boolean isShowNext() {
		return showNext;
	}

	public void setShowNext(boolean showNext) {
		this.showNext = showNext;
	}

}
