/*
 * Keeps the execution results of one computation in a list sorted by
 * ExecutionResult.execResultComp. Three transient indexes sit beside the list: by execution id,
 * newest result per key, and dirty results by id. addToExecutionList, removeFromExecutionList and
 * postReadSerializable keep these indexes in step with the list. Results arrive from XML through
 * setConfiguration or from the gzip-serialized copy, which needs postReadSerializable afterwards
 * to rebuild the indexes; saveData writes both forms back. mergeExecutionInfo, addExecutionInfo
 * and subtractExecutionInfo build new instances from time-ordered lists, and reconstruct prunes
 * results whose files are missing, that overlap or that share a key.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Only the list, lastExecutionId, saveInternally and version are serialized. The maps, the
 * ids-to-remove set and readOnly are transient, so a deserialized instance has no maps until
 * postReadSerializable rebuilds them, and readOnly is false.
 */
public class ExecutionInfo  implements Serializable,Cloneable {

	private static final long serialVersionUID = -1789025403006768735L;
	
	public static final String EXECUTION_INFO_TAG="ExecutionInfo";
	public static final String VERSION_ATT="version";
	/**
	 * Both file names are resolved inside baseFile: one holds the XML form, the other the
	 * gzip-compressed Java serialization of this object.
	 */
	public static final String EXECUTION_INFO_XML_FILE="executionStatus.xml";
	public static final String SERIALIZED_EXECUTION_INFO_FILE="executionStatusSer.gz";
	
	public static final String SAVE_XML_YES="yes";
	public static final String SAVE_XML_EXTENDED="extended";
	public static final String SAVE_XML_NO="no";
	
	/**
	 * Read once at class load. "no" makes saveData skip the XML file, and "extended" makes
	 * getConfiguration ask each result for its extended form. Any other value writes the plain
	 * XML.
	 */
	protected static final String SAVE_XML=Configuration.getInstance().getPropertiesManager().getProperty("executionResults.saveXML", SAVE_XML_YES);
	/**
	 * Retry count and sleep interval handed to FileUtil.deleteFile when the old serialized file
	 * must be deleted before the temporary file is renamed over it.
	 */
	protected static final int SER_FILE_DELETE_ATTEMPTS=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("executionResults.serFileDeleteAttemps", 20);
	protected static final int SER_FILE_DELETE_INTERVALS=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("executionResults.serFileDeleteAttempsSleepIntervals", 100);

	public static final int CURRENT_EXECUTION_INFO_VERSION=1;
	
	public static final int EXECUTION_INFO_VERSION_1=1;
	
	protected static final Logger log=Logger.getLogger(ExecutionInfo.class);
	
	/**
	 * Each addToExecutionList re-sorts this list. setExecutionList and the merge methods replace
	 * it without sorting it or rebuilding the maps.
	 */
	protected List executionList=new ArrayList();

	/**
	 * Maps execution id to result. It stays null until the first add or postReadSerializable, and
	 * it is never filled while readOnly is set, so id lookups on a read-only instance return null.
	 */
	protected transient HashMap executionMap=null;
	/**
	 * Maps each key to the result that addToExecutionMapByKey chose as newest for it.
	 */
	protected transient HashMap executionMapByKey=null;
	/**
	 * Holds only the results whose isDirty() is true, by execution id; getDirtyExecutionsList
	 * reads it.
	 */
	protected transient HashMap dirtyExecutionsMap=null;

	/**
	 * When true, getConfiguration returns null for an instance that produced no result elements,
	 * instead of an empty ExecutionInfo element.
	 */
	protected boolean saveInternally=true;
	
	/**
	 * Execution ids collected by reconstruct. postReadSerializable resets this set, and it is
	 * never written to the serialized file.
	 */
	protected transient Set executionResultsIdsToRemove=null;
	
	public ExecutionInfo(){

	}
	
	public ExecutionInfo(boolean saveInternally){
		this.saveInternally=saveInternally;
	}

	/**
	 * Gives a result without an id a generated one, then stores and indexes the result. Generated
	 * ids are clock millisecond values pushed above lastExecutionId. Example: two adds in the same
	 * millisecond get 1000 and 1001 instead of colliding. An existing id must parse as a long,
	 * otherwise NumberFormatException is thrown. A null result returns null.
	 */
	public synchronized String addToExecutionList(ExecutionResult result){

		String execId=null;

		if(result!=null){
			long executionId=-1;
			execId=result.getExecutionId();
			if(execId==null || execId.length()==0){//marker for a fresh ExecutionResult
				executionId=System.currentTimeMillis();
				if(executionId<=lastExecutionId){
					executionId=lastExecutionId+1;
				}
				execId=String.valueOf(executionId);
				result.setExecutionId(execId);
			}
			else{
				executionId=Long.parseLong(execId);
			}
			
			executionList.add(result);
			// Sorting the whole list on every add keeps it in the order that the sweeping merge
			// methods and the backward scan in getLastExecutionResult rely on.
			Collections.sort(executionList,ExecutionResult.execResultComp);
			// A read-only instance only grows the list; its lookup maps are left untouched.
			if(!isReadOnly()){
				if(executionMapByKey==null){
					executionMapByKey=new HashMap();
				}
				addToExecutionMapByKey(executionMapByKey, result);
			    
				if(executionMap==null){
					executionMap=new HashMap();
				}
				executionMap.put(result.getExecutionId(),result);
				if(result.isDirty()){
					if(dirtyExecutionsMap==null){
						dirtyExecutionsMap=new HashMap();
					}
					dirtyExecutionsMap.put(result.getExecutionId(),result);
				}
			}
			
			// Preset ids raise lastExecutionId too, so ids generated later always sort after
			// loaded ones.
			if(executionId>lastExecutionId){
				setLastExecutionId(executionId);
			}
		
			
		}
		return execId;
	}
	
