/*
 * Describes one log. setConfiguration reads the template, the name and folder structures, the
 * files path and the account, builds child collections through the shared factory, and keeps the
 * text of a Filter element as a data filter query. init then expands placeholders in those strings
 * from the parent's information plus this log's own settings. It passes a clone of that
 * information, now carrying the log name and this log's attributes, to each collection. A log
 * group fills empty fields and prefixes the files path before init runs.
 */
package com.zalmerio.sdk.client.impl.logsadmin.def;

import com.zalmerio.sdk.client.util.ZalmeRioSDKClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.w3c.dom.Element;

public class AdminClientLogDefinition extends AdminClientDefinition
{
    public static final String LOG_TAG = "Log";

    // Configuration
    protected String logTemplate = "";
    protected String logNameStructure = "";
    protected String folderNameStructure = "";
    protected String filesPath = "";
    protected String serverName = "";
    protected String accountName = "";
    /**
     * Stays null when no Filter child exists, and init expands it only when set.
     */
    protected String dataFilterQuery = null;
    
    protected ArrayList collections = new ArrayList();

    public AdminClientLogDefinition()
    {
    }

    public void setConfiguration(Element elem) throws Exception
    {
        super.setConfiguration(elem);
        setLogTemplate(ZalmeRioSDKClientUtil.getAttribute(elem, "logTemplate", getLogTemplate()));
        setLogNameStructure(ZalmeRioSDKClientUtil.getAttribute(elem, "logNameStructure", getLogNameStructure()));
        setFolderNameStructure(ZalmeRioSDKClientUtil.getAttribute(elem, "folderNameStructure", getFolderNameStructure()));
	setFilesPath(ZalmeRioSDKClientUtil.getAttribute(elem, "filesPath", getFilesPath()));
	setAccountName(ZalmeRioSDKClientUtil.getAttribute(elem, "accountName", getAccountName()));
        

        List list = ZalmeRioSDKClientUtil.getChildsElementsByTagName(elem, AdminClientCollectionDefinition.COLLECTION_TAG );
        for (int i = 0; i < list.size(); i++) {
            Element collectionElement = (Element) list.get(i);
            AdminClientCollectionDefinition collection = (AdminClientCollectionDefinition) AdminClientDefinition.createClientDefintion(collectionElement, getShared());
            if (collection!=null) 
        	collections.add(collection);
        }
        
        Element filterElem = ZalmeRioSDKClientUtil.getFirstElementByTagName(elem, AdminClientLogFilterDefinition.FILTER_TAG);
        if (filterElem!=null) {
            // Only the element text is kept here; the Filter element is not built as a filter
            // definition.
            String filterQuery = ZalmeRioSDKClientUtil.getElementData(filterElem);
            setDataFilterQuery(filterQuery);
        }
    }

    protected String updateName(AdminClientParentInformation parentInfo , String name) throws Exception
    {
	name = super.updateName(parentInfo, name);
	// Runs after the base replacements, so [TEMPLATE_NAME] takes the template's current value.
	name = name.replaceAll("\\[TEMPLATE_NAME\\]", Matcher.quoteReplacement(getLogTemplate()));
	return name;
    }
    
    public void init(AdminClientParentInformation parentInfo) throws Exception
    {
	super.init(parentInfo);
	
	// Applications, policy and log name are set on this clone, not on the caller's object.
	parentInfo = (AdminClientParentInformation) parentInfo.clone();
	
	if (getApplications().length()>0)
	    parentInfo.setApplications(getApplications());
	
	if (getCollectionPolicy().length()>0)
	    parentInfo.setCollectionPolicy(getCollectionPolicy());
	
	// The template is expanded first because the name and folder structures and the query may
	// contain [TEMPLATE_NAME], which takes the template's value at the moment of each call.
	setLogTemplate(updateName(parentInfo, getLogTemplate()));
	setLogNameStructure(updateName(parentInfo, getLogNameStructure()));
        setFolderNameStructure(updateName(parentInfo, getFolderNameStructure()));
        if (getDataFilterQuery()!=null)
            setDataFilterQuery(updateName(parentInfo, 	getDataFilterQuery()));
	
	setServerName(parentInfo.getServerName());
	// The stored policy becomes this log's own when it was set, otherwise the parent's.
	setCollectionPolicy(parentInfo.getCollectionPolicy());
	// An account from the element or from the group wins; the parent's account is only a fallback.
	if ( accountName==null || accountName.length() == 0) 
	    setAccountName(parentInfo.getAccountName());
	
	// Uses the expanded name structure, or the template when no structure is set, so collections
	// can expand [LOG_NAME].
	parentInfo.setLogName(getLogName());
	
	// Added after this log's own strings were expanded, so these attributes reach only the
	// collections, where a collection's own attribute of the same name still wins.
	parentInfo.getDisplayNames().putAll(displayNames);
        
	for (int i = 0; i < collections.size(); i++) {
	    AdminClientCollectionDefinition collection = (AdminClientCollectionDefinition) collections.get(i);
	    collection.init(parentInfo);
	}
    }

    public String getTagName()
    {
        return LOG_TAG;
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
    
    /**
     * Each collection is cloned too, so expanding a copied log does not alter the template's
     * collections.
     */
    public Object clone() throws CloneNotSupportedException
    {
        AdminClientLogDefinition result = (AdminClientLogDefinition)super.clone();
	ArrayList list = new ArrayList();
	for (int i = 0; i < collections.size(); i++) {
	    AdminClientCollectionDefinition collection = (AdminClientCollectionDefinition) collections.get(i);
	    list.add(collection.clone());
	}
	result.collections = list;
	return result;
    }

    public ArrayList getCollections()
    {
        return collections;
    }

    public void setCollections(ArrayList collections)
    {
        this.collections = collections;
    }

    public String getLogName()
    {
	return getLogNameStructure().length()>0?getLogNameStructure():getLogTemplate();
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }
    
    /**
     * A relative files path gets path put in front with no separator added, so path must end with
     * one: "/var/log/" and "app" give "/var/log/app". Paths starting with "/" or "\", or with a
     * drive letter such as "C:", are kept. An empty files path takes path as it is.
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
    }

    public String getFilesPath()
    {
        return filesPath;
    }

    public void setFilesPath(String filesPath)
    {
        this.filesPath = filesPath;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    public String getDataFilterQuery()
    {
        return dataFilterQuery;
    }

    public void setDataFilterQuery(String dataFilterQuery)
    {
        this.dataFilterQuery = dataFilterQuery;
    }
	    
}
