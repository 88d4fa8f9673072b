/*
 * Gives new start and inner edges ids built from a class-load prefix and a per-handler counter,
 * then hands them to the inherited setEdge. Edge counts are raised directly on the edge object.
 * Loading, deleting, updating and routine-edge lookup do nothing in this handler.
 */
package zalmerio.logic.brain.repository.files;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class EdgeFileHandler extends Edgehandler {

	/**
	 * The class load time in milliseconds, shared by all instances of this class; edgeCounter
	 * supplies the part after the underscore.
	 */
	protected static final String globalPrefix = String.valueOf(System.currentTimeMillis());
	
	protected long edgeCounter = 0;
	
	public EdgeFileHandler(DataSessionRuntime sessionRuntime) {
		super(sessionRuntime);
	}

	public EdgeFileHandler(DataSessionRuntime sessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
		super(sessionRuntime, sessionConfigRep);
	}

	/**
	 * Synchronized so that concurrent callers on one handler get distinct numbers; with prefix P,
	 * the first call yields "P_1".
	 */
	protected synchronized String createEdgeId() {
		
		edgeCounter++;
		
		return globalPrefix + "_" + edgeCounter;
		
	}
	
	/**
	 * Only the in-memory counter on the edge changes; nothing is written out.
	 */
	public void addEdgeCount(LogicEdge edge) {
		
		edge.setEdgeCount(edge.getEdgeCount() + 1);
		
	}
	
	/**
	 * The id is set before setEdge runs, so setEdge receives an edge whose id is already filled
	 * in.
	 */
	public void createNewEdge(InnerLogicEdge edge) {
		
		edge.setId(createEdgeId());
		
		setEdge(edge);
		
	}
	
	public void createNewEdge(StartLogicEdge edge) {
		
		edge.setId(createEdgeId());
		
		setEdge(edge);
		
	}
	
	protected void deleteEdge(String id) {
		
	}
	
	public RoutineLogicEdge getRoutineToRoutineEdgeFromRepositoryById(Transaction tran, String edgeId) {
		
		return null;
		
	}
	
	public void loadRepository() {
		
	}
	
	protected void updateEdge(String id, String sourceId, String targetId) {
		
	}
	
	public void updateEdgeStatus(InnerLogicEdge edge, String type, LogicEdgeStatus status, boolean createNew) {
		
	}
	
	
}
