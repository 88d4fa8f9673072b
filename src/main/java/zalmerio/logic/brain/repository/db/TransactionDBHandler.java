/*
 * Persists transactions and their per-type status values to a database, running SQL looked up by
 * key in the SQLManager "transaction" module. Most public methods open a DBMedia through getMedia
 * (createNewTransaction may use getMedia0), run one or two prepared statements, close the media,
 * and log failures instead of throwing them. Ids come from one of four places: database-generated
 * keys, a "last id" query run under tranLock, static per-account counters seeded from the tables'
 * max id when isLocalId is set, or a per-instance counter for transactions that are not stored.
 * loadRepository adds the session's stored transactions to this handler and to the session graph
 * repository, then fills in their status values. Query methods read the history variant before the
 * runtime variant and return the merged rows as arrays.
 */
package zalmerio.logic.brain.repository.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.repository.TransactionHandler;
import zalmerio.logic.edge.SimpleLogicEdge;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;
import zalmerio.logic.util.LogicMediaManager;

public class TransactionDBHandler extends TransactionHandler{
    
    /**
     * Every statement this class runs is fetched from SQLManager under this module name together
     * with a statement key, so statement keys only need to be unique within this module.
     */
    protected static final String TRANSACTION_SQL_MODULE="transaction";
    
    
    /**
     * Per-instance counter for ids of transactions that are not written to the database;
     * createTransactionId increments it under the instance lock, so the first id handed out is
     * "1", then "2", and so on.
     */
    private long tranCounter=0;
    
    
    
    public TransactionDBHandler(DataSessionRuntime _dataSessionRuntime){
        super(_dataSessionRuntime);
    }
    
    public TransactionDBHandler(DataSessionRuntime _dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep){
        super(_dataSessionRuntime, sessionConfigRep);
    }
    
     
     /**
      * Static counters shared by every handler instance, one for the regular data account and one
      * for the online account; zero means "not seeded yet", which updateTranId relies on.
      */
     private static long generalTranCounter=0l;
     private static long generalOnlineTranCounter=0l;
     
    /**
     * After a reset both counters are zero again, so the next createGeneralTransactionId call
     * re-reads the current max ids from both databases before incrementing.
     */
    public static synchronized void resetCounters(){
        generalTranCounter=0;
        generalOnlineTranCounter=0l;
    }
     
