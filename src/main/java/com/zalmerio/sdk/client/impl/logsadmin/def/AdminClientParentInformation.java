package com.zalmerio.sdk.client.impl.logsadmin.def;

import java.util.HashMap;

/**
 * The context a definition hands down to its children in init: the resolved server, account,
 * group and log names, the effective applications and collection policy, and the display names
 * ([name] placeholders) collected on the way down. Each value starts empty.
 */
public class AdminClientParentInformation implements Cloneable
{
    protected String serverName = "";
    protected String accountName = "";
    protected String groupName = "";
    protected String logName = "";
    protected String applications = "";
    protected String collectionPolicy = "";
    
    protected HashMap displayNames = new HashMap();
    
    public AdminClientParentInformation()
    {
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public String getLogName()
    {
        return logName;
    }

    public void setLogName(String logName)
    {
        this.logName = logName;
    }

    public String getApplications()
    {
        return applications;
    }

    public void setApplications(String applications)
    {
        this.applications = applications;
    }

    public String getCollectionPolicy()
    {
        return collectionPolicy;
    }

    public void setCollectionPolicy(String collectionPolicy)
    {
        this.collectionPolicy = collectionPolicy;
    }

    public HashMap getDisplayNames()
    {
        return displayNames;
    }

    public void setDisplayNames(HashMap displayNames)
    {
        this.displayNames = displayNames;
    }
    
    public Object clone() throws CloneNotSupportedException
    {
        AdminClientParentInformation result = (AdminClientParentInformation) super.clone();
	// The display names are copied, so names a child adds stay with that child and its own
	// children and do not reach its siblings.
	result.displayNames = (HashMap) displayNames.clone();
	return result;
    }
}
