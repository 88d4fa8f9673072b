/*
 * Stores named template definitions keyed by type and name regardless of case, so elements can
 * refer to them by target; clone gives the copy its own map that still points to the same
 * definition objects.
 */
package com.zalmerio.sdk.client.impl.logsadmin.def;

import java.util.HashMap;

public class AdminClientDefinitionShared implements Cloneable
{

    protected HashMap targetsMap = new HashMap();
    
    public AdminClientDefinitionShared()
    {
    }
    public void addTargetDefinition(String type, String targetName, AdminClientDefinition def)
    {
	// The key joins both parts in lowercase: type "Log" and name "Main" give "log_main"; a second
	// definition under the same key replaces the first.
	targetsMap.put(type.toLowerCase() + '_' + targetName.toLowerCase(), def);
    }
    
    public AdminClientDefinition getTargetDefinition( String type, String targetName)
    {
	return (AdminClientDefinition) targetsMap.get(type.toLowerCase() + '_' + targetName.toLowerCase());
    }
    
    public HashMap getTargetsMap()
    {
        return targetsMap;
    }
    
    public void setTargetsMap(HashMap targetsMap)
    {
        this.targetsMap = targetsMap;
    }
    
    public Object clone() throws CloneNotSupportedException
    {
        AdminClientDefinitionShared result = (AdminClientDefinitionShared)super.clone();
	result.targetsMap = (HashMap) targetsMap.clone();
	return result;
    }



}
