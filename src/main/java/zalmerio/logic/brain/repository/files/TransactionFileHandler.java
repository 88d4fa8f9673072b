/*
 * Reads saved transactions from gzip-compressed Java-serialized .ser files and creates new
 * transactions in memory with generated ids. The files lie under
 * data/<paradigm>/<session>/transactions/<transaction paradigm>/<id>.ser inside the configured
 * root. Every loaded wrapper is relinked to its paradigm objects through
 * BrainConfigurationRepository, recursing into nested wrappers. Each file path built from an id or
 * paradigm id must pass isWithin against the directory it was built from before it is read or
 * deleted. Status counts are computed by loading every file of a paradigm and filtering in memory.
 */
package zalmerio.logic.brain.repository.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.TransactionWrapper;
import zalmerio.logic.brain.repository.TransactionHandler;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

public class TransactionFileHandler extends TransactionHandler {

	/**
	 * Built by plain string concatenation, so ZALMERIO_ROOT_PATH needs a trailing separator for
	 * logicRepository to sit inside it.
	 */
	protected File repositoryDataDir = new File(Configuration.ZALMERIO_ROOT_PATH + "logicRepository/data").getAbsoluteFile();
	protected static final String globalPrefix = String.valueOf(System.currentTimeMillis());
	protected long tranCounter = 0;
	
	
	public TransactionFileHandler(DataSessionRuntime sessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
		super(sessionRuntime, sessionConfigRep);
	}

	public TransactionFileHandler(DataSessionRuntime sessionRuntime) {
		super(sessionRuntime);
	}
	
	
	/**
	 * Synchronized so that callers on one handler get distinct numbers; with prefix P, the fifth
	 * call returns "P_5".
	 */
	protected synchronized String createTranId() {
		
		tranCounter++;
		
		return globalPrefix + "_" + tranCounter;
		
	}
	
	/**
	 * For the session id "abc-7" this returns data/abc/abc-7/transactions. It returns null when
	 * the id has no "-" or starts with one, and every caller then treats the repository as empty.
	 */
	public File getTransactionsDir() {
		
		String dsrId = getDataSessionRuntime().getId();
		
		// the session id's part before its last "-" is the paradigm id
		int index = dsrId.lastIndexOf("-");
		
		if(index > 0) {
			
			String paradigmId = dsrId.substring(0, index);
			
			return new File(repositoryDataDir, paradigmId + "/" + dsrId + "/transactions/");
			
		}
		
		return null;
		
	}
	
	/**
	 * The separator is appended so that a sibling such as /d/tx2 does not pass as inside /d/tx,
	 * and the base itself does not count as inside. For example, f = /d/tx/../e.ser resolves to
	 * /d/e.ser and is rejected. An IOException from resolving either path also yields false.
	 */
	private static boolean isWithin(File base, File f) {
		
		try {
			
			String basePath = base.getCanonicalPath();
			
			return f.getCanonicalPath().startsWith(basePath + File.separator);
			
		} catch(IOException exc) {
			
			return false;
			
		}
		
	}
	
	/**
	 * A null or empty id, a missing session directory, a path outside the directory or a file that
	 * does not exist all leave the repository unchanged.
	 */
	public void cleanTransaction(Transaction tran) {
		
		if(tran.getId() != null && tran.getId().length() > 0) {
			
			File f = getTransactionsDir();
			
			if(f != null) {
				
				File dir = f;
				
				f = new File(f, tran.getTransactionParadigmID() + "/" + tran.getId() + ".ser");
				
				if(isWithin(dir, f) && f.exists()) f.delete();
				
			}
			
		}
		
	}
	
	/**
	 * Deserialized objects are relinked by id: the transaction gets its paradigm from rep, and
	 * each routine gets its routine paradigm and this wrapper's transaction as parent. Inner and
	 * start edges get the transaction, and other edge types are left alone. Nested wrappers are
	 * handled recursively with the same rep, so the whole tree is linked before the caller sees
	 * it.
	 */
	protected void updateTransactionWrapper(BrainConfigurationRepository rep, TransactionWrapper wrapper) {
		
		if(wrapper.getTran() != null) {
			
			wrapper.getTran().setTransactionParadigm(rep.getTransactionParadigmById(wrapper.getTran().getTransactionParadigmID()));
			
		}
		
		if(wrapper.getRoutines() != null) {
			
			Iterator iterator = wrapper.getRoutines().values().iterator();
			
			while(iterator.hasNext()) {
				
				Routine routine = (Routine) iterator.next();
				
				routine.setRoutineParadigm(rep.getRoutineParadigmById(routine.getRoutineParadigmId()));
				
				routine.setParentTransaction(wrapper.getTran());
				
			}
			
		}
		
		if(wrapper.getEdges() != null) {
			
			Iterator iterator = wrapper.getEdges().values().iterator();
			
			while(iterator.hasNext()) {
				
				NodeLogicEdge edge = (NodeLogicEdge) iterator.next();
				
				if(edge instanceof InnerLogicEdge) {
					
					((InnerLogicEdge) edge).setTransaction(wrapper.getTran());
					
				} else if(edge instanceof StartLogicEdge) {
					
					((StartLogicEdge) edge).setTransaction(wrapper.getTran());
					
				}
				
			}
			
		}
		
		if(wrapper.getTransactionWrappers() != null) {
			
			Iterator iterator = wrapper.getTransactionWrappers().values().iterator();
			
			while(iterator.hasNext()) {
				
				TransactionWrapper wrap = (TransactionWrapper) iterator.next();
				
				updateTransactionWrapper(rep, wrap);
				
			}
			
		}
		
	}
	
