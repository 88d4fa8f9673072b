/*
 * Answers access questions for one signed-in user and holds that user's session tokens. Most
 * checks look an object up through a singleton manager, take its ModuleMemberPermissions and pass
 * them to isVisible or isEditable. Those two grant admins everything, treat null permissions as
 * open, and otherwise expand the listed member and group names through the security manager and
 * look for the current user. isHavePermission works apart from them: it resolves named
 * permissions, with "," and "|" combinations, through the permission-group hierarchy. The
 * principal, the manager, a logout flag and JWT/CSRF strings are the shared state, and clone gives
 * each copy its own principal.
 */
package zalmerio.eye.security;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.config.image.ConfigurationImage;
import zalmerio.config.image.ConfigurationImageManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.admin.global.filters.FilterSet;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ExternalValidator;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.middleware.rest.security.JwtRequest;
import zalmerio.middleware.rest.security.ZalmerioJwtCreator;

public class UserSecurity implements Cloneable
{
	protected static final Logger log = Logger.getLogger(UserSecurity.class);

	/**
	 * Source of the user, validator and external validator; setUser can replace it, and most
	 * checks read the user through it on every call.
	 */
	protected SecurityPrincipal userPrincipal;

	/**
	 * Needed for token generation, which returns null without it, and for expanding group names
	 * into members in isVisible and isEditable.
	 */
	protected BaseSecurityManager manager;

	protected boolean showLogout=false;
	
	/**
	 * Filled only when a constructor is called with generateToken true or when setJwtToken is
	 * called.
	 */
	private String jwtToken;
	/**
	 * Only stored and returned here; nothing in this class creates or checks it.
	 */
	private String csrfToken = null;
	
	/**
	 * Permission names that isHavePermission refuses to any non-admin, even one holding them
	 * directly or through a group.
	 */
	private static Set adminPerms = new HashSet();
	static
	{
		adminPerms.add("EditUsers");
		adminPerms.add("EditGroups");
		adminPerms.add("EditPolicies");
	}
	
	/**
	 * Builds the object without generating a JWT, so getJwtToken returns null until setJwtToken is
	 * called.
	 */
	public UserSecurity(SecurityPrincipal user, BaseSecurityManager manager)
	{
		init(user, manager, false);
	}
	
	public UserSecurity(SecurityPrincipal user, BaseSecurityManager manager, boolean generateToken)
	{		
		init(user, manager, generateToken);
	}

	/**
	 * The user is set before the token is made because generateToken reads the principal's name,
	 * and the manager is set first because generateToken returns null while it is null.
	 */
	private void init(SecurityPrincipal user, BaseSecurityManager manager, boolean generateToken) {
		setUser(user);
		this.manager=manager;
		
//		set jwt token
		if(generateToken)setJwtToken(this.generateToken());
	}

	
	/**
	 * The expiry comes from "rest.jwt.token.exp", defaulting to 12*60*60*1000 = 43,200,000, which
	 * is twelve hours in milliseconds. Each call uses a fresh random UUID together with the fixed
	 * "ZalmeRio" string and the principal's name. Needs a non-null principal.
	 */
	private String generateToken() {
		
		if(manager!=null) {
			final ZalmerioJwtCreator jwtCreator = ZalmerioJwtCreator.getInstance();
			final long expTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("rest.jwt.token.exp", 12 * 60 * 60 * 1000L);
			final JwtRequest jwtRequest = new JwtRequest(UUID.randomUUID().toString(), "ZalmeRio", this.userPrincipal.getName());
			
			return jwtCreator.createJWT(jwtRequest, expTime);
			
		}
		
		return null;
	}

	public void setUser(SecurityPrincipal user)
	{
		this.userPrincipal=user;
	}

	public ZalmerioUser getUser()
	{
		if(userPrincipal!=null)
		return userPrincipal.getUser();
		return null;
	}
	
	public Validator getValidator() {
		
		if(userPrincipal!=null) return userPrincipal.getValidator();
		return null;
	}
	
