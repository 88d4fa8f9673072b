/*
 * Collects the module members shown for a problem view, keyed by each member's id, so adding a
 * member whose id is already present replaces the earlier entry.
 */
package zalmerio.eye.site.problem.results;

import java.util.Collection;
import java.util.HashMap;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.site.problem.ProblemViewResult;

public class ProblemLogsResult extends ProblemViewResult {
	
	protected HashMap members = new HashMap();
	
	public void addMemberId(ModuleMember member){
		members.put(member.getId(), member);
	}
	
	public boolean isContainMember(String id){
		return members.containsKey(id);
	}
	
	public ModuleMember[] getMembers(){
		Collection col = members.values();
		return (ModuleMember[]) col.toArray(new ModuleMember[col.size()]);
	}

}
