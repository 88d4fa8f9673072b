/*
 * Describes a group of logs that share defaults. setConfiguration builds each child Log through
 * the shared factory and gives it the group's template, name and folder structures and account
 * wherever the log left them empty. It also prefixes each log's files path with the group's. init
 * expands the group's own strings, then initializes every log with a clone of the parent's
 * information carrying the group's applications, policy, name and attributes. clone copies the
 * logs, and through them their collections.
 */
package com.zalmerio.sdk.client.impl.logsadmin.def;

import com.zalmerio.sdk.client.util.ZalmeRioSDKClientUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class AdminClientLogsGroupDefinition extends AdminClientDefinition
{
    public static final String LOGS_GROUP_TAG = "LogsGroup";
    
    // Configuration
    protected String logTemplate = "";
    protected String logNameStructure = "";
    protected String folderNameStructure = "";
    protected String filesPath = "";
    protected String name = "";
    protected String accountName = "";

    protected ArrayList logs = new ArrayList();

    public AdminClientLogsGroupDefinition()
    {
    }

    public void setConfiguration(Element elem) throws Exception
    {
	    super.setConfiguration(elem);
	    setName(ZalmeRioSDKClientUtil.getAttribute(elem, "name", getName()));
	    setLogTemplate(ZalmeRioSDKClientUtil.getAttribute(elem, "logTemplate", getLogTemplate()));
	    setLogNameStructure(ZalmeRioSDKClientUtil.getAttribute(elem, "logNameStructure", getLogNameStructure()));
	    setFolderNameStructure(ZalmeRioSDKClientUtil.getAttribute(elem, "folderNameStructure",getFolderNameStructure()));
	    setFilesPath(ZalmeRioSDKClientUtil.getAttribute(elem, "filesPath",getFilesPath()));
	    setAccountName(ZalmeRioSDKClientUtil.getAttribute(elem, "accountName",getAccountName()));
	    

	    List list = ZalmeRioSDKClientUtil.getChildsElementsByTagName(elem,AdminClientLogDefinition.LOG_TAG);
	    for (int i = 0; i < list.size(); i++) {
		Element logElement = (Element) list.get(i);
		AdminClientLogDefinition log = (AdminClientLogDefinition) AdminClientDefinition.createClientDefintion(logElement, getShared());
		if (log != null) {
		    
		    // Defaults are copied unexpanded and are expanded later in each log's init, so
		    // placeholders such as [TEMPLATE_NAME] take that log's values.
		    if (log.getLogTemplate().length()==0)
			log.setLogTemplate(getLogTemplate());
		    if (log.getLogNameStructure().length()==0)
			log.setLogNameStructure(getLogNameStructure());
		    if (log.getFolderNameStructure().length()==0)
			log.setFolderNameStructure(getFolderNameStructure());
		    if (log.getAccountName().length()==0)
			log.setAccountName(getAccountName());
		    
		    // A relative log path is joined with the group's path here, during configuration, not
		    // in init.
		    log.setParentPath(getFilesPath());
		    
		    logs.add(log);
		}
	    }
    }

    public void init(AdminClientParentInformation parentInfo) throws Exception
    {
	super.init(parentInfo);
	
        // Applications, policy and group name are set on this clone, not on the caller's object.
        parentInfo = (AdminClientParentInformation) parentInfo.clone();
	
	if (getApplications().length()>0)
	    parentInfo.setApplications(getApplications());
	
        if (getCollectionPolicy().length()>0)
	    parentInfo.setCollectionPolicy(getCollectionPolicy());
        
	// Sets the value used for [GROUP_NAME] in the group's and its logs' names; an empty name keeps
	// the parent's value.
	if (getName().length()>0)
	    parentInfo.setGroupName(getName());
	
	// Unlike a log, the group adds its attributes before expanding its own strings; its own values
	// are applied first in updateName either way.
	parentInfo.getDisplayNames().putAll(displayNames);
	
	setLogTemplate(updateName(parentInfo, getLogTemplate()));
	setLogNameStructure(updateName(parentInfo, getLogNameStructure()));
	setFolderNameStructure(updateName(parentInfo, getFolderNameStructure()));
	
	for (int i = 0; i < logs.size(); i++) {
	    AdminClientLogDefinition log = (AdminClientLogDefinition) logs.get(i);
	    log.init(parentInfo);
	}
    }

    public String getTagName()
    {
	return LOGS_GROUP_TAG;
    }

    public String getLogTemplate()
    {
	return logTemplate;
    }

    public void setLogTemplate(String logTemplate)
    {
	this.logTemplate = logTemplate;
    }

    public String getLogNameStructure()
    {
	return logNameStructure;
    }

    public void setLogNameStructure(String logNameStructure)
    {
	this.logNameStructure = logNameStructure;
    }

    public String getFolderNameStructure()
    {
	return folderNameStructure;
    }

    public void setFolderNameStructure(String folderNameStructure)
    {
	this.folderNameStructure = folderNameStructure;
    }

    public ArrayList getLogs()
    {
	return logs;
    }

    public void setLogs(ArrayList logs)
    {
	this.logs = logs;
    }
    
    public Object clone() throws CloneNotSupportedException
    {
        AdminClientLogsGroupDefinition result = (AdminClientLogsGroupDefinition)super.clone();
	ArrayList list = new ArrayList();
	for (int i = 0; i < logs.size(); i++) {
	    AdminClientLogDefinition logAdmin = (AdminClientLogDefinition) logs.get(i);
	    list.add(logAdmin.clone());
	}
	result.logs = list;
	return result;
    }

    public String getFilesPath()
    {
        return filesPath;
    }

    public void setFilesPath(String filesPath)
    {
        this.filesPath = filesPath;
    }
    
    /**
     * Applies a log's relative-path rule to the group path, then passes the outer path, not the
     * joined one, to each log: with outer "/srv/", group "logs/" and log "a.log", configuration
     * gives the log "logs/a.log", and this call makes the group "/srv/logs/" and the log
     * "/srv/logs/a.log".
     */
    public void setParentPath( String path)
    {
        if (path==null||path.length()==0)
	    return;
        
	if (filesPath.length()==0)
	    filesPath = path;
	else if (!filesPath.startsWith("/") && 
		!filesPath.startsWith("\\") &&
		(filesPath.length()<=1||filesPath.charAt(1)!=':') )
	    filesPath = path + filesPath;
	
	for (int i = 0; i < logs.size(); i++) {
	    AdminClientLogDefinition log = (AdminClientLogDefinition) logs.get(i);
	    log.setParentPath(path);
	}
	
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    

	    
}