	/**
	 * Puts the specified execution result into the 'executionMapByKey',
	 * unless a newer result is already stored for its key.
	 * 
	 * @return - the replaced execution result for this key or null
	 */
	protected ExecutionResult addToExecutionMapByKey(HashMap executionMapByKey, ExecutionResult result){
		ExecutionResult prevResult=(ExecutionResult)executionMapByKey.get(result.getKey());
	    // The new result replaces the stored one only when execResultCompByExecutionTime returns
	    // exactly 1 for (result, prevResult). A tie or any other return value keeps the existing
	    // entry and returns null.
	    if(prevResult!=null && ExecutionResult.execResultCompByExecutionTime.compare(result, prevResult)!=1){
	    	return null;
	    }
	    executionMapByKey.put(result.getKey(),result);
	    return prevResult;
	}
	
	/**
	 * Checks that no execution result with the same "isEmpty" and "isDirty" flags
	 * and the same start and end time is already present
	 */
	protected synchronized boolean checkExecutionResult(ExecutionResult result){
		if(result!=null){
		  // Reads the flags directly from the fields. Returns false for a null result and for a
		  // match found by the linear scan over the whole list, and true when no such result is
		  // present.
		  boolean empty=result.isEmpty;
	      boolean dirty=result.isDirty;
	      long startTime=result.getStartTime();
	      long endTime=result.getEndTime();
	      ExecutionResult execResult=null;
		  for(int i=0;i<executionList.size();i++){
			  execResult=(ExecutionResult)executionList.get(i);
			  if(execResult.isEmpty==empty && execResult.isDirty==dirty && execResult.getStartTime()==startTime && execResult.getEndTime()==endTime){
				  return false;
			  }
		  }
		  return true;
		}
		return false;
	}

    /**
     * Finds the result through executionMap, so the call does nothing when the maps were never
     * built, for example on a read-only instance.
     */
    public synchronized void removeFromExecutionList(String executionId){
    	if(executionMap!=null){
    		removeFromExecutionList((ExecutionResult)executionMap.get(executionId));
    	}    			
    }
	
	/**
	 * List.remove matches by equals. The maps are cleaned only when the result carries an
	 * execution id.
	 */
	public synchronized void removeFromExecutionList(ExecutionResult result){
		if(result!=null){
			// The key map entry is removed only when it holds this result. The key may then have
			// no entry although other results for it remain in the list.
			executionList.remove(result);
			if(result.getExecutionId()!=null){
				if(executionMap!=null){
				   executionMap.remove(result.getExecutionId());
				}
				if(executionMapByKey!=null && executionMapByKey.get(result.getKey())==result){
				   executionMapByKey.remove(result.getKey());
				}
				if(dirtyExecutionsMap!=null){
				  dirtyExecutionsMap.remove(result.getExecutionId());
				}
			}			
		}
	}
	
	public synchronized ExecutionResult getExecutionResult(String executionId){	
		return executionMap==null?null:(ExecutionResult)executionMap.get(executionId);
	}

	public synchronized boolean hasExecutionResult(String executionId){	
		return executionMap==null?false:executionMap.containsKey(executionId);
	}
	
	/**
	 * Returns the result kept for the key by addToExecutionMapByKey. Returns null also when the
	 * maps were never built.
	 */
	public synchronized ExecutionResult getExecutionResultByKey(String key){
		return executionMapByKey==null?null:(ExecutionResult)executionMapByKey.get(key);
	}

	/**
	 * Returns a copy, so callers can iterate without holding this lock while other threads add or
	 * remove. If copying throws, the live list is returned instead.
	 */
	public synchronized List getExecutionList() {
		try{
			if(executionList instanceof ArrayList){
				return (ArrayList)((ArrayList)executionList).clone();
			}
			else{
				return new ArrayList(executionList);
			}
		}
		catch(Exception ex){
			return executionList;
		}
	}

	/**
	 * Takes the list as given, without sorting it or rebuilding executionMap, executionMapByKey or
	 * dirtyExecutionsMap.
	 */
	public synchronized void setExecutionList(List executionList) {
		this.executionList = executionList;
	}
	
	public synchronized int getExecutionListSize(){
		return executionList!=null?executionList.size():0;
	}
	
	/**
	 * Returns a new list of the dirty results, sorted like the main list; it is empty when none
	 * were indexed.
	 */
	public synchronized List getDirtyExecutionsList(){
		if(dirtyExecutionsMap==null){
			return new ArrayList();
		}
		ArrayList list=new ArrayList(dirtyExecutionsMap.values());
		Collections.sort(list,ExecutionResult.execResultComp);
		return list;
	}
	
	/**
	 * Reads the version attribute, which defaults to 0, and then each ExecutionResult child. A
	 * child with a classKey attribute is built by Configurator.createInstance, any other as a
	 * plain ExecutionResult, and a null instance is skipped. Each result then goes through
	 * addToExecutionList, so ids and indexes are set as in a normal add.
	 */
	public void setConfiguration(Element elem){
		if(elem==null){
			return;
		}
		setVersion(XMLUtil.getAttribute(elem,VERSION_ATT,0));
		List list=XMLUtil.getChildsElementsByTagName(elem,"ExecutionResult");
		ExecutionResult execResult=null;
		for(int i=0;i<list.size();i++){
			Element e=(Element)list.get(i);
			if(e.hasAttribute("classKey")){
				execResult=(ExecutionResult)Configurator.createInstance(e);
			}
			else{
				execResult=new ExecutionResult();
			}
			
			if(execResult!=null){
			   execResult.setConfiguration(e);
			   addToExecutionList(execResult);
			}
		}
	}
	
	/**
	 * Emits one child for each result whose isValid() is true. A result whose getConfiguration
	 * returns null adds nothing and does not count as data.
	 */
	public synchronized Element getConfiguration(Document doc){
		Element elem=doc.createElement(EXECUTION_INFO_TAG);
		elem.setAttribute(VERSION_ATT,String.valueOf(getVersion()));
		
		boolean hasData=false;
		boolean extended=SAVE_XML!=null && SAVE_XML.equals(SAVE_XML_EXTENDED);
		
		
		if(executionList!=null){
			for(int i=0;i<executionList.size();i++){
				ExecutionResult execResult=(ExecutionResult)executionList.get(i);
				if(!execResult.isValid()){
					continue;
				}
				Element e=execResult.getConfiguration(doc, extended);
				if(e!=null){
					elem.appendChild(e);
				    hasData=true;
				}
			}
		}
			
		// Example: with saveInternally true and every result invalid this returns null, and
		// saveXMLData then writes a document with no root element.
		if(isSaveInternally() && !hasData){
			return null;
		}
		else{
			return elem;
		}
	}
	
