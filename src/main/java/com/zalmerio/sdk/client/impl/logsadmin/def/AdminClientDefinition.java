/*
 * Base class for the XML-configured log administration definitions, plus their factory.
 * createClientDefintion picks a subclass by tag and may start from a copy of a template held in
 * the shared store. It then applies the element's attributes and registers a copy of any
 * definition that names itself with targetName. A later init pass calls updateName to expand
 * bracketed placeholders from the parent's information, the element's own attributes and a
 * process-wide counter. Subclasses extend setConfiguration and init and call these versions first.
 */
package com.zalmerio.sdk.client.impl.logsadmin.def;

import com.zalmerio.sdk.client.util.ZalmeRioSDKClientUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class AdminClientDefinition implements Cloneable
{
    /**
     * Shared by every definition in the process and never reset, so the first expanded [COUNTER]
     * gives 1, the next 2, and so on.
     */
    protected static long counter = 0;
    
    // Configuration
    protected String target = "";
    protected String targetName = "";
    protected String applications = "";
    protected String collectionPolicy = "";
    
    /**
     * Holds named templates; the factory replaces it with the store passed in, so definitions
     * created with the same store see each other's templates.
     */
    protected AdminClientDefinitionShared shared = new AdminClientDefinitionShared();
    
    /**
     * Maps each attribute name of the element to its value; updateName replaces [name] with that
     * value.
     */
    protected HashMap displayNames = new HashMap();
    
    public AdminClientDefinition()
    {
    }

    public void setConfiguration(Element elem) throws Exception
    {
	// Each attribute read defaults to the current value, so on a definition copied from a template
	// only the attributes present on the element override it.
	setTargetName(ZalmeRioSDKClientUtil.getAttribute(elem, "targetName", getTargetName()));
	setTargetName(ZalmeRioSDKClientUtil.getAttribute(elem, "targetName", getTargetName()));
	setApplications(ZalmeRioSDKClientUtil.getAttribute(elem, "applications", getApplications()));
        setCollectionPolicy(ZalmeRioSDKClientUtil.getAttribute(elem, "collectionPolicy", getCollectionPolicy()));
	
	// clone copies this map by reference, so a fresh map is made before adding entries and the
	// template's map stays unchanged.
	displayNames = new HashMap(displayNames);
	// Every attribute is recorded, including ones read above such as targetName, so [targetName]
	// also expands.
	NamedNodeMap map =  elem.getAttributes();
	if (map!=null) {
		int len = map.getLength();
		for(int i = 0; i < len; i++){
		    Node n = map.item(i);
		    String key = n.getNodeName();
		    String value = n.getNodeValue();
		    
		    displayNames.put(key, value);
		}
	}
    }
    
    public void init(AdminClientParentInformation parentInfo) throws Exception
    {
	if (!displayNames.isEmpty()) {
	}
	setApplications(updateName(parentInfo, getApplications()));
        setCollectionPolicy(updateName(parentInfo, getCollectionPolicy()));
    }
    
    /**
     * Replaces known placeholders in name. Values are inserted literally, so a '$' or '\' in a
     * server, log or group name is kept as written. Keys are
     * placed into a pattern unescaped, so regex characters in an attribute name change what
     * matches. Local display names are applied before the parent's, so on a shared key the local
     * value wins.
     */
    protected String updateName(AdminClientParentInformation parentInfo , String name) throws Exception
    {
	name = name.replaceAll("\\[SERVER_NAME\\]", Matcher.quoteReplacement(parentInfo.getServerName()));
        String app = "";
        // Only the first comma-separated entry is used: "web,batch" gives "web", and an empty list
        // gives an empty string.
        if (parentInfo.getApplications().length()>0) {
            String[] apps = parentInfo.getApplications().split(",");
            if (apps.length>0)
                app = apps[0];
        }
	name = name.replaceAll("\\[APPLICATIONS\\]", Matcher.quoteReplacement(app));
	name = name.replaceAll("\\[LOG_NAME\\]", Matcher.quoteReplacement(parentInfo.getLogName()));
	name = name.replaceAll("\\[GROUP_NAME\\]", Matcher.quoteReplacement(parentInfo.getGroupName()));
	
	// The counter moves only when the placeholder occurs, and all occurrences in one name get the
	// same number: with the counter at 4, "c[COUNTER]-[COUNTER]" becomes "c5-5".
	if (name.indexOf("[COUNTER]")>=0) {
	    String cnt = String.valueOf(++counter);
	    name = name.replaceAll("\\[COUNTER\\]", cnt);
	}
	
	HashMap displayNames = getDisplayNames();
	for (Iterator iterator = displayNames.entrySet().iterator(); iterator.hasNext();) {
	    Map.Entry entry = (Map.Entry) iterator.next();
	    
	    String key = (String) entry.getKey();
	    String value = (String) entry.getValue();
	    
	    name = name.replaceAll("\\["+key+"\\]", Matcher.quoteReplacement(value));
	    
	}
	
	displayNames = parentInfo.getDisplayNames();
	for (Iterator iterator = displayNames.entrySet().iterator(); iterator.hasNext();) {
	    Map.Entry entry = (Map.Entry) iterator.next();
	    
	    String key = (String) entry.getKey();
	    String value = (String) entry.getValue();
	    
	    name = name.replaceAll("\\["+key+"\\]", Matcher.quoteReplacement(value));
	    
	}
	
	// Trimming removes spaces left at the ends when a placeholder expands to an empty string.
	name = name.trim();
	
	return name;
    }
    
    /**
     * The copy shares every field except the shared store, which gets its own map of the same
     * template objects; subclasses copy their own lists in their overrides.
     */
    public Object clone() throws CloneNotSupportedException
    {
        AdminClientDefinition result = (AdminClientDefinition)super.clone();
	result.shared = (AdminClientDefinitionShared)shared.clone();
	return result;
    }
    
    public abstract String getTagName();

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getTargetName()
    {
        return targetName;
    }

    public void setTargetName(String targetName)
    {
        this.targetName = targetName;
    }

    public AdminClientDefinitionShared getShared()
    {
        return shared;
    }

    public void setShared(AdminClientDefinitionShared shared)
    {
        this.shared = shared;
    }

    /**
     * Keys are lowercase tag names, so the tag lookup ignores case; values are the class names to
     * create.
     */
    protected static Properties instancesDefinitionProp = new Properties();
    static {
	instancesDefinitionProp.setProperty(AdminClientLogFilterDefinition.FILTER_TAG.toLowerCase(),"com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientLogFilterDefinition");
	instancesDefinitionProp.setProperty(AdminClientCollectionDefinition.COLLECTION_TAG.toLowerCase(),"com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientCollectionDefinition");
	instancesDefinitionProp.setProperty(AdminClientLogDefinition.LOG_TAG.toLowerCase(),"com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientLogDefinition");
	instancesDefinitionProp.setProperty(AdminClientLogsGroupDefinition.LOGS_GROUP_TAG.toLowerCase(),"com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientLogsGroupDefinition");
	instancesDefinitionProp.setProperty("server","com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientServerDefinition");
	instancesDefinitionProp.setProperty("servers","com.zalmerio.sdk.client.impl.logsadmin.def.AdminClientServersGroupDefinition");
    }
    
    /**
     * Builds the definition for elem, choosing its class by tag name; an unknown tag, or a class
     * that cannot be created, raises IllegalArgumentException.
     */
    public static AdminClientDefinition createClientDefintion(Element elem, AdminClientDefinitionShared shared) throws Exception
    {
	String classKey = instancesDefinitionProp.getProperty(elem.getTagName().toLowerCase());
	if (classKey==null)
	    throw new IllegalArgumentException("Element definitoion is not exists " + elem.getTagName());
	
	AdminClientDefinition result = (AdminClientDefinition) ZalmeRioSDKClientUtil.createObject(classKey);
	if (result==null)
	    throw new IllegalArgumentException("Unable to create class " + classKey);
	
	// A target attribute names a template; when one of the same tag type exists, the new object is
	// swapped for a copy of it with its target cleared, otherwise the fresh object is used.
	String target = ZalmeRioSDKClientUtil.getAttribute(elem, "target", "");
	
	if (target.length()>0) {
	    AdminClientDefinition sharedResult = shared.getTargetDefinition(result.getTagName(), target);
	    if (sharedResult!=null) {
	        result = (AdminClientDefinition) sharedResult.clone();
		result.setTarget("");
	    }
	}
	
	// Set before setConfiguration so that nested elements built during configuration use the same
	// store.
	result.setShared(shared);
	
	result.setConfiguration(elem);
	
	// A copy is registered rather than the result, so later init calls that expand placeholders in
	// place leave the template unexpanded; an element that has both a target and a targetName is
	// not registered.
	if (result.getTargetName()!=null && result.getTargetName().length()>0 && target.length()==0) {
	    shared.addTargetDefinition(result.getTagName(), result.getTargetName(), (AdminClientDefinition) result.clone());
	}
	
	return result;
    }
    
    /**
     * Builds each child element only for its side effect: children with a targetName become
     * templates in shared, and the created objects are discarded.
     */
    public static void addDefaultsDefintion(Element elem, AdminClientDefinitionShared shared) throws Exception
    {
	List elements = ZalmeRioSDKClientUtil.getChildsElements(elem);
        for (int i = 0; i < elements.size(); i++) {
            Element configElem = (Element) elements.get(i);
            AdminClientDefinition.createClientDefintion(configElem, shared);
        }
    }

    public String getApplications()
    {
        return applications;
    }

    public void setApplications(String applications)
    {
        this.applications = applications;
    }
    
    /**
     * Does nothing here; log and log group definitions override it to prefix their relative files
     * path.
     */
    public void setParentPath( String path)
    {
	
    }

    public HashMap getDisplayNames() {
        return displayNames;
    }

    public void setDisplayNames(HashMap displayNames) {
        this.displayNames = displayNames;
    }

    public String getCollectionPolicy()
    {
        return collectionPolicy;
    }

    public void setCollectionPolicy(String collectionPolicy)
    {
        this.collectionPolicy = collectionPolicy;
    }
    
}
