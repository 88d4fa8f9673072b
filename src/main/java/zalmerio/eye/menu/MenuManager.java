/*
 * Loads a menu tree model and popup menus from one XML file. The singleton loads both when first
 * created, and each getTreeMenuModel call reloads the tree through OMenuLoader with the given
 * security and environment, then reloads the popups, replacing model and popupMenues. The
 * constructor that takes a path loads only the popups, so its model stays null until a
 * getTreeMenuModel call. A nodeIds set passed in beforehand is handed to the loader on each
 * reload.
 */
package zalmerio.eye.menu;

import java.util.HashSet;
import java.util.Properties;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.ODefaultTreeModel;
import omega.ui.models.tree.OTreeModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.XMLUtil;

/**
 * Manages the tree menu of resources and the popup menus.
 */
public class MenuManager
{	
        private static MenuManager instance;
	private OMenuLoader loader = null;
	private ODefaultTreeModel model = null;
	private Properties prop = null; 
	private PopupMenues popupMenues = null;
	/**
	 * Default location under the configured root; only a non-empty constructor argument replaces
	 * it.
	 */
	protected String filePath = Configuration.ZALMERIO_ROOT_PATH + "conf/menus/tree.xml";
	private HashSet nodeIds = null;
	
	private MenuManager()
	{
		// nodeIds is still null at this point, so the first load gives the loader no node id set.
		loadAll(null);
	}
	
	public MenuManager(String filePath)
	{
	    if(filePath != null && filePath.length() > 0) {
		this.filePath = filePath;
	    }
	    loadPopups(null, null);
	}
	
	private void loadAll(UserSecurity us)
	{
	    loadAll(us, null);
	}
	
	private void loadAll(UserSecurity us, UserEnvironment user)
	{
		// The loader is configured only through this property naming the tree file.
		prop = new Properties();
		prop.setProperty("tree.root.file", filePath);
		
		loader = new OMenuLoader(prop);
		this.loader.setNodeIds(nodeIds);
		
		// A fresh placeholder root and model are built on every reload so that no earlier tree is
		// reused; the model returned by load then replaces it.
		ODefaultMutableTreeNode vroot = new ODefaultMutableTreeNode("_", "_", "_", "_", "_", "_", "");
		model = new ODefaultTreeModel(vroot);
		loader.setModel(model);
		model = (ODefaultTreeModel)loader.load(us, user);
		
		loadPopups(us, user);
	}
	
	protected void loadPopups(UserSecurity us, UserEnvironment user)
	{
	    popupMenues = new PopupMenues();
	    // The file is parsed again on each call; if parsing gives null or there is no popup
	    // element, popupMenues stays a fresh, unconfigured instance rather than null.
	    Document d = XMLUtil.parseXML(filePath);
	    if(d != null) {
		Element el = XMLUtil.getElementByTagName(d.getDocumentElement(), PopupMenues.POPUP_MENUES_TAG);
		if(el != null) {
		    popupMenues.setConfiguration(el, us, user);
		}
	    }
	}
	
	/**
	 * Synchronized lazy creation; the first call performs a full load without security.
	 */
	public static synchronized MenuManager getInstance()
	{
	    if(instance == null) {
	            instance = new MenuManager();
	    }
		return instance;
	}

	/**
	 * Synchronized because each call reloads from disk and replaces the shared model and popup
	 * fields before returning the model.
	 */
	public synchronized OTreeModel getTreeMenuModel()
	{
		loadAll(null);
		return model;
	}
	
	public synchronized OTreeModel getTreeMenuModel(UserSecurity us)
	{
		loadAll(us);
		return model;
	}
	
	public synchronized OTreeModel getTreeMenuModel(UserSecurity us, UserEnvironment user)
	{
		loadAll(us, user);
		return model;
	}

	public boolean addModuleToMenu(zalmerio.eye.Module mod, zalmerio.eye.Module parent)
	{
	    
	    return true;
	}

	public boolean updateModuleInMenu(zalmerio.eye.Module mod, zalmerio.eye.Module parent)
	{
	    
	    return true;
	}

	public boolean addLogToMenu(LogBrowsingManager lbm, zalmerio.eye.Module parent)
	{
	    return true;
	}

	public boolean removeLogFromMenu(LogBrowsingManager lbm, zalmerio.eye.Module parent)
	{
	    return true;
	}

	public boolean removeLogFromMenu(String lbmid, zalmerio.eye.Module parent)
	{
	    return true;
	}

	public boolean removeModuleFromMenu(zalmerio.eye.Module mod, zalmerio.eye.Module parent)
	{
	    return true;
	}
	
	/**
	 * Returns the popup menus model.
	 * @return
	 */
	public PopupMenues getPopupMenues()
	{
	    return this.popupMenues;
	}

    public HashSet getNodeIds() {
        return nodeIds;
    }

    public void setNodeIds(HashSet nodeIds) {
        this.nodeIds = nodeIds;
    }
}