	/**
	 * Writes the XML file unless the setting is "no", then the gzip-serialized copy. An XML
	 * failure is logged and ends the call, so the serialized file is not written either. A
	 * serialization failure is only logged.
	 */
	public void saveData(File baseFile){
		if(SAVE_XML==null || !SAVE_XML.equals(SAVE_XML_NO)){
		  try{
		    saveXMLData(baseFile, EXECUTION_INFO_XML_FILE);
		  }
		  catch(Exception ex){
			log.error("Failed to save xml execution info for "+baseFile,ex);
			return;
		  }
		}
		
		try{
		  saveSerializedData(baseFile, SERIALIZED_EXECUTION_INFO_FILE);
		}
		catch(Exception ex){
		  log.error("Failed to save serialized execution info for "+baseFile,ex);
		}
	}
	
	/**
	 * Builds a fresh DOM document and writes it to EXECUTION_INFO_XML_FILE inside baseFile.
	 */
	protected void saveXMLData(File baseFile,String fileName) throws Exception{
		Document doc=XMLUtil.buildXml();
		Element elem=getConfiguration(doc);
		
		if(elem!=null){
		  doc.appendChild(elem);
		}
		File f=new File(baseFile,EXECUTION_INFO_XML_FILE);
		XMLUtil.saveXml(doc, f);
				
	}
	
	/**
	 * Serializes this instance into fileName plus ".tmp" first and swaps it in afterwards, so a
	 * failed write leaves the previous file in place. A missing directory is created; if that
	 * fails, the call logs and returns without writing.
	 */
	public void saveSerializedData(File baseFile,String fileName) throws Exception{
		if(baseFile!=null && !baseFile.exists()){
			if(!baseFile.mkdirs()){
				log.error("Failed to create directory "+baseFile.getAbsolutePath());
				return;
			}
		}
		
		String tmpFileName=fileName+".tmp";
		File tmpSerResultFile=new File(baseFile,tmpFileName);
		FileOutputStream fos=null;
		ObjectOutputStream oos=null;
		boolean writeSuccessful=false;
		try{
		   fos=new FileOutputStream(tmpSerResultFile);
		   // Closing the ObjectOutputStream closes the gzip and file streams beneath it and
		   // finishes the gzip data. fos is closed on its own only when this wrapper was never
		   // built.
		   oos=new ObjectOutputStream(new GZIPOutputStream(fos));
		
		   oos.writeObject(this);
		   // Set only once writeObject returns. An exception propagates after the finally block
		   // and skips the rename.
		   writeSuccessful=true;
		}
		finally{
		   if(oos!=null){
			  try{
		        oos.close();
			  }
			  catch(IOException ioex){
				  log.error("Failed to close serialized execution info stream",ioex);			
			  }   
		   }
		   else{
		      if(fos!=null){
				 try{
				   fos.close();
				 }
				 catch(IOException ioex){
				   log.error("Failed to close serialized execution info stream",ioex);			
				 }
		      }
		    }
		}
		
		
		if(writeSuccessful){
		  File serResultFile=new File(baseFile,fileName);
		  boolean serResultFileExists=serResultFile.exists();
		  if(serResultFileExists){
			  // serResultFileExists ends up true only if the old file exists and every deletion
			  // attempt failed. The rename is then skipped and the temporary file stays on disk.
			  serResultFileExists=!FileUtil.deleteFile(serResultFile, true, null, false, SER_FILE_DELETE_ATTEMPTS,SER_FILE_DELETE_INTERVALS);
		  }
		  
		  if(!serResultFileExists){
		    // rename temporary file
		    boolean rename=FileUtil.rename(tmpSerResultFile, serResultFile);
					
		    if(!rename){
			  // manually delete temporary file
			  FileUtil.deleteFile(tmpSerResultFile);
		    }   
		  }
		}
	}

	public boolean isSaveInternally() {
		return saveInternally;
	}

	public void setSaveInternally(boolean saveInternally) {
		this.saveInternally = saveInternally;
	}
	
	/**
	 * Keeps only valid, non-null results whose status is present and reports isFailed().
	 */
	public synchronized List getFailedExecutionResults(){
		List result=new ArrayList();
		for(int i=0;i<executionList.size();i++){
			ExecutionResult execResult=(ExecutionResult)executionList.get(i);
			if(execResult==null){
				continue;
			}
			DataStatus execStatus=execResult.getExecutionStatus();
			
			// A null status is treated as success here, as in getSuccessfulExecutions.
			if(!execResult.isValid() || execStatus==null || !execStatus.isFailed()){
				continue;
			}
			result.add(execResult);
		}
		
		return result;
	}
	
	/**
	 * Returns strings of the form type_id; for example, a Log result with id 7 gives "Log_7". A
	 * null type matches every result, and a result with a null status counts as successful.
	 */
	public synchronized List getSuccessfulExecutions(String type) {
		List result=new ArrayList();
		for(int i=0;i<executionList.size();i++){
			ExecutionResult execResult=(ExecutionResult)executionList.get(i);
			if(execResult==null || !execResult.isValid()){
				continue;
			}
			if(type==null || execResult.getType().equals(type)){
				DataStatus execStatus=execResult.getExecutionStatus();
				if(execStatus==null || !execStatus.isFailed()){
				   result.add(execResult.getType()+"_"+execResult.getId());
				}
			}
		}
		
		return result;
	}

	/**
	 * Starts from the module with id "rootModule". Any exception while loading it is logged and
	 * gives null rather than an empty set.
	 */
	public synchronized Set getMissingExecutionResults(){
		Module module=null;
		try{
			module=SiteManagment.getInstance().getModuleFromId("rootModule");
			return getMissingExecutionResults(module);
		}
		catch(Exception ex){
			log.error("Failed to load root module",ex);
			return null;
		}
	}
	