	/**
	 * Returns null when the file is null or missing. Any failure while opening, decompressing,
	 * reading or casting is printed and also yields null.
	 */
	public TransactionWrapper getTransactionWrapper(File f) {
		
		FileInputStream fis = null;
		
		ObjectInputStream in = null;
		
		try {
			
			if(f != null && f.exists()) {
				
				fis = new FileInputStream(f);
				
				in = new ObjectInputStream(new GZIPInputStream(fis));
				
				TransactionWrapper wrapper = (TransactionWrapper) in.readObject();
				
				// Relinking uses the global configuration repository, not this session's
				// configuration repository.
				if(wrapper != null) updateTransactionWrapper(BrainConfigurationRepository.getRepository(), wrapper);
				
				return wrapper;
				
			} else return null;
			
		} catch(Exception exc) {
			
			exc.printStackTrace();
			
		} finally {
			
			// Closing the ObjectInputStream also closes the gzip and file streams beneath it. The
			// file stream is closed on its own only when the wrapping streams could not be built,
			// for example when the file is not valid gzip.
			if(in != null) {
				
				try{ in.close(); } catch(Exception exc) {}
				
			} else if(fis != null) {
				
				try{ fis.close(); } catch(Exception exc) {}
				
			}
			
		}
		
		return null;
		
	}
	
	public Transaction getTransaction(File f) {
		
		TransactionWrapper tranWrap = getTransactionWrapper(f);
		
		return tranWrap == null ? null : tranWrap.getTran();
		
	}
	
	/**
	 * triggerTimeStamp is called with true before the work and false after it. The save flag is
	 * not used.
	 */
	public void createNewTransaction(Transaction tran, boolean save) {
		
		triggerTimeStamp("createNewTransaction", true);
		
		long created = System.currentTimeMillis(); 
		
		// A creation time of 0 counts as unset. The last-modified time is set to the same instant
		// whether or not the creation time was kept.
		if(tran.getCreatedTimeStamp() == 0) tran.setCreatedTimeStamp(created);
		
		tran.setLastModified(created);
		
		// The id is assigned before addTransaction, so the transaction is added with its id
		// already set.
		tran.setId(createTranId());
		
		addTransaction(tran);
		
		triggerTimeStamp("createNewTransaction", false);
		
	}
	
	public Transaction[] getLastModifiedTransactions(int count) {
		
		return new Transaction[0];
		
	}
	
	public String getParentTransactionIdByTransactionKey(String key) {
		
		return null;
		
	}
	
