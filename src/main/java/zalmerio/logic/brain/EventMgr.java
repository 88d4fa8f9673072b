/*
 * Attaches the transaction and edge status listeners to the per-session status logics, but only
 * for the session whose id is "0". For each transaction paradigm in the global configuration
 * repository, it registers on the transaction's logics, then follows start edges into the node
 * graph. From there it walks inner edges, registering the edge listener on each edge it reaches.
 */
package zalmerio.logic.brain;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.logic.alert.EdgeStatusEventListener;
import zalmerio.logic.alert.TransactionStatusEventListener;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.status.EdgeStatusLogic;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.status.TransactionStatusLogic;

/**
 * Registers the status event listeners on the transaction and edge status logics.
 */
public class EventMgr {
	
	protected TransactionStatusEventListener tranListener;
	protected EdgeStatusEventListener edgeListener;
	
	protected BrainSessionDataRepository brainDataSesRepository = null;
	
	public EventMgr(BrainSessionDataRepository _brainDataSesRepository) {
		this.brainDataSesRepository = _brainDataSesRepository;
	}
	
	public void init() {
		tranListener = new TransactionStatusEventListener(brainDataSesRepository);
		edgeListener = new EdgeStatusEventListener(brainDataSesRepository);		

		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		// Other sessions get listener objects but register none of them.
		if (brainDataSesRepository != null && brainDataSesRepository.getDataSessionRuntime().getId().equalsIgnoreCase("0")) {
			Collection col = rep.getTransactionsParadigms();
			for (Iterator iter = col.iterator(); iter.hasNext();) {
				TransactionParadigm element = (TransactionParadigm) iter.next();
				initTransactionParadigm(element, rep);
			}
		}
	}

	protected void initTransactionParadigm(TransactionParadigm tran, BrainConfigurationRepository rep) {
		updateWithTransactionParadigm(tran);
		
		List	list = rep.outgoingEdgesOf(tran);
	
		for(int i=0;i<list.size();++i) {
			EdgeParadigm edge = (EdgeParadigm)list.get(i);
			// Only start edges lead into the node graph; other outgoing edges of a transaction are
			// skipped.
			if (edge instanceof StartEdgeParadigm) {
				initNodeModelParadigm((NodeModelParadigm)edge.getTarget(), rep);			
			}
		}
	}

	protected void updateWithTransactionParadigm(TransactionParadigm tran) {
		TransactionStatusLogic logic = null;
		// Each of the three categories is looked up separately, and a category with no logic is
		// skipped.
		logic = brainDataSesRepository.getTransactionStatusLogic(tran.getId(), "TIME");
		if (logic != null) {
			logic.addStatusChangedListener(tranListener);
		}
		
		logic = brainDataSesRepository.getTransactionStatusLogic(tran.getId(), "TOPOLOGY");
		if (logic != null) {
			logic.addStatusChangedListener(tranListener);
		}
		
		logic = brainDataSesRepository.getTransactionStatusLogic(tran.getId(), "DATA");
		if (logic != null) {
			logic.addStatusChangedListener(tranListener);
		}		
	}
	
	/**
	 * Walks inner edges depth first, registering the edge listener on each; every outgoing edge of
	 * a node must be a NodesEdgeParadigm or the cast fails. A node already on the current path is
	 * not entered again, so a cycle of inner edges ends.
	 */
	protected void initNodeModelParadigm(NodeModelParadigm node,
			BrainConfigurationRepository rep) {
		initNodeModelParadigm(node, rep, new HashSet());
	}

	private void initNodeModelParadigm(NodeModelParadigm node,
			BrainConfigurationRepository rep, HashSet path) {
		path.add(node);
		List list = rep.outgoingEdgesOf(node);
		for(int i=0;i<list.size(); ++i) {
			NodesEdgeParadigm logicEdge = (NodesEdgeParadigm)list.get(i);
			if (logicEdge instanceof InnerEdgeParadigm) {
				InnerEdgeParadigm edge = (InnerEdgeParadigm)logicEdge;
				updateWithEdgeParadigm(edge);		
			
				if (!path.contains(edge.getTargetParadigm()))
					initNodeModelParadigm(edge.getTargetParadigm(), rep, path);
			}
		}
		// Removing the node on return lets a node reached through another branch be walked again,
		// so its edges are processed once for each such path.
		path.remove(node);
	}
	
	protected void updateWithEdgeParadigm(InnerEdgeParadigm edge) {
		EdgeStatusLogic logic = null;
		// Edges get only the TIME category, unlike transactions, which get three.
		logic = brainDataSesRepository.getEdgeStatusLogic(edge.getId(), "TIME");
		if (logic != null) {
			logic.addStatusChangedListener(edgeListener);
		}			
	}
}