	/**
	 * Walks the module tree depth first. A Log member is reported when its Log_ id is not among
	 * the successful results. Every other member is reported as Module_id unconditionally, and
	 * when SiteManagment resolves it, its own missing entries are added. Example: Log 3 succeeded
	 * and module 5 holds Log 9 with no result, giving {Module_5, Log_9}.
	 */
	public synchronized Set getMissingExecutionResults(Module mod){
		Set result=new HashSet();
		
		if(mod==null){
			return null; 
		}
		
		// Recomputed from the whole list at every recursion level.
		HashSet successful=new HashSet(getSuccessfulExecutions("Log"));
		
		List members=mod.getModuleMembers();
		for(int i=0;i<members.size();i++){
			ModuleMember member=(ModuleMember)members.get(i);
			if(member.getType().equals("Log")){
				String typeId="Log_"+member.getId();
				if(successful!=null && !successful.contains(typeId)){
					result.add(typeId);
				}
			}
			else{
				// we should check the module members
				String typeId="Module_"+member.getId();
				result.add(typeId);
				
				Module m=null;
				try{ 
				  m=SiteManagment.getInstance().getModuleFromId(member.getId());
				}
				catch(Exception ex){
				  log.error("Failed to get module from id "+member.getId(),ex);
				}
				if(m!=null){
					Set set=getMissingExecutionResults(m);
					if(set!=null && set.size()>0){
						result.addAll(set);
					}
				}
			}
		}	
		
		return result;
	}
	
	/**
	 * Builds a new instance holding the union of both lists, keyed by type_id. On a clash the
	 * result from info wins because it is put second. The new list comes from HashMap values, so
	 * its order is undefined, and its maps are not built.
	 */
	public synchronized ExecutionInfo mergeExecutionInfo(ExecutionInfo info){
		if(info==null){
			return this;
		}
		
		ExecutionInfo executionInfo=new ExecutionInfo();
		executionInfo.setSaveInternally(isSaveInternally());
		
		ExecutionResult execResult=null;
		
		HashMap map=new HashMap();
		String typeId=null;
		for(int i=0;i<executionList.size();i++){
			execResult=(ExecutionResult)executionList.get(i);
			typeId=execResult.getType()+"_"+execResult.getId();
			map.put(typeId,execResult);
		}
		
		List l=info.getExecutionList();
		for(int i=0;i<l.size();i++){
			execResult=(ExecutionResult)l.get(i);
			typeId=execResult.getType()+"_"+execResult.getId();
			map.put(typeId,execResult);
		}
		
		ArrayList list=new ArrayList(map.values());
		executionInfo.setExecutionList(list);
		
		return executionInfo;
	}
	
	/**
	 * Concatenates this list and every non-null array entry in order, without de-duplication or
	 * sorting. Capacity is sized from the summed list lengths.
	 */
	public synchronized ExecutionInfo mergeExecutionInfo(ExecutionInfo[] infos){
		if(infos==null){
			return this;
		}
		
		ExecutionInfo executionInfo=new ExecutionInfo();
		executionInfo.setSaveInternally(isSaveInternally());
		
		int size=executionList.size();
		for(int i=0;i<infos.length;i++){
			if(infos[i]!=null){
			   size+=infos[i].executionList.size();
			}
		}
		
		ArrayList list=new ArrayList(size+2);
		for(int i=0;i<executionList.size();i++){
			list.add(executionList.get(i));
		}
		
		for(int i=0;i<infos.length;i++){
			if(infos[i]!=null){
			  for(int j=0;j<infos[i].executionList.size();j++){
				list.add(infos[i].executionList.get(j));
			  }
			}							
		}
		
		executionInfo.setExecutionList(list);
		
		return executionInfo;
	}
	
