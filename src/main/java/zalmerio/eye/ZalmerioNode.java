/*
 * Base class for objects configured from XML. setConfiguration reads id, name, description and
 * type attributes, every MemberMenuData element and an optional permissions element.
 * getConfiguration writes them back. getPermissions prefers permissions set directly on the object
 * and otherwise asks the metadata manager for permissions from the object's app tags, marking
 * which source the result came from.
 */
package zalmerio.eye;

import java.io.Serializable;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.menu.MenuData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * <code>ZalmerioNode</code> is a basic configurable data object with an id,
 * name, description, type, menu data and permissions.
 */
public abstract class ZalmerioNode extends Configurator
implements Cloneable,Serializable {	
	static final long serialVersionUID = -590668643244722999L;
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";	
	public static final String DESC_ATT = "description";
	public static final String TYPE_ATT = "type";
	
	protected String id = "";
	protected String name = "";	
	protected String description = "";
	protected String type = "";
	protected MenuData menuDat = null;
	protected ModuleMemberPermissions permissions;

	/**
	 * Returns the permissions of this ZalmeRio object.
	 * 
	 * @return <code>ModuleMemberPermissions</code> of this object
	 */
	public ModuleMemberPermissions getPermissions() {
		// The stored permissions object itself is changed: its app-tag flag is cleared on each
		// call.
		ModuleMemberPermissions result =  permissions;
		if (result != null) {
			result.setUsingMetaDataPermissions(false);
			return result;
		}
		
		return getAppTagPermissions();
		
	}

	public abstract ModuleMemberPermissions getParentPermissions();

	public String getId(){
		return id;
	}

	public void setId(String _id){
		id = _id;
	}

	public String getName(){
		return name;
	}

	public String getDescription(){
		return description;
	}

	public String getType(){		
		return type;
	}

	public void setType(String _type){
		type = _type;
	}

	public void setDescription(String _description){
		description = _description;
	}

	public void setName(String _name){
		name = _name;
	}

	public void setModuleId(String _id){
		id = _id;
	}

	public MenuData getMenuData(){
		return menuDat;
	}

	public void setMenuData(MenuData _menuDat){
		menuDat = _menuDat;
	}

	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		// DOM getAttribute returns "" for a missing attribute, so absent fields become empty
		// strings.
		id = elem.getAttribute(ID_ATT).trim();
		name = elem.getAttribute(NAME_ATT).trim();		
		description = elem.getAttribute(DESC_ATT).trim();
		type = elem.getAttribute(TYPE_ATT).trim();
		if (type != null) {
			type = type.intern();
		}

		// getElementsByTagName matches descendants at any depth. Each match configures the same
		// fresh MenuData in document order.
		NodeList list = elem.getElementsByTagName("MemberMenuData");
		Element mdatelem = null;
		menuDat = new MenuData();
		for(int i =0;i<list.getLength();i++){
			mdatelem = (Element)list.item(i);
			menuDat.setConfiguration(mdatelem);			
		}

		// The permissions field is replaced only when the element exists; otherwise the earlier
		// value stays.
		Element permElem = XMLUtil.getFirstElementByTagName(elem, "ModuleMemberPermissions");
		if (permElem != null) {
			permissions = new ModuleMemberPermissions();
			permissions.setConfiguration(permElem);
		}
	}

	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);

		// Permissions are appended inside updateBasicMemberConfiguration, so they come before the
		// menu data element.
		updateBasicMemberConfiguration(doc, elem);

		if(menuDat != null){			
			Element em = menuDat.getConfiguration(doc);
			elem.appendChild(em);
		}

		return elem;
	}

	protected void updateBasicMemberConfiguration(Document doc, Element elem){
		elem.setAttribute(ID_ATT ,getId());
		elem.setAttribute(NAME_ATT, getName());
		if(getDescription() != null){
			elem.setAttribute(DESC_ATT, getDescription());
		}		
		elem.setAttribute(TYPE_ATT, getType());

		if (permissions != null) {
			elem.appendChild(permissions.getConfiguration(doc));
		}		
	}

	public void setPermissions(ModuleMemberPermissions permissions) {
		this.permissions = permissions;
	}

	public ModuleMemberPermissions getAppTagPermissions() {
		return getAppTagPermissions(false);
	}
	
	public ModuleMemberPermissions getAppTagPermissions(boolean isSearchForAncestors) {
		// A global switch turns app-tag permissions off entirely, and this method then returns
		// null.
		if (MetaDataManager.IGNORE_APPTAG_PERMISSION) {
			return null;
		}
		
		ModuleMemberPermissions result = null;		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();		
		String type = this.type;
		// Any type containing "verifier" in any case is normalized. For example, "FileVerifier"
		// becomes "Verifier", or "Verifier-Ancestor" when ancestors are searched.
		if (type.toLowerCase().contains(ZalmeRioObjectTypes.VERIFIER_TYPE.toLowerCase())) {
			type = ZalmeRioObjectTypes.VERIFIER_TYPE;			
		}
		if (isSearchForAncestors) {
			type += "-" + ZalmeRioObjectTypes.ANCESTOR_FOLDER_TYPE;
		}
		HashSet mds = metaDataMgr.getMetaDatasByXplgObjectAndType(type, id, true, false);					
		if(mds != null){
			result = metaDataMgr.getMetaDatasPermissions(mds);		
			if(result != null){
				// The flag marks the permissions as coming from app tags, in contrast to
				// getPermissions clearing it.
				result.setUsingMetaDataPermissions(true);
			}
		}
		
		return result;
	}

	public String toString(){
		String sep = " , ";
		StringBuffer buf = new StringBuffer();
		// getTagName returns null unless a subclass overrides it, and StringBuffer then appends
		// "null".
		buf.append(this.getTagName());
		buf.append(" [ ");
		buf.append("ID:");		
		buf.append(getId());
		buf.append(sep);
		buf.append("NAME:");
		buf.append(getName());		
		buf.append(sep);
		buf.append("DESCRIPTION:");
		buf.append(getDescription());		
		buf.append(sep);
		buf.append("TYPE:");		
		buf.append(getType());
		buf.append(" ] ");
		return buf.toString();
	}

	/**
	 * Only a ModuleMember with an equal id compares equal. A node that is not a ModuleMember never
	 * equals anything, not even itself.
	 */
	public boolean equals(Object obj){
		if(obj instanceof ModuleMember){
			return ((ModuleMember)obj).getId().equals(getId());
		}
		return false;
	}

	public String getTagName() {
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares menuDat and permissions with
		// the original.
		return super.clone();
	}
}
