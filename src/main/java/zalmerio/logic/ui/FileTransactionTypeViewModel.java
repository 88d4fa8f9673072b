/*
 * Serves a transaction view from file-backed handlers. initBasic wires file handlers for
 * transactions, routines, edges and alerts into the inherited handler fields and fills the status
 * lookup tables. Routine and edge queries read a TransactionWrapper for one transaction id from
 * the transaction handler. Routines come back sorted by their two-part numeric id. Edges are
 * linked to source and target nodes found in caller-supplied maps, or built as dummy nodes and
 * cached there. Paging, counts and status queries work on the whole array the transaction handler
 * returns for a paradigm id, slicing or scanning it in memory.
 */
package zalmerio.logic.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.TransactionWrapper;
import zalmerio.logic.brain.repository.files.AlertsFileHandler;
import zalmerio.logic.brain.repository.files.EdgeFileHandler;
import zalmerio.logic.brain.repository.files.RoutineFileHandler;
import zalmerio.logic.brain.repository.files.TransactionFileHandler;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

public class FileTransactionTypeViewModel extends TransactionTypeViewModel{
		
	
	/**
	 * Orders Transaction objects or plain id strings by the number before the first underscore,
	 * then by the number after it; nulls sort after everything. Example: "5_20" vs "5_3" have
	 * equal prefixes and 20 > 3, so the result is 1, where a string comparison would put "5_20"
	 * first. An id with no underscore makes indexOf return -1, and substring(0,-1) then throws
	 * StringIndexOutOfBoundsException.
	 */
	public static final Comparator transIdComparator = new Comparator() {
		public int compare(Object obj1,Object obj2)
		{
			if(obj1==null)
				return 1;
			if(obj2==null)
				return -1;
			String id1="";
			String id2="";
			if(obj1 instanceof Transaction || obj2 instanceof Transaction)
			{
				Transaction t1=(Transaction)obj1;
				Transaction t2=(Transaction)obj2;
				id1=t1.getId();
				id2=t2.getId();
				
			}
			else
			{
				id1=(String)obj1;
				id2=(String)obj2;
			}
				
			//13473549_6349484432022319103
			//13473667_6349489349736890933
			int index1=id1.indexOf("_");
			int index2=id2.indexOf("_");
			
			// Both halves must fit in a long, otherwise Long.parseLong throws
			// NumberFormatException.
			long i1=Long.parseLong(id1.substring(0,index1));
			long i2=Long.parseLong(id2.substring(0,index2));
			
			if(i1<i2)
				return -1;
			else if(i1==i2){
				
				i1=Long.parseLong(id1.substring(index1+1));
				i2=Long.parseLong(id2.substring(index2+1));
				
				if(i1<i2)
					return -1;
				else if(i1==i2){
					return 0;
				}
				else
					return 1;
			}
			else
				return 1;
		
		}
	};
	
	/**
	 * Uses the same two-part numeric ordering as transIdComparator for Routine objects or id
	 * strings. A DummyRoutine on either side is pushed towards the end before any id is read, so
	 * dummy placeholders never need a parseable id.
	 */
	public static final Comparator routineIdComparator = new Comparator() {
		public int compare(Object obj1,Object obj2)
		{
			if(obj1==null)
				return 1;
			if(obj2==null)
				return -1;
			String id1="";
			String id2="";
			if(obj1 instanceof Routine || obj2 instanceof Routine)
			{
				// Checked before obj1, so when obj2 is a dummy the result is -1 whatever obj1 is.
				if(obj2 instanceof DummyRoutine){
					return -1;
				}
				if(obj1 instanceof DummyRoutine){
					return 1;
				}
				Routine r1=(Routine)obj1;
				Routine r2=(Routine)obj2;
				id1=r1.getId();
				id2=r2.getId();
				
			}
			else
			{
				id1=(String)obj1;
				id2=(String)obj2;
			}
				
			//13473549_6349484432022319103
			//13473667_6349489349736890933
			int index1=id1.indexOf("_");
			int index2=id2.indexOf("_");
			
			long i1=Long.parseLong(id1.substring(0,index1));
			long i2=Long.parseLong(id2.substring(0,index2));
			
			if(i1<i2)
				return -1;
			else if(i1==i2){
				
				i1=Long.parseLong(id1.substring(index1+1));
				i2=Long.parseLong(id2.substring(index2+1));
				
				if(i1<i2)
					return -1;
				else if(i1==i2){
					return 0;
				}
				else
					return 1;
			}
			else
				return 1;
		
		}
	};
	
	protected TransactionFileHandler filehandler=null;
	
	protected RoutineFileHandler filerhandler=null;
	
