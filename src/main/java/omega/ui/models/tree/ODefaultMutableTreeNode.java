/*
 * Swing tree node that keeps all of its menu attributes in a private MData holder, which the
 * constructor installs as the user object. Every getter and setter casts the user object back to
 * MData and reads or writes one field of it. The short constructor fills in an empty slide URL,
 * closed state, and visible and header flags set to true. The no-argument constructor passes empty
 * strings for every text field, which is the constructor the file keeper calls when it creates
 * nodes from a class name. Equality compares ids, hashing prefers a non-empty link and falls back
 * to the id, and toString shows the name.
 */
package omega.ui.models.tree;

import java.io.Serializable;

import javax.swing.tree.DefaultMutableTreeNode;

public class ODefaultMutableTreeNode extends DefaultMutableTreeNode implements
        OMutableTreeNode {

    static final long serialVersionUID = -8528473643534093488L;

    public ODefaultMutableTreeNode(String _name, String _link, String _type,
            String _id, String _imgOpen, String _imgClose, String popupKey) {

        // Delegates with an empty slide URL, isOpen false, and both isVisible and showHeader true.
        this(_name, _link, _type, _id, _imgOpen, _imgClose, popupKey, "", false, true, true);
    }

    public ODefaultMutableTreeNode(String _name, String _link, String _type,
            String _id, String _imgOpen, String _imgClose, String popupKey, String _slideURL, boolean _isOpen, boolean _isVisible, boolean _showHeader) {

        MData md = new MData();
        md.link = _link;
        md.name = _name;
        md.type = _type;
        md.id = _id;
        md.imageClose = _imgClose;
        md.imageOpen = _imgOpen;
        // The slide menu id is always empty at construction and changes only through
        // setSlideMenuId.
        md.slideid = "";
        md.popupKey = popupKey;
        md.slideURL = _slideURL;
        md.isOpen = _isOpen;
        md.isVisible = _isVisible;
        md.showHeader = _showHeader;
        // Replacing the user object with anything other than MData later would make every accessor
        // in this class throw ClassCastException.
        super.setUserObject(md);
    }

    public ODefaultMutableTreeNode() {
        // Gives every text field an empty string, so a fresh node has non-null id and link for
        // equals and hashCode.
        this("", "", "", "", "", "", "");
    }

    @Override
    public String getId() {
        return ((MData) super.getUserObject()).id;
    }

    @Override
    public void setId(String _id) {
        ((MData) super.getUserObject()).id = _id;
    }

    @Override
    public String getName() {
        return ((MData) super.getUserObject()).name;
    }

    @Override
    public String getLink() {
        return ((MData) super.getUserObject()).link;
    }

    @Override
    public void setName(String _name) {
        ((MData) super.getUserObject()).name = _name;
    }

    @Override
    public void setLink(String _link) {
        ((MData) super.getUserObject()).link = _link;
    }

    @Override
    public void setDescription(String _description) {
        ((MData) super.getUserObject()).description = _description;
    }

    @Override
    public String getDescription() {
        return ((MData) super.getUserObject()).description;
    }

    @Override
    public String toString() {
        // Renderers that call toString show the stored name, and a null name yields null here.
        return getName();
    }

    @Override
    public void setStorageData(Object obj) {
        ((MData) super.getUserObject()).storageData = obj;
    }

    @Override
    public Object getStorageData() {
        return ((MData) super.getUserObject()).storageData;
    }

    @Override
    public void setType(String _type) {
        ((MData) super.getUserObject()).type = _type;
    }

    @Override
    public String getType() {
        return ((MData) super.getUserObject()).type;
    }

    @Override
    public void setSlideMenuId(String id) {
        ((MData) super.getUserObject()).slideid = id;
    }

    @Override
    public String getSlideMenuId() {
        return ((MData) super.getUserObject()).slideid;
    }

    @Override
    public void setOpenImage(String opImg) {
        ((MData) super.getUserObject()).imageOpen = opImg;
    }

    @Override
    public String getOpenImage() {
        return ((MData) super.getUserObject()).imageOpen;
    }

    @Override
    public void setCloseImage(String closeImg) {
        ((MData) super.getUserObject()).imageClose = closeImg;
    }

    @Override
    public String getCloseImage() {
        return ((MData) super.getUserObject()).imageClose;
    }

    @Override
    public String getPopupKey() {
        return ((MData) super.getUserObject()).popupKey;
    }

    @Override
    public void setPopupKey(String popupKey) {
        ((MData) super.getUserObject()).popupKey = popupKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Two nodes are equal when their ids match, whatever their name, link or tree position.
        // This node's id must be non-null.
        if (obj != null && obj instanceof ODefaultMutableTreeNode) {
            ODefaultMutableTreeNode node = (ODefaultMutableTreeNode) obj;
            return getId().equals(node.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A non-empty link decides the hash: link "a" hashes as "a".hashCode(), while a link that
        // is "" or null falls back to the id's hash.
        if (getLink() != null && getLink().length() > 0) {
            return getLink().hashCode();
        }
        return getId().hashCode();
    }

    @Override
    public boolean isCheckedForChildren() {
        return ((MData) super.getUserObject()).checkedForChildren;
    }

    @Override
    public void setCheckedForChildren(boolean checkedForChildren) {
        ((MData) super.getUserObject()).checkedForChildren = checkedForChildren;
    }

    @Override
    public boolean isOpen() {
        return ((MData) super.getUserObject()).isOpen;
    }

    public void setIsOpen(boolean isOpen) {
        ((MData) super.getUserObject()).isOpen = isOpen;
    }

    public boolean isVisible() {
        return ((MData) super.getUserObject()).isVisible;
    }

    public void setIsVisible(boolean isVisible) {
        ((MData) super.getUserObject()).isVisible = isVisible;
    }

    public boolean showHeader() {
        return ((MData) super.getUserObject()).showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        ((MData) super.getUserObject()).showHeader = showHeader;
    }

    @Override
    public boolean hasChildren() {
        // Returns the stored flag, not getChildCount(). It stays false after children are inserted
        // until setHasChildren changes it.
        return ((MData) super.getUserObject()).hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        ((MData) super.getUserObject()).hasChildren = hasChildren;
    }
    
    
    public String getSlideURL() {
    	return ((MData) super.getUserObject()).slideURL;
    }
    
    public void setSlideURL(String slideURL){
    	((MData) super.getUserObject()).slideURL = slideURL;
    }
    
    public void setExtData(String extData){
    	((MData) super.getUserObject()).extData = extData;
    }
    
    public String getExtData(){
    	return ((MData) super.getUserObject()).extData;
    }

    /**
     * Per-node attribute holder. As a non-static inner class, serializing it also serializes the
     * enclosing node.
     */
    private class MData implements Serializable {

        static final long serialVersionUID = 4816334297995461059L;
        /**
         * These five fields have no initializer and take whatever the constructor passes in, null
         * included.
         */
        String name, link, type, slideid, id;
        String imageOpen = "";
        String imageClose = "";
        String popupKey = "";
        String slideURL = "";
        boolean checkedForChildren = false;
        boolean isOpen = false;
        boolean isVisible = true;
        boolean showHeader = true;
        boolean hasChildren = false;
        String extData = "";
        String description = "";
        /**
         * Opaque per-node payload. The file keeper stores its path holder here, and null means the
         * node has no backing file yet.
         */
        Object storageData;
    }

}
