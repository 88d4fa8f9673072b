/*
 * Creates a new security user or updates an existing one from the properties of an "EditUsers"
 * message. messageArrived checks the request, that security is enabled and that the username is
 * valid, then looks the name up through WebSecurityManager to choose between create and update. On
 * update, a blank password, display name or policy, and a missing group list, keep the stored
 * values. Group lists are merged with groups from ZalmerioSecurityHelper.getNonAdministeredGroups,
 * an audit record is written, then the user is filled and saved. Failures go to the inherited
 * responseMessage and log, and any exception is caught and reported the same way.
 */
package zalmerio.eye.messaging.consumers.admin.security;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityHelper;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.WebUtil;

public class SecurityUsersConsumerHandler extends ZalmerioMessageConsumerHandler {
	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		
		if (!verify(message, "EditUsers"))
			return;
		
		
		try {
			// When security is off nothing is looked up or changed; the caller only gets the
			// error.
			if (!ZalmerioSecurityManager.getInstance().isEnabled())
			{
				responseMessage.setError("Unable to add user. Security is disable.");
				log.error("Unable to add user. Security is disable.");
				return;
			}
			
			WebSecurityManager manager = WebSecurityManager.getInstance();
			
			SiteManagment.getInstance();
			SiteAdministrator admin = SiteManagment.getAdminInstance();
			admin.getServerAdministrator();
			
			UserSecurity security = getUser(message);
			UserContext userContext = getUserContext(security);
			String username = message.getProperty("name");
				
			ZalmerioUser user = null;
				
			// Trimming only for the test rejects whitespace-only names, but the untrimmed username
			// is what gets looked up and stored.
			if (username == null || username.trim().equals("")) {
				responseMessage.setError("No Username was supplied.");
				log.error("Security Users: no username was supplied");
				return;
			}

			/* Check correct format of username */ 
			if (WebUtil.isContainSpecialCharecter(username)) {
				responseMessage.setError("The following charecters are prohibited in the user name field: " + WebUtil.getSpecialCharectersList());
				return ;
			}

			// A found user switches the handler into update mode; the "override" property defaults
			// to false, so an existing name is rejected unless override is set.
			user = manager.getUser(security, username);
			if (user != null)
			{
				boolean override = message.getProperty("override", false);
				if (!override)
				{
					responseMessage.setError("A user with the same username already exists. user=" + username);
					return;
				}
			}
			// The group-name clash is only checked for new users, so an overriding update skips
			// it.
			if (user == null && manager.getGroup(security, username) != null)
			{
				responseMessage.setError("A group with the same name already exists. user=" + username);
				return;
			}
			
			// Check password
			String password = message.getProperty("userPassword");
			// A null password handed to setUser marks an update that keeps the old password; a new
			// user must supply one.
			if (password == null || password.trim().equals("")) {
			
				if (user == null)
				{
					responseMessage.setError("No Password was supplied for user " + username);
					return ;
				}
				else
				{
					password = null; //keep the existing password - do not change it.
				}
			}
			else
			{
				password = password.trim();
			}
				
			// Check Display Name
			String displayName = message.getProperty("displayName");
			if (displayName == null || displayName.trim().equals("")) {
				if (user == null)
				{
					responseMessage.setError("No Display Name was supplied.");
					return ;
				}
				else
				{
					displayName = user.getDisplayName(); //keep the existing display name - do not change it.
				}
			}
			else
			{
				displayName = displayName.trim();
			}
			
			// Always empty, so fillGroupMemberParameters always receives no notification
			// addresses.
			String notificationEmailAddresses = "";
			
			// Update the group list
			String asscociatedAttStr = message.getProperty("selectedGroupsList");
			String [] asscociatedAtt = null;
			// The list is rebuilt only for a new user or when the property is present; an update
			// without it leaves asscociatedAtt null. Example: "a;b" gives ["a","b"], and "" gives
			// an empty array.
			if ( user==null || asscociatedAttStr != null)
			{
				asscociatedAtt = (asscociatedAttStr == null || asscociatedAttStr.length() == 0) ? new String[0] : asscociatedAttStr.split(";");
			
				if (user != null) //copy also group that this user associated do them and this user is not a manager/admin of 
				{
					// Merging through a HashSet drops duplicates, so a selected group that is also
					// in this collection appears once, in no fixed order.
					Collection col = ZalmerioSecurityHelper.getNonAdministeredGroups(security, user.getAssociatedGroups());
					if (col != null && col.size() > 0)
					{
						HashSet<String> set = new HashSet<String>();
						for (int i=0; asscociatedAtt != null && i < asscociatedAtt.length;i++)
						{
							set.add(asscociatedAtt[i]);
						}
					
						Iterator<ZalmerioGroup> it = col.iterator();
						while (it.hasNext())
						{
							ZalmerioGroup group = it.next();
							set.add(group.getName());
						}
						
						asscociatedAtt = set.toArray(new String[set.size()]);
					}
					
				}
				
				// A new user with no groups, or an update whose list ends empty, is placed in
				// "all".
				if (asscociatedAtt.length == 0) {
					asscociatedAtt = new String[] {"all"};
				}
			}

				//Update Administrators /managers attributes
			String selectedAdminAttStr = message.getProperty("selectedAdministeredGroupsList");
			String [] administeredAtt = null;
			if ( user==null || selectedAdminAttStr != null)
			{
				administeredAtt = (selectedAdminAttStr == null || selectedAdminAttStr.length() == 0) ? new String[0] : selectedAdminAttStr.split(";");
				
				//now add also the groups that this user administers but from containers that this user not in
				if (user != null) //copy also group that this user associated do them and this user is not a manager/admin of 
				{
					Collection col = ZalmerioSecurityHelper.getNonAdministeredGroups(security, user.getAdministeredGroups());
					if (col != null && col.size() > 0)
					{
						HashSet set = new HashSet();
						for (int i=0; administeredAtt != null && i < administeredAtt.length;i++)
						{
							set.add(administeredAtt[i]);
						}
					
						Iterator it = col.iterator();
						while (it.hasNext())
						{
							ZalmerioGroup group  = (ZalmerioGroup)it.next();
							set.add(group.getName());
						}
						
						administeredAtt = (String[])set.toArray(new String[set.size()]);
					}
										
				}
					
				// Unlike the associated list, an empty administered list gets no default and stays
				// empty.
				if (administeredAtt == null || administeredAtt.length == 0) {
					administeredAtt = new String[0];
				}
			}

			String policy = message.getProperty("userPolicy");
			// On update a blank policy falls back to the stored policy's name, or null if it has
			// none; on create a blank policy stays null.
			if (user != null&& (policy == null || policy.length() == 0)) { //if user is null and policy is not supplied than it will remain null
					policy = (user.getPolicy() == null)?null:user.getPolicy().getName();
			} else if (policy == null || policy.length() == 0){
					policy = null;
			}
			
			if (user == null)
			{
				user = new ZalmerioUser();
			}

			// The audit entry is written before the user is saved, so it is recorded even if
			// fillGroupMemberParameters or setUser then throws.
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL , userContext, "CHANGE", "edit user settings", "SECURITY", "edit user settings " + username);
			manager.fillGroupMemberParameters(user, 
												username, 
												displayName, 
												notificationEmailAddresses, 
												asscociatedAtt, 
												administeredAtt, 
												policy); 
			manager.setUser(security, user, password);
			
		}
		catch (Exception e)
		{
			// Any failure in the steps above, including lookups and saving, ends here, and the
			// message's error properties go into both the log and the response.
			log.error("Failed to add security user for message " + getErrorProperties(message) ,e);
			responseMessage.setError("Failed to add security user for message " + getErrorProperties(message), e);
		}
	}
}