	protected EdgeFileHandler fileehandler=null;
		
	protected AlertsFileHandler filealertHandler;
	
	/**
	 * Keyed by status dimension id; each value maps a status code to its display label.
	 */
	protected HashMap statusValues=new HashMap();
	
	/**
	 * Maps a status dimension id to its name, using the same keys as statusValues.
	 */
	protected HashMap statusDimension=new HashMap();

	public FileTransactionTypeViewModel(DataSessionRuntime dataSession)
	{		
		super(dataSession);		
		initBasic();
	}
	
	/**
	 * Each handler is kept twice. The typed field of this class makes file-specific calls such as
	 * getTransactionWrapper and createDummy reachable, and the inherited general field holds the
	 * same object. Runs from the constructor right after super, so the handlers exist before any
	 * other method is called.
	 */
	protected void initBasic()
	{
		filerhandler=new RoutineFileHandler(dataSession);
		rhandler=filerhandler;
		
		fileehandler=new EdgeFileHandler(dataSession);
		ehandler=fileehandler;
		
		filealertHandler= new AlertsFileHandler(dataSession);
		alertHandler=filealertHandler;
		
		atomicRep= AtomicDataRepository.getRepository(dataSession,true);
		atomicRep.setConfManager(ConfigMgr.getInstance().getAtomicConfigManager());
		
		filehandler=new TransactionFileHandler(dataSession);
		handler=filehandler;
		HashMap map=new HashMap();		
		map.put(new Integer(1),"Open"); 		
		map.put(new Integer(2),"Close"); 
		map.put(new Integer(3),"Partial"); 
		map.put(new Integer(4),"Partial Close"); 
		// Dimension 1 (Topology) has no 0 code, while dimensions 2 to 5 all map 0 to None.
		// Dimensions 4 and 5 use OK/Error labels instead of Success/Failed.
		statusValues.put(new Integer(1),map); 
		
		map=new HashMap(); 
		map.put(new Integer(0),"None");
		map.put(new Integer(1),"Success"); 
		map.put(new Integer(2),"Failed"); 
		map.put(new Integer(3),"Warning"); 
		statusValues.put(new Integer(2),map); 
		
		map=new HashMap(); 
		map.put(new Integer(0),"None");
		map.put(new Integer(1),"Success"); 
		map.put(new Integer(2),"Failed"); 		
		statusValues.put(new Integer(3),map); 
		
		map=new HashMap(); 
		map.put(new Integer(0),"None");
		map.put(new Integer(1),"OK"); 
		map.put(new Integer(2),"Error"); 	
		statusValues.put(new Integer(4),map);
		 
		map=new HashMap(); 
		map.put(new Integer(0),"None");
		map.put(new Integer(1),"OK"); 
		map.put(new Integer(2),"Error"); 	
		statusValues.put(new Integer(5),map); 
				
		statusDimension.put(new Integer(1),"Topology");
		statusDimension.put(new Integer(2),"TransactionTime"); 
		statusDimension.put(new Integer(3),"EdgeTime"); 
		statusDimension.put(new Integer(4),"Flow");
		statusDimension.put(new Integer(5),"Data"); 

	}
		
	/**
	 * Single-dimension overload: the ids are wrapped into one-element arrays and passed with -1
	 * for both time bounds.
	 */
	protected Map countTransactionStatusForParadigms(String[] tprdgid, String stausDimId, int valuesId){
		return filehandler.countTransactionStatusForParadigms(tprdgid,new String[]{stausDimId}, new int[]{valuesId},-1,-1);
	}
	
	protected Map countTransactionStatusForParadigms(String[] tprdgid, String[] stausDimIds,int[] valuesIds,long startTime,long endTime){
		return filehandler.countTransactionStatusForParadigms(tprdgid,stausDimIds,valuesIds,startTime,endTime);
	}
	
	/**
	 * Returns every routine of the transaction, or only those whose routine paradigm id equals
	 * routineParadigmId; a null or blank id means no filter. A null transaction, or one with no
	 * wrapper, yields an empty array, never null.
	 */
	public Routine[] getAllRealRoutines(Transaction tran, String routineParadigmId) {
		if(tran==null){
			return new Routine[0];
		}
		if(routineParadigmId!=null&&routineParadigmId.trim().length()==0){
			routineParadigmId=null;
		}
		ArrayList list=new ArrayList();
		TransactionWrapper wrapper=filehandler.getTransactionWrapper(tran.getId());
		if(wrapper!=null){
			HashMap rmap=wrapper.getRoutines();
			Iterator it=rmap.values().iterator();
			while(it.hasNext()){
				Routine r=(Routine)it.next();
				if(routineParadigmId!=null){
					if(routineParadigmId.equals(r.getRoutineParadigm().getId())){
						list.add(r);
					}
				}else{
					list.add(r);
				}
			}
		}		
		Routine[] rarr=(Routine[])list.toArray(new Routine[list.size()]);
		// Sorting puts real routines in id order with dummies last; a single element needs no
		// sort.
		if(rarr.length>1){
			Arrays.sort(rarr,routineIdComparator);
		}
		return rarr;
	}
	
