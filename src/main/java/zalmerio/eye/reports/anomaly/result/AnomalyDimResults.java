/*
 * Collection of dimension anomaly results that also keeps StatisticsContextInfo objects keyed by
 * context. getBasicConfiguration appends each context info element to the parent's element, and
 * setConfiguration rebuilds the map from ContextInfo children. Members are written one file per
 * member under a directory, and they are loaded back from files whose names begin with the id and
 * a hyphen.
 */
package zalmerio.eye.reports.anomaly.result;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.result.StatisticsContextInfo;
import zalmerio.eye.util.XMLUtil;

public class AnomalyDimResults extends AnomalyResults{
	
	protected HashMap contextInfos=new HashMap();
	
	
	
	@Override
	public Element getBasicConfiguration(Document doc) {
		Element elem=super.getBasicConfiguration(doc);
		Iterator it=contextInfos.values().iterator();
		while(it.hasNext()){
			StatisticsContextInfo info=(StatisticsContextInfo)it.next();
			Element e=info.getConfiguration(doc);
			if(e!=null) elem.appendChild(e);
		}
		return elem;
	}
	
	@Override
	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey", AnomalyDimResults.class.getName());
		
	}
	
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		List list=XMLUtil.getChildsElementsByTagName(elem,"ContextInfo");
		// The map is cleared before parsing, so contexts absent from the element are dropped. A
		// null list leaves the map empty.
		contextInfos.clear();
		for(int i=0;list!=null && i<list.size();i++){
			Element e=(Element) list.get(i);
			StatisticsContextInfo info=new StatisticsContextInfo();
			info.setConfiguration(e);
			addContextInfo(info);
		}
	}
	
	
	public void writeToFile(File dir){
		Iterator it=members.values().iterator();
		while(it.hasNext()){
			// Every member must be an AnomalyDimResult, otherwise this cast throws
			// ClassCastException.
			AnomalyDimResult result=(AnomalyDimResult)it.next();
			writeResultToFile(dir,result);
		}
	}
	
	public void writeResultToFile(File dir,AnomalyDimResult result){
		// Example: id "cpu" and time frame type 3 give the file cpu-3.stt inside dir.
		File file=new File(dir,getId()+"-"+result.getTimeFrameType()+".stt");
		result.writeToFile(file);
	}
	
	public void loadFromFile(File dir,final String id){
		// The match is on the id followed by the hyphen of the file name, and
		// listFiles returns null if dir is not a readable directory.
		File[] files=dir.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				// Because the prefix is the id plus a hyphen, id "a" also matches files belonging
				// to id "a-b".
				return name.startsWith(id+"-");
			}
		});
		for(int i=0;files!=null && i<files.length;i++){
			if(files[i].exists()){
				AnomalyDimResult result=new AnomalyDimResult();
				result.loadFromFile(files[i]);
				addAnomalyResult(result);
				
			}
		}
	}
	
	
	
	
	public void addContextInfo(StatisticsContextInfo info){
		// Keyed by context, so a later info with the same context replaces the earlier one.
		contextInfos.put(info.getContext(), info);
	}
	
	public StatisticsContextInfo getContextInfo(String context){
		return (StatisticsContextInfo) contextInfos.get(context);
	}
	
	public HashMap getContextInfos(){
		return contextInfos;
	}

	public void setContextInfos(HashMap contextInfos) {
		// The given map is stored by reference, so later changes the caller makes to it show up
		// here.
		this.contextInfos = contextInfos;
	}

}
