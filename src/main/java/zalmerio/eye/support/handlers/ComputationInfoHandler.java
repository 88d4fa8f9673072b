/*
 * Builds a report of the earliest execution start and latest execution end recorded for chosen
 * logs and hosts, and flags the result when any log or host is missing or falls outside configured
 * date bounds. setConfiguration fills the instance sets and date bounds from XML attributes, and
 * updateSupportData publishes them as query data. processSupportQuery takes the targets from the
 * query, or from those instance fields for a default query. It looks up each target through
 * getComputationInfo or getComputationHostInfo, which both rely on getMinMaxComputationExecutions.
 * createQueryData then writes the effective parameters back onto queryResult.
 */
package zalmerio.eye.support.handlers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.computation.ComputationInfo;
import zalmerio.support.computation.ComputationResultData;

/*
 * Retrieves the min computation time and the max computation time of logs and hosts 
 */
public class ComputationInfoHandler extends SupportQueryHandler {
	
	public final static String LBMS_IDS_ATT="lbmsIds";
	public final static String LBMS_NAMES_ATT="lbmsNames";
	public final static String HOSTS_ATT="hosts";
	public final static String LBMS_SEP=",";
	public final static String MIN_COMP_DATE_ATT="minComputationDate";
	public final static String MAX_COMP_DATE_ATT="maxComputationDate";
	
	/**
	 * Configured targets, filled by setConfiguration and used in place of the query's own values
	 * when the query is a default one.
	 */
	HashSet logsIds=new HashSet();
	HashSet logsNames=new HashSet();
	HashSet hosts=new HashSet();
	
	/**
	 * -1 means no bound, both here and in the date checks of processSupportQuery.
	 */
	protected long minComputationDate;
	protected long maxComputationDate;
	
	@Override
	protected void processSupportQuery(SupportQuery query) {
		
		HashSet lbmIds=(HashSet)query.getQueryObject(LBMS_IDS_ATT);
		HashSet lbmNames=(HashSet)query.getQueryObject(LBMS_NAMES_ATT);
		HashSet hosts=(HashSet)query.getQueryObject(HOSTS_ATT);

		// A missing or empty string becomes -1, which disables that bound; a non-numeric string
		// throws NumberFormatException out of this method.
		String minDateStr=(String)query.getQueryObject(MIN_COMP_DATE_ATT);
		long minDate=(minDateStr!=null && minDateStr.length()>0)?Long.parseLong(minDateStr):-1;
		
		String maxDateStr=(String)query.getQueryObject(MAX_COMP_DATE_ATT);
		long maxDate=(maxDateStr!=null && maxDateStr.length()>0)?Long.parseLong(maxDateStr):-1;
		
		if(query.isDefault()){
			lbmIds=logsIds;
			lbmNames=logsNames;
			minDate=this.minComputationDate;
			maxDate=this.maxComputationDate;
			hosts=this.hosts;
		}
		
		// if no modules/logs specified, using all modules
		boolean allLogs=false;
		// An empty selection with logs requested means every descendant of every root module;
		// allLogs then makes getComputationInfo report logs even when they have no executions.
		if(query.isAddLogs() && (lbmIds==null || lbmIds.size()==0)){
			try {
				zalmerio.eye.Module[] roots=SiteManagment.getInstance().getRoots();
				if(roots!=null){
					for(int i=0;i<roots.length;i++){
						HashSet ids=roots[i].getAllChildren(null, true);
						allLogs=true;
						if(lbmIds==null){
							lbmIds=ids;
						} else if(ids!=null){
							lbmIds.addAll(ids);
						}
					}
				}
			} catch(Exception e){}
		}
		
		// Same fallback for hosts: an empty or null selection is replaced by every host known to
		// HostsManager.
		if(query.isAddHosts() && (hosts==null || hosts.size()==0)){
			if(hosts==null)
				hosts=new HashSet();
			HostInfo[] hostsArr=HostsManager.getInstance().getAllHostInfos();
			for(int i=0;i<hostsArr.length;i++){
				hosts.add(hostsArr[i].getHost());
			}
		}
		
		boolean logCompError=false;
		boolean minDateError=false;
		boolean maxDateError=false;
		
		ComputationResultData computationData=new ComputationResultData();
		// checking computation time in logs
		if(query.isAddLogs()){
			Iterator it=(lbmIds==null)?null:lbmIds.iterator();
			while(it!=null && it.hasNext()){
				String lbmId=(String)it.next();
				ComputationInfo computationInfo=getComputationInfo(lbmId, allLogs);
				if(computationInfo!=null){
					computationData.addComputationInfo(computationInfo);
					
					if(!computationInfo.isExists())
						logCompError=true;
					// A target fails the bounds if its latest end is after maxDate or its earliest
					// start is before minDate; for example, minDate 1000 and a log whose earliest
					// start is 900 sets minDateError.
					if(maxDate!=-1 && computationInfo.getMaxComputationDate()>maxDate){
						
						maxDateError=true;
					}
					if(minDate!=-1 && computationInfo.getMinComputationDate()<minDate){
						minDateError=true;
					}
				}		
			}
		}
		
		// checking computation time in hosts
		if(query.isAddHosts()){
			Iterator it=(hosts==null)?null:hosts.iterator();
			while(it!=null && it.hasNext()){
				String host=(String)it.next();
				ComputationInfo computationInfo=getComputationHostInfo(host);
				if(computationInfo!=null){
					computationData.addComputationHostInfo(computationInfo);
				}					
				
				// Hosts share logCompError with logs, so a host with no HostInfo raises the same
				// flag as a missing log.
				if(computationInfo!=null){
					if(!computationInfo.isExists())
						logCompError=true;
					if(maxDate!=-1 && computationInfo.getMaxComputationDate()>maxDate){
						maxDateError=true;
					}
					if(minDate!=-1 && computationInfo.getMinComputationDate()<minDate){
						minDateError=true;
					}
				}		
			}
		}
		queryResult.setData(computationData);
		// Any single flag from either the log or the host loop is enough to change the health
		// state.
		if(logCompError || minDateError || maxDateError)
			queryResult.setHealthState(10);
		createQueryData(lbmIds, lbmNames, hosts, minDate, maxDate);
	}
	
