/*
 * Lists a root workspace's members by resolving each stored ID as a workspace rather than a data
 * session, skipping IDs that resolve to null.
 */
package zalmerio.logic.ui.ctrl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.logic.ConfigMgr;

public class RootWorkspace extends Workspace {
	@Override
	public List getMembers() {
		List list = new LinkedList();
		
		Iterator it = sessSet.iterator();
		while(it.hasNext() == true) {
			String memberId = (String)it.next();
			Object obj = ConfigMgr.getInstance().getCtrlMgr().getWorkspaceById(memberId);
			if(obj != null) {
				list.add(obj);
			}
		}
		
		return list;
	}
}