	/**
	 * Walks this list and info's list together by start time, as in a merge step, and produces
	 * merged intervals. Each step takes the pair member that starts first and copies basic data
	 * from info's current result. It then either appends that result or widens lastResult when the
	 * two intervals overlap or share an endpoint. The new instance copies readOnly, so a read-only
	 * source gives a result without maps.
	 */
	public synchronized ExecutionInfo addExecutionInfo(ExecutionInfo info){
		if(info==null){
			return this;
		}
		
		ExecutionInfo executionInfo=new ExecutionInfo();
		executionInfo.setSaveInternally(isSaveInternally());
		executionInfo.setReadOnly(isReadOnly());
		
		ExecutionResult lastResult=null;
		ExecutionResult currentResult=null;
		ExecutionResult otherResult=null;
		
		List l=info.getExecutionList();
		int j=0;
		// i advances only when this list's result is taken, and j only when info's result is
		// taken; j keeps its value across outer iterations.
		for(int i=0;i<executionList.size();){
			
			currentResult=(ExecutionResult)executionList.get(i);
			long currentStart=currentResult.getStartTime();
			long currentEnd=currentResult.getEndTime();
			
			boolean useResult0=false;
			boolean runInnerLoop=false;
			for(;j<l.size();){
				runInnerLoop=true;
				otherResult=(ExecutionResult)l.get(j);
				long otherStart=otherResult.getStartTime();
				long otherEnd=otherResult.getEndTime();
				
				String errorMessage=null;
				long start;
				long end;
				// Ties go to info's result. On equal starts j advances, and the current result is
				// compared again with info's next entry.
				if(currentStart<otherStart){
					start=currentStart;
					end=currentEnd;
					useResult0=true;
					errorMessage=currentResult.getErrorMessage();
				}
				else{
					start=otherStart;
					end=otherEnd;
					errorMessage=otherResult.getErrorMessage();
				}
			
				ExecutionResult execResult=new ExecutionResult();
				// Basic data always comes from otherResult, even when the interval comes from
				// currentResult; only start, end and error message follow the chosen side.
				execResult.updateBasicData(otherResult);
				execResult.setStartTime(start);
				execResult.setEndTime(end);
				execResult.setErrorMessage(errorMessage);
									
				
				// Example: with lastResult [10,20], a new [15,30] widens lastResult to [10,30],
				// while a new [25,30] is added as a separate result.
				if(lastResult!=null){
					if(start>lastResult.getEndTime() || end<lastResult.getStartTime()){
						executionInfo.addToExecutionList(execResult);
						lastResult=execResult;
					}
					else{
						lastResult.setStartTime(Math.min(start, lastResult.getStartTime()));
						lastResult.setEndTime(Math.max(end, lastResult.getEndTime()));
					}
				}
				else{
					executionInfo.addToExecutionList(execResult);
					lastResult=execResult;
				}
				
				if(useResult0){
					i++;	
					break;
				}
				else{	
					j++;
				}
			}
			
			// The inner loop ran zero times, meaning info is exhausted, so the remaining results
			// of this list are merged alone. Results left in info after this list ends are
			// merged after the loop.
			if(!runInnerLoop){
				ExecutionResult execResult=new ExecutionResult();
				execResult.updateBasicData(currentResult);
				execResult.setStartTime(currentStart);
				execResult.setEndTime(currentEnd);
				
				if(lastResult!=null){
					if(currentStart>lastResult.getEndTime() || currentEnd<lastResult.getStartTime()){
						executionInfo.addToExecutionList(execResult);
						lastResult=execResult;
					}
					else{
						lastResult.setStartTime(Math.min(currentStart, lastResult.getStartTime()));
						lastResult.setEndTime(Math.max(currentEnd, lastResult.getEndTime()));
					}
				}
				else{
					executionInfo.addToExecutionList(execResult);
					lastResult=execResult;
				}
				i++;
			}	
		}
		
		// Appends whatever is left of info once this list is used up. Each remaining result is
		// merged into lastResult under the same overlap test, written with the condition reversed.
		for(;j<l.size();j++){
			otherResult=(ExecutionResult)l.get(j);
			long otherStart=otherResult.getStartTime();
			long otherEnd=otherResult.getEndTime();
			
			ExecutionResult execResult=new ExecutionResult();
			execResult.updateBasicData(otherResult);
			execResult.setStartTime(otherStart);
			execResult.setEndTime(otherEnd);
			execResult.setErrorMessage(otherResult.getErrorMessage());
			
			if(lastResult!=null && otherStart<=lastResult.getEndTime() && otherEnd>=lastResult.getStartTime()){
				lastResult.setStartTime(Math.min(otherStart, lastResult.getStartTime()));
				lastResult.setEndTime(Math.max(otherEnd, lastResult.getEndTime()));
			}
			else{
				executionInfo.addToExecutionList(execResult);
				lastResult=execResult;
			}
		}
		
		return executionInfo;
	}
	
	/**
	 * Intersects two lists ordered by start time. Each overlapping pair yields [max start, min
	 * end] carrying info's type and id, and pieces that overlap or touch are joined into
	 * lastResult. Example: [0,100] against [20,40] and [60,120] gives [20,40] and [60,100].
	 */
	public synchronized ExecutionInfo subtractExecutionInfo(ExecutionInfo info){
		if(info==null){
			return this;
		}
		
		ExecutionInfo executionInfo=new ExecutionInfo();
		executionInfo.setSaveInternally(isSaveInternally());
		
		ExecutionResult lastResult=null;
		ExecutionResult currentResult=null;
		ExecutionResult otherResult=null;
		
		List l=info.getExecutionList();
		boolean add;
		int j=0;
		for(int i=0;i<executionList.size();){
			
			currentResult=(ExecutionResult)executionList.get(i);
			long currentStart=currentResult.getStartTime();
			long currentEnd=currentResult.getEndTime();
			
			for(;j<l.size();){
				otherResult=(ExecutionResult)l.get(j);
				long otherStart=otherResult.getStartTime();
				long otherEnd=otherResult.getEndTime();
				
				add=false;
				if(currentStart<=otherEnd && currentEnd>=otherStart){
					add=true;
					long start=Math.max(currentStart,otherStart);
					long end=Math.min(currentEnd,otherEnd);
			
					ExecutionResult execResult=new ExecutionResult();
					execResult.setType(otherResult.getType());
					execResult.setId(otherResult.getId());
					execResult.setStartTime(start);
					execResult.setEndTime(end);
					
					if(lastResult==null){
						executionInfo.addToExecutionList(execResult);
						lastResult=execResult;
					}
					else{
						if(lastResult.getStartTime()>end || lastResult.getEndTime()<start){
							executionInfo.addToExecutionList(execResult);
							lastResult=execResult;
						}
						else{
							lastResult.setStartTime(Math.min(lastResult.getStartTime(), start));
							lastResult.setEndTime(Math.max(lastResult.getEndTime(), end));
						}
					}
				}
				
				// With no overlap, info's result advances when it starts before this one;
				// otherwise this list's result advances.
				if(!add){
					if(currentStart>=otherStart){
						if(otherStart<currentStart){
							j++;
						}
					}		
					else{
						i++; 
						break;
					}
				}
				else{
					// On overlap, whichever result ends first is used up. Equal ends advance j and
					// keep the current result for info's next entry.
					if(currentEnd>=otherEnd){
						j++;
					}
					else{
						i++;
						break;
					}
				}
			}
			
			// Once info is exhausted no further intersection is possible, so the outer loop stops
			// early.
			if(j==l.size()){
		      break;
			}
		}
		
		return executionInfo;
	}

	public synchronized ExecutionResult[] getAllExecutionResults(){
		return (ExecutionResult[])executionList.toArray(new ExecutionResult[executionList.size()]);
	}
	
	/**
	 * Selects results that start in [startTime, endTime), or that start before startTime and end
	 * after it. An endTime of zero or less leaves the upper bound open. Example: for window
	 * [100,200), [50,120] and [150,300] match but [50,100] does not.
	 */
	public synchronized ExecutionResult[] getExecutionResultsByTime(long startTime,long endTime){
		List list=new ArrayList();
		ExecutionResult result=null;
		for(int i=0;i<executionList.size();i++){
			result=(ExecutionResult)executionList.get(i);
			if(result.getStartTime()>=startTime){
				if(endTime<=0 || result.getStartTime()<endTime){
				   list.add(result);
				}
			}
			else if(result.getEndTime()>startTime){
				list.add(result);
			}
		}
		return (ExecutionResult[])list.toArray(new ExecutionResult[list.size()]);
	}
	
