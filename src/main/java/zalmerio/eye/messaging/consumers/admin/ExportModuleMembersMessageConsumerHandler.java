/*
 * Exports a selection of modules and logs by mail. An optional XML request is parsed into two id
 * maps by the two recursive addModule overloads, and those maps are used as sets. The mail is
 * built from the from, to, subject and message properties. ExportModuleFlow then runs with a file
 * transformer against the chosen module. Exceptions are only printed, so on failure the response
 * has no error and no data.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.pack.ExportModuleFlow;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.util.XMLUtil;

public class ExportModuleMembersMessageConsumerHandler extends ZalmerioMessageConsumerHandler {
	
	@Override
	public void messageArrived(ZalmeRioMessage message)
	{
		try
		{
			String user = message.getProperty("user");
			String passwd = message.getProperty("password");
			UserSecurity sec = null;
			// Authentication happens only when web security is enabled.
			if (WebSecurityManager.getInstance().isSecurityEnabled())
				sec = WebSecurityManager.getInstance().autenticate(user, passwd);
			String from = message.getProperty("from");
			String to = message.getProperty("to");
			String subject = message.getProperty("subject");
			if (subject == null)
				subject = "";
			String text = message.getProperty("message");
			if (text == null)
				text = "";
			
			zalmerio.eye.Module curmod = SiteManagment.getInstance().getModuleFromId("rootModule");
			HashMap modules =new  HashMap();
			HashMap logs =new  HashMap();
			
			// The message data must be a String containing XML, or null. Another type makes the
			// cast throw, and that exception is only printed.
			String data = (String)message.getData();
			if (data != null){
				Element moduleElement = XMLUtil.parseString(data);
				if (moduleElement != null){
					moduleElement = XMLUtil.getFirstElementByTagName(moduleElement, "Module");
					if (moduleElement != null){
						addModule(moduleElement,modules,logs);
					}
				}
				// The top-level Module element's id replaces "rootModule" as the exported module.
				String id = XMLUtil.getAttribute(moduleElement, "id", null);
				if (id != null)
					curmod = SiteManagment.getInstance().getModuleFromId(id);
			}
			
			PostOffice media = MediaManager.newInstace().getPostOffice();
			MailAccount fromAccount = new MailAccount();
			fromAccount.setMailAddress(from);
			MailAccount toAccount = new MailAccount();
			toAccount.setMailAddress(to);
			media.setFrom(fromAccount);
			media.setTo(toAccount);
			media.setSubject(subject);
			media.setMessage(text);
			ExportModuleFlow modulesFlow = new ExportModuleFlow();
			modulesFlow.setModule(curmod);
			modulesFlow.setLogModulesMap(logs, modules);
			
			modulesFlow.setMedia(media);
			modulesFlow.setTransformer(TransformationFactory
					.getTransformaerByType(TransformationFactory.TRAN_TYPE_FILE));
			modulesFlow.executeToMedia();
			responseMessage.setData("Mail had been sent");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Works on the XML request. It records the element's id, and an element without an id is
	 * skipped together with its children. With all="true", the stored module's whole subtree is
	 * taken through the other overload. Otherwise only the nested Module elements and the Log ids
	 * written in the XML are collected. Because each id is stored under itself, duplicates
	 * collapse.
	 */
	protected void addModule(Element moduleElement,HashMap modules,HashMap logs) throws Exception{
		String id = XMLUtil.getAttribute(moduleElement, "id", null);
		if (id == null)
			return;
		modules.put(id,id);
		boolean all = XMLUtil.getAttribute(moduleElement, "all", false);
		if (all)
			addModule(SiteManagment.getInstance().getModuleFromId(id), modules, logs);
		else{
			List list = XMLUtil.getChildsElementsByTagName(moduleElement, "Module");
			for (int i = 0; i < list.size(); i++){
				Element elem = (Element)list.get(i);
				addModule(elem,modules,logs);
			}
			list = XMLUtil.getChildsElementsByTagName(moduleElement, "Log");
			for (int i = 0; i < list.size(); i++){
				Element elem = (Element)list.get(i);
				id = XMLUtil.getAttribute(elem, "id", null);
				if (id != null)
					logs.put(id,id);
			}
		}
		
	}
	
	/**
	 * Works on the stored module tree. Members whose type is exactly "Module" are looked up and
	 * recursed into, and every other member is recorded as a log. A module id that resolves to
	 * null is ignored.
	 */
	protected void addModule(zalmerio.eye.Module mod,HashMap modules,HashMap logs) throws Exception{
		if (mod == null)
			return;
		String id = mod.getId();
		modules.put(id,id);
		List list = mod.getModuleMembers();
		for (int i = 0; i < list.size(); i++){
			ModuleMember member = (ModuleMember)list.get(i);
			if (member.getType().equals("Module")){
				addModule(SiteManagment.getInstance().getModuleFromId(member.getId()), modules, logs);
			}else{
				id = member.getId();
				logs.put(id,id);
			}
		}
		
	}

}
