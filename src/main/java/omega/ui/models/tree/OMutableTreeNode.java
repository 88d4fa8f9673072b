/*
 * Node contract used by the file keeper: the Swing mutable-node operations plus name, link, id,
 * type, images, popup key, slide-menu id, a storage payload and a child-check flag. getExtData,
 * isOpen and hasChildren have no matching setters here, so those values are set through the
 * implementing class.
 */
package omega.ui.models.tree;

import javax.swing.tree.MutableTreeNode;

public interface OMutableTreeNode extends MutableTreeNode {

    void setName(String name);

    void setLink(String link);

    String getName();

    String getLink();

    boolean isRoot();
    
    void setStorageData(Object obj);
    
    Object getStorageData();
    
    void setType(String type);
    
    String getType();
    
    void setSlideMenuId(String id);
    
    String getSlideMenuId();
    
    void setId(String id);
    
    String getId();
    
    void setOpenImage(String openImage);
    String getOpenImage();
    
    void setCloseImage(String closeImage);
    String getCloseImage();
    
    void setPopupKey(String popupKey);
    String getPopupKey();
    
    void setCheckedForChildren(boolean checkedForChildren);
    boolean isCheckedForChildren();
    
    boolean isOpen();
    
    boolean hasChildren();
    
    public String getExtData();
    
    public void setDescription(String description);
    
    public String getDescription();
}