	/**
	 * Results the filter accepts directly are taken as they are. Results accepted only by
	 * accept(filter, true) are grouped by addResultToList, and every member of a group is returned
	 * when the group's merged result passes the filter. Group members come after the direct
	 * matches.
	 */
	public synchronized ExecutionResult[] getExecutionResults(ExecutionResultFilter filter){
		List list=new ArrayList();
		ExecutionResult result=null;
		
		ArrayList mergedResults=new ArrayList();
		for(int i=0;i<executionList.size();i++){
			result=(ExecutionResult)executionList.get(i);
			if(result.accept(filter)){
				list.add(result);
			}
			else if(result.accept(filter, true)){
				addResultToList(mergedResults, result);
			}
		}
		
		if(!mergedResults.isEmpty()){
			addResultsFromMergedList(list, mergedResults, filter);
		}
		
		return (ExecutionResult[])list.toArray(new ExecutionResult[list.size()]);
	}
	
	/**
	 * Tries the groups in order. The first group whose merged result can absorb this one, meaning
	 * merge returns non-null, takes it and stores the combination; otherwise a new group starts.
	 * After the break, w and i still point at the matching group.
	 */
	protected void addResultToList(ArrayList mergedResults,ExecutionResult result){
		ExecutionResult r=null;
		ExecutionResultWrapper w=null;
		ExecutionResult mergedResult=null;
		int i;
		for(i=0;i<mergedResults.size();i++){
			w=(ExecutionResultWrapper)mergedResults.get(i);
			r=w.result;
			
			mergedResult=r.merge(result);
			if(mergedResult!=null){
				break;
			}
		}
		
		if(mergedResult==null){
			mergedResults.add(new ExecutionResultWrapper(result));
		}
		else{
			w.result=mergedResult;
			w.addResultToList(result);
			mergedResults.set(i,w);
		}
	}
	
	/**
	 * Adds the members of each group whose merged result passes the plain filter, in the order
	 * they arrived.
	 */
	protected void addResultsFromMergedList(List executionResultsList,ArrayList mergedResults,ExecutionResultFilter filter){
		ExecutionResultWrapper w;
		ExecutionResult mergedResult;
		ExecutionResult r;
		List resultsList;
		for(int i=0;i<mergedResults.size();i++){
			w=(ExecutionResultWrapper)mergedResults.get(i);
			mergedResult=w.result;
			if(mergedResult.accept(filter)){
				resultsList=w.results;
				for(int j=0;j<resultsList.size();j++){
					r=(ExecutionResult)resultsList.get(j);
					executionResultsList.add(r);
				}
			}
		}
	}
	
	/**
	 * Works on a copy of the list. Returns true when start lies in [resultStart, resultEnd), when
	 * end lies in (resultStart, resultEnd], or when start and end enclose a result; a value of
	 * zero or less turns off the checks that use it. Example with result [100,200]: (150,0) is
	 * true, (50,250) is true by enclosure, and (200,300) is false.
	 */
	public boolean isContainsPoint(long start, long end) {
		List list = getExecutionList();

		for (int i = 0; i < list.size(); i++) {
			ExecutionResult res = (ExecutionResult) list.get(i);
			if (start > 0 && start >= res.getStartTime()
					&& start < res.getEndTime()) {
				return true;
			}

			if (end > 0) {
				if (end > res.getStartTime() && end <= res.getEndTime()) {
					return true;
				} else if (start < res.getStartTime()
						&& end >= res.getEndTime()) {
					return true;
				}
			}
			
		}
		
		return false;
	}
	
