/*
 * Saves and restores one user's context (user name, policy name, several string sets and three
 * flags) by Java serialization to a fixed file in that user's environment folder. The static load
 * builds the path from a user name and deserializes the whole object. save() builds the path from
 * this object's userName and writes the object itself. Both directions log failures and return
 * null or false rather than throwing, so callers must check the result.
 */
package zalmerio.eye.site;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class UserContextPersistancy implements Serializable {

	/**
	 * Kept fixed so a file written earlier still deserializes after compatible changes to this
	 * class; changing it makes existing files fail to load, which load reports as null.
	 */
	private static final long serialVersionUID = -5410215610172476171L;
	public static final String USER_CONTEXT_PERSISTANCY_FILE = "usercontext.ser";
	protected final static Logger log =  Logger.getLogger(UserContextPersistancy.class);
	
	/**
	 * Gives null for a null or empty name, for a missing file, and for any logged failure while
	 * opening or deserializing; a non-null result means readObject succeeded.
	 */
	static public UserContextPersistancy load(String userName){
		UserContextPersistancy userContextPersistancy = null;
		if(userName==null||(userName.length()==0))
			return userContextPersistancy;
		File userContextDir = new File(ZalmerioUtil.getUserEnvFolderForUsername(userName));
		File f = new File(userContextDir, USER_CONTEXT_PERSISTANCY_FILE);
		if(!f.exists())
			return null;
		InputStream fis = null;
		ObjectInputStream ois=null;
		try 
		{
				fis = new FileInputStream(f);
				fis = FileUtil.createFileInputStream(fis);
				ois = new ObjectInputStream(fis);
				
				// If the file holds another type, the cast throws ClassCastException, which the
				// catch below logs, so load returns null.
				userContextPersistancy = (UserContextPersistancy)ois.readObject();
			}catch(Exception e){
				log.error("Failed to open user context input stream for " + userName, e);
			}finally{
				// Closing the object stream also closes the stream beneath it, so the plain stream
				// is closed directly only when the object stream was never created.
				if(ois!=null){
					try{
						ois.close();
					}catch(IOException e){
						log.error("Failed to close user context input stream for " + userName, e);
					}
				
				}else if(fis!=null){
					try{
						fis.close();
					}catch(IOException e){
						log.error("Failed to close user context input stream for " + userName, e);
					}
				}
					
			}
			return userContextPersistancy;
	}
	
	/**
	 * Returns the written file, or null when the folder could not be created or writing failed.
	 */
	public File save(){
		File f = getUserContextPersistanceFile();
		if(f==null)
			return null;
		if(save(f))
			return f;
		return null;
	}
	
	public File getUserContextPersistanceFile(){
		File userContextDir = new File(ZalmerioUtil.getUserEnvFolderForUsername(userName));
		// Creates the user's folder, parents included, on first save; returns null only when the
		// folder is missing and mkdirs fails.
		if(!userContextDir.exists() && !userContextDir.mkdirs())
			return null;
		return new File(userContextDir, USER_CONTEXT_PERSISTANCY_FILE);
	}
	
	/**
	 * Overwrites f with this object, field sets included; the result is true once writeObject has
	 * finished, and a later failure to close is only logged and leaves it true.
	 */
	public boolean save(File f){
		String userName = getUserName();
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		boolean result = false;
		try
		{
			fos 	= new FileOutputStream(f);
			oos 	= new ObjectOutputStream(fos);
			oos.writeObject(this);
			result = true;
		}catch(Exception e){
			log.error("Failed to open user context output stream for " + userName, e);
		}finally{

			if(oos!=null){
				try{
					oos.close();
				}catch(IOException e){
					log.error("Failed to close user context output stream for " + userName, e);
				}
				
			}else if(fos!=null){
				try{
					fos.close();
				}catch(IOException e){
					log.error("Failed to close user context output stream for " + userName, e);
				}
			}
		}
		return result;
	}
	
	protected String userName;
	protected String policyName;
	/**
	 * Raw sets stored and serialized as they are; getters hand out these live sets and setters
	 * replace the reference, so changes made through either reach the next save.
	 */
	protected HashSet associatedGroups = new HashSet();
	protected HashSet administeredGroups = new HashSet();
	protected HashSet includeSet = new HashSet();
	protected HashSet excludeSet = new HashSet();
	protected HashSet includeMembersSet = new HashSet();
	/**
	 * Defaults for freshly constructed objects only; a loaded object carries the values it was
	 * saved with.
	 */
	protected boolean treatEmptyIncSetAsAll = true;
	protected boolean admin = false;
	protected boolean checkIncludeMembersSet = true;
	
	public UserContextPersistancy(){
	}
	
	public void addAssociatedGroup(String groupName){
		this.associatedGroups.add(groupName);
	}
	
	public void addAdministeredGroups(String groupName){
		this.administeredGroups.add(groupName);
	}
	
	
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPolicyName() {
		return policyName;
	}
	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
	public HashSet getAssociatedGroups() {
		return associatedGroups;
	}
	public void setAssociatedGroups(HashSet associatedGroups) {
		this.associatedGroups = associatedGroups;
	}
	public HashSet getAdministeredGroups() {
		return administeredGroups;
	}
	public void setAdministeredGroups(HashSet administeredGroups) {
		this.administeredGroups = administeredGroups;
	}
	public HashSet getIncludeSet() {
		return includeSet;
	}
	public void setIncludeSet(HashSet includeSet) {
		this.includeSet = includeSet;
	}
	public HashSet getExcludeSet() {
		return excludeSet;
	}
	public void setExcludeSet(HashSet excludeSet) {
		this.excludeSet = excludeSet;
	}
	public HashSet getIncludeMembersSet() {
		return includeMembersSet;
	}
	public void setIncludeMembersSet(HashSet includeMembersSet) {
		this.includeMembersSet = includeMembersSet;
	}
	public boolean isTreatEmptyIncSetAsAll() {
		return treatEmptyIncSetAsAll;
	}
	public void setTreatEmptyIncSetAsAll(boolean treatEmptyIncSetAsAll) {
		this.treatEmptyIncSetAsAll = treatEmptyIncSetAsAll;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isCheckIncludeMembersSet() {
		return checkIncludeMembersSet;
	}

	public void setCheckIncludeMembersSet(boolean checkIncludeMembersSet) {
		this.checkIncludeMembersSet = checkIncludeMembersSet;
	}
	
}
