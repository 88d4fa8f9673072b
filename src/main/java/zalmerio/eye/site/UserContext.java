/*
 * Decides, for one user session, whether that user may see or edit each kind of object: module
 * members, verifiers, reports, tasks, jobs, templates, saved searches, filters and others. Most of
 * these checks run the same steps. A null user allows everything; otherwise the user's admin flag
 * or the UserSecurity check for that object decides. Then, when shouldcheckMetaDatas is true, the
 * object's metadata must pass the include/exclude sets. Verifiers and reports also need their log
 * sources to be in includeMembersSet. The context also adds its date filter to filter collections,
 * caches saved searches by timestamp for background refresh, and can be deep-cloned per request.
 */
package zalmerio.eye.site;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.admin.global.filters.FilterSet;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.entities.ZalmerioGroupMemberPrincipal;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.LogAggReportGroup;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * clone copies the user, the include and exclude collections and the date filter, so a copy can be
 * narrowed without changing the session context it came from.
 */
public class UserContext implements Cloneable
{
	private static Logger log = Logger.getLogger(UserContext.class);
	public static final String NO_SECURITY_USER = "noSecurity";
    protected UserSecurity user;
    // id - name
    protected HashMap includeSet = new HashMap();
    /**
     * Metadata ids removed again after the include ids are expanded to their children in
     * metaDataOk.
     */
    protected HashSet excludeSet = new HashSet();
    /**
     * Module member ids (modules and logs) this context is limited to; an empty set means no limit
     * in isMemberInclude, isVerifierMemberInclude and isReportMemberInclude.
     */
    protected HashSet includeMembersSet = new HashSet();
    /**
     * When true, an empty includeSet lifts every metadata restriction. When false, an empty
     * includeSet no longer short-circuits metaDataOk, metaDatasOk or isEmptyIncludeSet.
     */
    protected boolean treatEmptyIncSetAsAll = true;
    /**
     * Template filter copied into collections by updateFilterCollection; null means collections
     * pass through unchanged.
     */
    protected DateFilter dateFilter;
    /**
     * Synced from the wrapped user in setUser. The module-member checks read this field, while
     * most other checks ask user.getUser().isAdmin() directly.
     */
    protected boolean admin = false;
    /**
     * Turned off for a moment by addIncludeMembersById, so a module's children can be listed
     * without being filtered by the set that is being built.
     */
    protected boolean checkIncludeMembersSet = true;
    protected String clientIp;
    protected String hostName;
    protected String sessionId;
    /**
     * Replaced as a whole object by updateSavedSearchesList, so a reader sees a list and its
     * timestamp from the same update.
     */
    protected SavedSearchesCache savedSearchesCache;
    /**
     * Handed out through getUserContextUpdaterLock; clones share this same object because clone
     * does not replace it.
     */
    protected Object userContextUpdaterLock = new Object();
    /**
     * Set by setIncludeSet when all included metadata share one time zone in apptags mode;
     * otherwise it keeps its earlier value.
     */
    protected String timeZoneId = null;
    
    public UserContext()
    {
    }
   
    /**
     * Without a UserSecurity every permission is granted; with one, the wrapped user's admin flag
     * overrides the named permission.
     */
    public boolean isHavePermission(String permission) {
    	if(user!=null) {
    		return user.getUser().isAdmin()||user.isHavePermission(permission);
    	}
    	return true;
    }
    
    /**
     * Used by shouldcheckMetaDatas: an empty include set counts as unrestricted only while
     * treatEmptyIncSetAsAll is true.
     */
    public boolean isEmptyIncludeSet()
    {
    	return treatEmptyIncSetAsAll && includeSet.isEmpty();
    }
    
    
    /**
     * Accepts a metadata item if its id is in the include ids expanded through getMetaDataChildren
     * and is not in excludeSet. The expansion is recomputed on every call. For example, if the
     * expansion holds B but excludeSet also holds B, B is rejected.
     */
    public boolean metaDataOk(MetaData meta){
    	
    	// This check comes before the null test, so an unrestricted context accepts even a null
    	// metadata item.
    	if((treatEmptyIncSetAsAll && includeSet.isEmpty())){
    		return true;		
    	}
    	
    	if(meta==null){
    		return false;
    	}
    	MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
    	HashSet set = metaDataMgr.getMetaDataChildren(includeSet.keySet(), true);
    	
    	return 
    	set.contains(meta.getId()) && !excludeSet.contains(meta.getId());
    }
    
    /**
     * Default form checks visibility of the metadata, not editability.
     */
    public boolean metaDatasOk(HashSet metaDatas)
    {
    	return metaDatasOk(metaDatas, true);
    	
    
    }
    /**
     * Any-match rule: returns true on the first metadata the user may see (or edit when
     * visibleOnly is false), and false for a null or empty set. For example, an object tagged X
     * and Y where only Y is visible passes.
     */
    public boolean metaDatasOk(HashSet metaDatas, boolean visibleOnly)
    {
        if (treatEmptyIncSetAsAll && includeSet.isEmpty())
            {
               return true;
            }
        else
        {
        	if(metaDatas==null){
        		return false;
        	}
        	MetaData md;
        	// The include/exclude test is applied through isMetaDataVisible/isMetaDataEditable, so
        	// the user's own metadata permissions are checked as well.
        	for (Iterator it=metaDatas.iterator();it.hasNext();)
        	{
        		md = (MetaData)it.next();
        		if(visibleOnly)
        		{
	        		if(isMetaDataVisible(md.getId()))
	        		{
	        			return true;
	        		}
        		}
        		else
        		{
        			if(isMetaDataEditable(md.getId()))
	        		{
	        			return true;
	        		}
        		}
        	}
        	return false;
        }
    }
    
      
    public boolean isModuleMemberVisible(String id)
    {
    	return isModuleMemberVisible(id, null);
    }
    
