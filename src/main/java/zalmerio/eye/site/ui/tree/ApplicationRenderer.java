/*
 * Builds the XML for a checkbox tree of applications: one tree element holding a single root item
 * without a checkbox, under which each application is an item, checked when its id is in the
 * selected set. The constructor sorts the applications by case-insensitive name. getTreeXML drives
 * renderApplicationsList, which gets the root node from renderRootApplications and one child per
 * application from renderApplication. Missing input or a failure yields a one-item red error tree
 * instead.
 */
package zalmerio.eye.site.ui.tree;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.util.XMLUtil;

public class ApplicationRenderer
{
    public static final String XTREE_TAG = "tree";  
    public static final String XTREE_ITEM_TAG = "item";  
    
    public static final String ID_ATT = "id";  
    public static final String TEXT_ATT = "text";  
    public static final String IMAGE0_ATT = "im0";  
    public static final String IMAGE1_ATT = "im1";  
    public static final String IMAGE2_ATT = "im2";  
    public static final String STYLE_ATT = "style";
    public static final String OPEN_ATT = "open";
    public static final String CALL_ATT = "call";
    public static final String CHILD_ATT = "child";
    public static final String NAME_ATT = "name";
    public static final String CHECKED_ATT = "checked";
    public static final String NO_CHECKBOX_ATT = "nocheckbox";
    public static final String ENABLE_RADIO_BUTTONS_ATT = "enableradiobuttons";
    public static final String DISABLED_ATT = "disabled";
    public static final String IMAGE_WIDTH_ATT = "imwidth";
    public static final String IMAGE_HEIGHT_ATT = "imheight";
    public static final String SELECTED_ATT = "select";
    
    
    /**
     * Folder icons from MenuUtil, used for the closed (im0, im2) and open (im1) states of every
     * node built here.
     */
    String closeImg = MenuUtil.imageFolderClose;
    String openImg = MenuUtil.imageFolderOpen;
    
    protected MetaData root = null;
    protected MetaData[] applications = null;
    protected HashSet selectedApplicationsSet = new HashSet();
    /**
     * When true, getTreeXML builds no element and returns the error tree.
     */
    protected boolean treeNodeExists = false;
    protected String selectedRootId = "";
    protected String errorMsg = "";
    
    protected ApplicationNameComparator comp = new ApplicationNameComparator();
    
    public ApplicationRenderer(MetaData root, MetaData[] applications, HashSet selectedApplicationsSet)
    {
        this.root = root;
        this.applications = applications;
        // Sorts the caller's array in place, so the caller sees the new order; a null array is
        // left as is and later reported by getTreeXML as no tags found.
        if(this.applications != null)
            Arrays.sort(this.applications, comp);
        this.selectedApplicationsSet = selectedApplicationsSet;
    }
    
    
    public String getTreeXML()
    {
        // A null root or a null or empty application array is answered with a single checkbox-free
        // error item rather than an empty tree.
        if(root == null || applications == null || applications.length == 0)
        {
            errorMsg = "No AppTags were found.";
            return "<" + XTREE_TAG + " " + ID_ATT + "=\"0\"><" + XTREE_ITEM_TAG + " " 
	            + ID_ATT + "=\"error\"" 
	            + " " + "aCol" + "=\"#FF0000\" " + NO_CHECKBOX_ATT + "=\"1\" " 
	            + IMAGE0_ATT + "=\"close2.gif\" "
	            + TEXT_ATT + "=\"" + errorMsg + "\"" +
	        		"/></" + XTREE_TAG + ">";
            
        }
        Document doc = null;
        Element elem = null;
        try
        {
            doc = XMLUtil.buildXml();
            // When treeNodeExists is set, no element is built and elem stays null, so control
            // falls through to the error tree below.
            if(!treeNodeExists)
                elem = renderApplicationsList(doc);
	    }
	    catch(Exception exc)
	    {
            // A message left in the field by an earlier call, such as the no-tags text, is kept;
            // only a null or empty message is replaced by the default.
            errorMsg = errorMsg != null && errorMsg.length() != 0 ? errorMsg : "Failed to generate logs.";
	        return "<" + XTREE_TAG + " " + ID_ATT + "=\"0\"><" + XTREE_ITEM_TAG + " " 
	        + ID_ATT + "=\"error\"" 
	        + " " + "aCol" + "=\"#FF0000\" " + NO_CHECKBOX_ATT + "=\"1\" " 
	        + IMAGE0_ATT + "=\"close2.gif\" "
	        + TEXT_ATT + "=\"" + errorMsg + "\"" +
    		"/></" + XTREE_TAG + ">";
	    }
        // elem is null only when treeNodeExists was set, since renderApplicationsList always
        // returns an element.
        if(elem != null)
        {
            return XMLUtil.getXml(elem, true);
        }
        else
        {
            errorMsg = errorMsg != null && errorMsg.length() != 0 ? errorMsg : "Failed to generate logs";
            return "<" + XTREE_TAG + " " + ID_ATT + "=\"0\"><" + XTREE_ITEM_TAG + " " 
	        + ID_ATT + "=\"error\"" 
	        + " " + "aCol" + "=\"#FF0000\" " + NO_CHECKBOX_ATT + "=\"1\" " 
	        + IMAGE0_ATT + "=\"close2.gif\" "
	        + TEXT_ATT + "=\"" + errorMsg + "\"" +
    		"/></" + XTREE_TAG + ">";
        }
	}

