/*
 * Builds a tree of ModuleMemberClient nodes for the requesting user and sends it as the response
 * data. The tree starts from the modules with ids "rootModule" and "rootModule_STORAGE". Members
 * the user cannot see are pruned, and when the storage tree has children both trees are placed
 * under a synthetic "top" node. Any exception is printed and the response is left without data.
 */
package com.zalmerio.sdk.server.messaging.consumers.data;

import com.zalmerio.sdk.client.common.ModuleMemberClient;

import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;

public class SDKModuleMembersMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

	public void messageArrived(ZalmeRioMessage message) {
		if (!verify(message, null))
			return;
		try {
			UserSecurity sec = getUser(message);
			Module mod = SiteManagment.getInstance().getModuleFromId(
					"rootModule");
			message.getResultType();
			
			ModuleMemberClient root =  addMudles(mod, sec);
			
			mod = SiteManagment.getInstance().getModuleFromId(
					"rootModule_STORAGE");
			ModuleMemberClient storageRoot = addMudles(mod, sec);
			// The storage tree is only included when it has at least one child. Otherwise root is
			// sent alone and the empty storage node is discarded.
			if(storageRoot!=null && storageRoot.getModuleMemberChildsCount()>0){
				ModuleMemberClient topRoot = new ModuleMemberClient();
				topRoot.setId("top");
				topRoot.setName("top");
				topRoot.setType("module");
				topRoot.addModuleMemberClientChilds(root);
				topRoot.addModuleMemberClientChilds(storageRoot);
				root = topRoot;
			}
			if (root!=null)
				responseMessage.setData(root);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recursively converts a module and its members. A null module or one invisible to the user
	 * returns null, which drops that whole subtree from its parent. A null sec disables all
	 * visibility checks. Members of type "Module" are looked up by id and recursed into, and all
	 * other types become leaf nodes.
	 */
	protected ModuleMemberClient addMudles(Module mod, UserSecurity sec)
			throws Exception {
		if (mod == null)
			return null;
		if (sec!=null && !sec.isModuleMemberVisible(mod.getId()))
			return null;

		ModuleMemberClient md = createModuleMemberClient(mod);

		List list = mod.getModuleMembers();
		ModuleMemberClient childMd = null;
		for (int i = 0; i < list.size(); i++) {
			ModuleMember member = (ModuleMember) list.get(i);
			if (member.getType().equals("Module"))
				childMd = addMudles(SiteManagment.getInstance()
						.getModuleFromId(member.getId()), sec);
			else
				childMd = (sec == null || sec.isModuleMemberVisible(member.getId()))
						? createModuleMemberClient(member) : null;
			// Null children (invisible members or unresolved modules) are skipped, so they leave
			// no placeholder.
			if (childMd != null)
				md.addModuleMemberClientChilds(childMd);
		}

		return md;
	}

	/**
	 * Only id, name and type are copied, so the node starts with no children. Modules are passed
	 * here too, since addMudles hands a Module to this method.
	 */
	protected ModuleMemberClient createModuleMemberClient(ModuleMember member) {
		ModuleMemberClient result = new ModuleMemberClient();
		result.setId(member.getId());
		result.setName(member.getName());
		result.setType(member.getType());
		
		return result;
	}

}