    /**
     * Three gates in order: membership in includeMembersSet, the user's own permission (admin flag
     * bypasses), then the object's metadata. Any exception becomes false. For example, if the
     * member lookup yields null, the getType call throws and the catch returns false.
     */
    public boolean isModuleMemberVisible(String id, HashMap modulePermissions)
    {
    	
        boolean result = true;
        try{
            //user part
			if(isCheckIncludeMembersSet() && !isMemberInclude(id))
			{
			    return false;
			}
			// No user leaves result true, so only the include-members gate and metadata can deny.
			if(user!=null)
			{
			    result = isAdmin() || user.isModuleMemberVisible(id, modulePermissions);
			}
			
			// Metadata is consulted only when the site has module member permissions in use,
			// besides the usual shouldcheckMetaDatas condition.
			if(result && shouldcheckMetaDatas() && SiteManagment.getInstance().isModuleMembersPermissionsUsed()) {
	        	ModuleMember mm = SiteManagment.getInstance().getModuleMember(id);
				// meta data
	        	HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(mm.getType(),id,true);
	
	        	result = metaDatasOk(mds);
	        }
        }
        catch(Exception e) {
        	result = false;
        }
        return result;
    }
    
    /**
     * Same gates as the id form but works from the member object, so no site lookup is needed; a
     * null member counts as visible.
     */
    public boolean isModuleMemberVisible(ModuleMember moduleMember)
    {
    	if(moduleMember==null){
    		return true;
    	}
    	
        boolean result = true;
        try{
        	String id = moduleMember.getId();
        //user part
			if(isCheckIncludeMembersSet() && !isMemberInclude(id))
			{
			    return false;
			}
			if(user!=null)
			{
			    result = isAdmin() || user.isModuleMemberVisible(moduleMember);
			}
			
			if(result && shouldcheckMetaDatas() && SiteManagment.getInstance().isModuleMembersPermissionsUsed()) {
	        
				// meta data
	        	HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(moduleMember.getType(),id,true);

	        	result = metaDatasOk(mds);
	        }
        }
        catch(Exception e) {
        	result = false;
        }
        return result;
    }
    
    
    /**
     * An empty set means no member restriction; otherwise the id must be listed exactly.
     */
    protected boolean isMemberInclude(String id)
    {
    	return includeMembersSet.isEmpty()||includeMembersSet.contains(id);
    }
    
    /**
     * Same gates as isModuleMemberVisible, but the metadata step asks for editability, so a user
     * who may only see a tag fails here.
     */
    public boolean isModuleMemberEditable(String id)
    {
    	
        boolean result = true;
        try{
        //user part
			if(isCheckIncludeMembersSet() && !isMemberInclude(id))
			{
			    return false;
			}
			if(user!=null)
			{
			    result = isAdmin() || user.isModuleMemberEditable(id);
			}
			
			if(result && shouldcheckMetaDatas() && SiteManagment.getInstance().isModuleMembersPermissionsUsed()) {
	        	ModuleMember mm = SiteManagment.getInstance().getModuleMember(id);
				// meta data
	        	HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(mm.getType(),id,true);
	        	result = metaDatasOk(mds, false);
	        }
        }
        catch(Exception e) {
        	result = false;
        }
        return result;
    }
    
    /**
     * A null member counts as editable, matching the visible form for objects.
     */
    public boolean isModuleMemberEditable(ModuleMember moduleMember)
    {
	    if(moduleMember==null){
			return true;
		}
    	
        boolean result = true;
        try{
        	String id = moduleMember.getId();
        //user part
			if(isCheckIncludeMembersSet() && !isMemberInclude(id))
			{
			    return false;
			}
			if(user!=null)
			{
			    result = isAdmin() || user.isModuleMemberEditable(moduleMember);
			}
			
			if(result && shouldcheckMetaDatas() && SiteManagment.getInstance().isModuleMembersPermissionsUsed()) {
	        
				// meta data
	        	HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType(moduleMember.getType(),id,true);
	        	
	        	result = metaDatasOk(mds, false);
	        }
        }
        catch(Exception e) {
        	result = false;
        }
        return result;
    }
    
    /**
     * These object-level checks have no metadata or include-members step; a null user allows
     * everything.
     */
    public boolean isVisible(ModuleMemberPermissions permissions)
    {
    	if(user!=null)
    	{
    	    return user.getUser().isAdmin() ||  user.isVisible(permissions);
    	}
	    return true;
    }
    
