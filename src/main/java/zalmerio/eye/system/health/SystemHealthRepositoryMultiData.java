/*
 * Keeps child repository data entries in a map keyed by each child's key, and derives this entry's
 * status, severity and last update time from them when its own values are unknown. getAllData
 * takes a locked snapshot of the children, and the text and HTML writers work from that snapshot.
 * The text writer prints a header line, then each child one tab deeper. The HTML writer flattens
 * nested multi entries into a single grid, whose column headers come from the first plain entry
 * found, and skips entries hidden in the UI. Sorting places multi entries after plain ones.
 */
package zalmerio.eye.system.health;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthUIWidgetTableData;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositoryMultiData extends SystemHealthRepositoryData{

	private static final long serialVersionUID = 1216684705930124893L;
	/**
	 * Children keyed by their getKey(); Hashtable synchronizes single calls, and the snapshot
	 * methods lock it for multi-step reads.
	 */
	protected Hashtable<String, SystemHealthRepositoryData> dataMap;
	
	public SystemHealthRepositoryMultiData() {
		super();
		dataMap = new Hashtable<String, SystemHealthRepositoryData>();
	}
	
	public SystemHealthRepositoryMultiData(String key, Object data) {
		super(key, data);
		dataMap = new Hashtable<String, SystemHealthRepositoryData>();
	}
	
	public SystemHealthRepositoryMultiData(String key) {
		super(key);
		dataMap = new Hashtable<String, SystemHealthRepositoryData>();
	}
	
	/**
	 * Keys are gathered first and removed afterwards because removing from dataMap while walking
	 * its entry set would break the iterator; only children whose isLoadedOnInit is true survive.
	 */
	public void clearDataOnInit(){
		ArrayList<String> keys = new ArrayList<String>();
		Iterator<Map.Entry<String, SystemHealthRepositoryData>> iterator = dataMap.entrySet().iterator();
		while (iterator.hasNext()){
			Map.Entry<String, SystemHealthRepositoryData> entry = iterator.next();
			if (!entry.getValue().isLoadedOnInit()){
				keys.add(entry.getKey());
			}
		}
		
		for (int i = 0; i < keys.size(); i++){
			dataMap.remove(keys.get(i));
		}
		
	}
	
	/**
	 * The entries are copied into a new Hashtable, so later changes to the caller's map do not
	 * reach this object; putAll throws on a null key or value.
	 */
	public void setDataMap(Map<String, SystemHealthRepositoryData> map){
		Hashtable<String, SystemHealthRepositoryData> tmpMap = new Hashtable<String, SystemHealthRepositoryData>();
		tmpMap.putAll(map);
		dataMap = tmpMap;
	}
	
	/**
	 * A child with the same key is replaced, and this entry's own update time is refreshed.
	 */
	public void setData(SystemHealthRepositoryData data){
		dataMap.put(data.getKey(), data);
		updateLastTime();
	}
	
	public void clearData(String key){
		dataMap.remove(key);
	}
	
	public SystemHealthRepositoryData getData(String key){
		return dataMap.get(key);
	}
	
	/**
	 * A status set on this entry wins; only UNKNOWN falls back to the children, counting hidden
	 * ones as well, unlike getUIStatus.
	 */
	public int getStatus(){
		if (status == SystemHealthStatus.UNKNOWN_STATUS){
			return getStatus(getAllData(),false);
		}
		
		return status;
	}
	
	public int getUIStatus(){
		if (status == SystemHealthStatus.UNKNOWN_STATUS){
			return getStatus(getAllData(),true);
		}
		
		return status;
	}
	
	/**
	 * The result is OK unless a considered child fails, and the loop stops at the first failure. A
	 * null or empty array keeps this entry's own status. Example: with visibleOnly true and
	 * children [hidden failing, visible OK], the hidden one is skipped and OK is returned.
	 */
	public int getStatus(SystemHealthRepositoryData[] data,boolean visibleOnly){
		if (data == null){
			return status;
		}
		
		int result = status;
		if (data != null && data.length > 0){
			result = SystemHealthStatus.OK_STATUS;
			for (int i = 0; i < data.length; i++){
			   SystemHealthRepositoryData systemHealthRepositoryData = data[i];
			   if (visibleOnly && !systemHealthRepositoryData.isVisibleInUi()){
				   continue;
			   }
			   
			   if (systemHealthRepositoryData.isStatusFail()){
				   result = SystemHealthStatus.FAIL_STATUS;
				   break;
			   } 
			}
		}
		
		return result;
	}
	
	
	public int getSeverity(){
		if (severity == SystemHealthStatus.UNKNOWN_SEVERITY){
			return getSeverity(getAllData(),false);
		}
		
		return severity;
	}
	
	public int getUISeverity(){
		if (severity == SystemHealthStatus.UNKNOWN_SEVERITY){
			return getSeverity(getAllData(),true);
		}
		
		return severity;
	}
	
	
	/**
	 * The result is the largest severity among the considered children, starting from EXCELLENT
	 * (0). Example: severities 1, 3 and 99 give 99; with visibleOnly true and the 99 child hidden,
	 * 3. A null or empty array keeps this entry's own severity.
	 */
	public int getSeverity(SystemHealthRepositoryData[] data,boolean visibleOnly){
		if (data == null){
			return severity;
		}
		
		int result = severity;
		if (data != null && data.length > 0){
			result = SystemHealthStatus.EXCELLENT_SEVERITY;
			for (int i = 0; i < data.length; i++){
			   SystemHealthRepositoryData systemHealthRepositoryData = data[i];
			   if (visibleOnly && !systemHealthRepositoryData.isVisibleInUi()){
				   continue;
			   }
			   
			   if (systemHealthRepositoryData.getSeverity() > result){
				   result = systemHealthRepositoryData.getSeverity();
			   }
			}
		}
		
		return result;
	}
	
	
	/**
	 * Returns the latest of this entry's own time and every child's time, hidden children
	 * included; a null array gives -1.
	 */
	public long getLastUpdateTime(SystemHealthRepositoryData[] data){
		if (data == null){
			return -1;
		}
		
		long result = lastUpdateTime;
		if (data != null && data.length > 0){
			for (int i = 0; i < data.length; i++){
			   SystemHealthRepositoryData systemHealthRepositoryData = data[i];
			   if (systemHealthRepositoryData.getLastUpdateTime() > result){
				   result = systemHealthRepositoryData.getLastUpdateTime();
			   } 
			}
		}
		
		return result;
	}
	
	/**
	 * The copy is made while holding the map's lock because reading the values view is not atomic.
	 * Callers can then sort or walk the array without locking.
	 */
	public SystemHealthRepositoryData[] getAllData(){
		SystemHealthRepositoryData[] datas = null;
		synchronized(dataMap){
		 Collection<SystemHealthRepositoryData> col = dataMap.values();
		 datas = col.toArray(new SystemHealthRepositoryData[col.size()]);
		}
		return datas;
	}
	
	public List<SystemHealthRepositoryData> getAllDataAsList(){
		ArrayList<SystemHealthRepositoryData> list;
		synchronized(dataMap){
		list = new ArrayList<SystemHealthRepositoryData>(dataMap.values());
		}
		return list;
	}
    
	
	public void updateTextDescription(SystemHealthDataDescriptionRequest request){
		String prefix = request.getPrefix();
		if (prefix == null){
			prefix = "";
		}
		
		// One snapshot serves both the header and the child lines, so they describe the same
		// children.
		SystemHealthRepositoryData[] data = getAllData();
		updateTextDescriptionHeader(request,data);
		updateTextDescriptionData(request,data);
	}
	
	protected void updateTextDescriptionHeader(SystemHealthDataDescriptionRequest request,SystemHealthRepositoryData[] data){
		String prefix = request.getPrefix();
		StringBuilder buffer = request.getBuffer();
		if (prefix != null){
			buffer.append(prefix);
		}
		
		if (getName() != null && getName().length() > 0){
			buffer.append("Name: ");
			buffer.append(getName());
			buffer.append(", ");
		}
		
		buffer.append("Status: ");
		// The header status counts only visible children, while the time comes from the
		// no-argument getter rather than from the children.
		buffer.append(SystemHealthStatus.getStatusAsString(getStatus(data,true)));
		buffer.append(" , Last Update Time: ");
		buffer.append(SystemHealthHelper.getDateInStringFormat(getLastUpdateTime()));
		
		appendEndOfLine(buffer, request);	
	}
	
	protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request,SystemHealthRepositoryData[] data){
		String prefix = request.getPrefix();
		if (data != null){
			// Children get one more tab than this entry, so each nesting level indents one step
			// further: a prefix of "\t" becomes "\t\t". setToPrevPrefix restores the caller's
			// prefix.
			String tmpPrefix = (prefix == null)?"\t":prefix + "\t";
			request.setPrefix(tmpPrefix);
			for (int i = 0; i < data.length; i++){
			   SystemHealthRepositoryData systemHealthRepositoryData = data[i];
			   systemHealthRepositoryData.updateTextDescription(request);
			}
			request.setToPrevPrefix();
		}
	}
	
	
	protected void updateHtmlDescriptionHeader(SystemHealthDataDescriptionRequest request,SystemHealthUIRequest uiRequest, boolean addStatus,boolean addSeverity){
		SystemHealthRepositoryData[] data = getAllData();
		updateHtmlDescriptionHeader(request,uiRequest,addStatus,addSeverity,data);
	}

	
	/**
	 * Status and severity are computed only when they will be shown; otherwise the UNKNOWN codes
	 * are passed on.
	 */
	protected void updateHtmlDescriptionHeader(SystemHealthDataDescriptionRequest request,SystemHealthUIRequest uiRequest, boolean addStatus,boolean addSeverity,SystemHealthRepositoryData[] data){
		int status = SystemHealthStatus.UNKNOWN_STATUS;
		if (addStatus){
			status = getStatus(data,true);
		}
		
		int severity = SystemHealthStatus.UNKNOWN_SEVERITY;
		if (addSeverity){
		    severity = getSeverity(data,true);
		}
		
		long lastUpdateTime = getLastUpdateTime(data);
		updateHtmlDescriptionHeader(request,uiRequest,addStatus,addSeverity,status,severity,lastUpdateTime);
	}
	

	/**
	 * Wraps the content in an outer row and a full-size inner table; with no children, a single
	 * message row appears instead of a grid.
	 */
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request,SystemHealthUIRequest uiRequest){
		StringBuilder buffer = request.getBuffer();

		//Outer table
		buffer.append("<tr>");
		buffer.append("<td style=\"padding-top:15px;\">");

		buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
		
		SystemHealthRepositoryData[] allData = getAllData();
		boolean isEmpty = (allData == null || allData.length == 0);
		if (isEmpty){
			buffer.append("<tr height=\"20px\">");
			buffer.append("<td class=\"SYSTEM_HEALTH_TEXT\">No system status information is available</td>");
			buffer.append("</tr>");
		} else {
			updateMultiHtmlDescriptionData(request, uiRequest, allData);
		}
		
		buffer.append("</table>");
		
		buffer.append("</td>");
		buffer.append("</tr>");
	}
	
	/**
	 * The order matters: register the widget data, build the header from the first child, collect
	 * rows, fill the model, render, then close the row. The id is the timestamp plus the machine
	 * uid with dots turned into underscores. Example: timestamp 123 and uid "host.a" give
	 * "widgetTable_123_host_a".
	 */
	protected void updateMultiHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, SystemHealthRepositoryData[] allData) {
		if (allData != null && allData.length > 0){
			updateMultiHtmlDescriptionDataPrefix(request, uiRequest);
			String widgetTableIdSuffix = getTimestamp() + "_" + ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(),".","_");
			uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);
			
			SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
			widgetTableData.setWidgetTableId("widgetTable_" + uiRequest.getWidgetTableIdSuffix());
			widgetTableData.setShowNumberOfResults(true);
			widgetTableData.setResultsPluralText("Locations");
			widgetTableData.setResultsSingularText("Location");
			request.addWidgetTableData(widgetTableData);
			
			GridTableModel gridTableModel = new GridTableModel();
			updateMultiHtmlDescriptionDataHeader(request, allData[0], gridTableModel);
			
			List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
			
			updateMultiHtmlDescriptionDataBody(request, uiRequest, allData, gridTableModel, gridTableRows );
			SystemHealthViewHelper.initGridTableModelData(gridTableModel, gridTableRows);
			SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest, gridTableModel, widgetTableData);
			updateMultiHtmlDescriptionDataSuffix(request);
        } else {
			super.updateHtmlDescriptionData(request,uiRequest);
		}
	}
	
	
	protected void updateMultiHtmlDescriptionDataPrefix(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest){
		StringBuilder buffer = request.getBuffer();
        
		buffer.append("<tr>");
		buffer.append("<td>");
	}

	protected void updateMultiHtmlDescriptionDataSuffix(SystemHealthDataDescriptionRequest request){
		StringBuilder buffer = request.getBuffer();
		buffer.append("</td>");
		buffer.append("</tr>");
	}

	

	/**
	 * Follows the first child down through nested multi entries until a plain entry writes the
	 * headers; an empty nested multi adds none.
	 */
	protected void updateMultiHtmlDescriptionDataHeader(SystemHealthDataDescriptionRequest request, SystemHealthRepositoryData data,GridTableModel gridTableModel) {
		if (data instanceof SystemHealthRepositoryMultiData){
			SystemHealthRepositoryMultiData multi = (SystemHealthRepositoryMultiData)data;
			SystemHealthRepositoryData[] multiData = multi.getAllData();
			if (multiData != null && multiData.length > 0){
				updateMultiHtmlDescriptionDataHeader(request, multiData[0],gridTableModel);
			}
		} else {
			data.updateHtmlTableHeaderDescriptionData(request,gridTableModel);
		}
	}

	protected void updateMultiHtmlDescriptionDataBody(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, SystemHealthRepositoryData[] allData, GridTableModel gridTableModel,List<GridValue[]> gridTableRows) {
		updateMultiHtmlDescriptionDataBody0(request, uiRequest,allData,gridTableModel,gridTableRows);
	}
	
	/**
	 * The array is sorted in place, which touches only the copy from getAllData. A hidden multi
	 * entry hides its whole subtree, and each visible plain entry appends its own rows.
	 */
	protected void updateMultiHtmlDescriptionDataBody0(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, SystemHealthRepositoryData[] allData, GridTableModel gridTableModel,List<GridValue[]> gridTableRows) {
		if (allData.length > 1){
			Arrays.sort(allData);
		}
		
		for (int i = 0; i < allData.length; i++){
			SystemHealthRepositoryData data = allData[i];
			if (!data.isVisibleInUi()){
				continue;
			}
			
			if (data instanceof SystemHealthRepositoryMultiData){
				SystemHealthRepositoryMultiData multi = (SystemHealthRepositoryMultiData)data;
				SystemHealthRepositoryData[] multiData = multi.getAllData();
				if (multiData != null && multiData.length > 0){
					updateMultiHtmlDescriptionDataBody0(request,uiRequest,multiData,gridTableModel,gridTableRows);
				}
			} else {
				data.updateHtmlDescriptionData(request,uiRequest,gridTableModel,gridTableRows);
			}
		}
	}
	
	
	/*
	 * Multi data is ordered after any other kind of data
	 */
	public int compareTo(Object o){
		int result = 0;
		// Between two multi entries the superclass ordering decides; against anything else this
		// returns 1.
		if (o instanceof SystemHealthRepositoryMultiData){
			result = super.compareTo(o);
		} else{
			result = 1;
		}
		
		return result;
	}
}