	/**
	 * Returns null for merge logs, and for logs that have no executions unless allLogs is set. Any
	 * exception during the lookup is swallowed, and the method then returns whatever
	 * computationInfo held, normally null.
	 */
	protected ComputationInfo getComputationInfo(String lbmId, boolean allLogs){
		if(lbmId==null)
			return null;
		ComputationInfo computationInfo=null;
		ModuleMember moduleMember=null;
		long min=-1;
		long max=-1;
		try{
			SiteManagment mgmt=SiteManagment.getInstance();
			moduleMember=mgmt.getModuleMember(lbmId);
			String name=null;
			String parentModule=null;
			boolean exists=false;
			if(moduleMember!=null){
				if(moduleMember.getLogType()!=null && 
					moduleMember.getLogType().equalsIgnoreCase("MergeLog")){
					return null; // don't check merge log
				}
				name=moduleMember.getName();
				try{
					zalmerio.eye.Module parent=mgmt.getParentModule(lbmId);
					if(parent!=null)
						parentModule=parent.getName();
				} catch(Exception e){
					log.error("Failed to get parent module of log "+lbmId, e);
				}
				exists=true;
				long[] minMaxCompDates=getMinMaxComputationExecutions(lbmId, "Log", null);
				if(minMaxCompDates!=null){
					min=minMaxCompDates[0];
					max=minMaxCompDates[1];
				}
			}
			// Without allLogs, a log with no executions, or one not found, is left out of the
			// report, since both min and max stay -1.
			if(allLogs || min!=-1 || max!=-1){
				computationInfo=new ComputationInfo(lbmId, name, parentModule, min, max, exists);
				computationInfo.setUseInDashboard(moduleMember.isUseInDashboard());
			}
		} catch(Exception e){
		}
		return computationInfo;
	}
	
	/**
	 * Host counterpart of getComputationInfo, querying executions in the "cpu" group; a host is
	 * reported only when it has at least one execution.
	 */
	protected ComputationInfo getComputationHostInfo(String host){
		if(host==null)
			return null;
		ComputationInfo computationInfo=null;
		long min=-1;
		long max=-1;
		try{
			HostInfo info=HostsManager.getInstance().getHostInfo(host);
			boolean exists=false;
			if(info!=null){
				name=info.getName();
				exists=true;
				long[] minMaxCompDates=getMinMaxComputationExecutions(host, "Host", "cpu");
				if(minMaxCompDates!=null){
					min=minMaxCompDates[0];
					max=minMaxCompDates[1];
				}
			}
			if(min!=-1 || max!=-1){
				computationInfo=new ComputationInfo(host, min, max, exists);
			}
		} catch(Exception e){
		}
		return computationInfo;
	}
	
	/**
	 * Scans every execution for the object and returns {earliest start, latest end}. For example,
	 * executions (100,150) and (80,200) give {80,200}. An empty list gives {-1,-1}, and null is
	 * returned when the manager has no info.
	 */
	protected long[] getMinMaxComputationExecutions(String id, String objectType, String group){
		ComputationExecutionQuery query=new ComputationExecutionQuery(1, objectType, id, null);
		ComputationExecutionManager compExecMgr=ComputationExecutionManager.getInstance();
		query.setGroup(group);
		ExecutionInfo info=compExecMgr.getExecutionInfo(query);
		if(info==null)
			return null;
		List list=info.getExecutionList();
		long min=-1;
		long max=-1;
		for(int i=0;i<list.size();i++){
			ExecutionResult execResult=(ExecutionResult)list.get(i);
			long s=execResult.getStartTime();
			// min starts at -1 as an empty marker, so the first start always replaces it; max
			// needs no such test because any end above -1 wins.
			if(min==-1 || s<min)
				min=s;
			long e=execResult.getEndTime();
			if(e>max)
				max=e;
		}
		return new long[]{min, max};
	}
	
