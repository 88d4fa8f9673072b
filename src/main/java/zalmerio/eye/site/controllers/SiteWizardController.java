/*
 * Loads a wizard definition from an XML WizardController element into an ordered array of
 * ControllerItem steps plus wizard-level settings, tracks which step is current, and writes the
 * same structure back. setConfiguration reads the default UI item before the child items, so each
 * item can link to it, then passes the array to setItems, which rebuilds the id-to-index map and
 * resets the position. The navigation methods move position through the array. Position can stand
 * one before the first item or one past the last, and there the current item is null.
 */
package zalmerio.eye.site.controllers;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class SiteWizardController extends Configurator {
	
	public final static String WIZARD_CONTROL_ELE = "WizardController";
	public final static String ID_ATT = "id";
	public final static String TITLE_ATT = "title";
	public final static String TOP_IMG_ATT = "topImg";
	public final static String EXIT_URL_ATT = "exitUrl";
	public final static String CANCEL_URL_ATT = "cancelUrl";
	
    protected ControllerItem[] items;			//todas as ações deste wizard
    /**
     * Maps an item id straight to its Integer index. Every setItems call rebuilds it completely.
     */
    protected HashMap idsToPage = new HashMap();		//mapa <string,indice>
    protected int position = -1;	//indica posição da página atual; começa em 0
    
    protected String exitPage;	//url da pagina que deve ser redirecionada ao terminar wizard
	protected String cancelPage;

	protected String id = ""; //id do wizard
    protected String title;
    protected String topImg;

    //item usado para definir valores default de todos os itens de controller: UIControllerItem
    protected UIControllerItem defaultUIItem;
    /**
     * A free-form map for callers. It is neither read from XML nor written to it.
     */
    protected HashMap attributes = new HashMap();

	public void setConfiguration(Element elem) {
		//le atributos gerais
		super.setConfiguration(elem);

        // Missing attributes become null here, unlike in ControllerItem, which uses empty strings.
        // getConfiguration skips null values for every attribute except id.
        setId( XMLUtil.getAttribute(elem, ID_ATT, null) );
        setTitle( XMLUtil.getAttribute(elem, TITLE_ATT, null) );
        setTopImg( XMLUtil.getAttribute(elem, TOP_IMG_ATT, null) );
		setExitPage( XMLUtil.getAttribute(elem, EXIT_URL_ATT, null) );
		setCancelPage( XMLUtil.getAttribute(elem, CANCEL_URL_ATT, null) );

		//le atributos default para os items do controller
		setDefaultUIConfiguration(elem);

		// The order of the elements in the list returned by XMLUtil sets the step order.
		List list = XMLUtil.getChildsElementsByTagName(elem, ControllerItem.CONTROLLER_ITEM_ELE);
		ControllerItem[] newItems = new ControllerItem[list.size()];
		for(int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			if( e != null ) {
				//verifica se informada implementacao especifica dessa classe
				newItems[i] = XMLUtil.getAttribute(e, "classKey", null) == null ? new ControllerItem() : (ControllerItem)ControllerItem.createInstance(e);
				if(newItems[i] != null) {
					// The default must be attached before setConfiguration, because the item links
					// its own UI settings to it while reading.
					newItems[i].setDefaultItem(getDefaultUIItem());
					newItems[i].setConfiguration(e);
				}
			}
		}

		// Replaces all items at once and moves the position back to the first item.
		setItems(newItems);
	}

	/**
	 * Le a configuracao default da UI a partir do elemento UIControllerItem
	 * @param elem elemento do wizard
	 */
	protected void setDefaultUIConfiguration(Element elem) {
		//verifica se UIControllerItem informado
		Element e = XMLUtil.getFirstElementByTagName(elem, "UIControllerItem");
		if( e != null ) {
			//verifica se informada implementacao especifica dessa classe
			defaultUIItem = XMLUtil.getAttribute(e, "classKey", null) == null ? new UIControllerItem() : (UIControllerItem)UIControllerItem.createInstance(e);
			if(defaultUIItem != null) {
				defaultUIItem.setConfiguration(e);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		elem.setAttribute(ID_ATT, getId());
		
		if( getTitle() != null )
			elem.setAttribute(TITLE_ATT, getTitle());
		if( getTopImg() != null )
			elem.setAttribute(TOP_IMG_ATT, getTopImg());
		if( getExitPage() != null )
			elem.setAttribute(EXIT_URL_ATT, getExitPage());
		if( getCancelPage() != null )
			elem.setAttribute(CANCEL_URL_ATT, getCancelPage());

		// Items are written before the default UI element.
		for(int i = 0; i < getItemsCount(); i++) {
			Element e = getItemAt(i).getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}

		//config ui
		updateDefaultUIConfiguration(doc, elem);

		return(elem);
	}

	/**
	 * Acrescenta ao elemento a configuracao default da UI
	 * @param doc documento
	 * @param elem elemento do wizard
	 */
	protected void updateDefaultUIConfiguration(Document doc, Element elem) {
		//verifica se UIControllerItem informado
		if( defaultUIItem != null ) {
			Element e = defaultUIItem.getConfiguration(doc);
			if(e != null) {
				elem.appendChild(e);
			}
		}
	}

	public String getTagName() {
		return(WIZARD_CONTROL_ELE);
	}

    public void setItems(ControllerItem[] items) {
        this.items = items;
        idsToPage.clear();
        if(items != null && items.length > 0) {
            // Any existing position is discarded. Callers that need it, such as addItem and
            // removeItemById, restore it after this call.
            position = 0;
            for(int i = 0; i < items.length; i++)
                initPage(items[i].getId(), i);
        }
        else
            position = -1;
    }
    
    /**
     * Registra o id do item de forma a encontra-lo depois atraves de seu indice.
     * @param itemId id do item
     * @param index indice onde o item esta situado
     */
    protected void initPage(String itemId, int index) {
        
		// Items with a null or empty id stay in the array but cannot be found, moved to or removed
		// by id. When ids repeat, the later index wins.
		if (itemId != null && itemId.length() > 0) {
			idsToPage.put(itemId, new Integer(index));
		}
    }
    
    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }
    
    public ControllerItem getItemAt(int index) {
        return items != null && index >= 0 && index < items.length ? items[index] : null;
    }
    
    public int getCurrentPosition() {
        return position;
    }
    
    public void setPosition(int position) {
        this.position = position;
    }
    
    public void updateItemId(String itemId) {
        int pos = getItemIndex(itemId);
        if(pos >= 0) {
            setPosition(pos);
        }
    }
    
    public int getItemIndex(String itemId) {
        Integer positionInt = (Integer)idsToPage.get(itemId);
        if(positionInt != null)
            return positionInt.intValue();
        return -1;
    }
  
    public boolean containsItemById(String itemId) {
        return idsToPage.containsKey(itemId);
    }
        
    public void addItem(ControllerItem item) {
        // An empty id passes this check because initPage never indexes empty ids, so several such
        // items can be added.
        if(item != null && item.getId() != null && !containsItemById(item.getId())) {
            int pos = 0;
            // The new item goes right after the current one, or first when position is -1.
            if(position >= 0)
                pos = position + 1;
            ControllerItem[] newPages = new ControllerItem[items.length + 1];
            System.arraycopy(items, 0, newPages, 0, pos);
            newPages[pos] = item;
            System.arraycopy(items, pos, newPages, pos + 1, items.length - pos);
            setItems(newPages);
            // Restores the item that was current before, so the inserted item becomes the forward
            // item. With [A,B] at position 0, adding X gives [A,X,B] at position 0, and
            // getForwardItem returns X.
            setPosition(pos - 1);
        }
    }
    
    public void removeItemById(String itemId) {
        if( itemId == null || !containsItemById(itemId))
            return;
        int currPos = position;
        int pos = getItemIndex(itemId);
        if(pos >= 0) {
            ControllerItem[] newPages = new ControllerItem[items.length - 1];
            System.arraycopy(items, 0, newPages, 0, pos);
            System.arraycopy(items, pos + 1, newPages, pos, items.length - pos - 1);
            setItems(newPages);
            // Keeps the same item current when an earlier item is removed: position 3 becomes 2
            // after removing index 1. Removing the current item moves back one, except at index 0.
            if(currPos >= pos && currPos > 0)
                setPosition(currPos - 1);
            else
                setPosition(currPos);
        }
    }

    public ControllerItem getCurrentItem(){
        return getItemAt(position);
    }

    public String getCurrentPage(){
        ControllerItem item = getCurrentItem();
        // Returns null both when position is outside the array and when the item's url is null.
        return item == null ? null : item.getUrl();
    }
    
    public ControllerItem getBackwardItem() {
        // Returns the direct neighbour in the array without skipping any item, so it can return
        // null at the ends.
        return getItemAt(position - 1);
    }
    
    public ControllerItem getForwardItem() {
        return getItemAt( position + 1);
    }

    public ControllerItem nextItem() {
        // position can reach getItemsCount(), one past the last item, where the result is null.
        // With 3 items at position 2, one call moves to 3 and returns null, and further calls stay
        // at 3.
        if(position < getItemsCount()) {
            position++;
        } 
        return getCurrentItem();
    }

    public ControllerItem prevItem() {
        // In the same way, position can reach -1, before the first item, where the result is null,
        // and it stays there.
        if(position >= 0) {
            position--;
        }
        return getCurrentItem();
    }

    public String getCancelPage() {
        return cancelPage;
    }

    public void setCancelPage(String cancelPage) {
        this.cancelPage = cancelPage;
    }

    public String getExitPage() {
        return exitPage;
    }

    public void setExitPage(String exitPage) {
        this.exitPage = exitPage;
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTopImg() {
		return topImg;
	}

	public void setTopImg(String topImg) {
		this.topImg = topImg;
	}

	public UIControllerItem getDefaultUIItem() {
		return defaultUIItem;
	}

	public void setDefaultUIItem(UIControllerItem defaultUIItem) {
		this.defaultUIItem = defaultUIItem;
	}

	public boolean isStart() {
		// True only at the first item. It is false at -1 and past the end.
		return position == 0;
	}

	public boolean isLast() {
		// With no items, position -1 equals getItemsCount() - 1, so this returns true.
		return position == getItemsCount() - 1;
	}

	public HashMap getAttributes() {
		return attributes;
	}

	public void setAttributes(HashMap attributes) {
		this.attributes = attributes;
	}

}