	/**
	 * Reconstructs the execution info for the specified agg type
	 * @param baseFile
	 * @param aggType
	 */
	public synchronized void reconstruct(File baseFile,String aggType){
		// The wrapper is given this instance and baseFile, and is saved at the end only if
		// something was removed.
		ExecutionInfoWrapper execInfoWrapper=new ExecutionInfoWrapper(aggType, this, baseFile);
		
		ExecutionResult execResult=null;
		ExecutionResult lastResult=null;
		long end=-1;
		
		List executionList = null;
		HashMap<String,List<ExecutionResult>> executionResults=new HashMap<String,List<ExecutionResult>>();
		
		// Iterates a copy, because removeFromExecutionList changes this.executionList during the
		// loop.
		if(this.executionList instanceof ArrayList){
			executionList=(ArrayList)((ArrayList)this.executionList).clone();
		}
		else if(this.executionList instanceof LinkedList){
			executionList=new ArrayList(this.executionList);
		}
		
		boolean execResultExists;
		
		File f;
		List<ExecutionResult> list;
		String execResultKey;
		boolean doSave=false;
		
		SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Date startDate=null;
		Date endDate=null;
		
		// Every result, including empty or dirty ones, is first grouped by key for the duplicate
		// pass below. Only clean, non-empty results are checked against the files and for overlap.
		for(int i=0;i<executionList.size();i++){
			execResult=(ExecutionResult)executionList.get(i);
			execResultKey=execResult.getKey();
			
			 list=executionResults.get(execResultKey);
			 if(list==null){
				list=new ArrayList<ExecutionResult>();
				executionResults.put(execResultKey, list);
			 }
			 list.add(execResult);
			
			if(execResult.isEmpty() || execResult.isDirty){
				continue;
			}
			
			// A result counts as present when a file named after its execution id exists in
			// baseFile, or ComputationResults finds at least three result files for it.
			f=new File(baseFile,execResult.getExecutionId());
			execResultExists=true;
			if(!f.exists()){
			    File[] executionFiles=ComputationResults.getActualComputationResultsFiles(baseFile, execResult.getExecutionId());
			    if(executionFiles==null || executionFiles.length<3){
				  execResultExists=false;
			    }
			}
					
			if(!execResultExists){
				
				removeFromExecutionList(execResult);
				
				startDate=new Date(execResult.getStartTime());
				endDate=new Date(execResult.getEndTime());
				
				log.error("Removing execution "+execResult.getId()+" from "+sdf.format(startDate)+" - "+sdf.format(endDate));
				
				addExecutionResultIdToRemove(execResult.getExecutionId());
				doSave=true;
			}	
			else{
			   // end is the latest end time among clean results seen so far, so a result starting
			   // before it overlaps an earlier one. That result is removed, and so is the previous
			   // clean result unless its getId() is already in the set. Example: [0,100] then
			   // [90,150] removes both, and end becomes 150.
			   if(end!=-1 && end>execResult.getStartTime()){
				  if(lastResult!=null){
				    if(executionResultsIdsToRemove==null || !executionResultsIdsToRemove.contains(lastResult.getId())){
					  removeFromExecutionList(lastResult);
					  startDate=new Date(lastResult.getStartTime());
					  endDate=new Date(lastResult.getEndTime());
					
					  log.error("Removing execution "+execResult.getId()+" from "+sdf.format(startDate)+" - "+sdf.format(endDate)+" (agg type = "+aggType+")");
					
					  addExecutionResultIdToRemove(lastResult.getExecutionId());
				    }
				  }
				  
				  removeFromExecutionList(execResult);
				  
				  startDate=new Date(execResult.getStartTime());
				  endDate=new Date(execResult.getEndTime());
				
				  log.error("Removing execution "+execResult.getId()+" from "+sdf.format(startDate)+" - "+sdf.format(endDate)+" (agg type = "+aggType+")");
				
				  addExecutionResultIdToRemove(execResult.getExecutionId());
				  doSave=true;
			   }
			   
			   // lastResult and end move on even after a removal, so a chain of overlapping
			   // results is removed one link at a time.
			   lastResult=execResult;
			   if(execResult.getEndTime()>end){
				  end=execResult.getEndTime();
			   }
			}	
		}
		
		Iterator<List<ExecutionResult>> it=executionResults.values().iterator();
		while(it.hasNext()){
			list=it.next();
			if(list.size()>1){
				// Ordering uses execResultCompByExecutionTime, the same comparator that decides
				// which result addToExecutionMapByKey keeps for a key.
				Collections.sort(list, ExecutionResult.execResultCompByExecutionTime);
				// remove all execution result duplicates but the last one
				for(int i=0;i<list.size()-1;i++){
				     execResult=list.get(i);	
				     
				     removeFromExecutionList(execResult);
				
				     startDate=new Date(execResult.getStartTime());
				     endDate=new Date(execResult.getEndTime());
				
					 log.error("Removing duplicate execution result "+execResult.getId()+" from "+sdf.format(startDate)+" - "+sdf.format(endDate));
				
					 addExecutionResultIdToRemove(execResult.getExecutionId());
					 doSave=true;
				}	
			}	
		}
		
		// The collected execution ids stay in executionResultsIdsToRemove after the save, for
		// getExecutionResultsIdsToRemove to read.
		if(doSave){
			execInfoWrapper.save();
		}
	}
	
	/**
	 * Groups the original results that were combined into one merged result. result holds the
	 * running merge, and results holds the members in arrival order, starting with the first.
	 */
	static class ExecutionResultWrapper{
		ExecutionResult result;
		ArrayList results=new ArrayList();
		
		public ExecutionResultWrapper(ExecutionResult result){
			this.result=result;
			addResultToList(result);
		}
		
		public void addResultToList(ExecutionResult r){
			results.add(r);
		}
	}
	
	/**
	 * Creates the set on first use; adding the same id twice keeps one entry.
	 */
	public void addExecutionResultIdToRemove(String executionResultId){
		if(executionResultsIdsToRemove==null){
			executionResultsIdsToRemove=new HashSet();
		}
		executionResultsIdsToRemove.add(executionResultId);
	}
	
	/**
	 * Returns a copy in the set's iteration order, or an empty list.
	 */
	public List getExecutionResultsIdsToRemove(){
		return executionResultsIdsToRemove==null?new ArrayList():new ArrayList(executionResultsIdsToRemove);
	}
	
	public void clearExecutionResultsIdsToRemove(){
		if(executionResultsIdsToRemove!=null){
			executionResultsIdsToRemove.clear();
		}
	}
	
	/**
	 * Scans a copy of the list from its end, so it returns the last result in list order that
	 * complies with the query, or null.
	 */
	public ExecutionResult getLastExecutionResult(ExecutionQuery query){
		List executionList=getExecutionList();
		if(executionList==null || executionList.size()==0){
			return null;
		}
		
		ExecutionResult execResult=null;
		for(int i=executionList.size()-1;i>=0;i--){
			execResult=(ExecutionResult)executionList.get(i);
			if(execResult.complies(query)){
				return execResult;
			}
		}
		return null;
	}
	
	
	
	public ExecutionResult getLastCleanResult(){
		ExecutionQuery query=new ExecutionQuery();
		query.setNonDirtyDataOnly();
		return getLastExecutionResult(query);
	}
	
	public ExecutionResult getLastDirtyResult(){
		ExecutionQuery query=new ExecutionQuery();
		query.setDirtyDataOnly();
		return getLastExecutionResult(query);
	}
	
	/**
	 * Returns the end time of the last clean result, or -1 if there is none. A value whose
	 * remainder mod 1000 is 999 is bumped by one, e.g. 59999 becomes 60000. -1 is unaffected,
	 * since -1 % 1000 is -1.
	 */
	public long getLastCleanExecution(){
		ExecutionResult execResult=getLastCleanResult();
		long lastCleanExecution=(execResult!=null?execResult.getEndTime():-1);
		
		if(lastCleanExecution%1000==999){
			lastCleanExecution+=1; 
		}
		
		return lastCleanExecution;
	}
	
	/**
	 * Applies the same rounding as getLastCleanExecution to the last dirty result.
	 */
	public long getLastDirtyExecution(){
		ExecutionResult execResult=getLastDirtyResult();
		long lastDirtyExecution=(execResult!=null?execResult.getEndTime():-1);
		
		if(lastDirtyExecution%1000==999){
			lastDirtyExecution+=1;
		}
		
		return lastDirtyExecution;
	}
	
