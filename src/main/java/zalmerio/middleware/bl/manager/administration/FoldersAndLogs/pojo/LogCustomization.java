/*
 * Display and indexing settings for a log: physical and virtual columns, priority colors,
 * analytics and indexing flags. Priority colors are looked up by name through getColorByPriority.
 * setPriorityToColor accepts either LogColumnInfo entries or form results as LinkedHashMaps and
 * converts the latter.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.util.BEUtil;

public class LogCustomization extends PlainModel{
	
	private static final Logger log = Logger.getLogger(LogCustomization.class);	
	private static final long serialVersionUID = -6713936374730176237L;
	
	/**
	 * Five priority levels in order from DEBUG to FATAL; nothing in this class reads the array.
	 */
	public final static String[] PRIORITY_TYPES = new String[]{"DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
	private LogColumnInfo[] physicalCols;
	private List<String> virtualCols;
	private Boolean isColorPriority;
	private List<LogColumnInfo> priorityToColor;
	private boolean isRunAnalytics;
	private boolean isUseIndexingCols;
	private List<String> indexingCols;
	private boolean isIndexingAvailable;
	
	
	/**
	 * Returns the color of the first entry whose name equals priority exactly, case included, or
	 * "" when none matches or the list is unset.
	 */
	public String getColorByPriority(String priority){
		String color = "";
		if(this.priorityToColor != null){
			for(LogColumnInfo logColumnInfo : this.priorityToColor){
				if(logColumnInfo.getName().equals(priority)){
					color = logColumnInfo.getColor();
					break;
				}
			}
		}
		return color;
	}
	
	/**
	 * A Boolean wrapper, so unlike the other flags it can be null when never set.
	 */
	public Boolean isColorPriority() {
		return isColorPriority;
	}

	public void setColorPriority(Boolean isColorPriority) {
		this.isColorPriority = isColorPriority;
	}

	public List<LogColumnInfo> getPriorityToColor() {
		return priorityToColor;
	}

	public void setPriorityToColor(List<LogColumnInfo> priorityToColor) {
		// A null argument leaves the current list unchanged.
		if(priorityToColor != null){
			// The first element decides the list's form; an empty list yields an empty result.
			Object test = priorityToColor.isEmpty() ? null : priorityToColor.get(0);
			if(test instanceof LogColumnInfo){
				this.priorityToColor = priorityToColor;
			}else{ // form results
				List<LogColumnInfo> result = new ArrayList<>(); 
				try{
					for(Object obj : priorityToColor){
						LogColumnInfo info = (LogColumnInfo)BEUtil.convertFormResultObject((LinkedHashMap)obj, LogColumnInfo.class);
						result.add(info);
					}
				}catch(Exception e){
					log.error("could not log customization from results", e);
				}
				// An empty input also lands here and stores a new empty list.
				this.priorityToColor = result;
			}
		}
	}

	public boolean isRunAnalytics() {
		return isRunAnalytics;
	}

	public void setRunAnalytics(boolean isRunAnalytics) {
		this.isRunAnalytics = isRunAnalytics;
	}

	public boolean isUseIndexingCols() {
		return isUseIndexingCols;
	}

	public void setUseIndexingCols(boolean isIndexingCols) {
		this.isUseIndexingCols = isIndexingCols;
	}

	public boolean isIndexingAvailable() {
		return isIndexingAvailable;
	}

	public void setIndexingAvailable(boolean isIndexingAvailable) {
		this.isIndexingAvailable = isIndexingAvailable;
	}

	public LogColumnInfo[] getPhysicalCols() {
		return physicalCols;
	}

	public void setPhysicalCols(LogColumnInfo[] physicalCols) {
		this.physicalCols = physicalCols;
	}

	public List<String> getVirtualCols() {
		return virtualCols;
	}

	public void setVirtualCols(List<String> virtualCols) {
		this.virtualCols = virtualCols;
	}

	public List<String> getIndexingCols() {
		return indexingCols;
	}

	public void setIndexingCols(List<String> indexingCols) {
		this.indexingCols = indexingCols;
	}
}
