/*
 * Builds standalone LogBrowsingManager copies for routines whose atomic paradigm is a
 * ZalmeRioAtomicParadigm. createLbmsFromRoutines copies each such paradigm's lbm and maps the
 * routine paradigm id to the copy. It gathers each routine's table records under that id, then
 * hands the gathered records to the mapped copy as a record container.
 * createLbmsFromRoutineParadigms does the same without records. Both reset the three maps on
 * entry, so the getters show only the last call. The static helpers read the atomic paradigm's own
 * lbm or a routine's first record and never touch the maps.
 */
package zalmerio.logic.routine.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.DataBrowsingInfo;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.records.LogRecordsContainer;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicTableData;
import zalmerio.logic.atomic.model.AtomicDataModel;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.ui.conf.XpoLogicInitiator;

/**
 * A class that converts routines to lbms. The lbms are copies of the atomics' lbms.
 */
public class RoutinesToLbmsConverter
{

    // holds mapping between lbm id to the copied lbms
    private HashMap lbms      = new HashMap();
    // holds mapping between routine paradigm id to records
    private HashMap lbmRecords = new HashMap();

    // holds mapping between routine paradigm id to lbms (copies of the atomics' lbms)
    private HashMap routineParadigmIdsToLbms = new HashMap();
    
    private static Logger log = Logger.getLogger(RoutinesToLbmsConverter.class);
	


    /*
     * creates records' lbm from routines
     */
    public void createLbmsFromRoutines(Routine[] routines)
    {
        // New maps replace the old ones instead of clearing them, so maps handed out earlier by
        // the getters keep their old contents. A null array leaves all three maps empty.
        lbms = new HashMap();
        lbmRecords = new HashMap();
        routineParadigmIdsToLbms = new HashMap();

        if (routines == null)
            return;

        for (int i = 0; i < routines.length; i++)
        {
            // Routines without an atomic, or whose atomic paradigm is not a
            // ZalmeRioAtomicParadigm, contribute nothing.
            AtomicModel atomic = routines[i].getAtomic();
            if (atomic != null)
            {
                String paradigmId = atomic.getAtomicParadigmId();                
                AtomicModelParadigm amp = XpoLogicInitiator.getInstance().getAtomicConfigManager().getParadigmById(paradigmId);
                
                if (amp instanceof ZalmeRioAtomicParadigm){
                	ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm)amp;
    				
                	LogBrowsingManager atomicLbm = (LogBrowsingManager)xplgAtomicParadigm.getLbm();
                	
                	LogBrowsingManager lbm = null;
    				try{
    					
    					if (atomicLbm != null){
    						LogBrowsingManager newLbm = copyLogBrowsingManager(atomicLbm);
    						lbm = newLbm;
    					}
    			        
    			        // When the atomic paradigm has no lbm, lbm is still null here and this
    			        // call throws. The exception is caught and ignored, so that routine gets
    			        // no map entries and no records.
    			        String lbmId = lbm.getId();
    					// Copy ids carry the creation millisecond. Two copies of the same-named
    					// lbm made in one millisecond therefore share an id, and the later one
    					// replaces the earlier here.
    					lbms.put(lbmId, lbm);
    					
    					// Keyed by routine paradigm id, so only the last copy per paradigm stays
    					// mapped. For example, routines R1 and R2 of paradigm P create copies L1
    					// and L2, and P maps to L2. Both record lists gather under P, and
    					// setLbmsRecords gives all of them to L2, while L1 stays in lbms with no
    					// container.
    					routineParadigmIdsToLbms.put(routines[i].getRoutineParadigm().getId(), lbm);
    
    					if (atomic != null)
    	                {
    	                    // get hold of on the records
    	                    AtomicDataModel amod = atomic.getDataModel();
    	                    if (amod instanceof ZalmeRioAtomicTableData){
    	                    	ZalmeRioAtomicTableData xplgAtomicModel = (ZalmeRioAtomicTableData)amod; 
    	                    	RecordsMaskTableModel rmtModel = xplgAtomicModel.getModel();
        	                    List records = rmtModel.getRecords();
        	                    
        	                	// Only table data models add records. Other data model types leave
        	                	// the paradigm with an lbm but no record list.
        	                	addToRecList(routines[i].getRoutineParadigm().getId(),records);
    	                    }
    	                }    			
    				}catch(Exception e){}
    			}
            }
        }
        