	/**
	 * Highest numeric execution id seen by addToExecutionList. It is serialized, so generated ids
	 * keep rising after a reload.
	 */
	protected long lastExecutionId=-1;
	
	public long getLastExecutionId() {
		return lastExecutionId;
	}

	public void setLastExecutionId(long lastExecutionId) {
		this.lastExecutionId = lastExecutionId;
	}

	/**
	 * Gets error message if exists in the given time interval 
	 * @param start
	 * @param end
	 */
	public String getErrorMessage(long start, long end) {
		List list = getExecutionList();
		// Uses the same matching rules as isContainsPoint. Each matching result overwrites the
		// message until one has a null or empty message; the value then becomes null and no later
		// result changes it. With no match, the initial value is returned.
		String errorMessage = "";
		for (int i = 0; i < list.size(); i++) {
			ExecutionResult res = (ExecutionResult) list.get(i);
			if (start > 0 && start >= res.getStartTime()
					&& start < res.getEndTime() && errorMessage != null) {
				errorMessage = res.getErrorMessage();
				if (errorMessage!=null && errorMessage.length() == 0) {
					errorMessage = null;
				}
			}
			
			if (end > 0) {
				if (end > res.getStartTime() && end <= res.getEndTime() ) {
					if(errorMessage!=null){
					    errorMessage = res.getErrorMessage();
					    if (errorMessage!=null && errorMessage.length() == 0) {
					    	errorMessage = null;
					    }
					}
				}
				else if(start<res.getStartTime() && end>=res.getEndTime() && errorMessage!=null){
					errorMessage = res.getErrorMessage();
					if (errorMessage!=null && errorMessage.length() == 0) {
						errorMessage = null;
					}
				}
			}
		}

		return errorMessage;
	}
	
	/**
	 * Takes the range from the start times of the first and last entries in list order.
	 */
	public synchronized List getAggIntervals(String aggType){
		long startTime=((ExecutionResult)executionList.get(0)).getStartTime();
		long endTime=((ExecutionResult)executionList.get(executionList.size()-1)).getStartTime();
		return getAggIntervals(aggType, startTime, endTime);
	}
	
	/**
	 * Delegates to ComputationExecutionManager and returns null when the list is empty.
	 */
	public synchronized List getAggIntervals(String aggType,long startTime,long endTime){
		if(executionList!=null && executionList.size()>0){
		  return ComputationExecutionManager.getTimeIntervalsListByAggType(startTime, endTime, aggType);
		}
		return null;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	/**
	 * Set from the XML version attribute and written back by getConfiguration; new instances start
	 * at 0.
	 */
	protected int version=0;
	
	/**
	 * Copies the list, the three maps and the ids set, so structural changes to the clone do not
	 * reach this instance; the ExecutionResult objects themselves stay shared. A list of any other
	 * type stays shared through super.clone.
	 */
	@Override
	public Object clone(){
		ExecutionInfo execInfo=null;
		try{
			execInfo=(ExecutionInfo)super.clone();
			if(executionList instanceof ArrayList){
				execInfo.executionList=(ArrayList)((ArrayList)executionList).clone();
			}
			else if(executionList instanceof LinkedList){
				execInfo.executionList=new ArrayList(executionList);
			}
			
			execInfo.executionMap=executionMap==null?null:(HashMap)executionMap.clone();
			execInfo.executionMapByKey=executionMapByKey==null?null:(HashMap)executionMapByKey.clone();
			execInfo.dirtyExecutionsMap=dirtyExecutionsMap==null?null:(HashMap)dirtyExecutionsMap.clone();
			execInfo.executionResultsIdsToRemove=executionResultsIdsToRemove==null?null:(HashSet)((HashSet)executionResultsIdsToRemove).clone();
		}
		catch(CloneNotSupportedException e){
			log.error("Failed to clone execution info",e);
		}
		return execInfo;
	}
	
	/**
	 * Set fields that were not serialized 
	 */
	public void postReadSerializable(){
		// Builds the maps in locals and assigns them at the end, so the fields change together
		// under the lock.
		HashMap executionMap=null;
		HashMap executionMapByKey=null;
		HashMap dirtyExecutionsMap=null;
		
		synchronized(this){
			String errorMessage;
			 
			if(executionList!=null && executionList.size()>0){
			  
			  ExecutionResult execResult=null;
			  String err;
			  errorMessage=null;
			  
		      for(int i=0;i<executionList.size();i++){
			    execResult=(ExecutionResult)executionList.get(i);
			    execResult.postReadSerializable();
			    
			    
			    // A message equal to the first non-empty one is replaced by that first String
			    // instance, so repeated texts share one object after deserialization.
			    err=execResult.getErrorMessage();
			    if(err!=null && err.length()>0){
			      if(errorMessage==null){
			    	errorMessage=err; 
			      }
			      else if(errorMessage.equals(err)){
			        execResult.setErrorMessage(errorMessage);
			      }
			    }
				
				// A read-only instance keeps null maps, as in addToExecutionList.
				if(!isReadOnly()){
					if(executionMap==null){
						executionMap=new HashMap();
						executionMapByKey=new HashMap();
					}
					
					addToExecutionMapByKey(executionMapByKey, execResult);
			    
					executionMap.put(execResult.getExecutionId(),execResult);
					if(execResult.isDirty()){
						if(dirtyExecutionsMap==null){
							dirtyExecutionsMap=new HashMap();
						}
						dirtyExecutionsMap.put(execResult.getExecutionId(),execResult);
					}
				}
		      }
		    }
		
		   this.executionMap=executionMap;
		   this.executionMapByKey=executionMapByKey;
		   this.dirtyExecutionsMap=dirtyExecutionsMap;
		   
		   // The set is transient, so ids collected before serialization would not be present here
		   // in any case.
		   executionResultsIdsToRemove=null;
		}
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Transient, so a deserialized instance is writable again. Set it before postReadSerializable
	 * to keep the maps from being built.
	 */
	protected transient boolean readOnly=false;
}