	public Comparator getTransactionIdComparator(){
		return transIdComparator;
	}
	
	public Routine[] getAllRoutines(Transaction tran,HashMap globalTransactionsMap) {
		return getAllRealRoutines(tran,null);
	}
	
	/**
	 * Concatenates each transaction's already-sorted routines in input order without re-sorting
	 * the combined array. Null entries add nothing, because getAllRealRoutines returns an empty
	 * array for them.
	 */
	public Routine[] getAllRoutines(Transaction[] trans,HashMap globalTransactionsMap) {
		ArrayList list=new ArrayList();
		
		for(int i=0;i<trans.length;i++){
			Transaction tran=trans[i];
			
			Routine[] rarr=getAllRealRoutines(tran,null);
			for(int j=0;j<rarr.length;j++){
				Routine r=rarr[j];
				list.add(r);
			}
		}
		
		return (Routine[])list.toArray(new Routine[list.size()]);
	}
			
	/**
	 * The result list is index-aligned with rarr: a routine without a data model adds an empty
	 * string rather than being skipped. A null entry in rarr throws NullPointerException.
	 */
	public List getDataMessageForRoutines(Routine[] rarr) {
		ArrayList list=new ArrayList();
		for(int i=0;i<rarr.length;i++){
			Routine r=rarr[i];
			if(r.getDataModel()!=null){
				String data=r.getDataModel().getData();
				list.add(data);
			}else{
				list.add("");
			}
		}
		return list;
	}
			
