/*
 * Keeps a bounded queue of module ids with the newest first. Each id is weighted by its module's
 * children count, and the total is held within maxMembers. Pushing a new id evicts old modules
 * until it fits, passing over any module for which isDescendant(id) is true. Removing a module
 * also removes its members' ids recursively. list, totalNumberOfMembers and maxMembers come from
 * NodeIdsQueue.
 */
package zalmerio.eye.util;

import java.util.List;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.NodeIdsQueue;

public class ModuleIdsQueue extends NodeIdsQueue
{

	public ModuleIdsQueue()
	{
	}

	public ModuleIdsQueue(int maxMembers)
	{
		super(maxMembers);
	}
	
	public void push(String id)
	{
		// Null, empty and already queued ids are ignored.
		if (id != null && id.length() != 0 && !contains(id))
		{
			// Any exception abandons the push without a trace, but evictions already made stay
			// done.
			try
			{
				int childrenCount = zalmerio.eye.Module.getChildrenCount(id, false);
				// New ids go to the front, so the scan runs from the tail, where the oldest ids
				// are.
				int len = list.size() - 1;
				// evict the oldest modules that are not ancestors of the new one until it fits
				while (totalNumberOfMembers + childrenCount > maxMembers)
				{					
					boolean removed = false;
					for (int i = len; i >= 0; i--)
					{
						String modId = (String) list.get(i);
						zalmerio.eye.Module mod = SiteManagment.getInstance().getModuleFromId(modId);
						if (mod != null && !mod.isDescendant(id))
						{
							removeNodeId(modId);
							// The next pass resumes below the removed index instead of rescanning
							// from the tail.
							len = i - 1;
							removed = true;
							break;
						}						
					}
					if (!removed)
					{
						// When nothing can be evicted, the id is added anyway, so the total can
						// exceed maxMembers.
						break;
					}
				}
				list.addFirst(id);
				totalNumberOfMembers += childrenCount;
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	public void removeNodeId(String id)
	{
		try
		{
			zalmerio.eye.Module mod = SiteManagment.getInstance().getModuleFromId(id);
			// An unknown id gives a null module, and the resulting exception is caught here, so
			// nothing is removed.
			List members = mod.getModuleMembers();
			for (int i = 0; i < members.size(); i++)
			{
				ModuleMember member = (ModuleMember) members.get(i);
				removeNodeId(member.getId());
			}
			// The total drops only when the id was actually queued, which keeps it matched to the
			// list.
			if (list.remove(id))
			{
				totalNumberOfMembers -= zalmerio.eye.Module.getChildrenCount(id, false);		
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	public static void main(String args[])
	{
		ModuleIdsQueue q = new ModuleIdsQueue(5);
		q.push("1046194314357");
		q.push("1143625703859");
		q.push("1143623809265");
		q.push("1143623809421");
		q.push("1143623811250");
	}
}
