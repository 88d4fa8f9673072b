/*
 * Turns detected transaction models into saved transaction definitions under a new workspace and
 * data session. createEnvironment renames each chosen TxModel. For each one, createTransaction
 * walks the detection graph depth-first from the model's root event. It builds one atomic routine
 * per visited event, a routine edge per detected edge, and a key-matching table transform function
 * attached to both routines. All generated ids come from one counter, and the atomId map carries
 * each routine's atomic paradigm so later steps can recover its log. The wizard must already hold
 * a detection result, its loaded logs and its id-to-model map.
 */
package zalmerio.logic.admin;

import java.util.HashMap;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.detect.TXDetectEdge;
import zalmerio.logic.detect.TXDetectedEvt;
import zalmerio.logic.detect.TXDetectedResults;
import zalmerio.logic.detect.TxModel;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.FunctionEdge;
import zalmerio.logic.functions.RoutineFunctionEdge;
import zalmerio.logic.functions.op.EqualsOP;
import zalmerio.logic.functions.op.NullOP;
import zalmerio.logic.functions.op.OP;
import zalmerio.logic.functions.transform.TableCellComputation;
import zalmerio.logic.functions.transform.TableModelTransformFunction;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * Builds a Transaction under a new Workspace and Session 
 * for a transaction detected by TXDetector    
 *
 */
public class TxDetectdgmBuilder {

	
	public TxDetectdgmBuilder(TxDetectionWizard _wizard) {
		wizard = _wizard; 
	}
	
	/**
	 * Maps a detection model id (a key of the wizard's id-to-model map, such as "0") to the name
	 * its transaction gets; only models keyed here are built, and createEnvironment fails if this
	 * was never set.
	 */
	public void setTxModelIdsAndNames(HashMap idToName) {
		modelNamesToSave  = idToName; 
	}
	
	public TxDetectionWizard wizard = null; 
	
	
	public void setWorkspaceName(String _wsName) {
		wsName = _wsName; 
	}
	
	
	public void setSessionName(String _sesName) {
		sesName = _sesName; 
	}
	
	
	protected String wsName = null; 
	protected String sesName = null; 
	
	/**
	 * Builds a Workspace, under it a Transaction, and then save all
	 * @return the workspace Id
	 */
	public String createEnvironment(){
		wizard.getLastResult();
		
		HashMap idToModel = wizard.getIDToTxModel(); 
		 
		// The session takes the workspace name and is filled before the workspace exists, but it
		// is saved only after the workspace because saveDataSession needs it.
		datas = new DataSession(); 
		datas.setName( wsName); 
		datas.setDescription(""); 
		
		// Transactions are built in HashMap key order, not in model numbering.
		String[] modelIds = (String[])modelNamesToSave.keySet().toArray(new String[modelNamesToSave.keySet().size()]);
		
		String[] tranIds = new String[modelIds.length]; 
		for (int i = 0; i < modelIds.length; i++) {
			// Every key must exist in the wizard's map, or model is null and setName throws.
			TxModel model = (TxModel)idToModel.get(modelIds[i]); 
			String name = (String)modelNamesToSave.get(modelIds[i]); 
			model.setName(name);
			 
			tranIds[i] = createTransaction(model); 
		}
		
		works = new Workspace(); 
		works.setName(wsName); 
		works.setDescription(""); 
		
		// The loop below reads datas.getId(), so it runs after saveDataSession.
		String wsId = TxDetectHelper.saveWorkSpace ( works); 
		TxDetectHelper.saveDataSession(datas ,works );
		
		for (int i = 0; i < tranIds.length; i++) {
			TxDetectHelper.addTransactionToSessionParadigm( datas.getId() , tranIds[i]); 
		}

		return wsId; 
	}

	/**
	 * Single source of every "new" + n id and never reset, so ids stay distinct across all
	 * transactions built by one builder.
	 */
	long counter = 0; 
	
	
	
