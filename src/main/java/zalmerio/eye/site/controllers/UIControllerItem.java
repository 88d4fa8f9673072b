/*
 * Holds a UI controller item's settings as Properties read from its XML element, with the selected
 * and unselected image names kept as two of those keys. When a parent item is set, configuring
 * merges the parent's properties under the item's own. getConfiguration writes the current set
 * back as a child element.
 */
package zalmerio.eye.site.controllers;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class UIControllerItem extends Configurator{
    public static final String UI_CONTROLLER_ITEM_ELE = "UIControllerItem";
    public static final String PROPERTY_ELE = "Property";
    public static final String SELECTED_IMG_KEY = "selectedImg";
    public static final String UNSELECTED_IMG_KEY = "unselectedImg";
    protected Properties prop = new Properties();
    protected UIControllerItem parent;


    /**
     * The parent must be set before this call for inheritance to apply. Parent entries are copied
     * first so the item's own value wins on a shared key: parent selectedImg=a and own
     * selectedImg=b gives b.
     */
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        
        prop = XMLUtil.getPropertiesFromElement(elem);   
        
        if ( parent != null ){
            Properties newProp = new Properties();
            newProp.putAll(parent.getProp());
            if ( prop != null ) {
                newProp.putAll(prop);
            }
            prop = newProp;
        }
    }
     
     
    public Element getConfiguration(Document doc) {
         Element elem = super.getConfiguration( doc );
         if ( prop != null ){
             Element e = XMLUtil.getElementFromProperties(doc, prop);
             if ( e != null )
                 elem.appendChild(e);
         }
         
         return elem;
    }

    
    public String getTagName() {
        return UI_CONTROLLER_ITEM_ELE;
    }

    



   
    /**
     * An absent key gives an empty string. This and the other image accessors read prop directly,
     * so they assume it is non-null.
     */
    public String getSelectedImg() {
        return prop.getProperty(SELECTED_IMG_KEY,"");
    }




    /**
     * A null argument is ignored rather than clearing the key; setUnselectedImg works the same
     * way.
     */
    public void setSelectedImg(final String selectedImg) {
        if ( selectedImg != null )
            prop.setProperty(SELECTED_IMG_KEY,selectedImg);
    }




    public String getUnselectedImg() {
        return prop.getProperty(UNSELECTED_IMG_KEY,"");
    }




    public void setUnselectedImg(final String unselectedImg) {
        if ( unselectedImg != null )
            prop.setProperty(UNSELECTED_IMG_KEY,unselectedImg);
    }




    public Properties getProp() {
        return prop;
    }




    public void setProp(Properties prop) {
        this.prop = prop;
    }




    public UIControllerItem getParent() {
        return parent;
    }




    public void setParent(UIControllerItem parent) {
        this.parent = parent;
    }

      
 }
