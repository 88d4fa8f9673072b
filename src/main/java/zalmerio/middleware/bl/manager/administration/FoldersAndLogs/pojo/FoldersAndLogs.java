/*
 * Tree node model shared by folders and logs, holding children, log attributes and permissions.
 * The node type is also encoded in ids as "Type-id", and getBasicId strips that prefix and copies
 * it into type. Equality and hashing combine the parent class's result with children,
 * hasChildrens, key and type. A node's hash therefore changes as children are added.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.ModelPermissions;
import zalmerio.middleware.bl.commons.ModelPermissionsSupport;
import zalmerio.middleware.bl.commons.PlainModelType;

public class FoldersAndLogs extends PlainModelType implements ModelPermissionsSupport{
	
	private static final long serialVersionUID = 5572601281205035216L;
	/**
	 * Same text as the prefix SaveFolderBEExecuter puts before root ids in "Module-" selection
	 * keys.
	 */
	public static final String FOLDER_TYPE = "Module";
	public static final String LOG_TYPE = "Log";
	private String type;
	private String key;
	/**
	 * Stored and compared in equals and hashCode, but isHasChildrens ignores it and reads children
	 * instead.
	 */
	private boolean hasChildrens;
	private List<FoldersAndLogs> children;
	private String[] apptags;
	private String collectionPolicy;
	private String lastCollected; 
	private String size;
	private String logType;
	private String parentFolder;
	private String sourceType;
	/**
	 * Starts as an empty ModelPermissions, so getPermissions is non-null unless
	 * setPermissions(null) is called.
	 */
	private ModelPermissions permissions = new ModelPermissions();
	
	public FoldersAndLogs() {
		super();
	}
	
	public FoldersAndLogs(String id, String name, String description, String type,
			String key, boolean hasChildrens, List<FoldersAndLogs> children) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.key = key;
		this.hasChildrens = hasChildrens;
		this.children = children;
	}

	
	
	public FoldersAndLogs(String id, String name, String description,
			String type, String key, boolean hasChildrens,
			List<FoldersAndLogs> children, String[] apptags,
			String collectionPolicy, String lastCollected, String size,
			String logType) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.key = key;
		this.hasChildrens = hasChildrens;
		this.children = children;
		this.apptags = apptags;
		this.collectionPolicy = collectionPolicy;
		this.lastCollected = lastCollected;
		this.size = size;
		// Appends ".png" unless already present, e.g. "apache" becomes "apache.png"; logType must
		// be non-null in this constructor.
		this.logType = logType.endsWith(".png") ? logType: logType + ".png";
	}
	
	public FoldersAndLogs(String id, String name, String description, String type) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		// Only this constructor starts with an empty child list; the others keep the list passed
		// in, which may be null.
		this.children = new ArrayList<FoldersAndLogs>();
	}
	
	/**
	 * Creates the child list on first use, so nodes built with a null list can still take
	 * children.
	 */
	public void addChild(FoldersAndLogs folderOrLog){
		if(this.children == null){
			this.children = new ArrayList<FoldersAndLogs>();
		}
		this.children.add(folderOrLog);
	}

	@Override
	public String getType() {
		return type;
	}
	
	@Override
	public void setType(String type) {
		this.type = type;
	}
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public boolean isHasChildrens() {
		// Derived from the current children, e.g. an empty list gives false whatever
		// setHasChildrens stored.
		return this.children != null && this.children.size() > 0;
	}
	public void setHasChildrens(boolean hasChildrens) {
		this.hasChildrens = hasChildrens;
	}
	public List<FoldersAndLogs> getChildren() {
		return children;
	}
	public void setChildren(List<FoldersAndLogs> children) {
		this.children = children;
	}
	
	public String[] getApptags() {
		return apptags;
	}
	
	public void setApptags(String[] apptags) {
		this.apptags = apptags;
	}
	
	public String getCollectionPolicy() {
		return collectionPolicy;
	}
	public void setCollectionPolicy(String collectionPolicy) {
		this.collectionPolicy = collectionPolicy;
	}
	public String getLastCollected() {
		return lastCollected;
	}
	public void setLastCollected(String lastCollected) {
		this.lastCollected = lastCollected;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getLogType() {
		// Null or empty logType gives "", otherwise the value with a ".png" suffix ensured, e.g.
		// "xml" gives "xml.png".
		String result = "";
		if((this.logType != null) && (this.logType.length() > 0)){
			if(this.logType.endsWith(".png")){
				result = this.logType;	
			}else{
				result = this.logType + ".png";	
			}
		}
		return result;
	}
	public void setLogType(String logType) {
		this.logType = logType;
	}

	@Override
	public ModelPermissions getPermissions() {
		return permissions;
	}

	public void setPermissions(ModelPermissions permissions) {
		this.permissions = permissions;
	}

	public String getParentFolder() {
		return parentFolder;
	}

	public void setParentFolder(String parentFolder) {
		this.parentFolder = parentFolder;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	
	public String getLogSourceIconKey(){
		return sourceType;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((children == null) ? 0 : children.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (hasChildrens ? 1231 : 1237);
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FoldersAndLogs other = (FoldersAndLogs) obj;
		if (children == null) {
			if (other.children != null)
				return false;
		} else if (!children.equals(other.children))
			return false;
		if (hasChildrens != other.hasChildrens)
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}
	
	/**
	 * Excluded from JSON by Jackson; the method also sets type as a side effect, e.g. "Log-42"
	 * sets type "Log" and returns "42", while "42" and "-42" come back unchanged.
	 */
	@JsonIgnore
	public String getBasicId(){
		String id = getId();
		if(id != null){
			int index = id.indexOf("-");
			if(index > 0){
				String type = id.substring(0, index);
				if((type != null) && (type.length() > 0)){
					this.setType(type);
				}
				id = id.substring(index + 1);
			}
		}
		return id;
	}
	
	
}
