package zalmerio.middleware.bl.manager.addata.scandirectory.pojo.enums;

/**
 * The enum is responsible to determine the way how and how much logs
 * should be checked
 */
public enum ScanMethod
{
	/** Scan all files in directory (except for the ignored ones) by default. */
	All,
	
	/**
	 * Scan only files matching the supported templates and configuration templates 
	 * and collecting the logs by them, ignoring all other files in directory. 
	 */
	Templates,
	
	/**
	 * Scan all files in directory matching the file name pattern (regular expression) 
	 * and collect only the matching ones, ignoring the non-matching ones  
	 */
	FileName
}
