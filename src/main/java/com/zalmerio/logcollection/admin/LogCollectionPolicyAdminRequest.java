/*
 * Holds the inputs of one administrative request about a log collection policy: the edited policy
 * beside the original, the user's context, log ids, application ids, and flags for saving, a
 * changed storage location and running maintenance. It has no behaviour beyond accessors, so each
 * flag's effect depends on the code that reads it.
 */
package com.zalmerio.logcollection.admin;

import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.site.UserContext;

public class LogCollectionPolicyAdminRequest
{

	protected LogCollectionPolicy policy;
	
	protected LogCollectionPolicy origPolicy;
	
	protected boolean save = false;
	
	protected UserContext userContext;
	
	protected boolean storageLocationHasChanged = false;
	
	/**
	 * Begins as an empty list, so addLogId works without a prior setLogIds. setLogIds stores the
	 * caller's list itself, and later addLogId calls append to that list.
	 */
	protected List logIds = new ArrayList();
	
	/**
	 * Unlike logIds, this set starts null, so readers must check for null before use.
	 */
	protected HashSet applicationsIds;
	
	protected boolean runMaintenance = false;

	public LogCollectionPolicy getPolicy()
	{
		return policy;
	}

	public void setPolicy(LogCollectionPolicy policy)
	{
		this.policy = policy;
	}

	public LogCollectionPolicy getOrigPolicy()
	{
		return origPolicy;
	}

	public void setOrigPolicy(LogCollectionPolicy origPolicy)
	{
		this.origPolicy = origPolicy;
	}

	public boolean isSave()
	{
		return save;
	}

	public void setSave(boolean save)
	{
		this.save = save;
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	public boolean isStorageLocationHasChanged()
	{
		return storageLocationHasChanged;
	}

	public void setStorageLocationHasChanged(boolean storageLocationHasChanged)
	{
		this.storageLocationHasChanged = storageLocationHasChanged;
	}

	public List getLogIds()
	{
		return logIds;
	}
	
	public void setLogIds(List logIds)
	{
		this.logIds = logIds;
	}

	public void addLogId(String logId) 
	{
		logIds.add(logId);
	}

	public HashSet getApplicationsIds()
	{
		return applicationsIds;
	}

	public void setApplicationsIds(HashSet applicationsIds)
	{
		this.applicationsIds = applicationsIds;
	}

	public boolean isRunMaintenance()
	{
		return runMaintenance;
	}

	public void setRunMaintenance(boolean runMaintenance)
	{
		this.runMaintenance = runMaintenance;
	}
}
