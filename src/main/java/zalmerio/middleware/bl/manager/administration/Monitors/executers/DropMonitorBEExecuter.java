/*
 * Moves monitors in the verifier tree after a drag-and-drop. It checks that a target id, source
 * ids and a drop state were all given. It then picks the parent MultiVerifier and the insert
 * position from the target and passes the sources, parent and index to
 * MonitorsHandler.dropMonitors.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.DropState;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;

public class DropMonitorBEExecuter extends BEExecuter{

	private String targetId;
	private String[] sourceIds;
	private DropState dropState;
	
	@Override
	protected Object executeProcess() throws Exception {
		// Each required argument is checked in turn, and the first one missing raises
		// MiddlewareMissingArgumentException before any lookup.
		if (this.targetId == null || this.targetId.isEmpty()) 
		{
			throw new MiddlewareMissingArgumentException("could not move monitor: target id is missing");
		}
		
		if (this.sourceIds == null || this.sourceIds.length == 0) {
			throw new MiddlewareMissingArgumentException("could not move monitor: sources ids are missing");
		}
		
		if (this.dropState == null) {
			throw new MiddlewareMissingArgumentException("could not move monitor: drop state is missing");
		}
		
		MonitorsHandler handler = new MonitorsHandler();
		Verifier target = VerifierManager.getInstance().getVerfierFromId(this.targetId);
		
		MultiVerifier parent = null;
		int index = 0;
		// Dropping onto a multi verifier appends the sources after its last child, so the index is
		// the current child count.
		if (target instanceof MultiVerifier) {
			parent = (MultiVerifier)target;
			index = parent.getVerifiersIds().length;
		} else 
		{
			// Dropping onto any other verifier inserts the sources into that verifier's parent,
			// right after the target.
			Verifier parentVerifier = VerifierManager.getInstance().getParentVerifier(this.targetId);
			if (parentVerifier instanceof MultiVerifier) 
			{
				parent = (MultiVerifier)parentVerifier;
				// If the parent is not a MultiVerifier, parent stays null and index stays 0 when
				// passed to the handler.
				index = getIndex(parent);
			}
		}
		
		
		handler.dropMonitors(parent, sourceIds, index, getUserContext());
		return true;
	}
	
	
	/**
	 * Returns the slot just after the target among the parent's children. Example: children [a, b,
	 * c] with target b gives 2, so the sources land between b and c. If there are no children or
	 * the target is not among them, it returns 0, which puts the sources first.
	 */
	private int getIndex(MultiVerifier parent) 
	{
		String[] childs = parent.getVerifiersIds();
		if (childs != null && childs.length > 0) 
		{
			for (int i = 0; i < childs.length; i++) {
				if (childs[i].equals(this.targetId)) 
				{
					return i+1;
				}
			}
		}
		return 0;
	}


	public String getTargetId() {
		return targetId;
	}


	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}


	public String[] getSourceIds() {
		return sourceIds;
	}


	public void setSourceIds(String[] sourceIds) {
		this.sourceIds = sourceIds;
	}


	public DropState getDropState() {
		return dropState;
	}


	public void setDropState(DropState dropState) {
		this.dropState = dropState;
	}

	
}