        // now that records got collected over all routines - fill the lbms with the records:
        setLbmsRecords();
    }

    /*
     * Creates records' lbm from the routinesParadigms.
     * No records will be added to the lbms.
     * 
     */
    public void createLbmsFromRoutineParadigms(RoutineParadigm[] routineParadigms)
    {
        lbms = new HashMap();
        lbmRecords = new HashMap();
        routineParadigmIdsToLbms = new HashMap();

        if (routineParadigms == null)
            return;

        for (int i = 0; i < routineParadigms.length; i++)
        {
        	// Each element must be a non-null AtomicRoutineParadigm. This cast is outside the try,
        	// so any other element throws out of the method after the maps have already been
        	// reset.
        	String paradigmId = ((AtomicRoutineParadigm)routineParadigms[i]).getAtomicParadigmID();                
            AtomicModelParadigm amp = XpoLogicInitiator.getInstance().getAtomicConfigManager().getParadigmById(paradigmId);

            if (amp instanceof ZalmeRioAtomicParadigm){
            	ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm)amp;
				
            	LogBrowsingManager atomicLbm = (LogBrowsingManager)xplgAtomicParadigm.getLbm();
            	
            	LogBrowsingManager lbm = null;
				try{
					
					if (atomicLbm != null){
						LogBrowsingManager newLbm = copyLogBrowsingManager(atomicLbm);
						lbm = newLbm;
					}
			        
			        String lbmId = lbm.getId();
					lbms.put(lbmId, lbm);
					
					// No records are collected here, so the copies keep their empty linear records
					// builder and get no container.
					routineParadigmIdsToLbms.put(routineParadigms[i].getId(), lbm);
				}catch(Exception e){}
            }
        }
    }
   
    
    /**
     * The first list for a key is stored itself, not copied, and later lists for the same key are
     * appended into that object. For example, lists of 3 and 2 records under P leave one list of 5
     * under P.
     */
    private void addToRecList(String lbmId, List recList){
    	List list = (List)lbmRecords.get(lbmId);    		
    	if (list != null){
    		list.addAll(recList);
    	}else{
    		lbmRecords.put(lbmId, recList);
    	}    	
    }
    
    
    /*
     * copies the attributes of the given lbm and returns a copy.
     */
    private static LogBrowsingManager copyLogBrowsingManager(LogBrowsingManager lbm){
    	
    	// Builds a new lbm from the source's charset, cloned customization, browsing info, record
    	// mask and time zone. It gets a fresh default linear builder, and indexing, proxy and
    	// filter activity are turned off.
    	LogBrowsingManager newLbm = null;
    	
    	// If any step throws, the error is logged and the partly filled copy is returned. null
    	// comes back only when the constructor itself fails.
    	try {
    		newLbm = new LogBrowsingManager();
            
            newLbm.setCharset(lbm.getCharset());
            
            newLbm.setCustomizationManager((CustomizationManager)lbm.getCustomizationManager().clone());
            
            newLbm.setDataBrowsingInfo((DataBrowsingInfo)lbm.getDataBrowserInfo().clone());
            
            // A new builder rather than the source's, so a container set on the copy never reaches
            // the source's builder.
            DefaultLinearDataBuilder linearDataBuilder = new DefaultLinearDataBuilder();
            linearDataBuilder.setLinearRecordsBuilder(new LinearRecordsBuilder());
            newLbm.setLinearDataBuilder(linearDataBuilder);
            
            newLbm.setDefaultLeap(lbm.getDefaultLeap());
            
            newLbm.setDescription(lbm.getDescription());

            // The id joins the source name and the current time in milliseconds: name "app" at
            // 1000 ms gives "app_1000".
            newLbm.setID(lbm.getName()+"_"+ System.currentTimeMillis());
            newLbm.setName(lbm.getName());
            
            newLbm.setRecordMask((RecordMask)lbm.getRecordMask().clone());
            newLbm.setTimeZone((TimeZone)lbm.getTimeZone().clone());
            newLbm.setUseIndexing(false);
            newLbm.setUsingProxy(false);
            
            newLbm.setFilterActivity(false);
           
    	}catch(Exception e){
    		log.error("Failed to create lbm copy",e);
    	}
    	return newLbm;
    	
    }


    /*
     * sets the collected records to the lbms, according to their routine paradigm id.
     */
    private void setLbmsRecords(){
        // Walks only the routine paradigm ids that got an lbm. Each id's gathered list is turned
        // into a Record array and becomes that lbm's record container.
        Iterator it = routineParadigmIdsToLbms.keySet().iterator();
        while (it.hasNext()){
            String routineId = (String)it.next();
            LogBrowsingManager lbm = (LogBrowsingManager)routineParadigmIdsToLbms.get(routineId);
            List recsList = (List)lbmRecords.get(routineId);           
            // set the records to the lbm:
            setRecordContainer(lbm, (Record[])recsList.toArray(new Record[recsList.size()]));
        }        
    }

    // for the given lbm, builds a record container and sets it to the lbm. 
    private void setRecordContainer(LogBrowsingManager lbm, Record[] records){
        // Only a DefaultLinearDataBuilder takes the container. Copies made by
        // copyLogBrowsingManager have one, and other builders are left unchanged.
        LinearDataBuilder linearDataBuilder = lbm.getLinearDataBuilder();
        if (linearDataBuilder instanceof DefaultLinearDataBuilder){
            DefaultLinearDataBuilder defBuilder = (DefaultLinearDataBuilder)linearDataBuilder;
            LinearRecordsBuilder recsBuilder = defBuilder.getLinearRecordsBuilder();
           
        	// build the LogRecordsContainer from the records:
        	LogRecordsContainer recContainer = new LogRecordsContainer(records);
        
        	recsBuilder.setLinearRecordBuilder(recContainer);
        }
    }

    
    /**
     * Returns the lbms mapping according to the lbms' ids.
     */
    public HashMap getLbmsMap()
    {
        // Returns the live map from the last create call, keyed by copy id.
        return lbms;
    }

    
    /**
     * @return the lbms created from the given routines
     */
    public LogBrowsingManager[] getLbms(){
        // Order follows HashMap iteration and is unspecified. The array is empty before any create
        // call or after a null input.
        Collection col = lbms.values();
        return (LogBrowsingManager[])col.toArray(new LogBrowsingManager[col.size()]);
    }

    
    /**
     * Returns the routineParadigmIdsToLbms.
     */
    public HashMap getRoutineParadigmIdsToLbms(){
        // Returns the live map from the last create call, keyed by routine paradigm id.
        return routineParadigmIdsToLbms;
    }
    
    
    
    /**
     * Returns the logRecord of the given routine
     */
    public static LogRecord getLogRecordFromRoutine(Routine routine){
    	// A null routine or a routine with no atomic gives null at once.
    	if (routine == null)
            return null;
        AtomicModel atomic = routine.getAtomic();
        if (atomic == null)
            return null;
        
        LogRecord result = null;
        String paradigmId = atomic.getAtomicParadigmId();                
        AtomicModelParadigm amp = XpoLogicInitiator.getInstance().getAtomicConfigManager().getParadigmById(paradigmId);
        
        if (amp instanceof ZalmeRioAtomicParadigm){
        	ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm)amp;
			
        	LogBrowsingManager atomicLbm = (LogBrowsingManager)xplgAtomicParadigm.getLbm();
        	
        	
			try{				
				if (atomicLbm != null){
	                // get hold of on the records
	                AtomicDataModel amod = atomic.getDataModel();
	                if (amod instanceof ZalmeRioAtomicTableData){
	                	ZalmeRioAtomicTableData xplgAtomicModel = (ZalmeRioAtomicTableData)amod; 
	                	RecordsMaskTableModel rmtModel = xplgAtomicModel.getModel();
    	                List records = rmtModel.getRecords();
    	                // An empty record list throws here, and the catch leaves result null. A
    	                // non-table data model or a paradigm without an lbm also gives null.
    	                result = (LogRecord)records.get(0); // the first record
	                }
				}
			}catch(Exception e){}
        }
    	return result;
    }

    
    /**
     * Returns the logRecord of the given routine
     */
    public static LogRecord getLogRecordFromRoutine(Routine routine, LogBrowsingManager atomicLbm){
        if (routine == null)
            return null;
        AtomicModel atomic = routine.getAtomic();
        if (atomic == null)
            return null;
        
        LogRecord result = null;
        String paradigmId = atomic.getAtomicParadigmId();                
        AtomicModelParadigm amp = XpoLogicInitiator.getInstance().getAtomicConfigManager().getParadigmById(paradigmId);
        
        if (amp instanceof ZalmeRioAtomicParadigm){
            try{               
                // The passed lbm is only checked for null. Records still come from the atomic's
                // data model, and the looked-up paradigm only has to be a ZalmeRioAtomicParadigm.
                if (atomicLbm != null){
                    // get hold of on the records
                    AtomicDataModel amod = atomic.getDataModel();
                    if (amod instanceof ZalmeRioAtomicTableData){
                        ZalmeRioAtomicTableData xplgAtomicModel = (ZalmeRioAtomicTableData)amod; 
                        RecordsMaskTableModel rmtModel = xplgAtomicModel.getModel();
                        List records = rmtModel.getRecords();
                        result = (LogRecord)records.get(0); // the first record
                    }
                }
            }catch(Exception e){}
        }
        return result;
    }

    
    
    /**
     * Returns the lbm of the given routine
     */
    public static LogBrowsingManager getLogBrowsingManagerFromRoutine(Routine routine){
        if (routine == null)
            return null;
        AtomicModel atomic = routine.getAtomic();
        if (atomic == null)
            return null;
        
        LogBrowsingManager result = null;
        String paradigmId = atomic.getAtomicParadigmId();                
        AtomicModelParadigm amp = XpoLogicInitiator.getInstance().getAtomicConfigManager().getParadigmById(paradigmId);
        
        if (amp instanceof ZalmeRioAtomicParadigm){
            ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm)amp;
            
            // Returns the atomic paradigm's own lbm, not one of this converter's copies.
            result = (LogBrowsingManager)xplgAtomicParadigm.getLbm();                        
        }
        return result;
    }
    
    
    /**
     * Returns the corresponding lbm of the given routine paradigm (the lbm is the atomic paradigm's lbm).
     */
    public static LogBrowsingManager getLogBrowsingManagerFromRoutineParadigm(RoutineParadigm routineParadigm){
    	if (routineParadigm == null)
            return null;
         // Any RoutineParadigm that is not an AtomicRoutineParadigm throws ClassCastException
         // here.
         String paradigmId = ((AtomicRoutineParadigm)routineParadigm).getAtomicParadigmID();                
         AtomicModelParadigm amp = XpoLogicInitiator.getInstance().getAtomicConfigManager().getParadigmById(paradigmId);
         
         if (amp instanceof ZalmeRioAtomicParadigm){
            ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm)amp;
         
         	return (LogBrowsingManager)xplgAtomicParadigm.getLbm();                        
         }
    	return null;
    }

}// end class
