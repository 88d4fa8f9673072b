/*
 * Groups anomaly results under one parent result and keeps the parent's time unit results in step
 * with its members. Updating over time, slicing by a time range, truncating by depth and cloning
 * all pass from the parent to each member in insertion order. update merges every refreshed
 * member's time unit results into the parent, and saving writes the parent and then each member
 * into one file.
 */
package zalmerio.eye.reports.anomaly.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;

import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.util.XMLUtil;

public class MultiAnomalyUIResult extends AnomalyUIResult{
	
	/**
	 * Holds AnomalyUIResult entries added through addMemberResult; getMembersResults casts every
	 * element to that type.
	 */
	protected ArrayList members = new ArrayList();
	
	public MultiAnomalyUIResult(){
		super();
	}

	public void addMemberResult(AnomalyUIResult result){
		members.add(result);
	}
	
	public int getMembersCount(){
		return members.size();
	}
	
	public AnomalyUIResult[] getMembersResults(){
		return (AnomalyUIResult[])members.toArray(new AnomalyUIResult[members.size()]);
	}
	
	public void updateResultsOverTime(long step){
		AnomalyUIResult[] results = getMembersResults();
		for (int i = 0; i < results.length; i++){
			results[i].updateResultsOverTime(step);
		}
		super.updateResultsOverTime(step);
	}
	
	/**
	 * Each member is refreshed before its time unit results are merged, so the parent merges
	 * current member data; with no members the parent is left untouched.
	 */
	public void update(){
		AnomalyUIResult[] results = getMembersResults();
		if (results == null || results.length == 0){
			return;
		}
		AnomalyUIResult r;
		for (int i = 0; i < results.length; i++){
			r = results[i];
			r.update();
			mergeTimeUnitResults(r);
		}
	}
	
	public AnomalyUIResult getResultsByTime(long startTime, long endTime){
		// The copy from super must be a MultiAnomalyUIResult; its member list is emptied and
		// refilled with each member's slice for the same range, skipping null slices, and the
		// final update merges those slices.
		MultiAnomalyUIResult result = (MultiAnomalyUIResult)super.getResultsByTime(startTime, endTime);
		AnomalyUIResult[] resArr = getMembersResults();
		AnomalyUIResult  r;
		result.members.clear();
		for (int i = 0; i<resArr.length;i++){
			r = resArr[i];
			r = r.getResultsByTime(startTime, endTime);
			if (r != null){
				result.addMemberResult(r);
			}
		}
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		result.update();
		return result;
	}
	
	/**
	 * Depth counts down through nested members: truncate(0) drops all members here, while
	 * truncate(1) keeps them and passes 0 down, so a nested multi result drops its own members;
	 * negative levels do nothing.
	 */
	public void truncate(int fromLevel){
		if (fromLevel < 0){
			return;
		}
		
		if (members == null){
			return;
		}
		if (fromLevel == 0){
			members = new ArrayList();
		}
		else{
			AnomalyUIResult r;
			AnomalyUIResult[] resArr = getMembersResults();
			for(int i = 0; i<resArr.length; i++){
				r = resArr[i];
				r.truncate(fromLevel - 1);
			}
		}
	}
	
	public Object clone(){
		MultiAnomalyUIResult result = null;
		try{
			result = (MultiAnomalyUIResult)super.clone();
			// The copy gets its own list, so adding or clearing members on it leaves this result
			// alone, but both lists hold the same member objects.
			result.members = (ArrayList)members.clone();
		}catch(Exception e){
			//should never happen
		}
		return result;
	}
	
	
	public Object deepClone(){
		MultiAnomalyUIResult result = null;
		try{
			result = (MultiAnomalyUIResult)super.deepClone();
			result.members = new ArrayList();
			AnomalyUIResult r;
			for (int i=0; i<members.size(); i++){
				// Each member is deep cloned in turn, so the copy shares no member objects with
				// this result.
				r  = (AnomalyUIResult)((AnomalyUIResult)members.get(i)).deepClone();
				result.addMemberResult(r);
			}
		}catch(Exception e){
			//should never happen
		}
		return result;
	}
	
	
	public void saveData(File baseFile){
		if (!baseFile.exists()){
			baseFile.mkdirs();
		}
		
		// Members are written with the parent's id and type into the same file.
		File resultFile = new File(baseFile, "anomalyResults.log");
		Document doc;
		FileOutputStream fos = null;
		try{
			doc = XMLUtil.buildXml();
			fos = new FileOutputStream(resultFile);
			write(fos,doc);
			AnomalyUIResult[] results = getMembersResults();
			for (int i = 0; i< results.length;i++){
				results[i].write(fos, doc, getId(),getType(),false);
			}
		}catch(Exception e){
			log.error("Failed to save statistics totals for " + getName());
		}
		finally{
			if (fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			}
		}	
	}

	
	
	/**
	 * Combines the parent's own time unit results with every member's; an empty combination is
	 * returned unsorted.
	 */
	public AnomalyTimeUnitResult[] getSortedResultsOverTime(){
		AnomalyUIResult[] results = getMembersResults();
		ArrayList list = new ArrayList();
		
		AnomalyTimeUnitResult[] timeResults = getResultsOverTime();
		
		for (int j = 0; j< timeResults.length;j++){
			list.add(timeResults[j]);
		}

		
		if (results != null){
			for (int i = 0; i< results.length;i++){
				timeResults = results[i].getResultsOverTime();
				if (timeResults != null){
					for (int j = 0; j< timeResults.length;j++){
						list.add(timeResults[j]);
					}
				}
			}
		}
		
		timeResults = (AnomalyTimeUnitResult[])list.toArray(new AnomalyTimeUnitResult[list.size()]);
		if (timeResults.length > 0){
			Arrays.sort(timeResults, resultsTimeComp);
		}
		return timeResults;	
	}
	
	@Override
	public boolean hasTimeUnitResults(){
		boolean result = super.hasTimeUnitResults();
		if (!result){
			AnomalyUIResult[] results = getMembersResults();
			for (int i = 0; i< results.length;i++){
				if (results[i].hasTimeUnitResults()){
					return true;
				}
			}
		}
		return result;
	}
	
}
