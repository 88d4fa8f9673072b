package zalmerio.eye.site;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.util.ZalmerioUtil;

/**
 * Persistent user context.
 */
public class UserContextPersistancy  implements Serializable  {

	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = -5410215610172476171L;
	
	/**
	 * User context persistance file name.
	 */
	public static final String USER_CONTEXT_PERSISTANCY_FILE = "usercontext.ser";

	/**
	 * Logger.
	 */
	protected static final Logger log = Logger.getLogger(UserContextPersistancy.class);

	/**
	 * User name.
	 */
	protected String userName;
	
	/**
	 * Policy name.
	 */
	protected String policyName;
	
	/**
	 * Set of associated user groups.
	 */
	protected HashSet associatedGroups = new HashSet();
	
	/**
	 * Set of administered user groups.
	 */
	protected HashSet administeredGroups = new HashSet();
	
	/**
	 * Set of include rules for this user.
	 */
	protected HashSet includeSet = new HashSet();
	
	/**
	 * Set of exclude rules for this user.
	 */
	protected HashSet excludeSet = new HashSet();
	
	/**
	 * Members set.
	 */
	protected HashSet includeMembersSet = new HashSet();

	/**
	 * If the <code>include</code> set is empty, then 
	 * it can be considered that the everything is included
	 * (default logic), otherwise nothing is included.
	 */
	protected boolean treatEmptyIncSetAsAll = true;
	
	/**
	 * Whether user has full administrative privileges.
	 */
	protected boolean admin = false;
	
	/**
	 * Check Include members set
	 */
	protected boolean checkIncludeMembersSet = true;
	
	/**
	 *  Loads stored user context.
	 *  
	 * @param userName User name.
	 * 
	 * @return User context, or null if none or failure occured.
	 */
	public static UserContextPersistancy load(String userName){
		
		// A null or empty name is rejected before any path is built, so no folder lookup happens
		// for it.
		if(userName == null || userName.length() == 0){
			return null;
		}
		
		UserContextPersistancy userContextPersistancy = null;
		
		File dir = new File(ZalmerioUtil.getUserEnvFolderForUsername(userName));
		
		File f = new File(dir, USER_CONTEXT_PERSISTANCY_FILE);
		
		// A missing file is the normal "no stored context" case and returns null without logging.
		if(!f.exists()){
			return null;
		}

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		try{
			
			fis = new FileInputStream(f);
			ois = new ObjectInputStream(fis);
			// Any failure here, including a class mismatch after the class changes without a
			// matching serialVersionUID, is logged and yields null rather than throwing.
			userContextPersistancy = (UserContextPersistancy)ois.readObject();
			
		}catch(Exception e){
			
			log.error("Failed to open user context input stream for " + userName, e);
		
		}finally{
			
			// Closing the object stream also closes the file stream beneath it, so only one of the
			// two is closed; the file stream is closed directly only when the object stream was
			// never created.
			if(ois != null){
				try{
					ois.close();
				}catch(IOException e){
					log.error("Failed to close user context input stream for " + userName, e);
				}
			}else if(fis != null){
				try{
					fis.close();
				}catch(IOException e){
					log.error("Failed to close user context input stream for " + userName, e);
				}
			}
			
		}
		
		// Still null when reading failed, so callers treat a corrupt file the same as a missing
		// one.
		return userContextPersistancy;
		
	}
	
	/**
	 * Saves user context to pre-determined file.
	 * 
	 * @return File where stored, or <code>null</code> on failure.
	 */
	public File save(){
		
		File f = getUserContextPersistanceFile();
		// Null means the user folder could not be created.
		if(f == null){
			return null;
		}
		
		if(save(f)){
			return f;
		}
		
		return null;
		
	}
	
	/**
	 * @return File where context should stored for current user.
	 */
	public File getUserContextPersistanceFile(){
		
		File dir = new File(ZalmerioUtil.getUserEnvFolderForUsername(userName));
		// The folder is created on demand here, so asking for the file path can create directories
		// as a side effect.
		if(!dir.exists()){
			if(!dir.mkdirs()){
				return null;
			}
		}
		
		File f = new File(dir, USER_CONTEXT_PERSISTANCY_FILE);
		
		return f;
	}
	
	/**
	 * Updates user context persistancy file.
	 * 
	 * @param f File where context should be stored.
	 */
	public boolean save(File f){
		
		// The name is read once so every log message in this call names the same user.
		String userName = getUserName();
		
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try{
			
			fos = new FileOutputStream(f);
			oos = new ObjectOutputStream(fos);
			// Writes this whole object, so every non-transient field, including the group and rule
			// sets, must stay serializable.
			oos.writeObject(this);
			
		}catch(Exception e){
			
			log.error("Failed to open user context output stream for " + userName, e);
			// Returns false before the finally block runs, but the finally still closes whatever
			// stream was opened.
			return false;
		}finally{
			
			// Same close rule as in load: the outer stream closes the inner one, and a close
			// failure is only logged, so true can still be returned.
			if(oos != null){
				try{
					oos.close();
				}catch(IOException e){
					log.error("Failed to close user context output stream for " + userName, e);
				}
			}else if(fos != null){
				try{
					fos.close();
				}catch(IOException e){
					log.error("Failed to close user context output stream for " + userName, e);
				}
			}
			
		}
		
		return true;
	}
	
	/**
	 * Adds associated user group to this persistent user context.
	 * 
	 * @param groupName Group name to add to associated set.
	 */
	public void addAssociatedGroup(String groupName){
		// Duplicate names are dropped by the set.
		associatedGroups.add(groupName);
	}
	
	/**
	 * Adds administered user group to this persistent user context.
	 * 
	 * @param groupName Group name to add to administered set.
	 */
	public void addAdministeredGroups(String groupName){
		administeredGroups.add(groupName);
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