    public boolean isEditable(ModuleMemberPermissions permissions)
    {
    	if(user!=null)
    	{
    	    return user.getUser().isAdmin() ||  user.isEditable(permissions);
    	}
	    return true;
    }
    
    public boolean isVisible(ZalmerioNode node)
    {
    	if(user!=null)
    	{
    	    return user.getUser().isAdmin() ||  user.isVisible(node);
    	}
	    return true;
    }
    
    public boolean isEditable(ZalmerioNode node)
    {
    	if(user!=null)
    	{
    	    return user.getUser().isAdmin() ||  user.isEditable(node);
    	}
	    return true;
    }
    
    /**
     * Unlike module members, the include-members gate runs last and is skipped when isUserAdmin is
     * true, which counts a missing user as admin.
     */
    public boolean isVerifierVisible(String id) {
    	boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isVerifierVisible(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Verifier",id,true);
        	result = metaDatasOk(mds);
    	}
    	if(result && !isUserAdmin()) {
    		result = isVerifierMemberInclude(id);
    	}
    	return result;
    }
    
    /**
     * A null verifier is reported as not visible, unlike a null module member.
     */
    public boolean isVerifierVisible(Verifier ver) {
    	if(ver==null) {
    		return false;
    	}
    	return isVerifierVisible(ver.getId());
    }
    
    /**
     * Checks that every log a verifier reads from is in includeMembersSet. With the check turned
     * off or an empty set, everything passes. A missing verifier, an unknown verifier type or any
     * exception yields false.
     */
    protected boolean isVerifierMemberInclude(String id) {
    	if(!isCheckIncludeMembersSet() || includeMembersSet.isEmpty()) {
    		return true;
    	}
    	try{
	    	Verifier ver = VerifierManager.getInstance().getVerifierFromCache(id);
			if(ver!=null) {	
				// A log verifier passes only if its single log id is included; a verifier without
				// a log id fails.
				if(ver instanceof LogVerifier) {
		    		 String logId = ((LogVerifier)ver).getLogId();
		    		 if(logId!=null) {
		     			return includeMembersSet.contains(logId);
		     		}
			    	return false;
		    	}
		    	else if(ver instanceof SearchVerifier){
		    		String searchQuery = ((SearchVerifier)ver).getSearchQuery();
		    		String owner = ((SearchVerifier)ver).getOwner();
		    		UserContext userContext = null;
		    		if(owner!=null && owner.length()>0) {
		    			userContext = UserContextManager.getInstance().getUserContext(owner);
		    		}
		    		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
		    		if(response!=null) {
		    			List logIds = new ArrayList();
		    			HashMap sourcesToQueries = response.getSourcesToQueries();
		    			String allQuery = response.getAllQuery();
		    			boolean hasSourceQueries = false;
		    			if(sourcesToQueries!=null && sourcesToQueries.size()>0) {
		    				logIds.addAll(sourcesToQueries.keySet());
		    				hasSourceQueries = true;
		    			}
		    			// && binds tighter than ||, so the log browsers are added when the query
		    			// has an all-sources part or has no per-source parts at all. For example,
		    			// with include {L1,L2}, a query over L1 alone passes; adding an all part
		    			// when the owner also sees L3 makes it fail.
		    			if(allQuery!=null&&allQuery.length()>0 || !hasSourceQueries) {
		    				ModuleMember[] logIdsArr = SiteManagment.getInstance().getAllLogBrowsersIds(userContext, false);
		    				for(int i=0;i<logIdsArr.length;i++) {
		    					logIds.add(logIdsArr[i].getId());	
		    				}
		    			}
		    			String logId = null;
		    			// Fails on the first log not in includeMembersSet; reaching the end means
		    			// all were included, including the case of an empty list.
		    			for(int i=0;i<logIds.size();i++) {
		    				logId = (String)logIds.get(i);
		    				if(includeMembersSet.contains(logId)) {
		    					continue;
		    				}
		    				return false;
		    			}
		    			return true;
		    		}
		    		return false;
		    	}
	    		else if(ver instanceof MultiVerifier){
	    			String[] verifierIds = ((MultiVerifier)ver).getVerifiersIds();
	    			if(verifierIds!=null&&verifierIds.length>0) {
	    				for(int i=0;i<verifierIds.length;i++) {
	    					if(isVerifierMemberInclude(verifierIds[i])) {
	    						continue;
	    					}
	    					return false;
	    				}
	    				return true;
	    			}
	    			return false;
	    		}
				
			}
			
    	}
    	catch(Exception ex) {
    		
    	}
    	
    	// Reached for a missing verifier, an unrecognised type, or a swallowed exception.
    	return false;
    }
    
    /**
     * Mirrors isVerifierVisible, with an editability test in the metadata step and a four-argument
     * metadata lookup.
     */
    public boolean isVerifierEditable(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isVerifierEditable(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Verifier",id,true,true);
        	result = metaDatasOk(mds, false);
    	}
    	if(result && !isUserAdmin()) {
    		result = isVerifierMemberInclude(id);
    	}
    	return result;
    }
    
    public boolean isVerifierEditable(Verifier ver) {
    	if(ver==null) {
    		return false;
    	}
    	return isVerifierEditable(ver.getId());
    }
    
