/*
 * Tree-rendering filter that decides whether a Module or Log member belongs to the currently
 * selected host, which is looked up by that key in the supplied map. With no current host, every
 * Module and Log member passes. A null member, or a member of any other type, never passes.
 */
package zalmerio.eye.util.hosts;

import java.util.ArrayList;
import java.util.HashMap;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.site.ui.tree.ModuleMemberRendererMemberChecker;

public class HostModuleMemberChecker implements ModuleMemberRendererMemberChecker {
	protected HashMap hosts;
	protected String currentHost;
	
	public HostModuleMemberChecker(HashMap hosts){
		this.hosts=hosts;
	}
	
	public void setCurrentHost(String currentHost){
		this.currentHost=currentHost;
	}

	@Override
	public boolean checkModuleMember(ModuleMember member, String mdId) {
		boolean result=false;
		if(member==null){
			return result;
		}
		// Module membership uses getModuleIds, which walks the parent chain of every log on the
		// host on each call.
		if(member.getType().equals("Module")){
			if(currentHost!=null){
				HostInfo hostInfo=(HostInfo)hosts.get(currentHost);
				if(hostInfo!=null){
					ArrayList moduleIds=hostInfo.getModuleIds();
					if(moduleIds!=null){
						String moduleId=null;
						String hostModuleId=null;
						for(int i=0;i<moduleIds.size();i++){
							moduleId=(String)moduleIds.get(i);
							hostModuleId=hostInfo.getHost() + "^" + moduleId;
							// Both sides are built as host^id, so a match needs the stored host
							// name to agree with the lookup key and the ids to be equal; an
							// unknown host yields false.
							if(hostModuleId.equals(currentHost + "^" + member.getId())){
								result=true;
								break;
							}
						}	
					}
				}
			}else{
				result=true;
			}
		}else if(member.getType().equals("Log")){
			if(currentHost!=null){
				HostInfo hostInfo=(HostInfo)hosts.get(currentHost);
				if(hostInfo!=null){
					ArrayList logIds=hostInfo.getLogIds();
					if(logIds!=null){
						String logId=null;
						String hostLogId=null;
						for(int i=0;i<logIds.size();i++){
							logId=(String)logIds.get(i);
							hostLogId=hostInfo.getHost() + "^" + logId;
							if(hostLogId.equals(currentHost + "^" + member.getId())){
								result=true;
								break;
							}
						}	
					}
				}
			}else{
				result=true;
			}
		}
		return result;
	}
	
}
