/*
 * Requests "sdk.getModulesMembers" with no properties and turns the tree of module members in the
 * reply into a flat array. responseArrived walks the tree through addMembesToList, so
 * getModulesMembers returns null before any reply and an array afterwards.
 */
package com.zalmerio.sdk.client.messaging.producers.data;

import com.zalmerio.sdk.client.common.ModuleMemberClient;

import java.util.ArrayList;
import java.util.List;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKGetModulesMembersProducerHandler  extends MessageProducerHandler 
{
	protected ModuleMemberClient[] modulesMembers = null;
	

	
	protected ZalmeRioMessage getRequest()
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("sdk.getModulesMembers");
		return msg;
	}
	
	/**
	 * A null root yields an empty array rather than null. A root with children A and B, where B
	 * has child C, gives [root, A, B, C].
	 */
	protected void responseArrived(ZalmeRioMessage response)
	{
		updateError(response);		
		ModuleMemberClient root = (ModuleMemberClient)response.getData();
		List list = new ArrayList();
		if(root != null)
			addMembesToList(root, list);
		modulesMembers = (ModuleMemberClient[])list.toArray(new ModuleMemberClient[list.size()]);
	}

	// Flattens the member tree into the list, parent before its children
	protected void addMembesToList(ModuleMemberClient member, List list)
	{
		list.add(member);
		ModuleMemberClient[] childs = member.getModuleMemberChilds();
		for(int i = 0; i < childs.length; i ++)
			addMembesToList(childs[i], list);
	}
	
	public ModuleMemberClient[] getModulesMembers() {
		return modulesMembers;
	}
 
 	
	
}