	/**
	 * Create single Tx 
	 */
	public String createTransaction(TxModel model ) {
		 
		TXDetectedEvt root = (TXDetectedEvt)model.getRootNode(); 
		
		TXDetectedResults results = wizard.getLastResult(); 
		LogicDirectedGraph graph = results.graph; 
		
		// Maps atomic paradigm id to ZalmeRioAtomicParadigm; createRoutineParadigm fills it and
		// createTableTransformFunction reads it to find each routine's log.
		HashMap atomId = new HashMap(); 
		
		LogicDirectedGraph tgraph = new LogicDirectedGraph(new EdgeFactory(){
			@Override
			public Edge createEdge(Object sourceVertex, Object targetVertex) {
				return new EdgeParadigm();
			}
		});
		
		TransactionParadigm tran = createTransactionParadigm(model, graph, tgraph);  
		// first node 
		AtomicRoutineParadigm routine = createRoutineParadigm(root,graph, tgraph, atomId);
		createTranToRoutineEdge(tran, routine, tgraph);
		
		// Only the root routine hangs off the transaction; every later routine is reached through
		// routine edges.
		createNextRoutinesAndEdges(atomId , routine, root, graph, tgraph); 
		
		return saveTransaction(atomId, tran, tgraph);
	}

	
	/**
	 * Returns the saved transaction id, or null after printing the stack trace when the helper
	 * throws.
	 */
	public String saveTransaction(HashMap atomId, TransactionParadigm tran, LogicDirectedGraph tgraph) {
		try {
			return TxDetectHelper.save(atomId, tran, tgraph); 
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return null; 
	}
	
	/**
	 * Descend the transaction graph 
	 */
	public void createNextRoutinesAndEdges(HashMap atomId , AtomicRoutineParadigm routine, TXDetectedEvt root,LogicDirectedGraph graph,LogicDirectedGraph tgraph ){
		// Depth-first: each child is expanded before its next sibling, and an event reached along
		// two paths gets a separate routine per path, since visited events are not recorded.
		List edges = graph.outgoingEdgesOf(root);
		if (edges == null || edges.size() == 0) {
			return; 
		}
		
		for (int i = 0; i < edges.size(); i++) {
			TXDetectEdge e = (TXDetectEdge)edges.get(i); 
			TXDetectedEvt tevt = (TXDetectedEvt)e.getTarget(); 
			AtomicRoutineParadigm tpdgm = createRoutineParadigm(tevt , graph,tgraph , atomId);
			createEdgeParadigm(atomId, routine, tpdgm, root, tevt, tgraph);
			
			createNextRoutinesAndEdges(atomId , tpdgm, tevt, graph, tgraph);
		}
	}
	
	/**
	 * Create Tx
	 */
	public TransactionParadigm createTransactionParadigm(TxModel model ,LogicDirectedGraph mgraph,LogicDirectedGraph tgraph) {
		TransactionParadigm tran = new TransactionParadigm(); 
		tran.setId("");
		tran.setName(model.getName());
		tran.setDescription(""); 
		 		
		tran.setUIObject(new UIProperties()); 
		
		TransactionRuleCollection col = new TransactionRuleCollection(); 
		col.setRules(new TransactionRule[0]);
		tran.setRules(col); 
		
		tgraph.addVertex(tran); 
		return tran;
	}
	
	
	protected long defaultLogicType = 12L;
	
	/**
	 * Create atomic routine for source node
	 */
	public AtomicRoutineParadigm createRoutineParadigm(TXDetectedEvt evt, LogicDirectedGraph mgraph,LogicDirectedGraph tgraph, HashMap atomId) {
		// The event's log id must be a key of wizard.idToLog; the routine is named after that log.
		String name = ((LogBrowsingManager)wizard.idToLog.get(evt.getLogId())).getName();
		AtomicRoutineParadigm routine = new AtomicRoutineParadigm();
		routine.setName(name); 
		// Two ids per routine: with counter at 0 the routine gets "new0", its atomic paradigm
		// "new1", and the counter ends at 2.
		routine.setId("new" + counter++);
		routine.setDescription(""); 
		routine.setLogicType(defaultLogicType);
		
		routine.setUIObject(new UIProperties()); 

		XplgDataSource xds = new XplgDataSource(); 
		xds.setLbmId(evt.getLogId());
		xds.setFilterId(evt.getFilterId());
		xds.setName(evt.getLogId());
		xds.setId("");
		
		
		ZalmeRioAtomicParadigm xap = new ZalmeRioAtomicParadigm(); 
		xap.setDateSource(xds);
		
		xap.setId("new" + counter++);
		xap.setName(name);
		routine.setAtomicParadigmID(xap.getId()); 
	
		// This must happen before any edge touching this routine is built, because
		// createTableTransformFunction finds the log through this map.
		atomId.put(xap.getId() , xap);  
		
		tgraph.addVertex(routine);
		return routine; 
	}
	
	public RoutineEdgeParadigm createEdgeParadigm(HashMap atomId,  AtomicRoutineParadigm src, AtomicRoutineParadigm trg, 
			TXDetectedEvt srcEvt, TXDetectedEvt trgEvt, LogicDirectedGraph tgraph) {
		RoutineEdgeParadigm edge = new RoutineEdgeParadigm();
		
		edge.setSourceParadigm(src); 
		edge.setTargetParadigm(trg); 
		edge.setId("new" + counter++);
		edge.setName(src.getName() + "->" + trg.getName());
		
		EdgeRuleCollections col = new EdgeRuleCollections(); 
		col.setRules(new EdgeRule[0]); 
		edge.setRules(col); 
		edge.setUIObject(new UIProperties()); 
		
		// Key indexes come from the two detected events; a null function means no id and no
		// function edge, so one edge advances the counter by one or two.
		Function func = createTableTransformFunction(atomId,src, trg, srcEvt.getKeyIndexs(),trgEvt.getKeyIndexs());  
		if (func != null) {
			func.setId("new" + counter++);
		}
		// The function edge is stored on the two routines, not in tgraph.
		createFunctionEdge(atomId,src,trg, func);
		
		tgraph.addEdge(edge);
		
		return edge; 
	}

	

	public TranToRoutineEdgeParadigm createTranToRoutineEdge(TransactionParadigm tran, RoutineParadigm trg, LogicDirectedGraph tgraph) {
		TranToRoutineEdgeParadigm te = new TranToRoutineEdgeParadigm(); 
		te.setSourcetransactionParadigm(tran);
		te.setTargetRoutineParadigm(trg);
		te.setName(tran.getName() + "->" + trg.getName());
		te.setId("new" + counter++);
		tgraph.addEdge(te);
		return te; 
	}
	
	/**
	 * Creates a Function Edge between source routine and target routine
	 */
	public FunctionEdge createFunctionEdge(HashMap atomId,RoutineParadigm sourceParadigm,RoutineParadigm targetParadigm, Function func){
		RoutineFunctionEdge result = null;
		if(func != null){
			result = new RoutineFunctionEdge();
			result.setSourceRoutineParadigm(sourceParadigm);
			result.setTargetRoutineParadigm(targetParadigm);
			String name = sourceParadigm.getName() + "->" + targetParadigm.getName(); 
			// Derived from routine ids, not the counter: routines "new0" and "new2" give
			// "new_new0->new2".
			result.setId("new_" + sourceParadigm.getId() + "->" + targetParadigm.getId() );
			result.setName(name);
			result.setDescription("");
			result.setFunction(func);
			sourceParadigm.addOutgoingRoutineFunctionEdge(result);
			targetParadigm.addIncomingRoutineFunctionEdge(result);
		}
		return result;
	}
	

	
	/**
	 * Table transform function comparing the source key columns with the target key columns;
	 * returns null when either side has no key columns
	 */
	public Function createTableTransformFunction(HashMap atomId , AtomicRoutineParadigm routineSource , AtomicRoutineParadigm  routineTarget ,  int[] sourceColumn , int[] targetColumn){
		Function result = null;
		
		if(sourceColumn.length == 0 || targetColumn.length == 0 ){
			return result;
		}
		
		result = new TableModelTransformFunction();
		
		// Both logs are found through atomId, so both routines must have been made by
		// createRoutineParadigm with this same map.
		String logId = ((ZalmeRioAtomicParadigm)atomId.get(routineSource.getAtomicParadigmID())).getDateSource().getLbmId(); 
		RecordMask sourceMask = ((LogBrowsingManager)wizard.idToLog.get( logId)).getRecordMask();
		
		String tlogId  = ((ZalmeRioAtomicParadigm)atomId.get(routineTarget.getAtomicParadigmID())).getDateSource().getLbmId();
		RecordMask targetMask = ((LogBrowsingManager)wizard.idToLog.get( tlogId)).getRecordMask();
		
		// Sizes are set only when both logs have a record mask: one row per side, columns from
		// each log's mask.
		if(sourceMask != null && targetMask != null ){
			((TableModelTransformFunction)result).setSourceCols(sourceMask.getCulomnsNumber());
			((TableModelTransformFunction)result).setSourceRows(1);
			
			((TableModelTransformFunction)result).setTargetCols(targetMask.getCulomnsNumber());
			((TableModelTransformFunction)result).setTargetRows(1);
		}
				
		// One cell per source key, pairing the i-th source key with the i-th target key: keys
		// {1,3} and {0,2} give cells (1,0) and (3,2), each on row 0.
		TableCellComputation [] cells = new TableCellComputation[sourceColumn.length];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = createComputationCell(sourceColumn[i] , targetColumn[i]); 
		}
		
		
		((TableModelTransformFunction)result).setCellsTransform(cells);	
		
		return result;
	}
	
	private TableCellComputation createComputationCell(int sourceColumn, int targetColumn){
		TableCellComputation cell = new TableCellComputation() ;
		
		OP op = null; 
		// Equality only when both indexes are non-negative; a pair such as (-1, 2) gets NullOP.
		if (sourceColumn >= 0 && targetColumn >= 0) {
			op = new EqualsOP();
		}
		else {
			op = new NullOP(); 
		}
		
		cell.setOperation(op);
		cell.setSourceColumnIndex(sourceColumn);
		cell.setSourceRowIndex(0);
		cell.setTargetColumnIndex(targetColumn);
		cell.setTargetRowIndex(0);
		return cell;
		
	}

	
	/**
	 * Getter and Setters 
	 */
	
	public DataSession getDatas() {
		return datas;
	}
	public void setDatas(DataSession datas) {
		this.datas = datas;
	}
	public Workspace getWorks() {
		return works;
	}
	public void setWorks(Workspace works) {
		this.works = works;
	}
	public DataSession datas = null; 
	public Workspace works = null;

	protected HashMap modelNamesToSave = null; 
	
	
	
}
