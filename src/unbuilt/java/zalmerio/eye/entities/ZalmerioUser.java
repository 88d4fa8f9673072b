/*
 * A user principal whose type is "user", with an optional mail address and an administrator check
 * based on its groups.
 */
package zalmerio.eye.entities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class ZalmerioUser extends ZalmerioGroupMemberPrincipal {
	
	public final static String USER_TYPE="user";
	public final static String MAIL_ADDRESS_ATT = "mailAddress";
	protected String   mailAddress  =   null    ;

	public ZalmerioUser() {
		super();
	}
	
	public ZalmerioUser(String name) {
		super(name);
	}
	
	public ZalmerioUser(String name, String displayName) {
		super(name, displayName);
	}
	
	public ZalmerioUser(String name, String displayName, String description) {
		super(name, displayName, description);
	}
	
	
	@Override
	public String getType() {
		return USER_TYPE;
	}

	/**
	 * True if getAssociatedGroup("administrators") returns a group. Otherwise it merges associated
	 * and administered groups into one set, dropping duplicates, and returns true as soon as any
	 * non-null group reports isAdminGroup.
	 */
	public boolean isAdmin() {
		 if(getAssociatedGroup("administrators") != null){
			 return true;
		 }
		 Collection col = getAssociatedGroups();
		 HashSet groups=new HashSet(col);
		 groups.addAll(getAdministeredGroups());
		 Iterator it = groups.iterator();
		 while (it.hasNext())
		 {
			 ZalmerioGroup group=(ZalmerioGroup)it.next();
			 if(group != null && group.isAdminGroup()){
				 return true;
			 }
		 }
		return false;
	}
	
	public String getMailAddress(){
		return mailAddress;		
	}	
	public void setMailAddress(String mailAddress){
		this.mailAddress = mailAddress;	
	}
}
