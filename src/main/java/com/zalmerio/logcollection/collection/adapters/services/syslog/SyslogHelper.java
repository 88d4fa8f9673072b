/*
 * Static helpers that turn HTTP request parameters into syslog rule changes and read syslog data
 * from collection units. The request handlers first resolve a Syslog from the "syslogId" parameter
 * plus an optional suffix. They then branch on its type: "windowsSyslog" goes through the Kiwi
 * helpers. Any other type edits a SyslogConfiguration entry by entry, saves it and restarts the
 * daemon. The remaining helpers look at a CollectionUnit's first adapter or split its external key
 * on "@".
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.adapters.ServiceAdapter;
import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiHelper;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiRule;
import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdHelper;
import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdRule;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.error.ErrorModel;

public class SyslogHelper {
	
	
	/**
	 * Written as the entry just before each newly appended rule; deleteSyslogConfEntry removes the
	 * entry before a deleted rule.
	 */
	public static final String ZALMERIO_COMMENT = "# Rule created by ZalmeRio";
	
	/**
	 * Looks only at the first adapter; any other shape of unit, or a null unit, yields null.
	 */
	public static SyslogConfData getSyslogConfData(CollectionUnit cu) 
	{
		if (cu != null) 
		{
			CollectionHandler ch = cu.getCollectionHandler();
			CollectionAdapter[] adapters  = ch.getAdapters();
			if (adapters != null && adapters.length > 0) 
			{
				CollectionAdapter ca = adapters[0];
				if (ca instanceof ServiceAdapter) 
				{
					ServiceAdapter serviceAdapter = (ServiceAdapter)ca;
					ServiceConfiguration serviceConfig = serviceAdapter.getServiceConfiguration();
					if (serviceConfig instanceof SyslogConfiguration) 
					{
						return (SyslogConfData)((SyslogConfiguration)serviceConfig).getConfData();
					}
				}
			}
		}
		return null;
	}
	
	
	public static Syslog getSyslogFromRequest(HttpServletRequest request, ErrorModel errModel) 
	{
		// The suffix lets one form carry several syslogs: with suffix "2" the id is read from
		// "syslogId2".
		String suffix = request.getParameter("suffix");
		if (suffix == null) suffix = "";
		
		String syslogId = request.getParameter("syslogId"+suffix);
		if (syslogId == null) return null;
		
		SyslogsManager syslogsMgr = SyslogsManager.getInstance();
		
		Syslog syslog = syslogsMgr.getSyslog(syslogId);
		// Only this id gets a syslog created on demand; any other unknown id yields null.
		if (syslog == null && syslogId.equals("defaultSyslogDaemon")) 
		{
			syslog = syslogsMgr.createDefaultSyslog();
		}
		return syslog;
	}
	
	
	public static SyslogConfEntry createSyslogConfEntry(HttpServletRequest request, ErrorModel errModel) 
	{
		Syslog syslog = getSyslogFromRequest(request, errModel);
		if (syslog == null) 
		{
			return null;
		}
		if (syslog.getType().equals("windowsSyslog")) 
		{
			KiwiRule rule = KiwiHelper.createRule(syslog, request, errModel);
			// The Kiwi rule is saved only when rule creation reported no errors, yet it is
			// returned either way.
			if (rule != null && errModel.getErrorCount() == 0) 
			{
				KiwiHelper.saveRule(rule, request, errModel);
			}
			
			
			return rule;
			
		}
		else 
		{
			
			SyslogConfiguration syslogConf = syslog.getConf();
			if (syslogConf == null) 
			{
				// Falls back to the configuration held by the manager for this syslog's id.
				syslogConf = SyslogsManager.getInstance().getSyslogConfiguration(syslog.getId());
			}
			SyslogdRule rule = SyslogdHelper.createRule(syslog, request, errModel);
			
			
			String suffix = request.getParameter("suffix");
			if (suffix == null) suffix = "";
			
			// A present confEntryKey means an existing entry is being edited rather than a new one
			// added.
			String previousKey = request.getParameter("confEntryKey"+suffix);
			if (rule != null) 
			{
				if (previousKey != null) 
				{
					// A changed key replaces the entry under the old key; an unchanged or null key
					// goes through addSyslogConfEntry with true.
					if (rule.getKey() != null && !rule.getKey().equals(previousKey)) 
					{
						
						syslogConf.replaceSyslogConfEntry(rule, previousKey);
					}
					else
					{
						syslogConf.addSyslogConfEntry(rule, true);
					}
				}
				else 
				{
					// add new entry at the end of the syslogConf
					
					SyslogConfEntry comment = new SyslogConfEntry(2);
					// The marker entry is added first, then the rule, so the rule always follows
					// its marker.
					comment.setComment(ZALMERIO_COMMENT);
					syslogConf.addSyslogConfEntry(comment);
					syslogConf.addSyslogConfEntry(rule);
					
				}
				
				// Save and daemon restart happen only when a rule was built.
				syslogConf.save();
				SyslogdHelper.restartSyslogd(syslogConf);
			}
			
			return rule;
			
		}
	}
	
	
	public static void deleteSyslogConfEntry(HttpServletRequest request, ErrorModel errModel) 
	{
		
		
		Syslog syslog = getSyslogFromRequest(request, errModel);
		if (syslog == null) 
		{
			return;
		}
		SyslogConfiguration syslogConf = syslog.getConf();
		if (syslogConf == null) 
		{
			syslogConf = SyslogsManager.getInstance().getSyslogConfiguration(syslog.getId());
		}
		
		if (syslogConf == null) 
		{
			return;
		}
		String suffix = request.getParameter("suffix");
		if (suffix == null) suffix = "";
		
		String key = request.getParameter("confEntryKey"+suffix);
		
		// Kiwi rules are removed directly on the configuration; this branch neither saves nor
		// restarts.
		if (syslog.getType().equals("windowsSyslog")) 
		{
			((KiwiConfiguration)syslogConf).removeRule(key);
		}
		else 
		{
			
			if (key != null) 
			{
				// The entry just before the returned index is also removed, which for rules added
				// by createSyslogConfEntry is their marker comment. The file is saved and the
				// daemon restarted even when the key was not found.
				int index = syslogConf.removeSyslogConfEntry(key);
				if (index != -1) {
					syslogConf.removeSyslogConfEntry(index-1);
				}
				syslogConf.save();
				SyslogdHelper.restartSyslogd(syslogConf);
			}
		}
		
		
	}
	
	
	public void saveRule(SyslogRule rule, HttpServletRequest request, ErrorModel errModel) 
	{
		
	}
	
	
	
	/**
	 * True only for exactly three "@"-separated parts starting with "Syslog", such as
	 * "Syslog@a@b". String.split drops trailing empty parts, so "Syslog@a@" gives two parts and
	 * false.
	 */
	public static boolean isSyslogCollectionUnit(CollectionUnit cu) 
	{
		String extKey = cu.getExtKey();
		if (extKey != null) 
		{
			String[] keys = extKey.split("@");
			if (keys != null && keys.length == 3 && keys[0].equals("Syslog")) 
			{
				return true;
			}
			
		}
		return false;
	}
	
	
	
	/**
	 * Same test as isSyslogCollectionUnit, returning the three parts instead of true, or null.
	 */
	public static String[] getSyslogKeysFromCollectionUnit(CollectionUnit cu) 
	{
		String extKey = cu.getExtKey();
		if (extKey != null) 
		{
			String[] keys = extKey.split("@");
			if (keys != null && keys.length == 3 && keys[0].equals("Syslog")) 
			{
				return keys;
			}
			
		}
		return null;
	}
	
	
	

}