	public boolean isAdmin()
	{
		return getUser()!=null&&getUser().isAdmin();
	}
	/**
	 * No principal means invalid, but a principal with no validator counts as valid.
	 */
	public boolean isValid()
	{
		if(userPrincipal!=null)
		{
			Validator validator=userPrincipal.getValidator();
			
			if(validator!=null)
			return validator.isValid();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true when there is no external validator, which includes the case of no principal at
	 * all.
	 */
	public boolean isExternalValid()
	{
			Validator externalValidator=getExternalValidator();
			
			if(externalValidator!=null)
			return externalValidator.isValid();
			
			return true;
	}
	
	/**
	 * Expects a non-null principal. Admin status comes from the user's own flag or, when
	 * "zalmerio.eye.security.enableAdministeredGroups" is on, from administering at least one
	 * group, and an admin passes every check. For everyone else the name "admin" is refused, while
	 * a null or empty permission is granted.
	 */
	public boolean isHavePermission(String permission)
	{
		final ZalmerioUser user = userPrincipal.getUser();
		if(user==null) return false;
		
		final HashSet groups = new HashSet(user.getAdministeredGroups());
		groups.addAll(user.getAssociatedGroups());
		
		boolean isAdmin = user.isAdmin();
		if(!isAdmin){
			boolean enableAdministeredGroups = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.enableAdministeredGroups", false);
			if(enableAdministeredGroups){
				Collection administeredGroups = ZalmerioSecurityHelper.getGroupsCollectionFromUser(this);
				isAdmin = administeredGroups != null && administeredGroups.size() > 0;
			}
		}
		
		if(isAdmin) return true;
		
		if(permission!=null&&permission.equals("admin")) {
			return false;
		}
		
		boolean result = false;
		if(permission!=null&&permission.length()>0)
		{
			
			// Example: "A,B|C" splits into the alternatives "A,B" and "C". The first passes only
			// if both A and B pass. If it fails, "C" is tried, and the loop stops at the first
			// alternative that passes.
			if(permission.indexOf(",")>=0 || permission.indexOf("|")>= 0)
			{
				// "|" separates alternatives, "," separates permissions that are all required
				String[] permsOr = permission.split("[|]");
				if(permsOr!=null&&permsOr.length>0)
				{
					for(int j = 0; result == false && j < permsOr.length;j++) {
					
					String[] perms=permsOr[j].split(",");
				if(perms!=null&&perms.length>0)
				{
					result=true;
					// The loop condition ends the scan as soon as one required permission fails,
					// so the continue after an admin-only name also exits the loop.
					for(int i=0;result&&i<perms.length;i++)
					{
						if(!isAdmin&&adminPerms.contains(perms[i])) {
							result=false;
							continue;
						}
						ZalmerioSecurityManager.ZalmerioPermissionGroup permissionGroup = ZalmerioSecurityManager.getInstance().getPermissionGroupByName(perms[i]);
						// Walks from the named group up through its parents and stops at the first
						// group the user holds. A name with no matching group never enters the
						// loop.
						while(permissionGroup != null)
						{
							result = userPrincipal.getUser().isHavePermission(permissionGroup.getName());
							if(result) break;
							permissionGroup = permissionGroup.getParent();
						}
					}
				}
					}
				}
			}
			else
			{
				// A single name with no "," or "|": admin-only names fail straight away, and an
				// unknown group name leaves the result false.
				if(!isAdmin&&adminPerms.contains(permission)) return false;
				ZalmerioSecurityManager.ZalmerioPermissionGroup permissionGroup = ZalmerioSecurityManager.getInstance().getPermissionGroupByName(permission);
				while(permissionGroup != null)
				{
					result = userPrincipal.getUser().isHavePermission(permissionGroup.getName());
					if(result) break;
					permissionGroup = permissionGroup.getParent();
				}
				
			}
		}
		else
		result=true;
		return result;
	}
	
	public boolean isModuleMemberVisible(String id)
	{
		return isModuleMemberVisible(id, null);
	}
	
	/**
	 * Where the caller passes a map of id to ModuleMemberPermissions, that map is tried first and
	 * the site lookup is used only when the id is missing. When module-member permissions are
	 * switched off, every id is visible. Any exception is logged and reported as not visible.
	 */
	public boolean isModuleMemberVisible(String id, HashMap modulePermissions)
	{
		try
		{
			if(SiteManagment.getInstance().isModuleMembersPermissionsUsed())
			{
				ModuleMemberPermissions permissions=null;
				if(modulePermissions!=null) permissions=(ModuleMemberPermissions)modulePermissions.get(id);
				if(permissions==null)
				{
					permissions=SiteManagment.getInstance().getModuleMemberPermissions(id, modulePermissions, true);
				}
				
				return isVisible(permissions);
				
			}
			else
			{
				return true;
			}
		}
		catch(Exception e)
		{
			log.error("Failed to check if module member is visible, id: "+id, e);
		}
		
		return false;
	}
	
	/**
	 * A null member is refused only while module-member permissions are in use, and counts as
	 * visible when they are off.
	 */
	public boolean isModuleMemberVisible(ModuleMember moduleMember)
	{
		try
		{
			if(SiteManagment.getInstance().isModuleMembersPermissionsUsed())
			{
				if(moduleMember==null) return false;
				ModuleMemberPermissions permissions=SiteManagment.getInstance().getModuleMemberPermissions(moduleMember);
				return isVisible(permissions);
			}
			else
			{
				return true;
			}
		}
		catch(Exception e)
		{
			log.error("Failed to check if module member is visible, name: "+moduleMember.getName()+", id: "+ moduleMember.getId(), e);
		}
		
		return false;
	}
	
	public boolean isModuleMemberEditable(String id)
	{
		try
		{
			if(SiteManagment.getInstance().isModuleMembersPermissionsUsed())
			{
				ModuleMemberPermissions permissions=SiteManagment.getInstance().getModuleMemberPermissions(id);
				return isEditable(permissions);
			}
			else
			{
				return true;
			}
		}
		catch(Exception e)
		{
			log.error("Failed to check if module member is editable, id: "+id,e);
		}
		
		return false;
	}
	
	/**
	 * Unlike the visibility overload, a null member is refused before the feature flag is read.
	 */
	public boolean isModuleMemberEditable(ModuleMember moduleMember)
	{
		if(moduleMember==null) return false;
		try
		{
			if(SiteManagment.getInstance().isModuleMembersPermissionsUsed())
			{
				ModuleMemberPermissions permissions=SiteManagment.getInstance().getModuleMemberPermissions(moduleMember);
				return isEditable(permissions);
			}
			else
			{
				return true;
			}
		}
		catch(Exception e)
		{
			log.error("Failed to check if module member is editable, name: "+moduleMember.getName()+", id: "+ moduleMember.getId(),e);
		}
		
		return false;
	}

	public boolean isVisible(ModuleMemberPermissions permissions){
		return isVisible(permissions, false);
	}
	/**
	 * Edit members also count as viewers: the two name lists are joined, expanded through the
	 * manager into users, and searched for the current user. Example: edit list {"ops"}, view list
	 * {} and a user in group ops gives true. With ignoreEmptyPermissions, an empty permission set
	 * is open like a null one. Any exception gives false.
	 */
	public boolean isVisible(ModuleMemberPermissions permissions, boolean ignoreEmptyPermissions)
	{
          try{
               if(getUser()!=null&&getUser().isAdmin()) return true;
               if (permissions == null || (ignoreEmptyPermissions && permissions.isEmpty())) {
                    return true;
               }
               Collection col=permissions.getEditMembers();
               col.addAll(permissions.getViewMembers());
               col = manager.getGroupsMembersByNames(col, true);       
               return col.contains(getUser());
          }catch(Exception e){
               log.error("Failed to check if module member permissions is visible",e);
          }
          return false;
	}
	public boolean isEditable(ModuleMemberPermissions permissions){
		return isEditable(permissions, false);
	}
	/**
	 * Same rules as isVisible, but only edit members are expanded and checked.
	 */
	public boolean isEditable(ModuleMemberPermissions permissions, boolean ignoreEmptyPermissions)
	{
          try{
               if(getUser()!=null&&getUser().isAdmin()) return true;
               if (permissions == null || (ignoreEmptyPermissions && permissions.isEmpty())) {
                    return true;
               }
               Collection col=permissions.getEditMembers();
               col = manager.getGroupsMembersByNames(col, true);       
               return col.contains(getUser());
          }catch(Exception e){
               log.error("Failed to check if module member permission is editable",e);
          }
          
          return false;
	}
	
	
	/**
	 * Node permissions come from the site manager and then follow the usual rules, so a null
	 * result from that lookup makes the node visible.
	 */
	public boolean isVisible(ZalmerioNode node)
	{
		try
		{
			ModuleMemberPermissions permissions=SiteManagment.getInstance().getZalmerioNodePermissions(node);
			return isVisible(permissions);
		}
		catch(Exception e)
		{
			log.error("Failed to check if zalmerio node is visible", e);
		}
		
		return false;
	}
	
	public boolean isEditable(ZalmerioNode node)
	{
		try
		{
			ModuleMemberPermissions permissions=SiteManagment.getInstance().getZalmerioNodePermissions(node);
			return isEditable(permissions);
		}
		catch(Exception e)
		{
			log.error("Failed to check if zalmerio node is editable", e);
		}
		
		return false;
	}
	
	
	/**
	 * A verifier missing from the cache is treated as not visible.
	 */
	public boolean isVerifierVisible(String id)
	{
		try
		{
			Verifier ver = SiteManagment.getInstance().getVerifierManager().getVerifierFromCache(id);
			if(ver==null) return false;
			return isVerifierVisible(ver);
			
		}
		catch (Exception e) {
			log.error("Failed to check if verifier is visible", e);
					}
		
		return false;
		
	}
	
	/**
	 * Each verifier type first gets a result from what it reads: a log verifier from its log, a
	 * search verifier from any of the logs its query touches, and a multi-verifier from any of its
	 * child verifiers. Any other type starts at false. The owner of a search verifier always
	 * passes. Everyone else must also pass the verifier's own permissions.
	 */
	public boolean isVerifierVisible(Verifier ver){
		boolean result = false;
		try{
			boolean isOwner=false ;
			if(ver instanceof LogVerifier)
			{
				result = isModuleMemberVisible(((LogVerifier)ver).getLogId());
			}
			else if (ver instanceof SearchVerifier)
			{
				String  searchQuery = ((SearchVerifier)ver).getSearchQuery();
				String owner = ((SearchVerifier)ver).getOwner();
				UserContext userContext = null;
				if(owner != null && owner.length() > 0)
				{
					// The query is parsed in the owner's user context, so log names resolve as the
					// owner would see them. Without an owner the context stays null.
					userContext = UserContextManager.getInstance().getUserContext(owner);
					isOwner = getUser() != null && getUser().getName().equals(owner);
				}	
				
				SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
				
				if(response != null)
				{
					List logIds = new ArrayList();
					
					HashMap sourcesToQueries = response.getSourcesToQueries();
					String allQuery = response.getAllQuery();
					
					boolean hasSourceQueries = false;
					
					if(sourcesToQueries != null && sourcesToQueries.size() > 0)
					{
						// Keys of the per-source map are the logs the query names explicitly.
						logIds.addAll(sourcesToQueries.keySet());
						hasSourceQueries = true;
					}
					
					// A query over all sources, or one naming no source, can read every log
					// browser in the context, so all of them are added to the candidates.
					if((allQuery != null && allQuery.length() > 0) || !hasSourceQueries)
					{
						ModuleMember[] logIdsArr = SiteManagment.getInstance().getAllLogBrowsersIds(userContext, false);	
						for(int i = 0; i < logIdsArr.length; i++)
						{
							logIds.add(logIdsArr[i]);
						}
					}
					
					// The list mixes String keys and ModuleMember objects, so each entry is turned
					// into an id. A single visible log is enough.
					for(int i = 0; i < logIds.size(); i++)
					{
						String logId = null;
						Object obj = logIds.get(i);
						
						if(obj instanceof String)logId = (String)obj;
						else if(obj instanceof ModuleMember) logId = ((ModuleMember)obj).getId();
						
						if(logId != null && isModuleMemberVisible(logId)){
							result=true;
							break;
						}
					}
				}
			}
			else if(ver instanceof MultiVerifier) {
				String[] ids = ((MultiVerifier)ver).getVerifiersIds();
				int n = ids.length;
				
				for(int i=0; i<n;i++) {
					if(isVerifierVisible(ids[i])) {
						result=true;
						break;
					}
				}
				
				// A multi-verifier with no children counts as visible, and still needs its own
				// permissions below.
				if(n==0) result = true;
			}
			
			// Ownership skips the verifier's own permission check and overrides a false result
			// from the log checks.
			if(isOwner) result=true;
			else
			{
				
				ModuleMemberPermissions permissions=SiteManagment.getInstance().getVerifierManager().getVerifierPermissions(ver.getId());
				result=result&&isVisible(permissions);
			}
			
		}catch(Exception e){
			log.error("Failed to check if verifier is visible", e);
		}
		
		return result;
		
	}
	/**
	 * Works like isVerifierVisible but with the edit checks, and looks the verifier up itself. An
	 * id missing from the cache matches no type and so yields false. The verifier's own
	 * permissions are fetched by the given id.
	 */
	public boolean isVerifierEditable(String id)
	{
		boolean result = false;
		try{
			boolean isOwner=false ;
			Verifier ver = SiteManagment.getInstance().getVerifierManager().getVerifierFromCache(id);
			if(ver instanceof LogVerifier)
			{
				result = isModuleMemberEditable(((LogVerifier)ver).getLogId());
			}
			else if (ver instanceof SearchVerifier)
			{
				String  searchQuery = ((SearchVerifier)ver).getSearchQuery();
				String owner = ((SearchVerifier)ver).getOwner();
				UserContext userContext = null;
				if(owner != null && owner.length() > 0)
				{
					userContext = UserContextManager.getInstance().getUserContext(owner);
					isOwner = getUser() != null && getUser().getName().equals(owner);
				}	
				
				SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
				
				if(response != null)
				{
					List logIds = new ArrayList();
					
					HashMap sourcesToQueries = response.getSourcesToQueries();
					String allQuery = response.getAllQuery();
					
					boolean hasSourceQueries = false;
					
					if(sourcesToQueries != null && sourcesToQueries.size() > 0)
					{
						logIds.addAll(sourcesToQueries.keySet());
						hasSourceQueries = true;
					}
					
					if((allQuery != null && allQuery.length() > 0) || !hasSourceQueries)
					{
						ModuleMember[] logIdsArr = SiteManagment.getInstance().getAllLogBrowsersIds(userContext, false);	
						for(int i = 0; i < logIdsArr.length; i++)
						{
							logIds.add(logIdsArr[i]);
						}
					}
					
					
					for(int i = 0; i < logIds.size(); i++)
					{
						String logId = null;
						Object obj = logIds.get(i);
						
						if(obj instanceof String)logId = (String)obj;
						else if(obj instanceof ModuleMember) logId = ((ModuleMember)obj).getId();
						
						if(logId != null &&isModuleMemberEditable(logId))
						{
							result = true;
							break;
						}
					}
				}
			}
			else if(ver instanceof MultiVerifier) {
				String[] ids = ((MultiVerifier)ver).getVerifiersIds();
				int n = ids.length;
				
				for(int i=0; i<n;i++) {
					if(isVerifierEditable(ids[i])) {
						result=true;
						break;
					}
				}
				
				if(n==0) result = true;
			}
			
			if(isOwner) result=true;
			else
			{
				ModuleMemberPermissions permissions=SiteManagment.getInstance().getVerifierManager().getVerifierPermissions(id);
				result=result&&isEditable(permissions);
			}
			
		}catch(Exception e){
			log.error("Failed to check if verifier is editable", e);
		}
		
		return result;
	}
	
	/**
	 * System accounts are visible only to admins, whatever their permissions say. An unknown id
	 * gives false.
	 */
	public boolean isAccountVisible(String id)
	{
		final Account acc = AddressBook.getInstance().getAccountById(id);
		if(acc!=null) 
		{
			if(acc.isSystemAccount()) return this.isAdmin();			
			final ModuleMemberPermissions perms = acc.getPermissions();
			return isVisible(perms);
		}
		
		return false;
	}
	
	
	public boolean isAccountEditable(String id)
	{
		final Account acc = AddressBook.getInstance().getAccountById(id);
		if(acc!=null) 
		{
			if(acc.isSystemAccount()) return this.isAdmin();
			final ModuleMemberPermissions perms = acc.getPermissions();
			return isEditable(perms);
		}
		
		return false;
	}

	
	/**
	 * An unknown task id gives false. A known task with null permissions is visible to everyone.
	 */
	public boolean isTaskVisible(String id)
	{
		final XpoTaskManager taskMgr = XpoTaskManager.getInstance();
		final XpoTask task = taskMgr.getXpoTaskById(id);
		if(task!=null)
		{
			final ModuleMemberPermissions perms = task.getPermissions();
			return isVisible(perms);
		}
		
		return false;
	}
	
	public boolean isTaskEditable(String id)
	{
		final XpoTaskManager taskMgr = XpoTaskManager.getInstance();
		final XpoTask task = taskMgr.getXpoTaskById(id);
		if(task!=null)
		{
			final ModuleMemberPermissions perms = task.getPermissions();
			return isEditable(perms);
		}
		
		return false;
	}

	/**
	 * Jobs are scheduled operations looked up through the scheduling manager. An unknown id gives
	 * false.
	 */
	public boolean isJobVisible(String id)
	{
		final SchedulingMgr schMgr = ZalmeRioScheduleFactory.getSchdulingManager();
		XpoScheduledOperation schedOp = schMgr.getScheduedOp(id);
		if(schedOp!=null)
		{
			ModuleMemberPermissions perms = schedOp.getPermissions();
			return isVisible(perms);
		}
		
		return false;
	}
	
	public boolean isJobEditable(String id)
	{
		final SchedulingMgr schMgr = ZalmeRioScheduleFactory.getSchdulingManager();
		XpoScheduledOperation schedOp = schMgr.getScheduedOp(id);
		if(schedOp!=null)
		{
			ModuleMemberPermissions perms = schedOp.getPermissions();
			return isEditable(perms);
		}
		
		return false;
	}

	/**
	 * Errors from the template lookup are logged and treated as not visible.
	 */
	public boolean isTemplateVisible(String id)
	{
		try
		{
			final TemplateManager templateMgr = SiteManagment.getInstance().getTemplateManager();
			final Template template = templateMgr.getTemplateById(id);
			if(template == null) return false;
			final ModuleMemberPermissions perms = template.getPermissions();
			return isVisible(perms);
		}
		catch(Exception e)
		{
			log.error("Failed to check if tempalte is visible", e);
		}
		
		return false;
	}
	
	public boolean isTemplateEditable(String id)
	{
		try
		{
			final TemplateManager templateMgr = SiteManagment.getInstance().getTemplateManager();
			final Template template = templateMgr.getTemplateById(id);
			if(template == null) return false;
			final ModuleMemberPermissions perms = template.getPermissions();
			return isEditable(perms);
		}
		catch(Exception e)
		{
			log.error("Failed to check if tempalte is editable", e);
		}
		
		return false;
	}
	
	
	/**
	 * A null wizard gives false. Otherwise access depends only on the wizard's own permissions.
	 */
	public boolean isWizardVisible(WizardInfo wi)
	{
		try
		{
			if(wi == null) return false;
			final ModuleMemberPermissions perms = wi.getPermissions();
			return isVisible(perms);
		}
		catch(Exception e)
		{
			log.error("Failed to check if tempalte is editable", e);
		}
		
		return false;
	}

	public boolean isWizardEditable(WizardInfo wi)
	{
		try
		{
			if(wi == null) return false;
			final ModuleMemberPermissions perms = wi.getPermissions();
			return isEditable(perms);
		}
		catch(Exception e)
		{
			log.error("Failed to check if tempalte is editable", e);
		}
		
		return false;
	}
	
	public boolean isReportVisible(String id)
	{
		final ReportsManager reportMgr = ReportsManager.getInstance();
		final Report rep = reportMgr.getReportById(id);
		if(rep != null)
		{
			final ModuleMemberPermissions perms = rep.getPermissions();
			return isVisible(perms);
		}
		
		return false;
	}
	
	public boolean isReportEditable(String id)
	{
		final ReportsManager reportMgr = ReportsManager.getInstance();
		final Report rep = reportMgr.getReportById(id);
		if(rep != null)
		{
			final ModuleMemberPermissions perms = rep.getPermissions();
			return isEditable(perms);
		}
		
		return false;
	}
	
	
	public boolean isXplgNodeVisible(String id)
	{
		try
		{
			final CloudMgr cloudMgr = SiteManagment.getInstance().getCloudMgr();
			final XplgNode node = cloudMgr.getNodeById(id);
			if(node == null) return false;
			final ModuleMemberPermissions perms = node.getPermissions();
			return isVisible(perms);
		}
		catch(Exception e)
		{
			log.error("Failed to check if tempalte is editable", e);
		}
		
		return false;
	}
	
	public boolean isXplgNodeEditable(String id)
	{
		try
		{
			final CloudMgr cloudMgr = SiteManagment.getInstance().getCloudMgr();
			final XplgNode node = cloudMgr.getNodeById(id);
			if(node == null) return false;
			final ModuleMemberPermissions perms = node.getPermissions();
			return isEditable(perms);
		}
		catch(Exception e)
		{
			log.error("Failed to check if tempalte is editable", e);
		}
		
		return false;
	}
	
	
	public boolean isConfImageVisible(String id)
	{
		try
		{
			final ConfigurationImageManager confMgr = ConfigurationImageManager.getInstance();
			final ConfigurationImage confImage = confMgr.getConfigurationImageById(id);
			if(confImage == null) return false;
			final ModuleMemberPermissions perms = confImage.getPermissions();
			return isVisible(perms);
		}
		catch(Exception e)
		{
			log.error("Failed to check if tempalte is editable", e);
		}
		
		return false;
	}
	
	public boolean isConfImageEditable(String id)
	{
		try
		{
			final ConfigurationImageManager confMgr = ConfigurationImageManager.getInstance();
			final ConfigurationImage confImage = confMgr.getConfigurationImageById(id);
			if(confImage == null) return false;
			final ModuleMemberPermissions perms = confImage.getPermissions();
			return isEditable(perms);
		}
		catch(Exception e)
		{
			log.error("Failed to check if tempalte is editable", e);
		}
		
		return false;
	}
	
	
	
	/**
	 * When the global IGNORE_APPTAG_PERMISSION flag is set, every id passes without a lookup.
	 * Otherwise an empty permission set counts as open, because ignoreEmptyPermissions is true.
	 */
	public boolean isMetaDataVisible(String id)
	{
      if(MetaDataManager.IGNORE_APPTAG_PERMISSION) return true;
		try
		{
			final MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			final MetaData md = mdMgr.getMetaData(id, true);
			if(md == null) return false;
			final ModuleMemberPermissions perms = md.getPermissions();
			return isVisible(perms, true);
		}
		catch(Exception e)
		{
			log.error("Failed to check if meta data is visible", e);
		}
		
		return false;
	}
	
	/**
	 * Same short-cut and empty-set rule as isMetaDataVisible, applied to editing.
	 */
	public boolean isMetaDataEditable(String id)
	{
      if(MetaDataManager.IGNORE_APPTAG_PERMISSION) return true;

      try
		{
			final MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			final MetaData md = mdMgr.getMetaData(id, true);
			if(md == null) return false;
			final ModuleMemberPermissions perms = md.getPermissions();
			return isEditable(perms, true);
		}
		catch(Exception e)
		{
			log.error("Failed to check if meta data is editable", e);
		}
		
		return false;
	}
	
	
	/**
	 * There is no existence check here; if the manager returns null permissions, isVisible grants
	 * access.
	 */
	public boolean isEnvVariableVisible(String id)
	{
		final ZalmerioEnvironmentManager envMgr = ZalmerioEnvironmentManager.getInstance();
		ModuleMemberPermissions perms = envMgr.getEnvVarPermissions(id);
		return isVisible(perms);
	}
	
	public boolean isEnvVariableEditable(String id)
	{
		final ZalmerioEnvironmentManager envMgr = ZalmerioEnvironmentManager.getInstance();
		ModuleMemberPermissions perms = envMgr.getEnvVarPermissions(id);
		return isEditable(perms);
	}

	
	/**
	 * Permissions apply to a whole table by name. Null permissions from the manager make the table
	 * visible.
	 */
	public boolean isEnvironmentVariablesTableVisible(String tableName)
	{
		final ZalmerioEnvironmentManager envMgr = ZalmerioEnvironmentManager.getInstance();
		ModuleMemberPermissions perms = envMgr.getEnvironmentVariablesTablePermissions(tableName);
		return isVisible(perms);
	}
	
	public boolean isEnvironmentVariablesTableEditable(String tableName)
	{
		final ZalmerioEnvironmentManager envMgr = ZalmerioEnvironmentManager.getInstance();
		ModuleMemberPermissions perms = envMgr.getEnvironmentVariablesTablePermissions(tableName);
		return isEditable(perms);
	}
	
	
	/**
	 * A collection unit takes its access from the module member whose id
	 * ZalmerioCollectionAdminHelper derives from it. An unknown unit, or one with no such id,
	 * gives false.
	 */
	public boolean isCollectionUnitVisible(String id)
	{
		boolean result = false;
		
		final CollectionUnit cu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(id);
		if(cu!=null)
		{
			String lbmId = ZalmerioCollectionAdminHelper.getLbmId(cu);
			if(lbmId!=null)result = isModuleMemberVisible(lbmId);
            return result;
		}
		
		return result;
	}
	
	public boolean isCollectionUnitEditable(String id)
	{
		boolean result = false;
		
		final CollectionUnit cu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(id);
		if(cu!=null)
		{
			String lbmId = ZalmerioCollectionAdminHelper.getLbmId(cu);
			if(lbmId!=null)result = isModuleMemberEditable(lbmId);
            return result;
		}
		
		return result;
	}
	
	/**
	 * Permissions come from the metadata manager's apptag permissions under the
	 * "LogCollectionPolicy" type for this id.
	 */
	public boolean isLogCollectionPolicyVisible(String id) {
		return isVisible(SiteManagment.getInstance().getMetaDataMgr().getApptagsPermissions("LogCollectionPolicy", id, true, false));
	}

	public boolean isLogCollectionPolicyEditable(String id) {
		return isEditable(SiteManagment.getInstance().getMetaDataMgr().getApptagsPermissions("LogCollectionPolicy", id, true, false));
	}

	
	/**
	 * Only the default widgets view for the id is checked. When there is none, the result is
	 * false.
	 */
	public boolean isWidgetsViewVisible(String id)
	{
		final ZalmeRioWidgetsManager widgetsMgr = ZalmeRioWidgetsManager.getIntsance();
		final WidgetsView widgetsView = widgetsMgr.getDefaultWidgetsView(id);
		if(widgetsView!=null)
		{
			final ModuleMemberPermissions perms = widgetsView.getPermissions();
			return isVisible(perms);
		}
		
		return false;
	}

	public boolean isWidgetsViewEditable(String id)
	{
		final ZalmeRioWidgetsManager widgetsMgr = ZalmeRioWidgetsManager.getIntsance();
		final WidgetsView widgetsView = widgetsMgr.getDefaultWidgetsView(id);
		if(widgetsView!=null)
		{
			final ModuleMemberPermissions perms = widgetsView.getPermissions();
			return isEditable(perms);
		}
		
		return false;
	}
	
	
	
	/**
	 * An unknown deployment id gives false. A known one with null permissions is visible to
	 * everyone.
	 */
	public boolean isAppDeployVisible(String id)
	{
		final AppsManager appsMgr = AppsManager.getInstance();
		final AppDeploy appDeploy = appsMgr.getAppDeploy(id);
		if(appDeploy!=null)
		{
			final ModuleMemberPermissions perms = appDeploy.getPermissions();
			return isVisible(perms);
		}
		
		return false;
	}

	public boolean isAppDeployEditable(String id)
	{
		final AppsManager appsMgr = AppsManager.getInstance();
		final AppDeploy appDeploy = appsMgr.getAppDeploy(id);
		if(appDeploy!=null)
		{
			final ModuleMemberPermissions perms = appDeploy.getPermissions();
			return isEditable(perms);
		}
		
		return false;
	}
	
	
	/**
	 * Same pattern as the deployment checks, applied to application templates held by AppsManager.
	 */
	public boolean isAppTemplateVisible(String id)
	{
		final AppsManager appsMgr = AppsManager.getInstance();
		final AppTemplate appTemplate = appsMgr.getAppTemplate(id);
		if(appTemplate!=null)
		{
			final ModuleMemberPermissions perms = appTemplate.getPermissions();
			return isVisible(perms);
		}
		
		return false;
	}

	public boolean isAppTemplateEditable(String id)
	{
		final AppsManager appsMgr = AppsManager.getInstance();
		final AppTemplate appTemplate = appsMgr.getAppTemplate(id);
		if(appTemplate!=null)
		{
			final ModuleMemberPermissions perms = appTemplate.getPermissions();
			return isEditable(perms);
		}
		
		return false;
	}
	
	
	
	/**
	 * The saved search is passed in rather than looked up, so a null argument is the only
	 * not-found case.
	 */
	public boolean isSavedSearchVisible(SavedSearch savedSearch)
	{
		try
		{
			if(savedSearch == null) return false;
			final ModuleMemberPermissions perms = savedSearch.getPermissions();
			return isVisible(perms);
		}
		catch(Exception e)
		{
			log.error("Failed to check if saved search is editable", e);
		}
		
		return false;
	}

	public boolean isSavedSearchEditable(SavedSearch savedSearch)
	{
		try
		{
			if(savedSearch == null) return false;
			final ModuleMemberPermissions perms = savedSearch.getPermissions();
			return isEditable(perms);
		}
		catch(Exception e)
		{
			log.error("Failed to check if saved search is editable", e);
		}
		
		return false;
	}
	
	/**
	 * A null filter set gives false. Errors are logged and treated as no access.
	 */
	public boolean isGlobalFilterVisible(FilterSet globaFilter)
	{
		try
		{
			if(globaFilter == null) return false;
			final ModuleMemberPermissions perms = globaFilter.getPermissions();
			return isVisible(perms);
		}
		catch(Exception e)
		{
			log.error("Failed to check if global filter is editable", e);
		}
		
		return false;
	}

	public boolean isGlobalFilterEditable(FilterSet globaFilter)
	{
		try
		{
			if(globaFilter == null) return false;
			final ModuleMemberPermissions perms = globaFilter.getPermissions();
			return isEditable(perms);
		}
		catch(Exception e)
		{
			log.error("Failed to check if global filter is editable", e);
		}
		
		return false;
	}
	
	/**
	 * When the flag is set and "zalmerio.eye.security.displayLogoutRedirectUrl" is true, logout is
	 * shown only if "zalmerio.eye.security.logoutRedirectUrl" is non-empty. In every other case
	 * the stored flag is returned as is.
	 */
	public boolean isShowLogout() {
		if(showLogout) {
			boolean displayLogoutRedirectUrl = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.displayLogoutRedirectUrl", false);
			String logoutRedirectUrl = "";
			if(displayLogoutRedirectUrl) {
				logoutRedirectUrl = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.security.logoutRedirectUrl", "");
				return logoutRedirectUrl != null && logoutRedirectUrl.length() > 0;
			} 
			return showLogout;
		}
		return showLogout;
	}

	public void setShowLogout(boolean showLogout) {
		this.showLogout = showLogout;
	}

	public Validator getExternalValidator() {

		if(userPrincipal!=null) return userPrincipal.getExternalValidator();
		return null;
	}

	/**
	 * Has no effect when there is no principal.
	 */
	public void setExternalValidator(Validator externalValidator) {
		if(userPrincipal!=null)this.userPrincipal.setExternalValidator(externalValidator);
	}
	
	/**
	 * Returns a URL only when the external validator is an ExternalValidator. Otherwise it returns
	 * null.
	 */
	public String getExternalValidatorURL() {
		String result = null;
		final Validator extValidator = getExternalValidator();
		if(extValidator!=null&&extValidator instanceof ExternalValidator)
		{
			result=((ExternalValidator)extValidator).getValidationURL();
		}
		
		return result;
	}

		
	/**
	 * super.clone copies the manager, tokens and logout flag by reference, then the principal is
	 * replaced by its own clone, so setExternalValidator on the copy acts on that cloned
	 * principal. If super.clone throws, null is returned. If only the principal clone throws, the
	 * copy still points at the original principal.
	 */
	public Object clone()
	{
		UserSecurity userSecurity=null;
		
		try
		{
			userSecurity=(UserSecurity)super.clone();
			
			if(userPrincipal!=null)
				userSecurity.userPrincipal=(SecurityPrincipal)userPrincipal.clone();
		}
		catch(Exception e)
		{
			log.error("Failed to clone user security", e);
		}
		
		return userSecurity;
	}

	/**
	 * A null user is refused. A null or empty path is allowed. Any other path is decided by the
	 * user object.
	 */
	public boolean isHaveFSPathPermission(String path) {
		final ZalmerioUser user = userPrincipal.getUser();
		if(user==null) return false;
		
		boolean result = false;
		if(path!=null&&path.length()>0)
		{
			result = userPrincipal.getUser().isHaveFSPathPermission(path);
		}
		else
		{
			result=true;
		}
		return result;
	}
	
	/**
	 * Assumes both the principal and its user are non-null.
	 */
	public boolean hasFilesPatternsWhitelist() {
		return userPrincipal.getUser().hasFilesPatternsWhitelist();
	}

	public String getJwtToken() {
		return jwtToken;
	}

	public void setJwtToken(final String token) {
		this.jwtToken = token;
	}

	public String getCsrfToken() {
		return csrfToken;
	}

	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}
	
}