	/**
	 * The root item takes the root metadata's id and name, is always marked as having children and
	 * open, and has no checkbox, so only applications can be checked.
	 */
	protected Element renderRootApplications(Document doc)
    {
        Element elem = null;
        elem = doc.createElement(XTREE_ITEM_TAG);
        elem.setAttribute(ID_ATT, root.getId());
        elem.setAttribute(TEXT_ATT, root.getName());
        elem.setAttribute(CHILD_ATT, "1");
        elem.setAttribute(OPEN_ATT, "true");
        elem.setAttribute(IMAGE0_ATT, closeImg);
	    elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg); 
	    elem.setAttribute(NO_CHECKBOX_ATT, "1");
        return elem;
    }
	
    /**
     * Builds a tree element with id 0 whose only child is the root item; applications are appended
     * in the sorted array order, and null entries are skipped because renderApplication returns
     * null for them.
     */
    protected Element renderApplicationsList(Document doc)
    {
        
		Element elem = null;
		elem = doc.createElement(XTREE_TAG);
		elem.setAttribute(ID_ATT, "0");
		Element rootElem = renderRootApplications(doc);
		for(int i = 0; i < applications.length; i++)
		{
		    MetaData app = applications[i];
		    Element e = renderApplication(app, doc);
		    if(e != null)
		        rootElem.appendChild(e);
		}
		elem.appendChild(rootElem);
		return elem;
    }
    
    protected Element renderApplication(MetaData app, Document doc)
    {
		Element elem = null;
		if(app == null)
		    return null;
		String id = app.getId();
		String name = app.getName();
		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(ID_ATT, id );
		elem.setAttribute(TEXT_ATT, name);
		// Matching is by id, so the set must hold ids as getId returns them; a null set leaves
		// every application unchecked.
		if(this.selectedApplicationsSet != null && this.selectedApplicationsSet.contains(id))
		    elem.setAttribute(CHECKED_ATT, "1");
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);
		return elem;
    }
    
    public void setSelectedRootId(String selectedRootId)
    {
        this.selectedRootId = selectedRootId;
    }

    public void setTreeNodeExists(boolean treeNodeExists)
    {
        this.treeNodeExists = treeNodeExists;
    }
    
    
    /**
     * Orders by lowercased name, so Alpha sorts before beta regardless of case; null elements sort
     * first, and names must be non-null.
     */
    private class ApplicationNameComparator implements Comparator
    {

        public int compare(Object o1, Object o2)
        {
            if(o1 == o2)
                return 0;
            if(o1 == null)
                return -1;
            if(o2 == null)
                return 1;
            MetaData h1 = (MetaData)o1;
            MetaData h2 = (MetaData)o2;
            return h1.getName().toLowerCase().compareTo(h2.getName().toLowerCase());
        }
        
    }
}
