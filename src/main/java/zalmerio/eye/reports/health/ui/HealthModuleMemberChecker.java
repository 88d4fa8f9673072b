/*
 * Decides whether a module member belongs on the dashboard. A plain member uses its own flag,
 * while a module counts if it is flagged itself or if any member below it, loaded through
 * SiteManagment, counts. Answers for modules are cached by id in each instance.
 */
package zalmerio.eye.reports.health.ui;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ui.tree.ModuleMemberRendererMemberChecker;

public class HealthModuleMemberChecker implements ModuleMemberRendererMemberChecker {
	
	/**
	 * Maps a module id to a Boolean; entries are only ever added, so an answer lasts as long as
	 * the checker.
	 */
	protected HashMap checkedModules = new HashMap(); 
	
	/**
	 * Constructs a new instance.
	 */
	public HealthModuleMemberChecker() {
		super();
	}
	
	public boolean checkModuleMember(ModuleMember member, String mdId) {
		if (member == null) return false;
		if (member.getType().equals("Module")) {
			Boolean useInDashboard = (Boolean)checkedModules.get(member.getId());
			if (useInDashboard != null) return useInDashboard.booleanValue();
			boolean result = member.isUseInDashboard();
			if (result) {
				checkedModules.put(member.getId(), new Boolean(result));
				return result;
			}
			zalmerio.eye.Module mod = null;
			try {
				mod = SiteManagment.getInstance().getModuleFromId(member.getId());
			} catch (Exception e) {
				// A module that fails to load is cached as excluded.
				checkedModules.put(member.getId(), new Boolean(false));
				return false;					
			}
			if (mod != null) {
				List list = mod.getModuleMembers();
				for (int i=0; i<list.size(); i++) {
					ModuleMember child = (ModuleMember)list.get(i);
					// The recursion goes down through nested modules, and the first child that
					// counts marks the parent true.
					if (checkModuleMember(child, mdId)) {
						checkedModules.put(member.getId(), new Boolean(true));
						return true;
					}
				}
			}
			checkedModules.put(member.getId(), new Boolean(result));
			return result;
		} else {
			return member.isUseInDashboard();
		}
	}
}