	/**
	 * Searches every paradigm subdirectory for <id>.ser and returns the first match, in the
	 * unspecified order of listFiles. It returns null when there is no session directory or no
	 * subdirectory holds the file.
	 */
	public Transaction getTransactionFromRepositoryById(String id) {
		
		File transactionsFile = this.getTransactionsDir();
		
		File[] files = transactionsFile == null ? null : transactionsFile.listFiles();
		
		if(files != null) {
			
			for(int i=0; i<files.length; i++) {
				
				File file = files[i];
				
				if(file.isDirectory()) {
					
					File f = new File(file, id + ".ser");
					
					if(isWithin(file, f) && f.exists()) return this.getTransaction(f);
					
				}
				
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * Same search as getTransactionFromRepositoryById, but it returns the whole wrapper, with its
	 * routines, edges and nested wrappers, and rejects a null or empty id up front.
	 */
	public TransactionWrapper getTransactionWrapper(String tranId) {
		
		if(tranId == null || tranId.length() == 0) return null;
		
		File transactionsFile = this.getTransactionsDir();
		
		File[] files = transactionsFile == null ? null : transactionsFile.listFiles();
		
		if(files != null) {
			
			for(int i=0; i<files.length; i++) {
				
				File file = files[i];
				
				if(file.isDirectory()) {
					
					File f = new File(file, tranId + ".ser");
					
					if(isWithin(file, f) && f.exists()) return this.getTransactionWrapper(f);
					
				}
				
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * Every entry in the paradigm directory is loaded regardless of its name. Entries that fail to
	 * load, such as subdirectories, are printed and skipped, so the result may be shorter than the
	 * directory listing. An unknown paradigm gives an empty array.
	 */
	public Transaction[] getTransactionFromRepositoryByParadigmId(String paradigmid) {
		
		ArrayList list = new ArrayList();
		
		File f = getTransactionsDir();
		
		if(f != null) {
			
			File dir = f;
			
			f = new File(f, paradigmid);
			
			if(isWithin(dir, f) && f.exists()) {
				
				File[] files = f.listFiles();
				
				if(files != null) {
					
					for(int i=0; i<files.length; i++) {
						
						File file = files[i];
						
						Transaction tran = getTransaction(file);
						
						if(tran != null) list.add(tran);
						
					}
					
				}
				
			}
			
		}
		
		return (Transaction[]) list.toArray(new Transaction[list.size()]);
		
	}
	
	/**
	 * Only the query's paradigm id is used, and the other filters have no effect. Without a
	 * paradigm id the result is empty.
	 */
	public Transaction[] getTransactionFromRepositoryByStatus(TransactionQuery tranQuery, String statusDim, HashSet statusValues, HashSet sysState, boolean includeMissingRecords, long timeCreated) {
		
		if(tranQuery.getParadigmId() != null && tranQuery.getParadigmId().length() > 0) return this.getTransactionFromRepositoryByParadigmId(tranQuery.getParadigmId());
		
		return new Transaction[0];
		
	}
	
	public void setTransactionApplicationName(Transaction tran, String name) {
		
		tran.setApplicationName(name);
		
	}
	
	protected void setTransactionState(Transaction tran, int state) {
		
		
		
	}
	
	public void updateTarnsactionLastModified(Transaction tran, long time) {
		
		tran.setLastModified(time);
		
	}
	
	public void updateTransaction(Transaction tran, String parentTransactionId) {
		
		
		
	}
	
	public void updateTransactionState(Transaction tran, int systemState) {
		
		tran.setSystemState(systemState);
		
	}
	
	public void updateTransactionStatus(Transaction tran, String type, TransactionStatus status, boolean createNew) {
		
		tran.setStatusForType(type, status);
		
	}
	
	/**
	 * For each paradigm id, loads all its transactions and counts those created inside the time
	 * window, where a bound of 0 or less leaves that side open. If status dimensions are given, a
	 * transaction also needs at least one pair with status statusDimIds[k] equal to valuesIds[k],
	 * so valuesIds must be at least as long as statusDimIds. For example, with dimensions
	 * ["s1","s2"] and values [3,5], a transaction with s1=3 counts, while one with s1=4 and no s2
	 * does not. A null tprdgid gives an empty map.
	 */
	public Map countTransactionStatusForParadigms(String[] tprdgid, String[] statusDimIds, int[] valuesIds, long startTime, long endTime) {
		
		HashMap result = new HashMap();
		
        if(tprdgid != null) {

            for(int i=0; i<tprdgid.length; i++) {
            	
            	String id = tprdgid[i];
            	
                Transaction[] transactions = getTransactionFromRepositoryByParadigmId(tprdgid[i]);

                int count = 0;
            	
                for(int j=0; j<transactions.length; j++) {
                	
                	Transaction transaction = transactions[j];
                	
                	long time = transaction.getCreatedTimeStamp();
                	
                	if((startTime <= 0 || time >= startTime) && (endTime <= 0 || time <= endTime)) {
                		
	                	if(statusDimIds != null && statusDimIds.length > 0) {
	                		
	                		boolean found = false;
	                		
		                	for(int k=0; k<statusDimIds.length; k++) {
		                		
		                		String statusDimId = statusDimIds[k];
		                		
		                		TransactionStatus status = transaction.getStatusByType(statusDimId);
		                		
		                		if(status != null && status.getStatus() == valuesIds[k]) {
		                			
		                			found = true;
		                			
		                			break;
		                			
		                		}
		                		
		                	}
		                	
		                	if(!found) continue;
		                	
	                	}
	                	
	                	count++;
	                	
                	}
                	
                }

                // A paradigm id that appears twice is counted again and stored under the same key,
                // so the map holds one entry per distinct id.
                result.put(id, new Integer(count));
                
            }

        }
		
		return result;
		
	}
	
	
}