     /**
      * Seeds both counters from the max transaction id of each account, and only while both are
      * still zero, so it reads the databases at most until one counter becomes positive. If a
      * media cannot be created for an account, that counter keeps its value. If both tables are
      * empty the counters stay zero, which is harmless because createGeneralTransactionId
      * increments one of them right after this call.
      */
     public static synchronized void updateTranId(){
         
         if (generalTranCounter>0 || generalOnlineTranCounter>0)
             return;
        
            // The online account is read first and its media is closed before the regular account
            // is opened, so at most one of these connections is open at a time.
            DBMedia db=LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount());
                if (db!=null){
                    generalOnlineTranCounter=getMaxId(db, TRANSACTION_SQL_MODULE);
                    db.close();
                }
                    db=LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());
                if (db!=null){
                   generalTranCounter=getMaxId(db, TRANSACTION_SQL_MODULE);
                   db.close();
           }
     }
     
     /**
      * Returns the next local id for the online or the regular account. For example, if the
      * regular table's max id is 41, the first call with isOnlineSession false returns 42 and the
      * next returns 43. Seeding and incrementing run under the same class lock, so concurrent
      * handlers in one JVM take distinct values from a counter.
      */
     protected static synchronized long createGeneralTransactionId(boolean isOnlineSession){
         
         updateTranId();
         
         if (isOnlineSession){
             generalOnlineTranCounter++;
             return generalOnlineTranCounter;
         }else{
             generalTranCounter++;
         
         return generalTranCounter;
       }
         
     }
    
            
    
    
    /**
     * Synchronized because tranCounter is shared by all calls on this instance; returns the
     * counter as plain digits, and callers decide whether to add a "-" prefix.
     */
    private synchronized String createTransactionId(){
       
        
        tranCounter++;
         return String.valueOf(tranCounter);
        
   }
    
    /**
     * Sets the status on the in-memory Transaction before touching the database, so the object
     * carries the new status even when no media is available or the write fails. createNew chooses
     * insert or update without checking for an existing row; the overload with checkIfExists
     * performs that check.
     */
    @Override
   public synchronized void updateTransactionStatus(Transaction tran, String type, TransactionStatus status, boolean createNew){
        
        tran.setStatusForType(type, status);
        
        
        DBMedia db=getMedia();
       
       
        if (db!=null){
            
            if (createNew){
                createNewTransactionStatus(db, tran, type,status);
            }else{
                updateTransactionStatus(db, tran, type,status);
            }
    
            db.close();
        
        }
   }
    
    
    
    /**
     * Upsert helper for a caller that already holds an open media; it does not close db. With
     * checkIfExists true, an existing row found by getTransactionStatus turns the insert into an
     * update. With false it always inserts. It does not change the in-memory status.
     */
    public void createNewTransactionStatus(DBMedia db, Transaction tran, String type, TransactionStatus status,boolean checkIfExists ){
         
        boolean create=true;
        if (checkIfExists ){
            //check whether status exists
            TransactionStatus stat=this.getTransactionStatus(db,tran.getId(),type);
            
            if (stat!=null){
                create=false;
            }    
        }
        if (create)
             createNewTransactionStatus(db, tran, type,status);
        else
            updateTransactionStatus(db, tran, type,status);
              
    } 
    /**
     * Inserts one status row binding transaction id, type and status in that order. The id and
     * type must parse as numbers: a local id such as "-3" parses as a long, while a non-numeric
     * value raises NumberFormatException, which is caught and logged like any SQL failure. The
     * caller owns and closes db.
     */
    public void createNewTransactionStatus(DBMedia db, Transaction tran, String type, TransactionStatus status){
        
         triggerTimeStamp("createNewTransactionStatus",true);  
         
         PreparedStatement stat=null;
              try{
                    stat = createPreparedStatment(db,SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                        "createNewTransactionStatus"), false);
                  
                  
                  stat.setLong(1, Long.parseLong(tran.getId()));
                  stat.setInt(2, Integer.parseInt(type));
                  stat.setInt(3, status.getStatus());
                  stat.executeUpdate();
                  stat.close();
               }catch (Exception e){
                   // The statement text is added to the log only when preparing succeeded; stat is
                   // null if the failure happened during createPreparedStatment.
                   log.error("Failed to create new transaction "+tran+": "+(stat!=null?stat.toString():""),e);
           }
               
              triggerTimeStamp("createNewTransactionStatus",false); 
      }
      /**
       * Unlike the insert, this binds status first and then transaction id and type, so the
       * placeholder order of the "updateTransactionStatus" SQL must match. The caller owns and
       * closes db.
       */
      public void updateTransactionStatus(DBMedia db, Transaction tran, String type, TransactionStatus status){
          try{
              this.triggerTimeStamp("updateTransactionStatus",true);  
              PreparedStatement stat = createPreparedStatment(db,SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                        "updateTransactionStatus"), false);
                  stat.setInt(1, status.getStatus());
                  stat.setLong(2, Long.parseLong(tran.getId()));
                  stat.setInt(3, Integer.parseInt(type));
                  stat.executeUpdate();
                  stat.close();
               }catch (Exception e){
                   log.error("Failed to update status for transaction "+tran,e);
           } 
          triggerTimeStamp("updateTransactionStatus",false);
      }
   
   /**
    * The database row is written before the in-memory lastModified is set, but the in-memory value
    * is set in every case, including when no media was available or the update failed.
    */
   @Override
      public synchronized void updateTarnsactionLastModified(Transaction tran, long time){
      triggerTimeStamp("updateTarnsactionLastModified",true);  
           DBMedia db=getMedia();
           if (db!=null){
      try{
          PreparedStatement stat = createPreparedStatment(db,SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                    "updateTarnsactionLastModified"), false);
              stat.setLong(1, time);
              stat.setLong(2, Long.parseLong(tran.getId()));
              stat.executeUpdate();
              stat.close();
      }catch (Exception e){
          log.error("Faile to update last modifies for transaction "+tran,e);
      }
          db.close();
  }
      
      tran.setLastModified(time);
      
      triggerTimeStamp("updateTarnsactionLastModified",false);  
   }
   
   /**
    * Binds the parent id, or SQL NULL of type BIGINT when parentTransactionId is null, then the
    * transaction key, then the transaction's own id as the row selector. Throwable is caught, so
    * even errors such as NumberFormatException on an id only produce a log entry.
    */
   @Override
   public synchronized void updateTransaction(Transaction tran, String parentTransactionId){
         triggerTimeStamp("updateTransaction",true);  
         DBMedia db=getMedia();
    if (db!=null){
     try{
            PreparedStatement stat = createPreparedStatment(db,SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                    "updateTransaction"), false);
            if (parentTransactionId!=null)
                stat.setLong(1, Long.parseLong(parentTransactionId));
            else
                 stat.setNull(1,java.sql.Types.BIGINT);
            stat.setString(2, tran.getKey());
            stat.setLong(3, Long.parseLong(tran.getId()));
            stat.executeUpdate();
            stat.close();
            db.close();
      }catch (Throwable e){
        log.error("Failed to update transaction "+tran,e);
      }
     }
         triggerTimeStamp("updateTransaction",false);
  }
   
  /**
   * Stamps the transaction and optionally stores it, then always registers it with this handler
   * through addTransaction. A created timestamp that is already set is kept, while lastModified is
   * always overwritten with now. For example, a new transaction with created 0 at time T gets
   * created = lastModified = T.
   */
  @Override
  public synchronized void createNewTransaction(Transaction tran, boolean save){
        
        triggerTimeStamp("createNewTransaction",true);  
        
        // isWriteNewTransaction chooses which media receives new rows; every later step treats
        // getMedia0 and getMedia the same way.
        DBMedia db=isWriteNewTransaction()? getMedia0():getMedia();
      
       

      long created=System.currentTimeMillis();
      
      if (tran.getCreatedTimeStamp()==0)
        tran.setCreatedTimeStamp(created);
    
    
      tran.setLastModified(created);
   
      // With a media and save true the row is inserted and the id comes from the insert path.
      // Otherwise any media is closed and the transaction gets a negative local id, for example
      // "-1" for this handler's first unsaved transaction, so it cannot be mistaken for a stored
      // positive id.
      if (db!=null && save){
        try{
           createNewTransaction(tran, db);
              
           db.close();
           
        }catch (Exception e){
           log.error("Failed to create new transaction",e);
        }
      }else{
          if (db!=null)
              db.close();
          tran.setId("-"+createTransactionId());
      }
      
      addTransaction(tran);
      
      triggerTimeStamp("createNewTransaction",false);  
  }  
  
  
  /**
   * Inserts the row and sets the transaction's id. With isLocalId, the "WithId" statement is used
   * and the id is taken from createGeneralTransactionId before binding. Otherwise the database
   * assigns it. Parameters follow in this order: optional id, paradigm id, created, last modified,
   * session id, the literal 2, parent id, key. The caller owns db.
   */
  public void createNewTransaction(Transaction tran, DBMedia db){
      
      
      long id=0L;
      try{
        PreparedStatement stat = createPreparedStatment(db,SQLManager.getInstance().
                getSql(db, TRANSACTION_SQL_MODULE, 
                   isLocalId()? "createNewTransactionWithId":"createNewTransaction"), true);
        
        if (stat!=null){
              
           int i=1;
           
           //set id
           id=this.isLocalId()?createGeneralTransactionId(this.isOnlineSession):0L;
           if (isLocalId())
                stat.setLong(i++, id);
               
            // Paradigm id and session id are parsed as int, so both must be numeric strings that
            // fit in an int; otherwise the catch block assigns a fallback id.
            stat.setInt(i++, Integer.parseInt(tran.getTransactionParadigmID()));
            stat.setLong(i++,tran.getCreatedTimeStamp());
            stat.setLong(i++,tran.getLastModified());
            stat.setInt(i++,Integer.parseInt(this.getDataSessionRuntime().getId()));
            stat.setInt(i++,2);
           
            Transaction parentTransaction=tran.getParentTransaction();
            // A missing parent is written as -1; a parent id that is non-numeric or outside int
            // range throws and falls through to the catch block.
            String parentTransactionId=parentTransaction!=null?parentTransaction.getId():"-1";
            stat.setInt(i++, Integer.parseInt(parentTransactionId));
            stat.setString(i++, tran.getKey()!=null?tran.getKey():"");
           
           if (!this.isLocalId()){
               //get generated id
               if (db.isSupportGeneratedKeys()){
                  int rowCount=stat.executeUpdate();
                  if (rowCount>0)
                    tran.setId(getLastId(stat));
    
                  stat.close();
               }else{
         	      //no generated keys support: insert and read the last id under a lock
       		       synchronized(tranLock){
       		      		int rowCount=stat.executeUpdate();
       		      		stat.close();
       		      		if (rowCount>0)
       		      	        tran.setId(getLastId0(db,TRANSACTION_SQL_MODULE, "getLastTransactionId"));
       		       	
       		      }
                }
            }    
            else{
                  stat.executeUpdate();
                  stat.close();
                tran.setId(String.valueOf(id));
            }
          // Marked created once the statement has run, even if zero rows were inserted;
          // transactions that reach the fallback branches are not marked.
          tran.setCreated(true);
           
         }else{
            // A null statement means nothing was written; the id then falls back to the
            // per-instance counter as plain digits such as "5", without the "-" prefix used by the
            // other overload.
            tran.setId(id==0?createTransactionId():String.valueOf(id));
            
        }
      }catch (Exception e){
          log.error("Failed to crate new transacrion "+tran,e);
          //generate transaction id
          tran.setId(id==0?createTransactionId():String.valueOf(id));
      }
      
  }
  /**
   * Rewrites lastModified, system state, application name, parent id (-1 when absent) and key of
   * the row selected by the transaction id in the last parameter. The caller owns db, and on
   * failure only a message is logged, without the exception.
   */
  public void updateTransactionFull(Transaction tran, DBMedia db){
      try{
          PreparedStatement stat=createPreparedStatment(db,SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                  "updateTransactionFull"));
          
          if (stat!=null){
              
              stat.setLong(1,tran.getLastModified());
              stat.setInt(2,tran.getSystemState());
              stat.setString(3, tran.getApplicationName());
              Transaction parentTransaction=tran.getParentTransaction();
              String parentTransactionId=parentTransaction!=null?parentTransaction.getId():"-1";
              stat.setInt(4, Integer.parseInt(parentTransactionId));
              stat.setString(5, tran.getKey()!=null?tran.getKey():"");
              stat.setLong(6,Long.parseLong(tran.getId()));
              stat.executeUpdate();
              stat.close();
          }
          
      }catch (Exception e){
          log.error("Failed to update full transacrion "+tran);
      }
  }
  
  /**
   * Insert variant that also stores system state and application name and omits the literal 2
   * bound by createNewTransaction; parameter order is optional id, paradigm, created, last
   * modified, state, application name, session id, parent id, key. Unlike createNewTransaction it
   * assigns no fallback id on failure, so the transaction keeps its previous id.
   */
  public void createNewTransactionFull(Transaction tran, DBMedia db){
      
      
      try{
        PreparedStatement stat = createPreparedStatment(db,SQLManager.getInstance().
                getSql(db, TRANSACTION_SQL_MODULE, 
                isLocalId()? "createNewTransactionFullWithId":"createNewTransactionFull"), true);
        if (stat!=null){
            int i=1;
            // For non-local ids this -1 is never bound or stored; the id comes from the generated
            // key or from the last-id query instead.
            long id=isLocalId()?createGeneralTransactionId(this.isOnlineSession):-1L;
            if (isLocalId())
            stat.setLong(i++, id);
            stat.setInt(i++,Integer.parseInt(tran.getTransactionParadigmID()));
            stat.setLong(i++,tran.getCreatedTimeStamp());
            stat.setLong(i++,tran.getLastModified());
            stat.setInt(i++, tran.getSystemState());
            stat.setString(i++, tran.getApplicationName());
            stat.setInt(i++, Integer.parseInt(this.getDataSessionRuntime().getId()));
            Transaction parentTransaction=tran.getParentTransaction();
            String parentTransactionId=parentTransaction!=null?parentTransaction.getId():"-1";
            stat.setInt(i++, Integer.parseInt(parentTransactionId));
            stat.setString(i++, tran.getKey()!=null?tran.getKey():"");
            if (!isLocalId()){
            //get generated id
            if (db.isSupportGeneratedKeys()){
               int rowCount=stat.executeUpdate();
               if (rowCount>0)
                 tran.setId(getLastId(stat));
    
               stat.close();
            }else{
               //no generated keys support: insert and read the last id under a lock
       		   synchronized(tranLock){
       			   	int rowCount=stat.executeUpdate();
       			   	stat.close();
       			   	if (rowCount>0)
       			        tran.setId(getLastId0(db,TRANSACTION_SQL_MODULE, "getLastTransactionId"));
       			
       		  }
        }
            }else{
               stat.executeUpdate();
               stat.close();
               tran.setId(String.valueOf(id));
            }    
            
         
        }
        // Reached even when createPreparedStatment returned null, so the transaction is marked
        // created although no row was written; it is skipped only if an exception is thrown.
        tran.setCreated(true);
            
      }catch (Exception e){
          log.error("Failed to crate new transacrion "+tran);
          
      }
      
  } 
          
   
    
    
    
    
    /**
     * Writes the state together with the current time in milliseconds for the row of this
     * transaction id. Unlike updateTransactionState, it neither changes the in-memory Transaction
     * nor holds the instance lock.
     */
    @Override
    protected void setTransactionState(Transaction tran,int state){
        
        triggerTimeStamp("setTransactionState",true);
        
        DBMedia db=getMedia();
        if (db!=null){
            try{
                PreparedStatement stat = createPreparedStatment(db,SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                        "setTransactionState"), false);
                stat.setInt(1,state);
                stat.setLong(2, System.currentTimeMillis());
                stat.setLong(3,Long.parseLong(tran.getId()));
                stat.executeUpdate();
                stat.close();   
            }catch (Exception e){
               log.error("Failed to set state for transaction "+tran,e);
            }
            db.close();
        }
        triggerTimeStamp("setTransactionState",false);
    }
    
    
    
    /**
     * The name is set on the Transaction first and then read back from it for the update, so the
     * object and the row carry the same value, and the object keeps it even if the write fails.
     */
    @Override
    public void setTransactionApplicationName(Transaction tran, String name){
        
        triggerTimeStamp("setTransactionApplicationName",true);
        tran.setApplicationName(name);
        DBMedia db=getMedia();
        if (db!=null){
            try{
                PreparedStatement stat = createPreparedStatment(db,SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                        "setTransactionApplicationName"), false);
                stat.setString(1,tran.getApplicationName());
                stat.setLong(2,Long.parseLong(tran.getId()));
                stat.executeUpdate();
                stat.close();   
            }catch (Exception e){
               log.error("Failed to set application name for transaction "+tran,e);
            }
            db.close();
        }
        triggerTimeStamp("setTransactionApplicationName",false);
    }
    
    /**
     * Runs the "cleanTransaction" statement with the id parsed as an int, then removes the
     * transaction from the controller's session runtime for every session id except "0". The
     * removal happens even when the statement failed, but only when a media could be opened.
     */
    @Override
   public synchronized void cleanTransaction(Transaction tran){
        
        triggerTimeStamp("cleanTransaction",true);
               
        DBMedia db=getMedia();
        if (db!=null){
            try{
                PreparedStatement stat = createPreparedStatment(db,SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                        "cleanTransaction"), false);
                stat.setInt(1,Integer.parseInt(tran.getId()));
                stat.executeUpdate();
                stat.close();   
            }catch (Exception e){
               log.error("Failed to clean trnsaction "+tran,e);
            }
            if (!this.getDataSessionRuntime().getId().equals("0")){
                   CtrlMgr ctrl=CtrlMgr.getInstance();
                   ctrl.deleteTransactionFromSessionRuntime(this.getDataSessionRuntime().getId(), tran.getId());
            }
            
            db.close();
        }
              
       
        triggerTimeStamp("cleanTransaction",false);
    }
    
    /**
     * Returns early when no media is available, without the closing timestamp. Each transaction
     * from getTransactionFromRepository is added to this handler and becomes a vertex, linked by a
     * SimpleLogicEdge from its paradigm, in the session data repository. Status values are loaded
     * only after every transaction is registered, because loadStatusValues finds its targets
     * through getTransactionById.
     */
    @Override
    public void loadRepository(){
        
        triggerTimeStamp("loadRepositoryTransactionHandler**",true);
        DBMedia db=getMedia();
        if (db==null)
            return;
     
              //get transactions from repository
              Transaction[] trnarr=getTransactionFromRepository();
              
              BrainSessionDataRepository rep=BrainDataRepository.getRepository(this.getDataSessionRuntime(),true,this.getSessionConfigRep());
              if (trnarr!=null){
                  
                      for (int i=0;i<trnarr.length; i++){
                          
                          addTransaction(trnarr[i]);
                          
                          
                          //in-event instance nodes
                          rep.addVertex(trnarr[i]);
                          //simple in-event flow edges
                          SimpleLogicEdge simpleEdge=new SimpleLogicEdge(trnarr[i].getTransactionParadigm(),trnarr[i]);
                          
                          rep.addEdge(simpleEdge);
                          
                          
                      }
                      
                      // Runs on the same open media, so the status rows are read before it is
                      // closed.
                      loadStatusValues(db);
                      db.close();
                  
              }
              
             triggerTimeStamp("loadRepositoryTransactionHandler**",false);
              
    }
     
     /**
      * Looks in the runtime table first and queries history only when no runtime row matched, so a
      * runtime row takes precedence if both exist. Returns null when no media is available or
      * neither query finds the id.
      */
     @Override
    public Transaction getTransactionFromRepositoryById(String id){
         DBMedia db=getMedia();
         Transaction tran=null;
         if (db!=null){
             tran=getTransactionFromRepositoryById(db, id, SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                     "getTransactionFromDbById"));
             if (tran==null)
                  tran=getTransactionFromRepositoryById(db, id, SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                     "getHistoryTransactionFromDbById"));
             
             db.close();
         }
         return tran;
    }
   
    
    /**
     * Binds the id as a string and maps only the first row through getTransactionFromResulSet; a
     * null result set returns null right away and skips the closing timestamp. Errors are logged
     * and leave the result null.
     */
    protected Transaction getTransactionFromRepositoryById(DBMedia db, String id,String sql){
        
        triggerTimeStamp("getTransactionFromRepositoryById",true);
        
        Transaction tran=null;
        if (db!=null){
                 PreparedStatement stat=null;
           try{
                 
                 stat = createPreparedStatment(db,sql, false);
                 stat.setString(1, String.valueOf(id));
                 
                 ResultSet rs=stat.executeQuery();
                 if (rs==null){
                      return null;
                 }
                 
                 if (rs.next()){
                     tran=getTransactionFromResulSet(rs);
                     
                 }
              }catch (Exception e){
                  log.error("Failed to get transaction from db by id "+id,e);
              }
             
        }
        
        triggerTimeStamp("getTransactionFromRepositoryById",false);
        
        return tran;
   }
    
    /**
     * method returns history and runtime transactions of the current session that match the passed status values
     * and system states
     */
    @Override
    public Transaction[] getTransactionFromRepositoryByStatus(TransactionQuery tranQuery, String statusDim,HashSet statusValues,HashSet sysState, boolean includeMissingRecords, long timeCreated){
        
       triggerTimeStamp("getTransactionFromRepositoryByStatus",true);
       
       String statuses=StringUtil.getDelimitedListFromCollection(statusValues, "(", ")", ",");
       String sysStates=StringUtil.getDelimitedListFromCollection(sysState,"(",")",","); 
       boolean numericValues=isNumericCollection(statusValues) && isNumericCollection(sysState);
       if (!numericValues)
           log.error("Failed to get transactions by status: non numeric status values "+statuses+" or system states "+sysStates);
       DBMedia db=numericValues?getMedia():null;
       
       ArrayList list=new ArrayList();
       if (db!=null){
            
           addTransactionFromRepositoryByStatus(db,list,true, tranQuery, statusDim,statuses,sysStates,includeMissingRecords,timeCreated); 
           addTransactionFromRepositoryByStatus(db,list,false, tranQuery, statusDim,statuses,sysStates,includeMissingRecords,timeCreated);     
            db.close();
         }
       
        
        triggerTimeStamp("getTransactionFromRepositoryByStatus",false);
        
        return (Transaction[])list.toArray(new Transaction[list.size()]);
       
    }
    
    /**
     * A null collection counts as numeric, and so does an empty one, because the loop never runs.
     * Each element's string form is trimmed and parsed as a long, so " 7" passes, while "7a" or a
     * null element (string "null") fails.
     */
    private static boolean isNumericCollection(Collection values){
        if (values==null)
            return true;
        for (Iterator it=values.iterator(); it.hasNext();){
            try{
                Long.parseLong(String.valueOf(it.next()).trim());
            }catch (NumberFormatException e){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Assembles the query in this order: the base query, the status list, ") where", the
     * constraints, the system-state list, an optional created-time clause, and the session clause,
     * with an optional union that repeats the filters. A timeCreated of -1 means "no time filter".
     */
    protected void addTransactionFromRepositoryByStatus(DBMedia db,ArrayList list,boolean isHistory, TransactionQuery tranQuery, String statusDim,String statuses,String sysStates, boolean includeMissingRecords, long timeCreated){
    
       
        if (db!=null ){
           try{
                 // tranQuery must be non-null; a null query throws here and is logged by the catch
                 // block, leaving the list unchanged.
                 String paradigmid=tranQuery.getParadigmId();
                  StringBuffer buf=new StringBuffer();
                 
                  buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                           isHistory?"getHistoryTransactionsByStatus":"getTransactionsByStatus"));
                  
                   buf.append(statuses);
                  buf.append(") where");
                  
                  buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                           "getTransactionsByStatus.constraints"));
                   
                    buf.append(sysStates);
                   
                    //created time
                   if (timeCreated!=-1)
                      buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                           "getTransactionsByStatus.2"));
                    
                   //session id
                   buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                        "getTransactionFromDbBySessionId.1")); 
                   
                  
                   // The union branch appends the same constraint, system-state, time and session
                   // fragments again, so it needs a second copy of each filter value, bound
                   // further down.
                   if (includeMissingRecords){
                       buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                           isHistory?"getHistoryTransactionsByStatus.union":"getRuntimeTransactionsByStatus.union"));
                       buf.append(" and ");
                        buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                           "getTransactionsByStatus.constraints"));
                        buf.append(sysStates);
                        if (timeCreated!=-1)
                            buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                                "getTransactionsByStatus.2"));       
                       
                        buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                           "getTransactionFromDbBySessionId.1"));
                   }  
                    
                 
                 PreparedStatement stat = createPreparedStatment(db,buf.toString(), false);
                 // Parameters are bound with ++pos in the same order the fragments were appended.
                 // For example, with statusDim "3", no paradigm id, timeCreated -1 and no union,
                 // position 1 is 3 and position 2 is the session id. With the union, positions 3
                 // and 4 repeat these values.
                 int pos=0;
               
                 if (statusDim!=null)
                     stat.setInt(++pos,Integer.parseInt(statusDim) );
                 
                 
                 if (paradigmid!=null)
                    stat.setInt(++pos,Integer.parseInt(paradigmid));
                 
                 if (timeCreated!=-1)
                     stat.setLong(++pos,timeCreated);
               
                 
                 stat.setString(++pos,this.getDataSessionRuntime().getId());
                 
                 if (includeMissingRecords){
                     
                     if (statusDim!=null)
                        stat.setInt(++pos, Integer.parseInt(statusDim));
                     
                     if (paradigmid!=null)
                        stat.setInt(++pos, Integer.parseInt(paradigmid));
                     
                     if (timeCreated!=-1)
                         stat.setLong(++pos, timeCreated);
                     
                     stat.setString(++pos,this.getDataSessionRuntime().getId());
                     
                 }       
                 BrainDataRepository.getRepository(this.getDataSessionRuntime(),true ,this.getSessionConfigRep());
                 
                 ResultSet rs=stat.executeQuery();
                 
                 while (rs.next()){
                     
                     // Maps the same six columns, in the same order, as
                     // getTransactionFromResulSet: id, paradigm id, created, last modified, system
                     // state, application name.
                     Transaction tran=new Transaction();
                     tran.setId(String.valueOf(rs.getLong(1)));
                     tran.setTransactionParadigmID(String.valueOf(rs.getInt(2)));
                     tran.setCreatedTimeStamp(rs.getLong(3));
                     tran.setLastModified(rs.getLong(4));
                     tran.setSystemState(rs.getInt(5));
                     tran.setApplicationName(rs.getString(6));
                    
                     list.add(tran);
                     
                 }
                 
                 rs.close();
              }catch (Exception e){
                  log.error("Failed to get transaction from db by id ",e);
              }
             
        }
       
   }
       
    
    /**
     * Runs the history query first and the runtime query second and merges both into one array.
     * Each query is built from its base statement, an optional paradigm clause appended only when
     * paradigmid is non-null, and the session clause. With no media the result is an empty array.
     */
    @Override
    public Transaction[] getTransactionFromRepositoryByParadigmId(String paradigmid){
        
       triggerTimeStamp("getTransactionFromRepositoryByParadigmId",true);
       DBMedia db=getMedia();
       ArrayList list=new ArrayList();
       if (db!=null){
                 StringBuffer buf=new StringBuffer(); 
                 buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                           "getHistoryTransactionFromDbByParadigmId"));
                   
                   if (paradigmid!=null){
                    buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                        "getTransactionFromDbByParadigmId.1"));  
                   }
                buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                           "getTransactionFromDbBySessionId.1"));   
                 
                addTransactionFromRepositoryByParadigmId(db,list,buf.toString(),paradigmid);
                
                //runtime
                 buf=new StringBuffer(); 
                 buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                           "getTransactionFromDbByParadigmId"));
                   
                   if (paradigmid!=null){
                    buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                        "getTransactionFromDbByParadigmId.1"));  
                   }
                buf.append(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                           "getTransactionFromDbBySessionId.1"));   
                 
                addTransactionFromRepositoryByParadigmId(db,list,buf.toString(),paradigmid);
                
                     db.close();
         }
       
       
        triggerTimeStamp("getTransactionFromRepositoryByParadigmId",false);
        return (Transaction[])list.toArray(new Transaction[list.size()]);
       
    }
    
    
    
    /**
     * Binds the literal 2 at position 1, then the paradigm id if present, then the session id. For
     * example, paradigm "5" gives (2, 5, session), and a null paradigm gives (2, session),
     * matching the clause that was left out of the SQL.
     */
    public void addTransactionFromRepositoryByParadigmId(DBMedia db, ArrayList list, String sql, String paradigmid){
    
       
        if (db!=null ){
                 PreparedStatement stat=null;
           try{
                 stat = createPreparedStatment(db,sql, false);
                 stat.setInt(1,2);
                 int pos=2;
                  
                   if (paradigmid!=null){
                    stat.setInt(pos,Integer.parseInt(paradigmid));
                     pos++;
                  }
                 
                 stat.setString(pos,this.getDataSessionRuntime().getId());
                 ResultSet rs=stat.executeQuery();
                 
                 if (rs!=null){
                        BrainDataRepository.getRepository(this.getDataSessionRuntime(),true, this.getSessionConfigRep());
                         while (rs.next()){
                                Transaction tran=getTransactionFromResulSet(rs);
                                list.add(tran);
                         }
                         rs.close();
                 }
              }catch (Exception e){
                  log.error("Failed to get transaction from db by paradigm id "+paradigmid,e);
              }
             
        }
     
        
       
   }
    
    /**
     * The result set must list id, paradigm id, created time, last modified, system state and
     * application name as columns 1 to 6. Ids are read as long and paradigm ids as int, then both
     * are stored as strings.
     */
    protected Transaction getTransactionFromResulSet(ResultSet rs) throws Exception{
         
         Transaction tran=new Transaction();
         tran.setId(String.valueOf(rs.getLong(1)));
         tran.setTransactionParadigmID(String.valueOf(rs.getInt(2)));
         tran.setCreatedTimeStamp(rs.getLong(3));
         tran.setLastModified(rs.getLong(4));
         tran.setSystemState(rs.getInt(5));
         tran.setApplicationName(rs.getString(6));
        
         return tran; 
       
    }
    
    /**
     * method loads transaction status values for all transaction in 
     * transaction handler
     */
    protected void loadStatusValues(DBMedia db){
       
        
        PreparedStatement stmt;
        try {
            stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                    "loadStatusValues"));
            ResultSet rs=stmt.executeQuery();
            if (rs==null)
                return;
            BrainDataRepository.getRepository(this.getDataSessionRuntime(),true,this.getSessionConfigRep());
             while(rs.next()){
                 String tranId=String.valueOf(rs.getLong(1));
                 Transaction tran=getTransactionById(tranId);
                 if (tran!=null){
                    String type= String.valueOf(rs.getInt(2));
                    int status=rs.getInt(3);
                    tran.setStatusForType(type, new TransactionStatus(status));
                    
                 }
            }
             
            rs.close();
            stmt.close();
        } catch (Exception ex) {
            log.error("Failed to load status values",ex);
        }
        
    }
    /**
     * method loads the status of the passed type for the passed transaction
     */
    protected TransactionStatus getTransactionStatus(DBMedia db,String tranId,String type ){
       
        TransactionStatus status=null;
        PreparedStatement stmt;
        try {
            stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                    "getTransactionStatus"));
           stmt.setLong(1, Long.parseLong(tranId));
           stmt.setInt(2, Integer.parseInt(type));
            ResultSet rs=stmt.executeQuery();
            if (rs==null)
                return null;
            
             if(rs.next()){
                
                    int stat= rs.getInt(3);
                    status=new TransactionStatus(stat);
                    
           }
             
            rs.close();
            stmt.close();
        } catch (Exception ex) {
            log.error("Failed to load status values",ex);
        }
        return status;
    }
    
    /**
     * Looks up the row for this key within the current session and returns column 3 of the first
     * row only when it is positive. Because JDBC getLong returns 0 for SQL NULL, a missing parent,
     * like a zero or negative value, yields null.
     */
    @Override
    public String getParentTransactionIdByTransactionKey(String key){
        
        triggerTimeStamp("getParentTransactionIdByTransactionKey",true);
        String parentTransactionId=null;
        DBMedia db=getMedia();
        if (db!=null){
            try{
                
                String sql=SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                            "getParentTransactionIdByTransactionKeyForSession");
               
               PreparedStatement stat = createPreparedStatment(db,sql, false);
               
               stat.setString(1, key);
               stat.setString(2,this.getDataSessionRuntime().getId());
               
               ResultSet rs=stat.executeQuery();
               if (rs!=null){
                   if (rs.next())
                  {//id
                    long result=rs.getLong(3);
                    if (result>0)
                        parentTransactionId=String.valueOf(result);
                  }
               }
               
               
               stat.close();   
            }catch (Throwable e){
                e.printStackTrace();
               log.error("Failed to get transaction id for key transaction "+key,e);
            }
            db.close();
        }
         triggerTimeStamp("getParentTransactionIdByTransactionKey",false);
        return parentTransactionId;
   }
    
    /**
     * Sets the system state on the Transaction before the database write, so the object holds the
     * new state even when no media is available or the update fails.
     */
    @Override
    public synchronized void updateTransactionState(Transaction tran, int systemState){
         triggerTimeStamp("updateTransactionState",true);  
         tran.setSystemState(systemState);
         DBMedia db=getMedia();
    if (db!=null){
     try{
            PreparedStatement stat = createPreparedStatment(db,SQLManager.getInstance().getSql(db, TRANSACTION_SQL_MODULE,
                    "updateTransactionState"), false);
            stat.setInt(1, systemState);
            stat.setLong(2, Long.parseLong(tran.getId()));
            stat.executeUpdate();
            stat.close();
            db.close();
      }catch (Exception e){
        log.error("Failed to update state for transaction "+tran,e);
      }
     }
         triggerTimeStamp("updateTransactionState",false);
  }
   
    
}
