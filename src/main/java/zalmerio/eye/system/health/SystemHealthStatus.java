/*
 * Defines integer codes for status and severity with their display strings, and tracks the status
 * of five areas: configuration, cache, collection, installation and memory. Each area starts
 * UNKNOWN and counts as OK until set to FAIL, because isStatusOK accepts UNKNOWN. A configuration
 * failure can be reported either as messages added to an ErrorModel or as a thrown
 * SystemHealthStatusException.
 */
package zalmerio.eye.system.health;

import java.util.HashMap;

import zalmerio.eye.error.ErrorModel;

public class SystemHealthStatus {
	
	
	/**
	 * Status codes, where 0 means not yet determined.
	 */
	public static final int UNKNOWN_STATUS = 0;
	public static final int OK_STATUS = 1;
	public static final int FAIL_STATUS = 2;

	/**
	 * Higher numbers are worse. Aggregation takes the largest value, so UNREACHABLE (99) outranks
	 * every other code and UNKNOWN (-1) ranks below them all.
	 */
	public static final int UNKNOWN_SEVERITY = -1;
	public static final int EXCELLENT_SEVERITY = 0;
	public static final int GOOD_SEVERITY = 1;
	public static final int FAIR_SEVERITY = 2;
	public static final int POOR_SEVERITY = 3;
	public static final int TERRIBLE_SEVERITY = 4;
	public static final int UNREACHABLE_SEVERITY = 99;

	
	
	
	/**
	 * UNKNOWN counts as OK, so an area that was never checked is not reported as failed.
	 */
	public static boolean isStatusOK(int status){
		return status == OK_STATUS || status == UNKNOWN_STATUS;
	}
	
	public static boolean isStatusFAIL(int status){
		return status == FAIL_STATUS;
	}
	
	
	/**
	 * Codes outside the known set give an empty string rather than an error.
	 */
	public static String getStatusAsString(int status){
		switch (status) {
			case OK_STATUS:
				return "OK";
			case FAIL_STATUS:
				return "Failure";
			case UNKNOWN_STATUS:
				return "N/A";

			default:
				return "";
		}
	}
	
	/**
	 * As with status, an unmapped severity such as 5 gives an empty string.
	 */
	public static String getSeverityAsString(int severity){
		switch (severity) {
			case EXCELLENT_SEVERITY:
				return "Excellent";
			case GOOD_SEVERITY:
				return "Good";
			case FAIR_SEVERITY:
				return "Fair";
			case POOR_SEVERITY:
				return "Poor";
			case TERRIBLE_SEVERITY:
				return "Terrible";
			case UNKNOWN_SEVERITY:
				return "N/A";
			case UNREACHABLE_SEVERITY:
				return "Unreachable";
			default:
				return "";
		}
	}
	
	protected int configurationStatus = UNKNOWN_STATUS;
	protected int cacheStatus = UNKNOWN_STATUS;
	protected int collectionStatus = UNKNOWN_STATUS;
	protected int instalationStatus = UNKNOWN_STATUS;
	protected int memoryStatus = UNKNOWN_STATUS;
	
	/**
	 * This class only stores and exposes the map through its getter and setter.
	 */
	protected HashMap<String,Integer> failedCollectionsMap = new HashMap<String,Integer>();

	

	public boolean isConfigurationOK(){
		return isStatusOK(configurationStatus);
	}
	
	public void setConfigurationOK(){
		configurationStatus = OK_STATUS;
	}
	
	public void setConfigurationFAIL(){
		configurationStatus = FAIL_STATUS;
	}
	
	public boolean isCacheOK(){
		return isStatusOK(cacheStatus);
	}
	

	public void setCacheOK(){
		cacheStatus = OK_STATUS;
	}
	
	public void setCacheFAIL(){
		cacheStatus = FAIL_STATUS;
	}
	
	public boolean isCollectionOK(){
		return isStatusOK(collectionStatus);
	}
	
	public void setCollectionOK(){
		collectionStatus = OK_STATUS;
	}
	
	
	public void setCollectionFAIL(){
		collectionStatus = FAIL_STATUS;
	}
	
	public boolean isInstalationOK(){
		return isStatusOK(instalationStatus);
	}
	
	public void setInstalationOK(){
		instalationStatus = OK_STATUS;
	}
	
	
	public void setInstalationFAIL(){
		instalationStatus = FAIL_STATUS;
	}
	
	public boolean isMemoryOK(){
		return isStatusOK(memoryStatus);
	}
	
	public void setMemoryOK(){
		memoryStatus = OK_STATUS;
	}
	
	
	public void setMemoryFAIL(){
		memoryStatus = FAIL_STATUS;
	}

	public int getConfigurationStatus() {
		return configurationStatus;
	}

	public void setConfigurationStatus(int configurationStatus) {
		this.configurationStatus = configurationStatus;
	}

	public int getCacheStatus() {
		return cacheStatus;
	}

	public void setCacheStatus(int cacheStatus) {
		this.cacheStatus = cacheStatus;
	}

	public int getCollectionStatus() {
		return collectionStatus;
	}

	public void setCollectionStatus(int collectionStatus) {
		this.collectionStatus = collectionStatus;
	}

	public int getInstalationStatus() {
		return instalationStatus;
	}

	public void setInstalationStatus(int instalationStatus) {
		this.instalationStatus = instalationStatus;
	}

	public int getMemoryStatus() {
		return memoryStatus;
	}

	public void setMemoryStatus(int memoryStatus) {
		this.memoryStatus = memoryStatus;
	}
	
	
	
	/**
	 * A single message with a line break, used as the exception text by the throwing check.
	 */
	public String getConfigurationProblemError(){
		return "Unable to save configuration - there is not enough disk space.\nPlease go to ZalmeRio System Health or contact ZalmeRio System Administrator.";
	}
	
	/**
	 * Adds two messages and returns true only when configuration status is FAIL; OK or UNKNOWN add
	 * nothing and return false.
	 */
	public boolean checkConfigurationProblemError(ErrorModel errModel){
		if (!isConfigurationOK()){
			errModel.addError("Unable to save configuration - there is not enough disk space");
			errModel.addError("Please go to ZalmeRio System Health or contact ZalmeRio System Administrator.");
			return true;
		}
		
		return false;
	}
	
	/**
	 * Throwing form of the same check, for callers that propagate the failure instead of
	 * collecting errors.
	 */
	public void checkConfigurationProblemError() throws Exception{
		if (!isConfigurationOK()){
			throw new SystemHealthStatusException(getConfigurationProblemError());
		}
	}

	public HashMap<String,Integer> getFailedCollectionsMap() {
		return failedCollectionsMap;
	}

	public void setFailedCollectionsMap(HashMap<String,Integer> failedCollectionsMap) {
		this.failedCollectionsMap = failedCollectionsMap;
	}
	
	
	
	
}