	/**
	 * Each set is joined with commas in the set's iteration order, which HashSet leaves
	 * unspecified. Null or empty sets add no property, and -1 dates are omitted, so only
	 * parameters actually in effect are echoed back.
	 */
	protected void createQueryData(HashSet lbmIds, HashSet lbmNames, HashSet hosts,
			long minSize, long maxSize){
		String s="";
		if(lbmIds!=null){
			Iterator it=lbmIds.iterator();
			while(it.hasNext()){
				String lbmId=(String)it.next();
				if(s.length()>0)
					s+=LBMS_SEP;
				s+=lbmId;
			}
		}
		if(s.length()>0)
			queryResult.addQueryProperty(LBMS_IDS_ATT, s);
		
		s="";
		if(lbmNames!=null){
			Iterator it=lbmNames.iterator();
			while(it.hasNext()){
				String lbmId=(String)it.next();
				if(s.length()>0)
					s+=LBMS_SEP;
				s+=lbmId;
			}
		}
		if(s.length()>0)
			queryResult.addQueryProperty(LBMS_NAMES_ATT, s);
		
		s="";
		if(hosts!=null){
			Iterator it=hosts.iterator();
			while(it.hasNext()){
				String host=(String)it.next();
				if(s.length()>0)
					s+=LBMS_SEP;
				s+=host;
			}
		}
		if(s.length()>0)
			queryResult.addQueryProperty(HOSTS_ATT, s);
		
		
		if(minSize!=-1){
			queryResult.addQueryProperty(MIN_COMP_DATE_ATT, String.valueOf(minSize));
		}
		if(maxSize!=-1){
			queryResult.addQueryProperty(MAX_COMP_DATE_ATT, String.valueOf(maxSize));
		}
	}

	// parsing parameters of config files
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// retrieving logs
		String str=XMLUtil.getAttribute(elem, LBMS_IDS_ATT, null);
		if(str!=null){
			// Values are split on commas without trimming, so spaces around commas stay part of
			// the ids. Repeated calls add to the existing sets rather than replacing them.
			String[] lbms=str.split(LBMS_SEP);
			for(int i=0;i<lbms.length;i++){
				logsIds.add(lbms[i]);
			}
		}
		str=XMLUtil.getAttribute(elem, LBMS_NAMES_ATT, null);
		if(str!=null){
			String[] lbms=str.split(LBMS_SEP);
			for(int i=0;i<lbms.length;i++){
				logsNames.add(lbms[i]);
			}
		}
		// retrieving hosts
		str=XMLUtil.getAttribute(elem, HOSTS_ATT, null);
		if(str!=null){
			String[] hosts=str.split(LBMS_SEP);
			for(int i=0;i<hosts.length;i++){
				this.hosts.add(hosts[i]);
			}
		}
		// Absent date attributes default to -1, meaning no bound.
		minComputationDate=XMLUtil.getAttribute(elem, MIN_COMP_DATE_ATT, -1);
		maxComputationDate=XMLUtil.getAttribute(elem, MAX_COMP_DATE_ATT, -1);
	}
	
	@Override
	protected void updateSupportData() {
		HashMap queryData=new HashMap();
		queryData.put(LBMS_IDS_ATT, logsIds);
		queryData.put(LBMS_NAMES_ATT, logsNames);
		if(hosts!=null)
			queryData.put(HOSTS_ATT, hosts);
		// Dates are stored as strings because processSupportQuery reads them back with
		// Long.parseLong; an unset bound round-trips as "-1".
		queryData.put(MIN_COMP_DATE_ATT, String.valueOf(minComputationDate));
		queryData.put(MAX_COMP_DATE_ATT, String.valueOf(maxComputationDate));
		supportQuery.setQueryData(queryData);
	}
	
	@Override
	public Object clone(){
		ComputationInfoHandler result=null;
		result=(ComputationInfoHandler)super.clone();
		
		// Each set is copied so the clone's configuration can change without affecting the
		// original; HashSet.clone copies only the set, not its elements.
		HashSet set=(logsIds!=null)?(HashSet)logsIds.clone():null;
		result.logsIds=set;
		set=(logsNames!=null)?(HashSet)logsNames.clone():null;
		result.logsNames=set;
		set=(hosts!=null)?(HashSet)hosts.clone():null;		
		result.hosts=set;
		
		return result;
	}
}
