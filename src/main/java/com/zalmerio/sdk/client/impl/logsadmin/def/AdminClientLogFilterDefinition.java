/*
 * Describes a named filter whose query is the trimmed text of its element. init expands
 * placeholders in both the name and the query using the parent's information, after the base class
 * has expanded applications and policy.
 */
package com.zalmerio.sdk.client.impl.logsadmin.def;

import com.zalmerio.sdk.client.util.ZalmeRioSDKClientUtil;

import org.w3c.dom.Element;

public class AdminClientLogFilterDefinition extends AdminClientDefinition
{

    public static final String FILTER_TAG = "Filter";

    // Configuration
    protected String filterName = "";
    protected String filterQuery = "";

    public AdminClientLogFilterDefinition()
    {
    }

    public String getTagName()
    {
	    return FILTER_TAG;
    }
    
    public void setConfiguration(Element elem) throws Exception
    {
	super.setConfiguration(elem);
	setFilterName(ZalmeRioSDKClientUtil.getAttribute(elem, "filterName", getFilterName()));
	String query = ZalmeRioSDKClientUtil.getElementData(elem);
	// Blank text keeps the current query, so a filter copied from a template keeps the template's
	// query.
	if ( query!=null && query.trim().length()>0) 
	    setFilterQuery(query.trim());
    }
    
    public void init(AdminClientParentInformation parentInfo) throws Exception
    {
	super.init(parentInfo);
	
	setFilterName(updateName(parentInfo, getFilterName()));
	setFilterQuery(updateName(parentInfo, getFilterQuery()));
    }

    public String getFilterName()
    {
        return filterName;
    }

    public void setFilterName(String filterName)
    {
        this.filterName = filterName;
    }

    public String getFilterQuery()
    {
        return filterQuery;
    }

    public void setFilterQuery(String filterQuery)
    {
        this.filterQuery = filterQuery;
    }

}