    /**
     * Accounts get the user and metadata steps but no include-members gate.
     */
    public boolean isAccountVisible(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isAccountVisible(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Account",id,true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isAccountEditable(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isAccountEditable(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Account",id,true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    /**
     * Reports add the include-members gate for non-admins, checked after the metadata step.
     */
    public boolean isReportVisible(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isReportVisible(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Report",id,true,false);
        	result = metaDatasOk(mds);
    	}
    	if(result && !isUserAdmin()) {
    		result = result && isReportMemberInclude(id);
    	}
    	return result;
    }
    
    public boolean isReportEditable(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isReportEditable(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Report",id,true,false);
        	result = metaDatasOk(mds, false);
    	}
    	if(result && !isUserAdmin()) {
    		result = result && isReportMemberInclude(id);
    	}
    	return result;
    }
    
    /**
     * A report passes if the member it is sourced by is included. A report group with no source
     * passes only if every report in it passes recursively, and an empty group fails. Any other
     * report without a source, a missing report or an exception yields false.
     */
    protected boolean isReportMemberInclude(String id) {
    	if(!isCheckIncludeMembersSet() || includeMembersSet.isEmpty()) {
    		return true;
    	}

    	try{
	    	Report rep = ReportsManager.getInstance().getReportById(id, true);
			if(rep!=null) {	
	    		String memId = rep.getSourceByElement();
	    		// The source member takes precedence: a group that also has a source is judged by
	    		// that source alone.
	    		if(memId!=null) {
	    			return includeMembersSet.contains(memId);
	    		}
	    		else if(rep instanceof LogAggReportGroup) {
	    			List reportIds = ((LogAggReportGroup)rep).getReportIds();
	    			if(reportIds!=null&&reportIds.size()>0) {
	    				for(int i=0;i<reportIds.size();i++) {
	    					if(isReportMemberInclude((String)reportIds.get(i))) {
	    						continue;
	    					}
	    					return false;
	    				}
	    				return true;
	    			}
	    			return false;
	    		}
	    		else {
	    			return false;
	    		}
			}
			
    	}
    	catch(Exception ex) {
    		
    	}
    	
    	return false;
    }
    
    /**
     * From here on, tasks, jobs, templates, wizards, nodes, config images, environment variables
     * and tables follow the account pattern, each with its own object type name for the metadata
     * lookup.
     */
    public boolean isTaskVisible(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isTaskVisible(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Task",id,true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isTaskEditable(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isTaskEditable(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Task",id,true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    /**
     * Jobs are tagged under the "Scheduler" object type, not "Job".
     */
    public boolean isJobVisible(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isJobVisible(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Scheduler",id,true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isJobEditable(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isJobEditable(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Scheduler",id,true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    public boolean isTemplateVisible(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isTemplateVisible(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Template",id,true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isTemplateEditable(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isTemplateEditable(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Template",id,true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    
    /**
     * wi must be non-null whenever the metadata step runs, since its id is read for the lookup.
     */
    public boolean isWizardVisible(WizardInfo wi) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isWizardVisible(wi);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Wizard",wi.getID(),true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isWizardEditable(WizardInfo wi) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isWizardEditable(wi);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Wizard",wi.getID(),true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    
    public boolean isXplgNodeVisible(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isXplgNodeVisible(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("XplgNode",id,true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isXplgNodeEditable(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isXplgNodeEditable(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("XplgNode",id,true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    public boolean isConfImageVisible(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isConfImageVisible(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("ConfigImage",id,true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isConfImageEditable(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isConfImageEditable(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("ConfigImage",id,true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    /**
     * If the id resolves to no metadata, the result from the user step stands instead of failing.
     */
    public boolean isMetaDataVisible(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isMetaDataVisible(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
    		MetaData md = mdMgr.getMetaData(id, true);
    		if(md != null)
    			result = metaDataOk(md);
    	}
    	return result;
    }
    
    /**
     * Editability of a metadata item uses the same include/exclude test as visibility; only the
     * user step differs.
     */
    public boolean isMetaDataEditable(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isMetaDataEditable(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
    		MetaData md = mdMgr.getMetaData(id, true);
    		if(md != null)
    			result = metaDataOk(md);
    	}
    	return result;
    }
    
    public boolean isEnvVariableVisible(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isEnvVariableVisible(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("envVariable",id,true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isEnvVariableEditable(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isEnvVariableEditable(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("envVariable",id,true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    public boolean isEnvironmentVariablesTableVisible(String tableName) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isEnvironmentVariablesTableVisible(tableName);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("environmentVariablesTable",tableName,true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isEnvironmentVariablesTableEditable(String tableName) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isEnvironmentVariablesTableEditable(tableName);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("environmentVariablesTable",tableName,true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    /**
     * The metadata step delegates to isModuleMemberEditable of the log manager linked to the unit,
     * so a unit with a linked member is shown only if that member is editable; without a link, the
     * user step decides.
     */
    public boolean isCollectionUnitVisible(CollectionUnit cu) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isCollectionUnitVisible(cu.getId());
    	}
    	if(result && shouldcheckMetaDatas()) {
    		String lbmId = ZalmerioCollectionAdminHelper.getLbmId(cu);
    		if(lbmId!=null) {
    			result = isModuleMemberEditable(lbmId);
    		}
    	}
    	return result;
    }
    
    public boolean isCollectionUnitEditable(CollectionUnit cu) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isCollectionUnitEditable(cu.getId());
    	}
    	if(result && shouldcheckMetaDatas()) {
    		String lbmId = ZalmerioCollectionAdminHelper.getLbmId(cu);
    		if(lbmId!=null) {
    			result = isModuleMemberEditable(lbmId);
    		}
    		
    	}
    	return result;
    }
    
    /**
     * Read once from configuration on the first policy check of this context and then reused. The
     * default, true, skips the metadata step for collection policies.
     */
    boolean ignoreCollectionPolicyIncludeSet = true;
    boolean needToCheckIgnoreCollectionPolicyIncludeSet = true;
    /**
     * The metadata step runs only when configuration sets ignoreCollectionPolicyIncludeSet to
     * false.
     */
    public boolean isLogCollectionPolicyVisible(LogCollectionPolicy policy) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isLogCollectionPolicyVisible(policy.getId());
    	}
    	if(needToCheckIgnoreCollectionPolicyIncludeSet)
    	{
            ignoreCollectionPolicyIncludeSet = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ignoreCollectionPolicyIncludeSet", true);	
    		
            needToCheckIgnoreCollectionPolicyIncludeSet = false;
    	}
    	if(!ignoreCollectionPolicyIncludeSet && result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("LogCollectionPolicy",policy.getId(),true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isLogCollectionPolicyEditable(LogCollectionPolicy policy) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isLogCollectionPolicyEditable(policy.getId());
    	}
    	if(needToCheckIgnoreCollectionPolicyIncludeSet)
    	{
            ignoreCollectionPolicyIncludeSet = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ignoreCollectionPolicyIncludeSet", true);	
    		
            needToCheckIgnoreCollectionPolicyIncludeSet = false;
    	}
    	if(!ignoreCollectionPolicyIncludeSet && result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("LogCollectionPolicy",policy.getId(),true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    public boolean isWidgetsViewVisible(String id)
    {
        boolean result = true;
        if(user != null) {
            result = user.getUser().isAdmin() || user.isWidgetsViewVisible(id);
        }
        if(result && shouldcheckMetaDatas()) {
            HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Widget", id, true,false);
            result = metaDatasOk(mds);
        }
        return result;
    }
    
    public boolean isWidgetsViewEditable(String id)
    {
    	boolean result = true;
        if(user != null) {
            result = user.getUser().isAdmin() || user.isWidgetsViewEditable(id);
        }
        if(result && shouldcheckMetaDatas()) {
            HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Widget", id, true,false);
            result = metaDatasOk(mds, false);
        }
        return result;
    }
    
    /**
     * Unlike the editable form, visibility of an app deployment has no metadata step.
     */
    public boolean isAppDeployVisible(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isAppDeployVisible(id);
    	}
    	return result;
    }
    
    public boolean isAppDeployEditable(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isAppDeployEditable(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("App",id,true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    /**
     * App templates and deployments share the "App" object type for metadata.
     */
    public boolean isAppTemplateVisible(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isAppTemplateVisible(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("App",id,true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isAppTemplateEditable(String id) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isAppTemplateEditable(id);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("App",id,true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    public boolean isSavedSearchVisible(SavedSearch savedSearch) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isSavedSearchVisible(savedSearch);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("SavedSearches",savedSearch.getId(),true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isSavedSearchEditable(SavedSearch savedSearch) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isSavedSearchEditable(savedSearch);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("SavedSearches",savedSearch.getId(),true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    public boolean isGlobalFilterVisible(FilterSet globalFilter) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isGlobalFilterVisible(globalFilter);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("GlobalFilter",globalFilter.id,true,false);
        	result = metaDatasOk(mds);
    	}
    	return result;
    }
    
    public boolean isGlobalFilterEditable(FilterSet globalFilter) {
        boolean result = true;
    	if(user!=null) {
    		result = user.getUser().isAdmin()||user.isGlobalFilterEditable(globalFilter);
    	}
    	if(result && shouldcheckMetaDatas()) {
    		HashSet mds = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("GlobalFilter",globalFilter.id,true,false);
        	result = metaDatasOk(mds, false);
    	}
    	return result;
    }
    
    public FilterCollection updateFilterCollection(LogBrowsingManager lbm,FilterCollection fc)
    {
    	return updateFilterCollection(lbm, fc, false);
    }
    
    /**
     * With no context date filter, fc is returned as given, null included. A null fc gives null
     * unless create is true; then a new "context_filter" collection is used directly. Otherwise
     * the caller's collection is cloned before it is changed.
     */
    public FilterCollection updateFilterCollection(LogBrowsingManager lbm,FilterCollection fc, boolean create)
    {
    	if(dateFilter == null) //no changes needed to be done
    		return fc;
    	
    	boolean doClone = true;
    	if(fc == null)
    	{
    		if(!create)
    		{
    			return null;
    		}
    		    		
    		fc = new FilterCollection();
    		fc.setId("context_filter");
    		fc.setName("Context");
    		doClone = false;
    	}
    	
    	FilterCollection result = doClone?(FilterCollection)fc.clone():fc;
    	// Marked transient so the filter added from the context is set apart from the user's own
    	// filters.
    	result.setTransientFilter(true);
    	List list = result.getByName("DateFilter");
    	
    	// An existing filter named DateFilter takes precedence; the context date only fills in
    	// when none is present. The copy is bound to the date column index of the given log's
    	// record mask.
    	if(list == null || list.size() == 0)
    	{
    		DateFilter df = (DateFilter)dateFilter.clone();
    		int colIndex = lbm.getRecordMask().getDateColumnIndex();
    		df.setColInd(colIndex);
    		result.addFilter(df);
    	}
    	
    	return result;
    }
    
    public UserSecurity getUser()
    {
    	return user;
    }
    
    /**
     * The admin flag is refreshed only when a user with an inner user is set; setting null leaves
     * the previous admin value.
     */
    public void setUser(UserSecurity user)
    {
    	this.user = user;
    	if(user!=null && user.getUser()!=null) {
    		setAdmin(user.getUser().isAdmin());
    	}
    }
    
    public HashSet getExcludeSet()
    {
    	return excludeSet;
    }
    
    public void setExcludeSet(HashSet excludeSet)
    {
    	this.excludeSet = excludeSet;
    }
    
    /**
     * Returns a fresh set of ids, so changes by the caller do not reach includeSet.
     */
    public HashSet getIncludeSet()
    {
    	return new HashSet(includeSet.keySet());
    }
    
    /**
     * Rebuilds includeSet from scratch. Each entry is resolved as a metadata id, then as a name;
     * unresolved entries are dropped, and resolved ones are stored under their real id. A null
     * argument clears the set. In apptags time zone mode, a time zone shared by every resolved
     * entry is set on the context.
     */
    public void setIncludeSet(HashSet includeSet)
    {
    	this.includeSet = new HashMap();
    	String mdId = null;
    	if(includeSet!=null)
    	{
	    	MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
	    	String userTimeZoneId = null;
	    	String userTimeZoneMode = ZalmerioSystemInfo.getUserTimeZoneMode();
	    	boolean isApptagsUserTimeZoneMode = userTimeZoneMode!=null && userTimeZoneMode.equals(ZalmerioSystemInfo.USER_TIME_ZONE_APPTAGS);
	    	for (Iterator it=includeSet.iterator();it.hasNext();)
			{
				mdId = (String)it.next();
				// Entries may be given by id or by name; the id lookup is tried first.
				MetaData md = metaDataMgr.getMetaData(mdId);
				if(md==null)
				{
					md = metaDataMgr.getMetaDataByName(mdId);
				}
				
				if(md!=null)
				{
					// a time zone is applied only if all included items share the same one, "NA" marks a conflict or a missing zone
					if((userTimeZoneId==null || !userTimeZoneId.equals("NA")) && isApptagsUserTimeZoneMode)
					{
						String timeZoneId = md.getTimeZoneId();
						if(timeZoneId==null)
						{
							userTimeZoneId = "NA";
						}
						else if(userTimeZoneId==null)
						{
							userTimeZoneId = timeZoneId;
						}
						else if(!userTimeZoneId.equals(timeZoneId))
						{
							userTimeZoneId = "NA";
						}
					}
					// The stored key is the resolved id, so an entry given by name and one given
					// by id for the same item end up as one entry.
					this.includeSet.put(md.getId(),md.getName());
				}
			}
	    	// For example, entries with zones X and X give X, which is audited and set; X and Y,
	    	// or any entry without a zone, give "NA" and no zone is set.
	    	if(isApptagsUserTimeZoneMode && userTimeZoneId!=null && !userTimeZoneId.equals("NA"))
	    	{
	    		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "LOGIN", "login/logout", "SECURITY", "Set apptags time zone " + userTimeZoneId + " for user " + getUserName());
	    		setTimeZoneId(userTimeZoneId);
	    	}
    	}
    	
    }
    
    /**
     * Builds "(name [id])" items joined by ", ", for example "(Prod [md1]), (Test [md2])"; the
     * order follows HashMap iteration and an empty set gives "".
     */
    public String getIncldeSetDisplayString()
    {
    	StringBuffer buffer = new StringBuffer();
    	if(includeSet!=null && includeSet.size()>0)
    	{
    		Iterator it = includeSet.entrySet().iterator();
    		Map.Entry entry = null;
    		while(it.hasNext())
    		{
    			entry = (Map.Entry)it.next();
    			if(buffer.length()>0)
    			{
    				buffer.append(", ");
    			}
    			buffer.append("(").append(entry.getValue()).append(" [").append(entry.getKey()).append("])");
    		}
    	}
    	return buffer.toString();
    }
    
    public boolean isTreatEmptyIncSetAsAll()
    {
    	return treatEmptyIncSetAsAll;
    }
    
    public void setTreatEmptyIncSetAsAll(boolean treatEmptyIncSetAsAll)
    {
    	this.treatEmptyIncSetAsAll = treatEmptyIncSetAsAll;
    }
    
	public DateFilter getDateFilter()
	{
		return dateFilter;
	}
	
	public void setDateFilter(DateFilter dateFilter)
	{
		this.dateFilter = dateFilter;
	}
	
	/**
	 * super.clone shares the strings, time zone, saved-search cache and lock; the user, sets and
	 * date filter are then cloned. A failure is logged, and the result is null if the shallow copy
	 * failed, or partly copied if a later step threw.
	 */
	public Object clone()
	{
		UserContext result = null;
		try
		{
			result = (UserContext)super.clone();
			if(user!=null)
			{
				result.user = (UserSecurity)user.clone();
			}
			if(includeSet!=null)
			{
				result.includeSet = (HashMap)includeSet.clone();
			}
			if(excludeSet!=null)
			{
				result.excludeSet = (HashSet)excludeSet.clone();
			}
			if(includeMembersSet!=null)
			{
				result.includeMembersSet = (HashSet)includeMembersSet.clone();
			}
			if(dateFilter!=null)
			{
				result.dateFilter = (DateFilter)dateFilter.clone();
			}
		}
		catch(Exception e)
		{
			log.error("Failed to clone user context",e);
		}
		
		return result;
	}

	public boolean isAdmin()
	{
		return admin;
	}

	public void setAdmin(boolean admin)
	{
		this.admin = admin;
	}

	public HashSet getIncludeMembersSet()
	{
		return includeMembersSet;
	}

	public void setIncludeMembersSet(HashSet includeMembersSet)
	{
		this.includeMembersSet = includeMembersSet;
	}
	
	/**
	 * Adds the member id and, for a "Module" type, all its children. It recurses into a companion
	 * module whose id is the member id plus "_STORAGE", if one exists. An unknown id adds nothing,
	 * and errors are logged.
	 */
	public void addIncludeMembersById(String memberId)
	{
		try{
			ModuleMember mem = SiteManagment.getInstance().getModuleMember(memberId);
			if(mem != null)
			{
				if(mem.getType().equalsIgnoreCase("Module"))
				{
					zalmerio.eye.Module module = SiteManagment.getInstance().getModuleFromId(mem.getId());
					boolean checkIncludeMembersSet = isCheckIncludeMembersSet();
					// Children are listed with the include gate off, because the gate would hide
					// members not yet added to the set; the previous flag is restored right after.
					setCheckIncludeMembersSet(false);
					HashSet set = module.getAllChildren(this);
					setCheckIncludeMembersSet(checkIncludeMembersSet);
					if(set!=null) {
						this.includeMembersSet.addAll(set);
					}
					String storageModuleId = memberId + "_STORAGE";
					zalmerio.eye.Module storageModule = SiteManagment.getInstance().getModuleFromId(storageModuleId);
					if(storageModule!=null) {
						addIncludeMembersById(storageModuleId);
					}
				}
				this.includeMembersSet.add(mem.getId());
			}
		}
		catch (Exception e)
		{
			log.error("Failed to add include members by id "+memberId,e);
		}
		
	}
	
	/**
	 * Matches the name without regard to case against the modules and log browsers visible through
	 * this context, and adds every match by id, so two members sharing a name are both added.
	 * Errors are ignored.
	 */
	public void addIncludeMembersByName(String memberName)
	{
		try
		{
			zalmerio.eye.Module[] modules = SiteManagment.getInstance().getAllModules(this, false);
			if(modules!=null)
			{
				for(int i=0;i<modules.length;i++)
				{
					zalmerio.eye.Module module = modules[i];
					if(memberName.equalsIgnoreCase(module.getName()))
					{
						addIncludeMembersById(module.getId());
					}
				}
			}
			
			ModuleMember[] members = SiteManagment.getInstance().getAllLogBrowsersIds(this, false);
			if(members!=null)
			{
				for(int i=0;i<members.length;i++)
				{
					ModuleMember mem = members[i];
					if(memberName.equalsIgnoreCase(mem.getName()))
					{
						addIncludeMembersById(mem.getId());
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	
	/**
	 * Two contexts are equal when their users share the same groups and they have the same include
	 * ids and exclude ids. Any two non-identical contexts must both have a user, since
	 * getUser().getUser() is called on each.
	 */
	public static boolean userContextsEquals(UserContext userContext1, UserContext userContext2)
	{
		if(userContext1==userContext2)
		{
			return true;
		}
		
		if(userContext1==null || userContext2==null)
		{
			return false;
		}
		
		boolean result = false;
		ZalmerioUser zalmerioUser1 = userContext1.getUser().getUser();
		ZalmerioUser zalmerioUser2 = userContext2.getUser().getUser();
		result = ZalmerioGroupMemberPrincipal.hasSameGroups(zalmerioUser1, zalmerioUser2);
		
		if(result)
		{
			Set s1 = userContext1.includeSet.keySet();
			Set s2 = userContext2.includeSet.keySet();
			
			if(s1==null && s2!=null && s2.size()>0)
			{
				return false;
			}
			
			if(s2==null && s1!=null && s1.size()>0)
			{
				return false;
			}
			
			// Comparison is by ids only; the include names stored as map values play no part.
			result = s1.equals(s2);
			
			if(result)
			{
				s1 = userContext1.excludeSet;
				s2 = userContext2.excludeSet;
				
				if(s1==null && s2!=null && s2.size()>0)
				{
					return false;
				}
				
				if(s2==null && s1!=null && s1.size()>0)
				{
					return false;
				}
				
				result = s1.equals(s2);
			}
		}
		
		return result;
	}
	
	/**
	 * Compares by user name: the same reference, or two null names, count as equal; a null name
	 * against a non-null one does not.
	 */
	public static boolean userContextsNamesEquals(UserContext userContext1, UserContext userContext2)
	{
		if(userContext1==userContext2)
		{
			return true;
		}
		
		if(userContext1==null || userContext2==null)
		{
			return false;
		}
		
		String username1 = userContext1.getUserName();
		String username2 = userContext2.getUserName();

		if(username1 == username2)
		{
			return true;
		}
		if(username1 != null && userContext2 != null)
		{
			return username1.equals(username2);
		}

		return false;
	}

	public boolean isCheckIncludeMembersSet()
	{
		return checkIncludeMembersSet;
	}

	public void setCheckIncludeMembersSet(boolean checkIncludeMembersSet)
	{
		this.checkIncludeMembersSet = checkIncludeMembersSet;
	}

	public String getClientIp()
	{
		return clientIp;
	}

	public void setClientIp(String clientIp)
	{
		this.clientIp = clientIp;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getUserName()
	{
		UserSecurity user  = getUser();
		if(user != null)
		{
			ZalmerioUser zalmeRioUser = user.getUser();
			if(zalmeRioUser != null)
				return zalmeRioUser.getName();
		}
		return null;
	}

	/**
	 * A context without a user counts as admin here, which skips the include-members and metadata
	 * gates.
	 */
	private boolean isUserAdmin() 
	{
		return user==null || user.isAdmin();
	}
	
	/**
	 * The global IGNORE_APPTAG_PERMISSION switch turns off every metadata step. Otherwise metadata
	 * is checked only for a non-admin user whose include set restricts something.
	 */
	public boolean shouldcheckMetaDatas() {
		if(MetaDataManager.IGNORE_APPTAG_PERMISSION)
		{
			return false;
		}
		return !isUserAdmin() && !isEmptyIncludeSet();
	}
	
	/**
	 * A timestamp of zero or less leaves the new cache at -1, so the next read with any timestamp
	 * of zero or more treats it as stale.
	 */
	public synchronized void updateSavedSearchesList(List<SavedSearch> savedSearchesList, long timestamp)
	{
		SavedSearchesCache savedSearchesCache = new SavedSearchesCache();
		savedSearchesCache.savedSearchesList = savedSearchesList;
		if(timestamp > 0)
			savedSearchesCache.timestamp = timestamp;
		
		this.savedSearchesCache = savedSearchesCache;
	}
	
	public long getSavedSearchesListTimestamp()
	{
		if(savedSearchesCache != null)
			return savedSearchesCache.timestamp;
		else
			return -1;
	}
	
	/**
	 * Returns the cached list even when stale. A request newer than the cache, for example 150
	 * against 100, starts a background refresh for a non-admin user unless configuration disables
	 * it; otherwise the cache is dropped and the next call returns null. An equal timestamp counts
	 * as current.
	 */
	public List<SavedSearch> getSavedSearchesList(long timestamp)
	{
		if(savedSearchesCache != null)
		{
			// The list is taken before the cache may be dropped, so this call still returns it.
			List<SavedSearch> savedSearchesList = savedSearchesCache.savedSearchesList;
			if(timestamp > savedSearchesCache.timestamp)
			{
				if(getUser() != null && !getUser().isAdmin())
				{
					boolean ignoreSavedSearchesInUserEnvironment = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("ignoreSavedSearchesInUserEnvironment", false);
					if(!ignoreSavedSearchesInUserEnvironment)
					{
						UserContextUpdateRequest updateRequest = new UserContextUpdateRequest(this);
						updateRequest.setUpdateSavedSearchesCache(true);
						UserContextUpdater updater = new UserContextUpdater(updateRequest);
						// The refresh runs on the shared cache pool and does not block this call;
						// until it finishes, later calls still see the stale cache and may submit
						// more refreshes.
						Configuration.generalCacheThreadPool.submit(updater);
					}
					else
					{
						savedSearchesCache = null;
					}
				}
				else
				{
					savedSearchesCache = null;
				}
			}
			return savedSearchesList;
		}
		else
		{
			return null;
		}
	}

	public Object getUserContextUpdaterLock()
	{
		return userContextUpdaterLock;
	}

	/**
	 * Holds a list with the timestamp it was built for; -1 means no timestamp was given.
	 */
	class SavedSearchesCache
	{
		private long timestamp = -1;
		private List<SavedSearch> savedSearchesList;

		public long getTimestamp()
		{
			return timestamp;
		}

		public List<SavedSearch> getSavedSearchesList()
		{
			return savedSearchesList;
		}
	}

	public String getTimeZoneId() 
	{
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) 
	{
		this.timeZoneId = timeZoneId;
	}
}
