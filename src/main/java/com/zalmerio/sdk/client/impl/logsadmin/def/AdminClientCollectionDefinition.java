/*
 * Describes one collection inside a log. setConfiguration reads a collector name structure, a
 * collection policy and an optional nested filter from an XML element, and init then expands their
 * placeholders from the parent's information. setConfiguration must run before init, because init
 * expands the strings that setConfiguration stored. The nested filter is built through the shared
 * factory, so it can start as a copy of a named filter template.
 */
package com.zalmerio.sdk.client.impl.logsadmin.def;

import com.zalmerio.sdk.client.util.ZalmeRioSDKClientUtil;

import org.w3c.dom.Element;

public class AdminClientCollectionDefinition extends AdminClientDefinition
{
    public static final String COLLECTION_TAG = "Collection";

    // Configuration
    protected String collectorNameStructure = "";
    /**
     * This field and the getter and setter below replace the base class ones, so every base class
     * read and update of the policy acts on this field.
     */
    protected String collectionPolicy = "";
    protected AdminClientLogFilterDefinition filter = null;
    
    public AdminClientCollectionDefinition()
    {
    }

    public void setConfiguration(Element elem) throws Exception
    {
	super.setConfiguration(elem);
	setCollectorNameStructure(ZalmeRioSDKClientUtil.getAttribute(elem, "collectorNameStructure", getCollectorNameStructure()));
	setCollectionPolicy(ZalmeRioSDKClientUtil.getAttribute(elem, "collectionPolicy", getCollectionPolicy()));
	
	Element filterElem = ZalmeRioSDKClientUtil.getFirstElementByTagName(elem, AdminClientLogFilterDefinition.FILTER_TAG);
        if (filterElem!=null) {
            filter = (AdminClientLogFilterDefinition) AdminClientDefinition.createClientDefintion(filterElem, getShared());
        }
	
    }
    
    public void init(AdminClientParentInformation parentInfo) throws Exception
    {
	super.init(parentInfo);
        if (getApplications().length()>0) {
            // The applications are set on a clone, not on the object the caller passed; with
            // applications "a,b" the [APPLICATIONS] placeholder here becomes "a".
            parentInfo = (AdminClientParentInformation) parentInfo.clone();
            parentInfo.setApplications(getApplications());
        }
	setCollectorNameStructure(updateName(parentInfo, getCollectorNameStructure()));
	
	if (filter!=null) {
	    // Work on a copy so a filter shared with a named template is not altered.
	    filter = (AdminClientLogFilterDefinition) filter.clone();
	    filter.init(parentInfo);
	}
    }
    
    public String getCollectorNameStructure()
    {
        return collectorNameStructure;
    }

    public void setCollectorNameStructure(String collectorNameStructure)
    {
        this.collectorNameStructure = collectorNameStructure;
    }

    public AdminClientLogFilterDefinition getFilter()
    {
        return filter;
    }

    public void setFilter(AdminClientLogFilterDefinition filter)
    {
        this.filter = filter;
    }

    public String getTagName()
    {
	return COLLECTION_TAG;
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