	/**
	 * Links each edge in the transaction's wrapper to NodeRuntimeInstance objects and returns all
	 * of them. A node is looked up by its explicit id in routinesMap or globalTransactionsMap,
	 * depending on the edge type. Failing that, it is looked up under transactionId + "_" +
	 * paradigmId. Failing that, a dummy is created and stored in routinesMap under that key.
	 * Because routinesMap is mutated, later edges of the same paradigm, or later calls sharing the
	 * map, reuse one dummy; e.g. transaction "7_9" with paradigm "R1" uses key "7_9_R1".
	 */
	public NodeLogicEdge[] getEdges(Transaction tran,HashMap routinesMap,HashMap globalTransactionsMap){		
		if(tran==null)
			return new NodeLogicEdge[0];
		ArrayList list=new ArrayList();
		TransactionWrapper wrapper=filehandler.getTransactionWrapper(tran.getId());
		if(wrapper!=null){
			BrainConfigurationRepository confRep=BrainConfigurationRepository.getRepository();
			HashMap rmap=wrapper.getEdges();
			Iterator it=rmap.values().iterator();
			while(it.hasNext()){
				NodeLogicEdge edge=(NodeLogicEdge)it.next();
								
				NodeRuntimeInstance source=null;
				NodeRuntimeInstance target=null;
				String sourceId=edge.getSourceId();
				String targetId=edge.getTargetId();
				String edgeType=edge.getType();
				// Start edges get only a target node; the transaction itself is attached in place
				// of a source.
				if(edge instanceof StartLogicEdge){
					if(targetId!=null&&targetId.length()>0){
						if(edgeType.equals("tranToSubTran")){
							target=(Transaction)globalTransactionsMap.get(targetId);
						}else if(edgeType.equals("tranToRoutine")){
							target=(Routine)routinesMap.get(targetId);
						}						
					}
					if(target==null){
						StartEdgeParadigm edgeParadigm=confRep.getStartEdgeParadigm(edge.getParadigmId());
						NodeModelParadigm rpm=edgeParadigm.getTargetParadigm();
						target=(Routine)routinesMap.get(tran.getId()+"_"+rpm.getId());
						if(target==null){
							target=fileehandler.createDummy(tran,rpm,edgeType);
							routinesMap.put(tran.getId()+"_"+rpm.getId(),target);
						}
					}
					edge.setTransaction(tran);					
					edge.setTargetNode(target);
				}else if(edge instanceof InnerLogicEdge){
					// Edge types that match no branch leave both nodes null and fall through to
					// the paradigm-key fallback below.
					if(edgeType.equals("routineToRoutine")){
						if(sourceId!=null&&sourceId.length()>0){
							source=(Routine)routinesMap.get(sourceId);
						}
						if(targetId!=null&&targetId.length()>0){
							target=(Routine)routinesMap.get(targetId);
						}
					}else if(edgeType.equals("routineToSubTran")){
						if(sourceId!=null&&sourceId.length()>0){
							source=(Routine)routinesMap.get(sourceId);
						}
						if(targetId!=null&&targetId.length()>0){
							target=(Transaction)globalTransactionsMap.get(targetId);
						}				
					}else if(edgeType.equals("tranToSubTran")||edgeType.equals("subTranToSubTran")){
						if(sourceId!=null&&sourceId.length()>0){
							source=(Transaction)globalTransactionsMap.get(sourceId);
						}
						if(targetId!=null&&targetId.length()>0){
							target=(Transaction)globalTransactionsMap.get(targetId);
						}				
					}else if(edgeType.equals("tranToRoutine")||edgeType.equals("subTranToRoutine")){
						if(sourceId!=null&&sourceId.length()>0){
							source=(Transaction)globalTransactionsMap.get(sourceId);
						}
						if(targetId!=null&&targetId.length()>0){
							target=(Routine)routinesMap.get(targetId);
						}								
					}
					if(source==null){//get edge source, load from repository only if no running instance exists and cache it
						InnerEdgeParadigm edgeParadigm=confRep.getEdgeParadigm(edge.getParadigmId());
						NodeModelParadigm rpm=edgeParadigm.getSourceParadigm();
						if(edgeType.equals("routineToRoutine")||edgeType.equals("routineToSubTran")){
							source=(Routine)routinesMap.get(tran.getId()+"_"+rpm.getId());
						}else if(edgeType.equals("subTranToRoutine")||edgeType.equals("subTranToSubTran")){
							source=(Transaction)globalTransactionsMap.get(tran.getId()+"_"+rpm.getId());
						}
						
						// For tranToSubTran and tranToRoutine edges the paradigm-key lookup above
						// matches no branch, so an unresolved source goes straight to a dummy.
						if(source==null){
							source=fileehandler.createDummy(tran,rpm,edgeType);
							routinesMap.put(tran.getId()+"_"+rpm.getId(),source);
						}						
					}
					if(target==null){
						InnerEdgeParadigm edgeParadigm=confRep.getEdgeParadigm(edge.getParadigmId());
						NodeModelParadigm rpm=edgeParadigm.getTargetParadigm();
						if(edgeType.equals("routineToRoutine")||edgeType.equals("subTranToRoutine")){
							target=(Routine)routinesMap.get(tran.getId()+"_"+edgeParadigm.getTargetParadigm().getId());
						}else if(edgeType.equals("routineToSubTran")||edgeType.equals("subTranToSubTran")){
							target=(Transaction)routinesMap.get(tran.getId()+"_"+edgeParadigm.getTargetParadigm().getId());
						}
						if(target==null){
							target=fileehandler.createDummy(tran,rpm,edgeType);
							routinesMap.put(tran.getId()+"_"+rpm.getId(),target);
						}
					}
					edge.setSourceNode(source);					
					edge.setTargetNode(target);				
				}
				list.add(edge);
			}
		}
		return (NodeLogicEdge[])list.toArray(new NodeLogicEdge[list.size()]);
	}
	
	/**
	 * Returns the id of the last element in the array the handler returns for the query's
	 * paradigm, or null when it is empty.
	 */
	public String getLastTransactionId(TransactionQuery tranQuery)
	{
		String pid=tranQuery.getParadigmId();
		Transaction[] arr=filehandler.getTransactionFromRepositoryByParadigmId(pid);
		return arr.length>0?arr[arr.length-1].getId():null;
	}
	
	/**
	 * Pages through the full paradigm array in memory. Next returns up to numRows starting at
	 * offset: with 10 transactions, offset 8 and numRows 5 it returns indices 8 and 9. Previous
	 * returns up to numRows ending just before offset: offset 8 with numRows 5 gives indices 3 to
	 * 7, and offset 3 gives 0 to 2. Offsets past either end are clamped, or give an empty array
	 * when nothing lies in that direction.
	 */
	protected Transaction[] getNextPrevTransactionFromRepository(TransactionQuery tranQuery, 							
			int offset, int numRows,boolean isNext) {
		String pid=tranQuery.getParadigmId();
		Transaction[] arr=filehandler.getTransactionFromRepositoryByParadigmId(pid);
		if(isNext){
			if(offset>=arr.length){
				return new Transaction[0];
			}
			if(offset<0){
				offset=0;
			}
			int len=arr.length-offset>numRows?numRows:arr.length-offset;
			Transaction[] narr=new Transaction[len];
			System.arraycopy(arr,offset,narr,0,len);
			return narr;
		}else{
			if(offset<=0){
				return new Transaction[0];
			}
			if(offset>arr.length){
				offset=arr.length;
			}
			int len=offset>numRows?numRows:offset;
			Transaction[] narr=new Transaction[len];
			System.arraycopy(arr,offset-len,narr,0,len);
			return narr;
		}			
	}
	
