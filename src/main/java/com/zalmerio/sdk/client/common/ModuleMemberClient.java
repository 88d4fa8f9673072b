/*
 * Holds one node of a folder and log tree, with an id, name, type and ordered child nodes, and
 * finds a node by name with a depth-first search that can stop after the direct children.
 */
package com.zalmerio.sdk.client.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Folder or log representation within the zalmerio tree structure
 *
 */
public class ModuleMemberClient implements Serializable 
{
	static final long serialVersionUID = 2279901067498428967L;
	
	protected String id = "";
	protected String name = "";
	protected String type = "";
	
	protected List childs = new ArrayList();
		
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public  int getModuleMemberChildsCount()
	{
		return childs.size();
	}
	
	public  ModuleMemberClient[] getModuleMemberChilds()
	{
		return (ModuleMemberClient[])childs.toArray(new ModuleMemberClient[childs.size()]);
	}

	public void addModuleMemberClientChilds(ModuleMemberClient member)
	{
		childs.add(member);
	}
	
	public ModuleMemberClient getModuleMemberByName(String name,boolean includeSubChilds,String type)
	{
		return getModuleMemberByName(name,includeSubChilds,type,0);
	}
	
	/**
	 * This node is checked before its children, by a case-insensitive name match; a null type
	 * matches any type. The first match in depth-first order wins.
	 */
	protected ModuleMemberClient getModuleMemberByName(String name,boolean includeSubChilds,String type,int level)
	{
		if((getName() != null) && (getName().equalsIgnoreCase(name))
			&& ((type == null)||(type.equalsIgnoreCase(getType()))))
			return this;
		
		// Without includeSubChilds, level 0 still searches its children, and each child at level 1
		// checks only itself. For root->A->B, searching "B" with includeSubChilds false returns
		// null.
		if((!includeSubChilds)&&(level != 0))
			return null;
		
		for (int i = 0; i < childs.size(); i++) 
		{
			ModuleMemberClient child = (ModuleMemberClient)childs.get(i);
						
			ModuleMemberClient found = child.getModuleMemberByName(name, includeSubChilds,type, level +1);
			if(found != null)
				return found;
			
		}
		
		
		return null;
	}


}
