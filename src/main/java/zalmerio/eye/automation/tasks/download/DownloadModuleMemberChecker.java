/*
 * Decides whether a module member is eligible for download. A module passes if any of its members
 * passes, checked recursively. A log of type SSH_LOG_TYPE passes only when its default linear data
 * builder has an IntervalDataSource. Any other type passes, including a null type. Lookup failures
 * return false, and every log browsing manager opened here is disposed in a finally block.
 */
package zalmerio.eye.automation.tasks.download;

import java.util.HashSet;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.site.ui.tree.ModuleMemberRendererMemberChecker;

public class DownloadModuleMemberChecker implements   ModuleMemberRendererMemberChecker{
	HashSet logTypesToIgnore = new HashSet();
	
	
	public boolean checkModuleMember(ModuleMember member, String mdId) {
		if(member == null){
			return false;
		}
		if(member.getType().equals("Module")){
			try{
				boolean result = false;
				// Recurses with a null module id. An exception, such as a null module, makes the
				// whole module fail.
				zalmerio.eye.Module mod = SiteManagment.getInstance().getModuleFromId(member.getId());
				List list = mod.getModuleMembers();
				if(list == null || list.size() == 0){
					return false;
				}
				ModuleMember modMem = null;
				for(int i=0; i<list.size(); i++){
					modMem = (ModuleMember)list.get(i);
					
					result = checkModuleMember(modMem, null);
					if(result){
						return true;
					}
				}
				// The loop returns as soon as a member passes, so reaching this line means the
				// result is false.
				return result;
			}catch(Exception e){
				return  false;
			}
			
		}
		LogBrowsingManager lbm = null;
		
		
		String type = member.getLogType();
		// If the member has no stored log type, a manager is opened only to read the type and is
		// disposed right away.
		if(type == null){
			try{
				lbm = SiteManagment.getInstance().getLogBrowserManager(member.getId());
				if(lbm == null){
					return false;
				}
				type = lbm.getType();
			}catch(Exception e){
				return false;
			}finally{
				if(lbm != null)
					lbm.dispose();
			}
		}
		
		// For example, an SSH log whose default source is not interval-based returns false, while
		// a log of any other type reaches the final true.
		if(type != null && type.equals("SSH_LOG_TYPE")){
			try{
				lbm = SiteManagment.getInstance().getLogBrowserManager(member.getId());
				if(lbm != null){
					LinearDataBuilder lDataBuilder =lbm.getDefaultLinearDataBuilder();
					if(!(lDataBuilder.getDataSource() instanceof IntervalDataSource)){
						return false;
					}else{
						return true;
					}
				}else{
					return false;
				}
			}catch(Exception e){
				return false;
			}finally{
				if(lbm != null)
					lbm.dispose();
			}
			
		}
		
		return true;
		
	}


}