	public Transaction[] getOfflineTransactionFromRepositoryByParadigmId(String paradigmid) {
		return new Transaction[0];
	}
	
	public Map getOnlineCountForTransaction(String[] tranIdArray){
		return filehandler.countTransactionStatusForParadigms(tranIdArray,null,null,-1,-1);
	}
	
	public Map getOnlineCountForTransaction(String[] tranIdArray, long start, long end){
		return filehandler.countTransactionStatusForParadigms(tranIdArray,null,null,start,end);
	}
	
	public Routine[] getRealRoutines(Transaction tran,String routineParadigmId) {
		return getAllRealRoutines(tran,routineParadigmId);		 		
	}
		
	public Routine[] getRoutines(Transaction tran,HashMap globalTransactionsMap) {
		return getAllRealRoutines(tran,null);
	}
	
	/**
	 * Returns the status codes, not the labels, for a dimension: dimension 3 gives {0,1,2}, and an
	 * unknown id gives an empty set.
	 */
	public HashSet getStatusValuesForDimension(int statusDimensionId)
	{
		HashSet set=new HashSet();
		HashMap map=(HashMap)statusValues.get(new Integer(statusDimensionId));
		if(map!=null){
			set.addAll(map.keySet());
		}
		return set;
	}
	
	/**
	 * Fills the four caller maps with transaction id to status code, skipping transactions created
	 * before startTime when startTime is positive. Status keys "1", "2", "4" and "5" go to the
	 * topology, time, flow and data maps; any other key, including "3", is ignored. A null status
	 * entry is recorded as -1.
	 */
	public void getStautForTransactions(String tprdgid,long startTime,Map topologyMap,Map flowMap,Map timeMap,Map dataMap){
		Transaction[] tarr=filehandler.getTransactionFromRepositoryByParadigmId(tprdgid);
		for(int i=0;i<tarr.length;i++){
			Transaction tran=tarr[i];			
			if(startTime>0&&tran.getCreatedTimeStamp()<startTime){
				continue;
			}
			String tranId=tran.getId();
			HashMap statusmap=tran.getStatusMap();
			Iterator it=statusmap.keySet().iterator();
			while(it.hasNext()){
				String statusId=(String)it.next();
				TransactionStatus status=(TransactionStatus)statusmap.get(statusId);				
				int val=status==null?-1:status.getStatus();
				if(statusId.equals("2")){
					timeMap.put(tranId,new Integer(val));
				}else if(statusId.equals("1")){
					topologyMap.put(tranId,new Integer(val));	
				}else if(statusId.equals("4")){
					flowMap.put(tranId,new Integer(val));	
				}else if(statusId.equals("5")){
					dataMap.put(tranId,new Integer(val));		
				}
			}			
		}
	}
	
	public Transaction[] getTransactionFromRepositoryByStatus(TransactionQuery tranQuery,HashSet set,long now)
	{
		return getTransactionListByStatus(tranQuery,null,null,set,false);
	}
	
	public Transaction[] getTransactions(Transaction tran,HashMap globalTransactionsMap) {
		return new Transaction[0];
	}
	
	public int getTransactionsCount(TransactionQuery tranQuery,boolean forward) {
		TransactionQuery dbTranQuery=tranQuery;
	    Transaction[] arr=filehandler.getTransactionFromRepositoryByParadigmId(dbTranQuery.getParadigmId());
		return arr.length;
	}
	
	/**
	 * Counts from the matching transaction to the end of the array, the match included: with 10
	 * transactions and a match at index 3 it returns 7. Returns 0 if the id is absent.
	 */
	public int getTransactionsCountByParadigmId(String paradigmId,String transactionId,boolean forward) {
		Transaction[] arr=filehandler.getTransactionFromRepositoryByParadigmId(paradigmId);
		for(int i=0;i<arr.length;i++){
			Transaction tran=arr[i];			
			if(tran.getId().equals(transactionId)){
				return arr.length-i;
			}
		}
		return 0;
	}

	public Transaction[] loadStatusForTransactions(Transaction[] trarr) {
		return trarr;
	}
}
